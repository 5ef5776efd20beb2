/*
 * Request to stop migrating a federated repository, identified by repository, backup object and a
 * uuid. A no-argument constructor builds it, and chained setters fill it in.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class StopMigrateFederatedRepositoryRequest extends AsyncSupportedRequest {
	private BackupRepository backupRepository;
	private BackupObject backupObject;
	String uuid;
}
