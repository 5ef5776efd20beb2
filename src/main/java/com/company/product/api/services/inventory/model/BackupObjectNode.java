/*
 * Extends the common node with a backup object's storage, savepoint encryption and immutability
 * flags, child links and its job; the optional BackupObjectExtendedNodeInfo carries the detail.
 * The chained setters Lombok adds here return BackupObjectNode, while the inherited ones return
 * whatever type the caller's context infers.
 */
package com.company.product.api.services.inventory.model;

import com.company.product.api.constants.ApiConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a backup object with the state of its savepoints.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupObjectNode extends InventoryNodeImpl {

    private boolean hasRootDisk;
    private String storageVid;
    private ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType;
    private ApiConstants.BACKUP_REPOSITORY_DISABLED_REASON disabledReason;
    private String sourceType;
    private boolean hasImmutableSavepoint;
    private boolean hasInvalidEncryptedSavepoint;
    private boolean allSavepointsEncrypted;
    private boolean hasEncryptedSavepoint;
    private boolean latestSavepointEncrypted;
    /**
     * isChild and isVmTemplate are Boolean wrappers and may be null, unlike the primitive flags,
     * which default to false.
     */
    private Boolean isChild;
    private String uuid;
    private String childBackupObjectUuids;
    private Boolean isVmTemplate;
    private String jobName;
    private String jobUuid;
    private BackupObjectExtendedNodeInfo extendedInfo;
}
