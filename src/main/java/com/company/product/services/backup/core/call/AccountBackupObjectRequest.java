/*
 * Request carrying a plugin backup object and a BackupRepository in br; it extends
 * AsyncSupportedRequest. Lombok generates accessors and chaining setters, and equals and hashCode
 * cover only these two fields, not the inherited ones.
 */
package com.company.product.services.backup.core.call;

import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Records in the database a backup object that a plugin wrote to the repository, with its
 * savepoints.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class AccountBackupObjectRequest extends AsyncSupportedRequest {
    private AbstractPluginBackupObject backup;
    private BackupRepository br;
}
