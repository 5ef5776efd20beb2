package com.company.product.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reading flags from JSON settings.
 */
public final class JsonUtils {

    private JsonUtils() {
    }

    /**
     * Whether the JSON object of the text sets the key to true. No text, text that is not a JSON
     * object, or a missing key mean false.
     */
    public static boolean isDisabled(String key, String json) {
        if (json == null || json.trim().isEmpty()) {
            return false;
        }
        try {
            JsonElement element = JsonParser.parseString(json);
            if (!element.isJsonObject()) {
                return false;
            }
            JsonObject object = element.getAsJsonObject();
            JsonElement value = object.get(key);
            return value != null && value.isJsonPrimitive() && value.getAsBoolean();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
