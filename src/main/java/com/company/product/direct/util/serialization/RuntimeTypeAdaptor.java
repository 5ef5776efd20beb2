/*
 * Describes one polymorphic base type: the JSON field that holds a subtype label, and the
 * label-to-subtype map. createFactory turns it into the Gson factory that ExtDirectUtils
 * registers. registerSubtype returns this so registrations can be chained.
 */
package com.company.product.direct.util.serialization;

import com.company.product.utils.serialization.RuntimeTypeAdapterFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.TypeAdapterFactory;

/**
 * Lets call arguments and results of an abstract type be read as the right subtype: the JSON
 * carries the subtype's label in a field. A Spring bean of this class is used by the router.
 */
public class RuntimeTypeAdaptor<T> {

    private final Class<T> baseType;
    private final String typeFieldName;
    /**
     * Kept in registration order. Registering the same label twice keeps only the later subtype.
     */
    private final Map<String, Class<? extends T>> subtypes = new LinkedHashMap<>();

    public RuntimeTypeAdaptor(Class<T> baseType, String typeFieldName) {
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    public RuntimeTypeAdaptor<T> registerSubtype(Class<? extends T> subtype, String label) {
        subtypes.put(label, subtype);
        return this;
    }

    public Class<T> getBaseType() {
        return baseType;
    }

    public String getTypeFieldName() {
        return typeFieldName;
    }

    /**
     * Returns the live map, so changes to it affect factories created afterwards.
     */
    public Map<String, Class<? extends T>> getSubtypes() {
        return subtypes;
    }

    /**
     * Each call builds a new factory from the current entries. A subtype registered after a
     * factory is created is not in that factory.
     */
    public TypeAdapterFactory createFactory() {
        RuntimeTypeAdapterFactory<T> factory = RuntimeTypeAdapterFactory.of(baseType, typeFieldName);
        for (Map.Entry<String, Class<? extends T>> entry : subtypes.entrySet()) {
            factory.registerSubtype(entry.getValue(), entry.getKey());
        }
        return factory;
    }
}
