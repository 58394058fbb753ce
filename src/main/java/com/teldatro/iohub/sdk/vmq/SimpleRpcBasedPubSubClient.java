/*
 * Consumes topics through an RPC transport, with one worker thread per assigned partition. offer
 * publishes a partition assignment as JSON to a local file-based topic named after the topic and
 * consumer, and the listener that subscribe registers reads it back and passes it to the matching
 * GroupCoordinator. Coordinators live in a shared concurrent map keyed "topic:consumer", and each
 * one replaces its workers whenever a newer term arrives. Each Worker loops on commit calls that
 * report the offsets it has handled and fetch the next records. topicPartitionAssigned returns the
 * current term, partitions and heartbeats of every coordinator.
 */
package com.teldatro.iohub.sdk.vmq;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.vclient.ClientNode;
import com.teldatro.kernel.shared.vclient.ClientNodeRegister;
import com.teldatro.kernel.shared.vmq.VFileBasedPubSub;
import com.teldatro.kernel.shared.vmq.VFileBasedPubSubDelegate;
import com.teldatro.kernel.shared.vmq.VMQ;
import lombok.extern.slf4j.Slf4j;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

@Slf4j
public class SimpleRpcBasedPubSubClient extends VFileBasedPubSubDelegate implements RpcBasedPubSubClient {

    private final ClientNodeRegister.ClientNodeProvider workNodeProvider;
    private final VFileBasedPubSub localQueuePubSub;
    final RpcBasedTransport rpcBasedTransport;
    final Map<String, GroupCoordinator> groupCoordinatorMap = new ConcurrentHashMap<>();

    public SimpleRpcBasedPubSubClient(ClientNodeRegister.ClientNodeProvider workNodeProvider, VFileBasedPubSub localQueuePubSub, RpcBasedTransport rpcBasedTransport) {
        this.workNodeProvider = workNodeProvider;
        this.localQueuePubSub = localQueuePubSub;
        this.rpcBasedTransport = rpcBasedTransport;
    }

    @Override
    public void offer(TopicPartitionAssigned topicPartitionAssigned) {
        String topic = topicPartitionAssigned.getTopic();
        String consumer = topicPartitionAssigned.getConsumer();
        // This name must match the one built in subscribe, or the assignment never reaches a
        // listener; for topic "orders" and consumer "c1" it is "TopicPartitionAssigned_orders_c1".
        String localTopic = TopicPartitionAssigned.TOPIC + "_" + topic + "_" + consumer;
        localQueuePubSub.offer(localTopic, JSONAccessor.impl().format(topicPartitionAssigned));
    }

    @Override
    public void subscribe(String topic, String consumer, VFileBasedPubSub.RecordListener recordListener) {
        VFileBasedPubSub.SubConf subConf = new VFileBasedPubSub.SubConf();
        // Without a SubConf of its own, each commit call asks for one record.
        subConf.setFetchCount(1);
        subscribe(topic, consumer, recordListener, subConf);
    }

    public void subscribe(String topic, String consumer, VFileBasedPubSub.RecordListener recordListener, VFileBasedPubSub.SubConf subConf) {
        // Only concurrency 0 is accepted, and any other value throws before any state is created.
        if (subConf.getConcurrency() != 0) {
            throw new IllegalArgumentException("concurrency not supported, rpc vmq???");
        }
        String key = topic + ":" + consumer;
        // computeIfAbsent means a repeat subscribe for the same topic and consumer keeps the first
        // coordinator, with its listener and fetch count.
        this.groupCoordinatorMap.computeIfAbsent(key, s -> new GroupCoordinator(topic, consumer, recordListener, subConf.getFetchCount()));
        String localTopic = TopicPartitionAssigned.TOPIC + "_" + topic + "_" + consumer;
        localQueuePubSub.configureTopic(localTopic, VFileBasedPubSub.TopicConf.from(1));
        localQueuePubSub.subscribe(localTopic, "REPARTITION", new VFileBasedPubSub.RecordListener() {
            @Override
            public void onRecord(VFileBasedPubSub.Record record) {
                TopicPartitionAssigned topicPartitionAssigned = JSONAccessor.impl().read(record.data(), TopicPartitionAssigned.class);
                String topic = topicPartitionAssigned.getTopic();
                String consumer = topicPartitionAssigned.getConsumer();
                String key = topic + ":" + consumer;
                GroupCoordinator groupCoordinator = groupCoordinatorMap.get(key);
                // An assignment for a pair that has no coordinator here is dropped.
                if (groupCoordinator == null) {
                    return;
                }
                // Stale terms are filtered inside repartition, so replayed or out-of-order
                // assignments do no harm.
                groupCoordinator.repartition(topicPartitionAssigned.getTerm(), topicPartitionAssigned.getPartitions());
            }
        });
    }

