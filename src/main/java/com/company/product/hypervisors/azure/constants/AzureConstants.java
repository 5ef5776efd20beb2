/*
 * Defines the Azure table names, a localized configuration link text, and the TYPE enum, which
 * maps Azure object kinds to string values, numeric type ids and model classes. TYPE supplies the
 * type id that the Azure alarm events use, and DISCOVERY_ITEMS holds the name of the discovery
 * item type.
 */
package com.company.product.hypervisors.azure.constants;

import com.company.product.hypervisors.azure.discovery.core.model.AzureBlobContainer;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class AzureConstants {

    public static final String TABLE_DISCOVERY_ITEM = "azure_DiscoveryItems";
    public static final String TABLE_DISCOVERY_ITEM_STATE = "azure_DiscoveryItemsStateInfo";

    public static final String TABLE_AZURE_BLOB_CONTAINER = "azure_BlobContainer";

    /**
     * Resolved through Lang once, when the class loads, so the text is fixed at that point.
     */
    public final static String LINK_CONFIGURATION = Lang.get("azure.link.configure");

    /**
     * getTypeName returns the enum constant name and not its value field; for these constants the
     * two strings match.
     */
    public static final Set<String> DISCOVERY_ITEMS = CollectionUtils.set(TYPE.AZURE_DISCOVERY_ITEM.getTypeName());

    public enum TYPE implements HasTypeId {
        AZURE_DISCOVERY_ITEM("AZURE_DISCOVERY_ITEM"),
        AZURE_BLOB_CONTAINER("AZURE_BLOB_CONTAINER");

        private String value;

        private TYPE(String value) {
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
         * Overloads equals with a String parameter instead of overriding Object.equals, so it only
         * runs when the static argument type is String; a null argument gives false.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Scans every constant by its value; a null or unknown string gives null, not an
         * exception.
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
            // Uses the value's String.hashCode widened to long, so the id is stable across runs
            // but always stays within int range.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            return name();
        }

        /**
         * Only AzureBlobContainer maps to a type; any other object, including null, throws
         * FeatureNotSupportedException.
         */
        public static TYPE getByClass(Object o) {
            if (o instanceof AzureBlobContainer) {
                return AZURE_BLOB_CONTAINER;
            }
            throw new FeatureNotSupportedException();
        }

        /**
         * AZURE_DISCOVERY_ITEM has no model class and returns null; a null argument throws
         * NullPointerException when the switch runs.
         */
        public static Class getClassByType(TYPE t) {
            switch (t) {
                case AZURE_BLOB_CONTAINER:
                    return AzureBlobContainer.class;
                case AZURE_DISCOVERY_ITEM:
                    return null;
                default:
                    throw new FeatureNotSupportedException();
            }
        }
    }

}
