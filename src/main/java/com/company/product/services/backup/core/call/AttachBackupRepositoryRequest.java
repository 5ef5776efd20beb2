/*
 * Request holding a BackupRepository in br and a flag, with Lombok accessors and chaining setters.
 * skipLocking starts false. Equals and hashCode compare only these two fields, not the inherited
 * ones.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.Accessors;

/**
 * Attaches a repository. skipLocking is for a caller that already holds the repository's lock.
 */
@Data
@EqualsAndHashCode(callSuper = false)
@Accessors(chain = true)
public class AttachBackupRepositoryRequest extends AsyncSupportedRequest {
    private BackupRepository br;
    private boolean skipLocking;
}
