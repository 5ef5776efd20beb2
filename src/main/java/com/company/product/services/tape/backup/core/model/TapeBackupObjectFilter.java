/*
 * Names the columns and aggregate expressions that tape backup object lists can be filtered on,
 * with each constant holding one query expression. A static map finds a constant by its
 * expression, and castValue turns a filter's text value into the type that the expression compares
 * against.
 */
package com.company.product.services.tape.backup.core.model;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum TapeBackupObjectFilter implements BasicFilter {
    ID("backupObject.id"),
    NAME("lower(backupObject.name)"),
    HV_TYPE("backupObject.hvType"),
    SOURCE_TYPE("backupObject.sourceType"),
    /**
     * These three are aggregate expressions rather than columns, so they fit only a grouped query.
     */
    TAPE_CARTRIDGE_COUNT("count(distinct(tapeCartridge.id))"),
    SAVEPOINT_COUNT("count(distinct(savepoints.id))"),
    LAST_SAVEPOINT_DATE("max(savepoints.created)"),
    JOB_NAME("backupObject.jobName"),
    LOCATION_NAME("location.name"),
    LOCATION_ID("location.id"),
    TAPE_CARTRIDGE_ID("tapeCartridge.id"),
    TOTAL_SIZE("stats.consumed"),
    ENCRYPTION(""),
    PASSWORD("");


    private static Map<String, TapeBackupObjectFilter> LOOKUP_MAP = new HashMap<>();

    static {
        for (TapeBackupObjectFilter f : values())
            LOOKUP_MAP.put(f.getField(), f);

        // The map is filled once in declaration order and then made read-only. ENCRYPTION and
        // PASSWORD share one field, so that key maps to PASSWORD.
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private String field;

    TapeBackupObjectFilter(String field) {
        this.field = field;
    }

    /**
     * @return A field name to search
     */
    public String getField() {
        return field;
    }

    /**
     * @return A subfield name
     */
    public String getSubField() {
        return null;
    }

    /**
     * Returns null for an expression that no constant holds.
     */
    public static TapeBackupObjectFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    /**
     * Example: TOTAL_SIZE with "1024" gives the Long 1024, and a non-number throws
     * NumberFormatException. Dates go through Joda's DateTime.parse. Source types need the exact
     * constant name, or Enum.valueOf throws. Other filters keep the string.
     */
    public Object castValue(String o) {
        if (LOOKUP_MAP.get(field) == SAVEPOINT_COUNT || LOOKUP_MAP.get(field) == TAPE_CARTRIDGE_COUNT
                || LOOKUP_MAP.get(field) == LOCATION_ID || LOOKUP_MAP.get(field) == TAPE_CARTRIDGE_ID
                || LOOKUP_MAP.get(field) == TOTAL_SIZE)
            return Long.parseLong(o);
        else if (LOOKUP_MAP.get(field) == LAST_SAVEPOINT_DATE)
            return DateTime.parse(o);
        else if (LOOKUP_MAP.get(field) == SOURCE_TYPE)
            return Enum.valueOf(BackupObject.SOURCE_TYPE.class, o);

        return o;
    }
}
