/*
 * Selects and deletes savepoints of backup objects in bulk. collectList scans one backup
 * repository and builds a per-backup-object candidate list for one of four removal options:
 * savepoints older than a number of days, corrupted ones, missing ones, or old ones on backup
 * objects no job references. run deletes a caller-supplied backup-object-to-savepoints map. Both
 * collectors key candidates by savepoint vid, stop scanning once the vid count reaches
 * MAX_BULK_REMOVE_COLLECT_COUNT, then drop any vid the job service reports as a blocking source,
 * and skip every savepoint that isImmutableSavepoint reports. Removal checks dependent jobs first,
 * removes per backup object through runInternal, and reports whatever was deleted even when a
 * later step fails.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListRequest;
import com.company.product.services.backup.core.call.CollectSavepointRemoveListResponse;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsRequest;
import com.company.product.services.backup.core.call.RemoveSavepointsResponse;
import com.company.product.services.backup.core.event.SavepointBulkRemovedEvent;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean registered under its class name; jobService, backupService, backupObjectService,
 * alerter and runInternal are not declared here and come from the superclass.
 */
@Component("BulkRemoveBackupObjectSavepointOperation")
public class BulkRemoveBackupObjectSavepointOperation extends AbstractRemoveBackupObjectSavepointOperation {

    /**
     * Supplies the last full valid and last full invalid savepoint lookups and the immutability
     * test used by both collectors.
     */
    @Autowired
    private SavepointService       savepointService;

    /**
     * Used only to read the repository clock that the immutability test compares against.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Deletion entry point; the request carries both the backup-object-to-savepoints map and
     * whether the dependent-job check is skipped.
     */
    public void run(RemoveBulkBackupObjectSavepointsRequest request) throws BackupServiceException {
        removeSavepoints(request.getBoSavepointsMap(), request.isSkipDependencyChecks());
    }

    /**
     * Dispatches on the removal option: CORRUPTED and MISSING share collectBrokenSavepoint with a
     * different check state, and the two age options share collectSavepointRemoveList, differing
     * only in whether backup objects referenced by jobs are scanned.
     */
    public CollectSavepointRemoveListResponse collectList(CollectSavepointRemoveListRequest request) throws BackupServiceException {
        try {
            CollectSavepointRemoveListResponse response;
            switch(request.getRemoveOption()) {
                case SAVEPOINTS_OLDER_THAN:
                    response = collectOlderThan(request.getBr(), request.getOlderThanDays());
                    break;
                case CORRUPTED_SAVEPOINTS:
                    response = collectBrokenSavepoint(request.getBr(), Savepoint.CHECK_STATE.CORRUPTED);
                    break;
                case MISSING_SAVEPOINTS:
                    response = collectBrokenSavepoint(request.getBr(), Savepoint.CHECK_STATE.NOT_FOUND);
                    break;
                case NO_JOB_SAVEPOINTS_OLDER_THAN:
                    response = collectSavepointRemoveList(request.getBr(), request.getOlderThanDays(), false);
                    break;
                default:
                    throw new FeatureNotSupportedException("unsupported option: " + request.getRemoveOption());
            }
            return response;
        } catch(Throwable t) {
            throw new BackupServiceException(t);
        }
    }

