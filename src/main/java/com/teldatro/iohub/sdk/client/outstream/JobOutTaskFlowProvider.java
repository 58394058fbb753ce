/*
 * Looks up the job output task flow for an iocode string.
 */
package com.teldatro.iohub.sdk.client.outstream;

public interface JobOutTaskFlowProvider {
    JobOutTaskFlow<RequestParamBody> find(String iocode);
}
