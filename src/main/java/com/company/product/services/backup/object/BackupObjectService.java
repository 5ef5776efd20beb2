package com.company.product.services.backup.object;

import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.services.job.management.dto.SavepointDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CountVmTypesResponse;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.call.GetBackupSizeResponse;
import com.company.product.services.backup.object.call.UpdateSavepointStateResponse;
import com.company.product.services.backup.object.dto.BackupObjectFields1;
import com.company.product.services.backup.object.dto.BackupSizeInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObjectFilter;
import com.company.product.services.backup.object.model.BackupObjectStateInfo;
import com.company.product.services.backup.object.model.BackupObjectStats;
import com.company.product.services.backup.object.operation.CreateOrUpdateBackupObjectOperation;
import com.company.product.services.backup.object.operation.CreateOrUpdateSavepointOperation;
import com.company.product.services.backup.object.operation.CreateOrUpdateTapeBackupObjectOperation;
import com.company.product.services.backup.object.operation.CreateOrUpdateTapeSavepointOperation;
import com.company.product.services.backup.object.operation.GetBackupObjectEncryptionStateOperation;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.IteratorCallback;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.indexing.core.FileIndexingService;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.GetSavepointMetadataInfoResponse;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.SavepointServiceException;
import com.company.product.services.savepoint.core.call.CheckEncryptionStateResponse;
import com.company.product.services.savepoint.core.dao.SavepointDao;
import com.company.product.services.savepoint.core.dto.ConsumedSavepointInfo;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton whose methods use three transaction styles: the caller's transaction,
 * REQUIRES_NEW on the annotation, or an explicit gr.writeInNew block; which one a method uses
 * decides whether its writes survive a rollback in the caller.
 */
@Service
public class BackupObjectService {

    /**
     * Receives the warnings, info and error alerts of this service, such as unknown savepoint
     * uuids, state changes and failed encryption steps.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;

    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Generic persistence entry point used by nearly every method for attribute queries, counts,
     * iteration with callbacks, reattaching detached entities and saving.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private SavepointService savepointService;

    @Autowired
    private TapeCartridgeService tapeCartridgeService;

    @Autowired
    private JobService jobService;

    /**
     * Supplies queries that the resolver's attribute API does not express directly: id lists per
     * repository, savepoint counts per check state, consumed sizes and VM type counts.
     */
    @Autowired
    private BackupObjectDao backupObjectDao;

    /**
     * Used only by getBackupSizeInXDays to fetch consumed sizes of savepoints inside a time
     * window.
     */
    @Autowired
    private SavepointDao savepointDao;

    @Autowired
    private BackupRepositoryService backupRepositoryService;

    @Autowired
    private BackupService backupService;

    /**
     * Decides whether a savepoint is encrypted, verifies its encryption metadata and decrypts
     * hashes; updateSavepointState uses it to force CORRUPTED on savepoints whose metadata fails
     * to verify.
     */
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    private FileIndexingService fileIndexingService;

    @Autowired
    private GetBackupObjectEncryptionStateOperation getBackupObjectEncryptionStateOperation;

    @Autowired
    private CreateOrUpdateBackupObjectOperation createOrUpdateBackupObjectOperation;

    @Autowired
    private CreateOrUpdateSavepointOperation createOrUpdateSavepointOperation;

    @Autowired
    private CreateOrUpdateTapeBackupObjectOperation createOrUpdateTapeBackupObjectOperation;

    @Autowired
    private CreateOrUpdateTapeSavepointOperation createOrUpdateTapeSavepointOperation;

    /**
     * Creates or updates a repository-based backup object from the plugin's description;
     * disableConsumed is passed through unchanged to the operation bean.
     */
    public CreateOrUpdateBackupObjectResponse createOrUpdate(BackupRepository backupRepository,
                                                             AbstractPluginBackupObject pluginBackupObject,
                                                             boolean disableConsumed) throws BackupObjectServiceException {
        return createOrUpdateBackupObjectOperation.createOrUpdate(backupRepository, pluginBackupObject, disableConsumed);
    }

    /**
     * Delegates to the operation's add-or-update call, so a savepoint that already exists is
     * updated instead of being added a second time.
     */
    public Savepoint addSavepoint(BackupObject backupObject,
                                  AbstractPluginSavepoint pluginSavepoint,
                                  BackupRepository backupRepository) throws BackupObjectServiceException {
        return createOrUpdateSavepointOperation.addOrUpdateSavepoint(backupObject, pluginSavepoint, backupRepository);
    }

    /**
     * Tape variant of createOrUpdate: the backup object is tied to a tape cartridge instead of a
     * backup repository.
     */
    public CreateOrUpdateBackupObjectResponse createOrUpdateTapeBackup(TapeCartridge cartridge, AbstractPluginBackupObject pluginBackupObject) throws BackupObjectServiceException {
        return createOrUpdateTapeBackupObjectOperation.createOrUpdate(cartridge, pluginBackupObject);
    }

    /**
     * Tape variant of addSavepoint: the savepoint is recorded against the given cartridge as well
     * as the backup object.
     */
    public Savepoint addOrUpdateTapeSavepoint(TapeCartridge cartridge, BackupObject backupObject, AbstractPluginSavepoint pluginSavepoint) throws BackupObjectServiceException {
        return createOrUpdateTapeSavepointOperation.addOrUpdateTapeSavepoint(cartridge, backupObject, pluginSavepoint);
    }

