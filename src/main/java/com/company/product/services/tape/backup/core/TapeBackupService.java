/*
 * Tracks how backup objects and their savepoints are spread over tape cartridges and answers
 * questions about that layout: whether a savepoint is fully written to tape, whether a chain of
 * full and incremental savepoints is unbroken, whether a cartridge may be erased, and when its
 * contents expire. Most queries start from a cartridge, collect its TapeBackup parts, map them to
 * savepoints or backup objects, and then walk a backup object's savepoints by creation time from a
 * full savepoint towards the next full one. isFullySavepoint is the shared test behind nearly
 * every chain, erase and expiry method. Accounting work runs inline or as a queued system task,
 * and most failures are rethrown as TapeBackupServiceException.
 */
package com.company.product.services.tape.backup.core;

import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectResponse;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointRequest;
import com.company.product.services.tape.backup.core.call.AccountTapeBackupObjectSavepointResponse;
import com.company.product.services.tape.backup.core.call.CheckBrokenChainResponse;
import com.company.product.services.tape.backup.core.dao.TapeBackupDao;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.backup.core.operation.AccountTapeBackupObjectOperation;
import com.company.product.services.tape.backup.core.operation.AccountTapeBackupSavepointOperation;
import com.company.product.services.tape.backup.core.response.CheckEraseCartridgeResponse;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring service with the default singleton scope; it holds no mutable state of its own, only
 * the injected collaborators below, so the same instance serves concurrent callers.
 */
@Service
public class TapeBackupService {
    /**
     * The tape-specific alerter: the erase checks log each decision through it at l7info, and
     * getStorageNames sends swallowed failures to its error log.
     */
    @Autowired
    @Qualifier("AlerterTape")
    private Alerter alerter;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * Does the real work for accountBackupObject, either on the caller's thread or inside a queued
     * task.
     */
    @Autowired
    private AccountTapeBackupObjectOperation accountTapeBackupObjectOperation;

    /**
     * Does the real work for accountBackupObjectSavepoint, with the same inline or queued split.
     */
    @Autowired
    private AccountTapeBackupSavepointOperation accountTapeBackupSavepointOperation;

    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Used here only to count items on a cartridge by its id.
     */
    @Autowired
    private TapeBackupDao tapeBackupDao;

    /**
     * Queried for jobs that depend on savepoints or backup objects; any blocking job it reports
     * stops canEraseCartridge from allowing an erase.
     */
    @Autowired
    private JobService jobService;

    /**
     * Called once at the end of updateExpiredDate with the updated backup object.
     */
    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    /**
     * Validates the id before any lookup, so an invalid id fails with the "common.error.valid.id"
     * key; a lookup that finds nothing then fails through assertNotNull with "common.no.item", so
     * this method never returns null.
     */
    public BackupObject getExistingBo(final Long id) {
        ValidationUtils.assertValidId(id, "common.error.valid.id", "id");

        final BackupObject bo = gr.get(BackupObject.class, id);
        ValidationUtils.assertNotNull(bo, "common.no.item");

        return bo;
    }

