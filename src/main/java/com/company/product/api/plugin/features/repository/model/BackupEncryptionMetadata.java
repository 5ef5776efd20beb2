/*
 * A one-field holder with a chained getter and setter. It has only the implicit constructor, so
 * the field is null until set.
 */
package com.company.product.api.plugin.features.repository.model;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The part of a savepoint's metadata JSON that holds its encryption info.
 */
@Getter
@Setter
@Accessors(chain = true)
public class BackupEncryptionMetadata {

    private BackupEncryptionInfo backupEncryptionInfo;
}
