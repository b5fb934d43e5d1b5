/*
 * Parses JSON text into a given class with one shared Jackson ObjectMapper, and turns parse
 * failures into an unchecked IllegalArgumentException.
 */
package cn.belrilia.framework.json.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON 工具
 */
public class JsonUtils {

    /**
     * An ObjectMapper is thread-safe once configured, so this one instance serves all calls.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        try {
            return OBJECT_MAPPER.readValue(text, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
