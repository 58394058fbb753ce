/*
 * Answer to an import commit, carrying only a success flag.
 */
package com.teldatro.iohub.sdk.model.instream;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class ImportCommitResponse implements Model {
    private boolean success;
}
