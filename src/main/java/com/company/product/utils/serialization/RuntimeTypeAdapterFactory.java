/*
 * Gson TypeAdapterFactory for one base type whose objects are written with an extra field naming
 * their concrete subtype. That field is used on reading to pick the subtype. Subtypes and labels
 * are registered first. When Gson asks for the base type, create builds one adapter that looks up
 * the delegate adapter for each registered subtype. It reads by label and writes by the object's
 * exact class. Registrations made after Gson has created that adapter are not seen by it.
 */
package com.company.product.utils.serialization;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lets Gson write and read a class hierarchy: each object of a registered subtype is written with
 * an extra field that names its subtype, and that field picks the subtype when it is read back.
 */
public final class RuntimeTypeAdapterFactory<T> implements TypeAdapterFactory {

    private final Class<T> baseType;
    private final String typeFieldName;
    /**
     * Two maps kept in step, so reads can go from label to subtype and writes from subtype to
     * label; LinkedHashMap keeps registration order.
     */
    private final Map<String, Class<? extends T>> labelToSubtype = new LinkedHashMap<>();
    private final Map<Class<? extends T>, String> subtypeToLabel = new LinkedHashMap<>();

    private RuntimeTypeAdapterFactory(Class<T> baseType, String typeFieldName) {
        if (baseType == null || typeFieldName == null) {
            // Fails fast, because a null base type or field name would only surface later inside
            // Gson.
            throw new NullPointerException();
        }
        this.baseType = baseType;
        this.typeFieldName = typeFieldName;
    }

    /**
     * A factory for the base type, whose objects carry their subtype's label in the named field.
     */
    public static <T> RuntimeTypeAdapterFactory<T> of(Class<T> baseType, String typeFieldName) {
        return new RuntimeTypeAdapterFactory<>(baseType, typeFieldName);
    }

    /**
     * Registers a subtype under its label; a label or a subtype can be registered once only.
     */
    public RuntimeTypeAdapterFactory<T> registerSubtype(Class<? extends T> subtype, String label) {
        if (subtype == null || label == null) {
            throw new NullPointerException();
        }
        // Both directions are checked so the two maps stay one-to-one; registering the same
        // subtype under a second label throws.
        if (subtypeToLabel.containsKey(subtype) || labelToSubtype.containsKey(label)) {
            throw new IllegalArgumentException("Subtypes and labels must be unique: " + subtype.getName() + ", " + label);
        }
        labelToSubtype.put(label, subtype);
        subtypeToLabel.put(subtype, label);
        return this;
    }

    @Override
    public <R> TypeAdapter<R> create(Gson gson, TypeToken<R> type) {
        // Matches only the exact base type; fields declared as a subtype get Gson's normal adapter
        // and carry no label.
        if (type.getRawType() != baseType) {
            return null;
        }
        final Map<String, TypeAdapter<?>> labelToAdapter = new LinkedHashMap<>();
        final Map<Class<?>, TypeAdapter<?>> subtypeToAdapter = new LinkedHashMap<>();
        for (Map.Entry<String, Class<? extends T>> entry : labelToSubtype.entrySet()) {
            // getDelegateAdapter skips this factory, so the subtype's own adapter does the work
            // and does not call back into this one.
            TypeAdapter<?> adapter = gson.getDelegateAdapter(this, TypeToken.get(entry.getValue()));
            labelToAdapter.put(entry.getKey(), adapter);
            subtypeToAdapter.put(entry.getValue(), adapter);
        }

        return new TypeAdapter<R>() {
            @Override
            public R read(JsonReader in) throws IOException {
                // The whole element is parsed first because the label field may come after other
                // fields.
                JsonElement element = Streams.parse(in);
                if (element.isJsonNull()) {
                    return null;
                }
                // getAsJsonObject throws if the JSON is an array or a primitive rather than an
                // object.
                JsonElement labelElement = element.getAsJsonObject().get(typeFieldName);
                if (labelElement == null) {
                    throw new JsonParseException("Cannot read " + baseType.getName() + " without the field " + typeFieldName);
                }
                String label = labelElement.getAsString();
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) labelToAdapter.get(label);
                if (delegate == null) {
                    throw new JsonParseException("Cannot read " + baseType.getName() + " of unregistered subtype " + label);
                }
                // The label field stays in the element and is left to the subtype's adapter.
                return delegate.fromJsonTree(element);
            }

            @Override
            public void write(JsonWriter out, R value) throws IOException {
                if (value == null) {
                    out.nullValue();
                    return;
                }
                // Looks up the exact class, so an instance of an unregistered subclass of a
                // registered subtype cannot be written.
                Class<?> subtype = value.getClass();
                String label = subtypeToLabel.get(subtype);
                @SuppressWarnings("unchecked")
                TypeAdapter<R> delegate = (TypeAdapter<R>) subtypeToAdapter.get(subtype);
                if (delegate == null) {
                    throw new JsonParseException("Cannot write unregistered subtype " + subtype.getName());
                }
                // getAsJsonObject requires each subtype to serialize as a JSON object.
                JsonObject fields = delegate.toJsonTree(value).getAsJsonObject();
                JsonObject result = new JsonObject();
                // The label is put first, unless the subtype already writes a field of that name,
                // in which case its own value is kept.
                if (!fields.has(typeFieldName)) {
                    result.add(typeFieldName, new JsonPrimitive(label));
                }
                for (Map.Entry<String, JsonElement> field : fields.entrySet()) {
                    result.add(field.getKey(), field.getValue());
                }
                Streams.write(result, out);
            }
        }.nullSafe();
    }
}
