package com.teldatro.iohub.sdk.model;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

@Data
public class FileTransferResponse implements Model {
    private boolean success;
    /**
     * Hex SHA-256 of the bytes the receiver stored.
     */
    private String sha256;
}
