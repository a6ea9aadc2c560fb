package com.lenovo.RPSFeedback.sdk.util;

import com.google.gson.Gson;

/**
 * JSON mapping of the SDK's models: field names are the JSON keys, enums go by name.
 */
public class JsonUtil {
    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }
}
