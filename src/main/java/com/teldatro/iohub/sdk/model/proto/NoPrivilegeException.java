package com.teldatro.iohub.sdk.model.proto;

/**
 * Thrown by a flow when the task's session may not run it; the task is then rejected. Unchecked:
 * the local test endpoints call requestParamBody without catching it.
 */
public class NoPrivilegeException extends RuntimeException {

    public NoPrivilegeException(String message) {
        super(message);
    }
}
