/*
 * Reconciles a backup object reported by a repository plugin with the stored backup object and its
 * savepoints, each call in its own transaction. createOrUpdate picks the standalone path or the
 * federated-member path. Each path loads the stored object by UUID or builds a new one, then
 * matches stored savepoints against the plugin's savepoints by UUID: matches are refreshed through
 * updateSavepoint, unmatched stored ones are marked not found or collected, and whatever is still
 * in the plugin map is created as new. The plugin-savepoint map is mutable state shared across
 * these steps, so entries are removed as they are matched or found uncommitted, and the create
 * loop must run last. The federated path also keeps one primary copy per savepoint UUID, the one
 * in the lowest member repository id, and flags the other copies as duplicated.
 */
package com.company.product.services.backup.object.operation;

import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.Pair;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.model.BackupObjectVmInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.closure.ExecuteParamClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.call.RemoveRequest;
import com.company.product.services.util.volatiles.integration.UncommittedSavepointVolatileObjectInfo;
import com.company.product.services.util.volatiles.model.VolatileObject;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring bean built on AbstractCreateOrUpdateBackupObjectOperation; it calls getBoByUuid,
 * toBackupSourceType, updateJobNameAndJobUuidInternal and the gr, integrationLocatorService and
 * jobService members without declaring them here.
 */
@Component
public class CreateOrUpdateBackupObjectOperation extends AbstractCreateOrUpdateBackupObjectOperation {

    /**
     * Used only by updateSavepoint, to read the repository clock for the retention-lock check.
     */
    @Autowired
    private BackupRepositoryService backupRepositoryService;

    /**
     * Used only to remove uncommitted-savepoint volatile records in
     * checkAndRemoveUncommittedSavePoints.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Builds a Savepoint from each plugin savepoint that matched no stored one.
     */
    @Autowired
    private CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;

    /**
     * Per-step sync logger keyed by message ids; most calls are prefixed with the plugin object or
     * the backup object.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    /**
     * Lifecycle events for discovered objects and savepoints; only the standalone path emits them.
     */
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    /**
     * Queried only for savepoints added to an object that already has an id.
     */
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * Static and shared by every call; used only in the volatile-object filter closure to parse
     * the stored JSON data.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer()
                                                       .setPrettyPrinting()
                                                       .create();

