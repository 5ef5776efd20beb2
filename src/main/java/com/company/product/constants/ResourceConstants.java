/*
 * Defines the resource type enum, where each constant carries a string value, plus four fixed
 * groupings of type names. Lookups by value, or by a numeric id derived from the value's hash,
 * scan every constant in order and return null when nothing matches. The group sets are built from
 * getTypeName, which returns the constant's name rather than its stored value.
 */
package com.company.product.constants;

import com.company.product.services.core.model.HasTypeId;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

public class ResourceConstants {

    /**
     * For the constants used in these sets the name and the value are the same, so a string
     * matches whether it came from name() or getValue().
     */
    public final static Set<String> VIRTUAL_DISKS = CollectionUtils.set(TYPE.VDISK.getTypeName(), TYPE.SAVEPOINT_DISK.getTypeName());
    public final static Set<String> VIRTUAL_NICS = CollectionUtils.set(TYPE.VNIC.getTypeName(), TYPE.SAVEPOINT_NIC.getTypeName());
    public final static Set<String> STORAGES = CollectionUtils.set(TYPE.BACKUP_REPOSITORY.getTypeName(), TYPE.BACKUP_REPOSITORY_PHY.getTypeName());
    public final static Set<String> BACKUPS = CollectionUtils.set(TYPE.BACKUP_OBJECT.getTypeName());

