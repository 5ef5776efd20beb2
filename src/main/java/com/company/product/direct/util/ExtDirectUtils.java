/*
 * Builds the Gson that reads and writes Ext Direct calls. It starts from the shared serializer
 * settings, adds the File rule, and registers one type adapter factory for each subtype adaptor
 * passed in, such as those RemotingSupportService.getTypeAdaptors collects.
 */
package com.company.product.direct.util;

import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.company.product.utils.serialization.SerializationUtils;

import java.io.File;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

/**
 * The JSON of the Ext Direct calls.
 */
public final class ExtDirectUtils {

    private ExtDirectUtils() {
    }

    /**
     * The project's JSON settings, with the subtypes of the adaptors. A file in an answer is
     * written as its name (the router sends the file itself).
     */
    public static Gson createGson(List<RuntimeTypeAdaptor> adaptors) {
        // serializeNulls writes null fields as null rather than leaving them out. The File
        // serializer applies to subclasses too and only writes, so a result File at
        // /tmp/x/report.pdf appears as "report.pdf".
        GsonBuilder builder = SerializationUtils.createGsonSerializer().serializeNulls()
                .registerTypeHierarchyAdapter(File.class, (JsonSerializer<File>) (file, type, context) -> new JsonPrimitive(file.getName()));
        // A null list builds the same Gson as an empty one.
        if (adaptors != null) {
            for (RuntimeTypeAdaptor adaptor : adaptors) {
                builder.registerTypeAdapterFactory(adaptor.createFactory());
            }
        }
        return builder.create();
    }
}