    @Override
    public List<TopicPartitionAssigned> topicPartitionAssigned() {
        ClientNode clientNode = this.workNodeProvider.clientNode();
        String app = clientNode.app();
        String node = clientNode.node();
        List<TopicPartitionAssigned> topicPartitionAssignedList = new ArrayList<>();
        for (GroupCoordinator groupCoordinator : this.groupCoordinatorMap.values()) {
            TopicPartitionAssigned topicPartitionAssigned = new TopicPartitionAssigned();
            // The term is read once, so the partition lookup below and the reported term refer to
            // the same term.
            long term = groupCoordinator.term;
            topicPartitionAssigned.setTerm(term);
            topicPartitionAssigned.setTopic(groupCoordinator.topic);
            topicPartitionAssigned.setConsumer(groupCoordinator.consumer);
            topicPartitionAssigned.setApp(app);
            topicPartitionAssigned.setNode(node);
            List<Worker> workerList = groupCoordinator.workerMap.get(term);
            // Partitions stay null when no workers exist for the term, for example before the
            // first repartition while the term is still -1.
            if (Util.isNotEmpty(workerList)) {
                List<Integer> partitionList = new ArrayList<>();
                for (int i = 0; i < workerList.size(); i++) {
                    partitionList.add(workerList.get(i).partition);
                }
                topicPartitionAssigned.setPartitions(partitionList);
            }
            // The coordinator's own heartbeat list is passed as is, not copied.
            topicPartitionAssigned.setHeartbeatList(groupCoordinator.heartbeatList);
            topicPartitionAssignedList.add(topicPartitionAssigned);
        }
        return topicPartitionAssignedList;
    }

    /**
     * Owns the workers of one topic and consumer pair, grouped by term in workerMap. After each
     * repartition only the current term's entry is left.
     */
    class GroupCoordinator {
        private final String topic;
        private final String consumer;
        final VFileBasedPubSub.RecordListener recordListener;
        /**
         * Stays -1 until the first accepted repartition.
         */
        volatile long term = -1L;
        private static final int INITIAL_CAPACITY = 30;
        /**
         * The constructor fills this list with 30 empty strings, so set works at any index from 0
         * to 29.
         */
        final List<String> heartbeatList = new ArrayList<>(INITIAL_CAPACITY);
        final AtomicLong count;
        private final Map<Long, List<Worker>> workerMap;
        final int fetchCount;

        // keeps the latest heartbeats in a fixed-size ring
        void heartbeat0(String desc) {
            // The index is the incremented count mod 30: the first heartbeat lands in slot 1, the
            // 30th in slot 0, and the 31st overwrites slot 1.
            heartbeatList.set((int) (count.incrementAndGet() % INITIAL_CAPACITY), desc);
        }

        public GroupCoordinator(String topic, String consumer, VFileBasedPubSub.RecordListener recordListener, int fetchCount) {
            for (int i = 0; i < INITIAL_CAPACITY; i++) {
                heartbeatList.add("");
            }
            this.count = new AtomicLong(0);
            this.workerMap = new ConcurrentHashMap<>();
            this.topic = topic;
            this.consumer = consumer;
            this.recordListener = recordListener;
            this.fetchCount = fetchCount;
        }