    /**
     * Remove backup objects for specified {@link BackupRepository}
     *
     * @param br BackupRepository
     * @return List of removed backup objects
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public List<BackupObject> removeBy(BackupRepository br) throws BackupObjectServiceException {
        // Any failure, including one in the middle of the loop, is wrapped, and rollbackFor
        // Throwable rolls back every removal done so far in this transaction.
        try {
            // Matches every backup object whose repository association is br, including child
            // objects and self backups.
            List<BackupObject> list = gr.getMultipleByAttribute(BackupObject.class, null, "repository", br);
            List<BackupObject> deletedList = new ArrayList<>();
            for (BackupObject bo : list) {
                // Objects are removed one at a time so that each can be added to the returned list
                // only after its own removal call did not throw.
                gr.remove(bo);
                deletedList.add(bo);
            }
            return deletedList;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Remove backup object
     *
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void remove(BackupObject bo) throws BackupObjectServiceException {
        // REQUIRES_NEW makes the removal commit on its own, apart from any transaction the caller
        // has open.
        try {
            // Flushing inside the new transaction makes the delete run now, so constraint errors
            // surface here and come back wrapped instead of at some later commit.
            gr.removeAndFlush(bo);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Get BackupObject by uuid and repository uuid
     *
     * @param boUuid BackupObject UUID
     * @param brUuid BackupRepository UUID
     * @return
     * @throws BackupObjectServiceException
     */
    public BackupObject getByBoUuidAndBrUuid(String boUuid,
                                             String brUuid) throws BackupObjectServiceException {
        try {
            // The alias join on repository is what makes the repository.uuid criterion usable, so
            // both uuids are matched in one query.
            return gr.getSingleByAttribute(BackupObject.class, Restriction.withAlias("repository"), "uuid",
                    boUuid, "repository.uuid", brUuid);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Get BackupObject by uuid and repository
     *
     * @param boUuid BackupObject UUID
     * @param br     BackupRepository
     * @return
     * @throws BackupObjectServiceException
     */
    public BackupObject getBoByUuidAndRepository(String boUuid,
                                                 BackupRepository br) throws BackupObjectServiceException {
        try {
            // Same lookup as getByBoUuidAndBrUuid, but matches the repository entity directly, so
            // no join alias is needed.
            return gr.getSingleByAttribute(BackupObject.class, null, "uuid",
                    boUuid, "repository", br);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Gets specified backup repository child backup objects
     *
     * @param br
     * @return List of child backup objects
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getByRepository(BackupRepository br) throws BackupObjectServiceException {
        // Delegates with no name filter and with self backups included.
        return getByRepository(br, null, false);
    }

    /**
     * Gets specified backup repository child backup objects filtered by hypervisor type
     *
     * @param br
     * @param hvType HypervisorType
     * @return List of child backup objects
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getByRepositoryAndHvType(BackupRepository br, CommonConstants.HvType hvType) throws BackupObjectServiceException {
        try {
            // Both criteria must match; the result is ordered by the NAME_ASC_CI restriction.
            return gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI, "repository", br, "hvType", hvType);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Builds a two-level count of non-child backup objects, first by hypervisor type and then by
     * source type, for a plain repository or for one member of a federated repository.
     */
    @Transactional(readOnly = true)
    public Map<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> getPerHypervisorCount(BackupRepository br) throws BackupObjectServiceException {
        try {
            List<String> categoryFields = new ArrayList<>();
            categoryFields.add("hvType");
            categoryFields.add("sourceType");
            List<Object[]> result;
            // A federated member holds no backup objects of its own; they belong to the federated
            // repository and list the member among their federatedRepositoryMembers, so the count
            // is taken there and narrowed to this member's id.
            if (br.isFederatedRepositoryMember()) {
                BackupRepository federatedRepository = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
                result = gr.getInstanceCountByCategories(BackupObject.class,
                        Restriction.withAlias("federatedRepositoryMembers"),
                        categoryFields,
                        "repository", federatedRepository,
                        "federatedRepositoryMembers.id", br.getId(),
                        BackupObjectFilter.IS_CHILD.getField(), false);
            } else {
                result = gr.getInstanceCountByCategories(BackupObject.class,
                        null,
                        categoryFields,
                        "repository", br,
                        BackupObjectFilter.IS_CHILD.getField(), false);
            }
            // Each result row is [hvType, sourceType, count]; the map is sized by the row count,
            // which is an upper bound on the number of distinct hypervisor types.
            Map<CommonConstants.HvType, Map<BackupObject.SOURCE_TYPE, Long>> resultingMap = new HashMap<>(result.size());
            for (Object[] item : result) {
                // A fresh inner map is built for each row but kept only when its hypervisor type
                // is first seen; otherwise the row's pair goes into the map already stored.
                Map<BackupObject.SOURCE_TYPE, Long> sourceTypeMap = new HashMap<>();
                sourceTypeMap.put((BackupObject.SOURCE_TYPE) item[1], (Long) item[2]);
                // Example: rows (A, X, 3), (A, Y, 2) and (B, X, 1) give {A: {X: 3, Y: 2}, B: {X:
                // 1}}.
                if (resultingMap.get((CommonConstants.HvType) item[0]) == null) {
                    resultingMap.put((CommonConstants.HvType) item[0], sourceTypeMap);
                } else {
                    Map<BackupObject.SOURCE_TYPE, Long> currentSourceTypeMap = resultingMap.get((CommonConstants.HvType) item[0]);
                    currentSourceTypeMap.put((BackupObject.SOURCE_TYPE) item[1], (Long) item[2]);
                }
            }
            return resultingMap;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Gets specified backup repository child backup object ids
     *
     * @return List of child backup object ids
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public List<Long> getIdsByRepository(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Only ids are loaded, without the entities.
            List<Long> list = backupObjectDao.getBackupObjectIds(br);
            if (list != null && !list.isEmpty()) {
                return list;
            }
            // A null or empty DAO result is normalised to the immutable Collections.emptyList, so
            // callers must not add to the returned list.
            return Collections.emptyList();
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Gets specified backup repository child backup object Vids
     *
     * @return List of child backup object Vids
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public List<String> getVidsByRepository(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Loads whole entities ordered by name, then converts each to its vid in that order.
            List<BackupObject> list = gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI, "repository", br);
            return InventoryTypeService.toVid(list);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Get count of all backup objects for specified hypervisor type
     *
     * @param hvType Hypervisor type as {@link CommonConstants.HvType}
     * @return instance count
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public long getCountByHvType(CommonConstants.HvType hvType) throws BackupObjectServiceException {
        try {
            // Counts across all repositories, with no repository filter.
            return backupObjectDao.getCountByHvType(hvType);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Get count of all child backup objects of repository
     *
     * @param br BackupRepository
     * @return instance count
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public long getCountByRepository(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Unlike getPerHypervisorCount, this count has no isChild filter, so child backup
            // objects are included.
            return gr.getInstanceCount(BackupObject.class, null, "repository", br);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public long getCountByFederatedRepositoryMember(BackupRepository fr, BackupRepository frm) throws BackupObjectServiceException {
        try {
            // Counts backup objects of the federated repository fr whose member list contains frm;
            // the alias join on federatedRepositoryMembers makes the member id criterion possible.
            return gr.getInstanceCount(BackupObject.class, Restriction.withAlias("federatedRepositoryMembers"),
                    "repository", fr,
                    "federatedRepositoryMembers.id", frm.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Gets specified backup repository child backup objects
     *
     * @param br
     * @return List of child backup objects
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getByRepository(BackupRepository br, @N String filter, boolean isSkipSelfBackup) throws BackupObjectServiceException {
        // A non-null filter switches to partial name search, whose ordering is up to that search;
        // a null filter gives the full list ordered by NAME_ASC_CI.
        try {
            if (isSkipSelfBackup) {
                // Self backups are left out by restricting sourceType to the
                // ALL_EXCEPT_SELF_BACKUP list instead of excluding a single value.
                List<BackupObject.SOURCE_TYPE> sourceTypes = BackupObject.SOURCE_TYPE.ALL_EXCEPT_SELF_BACKUP;
                return filter != null
                        ? gr.searchByPartialName(BackupObject.class, filter, "repository", br, "sourceType", sourceTypes)
                        : gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI, "repository", br, "sourceType", sourceTypes);
            }
            return filter != null
                    ? gr.searchByPartialName(BackupObject.class, filter, "repository", br)
                    : gr.getMultipleByAttribute(BackupObject.class, Restriction.NAME_ASC_CI, "repository", br);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Iterate over all backup repository child backup objects and execute callback for every item
     *
     * @param backupRepository
     * @throws BackupObjectServiceException
     */
    public void getByRepository(BackupRepository backupRepository,
                                IteratorCallback<BackupObject> callback) throws BackupObjectServiceException {
        // Streams the same set as getByRepository(br) into the callback one item at a time,
        // ordered by name, so no full list is built in memory; there is no transaction annotation
        // on this method.
        try {
            gr.iterateMultipleByAttribute(BackupObject.class, callback, Restriction.NAME_ASC_CI, "repository", backupRepository);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Return list of {@link TransporterHost} for specified backup object
     *
     * @param bo {@link BackupObject}
     * @return Set of {@link TransporterHost}
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public Set<TransporterHost> getTransporters(BackupObject bo, String savepointVid) throws BackupObjectServiceException {
        // Finds which transporter hosts can reach the data of a backup object; savepointVid is
        // used only for backup objects in a federated repository.
        try {
            // The backup object is reattached so its lazy repository can be read; a null
            // repository marks a tape-based backup object.
            BackupRepository br = gr.reattach(bo).getRepository();
            Set<TransporterHost> transporterHosts = new HashSet<>(0);
            if (br != null) {
                if (br.isFederatedRepository()) {
                    // bo is replaced by its reattached instance so that getLastSavepoint below can
                    // load lazily.
                    bo = gr.reattach(bo);
                    Savepoint processingSavepoint = savepointVid != null ?
                            gr.get(Savepoint.class, InventoryTypeService.getIdFromVid(savepointVid)) : null;
                    // With no savepointVid, or when the lookup by its id yields null, the last
                    // savepoint of the backup object decides which member is used.
                    if (processingSavepoint == null) {
                        processingSavepoint = bo.getLastSavepoint();
                    }
                    // In a federated repository the savepoint's actual repository id names the
                    // member that stores the data, and that member's transporter is returned
                    // instead of the federated repository's.
                    BackupRepository actualRepository = gr.get(BackupRepository.class, processingSavepoint.getActualRepositoryId());
                    transporterHosts.add(actualRepository.getTransporterHost());
                } else {
                    transporterHosts.add(br.getTransporterHost());
                }
            } else {
                // Tape path: the hosts come from the devices holding the tape backups of the last
                // savepoint.
                bo = gr.reattach(bo);
                bo.getLastSavepoint().getTapeBackups().forEach(tapeBackup -> {
                    TapeCartridge tapeCartridge = tapeBackup.getTapeCartridge();
                    // Cartridges with no device add nothing; the HashSet drops a host that appears
                    // for several cartridges.
                    if (tapeCartridge.getDevice() != null) {
                        transporterHosts.add(tapeCartridge.getDevice().getAssignedTransporter());
                    }
                });
            }
            return transporterHosts;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public String getStorageVid(BackupObject bo) throws BackupObjectServiceException {
        try {
            BackupObject backupObject = gr.reattach(bo);
            // Returns the vid of the repository for repository-based objects, or of the last
            // cartridge that holds the object for tape-based ones.
            if (bo.getRepository() != null) {
                return InventoryTypeService.toVid(backupObject.getRepository());
            } else {
                return InventoryTypeService.toVid(tapeCartridgeService.getLastCartridgeByBo(backupObject));
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * New transaction to update Savepoint fields.
     *
     * @param br
     * @param boUuid
     * @param spUuids
     * @param states
     * @return
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public UpdateSavepointStateResponse updateSavepointState(BackupRepository br,
                                                             String boUuid,
                                                             String[] spUuids,
                                                             RepositoryMaintenanceRequest.MaintenanceListener.STATE[] states) throws BackupObjectServiceException {
        // Applies a storage maintenance report to one backup object: each listed savepoint uuid
        // gets the matching entry of states, listed savepoints marked REMOVED are either confirmed
        // as removed or reset, and known savepoints missing from the report become NOT_FOUND.
        // Returns the backup object and the confirmed removed savepoints, or a null object with an
        // empty list when the report does not apply.
        try {
            // One timestamp taken up front is used for every checked time set in this run.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            boolean isFederatedRepositoryMember = br.isFederatedRepositoryMember();
            List<Savepoint> removedSavepoints = new ArrayList<>();
            BackupRepository federatedRepository;
            // For a federated member, backup objects are stored under the federated repository, so
            // the lookup by uuid is done there.
            if (isFederatedRepositoryMember) {
                federatedRepository = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
            } else {
                federatedRepository = null;
            }
            BackupObject backupObject;
            if (isFederatedRepositoryMember) {
                backupObject = getBoByUuid(federatedRepository, boUuid);
            } else {
                backupObject = getBoByUuid(br, boUuid);
            }
            // An unknown backup object uuid is logged and returns an empty response instead of
            // failing.
            if (backupObject == null) {
                alerter.l7warn("services.bo.sp.state.update1", boUuid);
                return new UpdateSavepointStateResponse(null, removedSavepoints);
            }
            // br is reattached before its id and name are read for the ownership check.
            br = gr.reattach(br);
            // The found backup object must belong to br, or for a member, to br's federated
            // repository; otherwise the report is logged and ignored.
            if ((!isFederatedRepositoryMember && !backupObject.getRepository().getId().equals(br.getId())) ||
                    (isFederatedRepositoryMember && !backupObject.getRepository().getId().equals(federatedRepository.getId()))) {
                alerter.l7warn("services.bo.sp.state.update4", boUuid, br.getName());
                return new UpdateSavepointStateResponse(null, removedSavepoints);
            }
            // Map of savepoint uuid to savepoint for the savepoints this report covers; after the
            // loop below, what is left in it are the savepoints the storage did not report.
            Map<String, Savepoint> existingMap = new HashMap<>(backupObject.getSavepoints().size());
            for (Savepoint savepoint : backupObject.getSavepoints()) {
                // A member only reports its own data, so savepoints held by other members of the
                // federation are left out and are never marked by this report.
                if (isFederatedRepositoryMember && !savepoint.getActualRepositoryId().equals(br.getId())) {
                    continue;
                }
                existingMap.put(savepoint.getUuid(), savepoint);
            }
            // spUuids and states are parallel arrays: states[i] belongs to spUuids[i], so states
            // must have at least as many entries as spUuids.
            for (int i = 0; i < spUuids.length; i++) {
                String spUuid = spUuids[i];
                Savepoint sp = existingMap.get(spUuid);
                // A reported uuid that the backup object does not have, or that another member
                // holds, is logged and skipped.
                if (sp == null) {
                    alerter.l7warn("services.bo.sp.state.update2", spUuid);
                    continue;
                }
                // Removed from the map before the checks below, so a reported savepoint is never
                // marked NOT_FOUND later, even when its state update is skipped.
                existingMap.remove(spUuid);
                // Backup Copy State has higher priority, Repository Storage State is not applied
                if (sp.isFederatedRepositorySavepoint() && sp.getCheckState().isFederatedRepositoryInvalidState()) {
                    alerter.l7warn(Options.prefixedBy(sp),
                            "services.bo.sp.state.ignoring",
                            sp.getUuid(), toCheckState(states[i]), sp.getCheckState());
                    continue;
                }
                // For encrypted savepoints the reported state is replaced by CORRUPTED when
                // metadata verification reports corruption or throws.
                if (savepointEncryptionOptionsService.isEncrypted(sp) && isCorruptEncryptedSavepoint(sp)) {
                    // Corrupt encryption metadata marks the savepoint as corrupted regardless of reported state
                    sp.setCheckState(Savepoint.CHECK_STATE.CORRUPTED).setChecked(now);
                } else {
                    sp.setCheckState(toCheckState(states[i])).setChecked(now);
                }
                // Each savepoint is saved on its own; with rollbackFor Throwable any later failure
                // rolls back all of them, since the method runs in its own transaction.
                gr.save(sp);
                if (Savepoint.CHECK_STATE.CORRUPTED.equals(sp.getCheckState())) {
                    alerter.l7warn(Options.prefixedBy(sp), "services.bo.sp.state.marking",
                            sp.getUuid(), sp.getCheckState());
                }
            }
            // Handle savepoints marked as removed
            for (Savepoint sp : backupObject.getSavepoints()) {
                if (sp.getRemovalState() == Savepoint.REMOVAL_STATE.REMOVED) {
                    // A REMOVED savepoint that the storage did not report is confirmed as gone: it
                    // is returned to the caller and taken out of the map so it is not also marked
                    // NOT_FOUND.
                    if (existingMap.containsKey(sp.getUuid())) {
                        alerter.l7warn(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.missing3",
                                sp.getName(), sp.getId(), sp.getUuid());
                        existingMap.remove(sp.getUuid());
                        removedSavepoints.add(sp);
                        continue;
                    }
                    // A REMOVED savepoint that is not left in the map goes back to NEUTRAL removal
                    // state.
                    alerter.l7warn(CustomOptions.prefixedBy(backupObject), "services.bo.create.sp.missing4",
                            sp.getName(), sp.getId(), sp.getUuid());
                    sp.setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL);
                    gr.save(sp);
                }
            }
            // Example: savepoints A, B, C with a report of A as VERIFIED and B as null leaves C in
            // the map; if C is REMOVED it is returned as removed, otherwise it becomes NOT_FOUND.
            for (Map.Entry<String, Savepoint> entry : existingMap.entrySet()) {
                Savepoint sp = entry.getValue();
                // Savepoints already NOT_FOUND are skipped, so their checked time is not moved and
                // no repeat alert is logged.
                if (sp.getCheckState() == Savepoint.CHECK_STATE.NOT_FOUND) {
                    continue;
                }
                sp.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND).setChecked(now);
                gr.save(sp);
                alerter.l7warn(Options.prefixedBy(sp), "services.bo.sp.state.marking",
                        sp.getUuid(), sp.getCheckState());
            }
            return new UpdateSavepointStateResponse(backupObject, removedSavepoints);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void setRemovalState(List<Savepoint> savepoints,
                                Savepoint.REMOVAL_STATE state) throws BackupObjectServiceException {
        // Runs in a new transaction so the removal state commits whatever happens to the caller;
        // an empty list sets nothing.
        try {
            for (Savepoint savepoint : savepoints) {
                savepoint.setRemovalState(state);
            }
            // The whole list is saved in a single call after every state is set.
            gr.save(savepoints);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void removeSavepoints(BackupObject backupObject,
                                 List<Long> removedSavepointIds) throws BackupObjectServiceException {
        // Drops the given savepoints from the backup object and rebuilds its stats: consumed is
        // reduced by what the dropped savepoints consumed, and corrupted and not-found counts are
        // recounted over the savepoints that stay.
        try {
            backupObject = gr.reattach(backupObject);
            BackupObjectStats backupObjectStats = backupObject.getStats();
            int corruptedCount = 0;
            int notFoundCount = 0;
            // A null consumed figure counts as 0. Example: consumed 100 with one removed savepoint
            // that consumed 30 gives 70.
            long newConsumed = backupObjectStats.getConsumed() != null ? backupObjectStats.getConsumed() : 0;
            Iterator<Savepoint> iterator = backupObject.getSavepoints().iterator();
            while (iterator.hasNext()) {
                Savepoint sp = iterator.next();
                // Matching is by id; contains on a List of Long is a linear scan per savepoint.
                if (removedSavepointIds.contains(sp.getId())) {
                    newConsumed = newConsumed - (sp.getConsumed() != null ? sp.getConsumed() : 0);
                    // Removing through the iterator is what allows changing the collection while
                    // walking it; a plain for-each removal would throw
                    // ConcurrentModificationException.
                    iterator.remove();
                    continue;
                }
                // A savepoint is counted at most once: corrupted is checked first, and only
                // non-corrupted ones are checked for not found.
                if (sp.isCorrupted()) {
                    corruptedCount++;
                    continue;
                }
                if (sp.isNotFound()) {
                    notFoundCount++;
                }
            }
            backupObjectStats.setCorrupted(corruptedCount)
                    .setNotFound(notFoundCount)
                    .setConsumed(newConsumed);
            backupObject.setUpdated(DatetimeUtils.getCurrentDatetime());
            // Stats are saved apart from the backup object, which is saved last with its new
            // updated time.
            gr.save(backupObjectStats);
            gr.save(backupObject);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    @Transactional(readOnly = true)
    public DateTime getLatestSavepointCreatedDate(BackupObject bo) throws BackupObjectServiceException {
        try {
            // Sorted by created descending and limited to one row, so only the newest savepoint is
            // loaded; returns null when the backup object has no savepoints.
            List<Savepoint> latestSavepoint = gr.getMultipleByAttribute(Savepoint.class,
                    Restriction.desc("created").max(1), "backupObjectSavepointId", bo.getId());
            return latestSavepoint.isEmpty() ? null : latestSavepoint.get(0).getCreated();
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Gets savepoints for specified backup object
     *
     * @param bo
     * @return
     * @throws BackupObjectServiceException
     */
    public List<Savepoint> getSavepoints(BackupObject bo) throws BackupObjectServiceException {
        try {
            // Savepoints point to their backup object through the backupObjectSavepointId
            // attribute, not through an association; the oldest-first order is what
            // willBreakSavepointChains and the removal checks rely on.
            return gr.getMultipleByAttribute(Savepoint.class, Restriction.asc("created"),
                    "backupObjectSavepointId", bo.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Iterate over specified backup object savepoints and execute callback for each savepoint
     *
     * @param backupObject
     * @param callback
     * @throws BackupObjectServiceException
     */
    public void getSavepoints(BackupObject backupObject,
                              IteratorCallback<Savepoint> callback) throws BackupObjectServiceException {
        try {
            // Streams the same oldest-first savepoints as getSavepoints into the callback without
            // building a list.
            gr.iterateMultipleByAttribute(Savepoint.class, callback, Restriction.asc("created"),
                    "backupObjectSavepointId", backupObject.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Gets backup object savepoint count
     *
     * @param bo
     * @return
     * @throws BackupObjectServiceException
     */
    public Integer getSavepointCount(BackupObject bo) throws BackupObjectServiceException {
        try {
            // The int count from the resolver is boxed into the Integer return value.
            return gr.getInstanceCount(Savepoint.class, null, "backupObjectSavepointId", bo.getId());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Get all savepoint ids for specified backup object
     *
     * @param bo {@link BackupObject}
     * @return List of savepoint Ids for specified backup object
     * @throws BackupObjectServiceException
     */
    public List<Long> getSavepointIds(BackupObject bo) throws BackupObjectServiceException {
        try {
            List<Long> spIdList = new ArrayList<>();
            // Only ids are kept from each savepoint handed to the callback, in oldest-first order.
            gr.iterateMultipleByAttribute(Savepoint.class, savepoint -> {
                spIdList.add(savepoint.getId());
            }, Restriction.asc("created"), "backupObjectSavepointId", bo.getId());
            return spIdList;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Get all savepoint ids for all backup object in specified backup repository
     *
     * @param br {@link BackupRepository}
     * @return List of savepoint Ids for backup objects of specified backup repository
     * @throws BackupObjectServiceException
     */
    public List<Long> getSavepointIds(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Two passes: first the ids of the repository's backup objects are collected, then all
            // savepoints whose backup object id is in that list.
            List<Long> boIdList = new ArrayList<>();
            gr.iterateMultipleByAttribute(BackupObject.class, bo -> {
                boIdList.add(bo.getId());
            }, null, "repository", br);
            // The capacity assumes about ten savepoints per backup object; it only sizes the list
            // and does not limit it.
            List<Long> spIdList = new ArrayList<>(boIdList.size() * 10);
            gr.iterateMultipleByAttribute(Savepoint.class, savepoint -> {
                spIdList.add(savepoint.getId());
            }, null, "backupObjectSavepointId", boIdList);
            return spIdList;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Returns the backup object's savepoints in no set order.
     */
    public List<Savepoint> getSavepointsUseJobRetentionByBo(BackupObject bo) throws BackupObjectServiceException {
        // savepoints without protected policy are included as well
        try {
            List<Savepoint.PROTECTED_POLICY> PROTECTED_POLICIES = CollectionUtils.arl(Savepoint.PROTECTED_POLICY.USE_JOB_RETENTION, null);
            return gr.getMultipleByAttribute(Savepoint.class, null,
                    "backupObjectSavepointId", bo.getId(),
                    "protectedPolicy", PROTECTED_POLICIES);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Get parent backup object for specified savepoint
     *
     * @param sp
     * @return
     * @throws BackupObjectServiceException
     */
    public BackupObject getBackupObject(Savepoint sp) throws BackupObjectServiceException {
        try {
            BackupObject bo = null;
            // A savepoint with no backup object id returns null without a query.
            if (sp.getBackupObjectSavepointId() != null) {
                bo = gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
            }
            return bo;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Check savepoint list contains the latest(last) savepoint for specified backup object
     *
     * @param bo
     * @param spList
     * @return
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public boolean containsLatest(BackupObject bo, List<Savepoint> spList) throws BackupObjectServiceException {
        try {
            // Reattached so the lazy last savepoint can be loaded; a backup object without
            // savepoints gives false.
            bo = gr.reattach(bo);
            Savepoint latest = bo.getLastSavepoint();
            if (latest == null) {
                return false;
            }
            // Membership is tested with CommonUtils.containsIdentifiable on spList and the latest
            // savepoint rather than with List.contains.
            return CommonUtils.containsIdentifiable(spList, latest);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Get backup objects corrupted and not found info
     *
     * @param br BackupRepository
     * @return {@link RepositoryCorruptedInfo}
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public RepositoryCorruptedInfo getCorruptedInfo(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Gathers, for one repository, the ids of backup objects in NOT_FOUND condition and
            // the ids of their savepoints that are NOT_FOUND or CORRUPTED, with four DAO queries;
            // savepoint states are looked up for every backup object of the repository, not only
            // the not-found ones.
            List<Long> boIdList = backupObjectDao.getBackupObjectIds(br);
            List<Long> notFoundBoIdList = backupObjectDao.getBackupObjectIds(br,
                    Hierarchical.CONDITION.NOT_FOUND);
            List<Long> notFoundSpIdList = backupObjectDao.getSavepointIdsByState(boIdList,
                    Savepoint.CHECK_STATE.NOT_FOUND);
            List<Long> corruptedSpIdList = backupObjectDao.getSavepointIdsByState(boIdList,
                    Savepoint.CHECK_STATE.CORRUPTED);
            // The id lists are copied into HashSets so callers can test membership quickly.
            return new RepositoryCorruptedInfo(new HashSet<>(notFoundBoIdList),
                    new HashSet<>(notFoundSpIdList), new HashSet<>(corruptedSpIdList));
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Updates corrupted state for backup objects of given backup repository
     *
     * @param br BackupRepository
     * @throws BackupObjectServiceException
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateCorruptionState(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Recounts corrupted and not-found savepoints from the database for every backup
            // object of the repository and stores the counts in its stats; consumed is left as is,
            // unlike updateFederatedBackupObjectState.
            br = gr.reattach(br);
            List<BackupObject> boList = getByRepository(br);
            for (BackupObject bo : boList) {
                // Two count queries per backup object, so the cost grows with the number of backup
                // objects.
                int corruptedCount = backupObjectDao.getSavepointCountByState(bo.getId(),
                        Savepoint.CHECK_STATE.CORRUPTED);
                int notFoundCount = backupObjectDao.getSavepointCountByState(bo.getId(),
                        Savepoint.CHECK_STATE.NOT_FOUND);
                bo.getStats().setCorrupted(corruptedCount).setNotFound(notFoundCount);
                gr.save(bo.getStats());
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Updates condition for specified backup objects
     *
     * @param backupObjects {@link BackupObject} collection
     * @param condition     {@link Hierarchical.CONDITION}
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateState(Collection<BackupObject> backupObjects, Hierarchical.CONDITION condition) throws BackupObjectServiceException {
        try {
            for (BackupObject backupObject : backupObjects) {
                // All objects are updated in one new transaction, so one failure rolls back the
                // condition change for every object in the collection.
                backupObject = gr.reattach(backupObject);
                backupObject.setCondition(condition);
                gr.save(backupObject);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Updates progress for specified backup object
     *
     * @param bo       {@link BackupObject}
     * @param progress The progress percentage of the backup object verification
     * @throws BackupObjectServiceException
     */
    public void setProgress(BackupObject bo, Integer progress) throws BackupObjectServiceException {
        try {
            // The parameter bo is captured by the lambda, so the reattached copy goes into localBo
            // instead of reassigning bo.
            gr.writeInNew(() -> {
                BackupObject localBo = gr.reattach(bo);
                BackupObjectStateInfo stateInfo = localBo.getStateInfo();
                stateInfo.setProgress(progress);
                // Flushed at once so the new progress is written before the block returns.
                gr.saveAndFlush(stateInfo);
            });
            // The progress alert is raised only after the write block has returned.
            alerter.l7info(Options.prefixedBy(bo), "services.backup.bo.progress.change", progress);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Updates status of backup object
     *
     * @param bo     {@link BackupObject}
     * @param status The status of backup object verification
     * @throws BackupObjectServiceException
     */
    public void updateBackupObjectVerificationStatus(BackupObject bo, BackupObjectStateInfo.STATUS status)
            throws BackupObjectServiceException {
        try {
            // Sets the verification status and, in the same write block, recounts corrupted and
            // not-found savepoints into the stats.
            gr.writeInNew(() -> {
                BackupObject localBo = gr.reattach(bo);
                BackupObjectStateInfo stateInfo = localBo.getStateInfo();
                stateInfo.setStatus(status);
                // Status NONE also resets progress to 0; other statuses keep the current progress.
                if (status.equals(BackupObjectStateInfo.STATUS.NONE)) {
                    stateInfo.setProgress(0);
                }
                // Example: a backup object with two CORRUPTED and one NOT_FOUND savepoint ends
                // with corrupted 2 and notFound 1, whatever the stats said before.
                int corruptedCount = backupObjectDao.getSavepointCountByState(localBo.getId(),
                        Savepoint.CHECK_STATE.CORRUPTED);
                int notFoundCount = backupObjectDao.getSavepointCountByState(localBo.getId(),
                        Savepoint.CHECK_STATE.NOT_FOUND);
                localBo.getStats().setCorrupted(corruptedCount).setNotFound(notFoundCount);
                gr.save(localBo.getStats());
                gr.save(stateInfo);
            });
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Updates status of backup object
     *
     * @param bo     {@link BackupObject}
     * @param status The status of backup object verification
     * @throws BackupObjectServiceException
     */
    public void updateBackupObjectStatus(BackupObject bo, BackupObjectStateInfo.STATUS status)
            throws BackupObjectServiceException {
        try {
            // Same status and progress rules as updateBackupObjectVerificationStatus, but the
            // stats are not recounted.
            gr.writeInNew(() -> {
                BackupObject localBo = gr.reattach(bo);
                BackupObjectStateInfo stateInfo = localBo.getStateInfo();
                stateInfo.setStatus(status);
                if (status.equals(BackupObjectStateInfo.STATUS.NONE)) {
                    stateInfo.setProgress(0);
                }
                gr.save(stateInfo);
            });
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Maps a reported maintenance state to a savepoint check state: VERIFIED and CORRUPTED map to
     * themselves, while null and every other state map to NEUTRAL.
     */
    private Savepoint.CHECK_STATE toCheckState(RepositoryMaintenanceRequest.MaintenanceListener.STATE psCheckState) {
        if (psCheckState == null) {
            return Savepoint.CHECK_STATE.NEUTRAL;
        }
        switch (psCheckState) {
            case VERIFIED:
                return Savepoint.CHECK_STATE.VERIFIED;
            case CORRUPTED:
                return Savepoint.CHECK_STATE.CORRUPTED;
            default:
                return Savepoint.CHECK_STATE.NEUTRAL;
        }
    }

    /**
     * Returns a collection of backup objects with intermediate status
     *
     * @return {@link Collection} of {@link BackupObject}
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW)
    public Collection<BackupObject> getInIntermediateStatuses() throws BackupObjectServiceException {
        try {
            // REQUIRES_NEW with readOnly reads the statuses in a fresh transaction; the alias join
            // on stateInfo allows matching stateInfo.status against the list of intermediate
            // states.
            return gr.getMultipleByAttribute(
                    BackupObject.class,
                    Restriction.withAlias("stateInfo"),
                    "stateInfo.status", BackupObjectStateInfo.STATUS.getIntermediateStates());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Gets backup objects with source type self backup
     */
    public List<BackupObject> getSelfBackupObject(BackupRepository backupRepository) {
        // No exception wrapping here: any error from the resolver reaches the caller unchanged.
        return gr.getMultipleByAttribute(
                BackupObject.class,
                null,
                "repository", backupRepository,
                "sourceType", BackupObject.SOURCE_TYPE.SELF_BACKUP);
    }

    /**
     * Check backup object with associated repository with source type self backup exists
     */
    public boolean hasSelfBackupObject(BackupRepository br) {
        // Counts rather than loads, and returns true for one or more self backup objects in the
        // repository.
        int count = gr.getInstanceCount(
                BackupObject.class,
                null,
                "repository", br,
                "sourceType", BackupObject.SOURCE_TYPE.SELF_BACKUP);
        return count > 0;
    }

    /**
     * Get count of backup objects with source type Self Backup
     *
     * @return Self Backup objects count
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public long getSelfBackupCount() throws BackupObjectServiceException {
        try {
            // Counts self backup objects across all repositories.
            return gr.getInstanceCount(BackupObject.class, null, "sourceType", BackupObject.SOURCE_TYPE.SELF_BACKUP);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Collects parent items of specified backup object
     *
     * @param backupObject {@link BackupObject}
     * @return Set of parent items
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public Set<String> collectParents(BackupObject backupObject) throws BackupObjectServiceException {
        try {
            Set<String> parents = new HashSet<>();
            // The only parent collected is the backup object's repository, so the set holds at
            // most one vid.
            backupObject = gr.reattach(backupObject);
            parents.add(InventoryTypeService.toVid(backupObject.getRepository()));
            return parents;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Set source type for backup object
     *
     * @param backupObject {@link BackupObject}
     * @param type         {@link BackupObject.SOURCE_TYPE}
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void setSourceType(BackupObject backupObject, BackupObject.SOURCE_TYPE type)
            throws BackupObjectServiceException {
        try {
            // Reattached first so the change is made on an instance the resolver can save.
            backupObject = gr.reattach(backupObject);
            backupObject.setSourceType(type);
            gr.save(backupObject);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Validate specified list of savepoints if they can be removed for specified action
     *
     * @param bo             {@link BackupObject}
     * @param spRemovedList  {@link Savepoint} list to be removed
     * @param removeAction   {@link BackupObject.REMOVE_ACTION}
     * @param hasBoBlocking  {@link Boolean} flag is backup object blocking
     * @throws BackupObjectServiceException If specified savepoint list produces action to remove last savepoint.
     *                                      At least one savepoint (non corrupted has precedence over corrupted)
     *                                      in chain must remain in the savepoint chain
     */
    @Transactional(readOnly = true)
    public void validateSavepointRemoval(BackupObject bo, List<Savepoint> spRemovedList,
                                         BackupObject.REMOVE_ACTION removeAction, boolean hasBoBlocking)
            throws BackupObjectServiceException {
        // Rejects a removal that would leave no full savepoint to restore from or that would break
        // an incremental chain; both problems come back as a BackupObjectServiceException.
        try {
            bo = gr.reattach(bo);
            // All savepoints of the backup object, oldest first, both before and after the planned
            // removal are compared below.
            List<Savepoint> spList = getSavepoints(bo);
            Savepoint lastUncorruptedSavepoint = savepointService.getLastFullValidSavepoint(spList);
            Savepoint lastCorruptedSavepoint = savepointService.getLastFullInvalidSavepoint(spList,
                    Savepoint.CHECK_STATE.CORRUPTED);
            // When this setting allows removing backup objects used by a job, the
            // last-full-savepoint rule below is skipped; the chain check still runs.
            boolean canRemoveBackupObjectsUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();
            // The last-full rule applies only when some full savepoint exists and the action is
            // not schedule retention, or when it is schedule retention but the backup object is
            // blocking.
            if (!canRemoveBackupObjectsUsedByJob && (lastUncorruptedSavepoint != null || lastCorruptedSavepoint != null)
                    && (!BackupObject.REMOVE_ACTION.SCHEDULE_RETENTION.equals(removeAction) || hasBoBlocking)) {
                // Savepoints are matched by id, so the removed list may hold different instances
                // of the same savepoints.
                List<Savepoint> spRemainList = subtractSavepointLists(spList, spRemovedList);
                // A valid full savepoint takes precedence: if one exists now, one must remain.
                // Example: with full savepoints F1 valid and F2 corrupted, removing F1 fails even
                // though F2 would remain.
                if (lastUncorruptedSavepoint != null) {
                    if (savepointService.getLastFullValidSavepoint(spRemainList) == null) {
                        throw new BackupObjectServiceException(Lang.get("services.backup.last.uncorrupted.sp"));
                    }
                } else {
                    if (savepointService.getLastFullInvalidSavepoint(spRemainList, Savepoint.CHECK_STATE.CORRUPTED) == null) {
                        throw new BackupObjectServiceException(Lang.get("services.backup.last.sp"));
                    }
                }
            }
            // Runs regardless of the setting and of the removal action.
            if (willBreakSavepointChains(bo, spRemovedList)) {
                throw new BackupObjectServiceException(Lang.get("services.backup.break.sp.chains"));
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Returns true when removing spRemovedList would leave an incremental chain that depends on a
     * removed savepoint. A chain is a FULL savepoint followed by the non-full savepoints up to the
     * next FULL, in created order; removing only a tail of a chain, or the whole chain, is
     * allowed.
     */
    public boolean willBreakSavepointChains(BackupObject bo,
                                            List<Savepoint> spRemovedList) throws BackupObjectServiceException {
        try {
            bo = gr.reattach(bo);
            // Only tape-based objects (no repository) and repositories of type
            // INCREMENTAL_WITH_FULL_BACKUPS are checked; for any other storage type the answer is
            // false.
            boolean shouldCheckDependentSavepoints = bo.getRepository() == null ||
                    bo.getRepository().getDataStorageType().equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);
            if (shouldCheckDependentSavepoints) {
                List<Savepoint> spList = getSavepoints(bo);
                // Savepoints in a federated-invalid check state or pending removal are not counted
                // as chain links.
                spList.removeIf(sp -> sp.getCheckState().isFederatedRepositoryInvalidState() || sp.isPendingRemoval());
                // Parallel to spList: index i of spVidList is the vid of spList.get(i).
                List<String> spVidList = InventoryTypeService.toVid(spList);
                // Sorts the caller's list in place; indexOfSubList below can only match if this
                // order agrees with the created order of spList.
                Collections.sort(spRemovedList);
                List<String> spVidRemovedList = InventoryTypeService.toVid(spRemovedList);
                // Keyed by created time; when several removed savepoints share a time, the last
                // one put wins.
                Map<DateTime, Savepoint> spToRemoveMap = new HashMap<>(spRemovedList.size());
                for (Savepoint sp : spRemovedList) {
                    spToRemoveMap.put(sp.getCreated(), sp);
                }
                // Only FULL savepoints start a chain; the inner loop walks its incrementals and
                // then i jumps ahead to the next FULL.
                for (int i = 0; i < spList.size(); i++) {
                    Savepoint savepoint = spList.get(i);
                    if (savepoint.getType() != Savepoint.TYPE.FULL) {
                        continue;
                    }
                    List<String> currentChainSpRemovedVidList = new ArrayList<>();
                    Savepoint latestIncrementalSp = null;
                    // The full savepoint itself counts as removed if it is in the list, even
                    // though it is not an incremental.
                    if (spVidRemovedList.contains(InventoryTypeService.toVid(savepoint))) {
                        currentChainSpRemovedVidList.add(InventoryTypeService.toVid(savepoint));
                    }
                    int k;
                    for (k = i + 1; k < spList.size(); k++) {
                        Savepoint sp = spList.get(k);
                        if (sp.getType() == Savepoint.TYPE.FULL) {
                            break;
                        }
                        // Ends as the newest incremental of the chain, or stays null when the full
                        // has no incrementals.
                        latestIncrementalSp = sp;
                        String spVid = InventoryTypeService.toVid(sp);
                        boolean spBelongToRemovedList = spVidRemovedList.contains(spVid);
                        // A savepoint that is not itself removed still counts as removed when a
                        // removed savepoint has the same created time, it is not yet in this
                        // chain's list, and the removed one is not federated or is held by the
                        // same member, so a copy of a removed savepoint is treated as going with
                        // it.
                        boolean hasSpDuplicationInRemoveList = !spBelongToRemovedList &&
                                spToRemoveMap.containsKey(sp.getCreated()) &&
                                !currentChainSpRemovedVidList.contains(spVid) && (
                                !spToRemoveMap.get(sp.getCreated()).isFederatedRepositorySavepoint() ||
                                        spToRemoveMap.get(sp.getCreated()).getActualRepositoryId().equals(sp.getActualRepositoryId()));
                        if (spBelongToRemovedList || hasSpDuplicationInRemoveList) {
                            // broken chain
                            currentChainSpRemovedVidList.add(spVid);
                        }
                    }
                    // Breaks when the chain loses something and has incrementals, and either its
                    // newest incremental stays or the removed vids are not one contiguous run of
                    // spVidList. Example, chain F, I1, I2, I3: removing I3, or I2 and I3, or all
                    // four is allowed; removing I2 only, I1 and I3, or F only returns true.
                    if (!currentChainSpRemovedVidList.isEmpty() && latestIncrementalSp != null &&
                            (!currentChainSpRemovedVidList.contains(InventoryTypeService.toVid(latestIncrementalSp)) ||
                                    Collections.indexOfSubList(spVidList, currentChainSpRemovedVidList) == -1)) {
                        return true;
                    }
                    // Set to k - 1 because the for loop's i++ then lands on the FULL that ended
                    // the inner scan.
                    i = k - 1;
                }
            }
            return false;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Keeps, in sourceList order, each savepoint whose id appears in no entry of removeList; this
     * is an n by m scan, and every savepoint in sourceList must have a non-null id.
     */
    private List<Savepoint> subtractSavepointLists(List<Savepoint> sourceList, List<Savepoint> removeList) {
        List<Savepoint> resultList = new ArrayList<>();
        for (Savepoint sp : sourceList) {
            boolean isExists = false;
            for (Savepoint removeSp : removeList) {
                if (sp.getId().equals(removeSp.getId())) {
                    isExists = true;
                    break;
                }
            }
            if (!isExists) {
                resultList.add(sp);
            }
        }
        return resultList;
    }

    /**
     * Get {@link BackupObject} by uuid
     *
     * @param uuid
     * @return
     */
    public BackupObject getByUuid(String uuid) {
        // The same uuid can exist in more than one repository
        // (createBackupObjectForRemovedFederatedRepositoryMember creates such a copy), so this
        // lookup does not pin the repository.
        return gr.getSingleByAttribute(BackupObject.class, null, "uuid", uuid);
    }

    /**
     * Obtains {@link BackupObject} by identifier
     *
     * @param id
     * @return Instance of {@link BackupObject}
     * @throws BackupObjectServiceException If backup object can not be found
     */
    public BackupObject getBoById(Long id) throws BackupObjectServiceException {
        try {
            BackupObject bo = gr.get(BackupObject.class, id);
            // A missing backup object becomes an error with the common.no.item message, which is
            // then wrapped like any other failure.
            ValidationUtils.assertNotNull(bo, "common.no.item");
            return bo;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Tries update BackupObject job name and job uuid retrieved from savepoint metadata.
     * Updated only if job name and job uuid could be found in savepoint metadata.
     *
     * @param bo {@link BackupObject}
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class)
    public void updateJobNameAndJobUuid(BackupObject bo) throws BackupObjectServiceException {
        try {
            // Reattached so the job metadata lookup sees a managed instance; the object is saved
            // even when nothing changed.
            bo = gr.reattach(bo);
            updateJobNameAndJobUuidInternal(bo);
            gr.save(bo);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Copies job name, job uuid and the template flag from the savepoint metadata; when the lookup
     * returns the EMPTY response, compared by reference, the backup object is left untouched.
     */
    private void updateJobNameAndJobUuidInternal(BackupObject bo) {
        GetSavepointMetadataInfoResponse response = jobService.getSavepointMetadataInfo(bo);
        if (response != GetSavepointMetadataInfoResponse.EMPTY) {
            bo.setJobName(response.getJobName())
                    .setJobUuid(response.getJobUuid())
                    .setVmTemplate(response.isTemplate());
        }
    }

    /**
     * Validate if specified backup object has savepoints locked by immutable flag that prevents removal of
     * underlying backups
     *
     * @param bo {@link BackupObject}
     * @return true - if there are savepoints met described criteria, false otherwise
     */
    @Transactional(readOnly = true)
    public boolean hasImmutableSavepoint(BackupObject bo) {
        // Tape-based objects (no repository) and repositories without immutable object lock
        // support give false without a query.
        bo = gr.reattach(bo);
        BackupRepository br = bo.getRepository();
        if (br == null || !br.isImmutableObjectLockSupported()) {
            return false;
        }
        // The cutoff is the repository's own time rather than the local clock; a savepoint whose
        // immutableExpired is at or after it is still locked.
        DateTime repositoryTime = backupRepositoryService.getRepositoryTime(br);
        List<FilterCriterion> criteria = CollectionUtils.arl(
                new FilterCriterion().setName("backupObjectSavepointId").setType(FilterCriterion.TYPE.EQ).setValue(bo.getId()),
                new FilterCriterion().setName("immutableExpired").setType(FilterCriterion.TYPE.GTE).setValue(repositoryTime));
        Filter filter = Filter.create().setCriteria(criteria);
        int totalImmutableSp = gr.getInstanceCount(Savepoint.class, filter);
        return totalImmutableSp > 0;
    }

    /**
     * Validate if specified backup object has savepoints locked by immutable flag in federated repository member
     * that prevents removal of underlying backups
     *
     * @param bo {@link BackupObject}
     * @param br {@link BackupRepository}
     * @return true - if there are savepoints met described criteria, false otherwise
     */
    @Transactional(readOnly = true)
    public boolean hasImmutableSavepointInFederatedRepositoryMember(BackupObject bo, BackupRepository br, boolean corruptedOrMissingSavepointOnly) {
        // Unlike hasImmutableSavepoint, the repository is passed in, so a federated member's lock
        // support and time are used, and only savepoints held by that member are counted.
        bo = gr.reattach(bo);
        if (br == null || !br.isImmutableObjectLockSupported()) {
            return false;
        }
        DateTime repositoryTime = backupRepositoryService.getRepositoryTime(br);
        // The criteria are copied into a new ArrayList so the optional check state criterion can
        // be appended.
        List<FilterCriterion> criteria = new ArrayList<>(CollectionUtils.arl(
                new FilterCriterion().setName("backupObjectSavepointId").setType(FilterCriterion.TYPE.EQ).setValue(bo.getId()),
                new FilterCriterion().setName("actualRepositoryId").setType(FilterCriterion.TYPE.EQ).setValue(br.getId()),
                new FilterCriterion().setName("immutableExpired").setType(FilterCriterion.TYPE.GTE).setValue(repositoryTime)));
        // When set, only locked savepoints that are CORRUPTED or NOT_FOUND count.
        if (corruptedOrMissingSavepointOnly) {
            criteria.add(new FilterCriterion().setName("checkState").setType(FilterCriterion.TYPE.IN)
                    .setValues(CollectionUtils.arl(Savepoint.CHECK_STATE.CORRUPTED, Savepoint.CHECK_STATE.NOT_FOUND)));
        }
        Filter filter = Filter.create().setCriteria(criteria);
        int totalImmutableSp = gr.getInstanceCount(Savepoint.class, filter);
        return totalImmutableSp > 0;
    }

    /**
     * Validate if specified backup object has corrupted or missing savepoints locked by immutable flag that
     * prevents removal of underlying backups
     *
     * @param bo {@link BackupObject}
     * @return true - if there are savepoints met described criteria, false otherwise
     */
    @Transactional(readOnly = true)
    public boolean hasImmutableCorruptedOrMissingSavepoint(BackupObject bo) {
        // Same as hasImmutableSavepoint, but only locked savepoints that are CORRUPTED or
        // NOT_FOUND count.
        bo = gr.reattach(bo);
        BackupRepository br = bo.getRepository();
        if (br == null || !br.isImmutableObjectLockSupported()) {
            return false;
        }
        DateTime repositoryTime = backupRepositoryService.getRepositoryTime(br);
        List<FilterCriterion> criteria = CollectionUtils.arl(
                new FilterCriterion().setName("backupObjectSavepointId").setType(FilterCriterion.TYPE.EQ).setValue(bo.getId()),
                new FilterCriterion().setName("checkState").setType(FilterCriterion.TYPE.IN)
                        .setValues(CollectionUtils.arl(Savepoint.CHECK_STATE.CORRUPTED, Savepoint.CHECK_STATE.NOT_FOUND)),
                new FilterCriterion().setName("immutableExpired").setType(FilterCriterion.TYPE.GTE).setValue(repositoryTime));
        Filter filter = Filter.create().setCriteria(criteria);
        int totalImmutableCorruptedSp = gr.getInstanceCount(Savepoint.class, filter);
        return totalImmutableCorruptedSp > 0;
    }

    /**
     * Splits the days days that end at endTime into one-day buckets and sums the consumed size of
     * the savepoints created in each bucket; days of 0 gives an empty list.
     */
    @Transactional(readOnly = true)
    public GetBackupSizeResponse getBackupSizeInXDays(int days, DateTime endTime) throws BackupObjectServiceException {
        try {
            // The one second offset makes the buckets end one second after endTime. Example: days
            // 2 and endTime day 3 at 10:00:00 gives buckets from day 1 at 10:00:01 to day 2 at
            // 10:00:01 and from there to day 3 at 10:00:01.
            DateTime startTime = endTime.minusDays(days).plusSeconds(1);
            List<BackupSizeInfo> backupSizeInfo = new ArrayList<>();
            // A single query for the whole window; each bucket then scans this list again in
            // memory.
            List<ConsumedSavepointInfo> list = savepointDao.getBackupObjectSavepointConsumedInfo(startTime, endTime);
            for (int i = 0; i < days; i++) {
                BackupSizeInfo info = new BackupSizeInfo().setDate(startTime);
                DateTime start = startTime;
                DateTime end = startTime.plusDays(1);
                // The start bound is inclusive and the end bound exclusive, so a savepoint on a
                // bucket edge is counted once, in the later bucket.
                long sumForThisDay = list.stream()
                        .filter(sp -> sp.getCreated().compareTo(start) >= 0
                                && sp.getCreated().compareTo(end) < 0)
                        .mapToLong(ConsumedSavepointInfo::getConsumed)
                        .sum();

                // Adds the day's sum to whatever size a new BackupSizeInfo starts with.
                info.setSize(info.getSize() + sumForThisDay);
                backupSizeInfo.add(info);
                // The next bucket starts exactly where this one ended.
                startTime = end;
            }
            return new GetBackupSizeResponse(backupSizeInfo);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Count vm types
     *
     * @return count
     */
    @Transactional(readOnly = true)
    public CountVmTypesResponse countVmTypes(List<String> vidList) {
        // Counting is done by the DAO for the given vids; this method adds no exception wrapping.
        return backupObjectDao.countVmTypes(vidList);
    }

    /**
     * Update for each provided {@link AbstractPluginBackupObject} whether it is a child of a vApp backup object
     * or not. Also, updates the uuids of the child backup objects for each {@link AbstractPluginBackupObject}
     * that is of type {@link AbstractPluginBackupObject.SOURCE_TYPE#VCLOUD_VAPP}
     *
     * @param pboList A list of {@link AbstractPluginBackupObject}. Should be the list that was retrieved by the plugin.
     */
    public void updateParentAndChildBos(Collection<AbstractPluginBackupObject> pboList) {
        // Marks vCloud VMs in the plugin's list as children of vApps: first each vApp collects its
        // child uuids, then each VM is checked against them. Other source types are ignored.
        List<AbstractPluginBackupObject> vmBos = new ArrayList<>();
        List<AbstractPluginBackupObject> vappBos = new ArrayList<>();
        for (AbstractPluginBackupObject pbo : pboList) {
            if (pbo.getSourceType() == AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VAPP) {
                try {
                    // The savepoint processing integration is picked by the hypervisor type of the
                    // vApp entry.
                    SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class)
                            .get(InventoryTypeService.getTypeInfoFromInstance(pbo).getHvType());
                    // A Set removes uuids that several savepoints of the same vApp report.
                    Set<String> childBackupObjectUuids = new HashSet<>();
                    for (AbstractPluginSavepoint savepoint : pbo.getSavepoints()) {
                        List<String> savepointChildBackupObjectUuids = integration.getChildBackupObjectUuidsFromPluginSavepoint(savepoint);
                        if (savepointChildBackupObjectUuids != null) {
                            childBackupObjectUuids.addAll(savepointChildBackupObjectUuids);
                        }
                    }
                    pbo.setChildBackupObjectUuids(new ArrayList<>(childBackupObjectUuids));
                    pbo.setIsChild(false);
                    vappBos.add(pbo);
                } catch (Throwable t) {
                    alerter.l7error("services.bo.update.failed", Utils.getDescription(t));
                }
            } else if (pbo.getSourceType() == AbstractPluginBackupObject.SOURCE_TYPE.VCLOUD_VM) {
                vmBos.add(pbo);
            }
        }
        // A VM found in no vApp's child list keeps its current isChild value; it is not reset to
        // false.
        for (AbstractPluginBackupObject vmPbo : vmBos) {
            for (AbstractPluginBackupObject vappPbo : vappBos) {
                if (vappPbo.getChildBackupObjectUuids().contains(vmPbo.getUuid())) {
                    vmPbo.setIsChild(true);
                    break;
                }
            }
        }
    }

    public void decryptHashByKms(BackupObject bo) {
        // Each savepoint is handled on its own: a failed decryption is logged with its uuid and
        // id, and the loop carries on with the next savepoint.
        bo = gr.reattach(bo);
        List<Savepoint> savepointList = gr.getMultipleByAttribute(Savepoint.class, null, "backupObjectSavepointId", bo.getId());
        for (Savepoint sp : savepointList) {
            try {
                savepointEncryptionOptionsService.decryptHashByKms(sp);
            } catch (SavepointServiceException exception) {
                alerter.l7error("aws.kms.savepoint.decrypt.hash.by.kms.error", sp.getUuid(), sp.getId());
                alerter.error(exception);
            }
        }
    }

    @Transactional(readOnly = true)
    public CheckEncryptionStateResponse getSavepointEncryptionState(Savepoint savepoint) {
        // Reattached so the encryption options service can read the savepoint's lazy data.
        savepoint = gr.reattach(savepoint);
        return savepointEncryptionOptionsService.getSavepointEncryptionState(savepoint);
    }

    private boolean isCorruptEncryptedSavepoint(Savepoint sp) {
        // A failed metadata verification is treated as corrupted
        try {
            // The boolean from getOne() of the verification result is returned as the corrupt flag
            // as it is.
            return savepointEncryptionOptionsService.verifySavepointEncryptionMetadata(sp).getOne();
        } catch (Exception exception) {
            return true;
        }
    }

    /**
     * Get a backup object by repository and uuid
     *
     * @param br
     * @param uuid
     * @return
     */
    private BackupObject getBoByUuid(BackupRepository br, String uuid) {
        // No exception wrapping; updateSavepointState calls it inside its own try block.
        return gr.getSingleByAttribute(BackupObject.class, null, "repository", br, "uuid", uuid);
    }

    /**
     * Gets federated backup objects related to specified federated repository member
     *
     * @param federatedRepository        {@link BackupRepository}
     * @param federatedRepositoryMember  {@link BackupRepository}
     * @return List of {@link BackupObject}
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getBackupObjectRelatedToRepositoryMember(BackupRepository federatedRepository,
                                                                       BackupRepository federatedRepositoryMember) throws BackupObjectServiceException {
        try {
            // Loads every backup object of the federated repository and filters them in memory,
            // keeping those whose member list contains the member's id.
            List<BackupObject> backupObjects = gr.getMultipleByAttribute(BackupObject.class, null,
                    "repository", federatedRepository);
            return backupObjects
                    .stream()
                    .filter(bo -> bo.getFederatedRepositoryMembers()
                            .stream()
                            .map(BackupRepository::getId)
                            .collect(Collectors.toList())
                            .contains(federatedRepositoryMember.getId()))
                    .collect(Collectors.toList());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Get all backup copy members for specified backup object
     *
     * @param bo {@link BackupObject}
     * @return Copy members
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public List<BackupRepository> getFederatedRepositoryMembers(BackupObject bo) throws BackupObjectServiceException {
        try {
            bo = gr.reattach(bo);
            // Forces the lazy member list to load so the returned list can be read after the
            // transaction ends.
            gr.initialize(bo.getFederatedRepositoryMembers());
            return bo.getFederatedRepositoryMembers();
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Gets backup object ids related to specified federated repository member
     *
     * @param federatedRepository        {@link BackupRepository}
     * @param federatedRepositoryMember  {@link BackupRepository}
     * @return List of {@link BackupObject} ids
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public List<Long> getIdsByFederatedRepositoryMember(BackupRepository federatedRepository,
                                                        BackupRepository federatedRepositoryMember) throws BackupObjectServiceException {
        try {
            // Same selection as getBackupObjectRelatedToRepositoryMember, reduced to ids.
            List<BackupObject> backupObjects = getBackupObjectRelatedToRepositoryMember(federatedRepository, federatedRepositoryMember);
            return backupObjects.stream().map(BackupObject::getId).collect(Collectors.toList());
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Gets savepoints of the specified backup copy member
     *
     * @param bo                        {@link BackupObject} federated backup object
     * @param federatedRepositoryMemberId {@link Long} Id of the backup copy member
     * @return List of {@link Savepoint}
     * @throws BackupObjectServiceException
     */
    public List<Savepoint> getSavepointOfTheFederatedRepositoryMember(BackupObject bo, Long federatedRepositoryMemberId)
            throws BackupObjectServiceException {
        try {
            // Savepoints of the backup object held by the given member, oldest first.
            return gr.getMultipleByAttribute(Savepoint.class, Restriction.asc("created"),
                    "backupObjectSavepointId", bo.getId(),
                    "actualRepositoryId", federatedRepositoryMemberId);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Get backup objects duplicated and orphaned info
     *
     * @param br {@link BackupRepository}
     * @return List of {@link BackupObject}
     * @throws BackupObjectServiceException
     */
    @Transactional(readOnly = true)
    public List<BackupObject> getDuplicatedInfo(BackupRepository br) throws BackupObjectServiceException {
        try {
            // Returns backup objects of the repository that have at least one savepoint in
            // DUPLICATED or ORPHANED state.
            List<Long> boIdList = backupObjectDao.getBackupObjectIds(br);
            List<Long> duplicatedBoIdList = backupObjectDao.getBackupObjectIdsBySavepointStates(boIdList,
                    CollectionUtils.arl(Savepoint.CHECK_STATE.DUPLICATED, Savepoint.CHECK_STATE.ORPHANED));
            return gr.getMultipleByAttribute(BackupObject.class, null, "id", duplicatedBoIdList);
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Updates corrupted state for backup objects of given federated backup repository
     *
     * @param br BackupRepository
     * @throws BackupObjectServiceException
     */
    @Transactional(rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateFederatedBackupObjectState(BackupRepository br) throws BackupObjectServiceException {
        // For each backup object of a federated repository, recounts corrupted and not-found
        // savepoints, recomputes consumed from all savepoints, and sets the condition from member
        // accessibility.
        try {
            br = gr.reattach(br);
            List<BackupObject> boList = getByRepository(br);
            for (BackupObject bo : boList) {
                int corruptedCount = backupObjectDao.getSavepointCountByState(bo.getId(), Savepoint.CHECK_STATE.CORRUPTED);
                int notFoundCount = backupObjectDao.getSavepointCountByState(bo.getId(), Savepoint.CHECK_STATE.NOT_FOUND);
                long consumed = bo.getTotalSavepointConsumedSize();
                bo.getStats().setCorrupted(corruptedCount).setNotFound(notFoundCount).setConsumed(consumed);
                // One accessible member is enough for NORMAL; a backup object with no members, or
                // none accessible, becomes INACCESSIBLE.
                boolean hasAccessible = false;
                for (BackupRepository brMember : bo.getFederatedRepositoryMembers()) {
                    if (brMember.isAccessible()) {
                        hasAccessible = true;
                        break;
                    }
                }
                bo.setCondition(hasAccessible ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE);
                gr.save(bo);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Detaches a member from a federated repository's backup objects: where the member was the
     * last one, the backup object itself moves to the member as a standalone object; otherwise a
     * separate copy is created in the member and its savepoints leave the federated object.
     */
    public void updateBackupObjectsOfFederatedRepositoryMemberToStandaloneRepo(BackupRepository federatedRepository,
                                                                               BackupRepository federatedRepositoryMember) throws BackupObjectServiceException {
        try {
            List<BackupObject> backupObjects = getBackupObjectRelatedToRepositoryMember(federatedRepository, federatedRepositoryMember);
            for (BackupObject backupObject : backupObjects) {
                List<Long> repositoryIds = backupObject.getFederatedRepositoryMembers().stream().map(BackupRepository::getId).distinct().collect(Collectors.toList());
                if (!repositoryIds.contains(federatedRepositoryMember.getId())) {
                    continue;
                }
                // The member is dropped from the list first, so isEmpty below tells whether it was
                // the last member.
                backupObject.getFederatedRepositoryMembers().removeIf(member -> member.getId().equals(federatedRepositoryMember.getId()));
                if (backupObject.getFederatedRepositoryMembers().isEmpty()) {
                    // Last member: savepoints lose their actual and federated repository ids, and
                    // federated-invalid check states fall back to NEUTRAL, since they no longer
                    // apply outside a federation.
                    backupObject.getSavepoints().forEach(sp -> {
                        sp.setActualRepositoryId(null)
                                .setFederatedRepositoryId(null)
                                .setCheckState(sp.getCheckState().isFederatedRepositoryInvalidState() ?
                                        Savepoint.CHECK_STATE.NEUTRAL : sp.getCheckState());
                    });
                    backupObject.setRepository(federatedRepositoryMember);
                } else {
                    // The copy must be made before the removeIf below, because it selects the
                    // member's savepoints from this same collection; the other order would create
                    // a copy with no savepoints.
                    createBackupObjectForRemovedFederatedRepositoryMember(backupObject, federatedRepositoryMember);
                    backupObject.getSavepoints().removeIf(savepoint -> federatedRepositoryMember.getId().equals(savepoint.getActualRepositoryId()));
                }
                // Flushed per backup object so each change is written before the next one is
                // processed.
                gr.saveAndFlush(backupObject);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }

    /**
     * Creates a backup object in the removed member with the same uuid as the federated one. It
     * gets fresh stats, status NONE with progress 0, and copies of that member's savepoints.
     * Errors here are logged and rethrown to the caller.
     */
    public void createBackupObjectForRemovedFederatedRepositoryMember(BackupObject backupObject,
                                                                       BackupRepository removingMember) {
        // Builds the copy from scratch rather than reusing the federated backup object, so the
        // original keeps its identity and the remaining members' savepoints.
        try {
            BackupObject frmBackupObject = new BackupObject();
            frmBackupObject.setRepository(removingMember)
                    .setUuid(backupObject.getUuid())
                    .setName(backupObject.getName())
                    .setSourceType(backupObject.getSourceType())
                    .setHvType(backupObject.getHvType())
                    .setIsChild(backupObject.isChild())
                    .setUpdated(backupObject.getUpdated())
                    .setStats(new BackupObjectStats())
                    .setStateInfo(new BackupObjectStateInfo().setStatus(BackupObjectStateInfo.STATUS.NONE).setProgress(0))
                    .setCondition(backupObject.getCondition());

            // Only savepoints held by the removed member are copied.
            List<Savepoint> savepointList = backupObject.getSavepoints().stream()
                    .filter(savepoint -> removingMember.getId().equals(savepoint.getActualRepositoryId()))
                    .collect(Collectors.toList());
            List<Savepoint> newSavepointList = new ArrayList<>();
            Map<String, Savepoint> savepointMap = new HashMap<>();
            for (Savepoint sp : savepointList) {
                Savepoint newSavepoint = new Savepoint();
                // Each copy starts with NEUTRAL check and removal state; fields not set here keep
                // the defaults of a new Savepoint.
                newSavepoint.setUuid(sp.getUuid())
                        .setType(sp.getType())
                        .setCheckState(Savepoint.CHECK_STATE.NEUTRAL)
                        .setRemovalState(Savepoint.REMOVAL_STATE.NEUTRAL)
                        .setName(sp.getName())
                        .setMetadata(sp.getMetadata())
                        .setCreated(sp.getCreated())
                        .setExpirationDate(sp.getExpirationDate());
                newSavepointList.add(newSavepoint);
                // Old savepoints are mapped by uuid so each saved copy can be paired with its
                // source below; if two share a uuid, the last one wins.
                savepointMap.put(sp.getUuid(), sp);
            }
            frmBackupObject.setSavepoints(newSavepointList);
            // The instance returned by save is the one used from here on, and its savepoints are
            // the ones paired below.
            frmBackupObject = gr.save(frmBackupObject);
            for (Savepoint newSavepoint : frmBackupObject.getSavepoints()) {
                Savepoint oldSavepoint = savepointMap.get(newSavepoint.getUuid());
                // Moves file indexing information from the old savepoint to its copy.
                fileIndexingService.updateFileSystemIndexingInfo(oldSavepoint, newSavepoint);
            }
        } catch (Throwable t) {
            alerter.error(t);
            // Rethrown unchecked, so callers in this service catch it as a Throwable and wrap it
            // again in BackupObjectServiceException.
            throw new RuntimeException(t);
        }
    }

    /**
     * Validate if savepoint can be removed by its backup object
     *
     * @param backupObject {@link BackupObject}
     * @param savepoint {@link Savepoint}
     * @param savepointDto {@link SavepointDto}
     */
    @Transactional(readOnly = true)
    public void validateSavepointRemoval(BackupObject backupObject,
                                         Savepoint savepoint,
                                         SavepointDto savepointDto) throws BackupObjectServiceException {
        // Applies the same two rules as the list version for a single savepoint, but records each
        // problem as a flag on savepointDto instead of throwing, and has no removal action or
        // blocking condition.
        try {
            backupObject = gr.reattach(backupObject);
            List<Savepoint> spList = getSavepoints(backupObject);
            Savepoint lastUncorruptedSavepoint = savepointService.getLastFullValidSavepoint(spList);
            Savepoint lastCorruptedSavepoint = savepointService.getLastFullInvalidSavepoint(spList,
                    Savepoint.CHECK_STATE.CORRUPTED);
            boolean canRemoveBackupObjectsUsedByJob = backupService.canRemoveBackupObjectsUsedByJob();
            if (!canRemoveBackupObjectsUsedByJob && (lastUncorruptedSavepoint != null || lastCorruptedSavepoint != null)) {
                // Excluded by id with Objects.equals, which is null-safe on both sides.
                List<Savepoint> spRemainList = spList.stream()
                        .filter(sp -> !Objects.equals(sp.getId(), savepoint.getId()))
                        .collect(Collectors.toList());
                if (lastUncorruptedSavepoint != null) {
                    if (savepointService.getLastFullValidSavepoint(spRemainList) == null) {
                        // Flags that removing this savepoint would leave no valid full savepoint.
                        savepointDto.setLastUncorruptedRemaining(true);
                    }
                } else {
                    if (savepointService.getLastFullInvalidSavepoint(spRemainList, Savepoint.CHECK_STATE.CORRUPTED) == null) {
                        savepointDto.setLastCorruptedRemaining(true);
                    }
                }
            }
            // A single-element list is enough for the chain check; any chain this one savepoint
            // would break sets the flag.
            if (willBreakSavepointChains(backupObject, Collections.singletonList(savepoint))) {
                savepointDto.setHasDependentSp(true);
            }
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }
    /**
     * Delegates to the operation bean; no exception wrapping here.
     */
    public CheckEncryptionStateResponse getBackupObjectEncryptionState(BackupObject bo) {
        return getBackupObjectEncryptionStateOperation.getBackupObjectEncryptionState(bo);
    }

    /**
     * Capacity of the backup object's last savepoint, or 0 when there is none; the long is boxed
     * into the Long return value.
     */
    public static Long getBackupObjectDiskCapacityKb(BackupObject backupObject) {
        long size = 0;
        Savepoint sp = backupObject.getLastSavepoint();
        if (sp != null) {
            size = getSavepointDiskCapacityKb(sp);
        }
        return size;
    }

    /**
     * Sums the capacity of every virtual disk; only when that sum is 0 and a positive full size is
     * set is the full size in KB used instead. Example: disks of 1024 and 2048 KB give 3072; no
     * disks with a full size give the full size in KB.
     */
    public static long getSavepointDiskCapacityKb(Savepoint sp) {
        long size = 0;
        for (Disk disk : sp.getVirtualDisks()) {
            size += disk.getCapacityInKb();
        }
        if (size == 0 && sp.getFullSize() != null && sp.getFullSize() > 0) {
            size = sp.getFullSizeInKb();
        }
        return size;
    }

    /**
     * Returns one entry per input vid in the same order, with null where the backup object does
     * not exist; existing entries get the latest savepoint size as capacity and the consumed size
     * from one batch query.
     */
    @Transactional(readOnly = true)
    public List<BackupObjectFields1> getBackupObjectFields1(List<String> boVidList) throws BackupObjectServiceException {
        try {
            List<BackupObjectFields1> backupObjectFieldList = new ArrayList<>(boVidList.size());
            // The id array is filled for every vid, including missing ones, so index i of the
            // batch result lines up with boVidList index i.
            Long[] boIds = new Long[boVidList.size()];
            for (int i = 0; i < boVidList.size(); i++) {
                String boVid = boVidList.get(i);
                boolean boExists = InventoryUtils.exists(gr, boVid);
                BackupObjectFields1 dto = null;
                // The second part of the parsed vid is the numeric id used by the batch consumed
                // query.
                boIds[i] = InventoryTypeService.fromVid(boVid).getTwo();
                if (boExists) {
                    dto = new BackupObjectFields1();
                    SavepointDao.SavepointSizeInfo savepointSizeInfo = savepointService.getLatestSavepointSizeInfo(boVid);
                    // A null size info leaves capacity unset on the entry.
                    if (savepointSizeInfo != null) {
                        dto.setCapacityKb(savepointSizeInfo.getSizeKb());
                    }
                }
                backupObjectFieldList.add(dto);
            }
            // One query for all ids, returning consumed sizes in the same order as boIds.
            Long[] consumedKb = backupObjectDao.getBackupObjectConsumedKb(boIds);
            for (int i = 0; i < boVidList.size(); i++) {
                BackupObjectFields1 dto = backupObjectFieldList.get(i);
                if (dto != null) {
                    // A missing consumed value becomes 0; entries for backup objects that do not
                    // exist stay null.
                    dto.setConsumedKb(consumedKb[i] == null ? 0 : consumedKb[i]);
                }
            }
            return backupObjectFieldList;
        } catch (Throwable t) {
            throw new BackupObjectServiceException(t);
        }
    }
}
