/*
 * Base for fluent writers that fill one shared TaskCreatedRequestImpl. Each setter stores its
 * value and returns this cast to T, so a subclass must pass its own writer type as T.
 */
package com.teldatro.iohub.sdk.model.proto.internal;

import com.teldatro.iohub.sdk.model.proto.GenericWriter;

public abstract class TaskCreatedRequestWriterImpl<T, O> implements GenericWriter<T, O> {

    protected final TaskCreatedRequestImpl taskCreatedRequest = new TaskCreatedRequestImpl();

    @Override
    public T sessionToken(String sessionToken) {
        taskCreatedRequest.setSessionToken(sessionToken);
        return (T) this;
    }

    @Override
    public T groupId(Integer groupId) {
        taskCreatedRequest.setGroupId(groupId);
        return (T) this;
    }

    @Override
    public T userId(Integer userId) {
        taskCreatedRequest.setUserId(userId);
        return (T) this;
    }
}