        /**
         * Synchronized, so repartitions of one coordinator run one at a time. A term equal to or
         * older than the current one is ignored, but -1 always passes: with term 5, a new term of
         * 5 or 3 returns, while 6 proceeds. The steps are to build the new workers, close and drop
         * the old term's workers, start the new ones, and only then publish the term.
         */
        public synchronized void repartition(final long newTerm, List<Integer> partitions) {
            if (newTerm <= this.term && newTerm != -1L) {
                return;
            }
            long oldTerm = this.term;
            log.info(topic + ":" + consumer + " ( " + oldTerm + " > " + newTerm + ") ,to repartition, partitions: " + JSONAccessor.impl().format(partitions));
            for (int partition : partitions) {
                Worker worker = new Worker(topic, consumer, partition, newTerm, -1, rpcBasedTransport, this, this.fetchCount);
                // New workers are appended to any list that already exists for this term.
                List<Worker> workerList = workerMap.computeIfAbsent(newTerm, s -> new ArrayList<>());
                workerList.add(worker);
            }
            List<Worker> oldWorkerList = workerMap.get(oldTerm);
            if (Util.isNotEmpty(oldWorkerList)) {
                // Each old worker is closed on its own, so a failure is logged and does not stop
                // the others from closing.
                for (Worker worker : oldWorkerList) {
                    try {
                        worker.close();
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
            this.workerMap.remove(oldTerm);
            List<Worker> workerList = this.workerMap.get(newTerm);
            if (Util.isNotEmpty(workerList)) {
                for (Worker worker : workerList) {
                    worker.start();
                }
            }
            // The term is set last, so topicPartitionAssigned sees the new term only after its
            // workers are in the map and started.
            this.term = newTerm;
            log.info(topic + ":" + consumer + " ( " + oldTerm + " > " + newTerm + ") , repartition ok");
        }
    }

    /**
     * Polls one partition for one term on its own thread until it is closed or the server answers
     * REPARTITION.
     */
    class Worker implements Runnable, Closeable {
        private final String topic;
        private final String consumer;
        final int partition;
        private final long term;
        final long offsetStart;
        final RpcBasedTransport rpcBasedTransport;
        final GroupCoordinator groupCoordinator;
        final String key;
        /**
         * Set by close or by a REPARTITION reply from another path, and checked on every loop
         * iteration.
         */
        volatile boolean cancelled = false;
        Thread thread;
        long latestHeartbeatMs;
        final int fetchCount;
        String threadName;

        public Worker(String topic, String consumer, int partition, long term, long offsetStart, RpcBasedTransport controlTransport, GroupCoordinator groupCoordinator, int fetchCount) {
            this.topic = topic;
            this.consumer = consumer;
            this.partition = partition;
            this.term = term;
            this.offsetStart = offsetStart;
            this.rpcBasedTransport = controlTransport;
            this.groupCoordinator = groupCoordinator;
            // The key looks like "orders:2:c1:6", and it also starts the thread name.
            key = topic + ":" + partition + ":" + consumer + ":" + term;
            this.fetchCount = fetchCount;
        }

        void start() {
            // A worker that is already cancelled never gets a thread.
            if (cancelled) {
                return;
            }
            thread = new Thread(this, key + ":" + Util.uniqueFirstPart());
            thread.setUncaughtExceptionHandler((t, e) -> log.error(e.getMessage(), e));
            // threadName is sent in every commit request and heartbeat.
            threadName = thread.getName() + "@" + thread.hashCode();
            thread.start();
            log.info(term + " , " + topic + ":" + consumer + " start a new thread: " + thread.getName() + "@" + thread.hashCode());
        }

        @Override
        public void run() {
            try {
                // These locals start at 0 and hold the range reported as committed in the next
                // request.
                long offsetStart = 0L;
                long offsetEnd = 0L;
                while (!cancelled) {
                    long currentTimeMillis = System.currentTimeMillis();
                    // latestHeartbeatMs starts at 0, so the first iteration always records a
                    // heartbeat. After that, a new one is written only when more than 5000 ms have
                    // passed.
                    if (currentTimeMillis - latestHeartbeatMs > 5000) {
                        groupCoordinator.heartbeat0(Util.formatTime(LocalDateTime.now()) + " > " + threadName);
                        this.latestHeartbeatMs = currentTimeMillis;
                    }
                    ClientNode workNode = workNodeProvider.clientNode();
                    RecordCommitRequest recordCommitRequest = new RecordCommitRequest();
                    recordCommitRequest.setApp(workNode.app());
                    recordCommitRequest.setNode(workNode.node());
                    recordCommitRequest.setCommitTerm(term);
                    recordCommitRequest.setTopic(topic);
                    recordCommitRequest.setConsumer(consumer);
                    recordCommitRequest.setPartition(partition);
                    recordCommitRequest.setThreadName(threadName);
                    recordCommitRequest.setFetchCount(fetchCount);
                    RecordCommitRequest.CommittedOffset committedOffset = new RecordCommitRequest.CommittedOffset();
                    committedOffset.setOffsetStart(offsetStart);
                    committedOffset.setOffsetEnd(offsetEnd);
                    recordCommitRequest.setCommittedOffset(committedOffset);
                    RecordCommitResponse recordCommitResponse = null;
                    try {
                        recordCommitResponse = rpcBasedTransport.commit(recordCommitRequest);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        LockSupport.parkNanos(1_000_000_000);
                        continue;
                    }
                    // A null or unsuccessful reply is handled like an error: wait 1 s and retry
                    // with the same offsets.
                    if (recordCommitResponse == null || !recordCommitResponse.isSuccess()) {
                        LockSupport.parkNanos(1_000_000_000);
                        continue;
                    }
                    String action = recordCommitResponse.getAction();
                    // REPARTITION ends this thread for good; new workers come only through a later
                    // repartition.
                    if ("REPARTITION".equals(action)) {
                        this.cancelled = true;
                        log.info(topic + ":" + consumer + " ,REPARTITION(" + term + " > " + recordCommitResponse.getServerTerm() + "): " + JSONAccessor.impl().format(recordCommitResponse));
                        break;
                    } else if ("COMMIT_LATER".equals(action)) {
                        LockSupport.parkNanos(1_000_000_000);
                        continue;
                    } else if ("RESET_OFFSET".equals(action)) {
                        long offset = recordCommitResponse.getCurrentOffset();
                        offsetStart = offset;
                        offsetEnd = offset;
                        LockSupport.parkNanos(5_000_000_000L);
                        continue;
                    }
                    // For any other action, the server's offset becomes the start of the range to
                    // report, and offsetEnd keeps the last record handled until new records come
                    // through.
                    long offset = recordCommitResponse.getCurrentOffset();
                    offsetStart = offset;
                    List<VMQ.Record> data = recordCommitResponse.getData();
                    // When no records come back, the worker waits 1 s and commits again.
                    if (Util.isEmpty(data)) {
                        LockSupport.parkNanos(1_000_000_000);
                        continue;
                    }
                    try {
                        for (VMQ.Record record : data) {
                            groupCoordinator.recordListener.onRecord(record);
                            // offsetEnd advances only after the listener returns. A listener
                            // exception keeps it at the last record handled and, like a transport
                            // error, retries after 1 s; the worker's thread goes on.
                            offsetEnd = record.offset();
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        LockSupport.parkNanos(1_000_000_000);
                    }
                }
            } catch (Exception e) {
                // Any exception that escapes the loop is logged and ends the thread.
                log.error(e.getMessage(), e);
            }
        }

        @Override
        public void close() throws IOException {
            // The flag stops the loop at its next check, and the interrupt wakes a parked thread
            // early. close does not wait for the thread to finish.
            this.cancelled = true;
            this.thread.interrupt();
            log.info(term + " , " + topic + ":" + consumer + ", close " + key + ", thread: " + thread.getName() + "@" + thread.hashCode());
            thread = null;
        }
    }
}
