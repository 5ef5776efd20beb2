/*
 * Immutable request to repair space reclamation for one backup repository, passed through the
 * single-argument constructor.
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
public class RepairSpaceReclaimRequest extends AsyncSupportedRequest {
    @Getter
    private final BackupRepository br;

    @Override
    public String toString() {
        // Identifies the repository by its id, so br must be non-null whenever the request is
        // printed.
        return "RepairSpaceReclaimRequest{" +
                "\n BackupRepositoryId=" + br.getId() +
                '}';
    }
}
