/*
 * Keeps exported segments entirely in memory. createSegment registers the group and returns a
 * writer, and rows accumulate in that writer's segment. Only the writer's commit adds the segment
 * to the store's list, where segment lookup, sdList, capture and cloning can see it. Each writer
 * caps its segment at maxRowCountInMemory rows and stops when the shared runtime statistics report
 * cancellation. Store-level commit blocks any further segments, and close commits every listed
 * segment; the limit logger must be set before any segment is created, because createSegment logs
 * through it.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.CellFile;
import com.teldatro.iohub.sdk.model.proto.LimitLogger;
import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.iohub.sdk.model.proto.Segment;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Model;
import com.teldatro.kernel.shared.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

@Deprecated
public class InMemoryOutStore implements OutStore,LimitLogger.LimitLoggerSetter {
    private String fileName;

    /**
     * Only committed segments, in commit order; a writer that never commits leaves nothing here.
     */
    final List<Segment> segmentList;

    /**
     * Set by commit(); once true, createSegment and therefore cloning refuse new segments.
     */
    private boolean committed;

    final Stat stat = new Stat();

    /**
     * Shared by every writer: row counts, last IO time and the cancellation flag all go through
     * this one instance.
     */
    final RuntimeStat runtimeStat = new RuntimeStatImpl();

    private final Feature feature = new Feature();

    /**
     * Group name to group settings; an entry appears only when a segment of that group is created.
     */
    private final Map<String, Group> groupMap = new HashMap<>();

    LimitLogger limitLogger;

    /**
     * Row cap per segment, not a total for the whole store.
     */
    final int maxRowCountInMemory;

    public InMemoryOutStore(int size) {
        // Defaults to a cap of 10000 rows per segment; size is only the initial capacity of the
        // segment list.
        this(size, 10000);
    }

    public InMemoryOutStore(int size, int maxRowCountInMemory) {
        this.segmentList = new ArrayList<>(size);
        this.maxRowCountInMemory = maxRowCountInMemory;
    }

    @Override
    public SegmentWriter createSegment(String name) {
        // Defaults are a row size of 10 and the group named default.
        return createSegment(name, 10);
    }

    @Override
    public SegmentWriter createSegment(String name, int rowSize) {
        return createSegment(name, rowSize, "default");
    }

    @Override
    public SegmentWriter createSegment(String name, String group) {
        return createSegment(name, 10, group);
    }

    @Override
    public SegmentWriter createSegment(String name, int rowSize, String group) {
        check();
        if(Util.isEmpty(group)){
            throw new IllegalArgumentException("group is empty");
        }
        // putIfAbsent keeps an already registered group, so a file name set through group()
        // survives later segments of that group.
        groupMap.putIfAbsent(group, new Group());
        SegmentWriterImpl segmentWriter = new SegmentWriterImpl(name, rowSize, group);
        // The segment is counted as soon as it is created, even though it is listed only after its
        // writer commits.
        runtimeStat.segmentAdd(group + ":" + name);
        runtimeStat.segmentCountAdd(1);
        limitLogger.log("create segment " + group + ":" + name);
        return segmentWriter;
    }

    @Override
    public OutStore.SegmentWriter cloneSegmentExcludeRowData(String name, String target) {
        Segment source = null;
        // Matches on name alone, so when two groups use the same name the first committed one is
        // cloned; uncommitted segments are not found.
        for (Segment segment : segmentList) {
            if (segment.name().equals(name)) {
                source = segment;
                break;
            }
        }
        if (source == null) {
            throw new IllegalArgumentException("cannot find segment: " + name);
        }

        SegmentImpl sourceSegment = (SegmentImpl) source;

        // The clone goes into the source's group with row size 8 and, like any new writer, stays
        // unlisted until it is committed.
        OutStore.SegmentWriter segmentWriter = createSegment(target, 8, sourceSegment.getGroup());

        Segment.Header targetHeader = segmentWriter.header();
        sourceSegment.header().scanUp2Down(new Segment.Header.Scan() {
            @Override
            public void scan(Segment.Header.Cell cell) {
                String p = cell.path();
                // Splits the path at its last dot into parent path and key, for example a.b.c
                // becomes parent a.b and key c; a path without a dot is upserted at the top level.
                if (p.contains(".")) {
                    targetHeader.upset(p.substring(0, p.lastIndexOf("."))
                            , p.substring(p.lastIndexOf(".") + 1), null);
                } else {
                    targetHeader.upset(null, p, null);
                }
                // The casts require both headers to be backed by HeaderCellImpl; the feature is
                // cloned rather than shared between the two cells.
                HeaderCellImpl c = (HeaderCellImpl) cell;
                HeaderCellImpl targetCell = (HeaderCellImpl) targetHeader.cell(p);
                targetCell.setWidth(c.getWidth());
                targetCell.setI18Key(c.getI18Key());
                targetCell.setName(c.getName());
                targetCell.setTip(c.getTip());
                targetCell.setVirtual(c.isVirtual());
                Segment.HeaderFeature cellFeature = c.feature();
                if (cellFeature != null) {
                    targetCell.setHeaderFeature(cellFeature.clone());
                }
            }
        });
        // Only header layout and title are copied; rows, remark, meta and segment features are
        // not.
        segmentWriter.title().title(sourceSegment.title().title());

        return segmentWriter;
    }

    @Override
    public SegmentWriter createVSegment(String name, int maxRowCountPerSegmentPart) {
        // The part size is ignored, so a virtual segment here is an ordinary in-memory segment,
        // still bound by maxRowCountInMemory.
        return createSegment(name);
    }

    @Override
    public SegmentWriter createVSegment(String name, String group, int maxRowCountPerSegmentPart) {
        return createSegment(name, group);
    }

    @Override
    public void commit() {
        // Only blocks new segments; writers already handed out keep accepting rows until they
        // commit.
        committed = true;
    }

    @Override
    public void close() {
        // Commits each listed segment; because only writer-committed segments are listed, a writer
        // left uncommitted is not reached here.
        for (Segment segment : segmentList) {
            segment.commit();
        }
    }

    @Override
    public Segment segment(Segment.SD sd) {
        for (Segment segment : segmentList) {
            // Returns null when no committed segment matches both name and group.
            if (segment.name().equals(sd.getName()) && segment.group().equals(sd.getGroup())) {
                return segment;
            }
        }
        return null;
    }

    @Override
    public void fileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public GroupOperation group(String group) {
        return new GroupOperation() {
            @Override
            public void fileName(String fileName) {
                // The group must already exist from a createSegment call, because get returns null
                // for an unknown group.
                groupMap.get(group).setFileName(fileName);
            }
        };
    }

    @Override
    public FeatureOperation feature() {
        return new FeatureOperation() {
            @Override
            public void supportRangeMerge(boolean rangeMerge) {
                feature.setRangeMerge(rangeMerge);
            }

            @Override
            public void supportBorder(boolean border) {
                feature.setBorder(border);
            }

            @Override
            public void supportParallelism(boolean parallelism) {
                feature.setParallelism(parallelism);
            }
        };
    }

    @Override
    public Stat stat() {
        return stat;
    }

    @Override
    public RuntimeStat runtimeStat() {
        return runtimeStat;
    }

    @Override
    public List<Segment.SD> sdList() {
        List<Segment.SD> sdList = new ArrayList<>(segmentList.size());
        for (Segment segment : segmentList) {
            Segment.SD sd = new Segment.SD();
            // Every descriptor is flagged as in memory, since this store keeps nothing anywhere
            // else.
            sd.setMemory(true);
            sd.setName(segment.name());
            sd.setGroup(segment.group());
            sdList.add(sd);
        }
        return sdList;
    }

    @Override
    public CellFile fileOnlyForTest(byte[] data, String name, String type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CellFile drawableFile(String url, String name, String type) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Media media() {
        throw new UnsupportedOperationException();
    }

    @Override
    public LimitLogger limitLogger() {
        return limitLogger;
    }

    @Override
    public Map<String, List<Map<String, Object>>> capture(int n) {
        // LinkedHashMap keeps commit order; keys are segment names only, so a later segment with
        // the same name in another group replaces the earlier entry.
        Map<String, List<Map<String, Object>>> listMap = new LinkedHashMap<>();
        int size = this.segmentList.size();
        for (int i = 0; i < size; i++) {
            Segment segment = this.segmentList.get(i);
            List<Map<String, Object>> list = segment.capture(n);
            listMap.put(segment.name(), list);
        }
        return listMap;
    }

    void check() {
        if (committed) {
            throw new UnsupportedOperationException("all committed???");
        }
    }

    @Override
    public void setLimitLogger(LimitLogger limitLogger) {
        this.limitLogger = limitLogger;
    }

    /**
     * 段写入器
     */
    class SegmentWriterImpl implements SegmentWriter {
        /**
         * The segment being filled; the store sees it only after commit.
         */
        private final SegmentImpl segment;
        boolean committed;
        private final SegmentStat segmentStat = new SegmentStat();

        public SegmentWriterImpl(String name, int size, String group) {
            this(new SegmentImpl(name, size, group));
        }

        SegmentWriterImpl(SegmentImpl segment) {
            this.segment = segment;
        }

        @Override
        public synchronized void append(Map<String, Object> data) {
            // Fails once this writer has committed, or when the runtime statistics report the task
            // cancelled.
            check();
            segment.append(data);
            runtimeStat.rowCountAdd(1);
            runtimeStat.lastIoTimeMs(System.currentTimeMillis());
            // The check runs after the row is stored, so with the default cap of 10000 the 10001st
            // append is kept and then throws.
            if (segment.size() > maxRowCountInMemory) {
                throw new IllegalStateException("too many row: " + segment.size() + ", max: " + maxRowCountInMemory);
            }
        }

        @Override
        public synchronized void append(List<Map<String, Object>> data) {
            check();
            // The whole batch is stored before the cap is checked: for example 9990 rows plus a
            // batch of 20 leaves 10010 rows and then throws.
            for (Map<String, Object> datum : data) {
                segment.append(datum);
            }
            runtimeStat.rowCountAdd(data.size());
            runtimeStat.lastIoTimeMs(System.currentTimeMillis());
            if (segment.size() > maxRowCountInMemory) {
                throw new IllegalStateException("too many row: " + segment.size() + ", max: " + maxRowCountInMemory);
            }
        }

        @Override
        public void meta(Map<String, Object> meta) {
            segment.setMeta(meta);
        }

        @Override
        public synchronized void append(Model model) {
            // Formats the model to JSON and reads it back as a map, then reuses the single-row
            // append with its checks; the nested synchronized call works because Java monitors are
            // reentrant.
            append(JSONAccessor.impl().read(JSONAccessor.impl().format(model)));
        }

        @Override
        public synchronized void commit() {
            // Repeated commits are ignored, so the segment is listed and counted only once.
            if (committed) {
                return;
            }
            // The segment is listed first, then its header is committed before the segment itself.
            segmentList.add(segment);
            segment.header().commit();
            segment.commit();
            // The row count is taken at commit time; the stats list is created on the first commit
            // that finds none.
            segmentStat.setRowCount(segment.getRowList().size());
            if (stat.getSegmentStatList() == null) {
                stat.setSegmentStatList(new ArrayList<>());
            }
            stat.getSegmentStatList().add(segmentStat);
            committed = true;
        }

        @Override
        public Segment.Remark remark() {
            return segment.getRemark();
        }

        @Override
        public Segment.Title title() {
            return segment.getTitle();
        }

        /**
         * Checks this writer's own flag and the cancellation state, not the store's committed
         * flag.
         */
        void check() {
            if (committed) {
                throw new UnsupportedOperationException("segment committed???");
            }
            if (runtimeStat.cancelled()) {
                throw new CancellationException("task is cancelled");
            }
        }

        @Override
        public Segment.Header header() {
            return segment.header();
        }

        @Override
        public String group() {
            return segment.group();
        }

        @Override
        public FeatureOperation feature() {
            // Changes apply to this segment only, separate from the store-wide feature settings.
            return new FeatureOperation() {
                @Override
                public void supportRangeMerge(boolean rangeMerge) {
                    segment.feature().setRangeMerge(rangeMerge);
                }

                @Override
                public void supportBorder(boolean border) {
                    segment.feature().setBorder(border);
                }

                @Override
                public void defaultValIfNullOrEmpty(String val) {
                    segment.feature().setDefaultValIfNullOrEmpty(val);
                }

                @Override
                public void headerHidden(boolean headerHidden) {
                    segment.feature().setHeaderHidden(headerHidden);
                }
            };
        }

        @Override
        public List<Map<String, Object>> capture(int n) {
            return segment.capture(n);
        }

    }

    public String getFileName() {
        return fileName;
    }

    public Feature getFeature() {
        return feature;
    }

    public Map<String, Group> getGroupMap() {
        return groupMap;
    }
}
