/*
 * Turns the JSON data of a call into method arguments and sets the headers of a file download.
 * getTemporaryDto first classifies the data as an array, an object or comma-separated text and
 * counts its arguments. The extract methods are then called once per parameter with a growing read
 * point and return each argument as the parameter's type, using the caller's Gson. A missing
 * argument becomes null, or zero for a primitive parameter, so reflective invocation can still
 * take it.
 */
package com.company.product.direct.server.util;

import com.company.product.direct.dto.TemporaryUtilDto;
import com.company.product.direct.server.controller.interfaces.WrappedHttpRequest;
import com.company.product.direct.server.controller.interfaces.WrappedHttpResponse;
import com.company.product.services.core.annotations.N;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/**
 * Reading the arguments of a call and preparing a file download.
 */
public final class ExtDirectWebUtils {

    private ExtDirectWebUtils() {
    }

    /**
     * The address the request came from.
     */
    public static String getAddressFromRequest(WrappedHttpRequest request) {
        return request.getRemoteAddr();
    }

    /**
     * Tells how the arguments were given.
     */
    public static TemporaryUtilDto getTemporaryDto(@N JsonElement data) {
        TemporaryUtilDto dto = new TemporaryUtilDto();
        if (data == null || data.isJsonNull()) {
            // Null or JSON null sets nothing on the DTO beyond its defaults, so the call carries
            // no arguments.
            return dto;
        }
        if (data.isJsonArray()) {
            return dto.setJsonArrayInput(true).setParameterCount(data.getAsJsonArray().size());
        }
        if (data.isJsonObject()) {
            // A JSON object counts as exactly one argument, however many fields it has.
            return dto.setJsonObjectInput(true).setParameterCount(1);
        }
        // Any other primitive is read as text, so the number 5 becomes "5".
        String text = data.getAsString();
        // The -1 limit keeps trailing empty fields: "a,,b," counts 4 arguments, while "" counts 0.
        return dto.setArrayStr(text).setParameterCount(text.isEmpty() ? 0 : text.split(",", -1).length);
    }

    /**
     * The argument at the read point, as the type: the element of the array, or for an object
     * the object itself (it is the only argument). Null past the given arguments.
     */
    public static Object extractJsonInput(boolean isArray, int parameterCount, int readPoint, JsonElement data, Class<?> type, Gson gson) {
        JsonElement element;
        if (isArray) {
            JsonArray array = data.getAsJsonArray();
            // The read point is bounded by both the counted and the actual array size. Reading
            // index 2 of [1, 2] gives null.
            element = readPoint < Math.min(parameterCount, array.size()) ? array.get(readPoint) : null;
        } else {
            // An object is the only argument, so any read point after 0 finds nothing.
            element = readPoint == 0 ? data : null;
        }
        if (element == null || element.isJsonNull()) {
            // Method.invoke cannot pass null to a primitive parameter, so missing values become
            // false, 0 or '\0' instead.
            return type.isPrimitive() ? defaultValue(type) : null;
        }
        return gson.fromJson(element, type);
    }

    /**
     * The argument at the read point of a comma separated text.
     */
    public static Object extractStringInput(String arrayStr, int readPoint, Class<?> type, Gson gson) {
        // Splits the same way getTemporaryDto counted, so read points line up with that count.
        String[] values = arrayStr.split(",", -1);
        if (readPoint >= values.length) {
            return type.isPrimitive() ? defaultValue(type) : null;
        }
        String value = values[readPoint].trim();
        if (type == String.class) {
            return value;
        }
        // Non-string types are parsed by Gson from the trimmed text: " 42" read as int gives 42.
        return gson.fromJson(new JsonPrimitive(value), type);
    }

    /**
     * Sets the headers of a file download: its type (binary data when not given) and its name.
     */
    public static void prepareFileResponse(WrappedHttpResponse response, @N WrappedHttpRequest request, String fileName, @N String contentType) {
        response.setContentType(contentType == null ? "application/octet-stream" : contentType);
        response.setHeader("Content-Disposition", contentDisposition(fileName));
        // These three headers keep browsers and proxies from caching the download.
        response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");
    }

    /**
     * The Content-Disposition of a download of the file name.
     */
    public static String contentDisposition(String fileName) {
        // A null name becomes "download".
        String name = fileName == null ? "download" : fileName;
        // The plain filename keeps only printable ASCII. Quote and backslash are replaced as well,
        // so they cannot end the quoted value early: "é.txt" becomes "_.txt".
        String ascii = name.replaceAll("[^\\x20-\\x7E]", "_").replace("\"", "_").replace("\\", "_");
        try {
            // URLEncoder writes spaces as "+"; the extended filename* form needs "%20" instead, so
            // "a b.txt" becomes "a%20b.txt".
            String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8.name()).replace("+", "%20");
            return "attachment; filename=\"" + ascii + "\"; filename*=UTF-8''" + encoded;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch exists only for the checked
            // exception. It falls back to the plain name alone.
            return "attachment; filename=\"" + ascii + "\"";
        }
    }

    /**
     * The zero of each primitive type, boxed. int falls through to the last return.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return false;
        }
        if (type == char.class) {
            return '\0';
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == double.class) {
            return 0d;
        }
        if (type == float.class) {
            return 0f;
        }
        if (type == short.class) {
            return (short) 0;
        }
        if (type == byte.class) {
            return (byte) 0;
        }
        return 0;
    }
}
