/*
 * Removes savepoints whose removal state is REMOVED by passing them back to the integration that
 * handles their backup object. The savepoint query and grouping run through the resolver's
 * readAndReturn, which yields a map from getBackupObjectSavepointId values to their savepoints.
 * The map keys then drive a query for backup objects that have a repository. Each backup object is
 * handed to the SavepointProcessingIntegration chosen by its hypervisor type, with
 * REMOVE_PENDING_REMOVAL. A lock held in a TenantLocal lets only one run proceed at a time per
 * lock, and failures are logged rather than thrown.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class KillNonDestroyedSavepointsOperation {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private SavepointDao savepointDao;

    /**
     * The lock is built lazily by initialValue on the first get, so runs that receive the same
     * lock from this TenantLocal exclude each other.
     */
    private final TenantLocal<ReentrantLock> REMOVAL_NON_DESTROYED_SAVEPOINTS_CLEANUP_LOCK = new TenantLocal<ReentrantLock>() {
        @Override
        protected ReentrantLock initialValue() {
            return new ReentrantLock();
        }
    };

    public void run() {
        alerter.l7info("services.savepoint.nondestroyed.remove.process.starts");
        ReentrantLock lock = REMOVAL_NON_DESTROYED_SAVEPOINTS_CLEANUP_LOCK.get();
        // tryLock does not wait: a run that finds the lock held logs busy and returns, so
        // overlapping triggers are skipped rather than queued.
        if (!lock.tryLock()) {
            alerter.l7info("services.savepoint.nondestroyed.remove.process.busy");
            return;
        }
        // The finally block is entered only after tryLock succeeded, which keeps each unlock
        // paired with a held lock; every Throwable is logged here instead of reaching the caller.
        try {
            removeNonDestroyedSavepoints();
        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            alerter.l7info("services.savepoint.nondestroyed.remove.process.finished");
            lock.unlock();
        }
    }

    /**
     * The removal map is read first, then its keys select the backup objects, and only savepoints
     * grouped under a loaded backup object are processed.
     */
    protected void removeNonDestroyedSavepoints() throws Exception {
        // GetRemoval map
        Map<Long, List<Savepoint>> savepointMap = prepareMapSavepointRemoval();
        if (savepointMap == null || savepointMap.isEmpty()) {
            return;
        }
        List<Long> boIdList = new ArrayList<>(savepointMap.keySet());

        // GetBO
        List<BackupObject> backupObjects = getBackupObjects(boIdList);

        // Grouped ids with no matching backup object, for example ones without a repository, are
        // never processed, and an empty result ends the run.
        if (CollectionUtils.isNullOrEmpty(backupObjects)) {
            return;
        }
        alerter.l7info("services.savepoint.nondestroyed.remove.process.bo.list", CollectionUtils.toString(backupObjects));
        // Start removal progress
        alerter.l7info("services.savepoint.nondestroyed.remove.process.start", backupObjects.size());
        for (BackupObject target : backupObjects) {
            // Backup objects were selected by the map's keys, so this lookup returns the list
            // grouped under the same id.
            List<Savepoint> sps = savepointMap.get(target.getId());
            try {
                alerter.l7info(Options.prefixedBy(target),
                        "services.savepoint.nondestroyed.remove.process.bo.start",
                        CollectionUtils.toString(sps.stream()
                                .map(Savepoint::toString2)
                                .collect(Collectors.toList())));
                // A cast failure or a missing integration for the hypervisor type throws here; the
                // catch below logs it for this backup object only, and the loop moves on to the
                // next one.
                SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(((HypervisorTypeAware) target).getHvType());
                Collection<String> removedSavepointList = integration.removeSavepoints(target, sps, BackupObject.REMOVE_ACTION.REMOVE_PENDING_REMOVAL);
                // A null or empty result counts as nothing removed, and the candidate savepoints
                // are logged instead.
                if (CollectionUtils.isNotNullAndNotEmpty(removedSavepointList)) {
                    alerter.l7info(Options.prefixedBy(target),
                            "services.savepoint.nondestroyed.remove.process.bo.removed",
                            CollectionUtils.toString(removedSavepointList));
                } else {
                    alerter.l7info(Options.prefixedBy(target),
                            "services.savepoint.nondestroyed.remove.process.bo.not.removed",
                            CollectionUtils.toString(sps.stream()
                                    .map(Savepoint::toString2)
                                    .collect(Collectors.toList())));
                }
            } catch (Throwable t) {
                alerter.l7info(Options.prefixedBy(target),
                        "services.savepoint.nondestroyed.remove.process.bo.failed",
                        Utils.getLogDescription(t));
            }
        }
    }

    private Map<Long, List<Savepoint>> prepareMapSavepointRemoval() throws Exception {
        // The closure only calls getRemovalMap, and both unchecked casts rely on it returning this
        // map type.
        return (Map<Long, List<Savepoint>>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                return (T) getRemovalMap();
            }
        });
    }

    protected Map<Long, List<Savepoint>> getRemovalMap() {
        List<Savepoint> nonDestroyedSavepoints = savepointDao.getSavepointsByRemovalState(Savepoint.REMOVAL_STATE.REMOVED);
        if (CollectionUtils.isNullOrEmpty(nonDestroyedSavepoints)) {
            alerter.l7info("services.savepoint.nondestroyed.remove.process.none");
            return Collections.emptyMap();
        }
        alerter.l7info("services.savepoint.nondestroyed.remove.process.sp.list", CollectionUtils.toString(nonDestroyedSavepoints.stream().map(Savepoint::toString2).collect(Collectors.toList())));
        // Savepoints with a null backupObjectSavepointId are dropped here and never removed; ids
        // repeat once per savepoint.
        List<Long> boIdList = nonDestroyedSavepoints.stream()
                .filter(s -> !Objects.isNull(s.getBackupObjectSavepointId()))
                .map(Savepoint::getBackupObjectSavepointId).collect(Collectors.toList());
        Map<Long, List<Savepoint>> removalMap = new HashMap<>();
        Map<String, List<String>> logRemovalMap = new HashMap<>();
        // Example: savepoints A and B under 5, C under 7 and D with null give ids [5, 5, 7] and
        // the map {5: [A, B], 7: [C]}; the repeated 5 rebuilds and overwrites the same entry.
        for (Long boId : boIdList) {
            List<Savepoint> removeSpList = nonDestroyedSavepoints.stream()
                    .filter(sp -> boId.equals(sp.getBackupObjectSavepointId()))
                    .collect(Collectors.toList());
            if (CollectionUtils.isNullOrEmpty(removeSpList)) {
                continue;
            }
            removalMap.put(boId, removeSpList);
            logRemovalMap.put(boId.toString(), removeSpList.stream().map(Savepoint::toString2).collect(Collectors.toList()));
        }
        alerter.l7info("services.savepoint.nondestroyed.remove.process.will.remove", logRemovalMap.toString());
        return removalMap;
    }

    private List<BackupObject> getBackupObjects(List<Long> boIdList) {
        List<FilterCriterion> filterCriterionList = new ArrayList<>();
        // The first criterion limits results to the grouped ids, and the second keeps only backup
        // objects whose repository id is not null.
        filterCriterionList.add(FilterCriterion.create("id", FilterCriterion.TYPE.IN, boIdList));
        filterCriterionList.add(FilterCriterion.create(FilterCriterion.alias("repository", "id"), FilterCriterion.TYPE.NOT_NULL));
        Filter filter = Filter.create().setCriteria(filterCriterionList);
        return gr.getList(BackupObject.class, filter).getList();
    }
}
