/*
 * Holds the NAS table names and the NAS item types. Each type carries a string value equal to its
 * constant name; that value serves as the type part of vids and as the source of the type's
 * numeric id.
 */
package com.company.product.hypervisors.nas.constants;

import com.company.product.services.core.model.HasTypeId;

public class NasConstants {
    public static final String TABLE_DISCOVERY_ITEM = "nas_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "nas_DiscoveryItemsStateInfo";
    public static final String TABLE_GROUP = "nas_Groups";
    public static final String TABLE_FILE_SHARE = "nas_FileShares";

    /**
     * The file share type is named FILE_SHARE, as the global search queries expect its vids
     * ("FILE_SHARE-12").
     */
    public enum TYPE implements HasTypeId {
        NAS_DISCOVERY_ITEM("NAS_DISCOVERY_ITEM"),
        NAS_GROUP("NAS_GROUP"),
        FILE_SHARE("FILE_SHARE"),
        NAS_BACKUP_OBJECT_PHY("NAS_BACKUP_OBJECT_PHY");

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

        /**
         * Overloads rather than overrides Object.equals. It compares the value case-sensitively
         * and returns false for null.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Linear scan of the constants; an unknown or null value gives null, not an exception.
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
            // String.hashCode is fixed by the language, so the id is the same on every run; it may
            // be negative.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }
    }
}
