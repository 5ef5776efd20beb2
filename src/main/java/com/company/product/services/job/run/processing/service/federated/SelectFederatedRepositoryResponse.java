/*
 * Result of member selection: on success it holds the chosen repository and the space the backup
 * needs, and on failure a reason telling whether it ran out of space or a condition failed.
 * availableMemberRemain counts the other members the selector found usable or not excluded,
 * besides the one chosen.
 */
package com.company.product.services.job.run.processing.service.federated;

import com.company.product.services.backup.repository.model.BackupRepository;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SelectFederatedRepositoryResponse {

    private boolean success;
    private REASON reason;
    private BackupRepository backupRepository;
    private Long spaceRequired;
    /**
     * Stays 0 unless the selector sets it, as on the single-candidate path.
     */
    private int availableMemberRemain = 0;

    public static SelectFederatedRepositoryResponse success(BackupRepository br, Long spaceRequired) {
        return new SelectFederatedRepositoryResponse()
                .setSuccess(true)
                .setBackupRepository(br)
                .setSpaceRequired(spaceRequired);
    }

    /**
     * The no-argument failure always gives the CONDITION reason.
     */
    public static SelectFederatedRepositoryResponse failed() {
        return new SelectFederatedRepositoryResponse()
                .setReason(REASON.CONDITION)
                .setSuccess(false);
    }

    public static SelectFederatedRepositoryResponse failed(boolean isOutOfSpace) {
        return new SelectFederatedRepositoryResponse()
                .setReason(isOutOfSpace ? REASON.OUT_OF_SPACE : REASON.CONDITION)
                .setSuccess(false);
    }

    public int getAvailableMemberRemain() {
        return availableMemberRemain;
    }

    public SelectFederatedRepositoryResponse setAvailableMemberRemain(int availableMemberRemain) {
        this.availableMemberRemain = availableMemberRemain;
        return this;
    }

    /**
     * True only for a failed response whose reason is OUT_OF_SPACE.
     */
    public boolean isOutOfSpace() {
        return !isSuccess() && REASON.OUT_OF_SPACE.equals(reason);
    }

    /**
     * The repository name and id are printed only on success, since failed responses carry no
     * repository.
     */
    @Override
    public String toString() {
        return "SelectFederatedRepositoryResponse {" +
                "success=" + success +
                ", reason=" + reason +
                ", backupRepository='" + (success ? backupRepository.getName() + "(" + backupRepository.getId()+ ")" + '\'' : "") +
                ", spaceRequired=" + spaceRequired +
                '}';
    }

    public enum REASON {
        CONDITION,
        OUT_OF_SPACE
    };
}
