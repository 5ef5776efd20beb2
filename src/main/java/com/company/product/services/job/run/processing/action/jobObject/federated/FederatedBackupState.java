/*
 * Shared state for federated backup actions. It holds the federated repository, the member
 * repository chosen as target, flags for changing member or retrying on another one, the
 * repository ids already selected, and a count of members still available. Lombok generates
 * getters and chained setters, and a subclass adds copy-specific fields.
 */
package com.company.product.services.job.run.processing.action.jobObject.federated;

import com.company.product.services.backup.repository.model.BackupRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class FederatedBackupState {

    private BackupRepository federatedRepository;
    private BackupRepository targetRepository;
    private boolean changeTargetMember;
    private String backupObjectUuidForEmptyMember;
    /**
     * Kept free of duplicates when filled through addSelectedRepositoryIdHistory; it stays null
     * until it is set or first added to.
     */
    private List<Long> selectedRepositoryIdHistory;

    private boolean isRetryToSelectOtherTargetRepository;
    /**
     * Only a positive value counts as members remaining, so zero or a negative value both mean
     * none are left.
     */
    private int availableMemberRemain = 0;

    /**
     * Creates the list on first use and appends an id only if it is absent. Adding 5, 7, 5 leaves
     * [5, 7], so the insertion order of distinct ids is kept. Returns this for chaining.
     */
    public FederatedBackupState addSelectedRepositoryIdHistory(Long repositoryId) {
        if (this.selectedRepositoryIdHistory == null) {
            this.selectedRepositoryIdHistory = new ArrayList<>();
        }
        if (!selectedRepositoryIdHistory.contains(repositoryId)) {
            this.selectedRepositoryIdHistory.add(repositoryId);
        }
        return this;
    }


    public boolean hasAvailableMemberRemain() {
        return availableMemberRemain > 0;
    }

    @Override
    public String toString() {
        // Repositories are shown as name(id), and the history ids are joined with ", ", so ids 3
        // and 8 print as "3, 8".
        return "FederatedBackupState {" +
                "federatedRepository='" + federatedRepository.getName() + "(" + federatedRepository.getId() +
                ")" + '\'' +
                ", targetRepository='" + targetRepository.getName() + "(" + targetRepository.getId() +
                ")" + '\'' +
                ", changeTargetMember=" + changeTargetMember +
                ", backupObjectUuidForEmptyMember='" + backupObjectUuidForEmptyMember + '\'' +
                ", isRetryToSelectOtherTargetRepository=" + isRetryToSelectOtherTargetRepository +
                ", availableMemberRemain=" + availableMemberRemain +
                ", selectedRepositoryIdHistory=" + selectedRepositoryIdHistory.stream()
                .map(Object::toString).collect(Collectors.joining(", "))+
                '}';
    }
}
