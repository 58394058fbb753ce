/*
 * Carries two ints, from and size, for a read-job list call; Lombok @Data generates the accessors.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ReadJobListRequest implements Model {

	private int from;

	private int size;
}
