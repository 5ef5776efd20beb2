/*
 * Holds the fields that every plugin backup shares, while each subclass supplies its savepoint
 * list through getSavepoints. All fields get chained getters and setters. toString prints only the
 * UUID, name and source type, so the child UUID list, the encryption info and the sizes stay out
 * of printed output.
 */
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A backup as a plugin keeps it in a repository: its identity, size and savepoints. Each plugin
 * extends it with what its backups hold. The subclass is chosen when stored metadata is read back,
 * so no field here may be named like the type key used for that.
 */
@Getter
@Setter
@ToString(of = {"uuid", "name", "sourceType"})
@Accessors(chain = true)
public abstract class AbstractPluginBackupObject {

    /**
     * What a backup was made from. The names match those of the product's backup objects, which
     * they are converted to by name.
     */
    public enum SOURCE_TYPE {
        VM_BACKUP,
        SELF_BACKUP,
        OUTLOOK,
        ONE_DRIVE,
        SHARE_POINT,
        VCLOUD_VAPP,
        VCLOUD_VM,
        O365_GROUP,
        SHARE_POINT_GROUP,
        OUTLOOK_USER,
        OUTLOOK_OTHER,
        SHARE_POINT_PERSONAL,
        O365_TEAMS,
        FILE_LEVEL
    }

    private String uuid;
    private String name;
    private SOURCE_TYPE sourceType;
    private Long consumedSize;
    private DateTime lastUpdated;
    // A boxed Boolean that starts at false, so it can only be null if a setter passes null.
    private Boolean isChild = false;
    // Starts as an empty mutable list, so callers can add child UUIDs without a null check. A
    // setter may still replace it with any list, including null.
    private List<String> childBackupObjectUuids = new ArrayList<>();
    private BackupEncryptionInfo encryptionInfo;
    private Long skippedItemCount;
    private boolean ignoreUpdateRetentionTime;

    /**
     * The savepoints of the backup, oldest first. Changes to the returned list change the backup.
     */
    public abstract List<? extends AbstractPluginSavepoint> getSavepoints();
}
