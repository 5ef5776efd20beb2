/*
 * Removes expired savepoints, backup object by backup object, while keeping those that retention
 * rules, immutability locks or other jobs still need. The run method takes a non-blocking lock and
 * works as the system user. It then calls removeExpiredSavepoints, which first builds a map from
 * backup object to its removable savepoints inside a GenericResolver read closure. To build that
 * map, the expired savepoints are loaded, their backup objects are fetched in batches, and
 * getSavepointsToRemove is applied to each object's full savepoint set. Each map entry is then
 * handed to the SavepointProcessingIntegration for that object's hypervisor type, and a failure is
 * logged per object.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.operation.RemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.savepoint.util.RetentionPolicy;
import com.company.product.services.savepoint.util.SurvivorsCounter;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection or lookup a new instance, so the lock field below only
 * excludes overlapping run calls made on the same instance.
 */
@Component(KillExpiredSavepointsOperation.BEAN_NAME)
@Scope(value = "prototype")
public class KillExpiredSavepointsOperation {

    /**
     * Kept as a constant so the component annotation and any lookup by name share one value.
     */
    public static final String BEAN_NAME = "killExpiredSavepointsOperation";

    /**
     * Used for the read closure that prepares the removal map, for the batched backup object
     * queries, and for single backup object lookups during the usage check.
     */
    @Autowired
    private GenericResolver gr;
    /**
     * Every progress, busy, failure and summary message of this operation goes through this
     * alerter by message key.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    /**
     * Resolves the hypervisor-specific integration that performs the actual savepoint removal.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;
    @Autowired
    private BackupObjectService backupObjectService;
    @Autowired
    private SavepointService savepointService;
    /**
     * Supplies the initial list of savepoints expired before the cutoff.
     */
    @Autowired
    private SavepointDao savepointDao;
    /**
     * Read once per preparation to decide whether savepoints of objects used by a job may be
     * removed.
     */
    @Autowired
    private BackupService backupService;
    /**
     * Gives the repository's own clock for repositories that support immutable object locks.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    /**
     * Its canRemove check reports blocking items when a savepoint is still in use.
     */
    @Autowired
    private RemoveBackupObjectSavepointOperation removeBackupObjectSavepointOperation;

    /**
     * Held for the whole removal pass so that two passes on one instance never overlap.
     */
    private final Lock REMOVAL_SAVEPOINTS_CLEANUP_LOCK = new ReentrantLock();

