/*
 * Answer to a preview reply, carrying only a success flag.
 */
package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class PreviewReplyResponse implements Model {
    private boolean success;
}
