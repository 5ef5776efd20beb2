/*
 * A Lombok bean of vApp savepoint data with chained setters, plus three nested beans for metadata
 * entries, access rules and startup items. Child backup objects can be set as a list or as one
 * comma-joined string. The two list getters turn null into an empty list. Every field is boxed or
 * a reference, so any may be null when not stored.
 */
package com.company.product.api.plugin.plugins.vcloud.job.backup;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * What the program stores with a savepoint of a vApp: the vApp settings, networks, metadata,
 * access and start order as vCloud Director returned them, the backups of its VMs made with it,
 * and the job, retention and encryption of the backup.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class VappMetadata {

    private String name;
    private String description;
    private String uuid;
    private Boolean enabled;
    private Boolean busy;
    private Boolean autoNature;
    private Boolean deployed;
    private Boolean isExpired;
    private Boolean inMaintenanceMode;
    private Boolean vdcEnabled;
    private String ownerName;
    private String status;
    private Integer lowestHardwareVersionInVApp;
    private Integer pvdcHighestSupportedHardwareVersion;
    private Boolean honorBootOrder;
    private Long deploymentLeaseInSeconds;
    private Long storageLeaseInSeconds;
    private String storageLeaseExpiration;
    private Long memoryAllocationMB;
    private String vdcName;
    private String orgName;
    private String vcloudDirectorName;
    private String networkInfos;
    private List<Metadata> metadatas;
    private ControlAccess controlAccess;
    private List<StartupItem> startupItems;
    private List<String> childBackupObjectUuids;
    private List<String> childSavepointUuids;
    private String jobUuid;
    private String jobName;
    private String jobScheduleName;
    private DateTime expired;
    private PluginConstants.SAVEPOINT_PROTECTED_POLICY protectedPolicy;
    private Boolean useJobRetention;
    private DateTime copied;
    private String migratedByFederatedRepositoryUuid;
    private BackupEncryptionInfo backupEncryptionInfo;

    /**
     * Written by hand because the String overload has the same name and parameter count, and
     * Lombok skips a setter when such a method exists. It keeps the chained return.
     */
    public VappMetadata setChildBackupObjectUuids(List<String> childBackupObjectUuids) {
        this.childBackupObjectUuids = childBackupObjectUuids;
        return this;
    }

    /**
     * The child backup objects given joined with commas, as "u1,u2"; null leaves none and an empty
     * text an empty list.
     */
    public VappMetadata setChildBackupObjectUuids(String joinedUuids) {
        // The isEmpty branch matters: "".split(",") gives one empty element, so without it ""
        // would become [""]. split also drops trailing empties, so "a,b," gives [a, b], while
        // "a,,b" keeps an empty string in the middle. Copying into a new ArrayList makes the list
        // growable, because Arrays.asList is fixed in size.
        this.childBackupObjectUuids = joinedUuids == null ? null
                : joinedUuids.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(joinedUuids.split(",")));
        return this;
    }

    /**
     * The child backup objects (one a VM of the vApp); never null.
     */
    public List<String> getChildBackupObjectUuidList() {
        // The empty list returned for null is immutable, so adding to it throws. When the field is
        // set, the stored list itself comes back and changes write through.
        return childBackupObjectUuids == null ? Collections.emptyList() : childBackupObjectUuids;
    }

    /**
     * The savepoints of the child backup objects made with this savepoint; never null.
     */
    public List<String> getChildSavepointUuidList() {
        // Follows the same null rule as the list above. childSavepointUuids has only the Lombok
        // setter, so there is no comma-joined form for it.
        return childSavepointUuids == null ? Collections.emptyList() : childSavepointUuids;
    }

    /**
     * A metadata entry of the vCloud object: its key, value, type and domain.
     */
    @Getter
    @Setter
    @ToString
    public static class Metadata {

        private String key;
        private String type;
        private String value;
        private String domainVisibility;
        private String domainValue;
    }

    /**
     * Who may use the vApp: whether it is shared with everyone and at what level, and the access
     * level of each user or group.
     */
    @Getter
    @Setter
    @ToString
    public static class ControlAccess {

        private Boolean isSharedToEveryone;
        private String everyoneAccessLevel;
        private Map<String, String> accessSettings;
    }

    /**
     * How a VM of the vApp starts and stops: its order, actions and delays.
     */
    @Getter
    @Setter
    @ToString
    public static class StartupItem {

        private String id;
        private Integer order;
        private String startAction;
        private Integer startDelay;
        private String stopAction;
        private Integer stopDelay;
    }
}
