/*
 * Lists the tenant event fields that can be filtered or sorted on, each carrying an entity
 * property name and an optional sub-field. The first static block builds a lookup from field key
 * to constant, and the second builds a map from lower-cased logical keys to the physical property
 * used for sorting; both run once, in source order, after the constants exist. castValue turns a
 * filter's string value into the type of the matching TenantEvents field, found by reflection,
 * with enum names converted to the ordinals the entity stores.
 */
package com.company.product.services.msptenantdata.tenantevent.core.model;

import com.company.product.services.core.dao.BasicFilter;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

public enum TenantEventsFilter implements BasicFilter{

    ID(TenantEvents.ID, null),
    EVENTNAME(TenantEvents.EVENT_NAME, null),
    TYPE(TenantEvents.TYPE, null),
    SEVERITY(TenantEvents.SEVERITY, null),
    SOURCE(TenantEvents.SOURCE, null),
    TENANT(TenantEvents.TENANT_FIELD, null),
    TENANTNAME("tenantName",null),
    DISMISSIBLE("dismissible", null),
    UPDATED("updated", null),
    /**
     * The only constant with a sub-field, so the lookup registers it under "description.title"
     * instead of "description".
     */
    DESCRIPTION("description", "title"),
    TITLE("title", null),
    USER("initiatedById", null),
    DISMISSED(TenantEvents.DISMISSED_FIELD, null),
    INITIATEDBY("initiatedBy", null),
    ;

    /**
     * Not final because the static block fills it and then replaces it with an unmodifiable view.
     */
    private static Map<String, TenantEventsFilter> LOOKUP_MAP = new HashMap<>();

    static {
        for (TenantEventsFilter type : TenantEventsFilter.values()) {
            if (TenantEventsFilter.DESCRIPTION.name().equals(type.name())) {
                // looked up by the combined "description.title" key
                LOOKUP_MAP.put(type.getField() + "." + type.getSubField(), type);
            } else {
                LOOKUP_MAP.put(type.getField(), type);
            }
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    TenantEventsFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getField() {
        return field;
    }

    public String getSubField() {
        return subField;
    }

    /**
     * Returns null for any key not registered, including a bare "description".
     */
    public static TenantEventsFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    /**
     * Throws NoSuchFieldException when the field is not declared on TenantEvents, which is the
     * case for "tenantName" and "initiatedBy".
     */
    public Object castValue(String o) throws NoSuchFieldException {
        Class c = TenantEvents.class.getDeclaredField(field).getType();
        // TYPE and SEVERITY values arrive as enum constant names and are turned into ordinals to
        // match ordinal storage; an unknown name makes Enum.valueOf throw
        // IllegalArgumentException.
        if (LOOKUP_MAP.get(field) == TenantEventsFilter.TYPE){
            return Enum.valueOf(PlatformEventConstants.TYPE.class, o).ordinal();
        } else if (LOOKUP_MAP.get(field) == TenantEventsFilter.SEVERITY) {
            return  Enum.valueOf(PlatformEventConstants.SEVERITY.class, o).ordinal();
        } else if (c.equals(Integer.class)){
            // source is the only Integer field that holds an enum, so its name becomes an
            // EventConstants.SOURCE ordinal; other Integer fields are parsed as numbers.
            if ("source".equals(field)) {
                return Enum.valueOf(EventConstants.SOURCE.class, o).ordinal();
            }
            return Integer.valueOf(o);
        } else if (c.equals(boolean.class) || c.equals(Boolean.class)){
            // Any text other than "true", ignoring case, becomes false.
            return Boolean.valueOf(o);
        } else if (c.equals(DateTime.class)){
            // Expects an ISO-8601 date-time string, as parsed by Joda-Time.
            return DateTime.parse(o);
        }
        // Fields of other types, including Long ones such as id and initiatedById, are returned as
        // the original string.
        return o;
    }

    // map BasicFilter logical column names to the physical column names used in the query
    private static final Map<String, String> SORTABLE_MAP;

    // physical properties that are sorted on two levels
    public static boolean isTwoLevelSort(String physical) {
        // True only for the tenant-name and initiator sort properties.
        return "tenantNameLower".equals(physical) || "initiatedById".equals(physical);
    }

    public static Map<String, String> getSortableMap() { return SORTABLE_MAP; }

    static {
        Map<String, String> m = new HashMap<>();
        for (TenantEventsFilter f : TenantEventsFilter.values()) {
            // Keys are lower-cased, so "eventName" becomes "eventname" and "initiatedById" becomes
            // "initiatedbyid".
            String logicalKey = f.getField().toLowerCase();
            switch (f) {
                // Both "tenant" and "tenantname" sort by the same physical property.
                case TENANT:
                case TENANTNAME:
                    // "Tenant" uses the lower-case column - tenantNameLower
                    m.put(logicalKey, "tenantNameLower");
                    break;
                case INITIATEDBY:
                    // "InitiatedBy" sorts by the initiatedById column
                    m.put(logicalKey, USER.getField());
                    break;
                default:
                    // 1:1 mapping
                    m.put(logicalKey, f.getField());
                    break;
            }
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);

    }

    private String field;
    private String subField;
}