    /**
     * Add new Backup Object or update the existing one defined by AbstractBackupObject object.
     * We assumed, that UUID of the AbstractBackupObject object is not null.
     *
     * @param br the repository the backup object was reported from
     * @param pbo a BackupObject to create
     * @param disableConsumed whether an empty consumed size must not overwrite a known one
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public CreateOrUpdateBackupObjectResponse createOrUpdate(BackupRepository br, AbstractPluginBackupObject pbo, boolean disableConsumed) throws BackupObjectServiceException {
        // REQUIRES_NEW gives each call a transaction separate from the caller's, and rollbackFor
        // Throwable means the BackupObjectServiceException thrown by either path rolls back every
        // change made in that call.
        if (br.isFederatedRepositoryMember()) {
            return createOrUpdateForFederatedRepositoryMember(br, pbo, disableConsumed);
        } else {
            return createOrUpdateForStandaloneRepository(br, pbo, disableConsumed);
        }
    }

    /**
     * Returns null when the object is new and ends up with no savepoints; otherwise it saves the
     * object and returns it with the savepoints already flagged as removed.
     */
    private CreateOrUpdateBackupObjectResponse createOrUpdateForStandaloneRepository(BackupRepository br, AbstractPluginBackupObject pbo, boolean disableConsumed) throws BackupObjectServiceException {
        // Looked up before the try block, so the finally log always has the stored object, or null
        // for a new one.
        BackupObject bo = getBoByUuid(br, pbo.getUuid());
        try {
            List<Savepoint> notFoundSavepoints = new ArrayList<>();

            // A new object takes its child flag from the plugin, and only parent objects copy the
            // child UUID list.
            if (bo == null) {
                // Create New Backup Object
                alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.start1");

                // The discover lifecycle event fires only when no stored object was found, so it
                // appears once per object.
                alerterBackupLifecycle.l7info("services.bo.lifecycle.discover", pbo.getUuid(), pbo.getName());

                bo = new BackupObject()
                        .setIsChild(pbo.getIsChild());

                // find list of child backup object
                if (!bo.isChild()) {
                    bo.setChildBackupObjectUuids(pbo.getChildBackupObjectUuids());
                }
            } else {
                alerter.l7info(Options.prefixedBy(bo), "services.bo.create.start2");
            }

            alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.start3", pbo.getUuid());

            // The object-level consumed size is overwritten on every sync, even with null; the
            // disableConsumed guard applies only to savepoints in updateSavepoint.
            BackupObjectStats stats = (bo.getStats() == null) ? new BackupObjectStats() : bo.getStats();

            stats.setConsumed(pbo.getConsumedSize());

            BackupObjectVmInfo vmInfo = (bo.getVmInfo() == null) ? new BackupObjectVmInfo() : bo.getVmInfo();

            // A new state info starts with no alert, progress 0 and status NONE; an existing one
            // is kept as it is.
            BackupObjectStateInfo stateInfo = (bo.getStateInfo() == null) ? new BackupObjectStateInfo().setAlert(null).setProgress(0).setStatus(BackupObjectStateInfo.STATUS.NONE) : bo.getStateInfo();

            bo
                    .setStats(stats)
                    .setVmInfo(vmInfo)
                    .setStateInfo(stateInfo);


            // UUID, hypervisor type and NORMAL condition are reset on every sync, including for
            // existing objects.
            bo
                    .setUuid(pbo.getUuid())
                    .setHvType(InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType())
                    .setCondition(Hierarchical.CONDITION.NORMAL);

            AbstractPluginBackupObject.SOURCE_TYPE sourceType = pbo.getSourceType();

            // A plugin that reports no source type is treated as a VM backup.
            if (Objects.isNull(sourceType)) {
                sourceType = AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
            }

            bo.setSourceType(toBackupSourceType(sourceType));
            bo.setRepository(br);

            // Created lazily so the loops below can iterate and add without null checks.
            if (bo.getSavepoints() == null) {
                bo.setSavepoints(new ArrayList<>(5));
            }

            // create internal map data structure for faster lookup

            List<? extends AbstractPluginSavepoint> pboSavepoints = pbo.getSavepoints();
            // plugins may report the same savepoint more than once
            Map<String, AbstractPluginSavepoint> pluginSavepointsMap = new LinkedHashMap<>(pboSavepoints.size());
            // The first report of a UUID wins and later repeats are skipped; the LinkedHashMap
            // keeps report order, so for reports A, B, A the map is {A(first), B} and new
            // savepoints are created A then B.
            for (AbstractPluginSavepoint ps : pboSavepoints) {
                // exist check is important
                if (pluginSavepointsMap.containsKey(ps.getUuid())) {
                    continue;
                }
                pluginSavepointsMap.put(ps.getUuid(), ps);
            }

            // --- Update Savepoints
            for (Savepoint sp : bo.getSavepoints()) {
                // Stored savepoints are matched to plugin savepoints by UUID alone in the
                // standalone path.
                AbstractPluginSavepoint psp = pluginSavepointsMap.get(sp.getUuid());

                if (psp == null) {
                    // Savepoints already flagged REMOVED are not re-marked; they are returned to
                    // the caller through the response.
                    if (sp.getRemovalState() == Savepoint.REMOVAL_STATE.REMOVED) {
                        // The savepoint is not synced if already removed
                        alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.missing2", sp.getName(), sp.getId(), sp.getUuid());

                        // Any stored savepoint that is neither REMOVED nor already NOT_FOUND gets
                        // marked NOT_FOUND below; savepoints already marked are skipped, so the
                        // warning is logged once rather than on every sync.
                        notFoundSavepoints.add(sp);
                    } else if (!sp.isNotFound()) {
                        // The savepoint got deleted somehow.
                        // So we assume the repository was manually manipulated or like that.
                        // We only log here a warning!
                        alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.missing", sp.getName(), sp.getId(), sp.getUuid());

                        // Mark the savepoint to not found!
                        sp.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND);
                        // The check time records when the savepoint was first missed.
                        sp.setChecked(DatetimeUtils.getCurrentDatetime());

                        // Saved right away, separately from the final save of the object.
                        gr.save(sp);
                    }
                } else {
                    // Removing the match from the map keeps the create loop below from adding this
                    // savepoint a second time.
                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.sp.update", sp.getName(), sp.getId(), sp.getUuid());

                    // match found, remove it
                    pluginSavepointsMap.remove(psp.getUuid());

                    // Refreshes the stored savepoint from the plugin data and clears a previous
                    // NOT_FOUND state.
                    updateSavepoint(pbo, bo, sp, psp, disableConsumed);
                }
            }

            // Remove save point in uncommitted state.
            if (!pluginSavepointsMap.isEmpty() && bo.getSourceType().shouldCheckUncommittedSavepoint()) {
                // Runs only when unmatched plugin savepoints remain and the source type asks for
                // it; it drops uncommitted UUIDs from the map so they are not created.
                checkAndRemoveUncommittedSavePoints(br, bo, pbo, pluginSavepointsMap);
            }

            // -- Everything left in the list is new. So add it.
            for (AbstractPluginSavepoint psp : pluginSavepointsMap.values()) {
                // Creation does not add the savepoint to the object; the list add below is what
                // attaches it.
                Savepoint sp = createOrUpdateSavepointOperation.create(bo, psp);

                // The listener can be async, maybe another thread was faster than us.
                // So we check this here once again.
                if (bo.getSavepoints().stream().noneMatch(s -> s.getCreated().equals(sp.getCreated()))) {
                    bo.getSavepoints().add(sp);

                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.added", sp.getName(), sp.getUuid());
                    alerterBackupLifecycle.l7info("services.bo.sp.lifecycle.discover", sp.getUuid(), bo.getUuid());

                    // Encryption details are looked up only for an object that already has an id;
                    // savepoints of a brand-new object skip this.
                    if (bo.getId() != null) {
                        sp.setBackupObjectSavepointId(bo.getId());

                        CheckEncryptionStateResponse encryptionStateResponse = savepointEncryptionOptionsService.getSavepointEncryptionState(sp);

                        Pair<RepositoryConstants.ENCRYPTION_STATE, RepositoryConstants.ENCRYPTION_PASSWORD_STATE> spEncryptionState = encryptionStateResponse.getEncryptionState();
                        // A null state means the encryption detail line is not logged.
                        if (spEncryptionState != null) {
                            alerter.l7info(
                                    "services.backup.bos.create.succeeded.with.encryption.detail",
                                    sp.getName(), sp.getUuid(), spEncryptionState.getOne().name(), spEncryptionState.getTwo().name());
                        }
                    }
                } else {
                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.added.other.thread", sp.getName(), sp.getUuid());
                }
            }

            // A new object with no savepoints is neither named nor saved, and the caller receives
            // null.
            if (bo.getId() == null && bo.getSavepoints().isEmpty()) {
                alerter.l7info(Options.prefixedBy(bo), "services.bo.create.no.sp");
                return null;
            }

            updateJobNameAndJobUuidInternal(bo);

            // Self-backups always get the localized title; other objects take the latest
            // savepoint's name when unnamed or when the integration for the hypervisor type asks
            // for it, falling back to the plugin UUID when there is no latest savepoint.
            bo.setUpdated(pbo.getLastUpdated());
            if (BackupObject.SOURCE_TYPE.SELF_BACKUP.equals(bo.getSourceType())) {
                bo.setName(Lang.get("selfbackup.bo.title"));
            } else {
                SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations
                        (SavepointProcessingIntegration.class).get(bo.getHvType());
                if (Objects.isNull(bo.getName()) || integration.useLatestSavepointNameAsBackupObjectName()) {
                    Savepoint sp = bo.getLastSavepoint();
                    bo.setName(sp != null ? sp.getName() : pbo.getUuid());
                }
            }
            // Recounted over all attached savepoints, so savepoints marked and reverted during
            // this sync are both reflected.
            int totalNotFoundSp = (int) bo.getSavepoints().stream().filter(Savepoint::isNotFound).count();
            bo.getStats().setNotFound(totalNotFoundSp);

            gr.save(bo);

            return new CreateOrUpdateBackupObjectResponse(bo, notFoundSavepoints);
        } catch (Throwable t) {
            // Any failure, including one from a nested call, is logged and wrapped, which with
            // rollbackFor Throwable rolls back the transaction.
            alerter.l7error(CustomOptions.prefixedBy(pbo), "services.bo.create.failed", Utils.getDescription(t));

            throw new BackupObjectServiceException(t);
        } finally {
            // Runs on every exit, including the null return and the thrown exception.
            alerter.l7info(Options.prefixedBy(bo), "services.bo.create.succeeded");
        }
    }

    /**
     * The backup object here belongs to the federated repository, while each savepoint records the
     * member repository it really lives in, so the same savepoint UUID can appear once per member.
     */
    private CreateOrUpdateBackupObjectResponse createOrUpdateForFederatedRepositoryMember(BackupRepository br, AbstractPluginBackupObject pbo, boolean disabledConsumed) throws BackupObjectServiceException {
        BackupObject bo = null;
        // Guards direct calls; createOrUpdate only routes members here.
        if (!br.isFederatedRepositoryMember()) {
            throw new IllegalArgumentException();
        }

        try {
            List<Savepoint> notFoundSavepoints = new ArrayList<>();
            Long federatedRepositoryId = br.getFederatedRepositoryId();
            BackupRepository federatedRepository = gr.get(BackupRepository.class, federatedRepositoryId);

            // Looked up in the federated repository, so all members of one federation share a
            // single backup object per UUID.
            bo = getBackupObjectOfTheRepositoryByUuid(br, pbo.getUuid());
            // One timestamp for all duplicate marks in the matching loop; the create loop uses a
            // fresh time.
            DateTime now = DateTime.now();

            if (bo == null) {
                // Create New Backup Object
                alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.start1");

                // Unlike the standalone path, no discover lifecycle event is emitted for a new
                // object here.
                bo = new BackupObject();
                bo.setIsChild(pbo.getIsChild());

                // find list of child backup object
                if (!bo.isChild()) {
                    bo.setChildBackupObjectUuids(pbo.getChildBackupObjectUuids());
                }
            } else {
                alerter.l7info(Options.prefixedBy(bo), "services.bo.create.start2");
            }

            alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.start3", pbo.getUuid());

            BackupObjectVmInfo vmInfo = (bo.getVmInfo() == null) ? new BackupObjectVmInfo() : bo.getVmInfo();

            BackupObjectStateInfo stateInfo = (bo.getStateInfo() == null) ? new BackupObjectStateInfo().setAlert(null).setProgress(0).setStatus(BackupObjectStateInfo.STATUS.NONE) : bo.getStateInfo();

            BackupObjectStats stats = (bo.getStats() == null) ? new BackupObjectStats() : bo.getStats();

            bo
                    .setStats(stats)
                    .setVmInfo(vmInfo)
                    .setStateInfo(stateInfo);


            bo
                    .setUuid(pbo.getUuid())
                    .setHvType(InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType())
                    .setCondition(Hierarchical.CONDITION.NORMAL);

            // A plugin that reports no source type is treated as a VM backup.
            AbstractPluginBackupObject.SOURCE_TYPE sourceType = pbo.getSourceType();

            if (Objects.isNull(sourceType)) {
                sourceType = AbstractPluginBackupObject.SOURCE_TYPE.VM_BACKUP;
            }

            // The object is attached to the federated repository, and this member is recorded in
            // its member list.
            bo.setSourceType(toBackupSourceType(sourceType));
            // federatedRepositoryId and actualRepositoryId are set when the savepoint is created

            setBackupObjectRepositoryMember(br, bo);

            // Created lazily so grouping and adding below need no null checks.
            if (bo.getSavepoints() == null) {
                bo.setSavepoints(new ArrayList<>(5));
            }

            // create internal map data structure for faster lookup
            List<? extends AbstractPluginSavepoint> pboSavepoints = pbo.getSavepoints();
            // plugins may report the same savepoint more than once
            Map<String, AbstractPluginSavepoint> pluginSavepointsMap = new LinkedHashMap<>(pboSavepoints.size());
            // Unlike the standalone path there is no containsKey check, so the last report of a
            // UUID wins while keeping the position of the first: reports A1, B, A2 give {A2, B}.
            for (AbstractPluginSavepoint ps : pboSavepoints) {
                pluginSavepointsMap.put(ps.getUuid(), ps);
            }

            // Groups stored savepoints by UUID, because each member repository can hold its own
            // copy of the same savepoint.
            Map<String, List<Savepoint>> savepointMap = new HashMap<>();

            for (Savepoint savepoint : bo.getSavepoints()) {
                if (savepointMap.containsKey(savepoint.getUuid())) {
                    savepointMap.get(savepoint.getUuid()).add(savepoint);
                } else {
                    List<Savepoint> savepointList = new ArrayList<>();
                    savepointList.add(savepoint);
                    savepointMap.put(savepoint.getUuid(), savepointList);
                }
            }

            // Used as a set (key equals value) of actual repository ids whose non-migrating
            // savepoints are all flagged duplicated after the loop.
            Map<Long, Long> duplicatedSpNeedToUpdateChain = new HashMap<>();
            // Plugin UUIDs that must be created already flagged duplicated, because a lower-id
            // member holds the primary copy.
            List<String> duplicatedSpAdd = new ArrayList<>();
            // Maps a savepoint UUID to the copy that was primary before this member took over, for
            // the job update after saving.
            Map<String, Savepoint> changePrimarySp = new HashMap<>();

            for (Map.Entry<String, List<Savepoint>> entry : savepointMap.entrySet()) {
                String savepointUuid = entry.getKey();
                List<Savepoint> currentSavepointList = entry.getValue();
                AbstractPluginSavepoint psp = pluginSavepointsMap.get(savepointUuid);
                if (psp == null) {
                    for (Savepoint sp : currentSavepointList) {
                        // Only copies that live in this member, or that are not federated
                        // savepoints, are judged missing; copies in other members are left for
                        // those members' syncs.
                        if (sp.isFederatedRepositorySavepoint() && !br.getId().equals(sp.getActualRepositoryId())) {
                            continue;
                        }
                        // Savepoints already flagged REMOVED are not re-marked; they are returned
                        // to the caller through the response.
                        if (sp.getRemovalState() == Savepoint.REMOVAL_STATE.REMOVED) {
                            // The savepoint is not synced if already removed
                            alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.missing2", sp.getName(), sp.getId(), sp.getUuid());

                            notFoundSavepoints.add(sp);
                        } else if (!sp.isNotFound()) {
                            // A copy being migrated is only warned about and is not marked
                            // NOT_FOUND.
                            if (sp.isMigrationState()) {
                                // The savepoint got migrated somehow
                                alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.migration", sp.getName(), sp.getId(), sp.getUuid());
                            } else {
                                // The savepoint got deleted somehow.
                                // So we assume the repository was manually manipulated or like that.
                                // We only log here a warning!
                                alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.missing", sp.getName(), sp.getId(), sp.getUuid());

                                // Mark the savepoint to not found!
                                sp.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND);
                                sp.setChecked(DatetimeUtils.getCurrentDatetime());

                                // Saved right away, separately from the final save of the object.
                                gr.save(sp);
                            }
                        }
                    }
                } else {
                    // The copy of this UUID that lives in the syncing member, if any.
                    Savepoint existingSpInCurrentRepo = currentSavepointList.stream()
                            .filter(s -> s.getActualRepositoryId().equals(br.getId()))
                            .findAny().orElse(null);
                    // get min repository id where current backup object is located
                    currentSavepointList.sort(Comparator.comparing(Savepoint::getActualRepositoryId));
                    List<Savepoint> committedSavepoint = currentSavepointList.stream()
                            .filter(sp -> !sp.isMigrationState())
                            .collect(Collectors.toList());
                    // Migrating copies are ignored when choosing the primary, and 0 is used when
                    // all copies are migrating; with copies in repositories 7 and 4 where 4 is
                    // migrating, the minimum is 7.
                    long minRepoIdOfBackupObject = !committedSavepoint.isEmpty() ? committedSavepoint.get(0).getActualRepositoryId().longValue() : 0L;

                    // This member already holds a copy, so it is refreshed and its duplicate flag
                    // is set according to where the lowest-id copy lives.
                    if (existingSpInCurrentRepo != null) {
                        boolean currentSpIsDuplicated = existingSpInCurrentRepo.getCheckState().isDuplicatedSavepoint();

                        alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.sp.update", existingSpInCurrentRepo.getName(), existingSpInCurrentRepo.getId(), existingSpInCurrentRepo.getUuid());
                        // A migrating copy keeps its state apart from the warning, but it is still
                        // refreshed below.
                        if (existingSpInCurrentRepo.isMigrationState()) {
                            alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.migration", existingSpInCurrentRepo.getName(), existingSpInCurrentRepo.getId(), existingSpInCurrentRepo.getUuid());
                        } else if (br.getId().longValue() == minRepoIdOfBackupObject) {
                            //remove duplicated
                            if (currentSpIsDuplicated) {
                                existingSpInCurrentRepo.setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
                            }
                        } else if (br.getId() > minRepoIdOfBackupObject && !currentSpIsDuplicated) {
                            //new sp added to backup object and duplicated
                            existingSpInCurrentRepo.setCheckState(Savepoint.CHECK_STATE.DUPLICATED).setChecked(now);
                        }
                        // Removing the match from the map keeps the create loop from adding
                        // another copy for this member.
                        updateSavepoint(pbo, bo, existingSpInCurrentRepo, psp, disabledConsumed);
                        // match found, remove it
                        pluginSavepointsMap.remove(psp.getUuid());

                    } else {

                        // When the federated repository is itself migrating this savepoint, none
                        // of the duplicate bookkeeping below is applied for this UUID.
                        boolean newSpIsMigratePending = isSavepointMigrationPending(federatedRepository.getUuid(), psp, bo.getHvType(), bo.getSourceType());
                        if (newSpIsMigratePending) {
                            continue;
                        }

                        // This member has a lower id than every committed copy, so its new copy
                        // becomes primary: with copies in 5 and 8 and syncing member 3, both old
                        // copies are flagged DUPLICATED, the copy in 5 is recorded as the previous
                        // primary, and the copy created for 3 stays unflagged.
                        if (br.getId() < minRepoIdOfBackupObject) {
                            //when adding plugin result data to to old repository
                            //1,current SP need to update duplicated column since BO belong to repository with higher id have new SP
                            // so prevent actual sp (in old repository) can be remove
                            changePrimarySp.put(psp.getUuid(), currentSavepointList.get(0));
                            currentSavepointList.forEach(sp -> sp.setCheckState(Savepoint.CHECK_STATE.DUPLICATED).setChecked(now));
                            //Need to update all combination of removed and child savepoint of backup object
                            for (Savepoint sp : currentSavepointList) {
                                // Queues every repository that held a copy, so all of their
                                // savepoints are flagged duplicated after the loop.
                                duplicatedSpNeedToUpdateChain.put(sp.getActualRepositoryId(), sp.getActualRepositoryId());
                            }
                        } else {
                            //add duplicate sp to new backup object
                            duplicatedSpAdd.add(psp.getUuid());
                            // Otherwise the new copy is secondary: it is created already flagged
                            // duplicated, and this member's savepoints are queued for flagging.
                            duplicatedSpNeedToUpdateChain.put(br.getId(), br.getId());
                        }
                    }
                }
            }
            // -- Everything left in the list is new. So add it.
            for (AbstractPluginSavepoint psp : pluginSavepointsMap.values()) {
                // Every new savepoint is tagged with the federation and with this member as its
                // actual location.
                Savepoint sp = createOrUpdateSavepointOperation.create(bo, psp);
                sp.setFederatedRepositoryId(federatedRepositoryId);
                sp.setActualRepositoryId(br.getId());
                // A new copy whose UUID is queued as secondary is flagged duplicated before it is
                // attached.
                if (duplicatedSpAdd.contains(sp.getUuid())) {
                    sp.setCheckState(Savepoint.CHECK_STATE.DUPLICATED).setChecked(DateTime.now());
                }
                // The listener can be async, maybe another thread was faster than us.
                // So we check this here once again.
                if (bo.getSavepoints().stream().noneMatch(s -> s.getCreated().equals(sp.getCreated())
                         && s.getActualRepositoryId().equals(sp.getActualRepositoryId())
                 )
                ) {
                    bo.getSavepoints().add(sp);
                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.added", sp.getName(), sp.getUuid());
                } else {
                    alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.added.other.thread", sp.getName(), sp.getUuid());
                }
            }

            updateJobNameAndJobUuidInternal(bo);

            // Same naming rules as the standalone path: self-backups get the localized title, and
            // other objects take the latest savepoint name or fall back to the plugin UUID.
            bo.setUpdated(pbo.getLastUpdated());
            if (BackupObject.SOURCE_TYPE.SELF_BACKUP.equals(bo.getSourceType())) {
                bo.setName(Lang.get("selfbackup.bo.title"));
            } else {
                SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations
                        (SavepointProcessingIntegration.class).get(bo.getHvType());
                if (Objects.isNull(bo.getName()) || integration.useLatestSavepointNameAsBackupObjectName()) {
                    Savepoint sp = bo.getLastSavepoint();
                    bo.setName(sp != null ? sp.getName() : pbo.getUuid());
                }
            }
            int totalNotFoundSp = (int) bo.getSavepoints().stream().filter(Savepoint::isNotFound).count();
            // Unlike the standalone path, the object's consumed size comes from
            // getTotalSavepointConsumedSize on the object instead of the plugin's reported size.
            long totalConsumed = bo.getTotalSavepointConsumedSize();

            bo.getStats().setNotFound(totalNotFoundSp).setConsumed(totalConsumed);

            if (!duplicatedSpNeedToUpdateChain.isEmpty()) {
                // Flags every non-migrating savepoint of each queued repository, not only the
                // UUIDs matched in this sync, so a whole member's chain of savepoints is treated
                // as duplicated.
                bo.getSavepoints().stream().filter(sp -> duplicatedSpNeedToUpdateChain.containsKey(sp.getActualRepositoryId())).filter(sp -> !sp.isMigrationState())
                        .forEach(sp -> sp.setCheckState(Savepoint.CHECK_STATE.DUPLICATED)
                        );

                // Logs the UUIDs flagged by the step above, using the same filters.
                alerter.l7info(CustomOptions.prefixedBy(bo), "services.bo.create.sp.duplicated.add",
                        bo.getSavepoints().stream().filter(sp -> duplicatedSpNeedToUpdateChain.containsKey(sp.getActualRepositoryId())).filter(sp -> !sp.isMigrationState())
                                .map(Savepoint::getUuid).collect(Collectors.joining(", ")));
            }

            // Flushed before the job update below, and the loop there walks the instance returned
            // by saveAndFlush.
            bo = gr.saveAndFlush(bo);

            if (!changePrimarySp.isEmpty()) {
                for (Savepoint sp : bo.getSavepoints()) {
                    String savepointUuid = sp.getUuid();
                    // Copies whose check state is a federated-invalid state are skipped; for each
                    // other UUID taken over by this member, the first copy in list order is handed
                    // to the job update together with the previous primary.
                    if (changePrimarySp.containsKey(savepointUuid) && !sp.getCheckState().isFederatedRepositoryInvalidState()) {
                        Savepoint previousSavepoint = changePrimarySp.get(savepointUuid);
                        jobService.updateJobObjectInfoByChangeSavepointToFederatedRepository(bo, previousSavepoint, sp);
                        // Each UUID is handled once, and the loop stops as soon as none are left.
                        changePrimarySp.remove(savepointUuid);
                        if (changePrimarySp.isEmpty()) {
                            break;
                        }
                    }
                }


            }

            return new CreateOrUpdateBackupObjectResponse(bo, notFoundSavepoints);
        } catch (Throwable t) {
            alerter.l7error(CustomOptions.prefixedBy(pbo), "services.bo.create.failed", Utils.getDescription(t));

            throw new BackupObjectServiceException(t);
        } finally {
            // Runs on every exit; bo is still null here if the failure came before the lookup.
            alerter.l7info(Options.prefixedBy(bo), "services.bo.create.succeeded");
        }
    }


    /**
     * For a member repository the lookup goes through its federated repository, so every member
     * resolves to the same object; otherwise the repository itself is searched.
     */
    private BackupObject getBackupObjectOfTheRepositoryByUuid(BackupRepository br, String boUuid) {
        boolean isFederatedRepositoryMember = br.isFederatedRepositoryMember();

        if (isFederatedRepositoryMember) {
            BackupRepository federatedRepository =
                    gr.get(BackupRepository.class, br.getFederatedRepositoryId());

            return getBoByUuid(federatedRepository, boUuid);
        } else {
            return getBoByUuid(br, boUuid);
        }
    }

    /**
     * Called only for a stored savepoint that matched a plugin savepoint by UUID; it copies size,
     * metadata, type, created time, statistics and retention from the plugin data.
     */
    private void updateSavepoint(AbstractPluginBackupObject pbo, BackupObject bo, Savepoint sp, AbstractPluginSavepoint psp, boolean disabledConsumed) {
        // When disabledConsumed is set, the size is only overwritten by a positive plugin value or
        // when none is stored: stored 500 with plugin 0 stays 500, while without the flag it
        // becomes 0.
        if (!disabledConsumed || ((psp.getConsumedSize() != null && psp.getConsumedSize() > 0) || sp.getConsumed() == null)) {
            sp.setConsumed(psp.getConsumedSize());
        }

        // Metadata bytes are decoded as UTF-8, and null plugin metadata clears the stored value.
        sp.setMetadata
                (psp.getSourceItemMetadata() == null ? null : new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8));
        sp.setType(DtoHelperService.convertTo(Savepoint.TYPE.class, psp.getType()));

        // Timestamps are compared in milliseconds, and on a mismatch the plugin's time wins; the
        // callers' creation-time checks depend on this value.
        if (sp.getCreated() != null && psp.getCreated() != null && sp.getCreated().getMillis() != psp.getCreated().getMillis()) {
            alerter.l7warn(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.different.created.date", sp.getUuid(), sp.getCreated(), psp.getCreated());
            sp.setCreated(psp.getCreated());
        }

        // The integration is chosen by the plugin object's hypervisor type, not the type stored on
        // the backup object.
        CommonConstants.HvType hvType = InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType();

        // Statistics are set first, and the integration's own update runs after them.
        SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);

        // update statistics
        sp.setStatistics(integration.getStatisticsFromJson(psp));

        // update savepoint
        integration.updateSavepoint(sp, psp);

        // Uses the clock of the object's repository, which in the federated path is the federated
        // repository rather than the member.
        DateTime repositoryTime = backupRepositoryService.getRepositoryTime(bo.getRepository());

        // Retention is changed only when the plugin does not ask to ignore it and the savepoint
        // has no immutable expiry or that expiry has already passed at repository time, so a
        // retention lock still in force is left as it is.
        boolean isAllowUpdateSavePointRetentionTime = !pbo.isIgnoreUpdateRetentionTime()
                && (sp.getImmutableExpired() == null || sp.isImmutableExpired(repositoryTime.getMillis()));

        if (isAllowUpdateSavePointRetentionTime) {
            sp.setImmutableExpired(psp.getRetainUntilDate());
        }

        // A savepoint seen again after being marked NOT_FOUND is returned to NEUTRAL.
        if (sp.isNotFound()) {
            alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.sp.update.revert.not.found.state", sp.getName(), sp.getId(), sp.getUuid());
            sp.setCheckState(Savepoint.CHECK_STATE.NEUTRAL);
        }

    }

    /**
     * Looks up uncommitted-savepoint volatile records under this object's UUID for the plugin
     * savepoints still unmatched, and drops the UUIDs of those records from the map so they are
     * not created as savepoints. Any failure is logged and swallowed, so the sync continues with
     * whatever the map holds at that point.
     */
    private void checkAndRemoveUncommittedSavePoints(BackupRepository br, BackupObject bo, AbstractPluginBackupObject pbo, Map<String, AbstractPluginSavepoint> pluginSavepointsMap) {
        try {
            // Filled only through the filter closure, so it stays empty unless the volatile object
            // service invokes it.
            List<String> uncommittedSavepointUuids = new ArrayList<>();

            // Prunes the list it is given; the entries left are the obsolete records that belong
            // to this repository and source type.
            ExecuteParamClosure<List<VolatileObject>> filterClosure = volatileObjects -> {
                Iterator<VolatileObject> volatileObjectIterator = volatileObjects.iterator();
                while (volatileObjectIterator.hasNext()) {
                    VolatileObject vo = volatileObjectIterator.next();
                    UncommittedSavepointVolatileObjectInfo info = vo.getData() == null ? null
                            : gson.fromJson(vo.getData(), UncommittedSavepointVolatileObjectInfo.class);

                    // Records with no data, or with JSON that parses to null, are dropped from the
                    // list and not counted as uncommitted.
                    if (info == null) {
                        volatileObjectIterator.remove();
                        continue;
                    }

                    BackupRepository voBr = gr.get(BackupRepository.class, info.getStorageId());
                    BackupObject.SOURCE_TYPE sourceType = DtoHelperService.convertTo(BackupObject.SOURCE_TYPE.class, info.getBackupObjectSourceType());

                    // A record counts only if its storage resolves to this repository by both id
                    // and UUID and its source type equals the object's.
                    if (voBr == null || !voBr.getId().equals(br.getId()) || !voBr.getUuid().equals(br.getUuid()) || !bo.getSourceType().equals(sourceType)) {
                        volatileObjectIterator.remove();
                        continue;
                    }

                    // Every matching record, obsolete or not, marks its object id as an
                    // uncommitted savepoint.
                    uncommittedSavepointUuids.add(vo.getObjectId());

                    // Non-obsolete records are taken out of the list even though they count as
                    // uncommitted.
                    if (!vo.isObsolete()) {
                        volatileObjectIterator.remove();
                    }
                }
            };

            // Restricts the lookup to uncommitted-savepoint records under this object's UUID whose
            // identifiers are the remaining plugin savepoint UUIDs.
            RemoveRequest removeRequest = new RemoveRequest()
                    .setParentType(ResourceConstants.TYPE.UNCOMMITTED_BACKUP_OBJECT)
                    .setParentIdentifier(bo.getUuid())
                    .setObjectTypes(CollectionUtils.arl(ResourceConstants.TYPE.UNCOMMITTED_SAVEPOINT))
                    .setObjectIdentifiers(pluginSavepointsMap.values().stream().map(AbstractPluginSavepoint::getUuid).collect(Collectors.toList()))
                    .setFilterClosure(filterClosure);

            volatileObjectService.removeVolatileObjects(removeRequest);

            if (!uncommittedSavepointUuids.isEmpty()) {
                alerter.l7info(CustomOptions.prefixedBy(pbo), "services.bo.create.sp.uncommitted", String.join(", ", uncommittedSavepointUuids));

                for (String uncommittedSavepoint : uncommittedSavepointUuids) {
                    // The map is the caller's own map, so these removals keep the create loop from
                    // adding uncommitted savepoints.
                    pluginSavepointsMap.remove(uncommittedSavepoint);
                }
            }
        } catch (Throwable e) {
            // Errors are logged without rethrowing, so they never roll back the sync.
            alerter.error(e);
        }
    }

    /**
     * A standalone repository owns the object directly; a member makes the federated repository
     * the owner and is added to the object's member list.
     */
    private void setBackupObjectRepositoryMember(BackupRepository br, BackupObject bo) {
        if (!br.isFederatedRepositoryMember()) {
            bo.setRepository(br);
            return;
        }

        BackupRepository federatedRepository = gr.get(BackupRepository.class, br.getFederatedRepositoryId());

        bo.setRepository(federatedRepository);

        // Created lazily for objects that had no members yet.
        if (bo.getFederatedRepositoryMembers() == null) {
            bo.setFederatedRepositoryMembers(new ArrayList<>());
        }

        // Members are compared by id, so repeated syncs from the same member do not add it twice.
        if (bo.getFederatedRepositoryMembers().stream().noneMatch(member -> member.getId().equals(br.getId()))) {
            bo.getFederatedRepositoryMembers().add(br);
        }
    }

    /**
     * Check if we need to handle migration of a savepoint for Federated Repository
     *
     * @param storageUuid uuid of the federated repository the check is running for
     * @param psp         savepoint reported by the plugin
     * @param hvType      type of backup object
     * @param sourceType  source type object of backup object
     * @return true, if we need to wait until savepoint migration is finished
     */
    public boolean isSavepointMigrationPending(String storageUuid, AbstractPluginSavepoint psp, CommonConstants.HvType hvType, BackupObject.SOURCE_TYPE sourceType) {
        try {
            // Without source metadata there is nothing to inspect, so the savepoint is not treated
            // as pending.
            if (psp.getSourceItemMetadata() == null) {
                return false;
            }
            String metadata = new String(psp.getSourceItemMetadata(), StandardCharsets.UTF_8);
            // The integration is chosen by the hypervisor type the caller passes, which in this
            // class is the backup object's type.
            SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);
            GetMetadataInfoResponse response = integration.getMetadataInfo(metadata, sourceType);
            // Compared by identity with the EMPTY constant; any other response is checked for the
            // migrating federated repository's UUID.
            if (response == GetMetadataInfoResponse.EMPTY) {
                return false;
            }

            // check if the savepoint is being migrated by the same federated repository
            return storageUuid.equals(response.getMigratedByFederatedRepositoryUuid());
        } catch (Throwable t) {
            // Any failure is logged and treated as not pending, so the caller goes on with its
            // duplicate bookkeeping.
            alerter.error(t);
            return false;
        }
    }

}
