package com.company.product.direct.util;

import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;
import com.company.product.utils.serialization.SerializationUtils;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The JSON of the Ext Direct calls.
 */
public final class ExtDirectUtils {

    private ExtDirectUtils() {
    }

    /**
     * The project's JSON settings, with the subtypes of the adaptors.
     */
    public static Gson createGson(List<RuntimeTypeAdaptor> adaptors) {
        GsonBuilder builder = SerializationUtils.createGsonSerializer().serializeNulls();
        if (adaptors != null) {
            for (RuntimeTypeAdaptor adaptor : adaptors) {
                builder.registerTypeAdapterFactory(adaptor.createFactory());
            }
        }
        return builder.create();
    }
}
