/*
 * Trims old self-backup savepoints on target repositories down to the configured retention count,
 * keeping the newest one and any older one that is still protected. run registers the operation
 * under a fixed id and then calls removeOldSavepoints. That method rediscovers each repository,
 * loads the savepoints of its first self-backup object and passes them to determineSurvivors.
 * Timestamps outside the survivor set are mapped back to savepoints and removed in one request per
 * repository. The stop flag is checked before each repository, and failures are wrapped in
 * SelfBackupServiceException.
 */
package com.company.product.services.selfbackup.core.operation;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupServiceException;
import com.company.product.services.selfbackup.core.call.ApplyRetentionPolicyRequest;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.core.operations.ApplySelfBackupRetentionOperation;
import com.company.product.services.util.maintenance.core.operations.AbstractOperation;
import com.company.product.services.util.operation.exception.DuplicateOperationException;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ApplyRetentionPolicyOperation extends AbstractOperation {

    @Autowired
    private BackupService backupService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Fixed key for registerUnique; a second run while one is still registered raises
     * DuplicateOperationException, which run rethrows as SelfBackupServiceException.
     */
    private static String APPLY_RETENTION_POLICY_VID = "self_backup_apply_retention_policy-1";

    public void run(ApplyRetentionPolicyRequest request) throws SelfBackupServiceException {
        Operation operation = null;
        try {
            ProgressListener pl = null;
            pl = getProgressListener();

            operation = new ApplySelfBackupRetentionOperation(Lang.get("selfbackup.operation.apply.retention.name"), pl);
            operationService.registerUnique(APPLY_RETENTION_POLICY_VID, operation);

            removeOldSavepoints(request.getTargets(), operation);

        } catch (DuplicateOperationException e) {
            throw new SelfBackupServiceException(e);
        } finally {
            // Runs even when work fails, so the registration never outlives the call; operation is
            // still null here if getProgressListener or the constructor threw.
            operationService.unregister(operation);
        }
    }

    // remove oldest ones
    private void removeOldSavepoints(@N List<BackupRepository> brList, Operation operation) throws SelfBackupServiceException {
        try {
            SelfBackupOptions selfBackupOptions = selfBackupService.getSelfBackupOptions();
            // Unboxing the retention Integer throws NullPointerException if the stored value is
            // null, and the catch below wraps that.
            int maxSpCount = selfBackupOptions.getRetention();

            // A null list falls back to all configured self-backup targets.
            if (brList == null) {
                brList = selfBackupService.getSelfBackupTargets();
            }
            brList = gr.reattach(brList);

            if (!brList.isEmpty()) {
                alerter.l7info("selfbackup.retention.policy.apply", CommonUtils.toNamesString(brList), maxSpCount);
            }
            for (BackupRepository br : brList) {
                // The stop flag is read only between repositories, so a repository whose trimming
                // has already started finishes first.
                if (operation.isStopped()) {
                    return;
                }
                // Need to discover BO, to process removed one if any.
                backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncFull(br));

                // Get all SPs
                List<BackupObject> boList = backupService.getSelfBackupObject(br);
                // Only the savepoints of the first self-backup object are considered, and a
                // repository that has none is skipped.
                if (boList.isEmpty()) {
                    continue;
                }
                List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", boList.get(0).getId());
                int savepointCount = savepoints.size();
                // The count > 1 condition means a repository with a single savepoint is never
                // trimmed, even with a retention of 0.
                if (savepointCount > maxSpCount && savepointCount > 1) {
                    List<DateTime> allTimestamps = new ArrayList<>(savepoints.size());
                    // Collect all SP timestamps
                    for (Savepoint sp : savepoints) {
                        allTimestamps.add(sp.getCreated());
                    }

                    // Keyed by creation time, so two savepoints with the same timestamp collapse
                    // to the last one put here; the removal step below still matches both through
                    // the timestamp.
                    Map<DateTime, Savepoint> timestampSavepointMap = new HashMap<>(savepoints.size());
                    for (Savepoint sp : savepoints) {
                        timestampSavepointMap.put(sp.getCreated(), sp);
                    }
                    DateTime expirationDatetime;
                    // Protection is judged against the repository's time when immutable object
                    // locking is supported, otherwise against the local clock.
                    if (br.isImmutableObjectLockSupported()) {
                        expirationDatetime = backupRepositoryService.getRepositoryTime(br);
                    } else {
                        expirationDatetime = new DateTime();
                    }
                    Set<DateTime> survivors = determineSurvivors(timestampSavepointMap, maxSpCount, expirationDatetime);

                    // Need to remove outdated SP
                    allTimestamps.removeAll(survivors);

                    // The timestamps left after removing the survivors are the ones to delete, and
                    // the set lookup collects every savepoint created at those times.
                    if (!allTimestamps.isEmpty()) {
                        Set<DateTime> toRemoveTimestampSet = new HashSet<>(allTimestamps);
                        List<Savepoint> toRemove = new ArrayList<>(allTimestamps.size());

                        for (Savepoint sp : savepoints) {
                            if (toRemoveTimestampSet.contains(sp.getCreated())) {
                                toRemove.add(sp);
                            }
                        }
                        alerter.l7info("selfbackup.remove.old.savepoint.progress", toRemove.size(), Arrays.toString(CommonUtils.extractUuids(toRemove).keySet().toArray()));
                        RemoveSavepointsRequest removeRequest = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.OLD_SAVEPOINT).setBo(boList.get(0)).setSpList(toRemove);
                        backupService.removeBackupObjectSavepoints(removeRequest);
                    }
                }
            }

        } catch (Exception e) {
            throw new SelfBackupServiceException(e);
        }
    }


    /**
     * Sorts the distinct timestamps oldest first and always keeps the newest. When there are more
     * than maxSavepointCount, it keeps the newest maxSavepointCount plus any older one whose
     * protection policy is set and still active at expirationDatetime. Example: t1..t5 with a
     * maximum of 2 gives index 3, so t4 and t5 survive, and t1..t3 survive only if protected. The
     * map must be non-empty, since the newest entry is read by index.
     */
    private Set<DateTime> determineSurvivors(Map<DateTime, Savepoint> timestampSavepointMap, int maxSavepointCount, DateTime expirationDatetime) {

        List<DateTime> candidates = new ArrayList<>(timestampSavepointMap.keySet());

        Collections.sort(candidates);
        int savepointCount = candidates.size();

        Set<DateTime> survivors = new HashSet<>();
        // The latest one should be always persisted
        survivors.add(candidates.get(savepointCount - 1));
        if (maxSavepointCount >= savepointCount) {
            // Keep all SPs. Nothing to do
            survivors.addAll(candidates);
        } else {
            // Find protected candidates
            int index = savepointCount - maxSavepointCount;
            List<DateTime> preLastSavepointList = candidates.subList(0, index);

            preLastSavepointList.forEach((s -> {
                Savepoint sp = timestampSavepointMap.get(s);

                if (sp.getProtectedPolicy() != null && sp.isSavepointProtected(expirationDatetime)) {
                    // add if savepoint is protected
                    survivors.add(s);
                }
            }));
            List<DateTime> lastSavepointList = candidates.subList(index, savepointCount);
            survivors.addAll(lastSavepointList);
        }
        return survivors;
    }

}