    private void removeSavepoints(Map<BackupObject, List<Savepoint>> boSavepointsMap, boolean skipDependencyChecks) throws BackupServiceException {
        // Declared outside the try so the finally block can report savepoints already deleted for
        // earlier backup objects when a later one throws.
        List<Savepoint> deletedList = new ArrayList<>();
        try {

            // Vids of every requested savepoint go into one dependency query, so a single blocking
            // job stops the whole batch before anything is removed.
            List<String> vidToCheckList = new ArrayList<>();
            for(Map.Entry<BackupObject, List<Savepoint>> entry : boSavepointsMap.entrySet()) {
                for(Savepoint savepoint : entry.getValue()) {
                    vidToCheckList.add(InventoryTypeService.toVid(savepoint));
                }
            }
            if(!skipDependencyChecks) {
                GetDependentJobsResponse dependentJobsResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(vidToCheckList, Job.FILTER_TYPE.SOURCES));
                if(dependentJobsResponse.getBlockingJobs().isEmpty() == false) {
                    // Thrown inside the try, so the catch below wraps it in a further
                    // BackupServiceException.
                    throw new BackupServiceException(Lang.get("services.backup.bulk.has.references1"));
                }
            }

            // Ends up holding only the type of the last backup object iterated; it stays null when
            // the map is empty, which skips the follow-up call.
            CommonConstants.HvType hvType = null;
            for(BackupObject bo : boSavepointsMap.keySet()) {
                hvType = bo.getHvType();
                RemoveSavepointsRequest request = new RemoveSavepointsRequest(BackupObject.REMOVE_ACTION.BULK_REMOVE)
                                                                                                                         .setBo(bo)
                                                                                                                         .setSpList(boSavepointsMap.get(bo));
                // A savepoint counts as deleted only if its uuid appears in the response, so
                // savepoints runInternal did not remove are left out of the log and the event.
                RemoveSavepointsResponse response = runInternal(request, true);
                Collection<String> removedSavepoints = response.getRemovedUuids();
                boSavepointsMap.get(bo).forEach(sp -> {
                    if(removedSavepoints.contains(sp.getUuid())) {
                        deletedList.add(sp);
                    }
                });
            }

            if(hvType != null) {
                backupService.runIctAfterDeleteBackupObjectSavepoint(hvType);
            }
        } catch(Throwable t) {
            throw new BackupServiceException(t);
        } finally {
            // Runs on success and failure alike, so a partial bulk removal is still logged and
            // announced.
            if(deletedList.isEmpty() == false) {
                alerter.l7info("services.savepoint.removed.by.bulk.action", deletedList.toString());
                alerter.eventWarning(EventConstants.SOURCE.BACKUP, new SavepointBulkRemovedEvent(deletedList));
            }
        }
    }

    /**
     * Collects savepoints whose check state equals brokenState. When a last full valid savepoint
     * exists every broken one is collected; otherwise every broken one except the last full
     * invalid one. In incremental-with-full repositories everything after a broken savepoint up to
     * the next full is also collected, and validSavepointCount counts the non-broken savepoints
     * swept in. Example: [F1 ok, I1 broken, I2 ok, F2 ok] at i=0 sweeps I1 and I2, counts 1, then
     * resumes at F2.
     */
    private CollectSavepointRemoveListResponse collectBrokenSavepoint(BackupRepository br, Savepoint.CHECK_STATE brokenState) throws Exception {
        final Map<BackupObject, Map<String, Savepoint>> candidateMap = new HashMap<>();
        final List<String> candidateVidList = new ArrayList<>();
        // AtomicInteger because locals captured by the lambda must be effectively final; the
        // repository time is fetched only when object lock is supported, otherwise null is passed
        // on.
        final AtomicInteger validSavepointCount = new AtomicInteger(0);
        final DateTime repositoryTime = br.isImmutableObjectLockSupported() ? backupRepositoryService.getRepositoryTime(br) : null;
        gr.read(() -> {
            final boolean shouldCheckDependentSp = br.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
            List<BackupObject> backupObjects = backupObjectService.getByRepository(br, null, true);
            for(final BackupObject bo : backupObjects) {
                if(bo.isAccessible() == false) {
                    continue;
                }
                List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);
                int size = savepoints.size();
                // A backup object with exactly one savepoint is never touched.
                if(size == 1) {
                    continue;
                }
                Map<String, Savepoint> savepointMap = new HashMap<>();
                Savepoint lastValidSP = savepointService.getLastFullValidSavepoint(savepoints);
                Savepoint lastBrokenSP = savepointService.getLastFullInvalidSavepoint(savepoints, brokenState);
                if(lastValidSP == null && lastBrokenSP == null) {
                    // nothing to delete
                } else {
                    for(int i = 0; i < size; i++) {
                        Savepoint savepoint = savepoints.get(i);
                        // An immutable savepoint is skipped before the chain sweep, so the sweep
                        // is not started from it.
                        if(savepointService.isImmutableSavepoint(savepoint, repositoryTime)) {
                            continue;
                        }
                        if(savepoint.getCheckState() == brokenState) {
                            if(lastValidSP != null) {
                                addToRemovalList(savepoint, candidateVidList, savepointMap);
                            } else if(savepoint.getId().equals(lastBrokenSP.getId()) == false) {
                                addToRemovalList(savepoint, candidateVidList, savepointMap);
                            }
                        }
                        if(shouldCheckDependentSp) {
                            // The chain is tainted from its first broken member on; this flag
                            // follows the check state only, so a broken savepoint kept as the last
                            // full invalid one still has its following savepoints collected.
                            boolean hasBrokenSp = (savepoint.getCheckState() == brokenState);
                            int k;
                            for(k = i + 1; k < size; k++) {
                                Savepoint sp = savepoints.get(k);
                                if(sp.getType() == Savepoint.TYPE.FULL) {
                                    break;
                                }
                                if(hasBrokenSp || sp.getCheckState() == brokenState) {
                                    // An immutable member is kept but still taints the rest of the
                                    // chain.
                                    if(savepointService.isImmutableSavepoint(sp, repositoryTime)) {
                                        hasBrokenSp = true;
                                        continue;
                                    }
                                    if(brokenState.equals(sp.getCheckState()) == false) {
                                        validSavepointCount.getAndIncrement();
                                    } else if(hasBrokenSp == false) {
                                        hasBrokenSp = true;
                                    }
                                    addToRemovalList(sp, candidateVidList, savepointMap);
                                }
                            }
                            // Jumps past the chain so the outer loop resumes at the full that
                            // ended the sweep, and no savepoint is visited twice.
                            i = k - 1;
                        }
                    }
                }
                if(savepointMap.isEmpty() == false) {
                    candidateMap.put(bo, savepointMap);
                    // The limit is checked only after a whole backup object is added, so the last
                    // object can push the count past it.
                    if(candidateVidList.size() >= CommonConstants.MAX_BULK_REMOVE_COLLECT_COUNT) {
                        break;
                    }
                }
            }
        });
        Map<BackupObject, List<Savepoint>> result = null;
        if(candidateMap.isEmpty()) {
            result = Collections.emptyMap();
        } else {
            // Job filtering runs after the scan, outside the lambda; convertToResultMap then drops
            // backup objects it emptied.
            filterUsedInJobs(candidateMap, candidateVidList);
            result = convertToResultMap(candidateMap);
        }
        return new CollectSavepointRemoveListResponse(result, validSavepointCount.get());
    }

    private CollectSavepointRemoveListResponse collectOlderThan(BackupRepository br, Integer olderThanDays) throws Exception {
        return collectSavepointRemoveList(br, olderThanDays, true);
    }

    /**
     * Collects savepoints created before now minus olderThanDays. With hasJobReference, age alone
     * qualifies; without it a savepoint also needs no expiration date and a protected policy other
     * than KEEP_FOREVER, and only backup objects no job references are scanned. The last full
     * valid and last full corrupted savepoints are kept unless canRemoveBackupObjectsUsedByJob()
     * returns true. The count in the response is always 0.
     */
    private CollectSavepointRemoveListResponse collectSavepointRemoveList(final BackupRepository br, final Integer olderThanDays, final boolean hasJobReference) throws Exception {
        Map<BackupObject, Map<String, Savepoint>> candidateMap = new HashMap<>();
        List<String> candidateVidList = new ArrayList<>();
        gr.read(() -> {
            boolean shouldCheckDependentSp = br.getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
            // olderThanDays is unboxed here, so a null value throws NullPointerException.
            DateTime threshold = DatetimeUtils.getCurrentDatetime().minusDays(olderThanDays);
            final DateTime repositoryTime = br.isImmutableObjectLockSupported() ? backupRepositoryService.getRepositoryTime(br) : null;
            List<BackupObject> backupObjects;
            // The job-free list comes from collectBackupsNotBelongJobs, which already applies the
            // collection limit to backup objects.
            if(hasJobReference) {
                backupObjects = backupObjectService.getByRepository(br, null, true);
            } else {
                backupObjects = collectBackupsNotBelongJobs(br);
            }
            for(final BackupObject bo : backupObjects) {
                List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);
                int size = savepoints.size();
                if(size == 1) {
                    continue;
                }
                Map<String, Savepoint> savepointMap = new HashMap<>();
                Savepoint lastUncorruptedSP = savepointService.getLastFullValidSavepoint(savepoints);
                Savepoint lastCorruptedSP = savepointService.getLastFullInvalidSavepoint(savepoints, Savepoint.CHECK_STATE.CORRUPTED);
                boolean canRemoveBackupObjectsUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();

                if(lastUncorruptedSP == null && lastCorruptedSP == null) {
                    // nothing to delete
                } else {
                    for(int i = 0; i < size; i++) {
                        Savepoint savepoint = savepoints.get(i);
                        if(savepointService.isImmutableSavepoint(savepoint, repositoryTime)) {
                            continue;
                        }
                        // && binds tighter than ||, so the two halves are the with-reference rule
                        // and the stricter without-reference rule.
                        boolean canProcessRemove = hasJobReference && savepoint.getCreated().isBefore(threshold) ||
                                                   !hasJobReference && savepoint.getExpirationDate() == null &&
                                                   savepoint.getCreated().isBefore(threshold) &&
                                                   !Savepoint.PROTECTED_POLICY.KEEP_FOREVER.equals(savepoint.getProtectedPolicy());
                        if(canProcessRemove) {
                            // In an incremental-with-full repository a full goes only with its
                            // whole chain: with a 30-day limit, F1 40 days old, I1 35 and I2 10,
                            // I2 fails the age test, canRemove becomes false, and F1 and I1 both
                            // stay.
                            if(savepoint.getType() == Savepoint.TYPE.FULL && shouldCheckDependentSp) {
                                boolean canRemove = true;
                                List<Savepoint> savepointRemoveList = new ArrayList<>();
                                int k;
                                for(k = i + 1; k < size; k++) {
                                    Savepoint sp = savepoints.get(k);
                                    if(sp.getType() == Savepoint.TYPE.FULL) {
                                        break;
                                    }
                                    if(sp.getCreated().isBefore(threshold) == false || savepointService.isImmutableSavepoint(sp, repositoryTime)) {
                                        canRemove = false;
                                        break;
                                    } else {
                                        savepointRemoveList.add(sp);
                                    }
                                }
                                if(canRemove) {
                                    // The chain's incrementals below are added even when this
                                    // check keeps the full itself.
                                    if(canRemoveBackupObjectsUsedByJob || isLastRemainingSpToKeep(savepoint, lastUncorruptedSP, lastCorruptedSP) == false) {
                                        addToRemovalList(savepoint, candidateVidList, savepointMap);
                                    }
                                    for(Savepoint sp : savepointRemoveList) {
                                        addToRemovalList(sp, candidateVidList, savepointMap);
                                    }
                                }
                                // After a break on a newer or locked incremental, the loop resumes at
                                // that incremental, which then fails the age or lock test on its own.
                                i = k - 1;
                            } else {
                                // Incrementals, and fulls outside incremental-with-full
                                // repositories, are judged on their own age and policy.
                                if(canRemoveBackupObjectsUsedByJob || isLastRemainingSpToKeep(savepoint, lastUncorruptedSP, lastCorruptedSP) == false) {
                                    addToRemovalList(savepoint, candidateVidList, savepointMap);
                                }
                            }
                        }
                    }
                }
                if(savepointMap.isEmpty() == false) {
                    candidateMap.put(bo, savepointMap);
                    if(candidateVidList.size() >= CommonConstants.MAX_BULK_REMOVE_COLLECT_COUNT) {
                        break;
                    }
                }
            }
        });
        Map<BackupObject, List<Savepoint>> result = null;
        if(candidateMap.isEmpty()) {
            result = Collections.emptyMap();
        } else {
            filterUsedInJobs(candidateMap, candidateVidList);
            result = convertToResultMap(candidateMap);
        }

        return new CollectSavepointRemoveListResponse(result, 0);
    }

    /**
     * Returns the backup objects of the repository that have no immutable savepoint and that the
     * job service, under the ALL filter, does not list as blocking. The limit here counts backup
     * objects, not savepoints, and the result order follows the HashMap rather than the
     * repository.
     */
    private List<BackupObject> collectBackupsNotBelongJobs(BackupRepository br) throws Exception {
        final List<BackupObject> result = new ArrayList<>();
        List<BackupObject> backupObjects = backupObjectService.getByRepository(br, null, true);
        final Map<String, BackupObject> candidateMap = new HashMap<>();
        int count = 0;
        for(final BackupObject bo : backupObjects) {
            if(backupObjectService.hasImmutableSavepoint(bo)) {
                continue;
            }
            candidateMap.put(InventoryTypeService.toVid(bo), bo);
            count++;
            if(count >= CommonConstants.MAX_BULK_REMOVE_COLLECT_COUNT) {
                break;
            }
        }
        if(candidateMap.isEmpty() == false) {
            // Skipped when every backup object was excluded, so no empty query is sent.
            GetDependentJobsResponse dependentJobsResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(candidateMap.keySet(), Job.FILTER_TYPE.ALL));
            dependentJobsResponse.getBlockingVidList().forEach(k -> {
                candidateMap.remove(k);
            });
            result.addAll(candidateMap.values());
        }
        return result;
    }

    /**
     * Compares by id against the last full uncorrupted and last full corrupted savepoints; a null
     * reference just fails its own check.
     */
    private boolean isLastRemainingSpToKeep(Savepoint savepoint, Savepoint lastUncorruptedSp, Savepoint lastCorruptedSp) {
        if(lastUncorruptedSp != null && savepoint.getId().equals(lastUncorruptedSp.getId())) {
            return true;
        }
        return (lastCorruptedSp != null && savepoint.getId().equals(lastCorruptedSp.getId()));
    }

    /**
     * The map keyed by vid ignores a repeated savepoint, but the list grows on every call, and its
     * size drives the collection limit and the job query.
     */
    private void addToRemovalList(Savepoint savepoint, List<String> vidList, Map<String, Savepoint> savepointMap) {
        String vid = InventoryTypeService.toVid(savepoint);
        savepointMap.put(vid, savepoint);
        vidList.add(vid);
    }

    /**
     * Uses the SOURCES filter, unlike the ALL filter in collectBackupsNotBelongJobs, and removes
     * each blocking vid from every backup object's map that holds it, leaving emptied maps for
     * convertToResultMap to drop.
     */
    private void filterUsedInJobs(Map<BackupObject, Map<String, Savepoint>> candidateMap, final List<String> candidateVidList) throws JobServiceException {

        final GetDependentJobsResponse dependentJobsResponse = jobService.getDependentJobs(GetDependentJobsRequest.create(candidateVidList, Job.FILTER_TYPE.SOURCES));
        for(String blockingVid : dependentJobsResponse.getBlockingVidList()) {
            candidateMap.values().stream().filter(savepointMap -> savepointMap.containsKey(blockingVid)).forEach(savepointMap -> {
                Savepoint savepoint = savepointMap.remove(blockingVid);
            });
        }
    }

    /**
     * Turns each vid map into a list of its savepoints and omits backup objects whose maps were
     * emptied by job filtering, so callers never see an empty entry.
     */
    private Map<BackupObject, List<Savepoint>> convertToResultMap(Map<BackupObject, Map<String, Savepoint>> candidateMap) {
        Map<BackupObject, List<Savepoint>> result = new HashMap<>();
        for(BackupObject bo : candidateMap.keySet()) {
            Map<String, Savepoint> savepointMap = candidateMap.get(bo);
            if(savepointMap.isEmpty() == false) {
                result.put(bo, new ArrayList<>(savepointMap.values()));
            }
        }
        return result;
    }

}
