/*
 * Holds the Hyper-V plugin's fixed values: the WinRM set-up script names, the weighted
 * host-identity attributes with their two thresholds, and the TYPE enum. The enum's constant names
 * double as type ids. It also holds one-element type-name sets built from that enum.
 */
package com.company.product.hypervisors.hyperv.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Set;

/**
 * Inventory types and the host set-up scripts of the Hyper-V plugin.
 */
public class HypervConstants {

    /**
     * The WinRM set-up scripts, copied from the classpath folder "hyperv/" to a host before one of
     * them is run.
     */
    public static final List<String> WINRM_CONFIG_SCRIPTS = CollectionUtils.arl(
            "winrmconfig_http.bat",
            "winrmconfig_https.bat",
            "winrmconfig_https_skipHttpsListenerConfig.bat"
    );

    /**
     * Identity attributes of a host and their matching weights. The BIOS GUID is the strongest;
     * the others add one point each. A host counts as the same machine at
     * HYPERV_HOST_IDENTITY_MAX_ATTRS points and as a candidate from HYPERV_HOST_IDENTITY_MIN_ATTRS.
     */
    public enum HYPERV_HOST_ATTR {

        /**
         * Example: BIOS GUID plus hostname sums to 2 + 1 = 3, equal to
         * HYPERV_HOST_IDENTITY_MIN_ATTRS, while the four weight-1 attributes together give only 4
         * of the 6.
         */
        BIOS_GUID(2),
        UUID(1),
        SERVICE_TAG(1),
        HOSTNAME(1),
        VERSION(1);

        /**
         * Changing a weight changes the total, and HYPERV_HOST_IDENTITY_MAX_ATTRS is not computed
         * from the weights, so it has to be kept equal to the new sum by hand.
         */
        private final int weight;

        HYPERV_HOST_ATTR(int weight) {
            this.weight = weight;
        }

        public int getWeight() {
            return weight;
        }
    }

    /**
     * The summed weight of every HYPERV_HOST_ATTR: 2 + 1 + 1 + 1 + 1 = 6.
     */
    public static final int HYPERV_HOST_IDENTITY_MAX_ATTRS = 6;
    /**
     * Three points come from the BIOS GUID and any one other attribute, or from any three weight-1
     * attributes.
     */
    public static final int HYPERV_HOST_IDENTITY_MIN_ATTRS = 3;

    /**
     * Every constant's string value equals its enum name, so getValue, toString and getTypeName
     * all give the same string.
     */
    public enum TYPE implements HasTypeId {

        HYPERV_DISCOVERY_ITEM("HYPERV_DISCOVERY_ITEM"),
        HYPERV_CLUSTER("HYPERV_CLUSTER"),
        HYPERV_HOST("HYPERV_HOST"),
        HYPERV_VM("HYPERV_VM"),
        HYPERV_DISK("HYPERV_DISK"),
        HYPERV_NIC("HYPERV_NIC"),
        HYPERV_NETWORK("HYPERV_NETWORK"),
        HYPERV_PATH("HYPERV_PATH"),
        HYPERV_SNAPSHOT("HYPERV_SNAPSHOT"),
        HYPERV_REFERENCE_POINT("HYPERV_REFERENCE_POINT"),
        HYPERV_BACKUP_OBJECT_PHY("HYPERV_BACKUP_OBJECT_PHY");

        String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public String getValue() {
            return this.value;
        }

        /**
         * Overloads Object.equals for a comparison with a raw string.
         */
        public boolean equals(String val) {
            // A call whose argument is statically typed Object resolves to Object.equals and
            // compares identity instead; a null string gives false.
            return this.value.equals(val);
        }

        /**
         * Returns null when no constant matches.
         */
        public static TYPE getByValue(String t) {
            // Linear scan over all constants; a null argument matches nothing and gives null.
            for (TYPE val : TYPE.values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The string's int hash widened to long, so the id stays within int range and may be
            // negative. It is stable across runs because String.hashCode is defined by the
            // language.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            // Uses the constant's name, which equals value for every constant here.
            return name();
        }
    }

    /**
     * The type names of each class of inventory item, as the inventory type provider reports them.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.HYPERV_DISCOVERY_ITEM.getTypeName());
    /**
     * Each set holds one type name; for example VMS holds "HYPERV_VM".
     */
    public static final Set<String> VMS = CollectionUtils.set(TYPE.HYPERV_VM.getTypeName());
    public static final Set<String> NICS = CollectionUtils.set(TYPE.HYPERV_NIC.getTypeName());
    public static final Set<String> DISKS = CollectionUtils.set(TYPE.HYPERV_DISK.getTypeName());
    public static final Set<String> STORAGES = CollectionUtils.set(TYPE.HYPERV_PATH.getTypeName());
    public static final Set<String> NETWORKS = CollectionUtils.set(TYPE.HYPERV_NETWORK.getTypeName());
}
