/*
 * Lists the filter and sort keys accepted for tenant statistics, with each constant carrying the
 * field name it matches. getByValue finds a constant by that exact name, and castValue turns a raw
 * request string into the value type that the filter compares against. getSortableMap translates
 * lowercase field names into sort expressions. Both maps are built once in static blocks, which
 * run after the constants exist, and are read-only afterwards.
 */
package com.company.product.services.msptenantdata.tenantstatistic.core.model;

import com.company.product.api.constants.ApiConstants;
import com.company.product.services.core.dao.BasicFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum TenantStatisticsFilter implements BasicFilter {

    /**
     * The second argument is the sub-field, which is null for every constant here, so getSubField
     * always returns null.
     */
    TENANTNAME("tenantName", null),
    TENANTSTATISTICSTATUS("tenantStatisticStatus", null),
    JOBSTATUS("jobStatus", null),
    NODESTATUS("nodeStatus", null),
    REPOSITORYSTATUS("repositoryStatus", null),
    INVENTORYSTATUS("inventoryStatus", null),
    USEDSTORAGETOTAL("usedStorageTotal", null),
    USEDSTORAGEALLOCATED("repositoryAllocatedUsedStorage", null),
    USEDSTORAGETENANT("repositoryUsedStorage", null),
    AVAILABLESTORAGETOTAL("availableStorageTotal", null),
    AVAILABLESTORAGEALLOCATED("repositoryAllocatedAvailableStorage", null),
    AVAILABLESTORAGETENANT("repositoryAvailableStorage", null),
    LABELS("labels", null),
    TYPE("type", null),
    TENANTSTATUSORDER("tenantStatusOrder", null),
    JOBSTATUSORDER("jobStatusOrder", null),
    TRANSPORTERSTATUSORDER("transporterStatusOrder", null),
    REPOSITORYSTATUSORDER("repositoryStatusOrder", null),
    INVENTORYSTATUSORDER("inventoryStatusOrder", null);

    /**
     * Each constant prints as its own name; castValue compares the request text against ALL
     * without regard to case.
     */
    public enum TenantTypes {
        ALL("ALL"),
        LOCAL("LOCAL"),
        REMOTE("REMOTE");

        private String value;

        TenantTypes(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    private String subField;

    private String field;

    /**
     * Keyed by the exact, case-sensitive field name; the static block below replaces it with a
     * read-only view once it is filled.
     */
    private static Map<String, TenantStatisticsFilter> LOOKUP_MAP = new HashMap<String, TenantStatisticsFilter>();

    static {
        for (TenantStatisticsFilter s : TenantStatisticsFilter.values()) {
            TenantStatisticsFilter.LOOKUP_MAP.put(s.getField(), s);
        }
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    private TenantStatisticsFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return this.subField;
    }

    public String getField() {
        return field;
    }

    /**
     * Returns null for an unknown or differently cased name, for example "jobstatus" instead of
     * "jobStatus".
     */
    public static TenantStatisticsFilter getByValue(String field) {
        return TenantStatisticsFilter.LOOKUP_MAP.get(field);
    }

    public Object castValue(String o) throws NoSuchFieldException {
        // Every field string is distinct, so this lookup returns this constant itself. The five
        // status filters expect a constant name of TENANT_STATISTIC_STATUS, and Enum.valueOf
        // throws IllegalArgumentException for an unknown name.
        if(LOOKUP_MAP.get(this.field) == TENANTSTATISTICSTATUS
           || LOOKUP_MAP.get(this.field) == JOBSTATUS
           || LOOKUP_MAP.get(this.field) == NODESTATUS
           || LOOKUP_MAP.get(this.field) == REPOSITORYSTATUS
           || LOOKUP_MAP.get(this.field) == INVENTORYSTATUS) {
            return Enum.valueOf(ApiConstants.TENANT_STATISTIC_STATUS.class, o);
        }
        else if(LOOKUP_MAP.get(this.field) == TYPE) {
            // Any casing of "all" yields null. Other text must match a TENANT_CONNECT_TYPE name
            // exactly and becomes that constant's ordinal, so reordering that enum changes the
            // number produced.
            if (!o.toLowerCase().equals(TenantTypes.ALL.toString().toLowerCase()))
                return Enum.valueOf(ApiConstants.TENANT_CONNECT_TYPE.class, o).ordinal();
            else
                return null;
        }
        // The remaining filters, such as tenantName or labels, keep the raw string.
        return o;
    }

    private final static Map<String, String> SORTABLE_MAP;
    static {
        Map<String, String> m = new HashMap<>();

        for (TenantStatisticsFilter f : values()) {
            // Keys are lowercased, so the requested sort field must be lowercased too:
            // "jobStatusOrder" is found as "jobstatusorder".
            String logicalKey = f.getField().toLowerCase();

            switch (f) {
                case TENANTNAME:
                    m.put(logicalKey, "tenantNameLower");
                    break;

                case TENANTSTATUSORDER:
                case JOBSTATUSORDER:
                case TRANSPORTERSTATUSORDER:
                case REPOSITORYSTATUSORDER:
                case INVENTORYSTATUSORDER:
                case USEDSTORAGEALLOCATED:
                case USEDSTORAGETENANT:
                case AVAILABLESTORAGEALLOCATED:
                case AVAILABLESTORAGETENANT:
                    // For example, JOBSTATUSORDER maps to "ts.jobStatusOrder".
                    m.put(logicalKey, "ts." + f.getField());
                    break;
                case TYPE:
                    m.put(logicalKey, "tenant.type");
                    break;
                // Filters not listed above get no sort entry, so a lookup for them returns null.
                default:
                    break;
            }
        }
        SORTABLE_MAP = Collections.unmodifiableMap(m);
    }

    public static Map<String, String> getSortableMap() {
        return SORTABLE_MAP;
    }
}
