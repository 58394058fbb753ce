/*
 * Carries the client app, the client node and a URI as three mutable strings through Lombok @Data.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ReadJobStartRequest implements Model {

	private String clientApp;

	private String clientNode;

	private String uri;
}