    /**
     * The task name is resolved through Lang when the task is queued, and the closure runs under a
     * system account rather than the caller's account.
     */
    private void enqueue(final String taskNameKey, final TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.createSystem(), closure);
    }

    /**
     * Account BO
     */

    public AccountTapeBackupObjectResponse accountBackupObject(final AccountTapeBackupObjectRequest request)
            throws TapeBackupServiceException {
        // An async request is queued and null is returned at once, so its outcome reaches the
        // caller only through request.success or request.failure. A sync request runs on this
        // thread and its response is returned. Any Throwable raised here, including one from
        // queuing itself, is rethrown as TapeBackupServiceException.
        try {
            if (request.isAsync()) {
                enqueue("services.backup.tape.task.bo.create.name", factory -> {
                    // The outer method has already returned by the time this task runs, so its
                    // catch cannot see these errors; they go to request.failure instead, and
                    // success is signalled only after run finishes without throwing.
                    try {
                        accountTapeBackupObjectOperation.run(request);
                        request.success();
                    } catch (final Throwable t) {
                        request.failure(t);
                    }
                });

                return null;
            }

            return accountTapeBackupObjectOperation.run(request);
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Same split as accountBackupObject, but for savepoint accounting under its own task name:
     * async calls return null at once and report only through request.success or request.failure,
     * sync calls return the operation's response.
     */
    public AccountTapeBackupObjectSavepointResponse accountBackupObjectSavepoint(final AccountTapeBackupObjectSavepointRequest request)
            throws TapeBackupServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.backup.tape.task.sp.create.name", factory -> {
                    try {
                        accountTapeBackupSavepointOperation.run(request);
                        request.success();
                    } catch (final Throwable t) {
                        request.failure(t);
                    }
                });

                return null;
            }

            return accountTapeBackupSavepointOperation.run(request);
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Applies the given condition to each backup object that has at least one TapeBackup part on
     * this cartridge, as found by getListBoByTapeCartridge; the lookup uses the instance returned
     * by gr.reattach, not the argument.
     */
    public void updateBackupState(TapeCartridge tapeCartridge, final Hierarchical.CONDITION condition)
            throws TapeBackupServiceException {
        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            backupObjectService.updateState(getListBoByTapeCartridge(tapeCartridge), condition);
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    // Total savepoint consumed size
    @Transactional(readOnly = false)
    public void updateConsumedSize(BackupObject backupObject) throws TapeBackupServiceException {
        // Copies the backup object's total tape savepoint consumed size into its stats; the stats
        // are saved before the backup object itself, both inside one writable transaction.
        try {
            backupObject = gr.reattach(backupObject);
            final BackupObjectStats backupObjectStats = backupObject.getStats();
            backupObjectStats.setConsumed(backupObject.getTotalTapeSavepointConsumedSize());
            gr.save(backupObjectStats);
            gr.save(backupObject);
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Runs a chain of checks and stops at the first one that forbids erasing: overwrite date,
     * status, protection, read-only, cleaning, then job references. Only an ONLINE cartridge that
     * passes every check yields true, and the response also carries the jobs found blocking. Any
     * Throwable is rethrown as TapeBackupServiceException.
     */
    @Transactional(readOnly = true)
    public CheckEraseCartridgeResponse canEraseCartridge(@NN TapeCartridge tapeCartridge, @N DateTime overwritableTape)
            throws TapeBackupServiceException {

        try {
            tapeCartridge = gr.reattach(tapeCartridge);
            boolean canEraseCartridge = false;
            List<Job> blockingJobs = new ArrayList<>();
            // Null from getOverWritable means some fully written savepoint here has no expiration
            // date or none is fully written; otherwise it is the latest expiration among them.
            final DateTime overWritable = getOverWritable(tapeCartridge);
            alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.erase.checking", overWritable, overwritableTape);

            // With a reference date, erasing is refused when the cartridge never becomes
            // overwritable (null) or becomes overwritable at or after that date. Example:
            // overwritable at 10:00 with reference 09:00 is refused, 10:00 with 10:00 is refused,
            // and 10:00 with 11:00 goes on to the status check. A null reference date skips this
            // check entirely.
            if (overwritableTape != null && (overWritable == null || overWritable.getMillis() >= overwritableTape.getMillis())) {
                alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.erase.checking.overwritable.false");
            } else if (TapeCartridge.TAPE_CARTRIDGE_STATUS.ONLINE != tapeCartridge.getStatus() &&
                    TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE != tapeCartridge.getStatus()) {
                // Only ONLINE and OFFLINE cartridges are evaluated further; any other status is
                // logged here and the result stays false.
                alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.erase.checking.skip", tapeCartridge.getStatus());
            } else if (tapeCartridge.getProtectedDate() != null) {
                // Any protected date at all blocks erasing; its value is only logged, never
                // compared.
                alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.erase.checking.is.protected",
                        tapeCartridge.getProtectedDate());
            } else if (tapeCartridge.isReadOnlyCartridge()) {
                alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.erase.checking.is.readonly");
            } else if (tapeCartridge.isCleaningCartridge()) {
                alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.erase.checking.cleaning");
            } else {

                // tapeSpList holds one savepoint per TapeBackup part on this cartridge, so a
                // savepoint with several parts here appears several times.
                final List<BackupObject> tapeBoList = getListBoByTapeCartridge(tapeCartridge);
                final List<Savepoint> tapeSpList = getSavepointsByTapeCartridge(tapeCartridge);

                final List<String> refSpVidList = new ArrayList<>();
                GetDependentJobsResponse response;

                // Check job reference a savepoint on tapeSpList
                response = jobService.getDependentJobs(
                        new GetDependentJobsRequest().setFilter(Job.FILTER_TYPE.SOURCES).setItemList(tapeSpList));
                // Only when no job uses the cartridge's own savepoints as sources does the check
                // widen to the savepoints that getChainFullIncSavepointsAfter returns for each of
                // them; a blocking job from either query stops the erase.
                if (response.getBlockingJobs().isEmpty()) {
                    // Check job reference a incremental savepoint after those tapeSave
                    final List<Savepoint> fullIncList = new ArrayList<>();
                    for (final Savepoint sp : tapeSpList) {
                        fullIncList.addAll(getChainFullIncSavepointsAfter(sp));
                    }
                    response = jobService.getDependentJobs(
                            new GetDependentJobsRequest().setFilter(Job.FILTER_TYPE.SOURCES).setItemList(fullIncList));
                }
                blockingJobs = response.getBlockingJobs();

                if (!blockingJobs.isEmpty()) {
                    // Job vids are built only for the log message; the response carries the Job
                    // objects themselves.
                    final List<String> jobVidList = blockingJobs.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());

                    alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.erase.checking.has.job.ref.rp.a.source",
                            CollectionUtils.toString(jobVidList), CollectionUtils.toString(refSpVidList));

                } else {
                    // Second stage, reached only when no job depends on the savepoints: a backup
                    // object blocks erasing when some job depends on it and every one of its full
                    // savepoints sits on this cartridge, so erasing would remove its last full.
                    // Example: two full savepoints with one here gives 2 != 1 and no block; one
                    // full savepoint that is here gives 1 == 1 and a block. A backup object with
                    // no full savepoint never blocks, since countAllFullSp must be above zero.
                    final List<String> singleFullVidList = new ArrayList<>();
                    for (final BackupObject bo : tapeBoList) {

                        response = jobService.getDependentJobs(GetDependentJobsRequest.create(bo, Job.FILTER_TYPE.ALL));

                        if (!response.getBlockingJobs().isEmpty()) {
                            final long countAllFullSp = bo.getSavepoints().stream()
                                    .filter(sp -> sp.getType() == Savepoint.TYPE.FULL).count();
                            // tapeSpList only holds savepoints with a non-null
                            // backupObjectSavepointId, so this unboxing cannot hit null; comparing
                            // longValue avoids the reference comparison that == on two Long
                            // objects would do.
                            final long countFullSpOnCurrentCartridge = tapeSpList.stream()
                                    .filter(sp -> sp.getBackupObjectSavepointId().longValue() == bo.getId().longValue()
                                            && sp.getType() == Savepoint.TYPE.FULL)
                                    .count();

                            if (countAllFullSp > 0 && countAllFullSp == countFullSpOnCurrentCartridge) {
                                singleFullVidList.add(InventoryTypeService.toVid(bo));
                                blockingJobs.addAll(response.getBlockingJobs());
                            }
                        }
                    }

                    // Even with no blocking job, an OFFLINE cartridge is logged and left not
                    // erasable; only an ONLINE one reaches true.
                    if (!singleFullVidList.isEmpty()) {
                        final List<String> jobVidList = blockingJobs.stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
                        alerter.l7info(Options.prefixedBy(tapeCartridge),
                                "services.tape.cartridge.erase.checking.has.job.ref.last.single.full.rp", CollectionUtils.toString(jobVidList),
                                CollectionUtils.toString(singleFullVidList));
                    } else if (TapeCartridge.TAPE_CARTRIDGE_STATUS.OFFLINE == tapeCartridge.getStatus()) {
                        alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.erase.checking.offline");
                    } else {
                        canEraseCartridge = true;
                    }
                }
            }

            // Logged on every path, including each early refusal, so the log always ends each
            // check with its outcome.
            alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.erase.checking.finished", canEraseCartridge);

            return new CheckEraseCartridgeResponse(canEraseCartridge, blockingJobs);
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * True only when no savepoint on the cartridge is fully written and at least one job targets
     * one of the cartridge's backup objects. With any fully written savepoint the job query is
     * skipped and false is returned. An empty cartridge counts as holding only incomplete
     * savepoints, because noneMatch over an empty stream is true.
     */
    @Transactional(readOnly = true)
    public boolean canEraseFullCartridgeContainOnlyIncompleteSavepoint(final TapeCartridge tapeCartridge)
            throws TapeBackupServiceException, JobServiceException {

        final boolean incompleteSavepoint = containOnlyIncompleteBackup(tapeCartridge);

        List<String> listJobVid = new ArrayList<>(0);
        if (incompleteSavepoint) {

            final List<BackupObject> backupObjects = getListBoByTapeCartridge(tapeCartridge);
            // All the backup objects go into one request, filtered to jobs that use them as
            // TARGETS.
            final GetDependentJobsResponse response = jobService
                    .getDependentJobs(GetDependentJobsRequest.create(InventoryTypeService.toVid(backupObjects), Job.FILTER_TYPE.TARGETS));

            listJobVid = response.getBlockingJobs().stream().map(InventoryTypeService::toVid).collect(Collectors.toList());
        }

        alerter.l7info(Options.prefixedBy(tapeCartridge), "services.tape.cartridge.incomplete.backups.erase.checking", incompleteSavepoint,
                CollectionUtils.toString(listJobVid), tapeCartridge);

        return incompleteSavepoint && !listJobVid.isEmpty();
    }

    @Transactional(readOnly = true)
    public boolean containOnlyIncompleteBackup(final TapeCartridge cartridge) throws TapeBackupServiceException {
        try {
            final List<Savepoint> savepoints = getSavepointsByTapeCartridge(cartridge);

            // isFullySavepoint throws a checked exception that a stream predicate cannot declare,
            // so it is wrapped in RuntimeException here and the outer catch wraps that again as
            // TapeBackupServiceException.
            return savepoints.stream().noneMatch(savepoint -> {
                try {
                    return isFullySavepoint(savepoint);
                } catch (final TapeBackupServiceException e) {
                    throw new RuntimeException(e);
                }
            });

        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Walks the savepoints oldest first and reports the chain as broken at the first one that is
     * not fully written or whose previousUuid differs from the uuid of the one before it; with
     * checkFull the oldest must also be FULL. Example: A (uuid a), B (previous a, uuid b), C
     * (previous x) breaks at C, with a reason naming C and b. The reason is an empty string when
     * nothing is broken.
     */
    public CheckBrokenChainResponse isBrokenChain(final List<Savepoint> savepoints, final boolean checkFull)
            throws TapeBackupServiceException {
        // Sorts the caller's list in place, which the neighbour comparison below depends on; the
        // caller sees the new order afterwards.
        savepoints.sort(Comparator.comparing(Savepoint::getCreated));
        boolean isBroken = false;
        String preSpUuid = null;

        String reason = "";

        // With checkFull false the short circuit never reads get(0), so an empty list returns not
        // broken; with checkFull true an empty list throws IndexOutOfBoundsException from get(0).
        if (!checkFull || Savepoint.TYPE.FULL == savepoints.get(0).getType()) {
            for (final Savepoint sp : savepoints) {
                if (!isFullySavepoint(sp)) {
                    isBroken = true;
                    reason = Lang.get("services.tape.cartridge.bo.check.chain.reason.sp.partials.invalid", sp.toShortString());
                    break;
                }
                // The oldest savepoint has no predecessor in the list, so its previousUuid is
                // never checked.
                if (preSpUuid == null) {
                    // NOP
                } else if (!preSpUuid.equals(sp.getPreviousUuid())) {
                    isBroken = true;
                    reason = Lang.get("services.tape.cartridge.bo.check.chain.reason.pre.sp.invalid", sp.toShortString(), preSpUuid);
                    break;
                }

                preSpUuid = sp.getUuid();

            }
        } else {
            isBroken = true;
            reason = Lang.get("services.tape.cartridge.bo.check.chain.reason.first.sp.invalid");
        }

        return new CheckBrokenChainResponse(isBroken, reason);

    }

    @Transactional(readOnly = true)
    public List<BackupObject> getListBoByTapeCartridge(final TapeCartridge... tapeCartridges) {
        final List<TapeBackup> tapeBackups = getListTapeBackupByTapeCartridges(tapeCartridges);

        // The Set drops repeats when one backup object has several savepoints or parts on the
        // cartridges, so each backup object is loaded once.
        final Set<Long> boIds = tapeBackups.stream().map(tapeBackup -> tapeBackup.getSavepoint().getBackupObjectSavepointId())
                .collect(Collectors.toSet());
        return gr.get(BackupObject.class, boIds);
    }

    @Transactional(readOnly = true)
    public TapeBackupDao.ItemCountOnCartridge getItemCountOnCartridge(final TapeCartridge tapeCartridge) {
        return tapeBackupDao.getItemCountOnCartridge(tapeCartridge.getId());
    }

    /**
     * Same id collection as getListBoByTapeCartridge, but it drops null ids and builds
     * BACKUP_OBJECT vid strings without loading any backup object; the order follows the Set and
     * is not sorted.
     */
    @Transactional(readOnly = true)
    public List<String> getListBoVidsByTapeCartridge(final TapeCartridge... tapeCartridges) {
        final List<TapeBackup> tapeBackups = getListTapeBackupByTapeCartridges(tapeCartridges);

        final Set<Long> boIds = tapeBackups.stream().map(tapeBackup -> tapeBackup.getSavepoint().getBackupObjectSavepointId())
                .collect(Collectors.toSet());

        return boIds.stream().filter(Objects::nonNull)
                .map(idi -> InventoryTypeService.toVid(ResourceConstants.TYPE.BACKUP_OBJECT, idi)).collect(Collectors.toList());
    }

    /**
     * Orders the TapeBackup parts of one savepoint along the cartridge chain. A single part is
     * returned as is. Otherwise the first part in list order that is a full part or a last partial
     * decides the mode, and it is removed from the list returned by getTapeBackups, which is also
     * the list returned in the fallback cases.
     */
    @Transactional(readOnly = true)
    public List<TapeBackup> getSortedTapeBackupWithChain(Savepoint savepoint, final boolean reverse, final boolean strictChain) {
        savepoint = gr.reattach(savepoint);
        final List<TapeBackup> tapeBackups = savepoint.getTapeBackups();
        final List<TapeBackup> sortedTapeBackups = new ArrayList<>(tapeBackups.size());

        if (tapeBackups.size() == 1) {
            return tapeBackups;
        }

        // 1. Search for fully backup (PART.FULL)
        // 2. Search for the last (PART.LAST)
        // 3. If 1 or 2 are null, return tapeBackups

        TapeBackup fullySp = null;
        TapeBackup lastPartial = null;

        // The loop stops at the first match of either kind, so if a full part and a last partial
        // both exist, whichever comes first in list order wins and the other stays in the list.
        for (final Iterator<TapeBackup> iterator = tapeBackups.iterator(); iterator.hasNext();) {
            final TapeBackup tapeBackup = iterator.next();
            if (tapeBackup.isFullyPart()) {
                fullySp = tapeBackup;
                iterator.remove();
                break;
            } else if (tapeBackup.isLastPartial()) {
                lastPartial = tapeBackup;
                iterator.remove();
                break;
            }
        }

        // 1. Search for fully backup (PART.FULL)
        if (fullySp != null) {
            // A full part goes first; without strictChain the remaining parts follow in their
            // current order, with strictChain only the full part is returned.
            sortedTapeBackups.add(fullySp);
            if (!strictChain) {
                sortedTapeBackups.addAll(tapeBackups);
            }

            return sortedTapeBackups;
        }

        if (lastPartial != null) {
            // count is the number of parts before the removal above, so sortedTapeBackups reaches
            // it only when every part was linked into the chain.
            final int count = tapeBackups.size() + 1;
            sortedTapeBackups.add(lastPartial);

            // Each pass finds the part whose cartridge uuid equals the current cartridge's
            // previousUuid, so the chain is built backwards from the last cartridge. Example:
            // parts on cartridges A, B, C, where C is the last partial, C points back to B and B
            // to A, give C, B, A; count is 3, so the chain is complete.
            while (!tapeBackups.isEmpty()) {
                TapeBackup prevTapeBackup = null;
                for (final Iterator<TapeBackup> iterator = tapeBackups.iterator(); iterator.hasNext();) {

                    final TapeBackup tapeBackup = iterator.next();
                    if (tapeBackup.getTapeCartridge().getUuid().equals(lastPartial.getTapeCartridge().getPreviousUuid())) {
                        prevTapeBackup = tapeBackup;
                        sortedTapeBackups.add(prevTapeBackup);
                        lastPartial = prevTapeBackup;
                        iterator.remove();
                        break;
                    }
                }

                // No part points to the current cartridge's predecessor, so walking stops and the
                // remaining parts stay unlinked.
                if (prevTapeBackup == null) {
                    break; // chain is broken
                }
            }

            // A complete chain is reversed on request so it runs first to last; a broken one keeps
            // its last-to-first order and, unless strictChain is set, the unlinked parts are
            // appended after it.
            if (sortedTapeBackups.size() == count) {
                if (reverse) {
                    Collections.reverse(sortedTapeBackups);
                }
            } else if (!strictChain) {
                sortedTapeBackups.addAll(tapeBackups);
            }

            return sortedTapeBackups;
        }

        // Neither a full part nor a last partial was found, so nothing was removed and the parts
        // come back in their original order.
        return tapeBackups;

    }

    @Transactional(readOnly = true)
    public List<TapeBackup> getListTapeBackupByTapeCartridges(final TapeCartridge... tapeCartridges) {
        return gr.getMultipleByAttribute(TapeBackup.class, null, "tapeCartridge", tapeCartridges);
    }

    @Transactional(readOnly = true)
    public List<TapeBackup> getListTapeBackup(final TapeCartridge tapeCartridge, final Savepoint savepoint) {
        return gr.getMultipleByAttribute(TapeBackup.class, null, "tapeCartridge", tapeCartridge, "savepoint", savepoint);
    }

    /**
     * Get completed and incomplete savepoints
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getSavepointsByTapeCartridge(final TapeCartridge tapeCartridge) throws TapeBackupServiceException {
        // Returns the savepoint of each part on the cartridge, dropping savepoints with no backup
        // object id; there is no dedupe, so a savepoint with several parts here appears once per
        // part.
        try {
            final List<TapeBackup> tapeBackups = gr.getMultipleByAttribute(TapeBackup.class, Restriction.withAlias("savepoint"),
                    "tapeCartridge", tapeCartridge);

            return tapeBackups.stream().filter(tapeBackup -> tapeBackup.getSavepoint().getBackupObjectSavepointId() != null)
                    .map(TapeBackup::getSavepoint).collect(Collectors.toList());
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public int countTapeBackup(final TapeCartridge tapeCartridge) throws TapeBackupServiceException {
        try {
            return gr.getInstanceCount(TapeBackup.class, null, "tapeCartridge", tapeCartridge);
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * @return A list of completed savepoints (fullySavepoint)
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getCompletedSavepoints(BackupObject bo) throws TapeBackupServiceException {
        // Keeps the savepoints for which isFullySavepoint is true, in the order getSavepoints
        // returns them; each test goes through isFullySavepoint separately.
        try {
            bo = gr.reattach(bo);
            final List<Savepoint> completedSavepoints = new ArrayList<>(bo.getSavepoints().size());

            for (final Savepoint sp : bo.getSavepoints()) {
                if (isFullySavepoint(sp)) {
                    completedSavepoints.add(sp);
                }
            }

            return completedSavepoints;
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Savepoint> getChainFullIncSavepoints(Savepoint savepoint) throws TapeBackupServiceException {
        // A FULL savepoint is its own chain. For any other, the backup object's savepoint list is
        // scanned from its end: savepoints created at or before the given one are kept if fully
        // written, and the scan stops at the first FULL met among them. The result is re-sorted
        // oldest first.
        try {
            savepoint = gr.reattach(savepoint);

            if (savepoint.getType() == Savepoint.TYPE.FULL) {
                final List<Savepoint> chainFullInc = new ArrayList<>(1);
                chainFullInc.add(savepoint);
                return chainFullInc;
            }

            final BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            final List<Savepoint> savepoints = bo.getSavepoints();

            if (savepoints == null || savepoints.isEmpty()) {
                return Collections.emptyList();
            }

            final List<Savepoint> chainFullInc = new ArrayList<>(5);

            // Example with list F1, I1, I2, I3 and I2 given, all fully written: I3 is newer and
            // skipped, then I2, I1 and F1 are kept and F1 ends the scan, giving F1, I1, I2. A
            // savepoint that is not fully written, the given one included, is left out and the
            // scan goes on past it.
            for (int i = savepoints.size() - 1; i >= 0; i--) {
                final Savepoint sp = savepoints.get(i);
                if (sp.getCreated().getMillis() <= savepoint.getCreated().getMillis()) {

                    if (isFullySavepoint(sp)) {
                        chainFullInc.add(sp);
                    }

                    if (Savepoint.TYPE.FULL == sp.getType()) {
                        break;
                    }
                }
            }

            return chainFullInc.stream().sorted(Comparator.comparing(Savepoint::getCreated)).collect(Collectors.toList());
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<Savepoint> getAllChainFullIncSavepoints(final Savepoint savepoint) throws TapeBackupServiceException {
        try {
            final List<Savepoint> chainFullInc = new ArrayList<>(1);
            final BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());

            final List<Savepoint> savepoints = bo.getSavepoints();
            // Sorts the list returned by getSavepoints in place; the backwards scan relies on this
            // order so that the first FULL it meets is the newest one at or before the given
            // savepoint.
            savepoints.sort(Comparator.comparing(Savepoint::getCreated));

            Savepoint firstFullSp = null;

            if (Savepoint.TYPE.FULL != savepoint.getType()) {
                for (int i = savepoints.size() - 1; i >= 0; i--) {
                    final Savepoint sp = savepoints.get(i);
                    if (sp.getCreated().getMillis() <= savepoint.getCreated().getMillis()) {

                        if (Savepoint.TYPE.FULL == sp.getType()) {
                            firstFullSp = sp;
                            chainFullInc.add(firstFullSp);
                            break;
                        }
                    }
                }
            } else {
                firstFullSp = savepoint;
                chainFullInc.add(firstFullSp);
            }

            if (firstFullSp == null) {
                return Collections.emptyList();
            }

            // Example with sorted F1, I1, I2, F2 and I1 given: F1 is the chain's full savepoint,
            // then I1 and I2 are added and F2 ends the loop, giving F1, I1, I2.
            for (final Savepoint sp : savepoints) {
                if (sp.getCreated().getMillis() <= firstFullSp.getCreated().getMillis()) {
                    continue;
                } else if (Savepoint.TYPE.FULL == sp.getType()) {
                    break;
                } else if (isFullySavepoint(sp)) {
                    chainFullInc.add(sp);
                }
            }

            return chainFullInc.stream().sorted(Comparator.comparing(Savepoint::getCreated)).collect(Collectors.toList());
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Returns a pair of inaccessible (first) and corrupted (second). Flags already set on the
     * TapeBackup are returned at once. Otherwise the savepoint is checked in a fixed order and at
     * most one flag is set: not found; an incremental whose previous uuid is in the inaccessible
     * set; the savepoint's own corruption; an incremental whose previous savepoint cannot be found
     * or whose uuid is in the corrupted set. Both sets are only read here.
     */
    public Pair<Boolean, Boolean> isInaccessibleOrCorruptedSavepoint(final TapeBackup tapeBackup,
            final Set<String> inaccessibleSavepointUuidMap, final Set<String> corruptedSavepointUuidMap)
            throws TapeBackupServiceException {

        try {
            boolean isInaccessibleSavepoint = tapeBackup.isInaccessible();
            boolean corruptedSp = tapeBackup.isCorrupted();

            if (corruptedSp || isInaccessibleSavepoint) {
                return new ImmutablePair<>(isInaccessibleSavepoint, corruptedSp);
            }

            final Savepoint sp = tapeBackup.getSavepoint();

            // A non-incremental savepoint is never flagged through its previous uuid; only its own
            // not-found and corrupted states count.
            final boolean isIncremental = sp.getType().equals(Savepoint.TYPE.INCREMENTAL);

            // Savepoint not found or not accessible
            if (sp.isNotFound()) {
                isInaccessibleSavepoint = true;
                // The previous is not accessible
            } else if (isIncremental && sp.getPreviousUuid() != null && inaccessibleSavepointUuidMap.contains(sp.getPreviousUuid())) {
                isInaccessibleSavepoint = true;
                // Invalid backup
            } else if (sp.isCorrupted()) {
                corruptedSp = true;
                // The previous is Corrupted
            } else if (isIncremental && sp.getPreviousUuid() != null) {
                // A previous uuid that matches no stored savepoint is treated as corruption, not
                // inaccessibility.
                final Savepoint preSavepoint = gr.getSingleByAttribute(Savepoint.class, null, "uuid", sp.getPreviousUuid());
                if (preSavepoint == null) {
                    corruptedSp = true;
                } else {
                    if (corruptedSavepointUuidMap.contains(sp.getPreviousUuid())) {
                        corruptedSp = true;
                    }
                }
            }

            return new ImmutablePair<>(isInaccessibleSavepoint, corruptedSp);
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Get all the FULL and INC savepoints after 'savepoint' (exclude INC before savepoint)
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getChainFullIncSavepointsAfter(Savepoint savepoint) throws TapeBackupServiceException {
        // Scans the backup object's savepoint list from its end and keeps fully written savepoints
        // created at or after the given one, stopping at the first FULL met in that range. Older
        // savepoints are skipped rather than ending the scan. The result is re-sorted oldest
        // first.
        try {
            savepoint = gr.reattach(savepoint);
            final BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
            final List<Savepoint> savepoints = bo.getSavepoints();

            if (savepoints == null || savepoints.isEmpty()) {
                return Collections.emptyList();
            }

            final List<Savepoint> chainFullInc = new ArrayList<>(5);

            for (int i = savepoints.size() - 1; i >= 0; i--) {
                final Savepoint sp = savepoints.get(i);

                // Example with list F1, I1, I2, F2, I3 and I1 given, all fully written: I3 is
                // kept, then F2 is kept and ends the scan, so the result is F2, I3. With I3 given,
                // F2 and all older savepoints are skipped, so the result is I3 alone.
                if (sp.getCreated().getMillis() >= savepoint.getCreated().getMillis()) {

                    if (isFullySavepoint(sp)) {
                        chainFullInc.add(sp);
                    }

                    if (Savepoint.TYPE.FULL == sp.getType()) {
                        break;
                    }

                }
            }

            return chainFullInc.stream().sorted(Comparator.comparing(Savepoint::getCreated)).collect(Collectors.toList());

        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }

    }

    @Transactional(readOnly = true)
    public List<Savepoint> getAllChainFullIncSavepoints(final TapeCartridge cartridge) throws TapeBackupServiceException {
        // Chains are concatenated without dedupe, so savepoints on this cartridge that share a
        // chain each contribute that chain again.
        final List<Savepoint> tapeSpList = getSavepointsByTapeCartridge(cartridge);
        final List<Savepoint> savepoints = new ArrayList<>();

        for (final Savepoint savepoint : tapeSpList) {
            savepoints.addAll(getAllChainFullIncSavepoints(savepoint));
        }

        return savepoints;
    }

    @Transactional(readOnly = true)
    public Set<DateTime> getSetChainFullIncDateTime(final List<Savepoint> savepoints) throws TapeBackupServiceException {
        try {
            // The Set drops creation times repeated across overlapping chains. Joda DateTime
            // equality compares the chronology as well as the instant, so equal instants in
            // different zones stay separate entries.
            final Set<DateTime> spSet = new HashSet<>();
            for (final Savepoint savepoint : savepoints) {
                spSet.addAll(getAllChainFullIncSavepoints(savepoint).stream().map(Savepoint::getCreated).collect(Collectors.toList()));
            }

            return spSet;
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Get parent Savepoints of an incremental Savepoint in the chain (given a Savepoint, exclude itself)
     */
    @Transactional(readOnly = true)
    public List<Savepoint> getParentSavepoints(final Savepoint incrementalSp) throws TapeBackupServiceException {
        try {
            // Removes the entries whose creation time equals the given savepoint's, so a different
            // savepoint created in the same millisecond is dropped too; for a FULL savepoint the
            // chain holds only itself, so the result is empty.
            return getChainFullIncSavepoints(incrementalSp).stream()
                    .filter(sp -> incrementalSp.getCreated().getMillis() != sp.getCreated().getMillis()).collect(Collectors.toList());
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Get number of Savepoint for list of BO
     */
    public int getSavepointCount(final Long[] backupObjectIds) throws TapeBackupServiceException {
        try {
            return gr.getInstanceCount(Savepoint.class, null, "backupObjectSavepointId", backupObjectIds);
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public DateTime getLatestSavepoint(final Long[] backupObjectIds) throws TapeBackupServiceException {
        try {
            // The restriction asks for savepoints ordered by created, descending, capped at one,
            // so the first element is taken as the newest; an empty result gives null.
            final List<Savepoint> savepoints = gr.getMultipleByAttribute(Savepoint.class, Restriction.desc("created").max(1),
                    "backupObjectSavepointId", backupObjectIds);
            return (savepoints.isEmpty()) ? null : savepoints.get(0).getCreated();
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public DateTime getOverWritable(final TapeCartridge tapeCartridge) throws TapeBackupServiceException {
        try {
            // Only fully written savepoints count; partly written ones play no part in the
            // overwrite date.
            final List<Savepoint> savepoints = getSavepointsByTapeCartridge(tapeCartridge).stream().filter(savepoint -> {
                try {
                    return isFullySavepoint(savepoint);
                } catch (final TapeBackupServiceException e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.toList());

            // Checked before taking the maximum: a single missing expiration date means the
            // cartridge is never overwritable, and it also keeps null out of the comparator below,
            // which would throw on it.
            final boolean canNotOverWritable = savepoints.stream().anyMatch(sp -> sp.getExpirationDate() == null);

            if (canNotOverWritable) {
                return null;
            }

            // Example: fully written savepoints expiring on day 3 and day 7 give day 7. With no
            // fully written savepoint the max is empty and null is returned, the same value as
            // never overwritable.
            final Savepoint sp = savepoints.stream().max(Comparator.comparing(Savepoint::getExpirationDate)).orElse(null);
            final DateTime expired = (sp != null) ? sp.getExpirationDate() : null;

            return expired;
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public List<String> getListBoVidsByTapeDevice(final TapeDevice tapeDevice) throws TapeBackupServiceException {
        try {
            // All the device's cartridges go into one call, so a backup object spread over several
            // of them appears once.
            final List<TapeCartridge> tapeCartridges = gr.getMultipleByAttribute(TapeCartridge.class, null, "device", tapeDevice);
            return getListBoVidsByTapeCartridge(tapeCartridges.toArray(new TapeCartridge[] {}));
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }

    }

    /**
     * Rewrites the savepoints' expiration dates in one transaction that rolls back on any
     * Throwable, then hands the result to updateOverWritableByBo. With keepForever every savepoint
     * loses its date and becomes KEEP_FOREVER. Otherwise three passes run: force expiredDate onto
     * savepointsToRemove, apply expiredMap and neverExpiredList by creation time, then derive each
     * FULL savepoint's date from its chain. A null targetBo returns before anything is changed.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateExpiredDate(final BackupObject targetBo, final DateTime expiredDate,
            final List<Savepoint> savepointsToRemove, final Map<DateTime, DateTime> expiredMap, final Set<DateTime> neverExpiredList,
            final boolean keepForever) throws TapeBackupServiceException {

        try {
            if (targetBo == null) {
                return;
            }

            BackupObject bo = gr.reattach(targetBo);

            if (keepForever) {
                final List<Savepoint> savepoints = bo.getSavepoints();
                for (final Savepoint sp : savepoints) {
                    sp.setExpirationDate(null);
                    sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
                }

                gr.save(savepoints);

                // Read again after the save, so updateOverWritableByBo gets the instance returned
                // after the new dates were written.
                bo = gr.reattach(targetBo);

            } else {

                // Force expired date to Savepoints
                final Set<DateTime> savepointsToRemoveDate = new HashSet<>(savepointsToRemove.size());

                // savepointsToRemove must not be null, because its size is read above, and
                // expiredDate must not be null whenever it has entries, because its millis are
                // read for each one.
                if (!savepointsToRemove.isEmpty()) {
                    final List<Savepoint> expiredToday = new ArrayList<>();

                    savepointsToRemove.forEach(sp -> {
                        // Savepoints that no longer exist are skipped. When isExpiredSp is true
                        // for expiredDate the savepoint keeps its own date and its creation time
                        // is not recorded, so the never-expire pass below may still clear it;
                        // every existing one is saved either way.
                        if (gr.exists(Savepoint.class, sp.getId())) {
                            final Savepoint localSp = gr.reattach(sp);

                            // If the savepoint is not already got expired date
                            if (!localSp.isExpiredSp(expiredDate.getMillis())) {
                                localSp.setExpirationDate(expiredDate);
                                // Recorded so that the never-expire pass below cannot clear a date
                                // that was just forced here.
                                savepointsToRemoveDate.add(localSp.getCreated());
                            }

                            expiredToday.add(localSp);
                        }

                    });

                    gr.save(expiredToday);

                    bo = gr.reattach(targetBo);
                }

                List<Savepoint> savepoints = bo.getSavepoints();

                final List<Savepoint> futureExpiredSavepoints = new ArrayList<>(0);
                final List<Savepoint> neverExpiredSavepoints = new ArrayList<>(0);

                for (final Savepoint sp : savepoints) {
                    // expiredMap wins over neverExpiredList for the same creation time. Lookups
                    // use Joda DateTime equality, which needs the same instant and chronology, so
                    // keys must match the savepoints' creation times exactly, not just the same
                    // moment.
                    if (expiredMap.containsKey(sp.getCreated())) {
                        sp.setExpirationDate(expiredMap.get(sp.getCreated()));
                        futureExpiredSavepoints.add(sp);
                    } else if (neverExpiredList.contains(sp.getCreated())) {
                        if (!savepointsToRemoveDate.contains(sp.getCreated())) {
                            sp.setExpirationDate(null);
                            neverExpiredSavepoints.add(sp);
                        }
                    }
                }

                if (!futureExpiredSavepoints.isEmpty()) {
                    gr.save(futureExpiredSavepoints);
                }

                if (!neverExpiredSavepoints.isEmpty()) {
                    gr.save(neverExpiredSavepoints);
                }

                // Read from the list as it stood before the reload below; if any savepoint is
                // KEEP_FOREVER, every FULL savepoint in the next pass is made KEEP_FOREVER with no
                // expiration date.
                final boolean hasKeepForever = savepoints.stream()
                        .anyMatch(sp -> sp.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.KEEP_FOREVER);

                // Predict the expired date for each full savepoint from its chain
                bo = gr.reattach(targetBo);
                savepoints = bo.getSavepoints();
                if (!savepoints.isEmpty()) {

                    // The chain calculation needs savepoints oldest first, so a sorted copy is
                    // used and the reloaded list itself keeps its order.
                    final List<Savepoint> acsSpList = savepoints.stream().sorted(Comparator.comparing(Savepoint::getCreated))
                            .collect(Collectors.toList());

                    final List<Savepoint> expiredFullSavepoints = new ArrayList<>(0);
                    for (final Savepoint sp : acsSpList) {

                        if (Savepoint.TYPE.FULL == sp.getType()) {
                            if (hasKeepForever) {
                                sp.setExpirationDate(null);
                                sp.setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER);
                            } else {
                                // The full savepoint takes the latest expiration within its own
                                // chain, or none when the newest member of that chain has none.
                                sp.setExpirationDate(getExpiredDateForFullBackupInChain(sp, acsSpList));
                            }

                            expiredFullSavepoints.add(sp);
                        }
                    }

                    // Only FULL savepoints are saved in this pass; incrementals keep the dates set
                    // by the earlier passes.
                    gr.save(expiredFullSavepoints);
                }
            }

            // Reached from both branches with the most recently reattached bo.
            tapeCartridgeService.updateOverWritableByBo(bo);
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }

    }

    /**
     * Corruption is checked before accessibility, so a backup object with both problems reports
     * only the corruption reason; null means neither check found anything, which is always the
     * result for a backup object that has a repository.
     */
    public String getBrokenSavepointReason(BackupObject bo) throws TapeBackupServiceException {
        String reasonText = null;
        // Check to see if there is any corrupted Savepoint
        reasonText = getFirstCorruptedSavepointReason(bo);

        // Check if savepoints are inaccessible
        if (reasonText == null) {
            reasonText = getInaccessibleSavepointReason(bo);
        }

        return reasonText;
    }

    /**
     * Skips backup objects with a repository. Otherwise it sorts the savepoint list in place
     * oldest first and returns the first problem found: a corrupted savepoint, one not fully
     * written, or an incremental whose previousUuid differs from the uuid before it. A FULL
     * savepoint is never checked against its predecessor.
     */
    private String getFirstCorruptedSavepointReason(BackupObject bo) throws TapeBackupServiceException {
        bo = gr.reattach(bo);
        // Check condition :
        // 1. Not disposal BO
        if (bo.getRepository() != null) {
            return null;
        }

        final List<Savepoint> savepoints = bo.getSavepoints();
        savepoints.sort(Comparator.comparing(Savepoint::getCreated));

        String preSpUuid = null;
        for (final Savepoint sp : savepoints) {

            if (sp.isCorrupted()) {
                return Lang.get("services.tape.bo.has.corrupted.sp.reason");
            }

            if (!isFullySavepoint(sp)) {
                return Lang.get("services.tape.bo.has.corrupted.reason.sp.not.fullySavepoint");
            }

            // previous sp not found
            if (sp.getType() == Savepoint.TYPE.INCREMENTAL && preSpUuid != null && !preSpUuid.equals(sp.getPreviousUuid())) {
                return Lang.get("services.tape.bo.has.corrupted.reason.sp.previous.sp");
            }

            // Updated for every savepoint, FULL or not, so an incremental right after a FULL must
            // point at that FULL's uuid.
            preSpUuid = sp.getUuid();
        }

        return null;

    }

    /**
     * Returns the first of two reasons met in list order: a savepoint that is not accessible, or
     * one with a part on a cartridge that is not accessible; with a repository it returns null.
     */
    private String getInaccessibleSavepointReason(BackupObject bo) {

        bo = gr.reattach(bo);
        // Check condition :
        // 1. Not disposal BO
        if (bo.getRepository() != null) {
            return null;
        }

        for (final Savepoint sp : bo.getSavepoints()) {
            if (!sp.isAccessible()) {
                return Lang.get("services.tape.bo.has.not.accessible.sp.reason");
            }

            if (sp.getTapeBackups().stream().anyMatch(tb -> !tb.getTapeCartridge().isAccessible())) {
                return Lang.get("services.tape.bo.has.not.accessible.sp.reason.inaccessible.cartridge");
            }
        }

        return null;
    }

    /**
     * True when at least one FULL savepoint is fully written; a backup object with a repository
     * counts as complete without any check, and an empty savepoint list gives false. The checked
     * exception from isFullySavepoint leaves the lambda as RuntimeException and is not rewrapped
     * here.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public boolean hasCompleteSavepoint(BackupObject bo) throws TapeBackupServiceException {
        bo = gr.reattach(bo);
        // 1. not disposal BO
        if (bo.getRepository() != null) {
            return true;
        }

        return bo.getSavepoints().stream().anyMatch(sp -> {
            try {
                return sp.getType() == Savepoint.TYPE.FULL && isFullySavepoint(sp);
            } catch (final TapeBackupServiceException e) {
                throw new RuntimeException(e);
            }
        });

    }

    /**
     * Expects savepoints sorted oldest first. The chain is rootFullSp plus each later savepoint up
     * to the next FULL. Example: root expiring day 10 with incrementals expiring day 12 and day 11
     * gives day 12, since the newest member (day 11) has a date. If the root has no later members,
     * its own current date is both the newest and the latest.
     */
    private DateTime getExpiredDateForFullBackupInChain(final Savepoint rootFullSp, final List<Savepoint> savepoints) {
        final List<Savepoint> fullChainSavepoints = new ArrayList<>();

        fullChainSavepoints.add(rootFullSp);

        for (final Savepoint sp : savepoints) {
            if (sp.getCreated().getMillis() <= rootFullSp.getCreated().getMillis()) {
                continue;
            }

            if (Savepoint.TYPE.FULL == sp.getType()) {
                break;
            }

            fullChainSavepoints.add(sp);
        }

        // A newest member with no expiration date keeps the whole chain, so the full savepoint
        // gets no date either.
        if (fullChainSavepoints.get(fullChainSavepoints.size() - 1).getExpirationDate() == null) {
            return null;
        }

        final Savepoint longest = fullChainSavepoints.stream().filter(sp -> sp.getExpirationDate() != null)
                .max(Comparator.comparing(Savepoint::getExpirationDate)).orElse(null);

        if (longest != null) {
            return longest.getExpirationDate();
        }

        return null;
    }

    public void updateTapeBackupStateInTapeCartridge(final TapeCartridge tapeCartridge, final Savepoint.CHECK_STATE state)
            throws TapeBackupServiceException {

        try {
            // The lookup and every save happen inside the one closure passed to gr.write, and each
            // part is reattached before its state is set and saved.
            gr.write(() -> {
                final TapeCartridge localTape = gr.reattach(tapeCartridge);

                final List<TapeBackup> tapeBackups = gr.getMultipleByAttribute(TapeBackup.class, Restriction.withAlias("savepoint"),
                        "tapeCartridge", localTape);

                for (TapeBackup tb : tapeBackups) {
                    tb = gr.reattach(tb);
                    tb.setCheckState(state);
                    gr.save(tb);
                }
            });

        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public boolean containOnlyUnknownSavepoint(BackupObject bo) throws TapeBackupServiceException {
        try {
            bo = gr.reattach(bo);
            final List<Savepoint> savepoints = bo.getSavepoints();

            return !hasCompleteSavepoint(bo) && savepoints.stream().allMatch(s -> s.getType().equals(Savepoint.TYPE.UNKNOWN));
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Check if a given part is the first part (of snap) of a tape backup
     *
     * @param tapeBackup the part to check
     * @throws TapeBackupServiceException
     */
    public boolean isFirstTapeBackup(final TapeBackup tapeBackup) throws TapeBackupServiceException {
        // A part counts as first when its cartridge has no previousUuid or, failing that, when
        // that cartridge holds more than one TapeBackup. Example: a cartridge with a previousUuid
        // and one part gives false; the same cartridge with three parts gives true.
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final TapeBackup localTapeBackup = gr.reattach(tapeBackup);
                    boolean isFirstPart = StringUtils.isEmpty(localTapeBackup.getTapeCartridge().getPreviousUuid());

                    if (!isFirstPart) {
                        isFirstPart = countTapeBackup(localTapeBackup.getTapeCartridge()) > 1;
                    }

                    return (T) Boolean.valueOf(isFirstPart);
                }
            });
        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    public boolean isFullySavepoint(final Savepoint savepoint) throws TapeBackupServiceException {
        try {
            // Decides whether a savepoint is completely written to tape. UNKNOWN savepoints and
            // those with no parts never are. One with a fully tape backup always is. Otherwise the
            // linked parts decide: a single part must be a full part, and several parts need a
            // first part that passes isFirstTapeBackup and a last part that is the last partial.
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    final Savepoint localSp = gr.reattach(savepoint);
                    boolean isFully = false;

                    if (Savepoint.TYPE.UNKNOWN == localSp.getType() || localSp.getTapeBackups() == null
                            || localSp.getTapeBackups().isEmpty()) {
                        isFully = false;
                    } else if (localSp.getFullyTapeBackup() != null) {
                        isFully = true;
                    } else {

                        final LinkedList<TapeBackup> linkedList = localSp.getLinkedTapeBackups();
                        if (linkedList == null || linkedList.isEmpty()) {
                            isFully = false;
                        } else if (linkedList.size() == 1) {
                            isFully = linkedList.getFirst().isFullyPart();
                        } else {
                            // Only the two ends of the linked list are checked; the parts between
                            // them are not inspected here.
                            isFully = isFirstTapeBackup(linkedList.getFirst()) && linkedList.getLast().isLastPartial();
                        }
                    }

                    return (T) Boolean.valueOf(isFully);
                }
            });

        } catch (final Throwable t) {
            throw new TapeBackupServiceException(t);
        }
    }

    /**
     * Returns the name of the first part of the first savepoint as a one-element list. An empty
     * list comes back when there are no savepoints or when any step fails, for example a null bo
     * or a first savepoint with no parts; failures go to the alerter's error log instead of being
     * thrown.
     */
    public List<String> getStorageNames(final BackupObject bo) {
        try {
            final List<Savepoint> savepoints = bo.getSavepoints();

            if (CollectionUtils.isNotNullAndNotEmpty(savepoints)) {
                final String name = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        final Savepoint firstSavepoint = gr.reattach(savepoints.get(0));
                        return (T) firstSavepoint.getTapeBackups().get(0).getName();
                    }
                });

                return CollectionUtils.arl(name);
            }
        } catch (final Throwable t) {
            alerter.error(t);
        }

        return Collections.emptyList();
    }
}
