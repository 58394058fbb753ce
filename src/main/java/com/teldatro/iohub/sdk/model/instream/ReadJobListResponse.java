/*
 * Pairs an int task count with a single ReadJobTask; Lombok @Data supplies getters, setters,
 * equals and hashCode.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.iohub.sdk.model.ReadJobTask;
import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ReadJobListResponse implements Model {

	private int taskCount;

	private ReadJobTask readJobTask;
}
