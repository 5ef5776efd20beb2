/*
 * Adds a repository's space, backup count, transporter, storage type, state, kind, tenant and
 * capability flags to the common node fields. Lombok's @AllArgsConstructor covers only the fields
 * declared here, in declaration order, so reordering them changes that constructor's parameters.
 */
package com.company.product.api.services.inventory.model;

import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Inventory node of a backup repository: space, state, kind and capabilities.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class BackupRepositoryNodeDto extends InventoryNodeImpl {

    /**
     * Primitive longs, so space and count read 0 when unset; no unit is fixed here.
     */
    private long freeSpace;
    private long capacity;
    private long backupCount;
    private String transporterVid;
    private BackupRepositoryDto.DATA_STORAGE_TYPE dataStorageType;
    /**
     * attached, encryption and backupImmutabilitySupport are Boolean wrappers and may be null.
     */
    private Boolean attached;
    private String state;
    private BackupRepositoryDto.TYPE repositoryType;
    private String masterTenantVid;
    private boolean immutableObjectLockSupported;
    private Boolean encryption;
    private boolean federatedRepository;
    private BackupRepositoryDto.AZURE_BLOB_TYPE azureBlobType;
    private boolean transporterHasSaasCapability;
    private TransporterHostDto.DIRECT_CONNECT_TYPE directConnectType;
    private Boolean backupImmutabilitySupport;
}
