/*
 * Mutable Lombok @Data model holding a task id, work app, user id, URI, args and an args MD5
 * string.
 */
package com.teldatro.iohub.sdk.model.outstream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ExportPreCheckRequest implements Model {

	private long taskId;

	private String workApp;

	/**
	 * This is a boxed Integer, unlike the primitive taskId, so it can be null when unset.
	 */
	private Integer userId;

	private String uri;

	private String args;

	private String argsMd5;
}
