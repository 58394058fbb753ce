package com.teldatro.iohub.sdk.model.proto;

import java.util.Map;

/**
 * Chained builder of a request: T is the concrete writer returned by each setter, O what build() gives.
 */
public interface GenericWriter<T, O> {

    T sessionToken(String sessionToken);

    T groupId(Integer groupId);

    T userId(Integer userId);

    T extParams(Map<String, Object> extParams);

    O build();
}
