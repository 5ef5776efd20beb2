/*
 * Maps datastore report columns to the field names they filter on and builds two read-only lookups
 * when the enum initializes. getByValue matches the exact field name, while getSortableMap is
 * keyed by the lowercased name. getSubField always returns null and castValue returns its input
 * unchanged, so filter values stay Strings.
 */
package com.company.product.services.monitoring.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportDatastoreFilter implements BasicFilter {
    DATASTORENAME("datastoreName"),
    CAPACITY("capacity"),
    FREESPACE("freeSpace"),
    USEDSPACE("usedSpace"),
    COUNTVMS("countVMs");

    /**
     * Reassigned below to an unmodifiable view once it is filled; getByValue returns null for an
     * unknown or null name.
     */
    private static Map<String, MonitoringReportDatastoreFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportDatastoreFilter>();

    static {
        for (MonitoringReportDatastoreFilter filter : MonitoringReportDatastoreFilter.values()) {
            LOOKUP_MAP.put(filter.getField(), filter);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }


    private static final Map<String, String> SORTABLE_MAP;

    static {


        Map<String, String> m = new HashMap<String, String>();
        for (MonitoringReportDatastoreFilter f : MonitoringReportDatastoreFilter.values()) {
            String logicalKey = f.getField().toLowerCase();
            // Unlike the other filters, the value keeps the field's case: countVMs gives key
            // countvms and value d.countVMs.
            m.put(logicalKey, "d." + f.getField());
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    private String field;

    private MonitoringReportDatastoreFilter(String field) {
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

    public static MonitoringReportDatastoreFilter getByValue(final String field) {
        return LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(String o) {
        return o;
    }
}
