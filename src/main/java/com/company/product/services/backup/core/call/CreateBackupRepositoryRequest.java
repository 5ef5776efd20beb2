/*
 * Adds storage type, compression, deduplication and encryption settings to the inherited
 * open-repository request.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.hypervisor.interfaces.Storage;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * callSuper = false leaves inherited fields out of equals and hashCode, and the generated setters
 * return this.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class CreateBackupRepositoryRequest extends OpenBackupRepositoryRequest {


    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;

    private Storage.COMPRESSION compression;

    /**
     * Boxed, so null stays distinct from false.
     */
    private Boolean deduplication;

    private Boolean encryption;


}
