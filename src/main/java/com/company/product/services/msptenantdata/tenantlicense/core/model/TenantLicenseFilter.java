/*
 * Lists the keys that tenant license listings can be filtered or sorted on, each tied to a
 * field-name string. getByValue finds a constant from that string through a map built when the
 * enum class loads. Sorting is narrower than filtering: only fields with an entry in COLUMN_MAP
 * are valid, and they resolve to query expressions over the aliases tenant and tl. Two of those
 * fields are also flagged for custom CASE sorting.
 */
package com.company.product.services.msptenantdata.tenantlicense.core.model;

import com.company.product.services.core.dao.BasicFilter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public enum TenantLicenseFilter implements BasicFilter {

    TENANTNAME("tenantName", null),
    TYPE("type", null),
    TENANT("tenant", null),
    LICENSEMODE("licenseMode", null),
    USEDWORKLOADS("usedWorkloads", null),
    ALLOCATEDWORKLOADS("allocatedWorkloads", null),
    USEDM365USERS("usedM365Users", null),
    ALLOCATEDM365USERS("allocatedM365Users", null),
    USEDSOCKETS("usedSockets", null),
    LIMITNUMBERPROTECTEDVMS("limitNumberProtectedVms", null),
    USEDVMS("usedVms", null),
    USEDEC2INSTANCES("usedEc2Instances", null),
    USEDPHYSICALSERVERS("usedPhysicalServers", null),
    USEDPHYSICALWORKSTATIONS("usedPhysicalWorkstations", null),
    USEDORACLEDATABASES("usedOracleDatabases", null),
    /**
     * The field string differs from the constant name; lookups and sort checks use the string, not
     * the name.
     */
    FILESHAREBACKUPSIZE("usedTotalNasSize", null),
    MONITOREDITEMS("usedMonitoredVms", null);

    private String field;
    private String subField;

    /**
     * Keyed by field string; if two constants shared a string, the later one would replace the
     * earlier.
     */
    private static Map<String, TenantLicenseFilter> LOOKUP_MAP = new HashMap<>();

    static {
        for (TenantLicenseFilter filter : TenantLicenseFilter.values()) {
            LOOKUP_MAP.put(filter.getField(), filter);
        }
        // Replaced with a read-only view once filled, so later puts throw.
        LOOKUP_MAP = Collections.unmodifiableMap(LOOKUP_MAP);
    }

    /**
     * Sort field to sort column translation.
     */
    private static final Map<String, String> COLUMN_MAP;
    static {
        Map<String, String> m = new HashMap<>();
        // LOWER makes sorting by tenant name case-insensitive.
        m.put(TENANTNAME.field, "LOWER(tenant.name)");
        m.put(TYPE.field, "tenant.type");
        m.put(USEDWORKLOADS.field, "tl.usedWorkloads");
        m.put(ALLOCATEDWORKLOADS.field, "tl.allocatedWorkloads");
        m.put(USEDM365USERS.field, "tl.usedM365Users");
        m.put(ALLOCATEDM365USERS.field, "tl.allocatedM365Users");
        COLUMN_MAP = Collections.unmodifiableMap(m);
    }

    /**
     * Both entries are also keys in COLUMN_MAP, so every custom-case field is also a valid sort
     * field.
     */
    private static final Set<String> CUSTOM_CASE_SORT_FIELDS;
    static {
        CUSTOM_CASE_SORT_FIELDS = Collections.unmodifiableSet(
                new HashSet<>(
                        Arrays.asList(
                                ALLOCATEDWORKLOADS.field,
                                ALLOCATEDM365USERS.field
                        )
                )
        );
    }

    /**
     * Sort fields that have a sort column in {@link #COLUMN_MAP}.
     */
    private static final Set<String> VALID_SORT_FIELDS;
    static {
        // Copies COLUMN_MAP's keys, so a field such as "usedSockets" can be filtered on but not
        // sorted.
        Set<String> s = new HashSet<>(COLUMN_MAP.keySet());
        VALID_SORT_FIELDS = Collections.unmodifiableSet(s);
    }

    /**
     * Every constant passes null here, so getSubField returns null for all of them.
     */
    private TenantLicenseFilter(String field, String subField) {
        this.field = field;
        this.subField = subField;
    }

    public String getSubField() {
        return subField;
    }

    /**
     * Returns null for an unknown or null field string.
     */
    public static TenantLicenseFilter getByValue(String field) {
        return LOOKUP_MAP.get(field);
    }

    @Override
    public Object castValue(String o) throws NoSuchFieldException {
        return o;
    }

    @Override
    public String getField() {
        return field;
    }

    public static boolean isValidSortField(String sort) {
        return sort != null && VALID_SORT_FIELDS.contains(sort);
    }

    public static boolean isCustomCaseSortField(String sort) {
        return sort != null && CUSTOM_CASE_SORT_FIELDS.contains(sort);
    }

    /**
     * Gives an empty Optional for null or for any field not in COLUMN_MAP, for example "usedVms".
     */
    public static Optional<String> validateAndResolveSortColumn(String sort) {
        return Optional.ofNullable(COLUMN_MAP.get(sort));
    }
}
