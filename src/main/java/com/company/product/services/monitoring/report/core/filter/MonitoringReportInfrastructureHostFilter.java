/*
 * Maps host report columns to the field names they filter on and builds two read-only lookups when
 * the enum initializes. getByValue matches the exact field name, and getSortableMap maps each
 * lowercased name to a lowercased sort expression prefixed with h. getSubField always returns null
 * and castValue returns its input unchanged.
 */
package com.company.product.services.monitoring.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportInfrastructureHostFilter implements BasicFilter {
    HOSTNAME("hostName"),
    VCNAME("vcName"),
    CPUCORES("cpuCores"),
    COUNTVMS("countVMs"),
    COUNTCPUS("countCpus"),
    CPUPERCORES("cpuPerCores"),
    CPUPERVMS("cpuPerVMs");

    private static Map<String, MonitoringReportInfrastructureHostFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportInfrastructureHostFilter>();

    static {
        // Enum constants are created before this block runs, so values() already holds all seven;
        // their field names are distinct, so no entry is overwritten.
        for (MonitoringReportInfrastructureHostFilter filter : MonitoringReportInfrastructureHostFilter.values()) {
            LOOKUP_MAP.put(filter.getField(), filter);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private static final Map<String, String> SORTABLE_MAP;

    static {

        Map<String, String> m = new HashMap<String, String>();
        for (MonitoringReportInfrastructureHostFilter f : MonitoringReportInfrastructureHostFilter.values()) {
            String logicalKey = f.getField().toLowerCase();
            // Both key and value are lowercased: cpuPerVMs gives key cpupervms and value
            // h.cpupervms.
            m.put(logicalKey, "h." + f.getField().toLowerCase());
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

    private String field;

    private MonitoringReportInfrastructureHostFilter(String field) {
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

    public static MonitoringReportInfrastructureHostFilter getByValue(final String field) {
        return LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(String o) {
        return o;
    }
}
