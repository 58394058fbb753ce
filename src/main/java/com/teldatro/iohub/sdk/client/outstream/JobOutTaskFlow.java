/*
 * Defines the steps submit drives for one export: prepared, then requestParamBody from args and
 * session, an optional export task name, execute into an OutStore, and finally close.
 */
package com.teldatro.iohub.sdk.client.outstream;

import com.teldatro.iohub.sdk.model.proto.NoPrivilegeException;
import com.teldatro.iohub.sdk.model.proto.OutStore;
import com.teldatro.module.shared.Session;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public interface JobOutTaskFlow<T extends RequestParamBody> {
    default void prepared() {
    }

    T requestParamBody(final String args, final Session session) throws NoPrivilegeException;

    default ExportTaskInfoProvider exportTaskInfoProvider(T requestParamBody, Session session) {
        return null;
    }

    void execute(final T requestParamBody, final OutStore outStore);

    default void close() {
    }

    /**
     * Returns the first type argument of the implementing class's first interface, so that
     * interface must be JobOutTaskFlow<ConcreteType>. A raw first interface throws
     * IllegalArgumentException.
     */
    default Class<T> paramType() {
        Type genericInterface = this.getClass().getGenericInterfaces()[0];
        if (genericInterface instanceof Class) {
            throw new IllegalArgumentException("Internal error: TypeReference constructed without actual type information");
        }
        return (Class<T>) ((ParameterizedType) this.getClass().getGenericInterfaces()[0]).getActualTypeArguments()[0];
    }

    interface ExportTaskInfoProvider {
        String name();
    }

}
