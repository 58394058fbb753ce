/*
 * Declares one operation that runs a job task against a given worker node, writing progress to the
 * supplied job log.
 */
package com.teldatro.iohub.sdk.client;

import com.teldatro.iohub.sdk.model.AppNode;
import com.teldatro.iohub.sdk.model.JobMeta;

public interface JobTaskExecutor {

	void execute(long taskId, String uri, String args, String session, boolean retry, Integer exportTaskId, JobMeta jobMeta, AppNode worker, JobLog jobLog,JobEndpoint.JobTaskManager jobTaskManager);
}
