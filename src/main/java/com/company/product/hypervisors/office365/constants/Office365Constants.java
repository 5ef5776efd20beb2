/*
 * Shared constants for Microsoft 365 inventory. One group is the inventory type names, with the
 * ids and names they expose through HasTypeId. The other is the two owner kinds of mailboxes and
 * drives, with their display strings.
 */
package com.company.product.hypervisors.office365.constants;

import com.company.product.services.core.model.HasTypeId;

public final class Office365Constants {

    /**
     * Private so that the holder class is never instantiated.
     */
    private Office365Constants() {
    }

    /**
     * The inventory types of Microsoft 365. Every value equals its constant's name.
     */
    public enum TYPE implements HasTypeId {

        OFFICE365_DISCOVERY_ITEM("OFFICE365_DISCOVERY_ITEM"),
        OFFICE365_TYPE_GROUP("OFFICE365_TYPE_GROUP"),
        OFFICE365_EXCHANGE_MAILBOX("OFFICE365_EXCHANGE_MAILBOX"),
        OFFICE365_EXCHANGE_FOLDER("OFFICE365_EXCHANGE_FOLDER"),
        OFFICE365_ONE_DRIVE("OFFICE365_ONE_DRIVE"),
        OFFICE365_SHARE_POINT("OFFICE365_SHARE_POINT"),
        OFFICE365_TEAM("OFFICE365_TEAM"),
        OFFICE365_TEAM_CHANNEL("OFFICE365_TEAM_CHANNEL"),
        OFFICE365_USER("OFFICE365_USER"),
        OFFICE365_GROUP("OFFICE365_GROUP"),
        OFFICE365_BACKUP_OBJECT_PHY("OFFICE365_BACKUP_OBJECT_PHY");

        private final String value;

        TYPE(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // toString, getValue and getTypeName currently all return the same string, because
            // each value equals its constant name.
            return value;
        }

        @Override
        public String getValue() {
            return value;
        }

        /**
         * Derived from String.hashCode, which the language fixes, so the id is the same across
         * JVMs.
         */
        @Override
        public Long getTypeUuid() {
            // The int hash is widened to long, so every id stays within the int range and can be
            // negative.
            return (long) value.hashCode();
        }

        @Override
        public String getTypeName() {
            // getTypeName uses name() while getValue uses the field. The two agree only while each
            // value is spelled exactly like its constant, so keep them equal.
            return name();
        }
    }

    /**
     * Whether a mailbox or OneDrive belongs to a user or to a group.
     */
    public enum OWNER_TYPE {
        /**
         * The capitalized display form, unlike the constant name; for example USER shows as
         * "User".
         */
        USER("User"),
        GROUP("Group");

        private final String value;

        OWNER_TYPE(String value) {
            this.value = value;
        }

        /**
         * The owner type as shown in messages and job summaries.
         */
        public String getValue() {
            return value;
        }
    }
}
