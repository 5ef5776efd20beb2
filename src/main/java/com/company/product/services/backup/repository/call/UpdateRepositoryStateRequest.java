/*
 * Carries a target backup repository plus any mix of state changes to apply to it: lifecycle
 * state, attachment and detach reason, status, space-reclaim and maintenance interrupt flags, and
 * progress. Every field except the repository uses a wrapper or enum type, so a field that no
 * constructor or setter touched stays null. The constructors preset common combinations, and the
 * setters return this so further fields can be chained on. toString prints only the fields that
 * are non-null, which keeps log lines short for requests that change one or two things.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo.DETACH_REASON;
import com.company.product.services.backup.repository.model.StateInfo.STATUS;
import com.company.product.services.core.state.Stateful.STATE;

public class UpdateRepositoryStateRequest {
    private BackupRepository backupRepository;

    private STATE state;

    /**
     * Boxed so it can stay null; the constructors that take a primitive boolean autobox it, so
     * after them it is always true or false, never null.
     */
    private Boolean isAttached;

    private DETACH_REASON detachReason;

    private STATUS status;

    private Boolean interruptSpaceReclaim;

    private Boolean spaceReclaimInterrupted;

    /**
     * Boxed and nullable like the flags; no range is checked here.
     */
    private Integer progress;

    private Boolean maintenanceInterrupted;

    /**
     * Sets only the repository; every other field stays null until a setter is called.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
    }

    /**
     * Leaves status, progress and the interrupt flags null.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository,
                                        STATE state,
                                        boolean isAttached,
                                        DETACH_REASON detachReason) {
        this.backupRepository = backupRepository;
        this.state = state;
        this.isAttached = isAttached;
        this.detachReason = detachReason;
    }

    /**
     * Same as the four-argument constructor but leaves state null.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository,
                                        boolean isAttached,
                                        DETACH_REASON detachReason) {
        this.backupRepository = backupRepository;
        this.isAttached = isAttached;
        this.detachReason = detachReason;
    }

    public UpdateRepositoryStateRequest(BackupRepository backupRepository,
                                        STATE state,
                                        boolean isAttached) {
        this.backupRepository = backupRepository;
        this.state = state;
        this.isAttached = isAttached;
    }

    public UpdateRepositoryStateRequest(BackupRepository backupRepository,
                                        STATE state) {
        this.backupRepository = backupRepository;
        this.state = state;
    }

    /**
     * Sets status only; state and isAttached stay null.
     */
    public UpdateRepositoryStateRequest(BackupRepository backupRepository,
                                        STATUS status) {
        this.backupRepository = backupRepository;
        this.status = status;
    }

    public BackupRepository getBackupRepository() {
        return backupRepository;
    }

    public UpdateRepositoryStateRequest setBackupRepository(BackupRepository backupRepository) {
        this.backupRepository = backupRepository;
        return this;
    }

    /**
     * The accessor is named getAttached, not getIsAttached, and returns null when attachment was
     * never set.
     */
    public Boolean getAttached() {
        return isAttached;
    }

    /**
     * Like every setter here, returns this, e.g. new
     * UpdateRepositoryStateRequest(repo).setState(s).setProgress(50).
     */
    public UpdateRepositoryStateRequest setAttached(Boolean attached) {
        isAttached = attached;
        return this;
    }

    public DETACH_REASON getDetachReason() {
        return detachReason;
    }

    public UpdateRepositoryStateRequest setDetachReason(DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }

    public STATUS getStatus() {
        return status;
    }

    public UpdateRepositoryStateRequest setStatus(STATUS status) {
        this.status = status;
        return this;
    }

    public Boolean getInterruptSpaceReclaim() {
        return interruptSpaceReclaim;
    }

    public UpdateRepositoryStateRequest setInterruptSpaceReclaim(Boolean interruptSpaceReclaim) {
        this.interruptSpaceReclaim = interruptSpaceReclaim;
        return this;
    }

    public Boolean getSpaceReclaimInterrupted() {
        return spaceReclaimInterrupted;
    }

    public UpdateRepositoryStateRequest setSpaceReclaimInterrupted(Boolean spaceReclaimInterrupted) {
        this.spaceReclaimInterrupted = spaceReclaimInterrupted;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public UpdateRepositoryStateRequest setState(STATE state) {
        this.state = state;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public UpdateRepositoryStateRequest setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Boolean getMaintenanceInterrupted() {
        return maintenanceInterrupted;
    }

    public UpdateRepositoryStateRequest setMaintenanceInterrupted(Boolean maintenanceInterrupted) {
        this.maintenanceInterrupted = maintenanceInterrupted;
        return this;
    }

    @Override
    public String toString() {
        // Each optional field adds ", name=value" only when non-null, and the repository shows by
        // its name, or as empty when it is null. The print order is not the field order, since
        // state comes after the reclaim flags. For example, new UpdateRepositoryStateRequest(repo,
        // s) prints UpdateRepositoryStateRequest{backupRepository=<name>, state=<s>}.
        return "UpdateRepositoryStateRequest{" +
                "backupRepository=" + (backupRepository == null ? "" : backupRepository.getName()) +
                (isAttached == null ? "" : ", isAttached=" + isAttached) +
                (detachReason == null ? "" : ", detachReason=" + detachReason) +
                (status == null ? "" : ", status=" + status) +
                (interruptSpaceReclaim == null ? "" : ", interruptSpaceReclaim=" + interruptSpaceReclaim) +
                (spaceReclaimInterrupted == null ? "" : ", spaceReclaimInterrupted=" + spaceReclaimInterrupted) +
                (state == null ? "" : ", state=" + state) +
                (progress == null ? "" : ", progress=" + progress) +
                (maintenanceInterrupted == null ? "" : ", maintenanceInterrupted=" + maintenanceInterrupted) +
                '}';
    }
}
