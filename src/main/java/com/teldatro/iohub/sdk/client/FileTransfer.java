package com.teldatro.iohub.sdk.client;

import java.io.File;

/**
 * Pushes a file to a url, to be stored under targetPath there.
 */
public interface FileTransfer {

    void transferTo(String url, File file, String targetPath) throws Exception;
}