    /**
     * Entry point: everything runs as the system user, and runAsSystemNoException means no
     * exception escapes to the caller.
     */
    public void run() {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                // This single timestamp is both the log marker of the pass and the expiration
                // cutoff passed down to every later step.
                DateTime currentDateTime = new DateTime();
                alerter.l7info("services.savepoint.expired.remove.process.starts", new Object[]{currentDateTime});
                // tryLock does not wait, so an overlapping call only logs the busy message and
                // returns.
                if (!REMOVAL_SAVEPOINTS_CLEANUP_LOCK.tryLock()) {
                    alerter.l7info("services.savepoint.expired.remove.process.busy", new Object[]{currentDateTime});
                } else {
                    try {
                        // Any Throwable, including errors, is caught and logged as failed rather
                        // than rethrown.
                        removeExpiredSavepoints(currentDateTime);
                    } catch (Throwable t) {
                        alerter.l7info("services.savepoint.expired.remove.process.failed", new Object[]{currentDateTime, Utils.getLogDescription(t)});
                    } finally {
                        alerter.l7info("services.savepoint.expired.remove.process.finished", new Object[]{currentDateTime});
                        // Reached only on the branch where tryLock succeeded, so unlock is never
                        // called on a lock this thread does not hold.
                        REMOVAL_SAVEPOINTS_CLEANUP_LOCK.unlock();
                    }
                }
                // The closure's result is ignored; it exists only to run the body as system.
                return null;
            }
        }.runAsSystemNoException();
    }

    /**
     * Null or empty preparation results end the pass at once; otherwise each backup object is
     * processed independently.
     */
    private void removeExpiredSavepoints(DateTime expirationDatetime) throws Exception {
        Map<BackupObject, List<Savepoint>> savepointMap = prepareMapSavepointRemoval(expirationDatetime);
        if (savepointMap == null || savepointMap.isEmpty()) {
            return;
        }
        // Copied into a list so the logged count and the loop iterate the same fixed set of keys.
        List<BackupObject> candidates = new ArrayList<>(savepointMap.keySet());
        alerter.l7info("services.savepoint.expired.remove.process.start", new Object[]{expirationDatetime, candidates.size()});

        for (BackupObject target : candidates) {
            // Never empty, because preparation only stores non-empty lists.
            List<Savepoint> sps = savepointMap.get(target);

            // The try sits inside the loop so one object's failure is logged and the remaining
            // objects are still processed.
            try {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "services.savepoint.expired.remove.process.bo.start", new Object[]{expirationDatetime, CollectionUtils.toString(sps.stream().map(Savepoint::toString2).collect(Collectors.toList()))});
                // The cast and the integration lookup can throw; any such exception is caught
                // below and is recorded only for this object.
                SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(((HypervisorTypeAware) target).getHvType());
                // The integration returns the savepoints it actually removed; a null or empty
                // result is logged as not removed, together with the requested list.
                Collection<String> removedSavepointList = integration.removeSavepoints(target, sps, BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION);

                if (CollectionUtils.isNotNullAndNotEmpty(removedSavepointList)) {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "services.savepoint.expired.remove.process.bo.removed", new Object[]{expirationDatetime, removedSavepointList.size(), CollectionUtils.toString(removedSavepointList)});
                } else {
                    alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "services.savepoint.expired.remove.process.bo.not.removed", new Object[]{expirationDatetime, CollectionUtils.toString(sps.stream().map(Savepoint::toString2).collect(Collectors.toList()))});
                }
            } catch (Throwable t) {
                alerter.l7info(Options.prefixedBy(new Identifiable[]{target}), "services.savepoint.expired.remove.process.bo.failed", new Object[]{expirationDatetime, Utils.getLogDescription(t)});
            }
        }
    }

    /**
     * Runs inside gr.readAndReturn, and the closure's generic result is cast unchecked to the map
     * type; both early exits return an immutable empty map.
     */
    private Map<BackupObject, List<Savepoint>> prepareMapSavepointRemoval(DateTime expirationDatetime) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                DateTime startTime = DateTime.now();
                DateTime stepStartTime = DateTime.now();
                StringBuilder logBuilder = new StringBuilder();
                // Only savepoints that expired before the cutoff start the process, but later
                // steps look at every savepoint of the affected objects.
                List<Savepoint> expiredSavepoints = savepointDao.getExpiredSavepointsOlderThan(expirationDatetime);
                if (expiredSavepoints.isEmpty()) {
                    alerter.l7info("services.savepoint.expired.remove.process.none", new Object[]{expirationDatetime});
                    return (T) Collections.emptyMap();
                }
                // Step messages with their durations collect in logBuilder and are emitted as one
                // prepared message at the end.
                logBuilder.append(Lang.get("services.savepoint.expired.remove.process.sp.list", new Object[]{expiredSavepoints.size(), CollectionUtils.toString(expiredSavepoints.stream().map(Savepoint::toString2).collect(Collectors.toList())), RenderingUtils.prettySeconds(stepStartTime, DateTime.now())}));

                // Nulls are dropped and duplicates removed so that each backup object is fetched
                // once, for example ids 7, 7, null and 9 give 7 and 9.
                List<Long> boIdList = expiredSavepoints.stream().map(Savepoint::getBackupObjectSavepointId).filter(Objects::nonNull).distinct().collect(Collectors.toList());
                if (boIdList.isEmpty()) {
                    alerter.l7info("services.savepoint.expired.remove.process.no.bo.found", new Object[]{});
                    return (T) Collections.emptyMap();
                }

                stepStartTime = DateTime.now();
                // The batched query also drops backup objects without a repository, so
                // bo.getRepository() in the loop below is not null.
                List<BackupObject> backupObjects = getBackupObjectsByIdList(boIdList);
                logBuilder.append(Lang.get("services.savepoint.expired.remove.process.bo.list", new Object[]{backupObjects.size(), CollectionUtils.toString(backupObjects), RenderingUtils.prettySeconds(stepStartTime, DateTime.now())}));

                // Read once here and passed to every getSavepointsToRemove call, so all objects in
                // this pass follow the same setting.
                boolean canRemoveBoUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();
                Map<BackupObject, List<Savepoint>> removalMap = new HashMap<>();
                Map<String, List<String>> logRemovalMap = new HashMap<>();
                stepStartTime = DateTime.now();

                for (BackupObject bo : backupObjects) {
                    // For lock-capable repositories the repository clock replaces the local
                    // cutoff, and that time becomes expirationDatetime for every expiry and
                    // immutability check on this object.
                    DateTime repositoryTime = bo.getRepository().isImmutableObjectLockSupported() ? backupRepositoryService.getRepositoryTime(bo.getRepository()) : expirationDatetime;

                    // Holds all savepoints of the object, one per creation date, not only the
                    // expired ones, so chain decisions can see live members.
                    Map<DateTime, Savepoint> spMap = getMapSavepointByBackupObject(bo);
                    if (spMap == null) {
                        continue;
                    }

                    List<Savepoint> removeSpList = getSavepointsToRemove(spMap, canRemoveBoUsedByJob, repositoryTime);

                    // Only objects with something to remove enter the map, which keeps the removal
                    // loop free of empty lists.
                    if (!removeSpList.isEmpty()) {
                        removalMap.put(bo, removeSpList);
                        logRemovalMap.put(bo.toString(), removeSpList.stream().map(Savepoint::toString2).collect(Collectors.toList()));
                    }
                }
                // Keyed by the object's string form only for logging; removalMap keeps the real
                // objects.
                logBuilder.append(Lang.get("services.savepoint.expired.remove.process.will.remove", new Object[]{logRemovalMap.size(), logRemovalMap.toString(), RenderingUtils.prettySeconds(stepStartTime, DateTime.now())}));

                if (logBuilder.length() > 0) {
                    alerter.l7info("services.savepoint.expired.remove.process.prepared", new Object[]{expirationDatetime, RenderingUtils.prettySeconds(startTime, DateTime.now()), canRemoveBoUsedByJob, logBuilder.toString()});
                }

                return (T) removalMap;
            }
        });
    }

    /**
     * Splits the ids into batches of 2000 for IN queries; for example 4500 ids give the sublists 0
     * to 2000, 2000 to 4000 and 4000 to 4500, which makes three queries.
     */
    private List<BackupObject> getBackupObjectsByIdList(List<Long> boIdList) {
        final int BATCH_SIZE = 2000;
        List<BackupObject> backupObjects = new ArrayList<>();
        for (int i = 0; i < boIdList.size(); i = i + BATCH_SIZE) {
            // subList returns a view over boIdList, and Math.min keeps the last batch within
            // bounds.
            final List<Long> batchList = boIdList.subList(i, Math.min(i + BATCH_SIZE, boIdList.size()));
            final List<FilterCriterion> filterCriterionList = new ArrayList<>();
            filterCriterionList.add(FilterCriterion.create("id", FilterCriterion.TYPE.IN, batchList));
            // This criterion excludes backup objects whose repository is null.
            filterCriterionList.add(FilterCriterion.create(FilterCriterion.alias("repository", "id"), FilterCriterion.TYPE.NOT_NULL));
            final Filter filter = Filter.create().setCriteria(filterCriterionList);
            backupObjects.addAll(gr.getList(BackupObject.class, filter).getList());
        }
        return backupObjects;
    }

    /**
     * Returns a HashMap, so insertion order is lost and the caller sorts the keys itself;
     * exceptions from backupObjectService propagate to the preparation closure.
     */
    private Map<DateTime, Savepoint> getMapSavepointByBackupObject(BackupObject bo) throws BackupObjectServiceException {
        Map<DateTime, Savepoint> spMap = new HashMap<>();
        List<Savepoint> savepoints = backupObjectService.getSavepoints(bo);

        /*
         * When several savepoints share the same creation date, only the first one after sorting is kept:
         * the one with the earliest expiration date, savepoints without expiration date coming last.
         */
        savepoints = savepoints.stream()
                .sorted(Comparator.comparing(Savepoint::getCreated)
                        .thenComparing(Savepoint::getExpirationDate, Comparator.nullsLast(Comparator.naturalOrder())))
                .collect(Collectors.toList());
        // The map keeps the first savepoint seen for each creation date, so the sort order decides
        // which duplicate is kept.
        for (Savepoint s : savepoints) {
            if (!spMap.containsKey(s.getCreated())) {
                spMap.put(s.getCreated(), s);
            }
        }

        return spMap;
    }

    /*
     * Walks the savepoints in creation order and collects the ones that must survive (protected, kept by chain
     * retention, immutable or used by another job). Everything else left in spMap is returned for removal.
     */
    private List<Savepoint> getSavepointsToRemove(Map<DateTime, Savepoint> spMap, boolean canRemoveBoByUsedJob, DateTime expirationDatetime) {
        // A single incremental savepoint is enough to switch the whole object to chain-based
        // decisions; otherwise each savepoint is judged alone and chain stays empty.
        boolean hasIncrementalSavepointType = false;
        for (Savepoint sp : spMap.values()) {
            if (sp.getType().equals(Savepoint.TYPE.INCREMENTAL)) {
                hasIncrementalSavepointType = true;
                break;
            }
        }

        // Ascending creation order means a chain's full savepoint is visited before its
        // incrementals, so marking it processed lets later visits skip it.
        List<DateTime> spCreatedList = new ArrayList<>(spMap.keySet());
        Collections.sort(spCreatedList);
        // The same id can be added to survivors more than once, for example by keepAllChain, which
        // does not check processed, so only survivors.unique() is used at the end.
        final SurvivorsCounter survivors = new SurvivorsCounter();
        final StringBuilder logBuilder = new StringBuilder();
        final Set<DateTime> processed = new HashSet<>();

        for (int i = 0; i < spCreatedList.size(); i++) {
            DateTime spId = spCreatedList.get(i);
            if (processed.contains(spId)) {
                continue;
            }
            Savepoint savepoint = spMap.get(spId);

            List<DateTime> chain = Collections.emptyList();
            if (hasIncrementalSavepointType)
                chain = savepointService.getSavepointChain(spId, spMap, spCreatedList);

            boolean isPolicyProtected = savepoint.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.KEEP_FOREVER;
            boolean isExpiredSp = savepoint.isSavepointExpired(expirationDatetime);
            // A savepoint is protected if it is not yet expired, is kept forever, or has no
            // expiration date at all.
            boolean isProtected = !isExpiredSp || isPolicyProtected || savepoint.getExpirationDate() == null;

            if (isProtected) {
                if (hasIncrementalSavepointType) {
                    DateTime fullSpId = chain.get(0);
                    Savepoint fullSp = spMap.get(fullSpId);

                    boolean allIncExpired = areAllIncrementalsExpired(chain, spMap, expirationDatetime);
                    boolean hasIncrementals = chain.size() > 1;
                    boolean hasFull = fullSp != null;
                    boolean fullExpired = fullSp.isSavepointExpired(expirationDatetime);
                    boolean fullNoExpiration = fullSp.getExpirationDate() == null;
                    boolean fullKeepForever = fullSp.getProtectedPolicy() == Savepoint.PROTECTED_POLICY.KEEP_FOREVER;
                    boolean fullPolicyProtected = fullNoExpiration || fullKeepForever;
                    boolean fullProtected = !fullExpired || fullPolicyProtected;

                    // Example: full F not expired, incrementals I1 and I2 expired; fullProtected
                    // holds, so only F survives as KeepOnlyFullSavePoint and I1 and I2 stay
                    // removable unless the usage check keeps them.
                    if (hasIncrementals && allIncExpired) {
                        if (fullProtected) { // If the chain's full SP is protected, only the full SP is kept and the incrementals will be removed.
                            survivors.add(RetentionPolicy.KeepOnlyFullSavePoint, fullSpId);
                            logBuilder.append("{ " + fullSp.toString2() + " => " + RetentionPolicy.KeepOnlyFullSavePoint + " }");
                            processed.add(fullSpId);
                        } else if (canRemoveBoByUsedJob && fullExpired && !fullPolicyProtected) { // FULL SP not protected and BO usage allows removal
                            // Nothing to do, they all will be removed.
                        } else if (!canRemoveBoByUsedJob && !fullExpired) { // FULL SP protected and BO usage doesn't allow removal, protected reason takes priority
                            // Nothing to do, they all will be removed if they are not blocked by other reasons (used by job/protected)
                        } else if (canRemoveBoByUsedJob && !fullExpired && !fullPolicyProtected) { // FULL SP protected and BO usage allows removal, usage takes priority
                            // Nothing to do, they all will be removed if they are not blocked by other reasons (used by job/protected)
                        } else if (!canRemoveBoByUsedJob && fullExpired && !fullPolicyProtected) {// FULL SP NOT protected and BO usage doesn't allow removal // USED BY JOB REASON takes priority
                            // Here the full savepoint has expired but removal of objects used by a
                            // job is not allowed, so the full savepoint is kept while the expired
                            // incrementals remain removable.
                            survivors.add(RetentionPolicy.KeepOnlyFullSavePoint, fullSpId);
                            logBuilder.append("{ " + fullSp.toString2() + " => " + RetentionPolicy.KeepOnlyFullSavePoint + " }");
                            processed.add(fullSpId);
                        }
                    } else {
                        // Not every incremental has expired, or the chain has none: the full
                        // savepoint is kept together with its incrementals up to the last live
                        // one.
                        if (hasFull) {
                            survivors.add(RetentionPolicy.ProtectedSavePoint, fullSpId);
                            processed.add(fullSpId);
                            logBuilder.append("{ " + fullSp.toString2() + " => " + RetentionPolicy.ProtectedSavePoint + " }");
                            if (hasIncrementals) {
                                // Example: chain F, I1 expired, I2 live, I3 expired gives index 2,
                                // so F, I1 and I2 survive and only I3 is left for removal.
                                int lastProtectedIdx = findLastProtectedIncrementalIndex(chain, spMap, expirationDatetime);
                                for (int j = 1; j <= lastProtectedIdx; j++) {
                                    DateTime incId = chain.get(j);
                                    Savepoint incSp = spMap.get(incId);
                                    if (!processed.contains(incId)) {
                                        survivors.add(RetentionPolicy.ProtectedSavePoint, incId);
                                        processed.add(incId);
                                        logBuilder.append("{ " + incSp.toString2() + " => " + RetentionPolicy.ProtectedSavePoint + " }");
                                    }
                                }
                            }
                        } else {
                            // Without a full savepoint at the head of the chain, only the current
                            // savepoint is kept.
                            survivors.add(RetentionPolicy.ProtectedSavePoint, spId);
                            processed.add(spId);
                            logBuilder.append("{ " + savepoint.toString2() + " => " + RetentionPolicy.ProtectedSavePoint + " }");
                        }
                    }
                } else {
                    // Without incrementals, a protected savepoint is kept on its own.
                    survivors.add(RetentionPolicy.ProtectedSavePoint, spId);
                    processed.add(spId);
                    logBuilder.append("{ " + savepoint.toString2() + " => " + RetentionPolicy.ProtectedSavePoint + " }");
                }
            } else if (savepoint.getImmutableExpired() != null && savepoint.getImmutableExpired().isAfter(expirationDatetime)) {
                // Not protected, but its immutability lock ends after the checked time, so it
                // survives as KeepImmutableCount.
                survivors.add(RetentionPolicy.KeepImmutableCount, spId);
                processed.add(spId);
                logBuilder.append("{ " + savepoint.toString2() + " => " + RetentionPolicy.KeepImmutableCount + " }");
            }

            // Runs for every visited savepoint, even those already kept above, and loads its
            // backup object with one lookup per savepoint.
            if (!canRemoveBoByUsedJob) {
                BackupObject bo = gr.get(BackupObject.class, savepoint.getBackupObjectSavepointId());
                // A failed check counts as blocking, so a savepoint that may be in use is not removed.
                boolean hasBlocking;
                try {
                    OperationCheckResponse response = removeBackupObjectSavepointOperation.canRemove(bo, savepoint);
                    hasBlocking = response.getBlockingItems() != null && !response.getBlockingItems().isEmpty() &&  !response.getBlockingItems().isEmpty();
                } catch (Exception e) {
                    logBuilder.append("{ " + savepoint.toString2() + " => " + Utils.getLogDescription(e) + " }");
                    // A failed check counts as blocking and also records the exception text in the
                    // debug log.
                    hasBlocking = true;
                }
                if (hasBlocking) {
                    if (hasIncrementalSavepointType) {
                        // If every chain member is already kept, the blocking result adds nothing.
                        boolean allProcessed = chain.stream().allMatch(processed::contains);
                        if (!allProcessed) {
                            // If the whole chain has expired, only its full savepoint is kept, and
                            // only when it is the newest chain; otherwise the entire chain is kept
                            // for the job that uses it.
                            boolean chainFullyExpired = isChainFullyExpired(chain, spMap, expirationDatetime);
                            if (chainFullyExpired) {
                                // Example: with creation order F1, I1, F2, I2, chain F1, I1 is not
                                // last because F2 follows it, while chain F2, I2 is last.
                                boolean isLastChain = isLastChain(chain, spCreatedList, spMap);
                                if (isLastChain) {
                                    DateTime fullId = chain.get(0);
                                    Savepoint fullSp = spMap.get(fullId);
                                    survivors.add(RetentionPolicy.UsedByOtherJob, fullId);
                                    processed.add(fullId);
                                    logBuilder.append("{ " + fullSp.toString2() + " => " + RetentionPolicy.UsedByOtherJob + " }");
                                }
                            } else {
                                keepAllChain(chain, survivors, RetentionPolicy.UsedByOtherJob, spMap, logBuilder);
                                processed.addAll(chain);
                            }
                        }
                    } else {
                        // The processed check stops a savepoint kept for another reason from being
                        // recorded again as UsedByOtherJob.
                        if (!processed.contains(spId)) {
                            survivors.add(RetentionPolicy.UsedByOtherJob, spId);
                            processed.add(spId);
                            logBuilder.append("{ " + savepoint.toString2() + " => " + RetentionPolicy.UsedByOtherJob + " }");
                        }
                    }
                }
            }
        }

        // The per-savepoint reasons are only logged in debug mode.
        if (GlobalSettingsService.isDebugMode() && logBuilder.length() > 0)
            alerter.l7info("services.savepoint.expired.remove.process.sp.protected", new Object[]{expirationDatetime, logBuilder.toString()});

        // Removes the survivors from the caller's map in place, so whatever is left there is
        // exactly the removal list.
        survivors.unique().forEach(s -> spMap.remove(s));
        return new ArrayList<>(spMap.values());
    }

    /**
     * Adds every chain id under one policy and logs each one; the caller is responsible for
     * marking them processed.
     */
    private void keepAllChain(List<DateTime> chain, SurvivorsCounter survivors, RetentionPolicy policy, Map<DateTime, Savepoint> spMap, StringBuilder logBuilder) {
        survivors.addAll(policy, chain);
        for (DateTime dt : chain){
            Savepoint sp = spMap.get(dt);
            logBuilder.append("{ " + sp.toString2() + " => " + policy + " }");
        }
    }

    /**
     * Returns false for a null or empty chain or an end not found in the list; otherwise returns
     * true unless a FULL savepoint was created after the chain's last member.
     */
    private boolean isLastChain(List<DateTime> chain, List<DateTime> spCreatedList, Map<DateTime, Savepoint> spMap) {
        if (chain == null || chain.isEmpty()) {
            return false;
        }
        int chainEndIndex = spCreatedList.indexOf(chain.get(chain.size() - 1));
        if (chainEndIndex < 0) {
            return false;
        }
        for (int scan = chainEndIndex + 1; scan < spCreatedList.size(); scan++) {
            Savepoint ahead = spMap.get(spCreatedList.get(scan));
            if (ahead != null && ahead.getType() == Savepoint.TYPE.FULL) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns 0 when no incremental is live, so the caller's loop starting at index 1 keeps
     * nothing beyond the full savepoint.
     */
    private int findLastProtectedIncrementalIndex(List<DateTime> chain, Map<DateTime, Savepoint> spMap, DateTime expirationDatetime) {
        int lastProtectedIdx = 0;
        for (int j = 1; j < chain.size(); j++) {
            Savepoint incSp = spMap.get(chain.get(j));
            if (!incSp.isSavepointExpired(expirationDatetime)) {
                lastProtectedIdx = j;
            }
        }
        return lastProtectedIdx;
    }

    /**
     * Index 0, the full savepoint, is skipped; a chain of one element returns true, which is why
     * the caller also checks hasIncrementals.
     */
    private boolean areAllIncrementalsExpired(List<DateTime> chain, Map<DateTime, Savepoint> spMap, DateTime expirationDatetime) {
        for (int j = 1; j < chain.size(); j++) {
            Savepoint incSp = spMap.get(chain.get(j));
            if (!incSp.isSavepointExpired(expirationDatetime)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null or empty chains count as fully expired, and ids missing from spMap are skipped instead
     * of blocking the result.
     */
    private boolean isChainFullyExpired(List<DateTime> chain, Map<DateTime, Savepoint> spMap, DateTime expirationDatetime) {
        if (chain != null && !chain.isEmpty()) {
            for (DateTime dt : chain) {
                Savepoint sp = spMap.get(dt);
                if (sp != null && !sp.isSavepointExpired(expirationDatetime)) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }
}
