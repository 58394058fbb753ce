/*
 * Bundles a task id, a URI, JobMeta, a JobHint and node and app strings into one mutable Lombok
 * @Data model.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.iohub.sdk.model.JobMeta;
import com.teldatro.iohub.sdk.model.proto.internal.JobHint;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ReadJobParseRequest implements Model {

	/**
	 * This is a primitive long, so an unset id reads as 0 rather than null.
	 */
	private long taskId;

	private String uri;

	private JobMeta jobMeta;

	private JobHint jobHint;

	private String workNode;

	private String clientNode;

	private String clientApp;
}
