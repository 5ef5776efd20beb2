/*
 * Carries the inputs of one priority calculation from the selector to the priority calculator. The
 * candidates map is stored by reference, so when the selector filters that map in place between
 * passes, later calculations see only the surviving candidates.
 */
package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Identifiable;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class PriorityCalculatorRequest {

    private BackupObject backupObject;
    private Identifiable sourceItem;
    private Map<Long, BackupRepository> candidates;
    private List<Long> excludedRepositoryIds;

    public PriorityCalculatorRequest(
            BackupObject backupObject,
            Identifiable sourceItem,
            Map<Long, BackupRepository> candidates,
            List<Long> excludedRepositoryIds) {
        this.backupObject = backupObject;
        this.sourceItem = sourceItem;
        this.candidates = candidates;
        this.excludedRepositoryIds = excludedRepositoryIds;
    }
}
