/*
 * Value holder with Lombok accessors and chaining setters. capacity and free are boxed Longs, so
 * either may be null.
 */
package com.company.product.services.backup.core.dto;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Size and kind of one repository, for the support information.
 */
@Data
@Accessors(chain = true)
public class BackupRepositoryInfo {
    private Long capacity;
    private Long free;
    private BackupRepository.TYPE type;
    private BackupRepository.DATA_STORAGE_TYPE dataStorageType;
}