    public enum TYPE implements HasTypeId {
        //TODO ensure all values are unique!
        UNKNOWN("UNKNOWN"),
        BACKUP_REPOSITORY("BACKUP_REPOSITORY"),
        BACKUP_REPOSITORY_PHY("BACKUP_REPOSITORY_PHY"),
        REPO_MAINTENANCE_EXECUTION("REPO_MAINTENANCE_EXECUTION"),
        BACKUP_OBJECT("BACKUP_OBJECT"),
        BACKUP_OBJECT_PHY("BACKUP_OBJECT_PHY"),
        JOB("JOB"),
        JOB_EXECUTION("JOB_EXECUTION"),
        JOB_EXECUTION_STEP("JOB_EXECUTION_STEP"),
        JOB_OBJECT("JOB_OBJECT"),
        CHILD_JOB_OBJECT("CHILD_JOB_OBJECT"),
        JOB_SUMMARY_OBSERVATION("JOB_SUMMARY_OBSERVATION"),
        SITE_RECOVERY_ACTION("SITE_RECOVERY_ACTION"),
        SITE_RECOVERY_FAILOVER_ACTION_OBJECT("SITE_RECOVERY_FAILOVER_ACTION_OBJECT"),
        SITE_RECOVERY_FAILBACK_ACTION_OBJECT("SITE_RECOVERY_FAILBACK_ACTION_OBJECT"),
        VIRTUAL_CONTAINER("VIRTUAL_CONTAINER"),
        LICENSE("LICENSE"),
        EVENT("EVENT"),
        GROUP("GROUP"),
        USER("USER"),
        SAVEPOINT("SAVEPOINT"),
        SAVEPOINT_DISK("SAVEPOINT_DISK"),
        SAVEPOINT_NIC("SAVEPOINT_NIC"),
        VHOST("VHOST"),
        VDISK("VDISK"),
        VNIC("VNIC"),
        TRANSPORTER("TRANSPORTER"),
        TRANSPORTER_POOL("TRANSPORTER_POOL"),
        TENANT("TENANT"),
        SUPPORT_BUNDLE("SUPPORT_BUNDLE"),
        CERTIFICATE("CERTIFICATE"),
        CREDENTIAL("CREDENTIAL"),
        RE_IP_RULE("RE_IP_RULE"),
        NETWORK_MAPPING("NETWORK_MAPPING"),
        SCAN_SERVER("SCAN_SERVER"),
        AGENT("AGENT"),
        MOUNTED_TARGETS("MOUNTED_TARGETS"),
        PHYSICAL_MACHINE("PHYSICAL_MACHINE"),
        AUTO_UPDATE_EXECUTION("AUTO_UPDATE_EXECUTION"),
        ROLE("ROLE"),
        AD_GROUP("AD_GROUP"),
        AD_DOMAIN("AD_DOMAIN"),
        TAPE_DEVICE("TAPE_DEVICE"),
        TAPE_STANDALONE_DRIVE("TAPE_STANDALONE_DRIVE"),
        TAPE_LIBRARY("TAPE_LIBRARY"),
        TAPE_LIBRARY_CHANGER("TAPE_LIBRARY_CHANGER"),
        TAPE_LIBRARY_DRIVE("TAPE_LIBRARY_DRIVE"),
        TAPE_LIBRARY_SLOT("TAPE_LIBRARY_SLOT"),
        TAPE_LIBRARY_NORMAL_SLOT("TAPE_LIBRARY_NORMAL_SLOT"),
        TAPE_LIBRARY_MAIL_SLOT("TAPE_LIBRARY_MAIL_SLOT"),
        TAPE_CARTRIDGE("TAPE_CARTRIDGE"),
        TAPE_LOCATION("TAPE_LOCATION"),
        TAPE_MEDIA_POOL("TAPE_MEDIA_POOL"),
        SELF_BACKUP_EXECUTION("SELF_BACKUP_EXECUTION"),
        /**
         * The only constant whose value differs from its name: getValue and toString give 2FA,
         * while getTypeName gives TWO_FA, and its type id is hashed from 2FA.
         */
        TWO_FA("2FA"),
        AUTOMATION_WORKFLOW("AUTOMATION_WORKFLOW"),
        RUN_SHELL_SCRIPT_ACTION("RUN_SHELL_SCRIPT_ACTION"),
        ALERT_TEMPLATE("ALERT_TEMPLATE"),
        ALERT_HISTORY("ALERT_HISTORY"),
        MONITORING_REPORT("MONITORING_REPORT"),
        MONITORING_REPORT_GROUP("MONITORING_REPORT_GROUP"),
        MONITORING_REPORT_OBJECT("MONITORING_REPORT_OBJECT"),
        MONITORING_REPORT_CONTAINER("MONITORING_REPORT_CONTAINER"),
        PENDING_TRANSPORTER_REQUEST("PENDING_TRANSPORTER_REQUEST"),
        UNCOMMITTED_BACKUP_OBJECT("UNCOMMITTED_BACKUP_OBJECT"),
        UNCOMMITTED_SAVEPOINT("UNCOMMITTED_SAVEPOINT"),
        AWS_KMS("AWS_KMS"),
        ACTIVITY("ACTIVITY"),
        SELF_BACKUP_OPTIONS("SELF_BACKUP_OPTIONS"),
        UNRELEASE_SAVEPOINT("UNRELEASE_SAVEPOINT");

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
            return value;
        }

        /**
         * Overloads rather than overrides Object.equals and compares the stored value. So
         * TWO_FA.equals("2FA") is true, TWO_FA.equals("TWO_FA") is false, and a null argument
         * gives false.
         */
        public boolean equals(String val) {
            return value.equals(val);
        }

        /**
         * Matches on the value, not the name, so getByValue("2FA") finds TWO_FA. An unknown or
         * null input returns null instead of throwing as valueOf would.
         */
        public static TYPE getByValue(String t) {
            for (TYPE val : values()) {
                if (val.getValue().equals(t))
                    return val;
            }
            return null;
        }

        /**
         * Compares each derived id with Long.equals, so a null argument returns null. If two
         * values ever hashed alike, the constant declared first would be returned.
         */
        public static TYPE getByTypeUuid(Long typeUuid) {
            for (TYPE val : values()) {
                if (val.getTypeUuid().equals(typeUuid))
                    return val;
            }
            return null;
        }


        @Override
        public Long getTypeUuid() {
            // The id is String.hashCode of the value, widened from int to long. It is therefore
            // stable between runs and always lies within the int range, negative values included.
            return ((Integer) value.hashCode()).longValue();
        }

        @Override
        public String getTypeName() {
            // Returns the Java constant name, which is the form the static sets above hold.
            return this.name();
        }

    }

}
