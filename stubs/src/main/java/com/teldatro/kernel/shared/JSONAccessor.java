// Stand-in for the maker's shared library class JSONAccessor: only the members this project calls.
package com.teldatro.kernel.shared;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.introspect.VisibilityChecker;
import com.fasterxml.jackson.databind.util.ClassUtil;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.Map;

/**
 * JSON of the models, through one shared Jackson mapper: unknown properties are ignored, and the
 * fields of the project's classes are read and written even where they have no getter or setter.
 */
public final class JSONAccessor {

    private static final JSONAccessor IMPL = new JSONAccessor();

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
    };

    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .setAnnotationIntrospector(new JacksonAnnotationIntrospector() {
                @Override
                public VisibilityChecker<?> findAutoDetectVisibility(AnnotatedClass ac, VisibilityChecker<?> checker) {
                    VisibilityChecker<?> visibility = super.findAutoDetectVisibility(ac, checker);
                    // JDK classes keep their default (their private fields are closed to reflection).
                    return ClassUtil.isJDKClass(ac.getRawType()) ? visibility
                            : visibility.withFieldVisibility(JsonAutoDetect.Visibility.ANY);
                }
            });

    private JSONAccessor() {
    }

    public static JSONAccessor impl() {
        return IMPL;
    }

    public String format(Object value) {
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    public <T> T read(String json, Class<T> type) {
        try {
            return mapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw Util.convert2RuntimeException(e);
        }
    }

    /**
     * A JSON object as a map.
     */
    public Map<String, Object> read(String json) {
        try {
            return mapper.readValue(json, MAP_TYPE);
        } catch (JsonProcessingException e) {
            throw Util.convert2RuntimeException(e);
        }
    }
}
