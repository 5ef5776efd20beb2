/*
 * Bundles the repository and backup object for a migration call; Lombok setters return this for
 * chaining, and AsyncSupportedRequest supplies its inherited state.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class MigrateFederatedRepositoryRequest extends AsyncSupportedRequest {
    private BackupRepository backupRepository;

    private BackupObject backupObject;
}
