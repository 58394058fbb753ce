/*
 * Answer to a read job parse, carrying only a success flag.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ReadJobParseResponse implements Model {
    private boolean success;
}
