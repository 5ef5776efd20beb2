/*
 * Holds NetApp inventory constants: table names for discovery items, their state, volumes, LUNs
 * and LUN-to-datastore mapping, plus the type enum whose names and ids identify those inventory
 * items.
 */
package com.company.product.hypervisors.netapp.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class NetAppConstants {
    /**
     * The set holds the enum constant name from getTypeName, which here is the same text as its
     * value.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(
        NetAppConstants.TYPE.NETAPP_DISCOVERY_ITEM.getTypeName()
    );
    public static final String TABLE_DISCOVERY_ITEM = "netapp_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "netapp_DiscoveryItemsStateInfo";
    public static final String TABLE_VOLUME = "netapp_Volumes";
    public static final String TABLE_LUN = "netapp_Luns";
    public static final String TABLE_LUN_DATASTORE_MAPPING = "netapp_Lun_Vmware_Datastores_Mapping";

    public enum TYPE implements HasTypeId {
        NETAPP_DISCOVERY_ITEM("NETAPP_DISCOVERY_ITEM"),
        NETAPP_VOLUME("NETAPP_VOLUME"),
        NETAPP_LUN("NETAPP_LUN");

        private String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        @Override
        public String getValue() {
            return value;
        }

        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Linear scan over all constants; an unknown or null string returns null rather than
         * throwing.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : values()) {
                if (val.getValue().equals(t)) {
                    return val;
                }
            }
            return null;
        }

        @Override
        public Long getTypeUuid() {
            // The id is the value's String.hashCode widened to long, so it is the same on every
            // run, e.g. the same number each time for "NETAPP_LUN".
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }

}
