/*
 * Sets an object-lock retention time on a backup object's savepoint in its repository, and first
 * on the last savepoint of each child backup object. run checks the request, the repository's lock
 * support and its attached state, then takes the retention timestamp from the repository clock
 * plus the requested minutes, or from the given source date. Each savepoint is handled under a
 * shared lock on its backup object: the discovery service sets the lock, and only an OK result
 * makes the expiry date get stored locally. For a non-FULL savepoint, the same date is also stored
 * on older savepoints of its chain, up to and including a FULL one.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.SetImmutableSavepointRequest;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.discovery.REPOSITORY_RESULT;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.utils.DatetimeUtils;

import java.util.List;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

@Component("SetImmutableSavepointOperation")
public class SetImmutableSavepointOperation extends AbstractRepositoryOperation {

    // "Retention Unit can not exceed 1000 days",
    private static final int MAX_SAVEPOINT_OBJECT_LOCK_DAY = 1000;

    /**
     * Every failure, including the BackupServiceException and BackupRepositoryDetachedException
     * thrown by the checks below, leaves this method wrapped in a new BackupServiceException, so
     * callers find the original error as its cause.
     */
    public void run(SetImmutableSavepointRequest request) throws BackupServiceException {
        BackupObject backupObject = request.getBackupObject();
        Savepoint savepoint = request.getSavepoint();
        Integer immutableMinutes = request.getImmutableMinutes();
        DateTime sourceSavepointImmutableDate = request.getSourceSavepointImmutableDate();

        BackupRepository backupRepository = gr.reattach(backupObject.getRepository());
        // For a federated repository the lock is set in the repository that actually holds the
        // savepoint, looked up by the savepoint's actual repository id.
        if (backupRepository.isFederatedRepository()) {
            backupRepository = gr.get(BackupRepository.class, savepoint.getActualRepositoryId());
        }

        try {
            // The minute range is checked only when no source date is given; with a source date,
            // immutableMinutes is ignored. The upper bound is MAX_SAVEPOINT_OBJECT_LOCK_DAY passed
            // through DatetimeUtils.toMinutes, and zero or negative minutes are rejected.
            if (sourceSavepointImmutableDate == null && (immutableMinutes <= 0 || immutableMinutes > DatetimeUtils.toMinutes(MAX_SAVEPOINT_OBJECT_LOCK_DAY))) {
                throw new BackupServiceException(Lang.get("services.backup.bo.lock.time.invalid", DatetimeUtils.toMinutes(MAX_SAVEPOINT_OBJECT_LOCK_DAY), immutableMinutes));
            }

            if (!backupRepository.isImmutableObjectLockSupported()) {
                throw new BackupServiceException(Lang.get("services.backup.bo.lock.not.supported", backupRepository.getName()));
            }

            if (!backupRepository.getStateInfo().getAttached()) {
                throw new BackupRepositoryDetachedException(Lang.get("services.backup.repo.is.detached"));
            }

            // Epoch milliseconds, used both for the repository call and for the locally stored
            // expiry date.
            long retentionTime;
            if (sourceSavepointImmutableDate == null) {
                // lock for the requested minutes, counted from the repository time
                retentionTime = getObjectLockRetentionTimestamp(backupRepository, immutableMinutes);
            } else {
                // otherwise - use retentionDate of source SP
                retentionTime = sourceSavepointImmutableDate.getMillis();
            }

            // Children are locked before the parent, all with the same retentionTime; a child
            // failure aborts the run before the parent is locked.
            if (!backupObject.getChildBackupObjectUuidList().isEmpty()) {
                setImmutableLockToChildSavepoint(backupObject, backupRepository, retentionTime);
            }
            setImmutableLockSavepointObject(backupRepository, backupObject, savepoint, retentionTime);
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    // setting lock to the last savepoint of each child backup object
    private void setImmutableLockToChildSavepoint(BackupObject backupObject, BackupRepository backupRepository,
                                                  long retentionTime) throws Exception {
        List<String> childBackupObjectUuidList = backupObject.getChildBackupObjectUuidList();

        for (String boUuid : childBackupObjectUuidList) {
            // Children that are not found in this repository, or that have no savepoint, are
            // skipped without error.
            BackupObject childBackupObject = backupObjectService.getBoByUuidAndRepository(boUuid, backupRepository);
            if (childBackupObject != null) {
                Savepoint childSavepoint = getLastSavepoint(childBackupObject);
                if (childSavepoint != null) {
                    setImmutableLockSavepointObject(backupRepository, childBackupObject, childSavepoint, retentionTime);
                }
            }
        }

    }

    /**
     * getLastSavepoint is called on the object returned by gr.reattach inside the closure passed
     * to gr.readAndReturn, not on the caller's instance.
     */
    private Savepoint getLastSavepoint(BackupObject backupObject) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject localBackupObject = gr.reattach(backupObject);
                return (T) localBackupObject.getLastSavepoint();
            }
        });
    }

    /**
     * The shared lock is taken before the entities are reattached, so the repository call works
     * with their state as read while the lock is held; the finally block releases it on every
     * path.
     */
    private void setImmutableLockSavepointObject(BackupRepository backupRepository, BackupObject backupObject, Savepoint savepoint, long retentionTime) throws BackupServiceException {
        LockContainer lock = null;
        try {
            lock = lockShared(backupObject, toLockOwner(Lang.get("services.backup.repo.lock.sp.lock.object")), LockingConstants.LOCK_REASON.LOCK_SAVEPOINT);
            backupObject = gr.reattach(backupObject);
            savepoint = gr.reattach(savepoint);
            backupRepository = gr.reattach(backupRepository);

            RepositoryCallResponse repositoryResponse = backupDiscoveryService.setImmutableLockSavepointObject(backupRepository, backupObject, savepoint, retentionTime);
            // Any result other than OK leaves the stored expiry date unchanged and raises no
            // error.
            if (repositoryResponse.getResult() == REPOSITORY_RESULT.OK) {
                updateRetentionTime(backupObject, savepoint, retentionTime);
            }
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Exceptions here are only reported through alerter.error and not rethrown, so a lock already
     * set in the repository can end up without a matching local expiry date.
     */
    private void updateRetentionTime(BackupObject backupObject, Savepoint savepoint, long retentionTime) {
        try {
            DateTime immutableExpiredDate = new DateTime(retentionTime);
            gr.write(() -> {
                Savepoint sp = gr.reattach(savepoint);
                sp.setImmutableExpired(immutableExpiredDate);
                gr.save(sp);

                // The chain is updated only when the target savepoint is not FULL; a FULL
                // savepoint gets only its own date.
                if (savepoint.getType() != Savepoint.TYPE.FULL) {
                    // if chained SP was synced etc - Configure all savepoints of chain with the same retentionDate
                    List<Savepoint> spList = backupObjectService.getSavepoints(backupObject);

                    // not interested in savepoints in migration state
                    spList.removeIf(Savepoint::isMigrationState);

                    // With one savepoint or none left after removing those in migration state,
                    // there is no chain to walk.
                    int totalSp = spList.size();
                    // TOTAL_SP, TOTAL_SP-1, ... TOTAL_SP-1-N <= currentSavepointIterator (N positive or 0)
                    if (totalSp > 1) {
                        // Starts at the entry before the target savepoint, so it and newer ones are
                        // skipped. If the target is not in the list, starts at the second-to-last entry.
                        int targetIndex = spList.indexOf(sp);
                        // Example: with 5 savepoints and the target at index 3, the walk covers
                        // indexes 2, 1, 0; if the target is missing, it starts at 5 - 1 - 1 = 3.
                        int firstChainIndex = (targetIndex >= 0 ? targetIndex : totalSp - 1) - 1;
                        for (int i = firstChainIndex; i >= 0; i--) {
                            Savepoint chainSp = gr.reattach(spList.get(i));

                            // Only savepoints with no actual repository id, or the same one as the
                            // target, are changed; others are passed over and do not end the walk.
                            if (chainSp.getActualRepositoryId() == null || chainSp.getActualRepositoryId().equals(savepoint.getActualRepositoryId())) {
                                // The expiry date is only moved later, never earlier; a later
                                // existing date stays as it is.
                                if (chainSp.getImmutableExpired() == null || chainSp.getImmutableExpired().isBefore(immutableExpiredDate)) {
                                    chainSp.setImmutableExpired(immutableExpiredDate);
                                    gr.save(chainSp);
                                }
                                // The FULL savepoint itself is updated before the walk stops at
                                // it.
                                if (chainSp.getType() == Savepoint.TYPE.FULL) {
                                    // do not touch savepoints from previous FULL
                                    break;
                                }
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    // retention timestamp: repository time plus the given minutes
    private long getObjectLockRetentionTimestamp(BackupRepository br, Integer immutableMinutes) throws BackupServiceException {
        // The base time comes from repositoryService.getRepositoryTime rather than the local
        // clock. Example: repository time 10:00 plus 90 minutes gives the millis of 11:30.
        try {
            DateTime repositoryTime = repositoryService.getRepositoryTime(br);
            repositoryTime = repositoryTime.plusMinutes(immutableMinutes);
            alerter.l7info("services.backup.bo.lock.retention.time", repositoryTime, repositoryTime.getMillis(), immutableMinutes, DatetimeUtils.toDays(immutableMinutes));
            return repositoryTime.getMillis();
        } catch (Throwable t) {
            throw new BackupServiceException(t);
        }
    }
}
