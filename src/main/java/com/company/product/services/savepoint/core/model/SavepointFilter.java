/*
 * Enum naming the Savepoint properties that can be used as filter keys, each constant pairing a
 * Savepoint field name with an optional sub-field. castValue uses reflection to find that
 * property's declared Java type and converts a raw string filter value to it. getByValue turns an
 * incoming field name back into its constant, and getSortableMap lists the fields allowed for
 * sorting, keyed by lowercase name. Both lookup maps are built in static initializers and cannot
 * be modified afterwards.
 */
package com.company.product.services.savepoint.core.model;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.BasicFilter;

import java.lang.reflect.ParameterizedType;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Fields enumeration which we can use in filtering for model
 * {@link Savepoint}
 */

public enum SavepointFilter implements BasicFilter {

    // Savepoint fields

    NAME("name", null),
    DATE("created", null),

    // backup object group

    BO_ID("backupObjectSavepointId", null),

    // linked savepoints

    AMIID("amiId", null),
    VMWAREVMSAVEPOINTID("vmwareVmSavepointId", null),
    VCLOUDVMSAVEPOINTID("vcloudVmSavepointId", null),
    VCLOUDVAPPSAVEPOINTID("vcloudVappSavepointId", null),
    HYPERVVMSAVEPOINTID("hypervVmSavepointId", null),
    NUTANIXVMSAVEPOINTID("nutanixVmSavepointId", null),

    ACTUAL_BR_ID("actualRepositoryId", null),
    ENCRYPTION("Encryption", null),
    PASSWORD("Password", null),
    DESCRIPTION("description", null),
    TYPE("type", null),

    // for tapes

    TAPE_NAME("tapeName", null),

    // lifecycles
    EXPIRATION_DATE("expirationDate", null),

    //Size
    SIZE("consumed", null),

    SCHEDULE("scheduleName", null),

    IMMUTABLE_UNTIL("immutableExpired", null);

    /**
     * Passed to getDeclaredField on Savepoint, so it must match a declared field name exactly,
     * case included, or castValue throws NoSuchFieldException.
     */
    private String field;
    /**
     * Null for every constant declared here, so castValue always takes its single-field branch.
     */
    private String subField;

    SavepointFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    public String getField() {
        return field;
    }

    /**
     * Resolves the target type first and then converts; for example, if the named field is
     * declared Long, "42" becomes Long 42, and a value that does not parse throws
     * NumberFormatException.
     */
    public Object castValue(String value) throws NoSuchFieldException {
        Class clazz;
        // With a sub-field, the type comes from the field's own type, or, for a List field, from
        // its element type, which is read from the first type argument of the same-named field on
        // BackupObject.
        if (subField != null) {
            Class alienClazz = Savepoint.class.getDeclaredField(field).getType();

            if (List.class.isAssignableFrom(alienClazz)) {
                ParameterizedType stringListType = (ParameterizedType) BackupObject.class.getDeclaredField(field).getGenericType();
                clazz = (Class<?>) stringListType.getActualTypeArguments()[0];
                clazz = clazz.getDeclaredField(subField).getType();
            } else {
                clazz = alienClazz.getDeclaredField(subField).getType();
            }
        } else {
            clazz = Savepoint.class.getDeclaredField(field).getType();
        }

        // Checks run in order: enum, Long, int or Integer, boolean or Boolean, DateTime; any other
        // type, String included, falls through and the raw string is returned unchanged.
        if (Enum.class.isAssignableFrom(clazz)) {
            // Throws IllegalArgumentException when the string is not an exact constant name of
            // that enum.
            return Enum.valueOf(clazz, value);
        } else if (clazz.equals(Long.class)) {
            return Long.valueOf(value);
        } else if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
            return Integer.valueOf(value);
        } else if (clazz.equals(boolean.class) || clazz.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        } else if (clazz.equals(DateTime.class)) {
            return DateTime.parse(value);
        }
        return value;
    }

    /**
     * Keyed by field name and filled in the static block below, which runs after all constants are
     * constructed, then replaced with an unmodifiable view.
     */
    private static Map<String, SavepointFilter> LOOKUP_MAP = new HashMap();

    static {
        for (SavepointFilter model : SavepointFilter.values()) {
            LOOKUP_MAP.put(model.getField(), model);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    public static SavepointFilter getByValue(String field) {
        // Case-sensitive exact match: "created" yields DATE, "Created" yields null, and any
        // unknown name yields null.
        return LOOKUP_MAP.get(field);
    }

    /**
     * Maps a lowercased field name to its real name, so callers can lowercase a sort key before
     * looking it up; only DATE is listed, giving "created" to "created".
     */
    private static final Map<String, String> SORTABLE_MAP;

    static {
        Map<String, String> map = new HashMap<>();
        map.put(DATE.getField().toLowerCase(), DATE.getField());
        SORTABLE_MAP = Collections.unmodifiableMap(map);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }


}
