/*
 * Immutable request to repair a whole backup repository. Three flags control whether repository
 * metadata and recovered objects are overwritten, and whether unrecoverable objects are deleted.
 * The constructor takes the repository and then the flags, in declaration order.
 */
package com.company.product.services.backup.core.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AsyncSupportedRequest;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

@AllArgsConstructor
@Data
@EqualsAndHashCode(callSuper = false)
public class RepairBackupRepositoryRequest extends AsyncSupportedRequest {
    @Getter
    private final BackupRepository br;
    @Getter
    private final boolean overwriteRepositoryMetadata;
    @Getter
    private final boolean overwriteRecoveredBackupObject;
    @Getter
    private final boolean deleteNonRecoverableObject;

    @Override
    public String toString() {
        // Lists only the three flags and leaves the repository out.
        return "RepairBackupRepositoryRequest{" +
                "\n overwriteRepositoryMetadata=" + overwriteRepositoryMetadata +
                ",\n overwriteRecoveredBackupObject=" + overwriteRecoveredBackupObject +
                ",\n deleteNonRecoverableObject=" + deleteNonRecoverableObject +
                '}';
    }
}
