/*
 * Holds the table names of the discovery items and their state info, and the single inventory type
 * of those items.
 */
package com.company.product.hypervisors.hpe3par.constants;

import com.company.product.services.core.model.HasTypeId;

public class Hpe3ParConstants {
    public static final String TABLE_DISCOVERY_ITEM = "hpe3par_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "hpe3par_DiscoveryItemsStateInfo";

    public enum TYPE implements HasTypeId {
        HPE3PAR_DISCOVERY_ITEM("HPE3PAR_DISCOVERY_ITEM");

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

        @Override
        public Long getTypeUuid() {
            // This is String.hashCode widened to long, so it always lies within the int range and
            // stays fixed for a given value.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }
}
