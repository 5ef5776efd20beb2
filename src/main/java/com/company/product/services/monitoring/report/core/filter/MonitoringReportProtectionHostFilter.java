/*
 * Maps protection report columns to the field names they filter on and builds two read-only
 * lookups when the enum initializes. getByValue matches the exact field name, and getSortableMap
 * maps lowercased names to lowercased sort expressions prefixed with h. getSubField always returns
 * null and castValue returns its input unchanged.
 */
package com.company.product.services.monitoring.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportProtectionHostFilter implements BasicFilter {
    NAME("vmName"),
    HOSTNAME("hostName"),
    LICENSED("licensed"),
    INVOLVEBACKUPJOB("licensed"); // not sortable, left out of the sortable map

    private static Map<String, MonitoringReportProtectionHostFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportProtectionHostFilter>();

    static {
        // LICENSED and INVOLVEBACKUPJOB share the field licensed, and the puts run in declaration
        // order. The later INVOLVEBACKUPJOB therefore replaces LICENSED, and
        // getByValue("licensed") returns INVOLVEBACKUPJOB.
        for (MonitoringReportProtectionHostFilter filter : MonitoringReportProtectionHostFilter.values()) {
            LOOKUP_MAP.put(filter.getField(), filter);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private static final Map<String, String> SORTABLE_MAP;

    static {

        Map<String, String> m = new HashMap<String, String>();
        for (MonitoringReportProtectionHostFilter f : MonitoringReportProtectionHostFilter.values()) {
            String logicalKey = f.getField().toLowerCase();
            // Skipping INVOLVEBACKUPJOB still leaves licensed sortable through LICENSED, so the
            // map holds three keys: vmname, hostname and licensed.
            if (f != INVOLVEBACKUPJOB) {
                m.put(logicalKey, "h." + f.getField().toLowerCase());
            }
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    private String field;

    private MonitoringReportProtectionHostFilter(String field) {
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

    public static MonitoringReportProtectionHostFilter getByValue(final String field) {
        return LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(String o) {
        return o;
    }

}
