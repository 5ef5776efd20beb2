/*
 * Immutable request to repair one backup object in a given repository, with an option to delete
 * the object if it cannot be recovered. The constructor takes the object, the repository and the
 * flag, in declaration order.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = false)
public class RepairBackupObjectRequest extends AsyncSupportedRequest {
    @Getter
    private final BackupObject bo;
    @Getter
    private final BackupRepository br;
    @Getter
    private final boolean deleteNonRecoverableObject;

    @Override
    public String toString() {
        // Prints the repository name instead of the backup object, so br must be non-null here.
        // The two overwrite settings are fixed text, not fields.
        return "RepairBackupObjectRequest{" +
                "\n br=" + br.getName() +
                "\n overwriteRepositoryMetadata=false,\n overwriteRecoveredBackupObject=true,\n deleteNonRecoverableObject="
                + deleteNonRecoverableObject +
                '}';
    }
}
