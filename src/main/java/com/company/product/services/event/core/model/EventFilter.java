/*
 * Maps filter and sort field names onto Event fields and converts string filter values into the
 * typed values those fields hold. Two static maps are built once at class load. One maps each
 * field name to its constant, and the other maps the lowercased field name to its canonical
 * spelling for sorting.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum EventFilter implements BasicFilter {
    ID("id"),
    NAME("name"),
    TITLE("title"),
    DESCRIPTION("description"),
    SOURCE("source"),
    TYPE("type"),
    SEVERITY("severity"),
    JOBID("jobId"),
    DISMISSED("dismissed"),
    DISMISSIBLE("dismissible"),
    RPARAM("rParam"),
    LPARAM("lParam"),
    UPDATED("updated"),
    ADDED("added"),
    USER("triggeredByUserId"),
    JOBSCHEDULENAME("jobScheduleName"),
    INITIATEDBY("initiatedBy"),
    HIDDEN("hidden");

    private static Map<String, EventFilter> LOOKUP_MAP = new HashMap<String, EventFilter>();
    private static final Map<String, String> SORTABLE_MAP;

    static {
        for (EventFilter s : EventFilter.values()) {
            LOOKUP_MAP.put(s.getField(), s);
        }
        // Filled from values() first, then swapped for a read-only view. As a result, getByValue
        // is exact and case-sensitive and returns null for unknown names.
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);

        Map<String, String> sortableMap = new HashMap<String, String>();
        for (EventFilter s : EventFilter.values()) {
            if (s.getField() != null) {
                // Keys are lowercased so sort keys match regardless of case; for example
                // "jobschedulename" maps back to "jobScheduleName".
                sortableMap.put(s.getField().toLowerCase(), s.getField());
            }
        }
        SORTABLE_MAP = Collections.unmodifiableMap(sortableMap);
    }

    private String field;

    private EventFilter(String field) {
        this.field = field;
    }

    @Override
    public String getField() {
        return field;
    }

    @Override
    public String getSubField() {
        return null;
    }

    public static EventFilter getByValue(String value) {
        return LOOKUP_MAP.get(value);
    }

    public Object castValue(String value) throws NoSuchFieldException {
        // Looks up the field declared on Event itself by reflection, so an entry whose field is
        // not declared there throws NoSuchFieldException. Bad values surface as the parse or
        // valueOf exceptions of the branch that handles them.
        Class type = Event.class.getDeclaredField(field).getType();

        if (Enum.class.isAssignableFrom(type)) {
            return Enum.valueOf(type, value);
        } else if (type.equals(Long.class)) {
            if ("rParam".equals(field)) {
                // rParam values arrive as a type name and are turned into that type's UUID rather
                // than parsed as a number.
                return InventoryTypeService.getTypeInfoFromTypeName(value).getTypeUuid();
            }

            return Long.valueOf(value);
        } else if (type.equals(int.class)) {
            return Integer.valueOf(value);
        } else if (type.equals(Integer.class)) {
            if ("source".equals(field)) {
                // Source is matched by its SOURCE ordinal, so "AUTH" becomes 1.
                return Enum.valueOf(EventConstants.SOURCE.class, value).ordinal();
            }

            return Integer.valueOf(value);
        } else if (type.equals(boolean.class) || type.equals(Boolean.class)) {
            return Boolean.valueOf(value);
        } else if (type.equals(DateTime.class)) {
            return DateTime.parse(value);
        } else if (LOOKUP_MAP.get(field) == SEVERITY) {
            return Enum.valueOf(PlatformEventConstants.SEVERITY.class, value);
        } else {
            return value;
        }
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
