/*
 * Maps VCenterServer report columns to the field names they filter on and builds two read-only
 * lookups when the enum initializes. getByValue matches the exact field name, and getSortableMap
 * maps lowercased names to lowercased sort expressions prefixed with v. getSubField always returns
 * null and castValue returns its input unchanged, so values such as counts stay Strings.
 */
package com.company.product.services.monitoring.report.core.filter;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum MonitoringReportVCenterServerFilter implements BasicFilter {
    VCNAME("vcName"),
    COUNTDATACENTERS("countDataCenters"),
    COUNTCLUSTERS("countClusters"),
    COUNTVMS("countVMs"),
    COUNTHOSTS("countHosts"),
    CPUGHZ("cpuGHz"),
    MEMORYGB("memoryGB"),
    CAPACITYTB("capacityTB");

    private static Map<String, MonitoringReportVCenterServerFilter> LOOKUP_MAP = new HashMap<String, MonitoringReportVCenterServerFilter>();

    static {
        for (MonitoringReportVCenterServerFilter filter : MonitoringReportVCenterServerFilter.values()) {
            LOOKUP_MAP.put(filter.getField(), filter);
        }
        // Replaces the filled HashMap with an unmodifiable view, so any later put through
        // LOOKUP_MAP throws UnsupportedOperationException.
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private static final Map<String, String> SORTABLE_MAP;

    static {

        Map<String, String> m = new HashMap<String, String>();
        for (MonitoringReportVCenterServerFilter f : MonitoringReportVCenterServerFilter.values()) {
            String logicalKey = f.getField().toLowerCase();
            // capacityTB gives key capacitytb and value v.capacitytb, so a caller must lowercase
            // its sort name to find a match.
            m.put(logicalKey, "v." + f.getField().toLowerCase());
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    private String field;

    private MonitoringReportVCenterServerFilter(String field) {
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

    public static MonitoringReportVCenterServerFilter getByValue(final String field) {
        return LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(String o) {
        return o;
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }

}
