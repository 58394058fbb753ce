/*
 * Runs one export task on the client side: it asks a worker node for capacity, builds the request
 * parameters, has the worker create an export record, then fills an out store and pushes its
 * segments to the worker. Calls to the worker go through a REST transport built fresh for each
 * execution, and failures before the data phase are reported to the control side as pre-flow
 * errors. The data phase runs synchronously inside doTask, which keeps a heartbeat to the worker
 * going on a separate single-thread scheduler and cancels the task through the task manager when
 * heartbeats keep failing.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterRequest;
import com.teldatro.iohub.sdk.model.ClientNodeTaskRegisterResponse;
import com.teldatro.iohub.sdk.model.CreateExportRecordRequest;
import com.teldatro.iohub.sdk.model.CreateExportRecordResponse;
import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.PreFlowErrorRequest;
import com.teldatro.iohub.sdk.model.PushStartRequest;
import com.teldatro.iohub.sdk.model.PushStartResponse;
import com.teldatro.iohub.sdk.model.proto.NoPrivilegeException;
import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.module.shared.spring.rbac.SessionImpl;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;

@JobClientActive
@Component
public class SimpleJobTaskExecutor implements JobTaskExecutor {

	private static final Logger log = LoggerFactory.getLogger(SimpleJobTaskExecutor.class);

	@Autowired
	private IOHubClientConfig ioHubClientConfig;

	@Autowired
	private JobOutTaskFlowProvider jobOutTaskFlowProvider;

	@Autowired
	private ClientNodeRegister.ClientNodeProvider clientNodeProvider;

	@Autowired
	private JobClient2ControlTransport jobClient2ControlTransport;

	/**
	 * The flow and the job log are closed by the finally below on every path that enters the try,
	 * including the early returns; the resource-limit branch closes the log itself.
	 */
	@Override
	public void execute(long taskId, String uri, String args, String session, boolean retry, Integer exportTaskId, JobMeta jobMeta, AppNode worker, JobLog jobLog,JobEndpoint.JobTaskManager jobTaskManager) {
		ClientNode clientNode = clientNodeProvider.clientNode();
		// An empty session leaves si null, which becomes user id -1 in pre-flow error reports but
		// null in the export record request.
		SessionImpl si = Util.isEmpty(session) ? null : JSONAccessor.impl().read(session, SessionImpl.class);

		// Each execution builds its own request factory: connecting gives up after 15 s and
		// reading after 45 s (values are in milliseconds).
		SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
		factory.setReadTimeout(45 * 1000);
		factory.setConnectTimeout(15 * 1000);

		RestTemplate restTemplate = new RestTemplate(factory);

		JobClient2WorkTransport jobClient2WorkTransport = new JobClient2WorkRestClient(worker, restTemplate);

		PushStartRequest pushStartRequest = new PushStartRequest();

		pushStartRequest.setTaskId(taskId);
		pushStartRequest.setApp(clientNode.app());
		pushStartRequest.setClientNode(clientNode.node());
		pushStartRequest.setWorkApp(worker.getApp());
		pushStartRequest.setWorkNode(worker.getNode());
		pushStartRequest.setExportTaskId(exportTaskId);

		log.info("to request resource : ");
		jobLog.log("to request resource : ");
		// The worker must accept this start request before anything else happens; a null or
		// unsuccessful response leads to the resource-limit branch at the end.
		PushStartResponse pushStartResponse = jobClient2WorkTransport.start(pushStartRequest);

		if (pushStartResponse != null && pushStartResponse.isSuccess()) {

			log.info("get request resource : ");
			jobLog.log("get request resource : ");

			JobOutTaskFlow<RequestParamBody> jobOutTaskFlow = jobOutTaskFlowProvider.find(uri);

			try {
				jobOutTaskFlow.prepared();
				log.info("prepare bean : ");
				jobLog.log("prepare bean : ");

				RequestParamBody requestParamBody = null;

				// On retry the args are read directly as JSON into the flow's parameter type, so
				// the privilege check and export record creation are skipped.
				if (retry) {
					requestParamBody = JSONAccessor.impl().read(args, jobOutTaskFlow.paramType());
				} else {
					try {
						// Building the body with the session can raise NoPrivilegeException; that
						// is reported with error "no privilege" and the method returns without
						// contacting the worker again.
						requestParamBody = jobOutTaskFlow.requestParamBody(args, si);
					} catch (NoPrivilegeException e) {

						PreFlowErrorRequest preFlowErrorRequest = new PreFlowErrorRequest();

						preFlowErrorRequest.setNode(ClientNode.UUID_STR);
						preFlowErrorRequest.setTaskId(taskId);
						preFlowErrorRequest.setUserId(si == null ? -1 : si.getUserId());
						preFlowErrorRequest.setError("no privilege");

						try {
							log.info("no privilege , send wbs ");
							jobClient2ControlTransport.preFlowError(preFlowErrorRequest);
							log.info("no privilege , send wbs  , OK  ");
						} catch (Exception ex) {
							log.error(ex.getMessage(), ex);
						}
						return;
					}

					CreateExportRecordRequest createExportRecordRequest = new CreateExportRecordRequest();
					createExportRecordRequest.setRequestParamBody(requestParamBody);
					createExportRecordRequest.setExportTaskId(exportTaskId);
					createExportRecordRequest.setTaskId(taskId);
					createExportRecordRequest.setApp(clientNode.app());
					createExportRecordRequest.setNode(clientNode.node());
					createExportRecordRequest.setWorkApp(worker.getApp());
					createExportRecordRequest.setWorkNode(worker.getNode());
					createExportRecordRequest.setUserId(si == null ? null : si.getUserId());
					createExportRecordRequest.setGroupId(si == null ? null : si.getGroupId());
					createExportRecordRequest.setJobMeta(jobMeta);

					CreateExportRecordResponse exportRecord = jobClient2WorkTransport.createExportRecord(createExportRecordRequest);
					jobLog.log("createExportRecord: " + JSONAccessor.impl().format(exportRecord));

					// The record counts as created only when the response exists, is successful
					// and carries an export task id; otherwise a "server error" is reported and
					// the task stops. Failures of the report itself are logged and swallowed so
					// the return still happens.
					if (exportRecord == null || !exportRecord.isSuccess() || exportRecord.getExportTaskId() == null) {
						jobLog.log("cannot get exportRecord id , break the export task.");
						log.info("cannot get exportRecord id , break the export task.");

						PreFlowErrorRequest preFlowErrorRequest = new PreFlowErrorRequest();

						preFlowErrorRequest.setNode(ClientNode.UUID_STR);
						preFlowErrorRequest.setTaskId(taskId);
						preFlowErrorRequest.setUserId(si == null ? -1 : si.getUserId());
						preFlowErrorRequest.setError("server error");

						try {
							log.info("server error , cannot create export record , send wbs ");
							jobClient2ControlTransport.preFlowError(preFlowErrorRequest);
							log.info("server error , cannot create export record , send wbs  , OK  ");
						} catch (Exception ex) {
							log.error(ex.getMessage(), ex);
						}
						return;
					}

					log.info("created export record  , export record id: " + exportRecord.getExportTaskId());
					jobLog.log("created export record , export record id: " + exportRecord.getExportTaskId());
				}

				OutStore outStore;
				// NFS segments go under a per-client directory, nfsPath + "/client-" + the node
				// UUID; the in-memory store gets the segment count capped at 10, e.g. 25 segments
				// give 10 and 4 give 4.
				if (jobMeta.isNfs()) {
					outStore = new NFSOutStore(ioHubClientConfig.nfsPath() + "/client-" + ClientNode.UUID_STR, 1);
				} else {
					outStore = new InMemoryOutStore(Math.min(jobMeta.getSegmentCount(), 10));
				}

				log.info("create out store , nfs ? : " + jobMeta.isNfs());
				jobLog.log("create out store , nfs ? : " + jobMeta.isNfs());

				// One-thread scheduler used only for the heartbeat; with core timeout allowed and
				// a 60 s keep-alive its thread can exit once idle, and CallerRunsPolicy runs a
				// rejected task on the submitting thread.
				ScheduledThreadPoolExecutor scheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(1, Util.newThreadFactory("tmp"), new ThreadPoolExecutor.CallerRunsPolicy());
				scheduledThreadPoolExecutor.allowCoreThreadTimeOut(true);
				scheduledThreadPoolExecutor.setKeepAliveTime(60L, TimeUnit.SECONDS);

				ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest = new ClientNodeTaskRegisterRequest();
				clientNodeTaskRegisterRequest.setTaskId(taskId);
				clientNodeTaskRegisterRequest.setApp(clientNode.app());
				clientNodeTaskRegisterRequest.setNode(clientNode.node());
				clientNodeTaskRegisterRequest.setWorkApp(worker.getApp());
				clientNodeTaskRegisterRequest.setWorkNode(worker.getNode());

				// The anonymous Callable needs an effectively final copy because requestParamBody
				// is reassigned above.
				RequestParamBody finalRequestParamBody = requestParamBody;
				doTask(new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						log.info("to get all data ");
						jobLog.log("to get all data ");
						jobLog.flush();
						try {
							// The store is committed only if the flow fills it without error and
							// is closed either way; any failure ends the callable before anything
							// is pushed.
							jobOutTaskFlow.execute(finalRequestParamBody, outStore);
							outStore.commit();
						} catch (Exception e) {
							throw Util.convert2RuntimeException(e);
						} finally {
							outStore.close();
						}

						log.info("got all data , then push meta to work");
						jobLog.log("got all data , then push meta to work");
						jobLog.flush();

						// The push happens after the store is committed and closed, sending its
						// segment list to the worker for this task.
						HttpWriter httpWriter = new HttpWriter(jobClient2WorkTransport);
						httpWriter.writeAndCommit(outStore.sdList(), outStore, taskId, clientNode, worker);

						log.info("task completed, and all data pushed to worker, wait worker generate xlsx???");
						jobLog.log("task completed, and all data pushed to worker, wait worker generate xlsx???");
						return null;
					}

				}, jobClient2WorkTransport, clientNodeTaskRegisterRequest, scheduledThreadPoolExecutor, taskId, jobMeta,jobTaskManager);
				// doTask has already run the whole data phase on this thread, so the finally
				// closes the flow and log only after the push finished or failed.
				return;
			} catch (Exception e) {
				// Any failure, including one thrown from doTask, is recorded in the job log before
				// being rethrown unchecked.
				jobLog.log("error : " + e.getMessage());
				throw Util.convert2RuntimeException(e);
			} finally {
				jobOutTaskFlow.close();
				jobLog.close();
			}
		} else {
			jobLog.log("cannot get enough resource , break the export task.");
			log.info("cannot get enough resource , break the export task.");

			PreFlowErrorRequest preFlowErrorRequest = new PreFlowErrorRequest();

			preFlowErrorRequest.setNode(ClientNode.UUID_STR);
			preFlowErrorRequest.setTaskId(taskId);
			preFlowErrorRequest.setUserId(si == null ? -1 : si.getUserId());
			preFlowErrorRequest.setError("resource limit, try later");

			try {
				log.info("resource limit , send wbs ");
				jobClient2ControlTransport.preFlowError(preFlowErrorRequest);
				log.info("resource limit , send wbs  , OK  ");
			} catch (Exception ex) {
				log.error(ex.getMessage(), ex);
			}
			// This branch is outside the try, so the log must be closed here.
			jobLog.close();
		}
	}

	/**
	 * Runs the callable on the calling thread while the heartbeat runs on taskHeartbeat, and
	 * returns its result with checked exceptions turned into runtime exceptions; the heartbeat is
	 * cancelled whether the callable succeeds or fails.
	 */
	private <T> T doTask(Callable<T> callable, JobClient2WorkTransport jobClient2WorkTransport, ClientNodeTaskRegisterRequest clientNodeTaskRegisterRequest, ScheduledExecutorService taskHeartbeat, long taskId, JobMeta jobMeta,JobEndpoint.JobTaskManager jobTaskManager) {
		// heartbeat to the worker while the task runs; cancel the task after more than 3 failures in a row
		ScheduledFuture<?> scheduledFuture = taskHeartbeat.scheduleWithFixedDelay(Util.catchRunnable(new Util.CatchRunnable() {
			// Counts consecutive failed heartbeats; only the single heartbeat thread touches it,
			// and fixed-delay runs never overlap.
			int failCount = 0;

			@Override
			public void run() throws Exception {
				// The first heartbeat goes out immediately, then each one 5 s after the previous
				// run completes.
				ClientNodeTaskRegisterResponse clientNodeTaskRegisterResponse = jobClient2WorkTransport.heartbeat(clientNodeTaskRegisterRequest);

				log.info("heartbeat from work(" + clientNodeTaskRegisterRequest.getWorkApp() + ":" + clientNodeTaskRegisterRequest.getWorkNode() + ") : " + JSONAccessor.impl().format(clientNodeTaskRegisterResponse));
				if (null != clientNodeTaskRegisterResponse && clientNodeTaskRegisterResponse.isSuccess()) {
					failCount = 0;
				} else {
					failCount++;
					// A null or failed response counts as a failure and a success resets the
					// count. Example: four failures in a row reach 4 > 3 and cancel the task; each
					// further failure calls cancel again since the count stays above 3.
					if (failCount > 3) {
						jobTaskManager.cancel(taskId);
					}
				}
			}
		}), 0L, 5, TimeUnit.SECONDS);

		try {
			return callable.call();
		} catch (Exception e) {
			throw Util.convert2RuntimeException(e);
		} finally {
			// Passing true also interrupts a heartbeat that is in progress.
			scheduledFuture.cancel(true);
			log.info("cancel heartbeat thread");
		}
	}
}
