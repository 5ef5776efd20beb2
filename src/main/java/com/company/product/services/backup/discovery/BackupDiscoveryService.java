/*
 * Bridges stored backup repositories, backup objects and savepoints to the per-tenant universal
 * plugin's repository service. Each call converts entities to plugin types, calls the plugin,
 * turns the response into a RepositoryCallResponse through handlePluginCallResult, and logs the
 * start, the result and any failure through the alerters. Opening, creating or attaching a
 * repository goes through initializeRepository, which may then run a full discovery: it reconciles
 * stored backup objects with the plugin's list, raises or dismisses corruption alarms and reruns
 * ICT on all jobs. Maintenance and verification feed per-savepoint states back through a listener
 * and then bulk-remove the savepoints reported as not found. Most public methods catch every
 * Throwable, log it and rethrow it wrapped in BackupDiscoveryServiceException.
 */
package com.company.product.services.backup.discovery;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.features.repository.call.BackupObjectMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectResumeVerificationRequest;
import com.company.product.api.plugin.features.repository.call.BackupObjectStartVerificationRequest;
import com.company.product.api.plugin.features.repository.call.CreateSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectResponse;
import com.company.product.api.plugin.features.repository.call.GetBackupObjectsResponse;
import com.company.product.api.plugin.features.repository.call.GetSelfBackupRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryMaintenanceRequest.MaintenanceListener;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryRepairSpaceReclaimRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryResponse;
import com.company.product.api.plugin.features.repository.call.RepositoryResumeMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.RepositoryStartMaintenanceRequest;
import com.company.product.api.plugin.features.repository.call.SetObjectLockRequest;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.misc.progress.StopCheckCallback;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.backup.core.call.RemoveBulkBackupObjectSavepointsRequest;
import com.company.product.services.backup.core.event.EventError103;
import com.company.product.services.backup.core.event.EventError186;
import com.company.product.services.backup.core.event.EventError391;
import com.company.product.services.backup.core.operation.BulkRemoveBackupObjectSavepointOperation;
import com.company.product.services.backup.discovery.call.DestroyBackupObjectSavepointResponse;
import com.company.product.services.backup.discovery.call.DownloadSelfBackupRequest;
import com.company.product.services.backup.discovery.call.RepositoryCallResponse;
import com.company.product.services.backup.discovery.call.UploadSelfBackupRequest;
import com.company.product.services.backup.discovery.call.UploadSelfBackupResponse;
import com.company.product.services.backup.discovery.operation.DestroyBackupObjectSavepointsOperation;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.call.CreateOrUpdateBackupObjectResponse;
import com.company.product.services.backup.object.call.UpdateSavepointStateResponse;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.object.model.BackupObject.REMOVE_ACTION;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.backup.repository.call.UpdateRepositoryAttributeRequest;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepository.TYPE;
import com.company.product.services.backup.repository.model.RepositoryCorruptedInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Hierarchical.CONDITION;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants.SOURCE;
import com.company.product.services.event.PlatformEventConstants.SEVERITY;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.selfbackup.core.SelfBackupMetadata;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.core.CustomOptions;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.BooleanUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import static com.company.product.services.backup.discovery.BackupDiscoveryUtils.handlePluginCallResult;
import static com.company.product.services.util.logging.Options.prefixedBy;
import static com.company.product.utils.Utils.getDescription;

@Service
public class BackupDiscoveryService {
    /**
     * Selects which plugin call initializeRepository makes; its switch maps each of the three
     * values to the matching plugin method.
     */
    private enum OPERATION {OPEN, CREATE, ATTACH}

    /**
     * General backup log channel; it is also handed, together with alerterDump, to the plugin's
     * log service when a tenant's plugin instance is built.
     */
    @Autowired
    @Qualifier("AlerterBackup")
    private Alerter alerter;
    /**
     * Receives verbose dumps, such as the full list of plugin backup objects found during
     * discovery.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    /**
     * Lifecycle channel, written only when destroyBackupObject removes a backup object with an OK
     * result.
     */
    @Autowired
    @Qualifier("AlerterBackupLifecycle")
    private Alerter alerterBackupLifecycle;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Used only by updateRepositoryAttributes; every other repository call in this class goes
     * through backupRepositoryService.
     */
    @Autowired
    protected BackupRepositoryService repositoryService;

    /**
     * Persistence resolver: it reattaches entities, runs read closures, loads by id or attribute
     * and saves changes, and most entity access in this class goes through it.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private IctService ictService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    /**
     * Receives the same tenant-local plugin holder in init, so savepoint destruction uses the same
     * per-tenant plugin instance as the rest of this class.
     */
    @Autowired
    private DestroyBackupObjectSavepointsOperation destroyBackupObjectSavepointsOperation;
    @Autowired
    private BulkRemoveBackupObjectSavepointOperation bulkRemoveBackupObjectSavepointOperation;
    @Autowired
    private AuthenticationInfoService authenticationInfoService;
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;
    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    /**
     * Holds one plugin repository service per tenant, created on the first get() in that tenant by
     * building a universal plugin instance with a log service over the two alerters. A plugin
     * setup failure surfaces as an unchecked RuntimeException from get(), which the callers'
     * catch-all blocks then log and wrap.
     */
    private final TenantLocal<RepositoryService> pluginRepositoryService = new TenantLocal<RepositoryService>() {
        @Override
        protected RepositoryService initialValue() {
            try {
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                // The instance created for PLUGIN_TYPE.UNIVERSAL is cast to UniversalPlugin, and
                // only its backup repository service is kept.
                UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
                return plugin.getBackupRepositoryService();
            } catch (PluginServiceException e) {
                throw new RuntimeException("Fatal error: cannot setup plugin repository service for the tenant", e);
            }
        }
    };

    /**
     * Runs once injection is complete and passes the tenant-local holder to the destroy operation,
     * so both share one plugin service per tenant.
     */
    @PostConstruct
    private void init() {
        destroyBackupObjectSavepointsOperation.setPluginRepositoryService(pluginRepositoryService);
    }

    /**
     * Drops the current tenant's cached plugin service; if the tenant is used again, the next
     * get() builds a fresh plugin instance.
     */
    public void handleTenantDisable() {
        pluginRepositoryService.remove();
    }

    /**
     * Creates a new repository. It rejects a path already in use, then initializes with the CREATE
     * call, keeps consumed-size handling enabled and skips the metadata-backup check. Every
     * failure, including a failed path check, is logged as a create failure and wrapped.
     */
    public RepositoryCallResponse create(
            BackupRepository br,
            ProgressListener pl)
            throws BackupDiscoveryServiceException {

        alerter.l7info(prefixedBy(br), "services.backup.br.create.start");
        try {
            // Throws if the path is already taken, which aborts before any plugin call is made.
            backupRepositoryService.checkBackupRepositoryPathInUse(br);
            boolean doDiscoverBackups = allowDoDiscoverBackups(br);
            return initializeRepository(br, pl, OPERATION.CREATE, doDiscoverBackups, true, true);
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.br.create.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Imports an existing repository with the same path check, but uses OPEN with consumed-size
     * handling off and the metadata-backup check active. A repository that reports a metadata
     * backup therefore returns METADATA_BACKUP_EXISTS instead of being discovered.
     */
    public RepositoryCallResponse open(
            BackupRepository br,
            ProgressListener pl)
            throws BackupDiscoveryServiceException {

        alerter.l7info(prefixedBy(br), "services.backup.br.import.start");
        try {
            backupRepositoryService.checkBackupRepositoryPathInUse(br);
            boolean doDiscoverBackups = allowDoDiscoverBackups(br);
            return initializeRepository(br, pl, OPERATION.OPEN, doDiscoverBackups, false, false);
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.br.import.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Shorthand that keeps the metadata-backup check active.
     */
    public RepositoryCallResponse attach(
            BackupRepository br,
            ProgressListener pl)
            throws BackupDiscoveryServiceException {
        return attach(br, pl, false);
    }

    /**
     * Attaches a repository without the path-in-use check that create and open make. Passing
     * skipMetadataBackup as true lets the caller go past an existing metadata backup. Failures
     * arrive already logged and wrapped by initializeRepository.
     */
    public RepositoryCallResponse attach(
            BackupRepository br,
            ProgressListener pl,
            boolean skipMetadataBackup)
            throws BackupDiscoveryServiceException {

        alerter.l7info(prefixedBy(br), "services.backup.br.attach.start");
        boolean doDiscoverBackups = allowDoDiscoverBackups(br);
        return initializeRepository(br, pl, OPERATION.ATTACH, doDiscoverBackups, true, skipMetadataBackup);
    }

    /**
     * Asks the plugin to repair the whole repository, converted with desired values, and passes
     * the three flags straight into the repair request. Progress jumps to 40 before the blocking
     * plugin call and to 100 after it, with no steps in between.
     */
    public RepositoryCallResponse repairRepository(
            BackupRepository br,
            boolean overwriteRepositoryMetadata,
            boolean overwriteRecoveredBackupObject,
            boolean deleteNonRecoverableObject,
            ProgressListener pl)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, true);
            alerter.l7info(prefixedBy(br), "services.backup.br.repair.start", String.valueOf(pbr));
            // The two null arguments stay unset here. repairBackupObject builds the same request
            // type and narrows it to one object by UUID.
            RepositoryRepairRequest request = new RepositoryRepairRequest(
                    pbr,
                    null,
                    null,
                    overwriteRepositoryMetadata,
                    overwriteRecoveredBackupObject,
                    deleteNonRecoverableObject);
            pl.report(40);
            RepositoryResponse response = pluginRepositoryService.get().repairRepository(request);
            pl.report(100);
            alerter.l7info(prefixedBy(br), response.isSuccess() ? "services.backup.br.repair.success" : "services.backup.br.repair.failed", String.valueOf(response));
            return handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.br.repair.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Repairs a single backup object by reusing the repository repair request with the object's
     * UUID set. Repository metadata is never overwritten here and the recovered object always is;
     * only deletion of a non-recoverable object follows the caller's flag.
     */
    public RepositoryCallResponse repairBackupObject(
            BackupRepository br,
            BackupObject bo,
            boolean deleteNonRecoverableObject,
            ProgressListener pl)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, true);
            alerter.l7info(prefixedBy(br), "services.backup.bo.repair.start", String.valueOf(pbr), String.valueOf(bo));
            RepositoryRepairRequest request = new RepositoryRepairRequest(
                    pbr,
                    null,
                    null,
                    false,
                    true,
                    deleteNonRecoverableObject);
            request.setBackupObjectUuid(bo.getUuid());
            pl.report(40);
            RepositoryResponse response = pluginRepositoryService.get().repairRepository(request);
            pl.report(100);
            alerter.l7info(prefixedBy(br), response.isSuccess() ? "services.backup.bo.repair.success" : "services.backup.bo.repair.failed", String.valueOf(response));
            return handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.bo.repair.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Runs the plugin's space-reclaim repair. It logs under the same message keys as
     * repairRepository, so the two share log entries.
     */
    public RepositoryCallResponse repairSpaceReclaim(
            BackupRepository br,
            ProgressListener pl)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, true);
            alerter.l7info(prefixedBy(br), "services.backup.br.repair.start", String.valueOf(pbr));
            RepositoryRepairSpaceReclaimRequest request = new RepositoryRepairSpaceReclaimRequest(
                    pbr,
                    null,
                    null) ;
            pl.report(40);
            RepositoryResponse response = pluginRepositoryService.get().repairSpaceReclaim(request);
            pl.report(100);
            alerter.l7info(prefixedBy(br), response.isSuccess() ? "services.backup.br.repair.success" : "services.backup.br.repair.failed", String.valueOf(response));
            return handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.br.repair.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Asks the plugin to revert the repository metadata; the response is only logged and
     * translated, and no local entity is updated.
     */
    public RepositoryCallResponse revertRepositoryMetadata(BackupRepository br)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, true);
            alerter.l7info(prefixedBy(br), "services.backup.br.revert.metadata.start", String.valueOf(pbr));
            RepositoryResponse response = pluginRepositoryService.get().revertRepositoryMetadata(pbr);
            alerter.l7info(prefixedBy(br), response.isSuccess() ? "services.backup.br.revert.metadata.success" : "services.backup.br.revert.metadata.failed", String.valueOf(response));
            return handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.br.revert.metadata.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Removes the repository's metadata backup through the plugin; as with revert, nothing local
     * is updated.
     */
    public RepositoryCallResponse removeRepositoryMetadataBackup(BackupRepository br)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, true);
            alerter.l7info(prefixedBy(br), "services.backup.br.remove.metadata.backup.start", String.valueOf(pbr));
            RepositoryResponse response = pluginRepositoryService.get().removeRepositoryMetadataBackup(pbr);
            alerter.l7info(prefixedBy(br), response.isSuccess() ? "services.backup.br.remove.metadata.backup.success" : "services.backup.br.remove.metadata.backup.failed", String.valueOf(response));
            return handlePluginCallResult(response);
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.br.remove.metadata.backup.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Shared path for create, open and attach. It pushes settings-derived attributes onto the
     * repository, asks the plugin to open, create or attach it and, when that succeeds, runs
     * updateBackupRepository. The discovery step's result replaces the plugin call's result only
     * when discovery returns one. A path found in another tenant skips the plugin call with
     * REPO_IN_OTHER_TENANT, which then goes through the same result handling.
     */
    private RepositoryCallResponse initializeRepository(
            BackupRepository br,
            ProgressListener pl,
            OPERATION operation,
            boolean doDiscoverBackups,
            boolean disableConsumed,
            boolean skipMetadataBackup)
            throws BackupDiscoveryServiceException {
        try {
            pl.report(0);
            // Attributes are updated before the reattach and conversion below, so the plugin type
            // is built from the updated repository.
            updateRepositoryAttributes(br);

            gr.reattach(br);
            PluginBackupRepository pbr = toPluginType(br, true);

            RepositoryQueryResponse repoQueryResponse;
            // Checked only in multitenancy mode; see isBackupRepositoryPathUsedInOtherTenants for
            // the per-tenant scan.
            if (MultitenancyInfoService.isMultitenancyModeEnabled() && isBackupRepositoryPathUsedInOtherTenants(br)) {
                repoQueryResponse = new RepositoryQueryResponse(RepositoryConstants.REPOSITORY_CALL_ERROR.REPO_IN_OTHER_TENANT);
            } else {
                RepositoryService pluginService = pluginRepositoryService.get();
                switch (operation) {
                    case OPEN:
                        repoQueryResponse = pluginService.open(pbr);
                        break;
                    case CREATE:
                        repoQueryResponse = pluginService.create(pbr);
                        break;
                    case ATTACH:
                        repoQueryResponse = pluginService.attach(pbr);
                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }
                alerter.l7info(prefixedBy(br), "services.backup.discovery.start2", String.valueOf(repoQueryResponse));

                // When the plugin reports a metadata backup and the caller didn't ask to skip it,
                // the method returns before discovery and before progress reaches 100. Create
                // always passes true, so it never stops here.
                if (!skipMetadataBackup && repoQueryResponse.isHasMetadataBackup()) {
                    return new RepositoryCallResponse(REPOSITORY_RESULT.METADATA_BACKUP_EXISTS, false);
                }
            }

            // REPO_IN_OTHER_TENANT or a plugin error translates to a non-OK result, so discovery
            // is skipped and the warning branch below logs it.
            RepositoryCallResponse attachResponse = handlePluginCallResult(repoQueryResponse);
            RepositoryCallResponse lastCallResponse = attachResponse;
            if (attachResponse.getResult() == REPOSITORY_RESULT.OK) {
                // Null means discovery was disabled or its listing succeeded; a non-null value is
                // the failed listing result and becomes what this method returns.
                RepositoryCallResponse listBackupObjectsCallResponse = updateBackupRepository(br, repoQueryResponse, disableConsumed, doDiscoverBackups, pl);
                // Reattached again after discovery, which updates and saves the repository through
                // other calls.
                gr.reattach(br);
                if (listBackupObjectsCallResponse != null) {
                    lastCallResponse = listBackupObjectsCallResponse;
                }
            }

            pl.report(100);
            // Success logs the plugin's free, allocated and total sizes, ratios and time. Any
            // other result is logged as a warning but still returned rather than thrown.
            if (lastCallResponse.getResult() == REPOSITORY_RESULT.OK) {
                alerter.l7info(prefixedBy(br), "services.backup.discovery.succeeded1", repoQueryResponse.getFreeSize(),
                        repoQueryResponse.getAllocatedSize(), repoQueryResponse.getTotalSize(), repoQueryResponse.getDeduplicationRatio(), repoQueryResponse.getCompressionRatio(), repoQueryResponse.getRepositoryTime());
            } else {
                alerter.l7warn(prefixedBy(br), "services.backup.discovery.succeeded2", lastCallResponse);
            }

            return lastCallResponse;
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.discovery.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Copies four repository-wide S3 settings onto the repository in one update request. Going by
     * the setters, these are the upload chunk in MB, the download chunk in KB and the minimum
     * retry delay in seconds. The CA-certificate flag falls back to false when unset.
     */
    private void updateRepositoryAttributes(BackupRepository br) throws RepositoryServiceException {
        Integer s3UploadChunkSize = settingsService.getIntegerValue("system.repository.s3.upload.chunk");
        Integer s3DownloadChunkSize = settingsService.getIntegerValue("system.repository.s3.download.chunk");
        Integer s3MinRetryDelay = settingsService.getIntegerValue("system.repository.s3.min.retry.delay");
        Boolean s3UseCaCertificate = settingsService.getBooleanValue("system.repository.s3.use.ca.certificate", false);

        UpdateRepositoryAttributeRequest request = new UpdateRepositoryAttributeRequest()
                .setBackupRepository(br)
                .setS3UploadChunkSizeInMb(s3UploadChunkSize)
                .setS3DownloadChunkSizeInKb(s3DownloadChunkSize)
                .setS3MinRetryDelayInSecond(s3MinRetryDelay)
                .setS3UseCaCertificate(s3UseCaCertificate);

        repositoryService.updateRepositoryAttributes(request);
    }

    /**
     * Reconciles stored backup objects with the plugin's listing. It first updates the repository
     * from the query response and decides whether consumed sizes come from the plugin or from
     * stored data. If discovery is allowed, it lists objects, marks stored objects missing from
     * the list as not found, updates the matched ones and creates the rest. It returns null on
     * success or when discovery is off, and the failed listing result otherwise; ICT and
     * statistics still run after a failed listing.
     */
    private RepositoryCallResponse updateBackupRepository(BackupRepository br, RepositoryQueryResponse repoQueryResponse, boolean disableConsumed, boolean doDiscoverBackups, ProgressListener pl) throws Exception {
        RepositoryCallResponse callResponse = null;

        // Finds every stored repository with the UUID the plugin reported. Any with a different id
        // is logged as an error, but discovery carries on.
        List<BackupRepository> list = gr.getMultipleByAttribute(BackupRepository.class, null, "uuid", repoQueryResponse.getUuid());
        if (!list.isEmpty()) {
            for (BackupRepository otherRepository : list) {
                if (!otherRepository.getId().equals(br.getId())) {
                    alerter.l7error(prefixedBy(br), "services.backup.discovery.found.same.repo", otherRepository.getName());
                }
            }
        }

        // From here on, br is the entity returned by update, not the caller's instance.
        br = backupRepositoryService.update(br, repoQueryResponse);
        pl.report(20);

        // disableConsumed survives only for incremental-with-full-backup repositories whose
        // backup-size-calculation setting is false. For example, creating such a repository with
        // the setting at its default of true ends with false.
        if (br.isIncrementalWithFullBackup()) {
            boolean backupSizeCalc = settingsService.getBooleanValue("system.repository.refresh.backup.size.calculation", true);
            if (backupSizeCalc) {
                disableConsumed = false;
            }
        } else {
            disableConsumed = false;
        }

        // Converted from the updated entity, so the plugin sees the values the query response just
        // wrote.
        PluginBackupRepository pbr = toPluginType(br, true);
        // For SaaS repositories the plugin gets a progress callback over a sub-span of the
        // listener, and discovery progress below then starts at 70 instead of 20.
        if (br.isSaasRepository()) {
            ProgressListener pluginPl = pl.withSpan(2000, 7000, true);
            pbr.setProgressListener(pluginPl::report);
        }

        alerter.l7info(prefixedBy(br), "services.backup.discovery.start4", doDiscoverBackups, disableConsumed, String.valueOf(pbr));
        if (doDiscoverBackups) {
            RepositoryService pluginService = pluginRepositoryService.get();

            // Taken before the listing. A stored object updated after this moment was changed
            // while discovery ran, and the update loop below skips it.
            DateTime discoverStartTime = DatetimeUtils.getCurrentDatetime();

            GetBackupObjectsResponse repoListResponse = pluginService.getBackupObjects(pbr, disableConsumed);

            // Applies only to deduplication appliances. An immutable savepoint in the listing
            // turns immutability support (actual and desired) on, saves the repository and raises
            // EventError391 with the current user's name. If support was already on, EventError391
            // alarms are removed instead.
            if (repoListResponse.isHasImmutableSavePoint() && TYPE.DEDUPLICATION_APPLIANCE == br.getType()) {
                if (BooleanUtils.isNotTrue(br.getBackupImmutabilitySupport())) {
                    br.setBackupImmutabilitySupport(true);
                    br.setBackupImmutabilitySupportDesired(true);
                    gr.saveAndFlush(br);
                    String userName = authenticationInfoService.getLoggedUserInfoCurrent().getName();
                    alerter.alarmWarning(SOURCE.BACKUP, new EventError391(br, userName));
                } else {
                    alerter.removeAlarmsWithName(EventError391.class);
                }
            }

            alerter.l7info(prefixedBy(br), "services.backup.discovery.start3", String.valueOf(repoListResponse));
            RepositoryCallResponse listResponse = handlePluginCallResult(repoListResponse);

            if (listResponse.getResult() == REPOSITORY_RESULT.OK) {
                Collection<AbstractPluginBackupObject> pbos = repoListResponse.getBackupObjects();

                // The whole listing goes to the object service's parent and child update before
                // any matching against stored objects.
                backupObjectService.updateParentAndChildBos(pbos);

                // Keyed by UUID. Entries are removed as stored objects match them, so whatever
                // remains afterwards is new; duplicate UUIDs in the listing collapse to the last
                // one.
                Map<String, AbstractPluginBackupObject> pboMap = new HashMap<>(pbos.size());

                // A federated member's stored objects come from its federated parent, filtered to
                // this member; otherwise they come from the repository directly.
                List<Long> boIdList;
                if (br.isFederatedRepositoryMember()) {
                    boIdList = backupObjectService.getIdsByFederatedRepositoryMember(gr.get(BackupRepository.class, br.getFederatedRepositoryId()), br);
                } else {
                    boIdList = backupObjectService.getIdsByRepository(br);
                }
                // Example: 20 listed objects with no plugin listener start at 20 and add 0.8 *
                // (100 / 20) = 4 per processed object. An empty listing sets the step to 80.
                float progress = (Objects.isNull(pbr.getProgressListener()) ? 20f : 70f);
                float progressAdd = pbos.isEmpty() ? 80f : 0.8f * (100f / pbos.size());
                for (AbstractPluginBackupObject pbo : pbos) {
                    pboMap.put(pbo.getUuid(), pbo);
                }
                alerter.l7info(prefixedBy(br), "services.backup.discovery.found.bos", pbos.size());
                alerterDump.l7info(prefixedBy(br), "services.backup.discovery.found.bos2", pbos.size(), CommonUtils.toString(pbos));

                // Snapshot taken before reconciliation. checkAndNotifyCorruptedAlarm compares it
                // with the state after the update loop, so only newly missing or corrupted items
                // raise alarms.
                RepositoryCorruptedInfo initiallyCorruptedInfo = backupObjectService.getCorruptedInfo(br);

                alerter.l7info(prefixedBy(br), "services.backup.maintenance.initial",
                        initiallyCorruptedInfo.getTotalNotFoundBackupObject(),
                        initiallyCorruptedInfo.getTotalNotFoundSavepoint(),
                        initiallyCorruptedInfo.getTotalCorruptedSavepoint());

                // update existing bos with found pbo
                for (Long boId : boIdList) {
                    // Loaded inside a read closure with its savepoints and federated members
                    // initialized for the checks below.
                    BackupObject bo = getBackupObject(boId);
                    AbstractPluginBackupObject pbo = pboMap.get(bo.getUuid());
                    if (pbo == null) {
                        alerter.l7warn(prefixedBy(br), "services.backup.discovery.ict.bo.has.no.backup", bo.getName());
                        // A federated object held by more than one member repository isn't missing
                        // as a whole, so only its savepoints stored on this member are marked
                        // NOT_FOUND. Otherwise the whole object is marked NOT_FOUND and its update
                        // time is set.
                        boolean isFederatedBoResidedOnMultipleRepository = br.isFederatedRepositoryMember() && (bo.getFederatedRepositoryMembers().size() > 1);
                        if (isFederatedBoResidedOnMultipleRepository) {
                            for (Savepoint sp : bo.getSavepoints()) {
                                if (br.getId().equals(sp.getActualRepositoryId())) {
                                    sp.setCheckState(Savepoint.CHECK_STATE.NOT_FOUND).setChecked(DateTime.now());
                                    gr.save(sp);
                                }
                            }
                        } else {
                            bo.setCondition(CONDITION.NOT_FOUND);
                            bo.setUpdated(DatetimeUtils.getCurrentDatetime());
                            gr.save(bo);
                        }
                        // Missing objects skip the progress step, so progress advances only for
                        // matched and new objects.
                        continue;
                    } else {
                        // Runs for every matched object, including the ones skipped just below.
                        backupObjectService.decryptHashByKms(bo);
                        // Example: the listing started at time T and the object was updated at T
                        // plus two minutes, so its newer stored state is kept. Otherwise the
                        // plugin data updates it, with consumed sizes possibly filled in by
                        // checkAndGetConsumedSize, and the savepoints the update reports as not
                        // found are bulk-removed.
                        if (discoverStartTime.isBefore(bo.getUpdated())) {
                            alerter.l7info(prefixedBy(bo), "services.backup.discovery.bo.skip.discover", bo.getUuid(), bo.getUpdated(), discoverStartTime);
                        } else {
                            CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService.createOrUpdate(br, checkAndGetConsumedSize(br, pbr, pbo, disableConsumed), disableConsumed);
                            removeNotFoundSavepoints(updateResponse);
                        }
                        // Removed only when matched, which leaves unmatched plugin objects for the
                        // creation loop.
                        pboMap.remove(pbo.getUuid());
                    }
                    progress += progressAdd;
                    pl.report((int) progress);
                }
                // Taken after missing objects are marked and matched ones updated, but before new
                // objects are created.
                RepositoryCorruptedInfo afterCorruptedInfo = backupObjectService.getCorruptedInfo(br);

                checkAndNotifyCorruptedAlarm(br, initiallyCorruptedInfo, afterCorruptedInfo);

                // add new bos
                for (AbstractPluginBackupObject pbo : pboMap.values()) {
                    // Listed objects with no stored counterpart are created here. Decryption runs
                    // on the returned entity after creation, whereas matched objects are decrypted
                    // before their update.
                    CreateOrUpdateBackupObjectResponse response = backupObjectService.createOrUpdate(br, checkAndGetConsumedSize(br, pbr, pbo, disableConsumed), disableConsumed);
                    removeNotFoundSavepoints(response);
                    backupObjectService.decryptHashByKms(response.getBackupObject());
                    progress += progressAdd;
                    pl.report((int) progress);
                }
            } else {
                // A failed listing skips reconciliation entirely, so no stored object is marked
                // not found.
                callResponse = listResponse;
            }

            // ICT runs synchronously on all jobs even after a failed listing and can be stopped
            // through the listener. Its failures are logged and don't fail discovery.
            try {
                RunIctOnAllJobsRequest request = RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_REPOSITORY_DISCOVERY).setStopListener(pl);
                ictService.runIctOnAllJobs(request);
            } catch (Throwable t) {
                alerter.error(t);
            }

            // Statistics use the count of stored objects after reconciliation, counted through the
            // federated parent for members.
            backupRepositoryService.updateStats(br, repoQueryResponse, getTotalBackup(br));
        }
        return callResponse;
    }

    /**
     * Does nothing for a null response or an empty not-found list. The bulk removal runs with its
     * flag set to true, and any failure is only logged, so update callers carry on.
     */
    private void removeNotFoundSavepoints(CreateOrUpdateBackupObjectResponse response) {
        if (Objects.nonNull(response) && !response.getNotFoundSavepoints().isEmpty()) {
            try {
                bulkRemoveBackupObjectSavepointOperation.run(new RemoveBulkBackupObjectSavepointsRequest(CollectionUtils.map(response.getBackupObject(), response.getNotFoundSavepoints()), true));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Map form, used after maintenance and verification, with one entry per backup object the
     * listener collected; failures get the same log-only handling.
     */
    private void removeNotFoundSavepoints(Map<BackupObject, List<Savepoint>> notFoundSavepoints) {
        if (!notFoundSavepoints.isEmpty()) {
            try {
                bulkRemoveBackupObjectSavepointOperation.run(new RemoveBulkBackupObjectSavepointsRequest(notFoundSavepoints, true));
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Loads the object inside a read closure and initializes its savepoints and federated members
     * there, so the caller can use them after the closure returns.
     */
    private BackupObject getBackupObject(Long boId) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject bo = gr.get(BackupObject.class, boId);
                gr.initialize(bo.getSavepoints());
                gr.initialize(bo.getFederatedRepositoryMembers());
                return (T) bo;
            }
        });
    }

    /**
     * Counts stored backup objects: for a federated member, those its federated parent holds on
     * this member; otherwise those of the repository itself.
     */
    private long getTotalBackup(BackupRepository br) throws BackupObjectServiceException {
        if (br.isFederatedRepositoryMember()) {
            BackupRepository frBr = gr.get(BackupRepository.class, br.getFederatedRepositoryId());
            return backupObjectService.getCountByFederatedRepositoryMember(frBr, br);
        }
        return backupObjectService.getCountByRepository(br);
    }

    /**
     * Consults stored data only when consumed-size calculation is off and the repository is
     * incremental-with-full-backup; otherwise it returns the plugin object as listed. With no
     * stored object, the listed object is also returned unchanged. The plugin is asked again for
     * the object only when stored sizes look unreliable; otherwise the stored consumed size is
     * copied onto the listed object.
     */
    private AbstractPluginBackupObject checkAndGetConsumedSize(BackupRepository br, PluginBackupRepository pbr, AbstractPluginBackupObject pbo, boolean disabledConsumed) throws Exception {
        if (disabledConsumed && br.isIncrementalWithFullBackup()) {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    AbstractPluginBackupObject finalPbo = pbo;

                    BackupObject bo;
                    // Looks the stored object up through the federated parent when the repository
                    // is federated, otherwise in this repository.
                    if (br.isFederatedRepository()) {
                        bo = backupObjectService.getBoByUuidAndRepository(pbo.getUuid(), gr.get(BackupRepository.class, br.getFederatedRepositoryId()));
                    } else {
                        bo = backupObjectService.getBoByUuidAndRepository(pbo.getUuid(), br);
                    }

                    if (bo != null) {
                        // Three reasons to refetch, checked in order and recorded for the log
                        // line. First, the object's consumed size is null or 0. Failing that, its
                        // last savepoint's consumed size is null. Failing that, the object's size
                        // differs from the sum of its savepoints, for example 500 stored against
                        // 300 + 150 = 450.
                        boolean boZeroSize = false, lastSpZeroSize = false, boSizeDiffTotalSpSize = false;
                        boolean needConsumed = false;
                        if (bo.getStats().getConsumed() == null || bo.getStats().getConsumed() == 0L) {
                            boZeroSize = true;
                            needConsumed = true;
                        } else {
                            Savepoint lastSp = bo.getLastSavepoint();
                            lastSpZeroSize = (lastSp != null && lastSp.getConsumed() == null);
                            needConsumed = lastSpZeroSize;

                            if (!lastSpZeroSize) {
                                long totalConsumed = bo.getTotalSavepointConsumedSize();
                                boSizeDiffTotalSpSize = (bo.getStats().getConsumed() != totalConsumed);
                                needConsumed = boSizeDiffTotalSpSize;
                            }
                        }

                        if (needConsumed) {
                            RepositoryService pluginService = pluginRepositoryService.get();
                            // Fetches only this object from the plugin. If the plugin returns no
                            // object, the listed one is kept and no sizes change.
                            GetBackupObjectResponse response = pluginService.getBackupObject(pbr, pbo.getUuid(), false);
                            if (response.getBackupObject() != null) {
                                finalPbo = response.getBackupObject();
                                // Builds a per-savepoint log of UUID, consumed size and
                                // uncompressed size, and sums the consumed sizes so the log shows
                                // the object total beside the savepoint total.
                                StringBuilder spLogBuilder = new StringBuilder("RP(s): [");
                                long totalSpSize = 0;
                                for (AbstractPluginSavepoint pluginSp : finalPbo.getSavepoints()) {
                                    totalSpSize += pluginSp.getConsumedSize();
                                    spLogBuilder.append("{");
                                    spLogBuilder.append(MessageFormat.format("UUID=\"{0}\", size={1}, uncompressed size={2}", pluginSp.getUuid(), pluginSp.getConsumedSize(), pluginSp.getUncompressedSize()));
                                    spLogBuilder.append("}");
                                }
                                spLogBuilder.append("]");
                                alerter.l7info(prefixedBy(br), "services.backup.discovery.bo.get.consumed.size", finalPbo.getUuid(), boZeroSize, lastSpZeroSize, boSizeDiffTotalSpSize, finalPbo.getConsumedSize(), totalSpSize, spLogBuilder.toString());
                            }
                        } else {
                            // Stored sizes are consistent, so the stored consumed value overwrites
                            // the listed object's and no per-object plugin call is made.
                            finalPbo.setConsumedSize(bo.getStats().getConsumed());
                        }
                    }
                    return (T) finalPbo;
                }
            });
        }
        return pbo;
    }

    /**
     * Refreshes only the plugin's basic statistics, converting with current rather than desired
     * values; stored objects aren't touched. The object count always uses the repository's own
     * count, with no federated handling.
     */
    public RepositoryCallResponse discoverRefresh(BackupRepository br) throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, false);
            alerter.l7info(prefixedBy(br), "services.backup.br.refresh.start", String.valueOf(pbr));
            RepositoryQueryResponse repoResponse = pluginRepositoryService.get().getBasicStats(pbr);
            alerter.l7info(prefixedBy(br), "services.backup.br.refresh.start2", String.valueOf(repoResponse));
            RepositoryCallResponse response = handlePluginCallResult(repoResponse);
            if (response.getResult() == REPOSITORY_RESULT.OK) {
                backupRepositoryService.updateStats(br, repoResponse, backupObjectService.getCountByRepository(br));
                alerter.l7info(prefixedBy(br), "services.backup.br.refresh.succeeded1", repoResponse.getFreeSize(), repoResponse.getTotalSize()
                        , repoResponse.getDeduplicationRatio(), repoResponse.getCompressionRatio());
            } else {
                alerter.l7warn(prefixedBy(br), "services.backup.br.refresh.succeeded2", response.getResult());
            }
            return response;
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.br.refresh.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }


    /**
     * Starts or resumes repository maintenance in the plugin. A fresh start carries the
     * self-healing, space-reclaim and verify flags, while a resume request gets none of them.
     * Per-savepoint states come back through the listener during the call, and the savepoints it
     * collected as not found are bulk-removed after the call returns, whatever the result.
     */
    public RepositoryCallResponse startMaintenance(
            BackupRepository br,
            boolean selfHealing,
            boolean spaceReclaim,
            boolean verifyBackups,
            boolean resume,
            ProgressListener pl)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, false);
            alerter.l7info(prefixedBy(br), "services.backup.br.maintenance.start",
                    selfHealing, spaceReclaim, verifyBackups, resume, String.valueOf(pbr));

            // Plugin progress is divided by 100 before it reaches the listener, so 5000 becomes
            // 50; stop requests come from the listener's isStopped.
            com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = (i) -> pl.report(i / 100);
            StopCheckCallback pluginStop = (pl::isStopped);
            MaintenanceListener maintenanceListener = getMaintenanceListener(br);
            // The ternary binds the setter chain to the start request only.
            RepositoryMaintenanceRequest request = resume ?
                    new RepositoryResumeMaintenanceRequest(pbr, maintenanceListener, pluginPl, pluginStop)
                    : new RepositoryStartMaintenanceRequest(pbr, maintenanceListener, pluginPl, pluginStop)
                    .setCheckAndRepair(selfHealing)
                    .setConsolidate(spaceReclaim)
                    .setVerify(verifyBackups);

            RepositoryResponse repoResponse = pluginRepositoryService.get().startMaintenance(request);
            alerter.l7info(prefixedBy(br), "services.backup.br.maintenance.start2", String.valueOf(repoResponse));

            RepositoryCallResponse response = handlePluginCallResult(repoResponse);

            // An OK result logs at INFO; any other result logs a WARNING and is returned, not
            // thrown.
            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? SEVERITY.INFO : SEVERITY.WARNING, prefixedBy(br)
                    , response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.br.maintenance.succeeded1" : "services.backup.br.maintenance.succeeded2", response);

            removeNotFoundSavepoints(maintenanceListener.getNotFoundSavepoints());

            pl.report(100);
            return response;
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.br.maintenance.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Each call returns a fresh listener whose map collects, per backup object, the savepoints
     * that the state update reports as not found. A second report for the same object replaces the
     * earlier list. State-update failures are logged and that report is dropped.
     */
    private MaintenanceListener getMaintenanceListener(BackupRepository br) {
        return new MaintenanceListener() {
            private final Map<BackupObject, List<Savepoint>> notFoundSavepoints = new HashMap<>();
            @Override
            public void report(String boUuid, String[] spUuid, MaintenanceListener.STATE[] state) {
                try {
                    UpdateSavepointStateResponse response = backupObjectService.updateSavepointState(br, boUuid, spUuid, state);
                    if (!response.getNotFoundSavepoints().isEmpty()) {
                        notFoundSavepoints.put(response.getBackupObject(), response.getNotFoundSavepoints());
                    }

                } catch (BackupObjectServiceException e) {
                    alerter.error(e);
                }
            }

            @Override
            public Map getNotFoundSavepoints() {
                return notFoundSavepoints;
            }
        };
    }

    /**
     * Verifies one backup object. If its repository is federated, each member repository holding
     * its savepoints is verified in turn; otherwise its own repository is.
     */
    public RepositoryCallResponse startBackupObjectVerification(
            BackupObject bo,
            boolean resume,
            ProgressListener pl)
            throws BackupDiscoveryServiceException {
        try {
            // Resolves the object's repository inside a read closure.
            BackupRepository br = getBr(bo);
            if (br.isFederatedRepository()) {
                return startBackupObjectVerificationForFederatedRepository(bo, br, resume, pl);
            }
            return startBackupObjectVerification(bo, br, resume, pl);
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(bo), "services.backup.bo.verification.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Walks the member repositories in turn, giving each its own progress span. The first non-OK
     * result stops the walk and is returned with that member set on it, and a stop request after a
     * member returns CALL_STOPPED. An object with no savepoint on any member yields OK without a
     * plugin call.
     */
    private RepositoryCallResponse startBackupObjectVerificationForFederatedRepository(BackupObject bo, BackupRepository br, boolean resume, ProgressListener pl) throws Exception {
        alerter.l7info(prefixedBy(bo), "services.backup.fr.bo.verification.start", bo.getUuid(), resume, br.getName());
        List<BackupRepository> repositoryMembers = getFederatedRepositoryMember(bo);
        if (repositoryMembers.isEmpty()) {
            return new RepositoryCallResponse(REPOSITORY_RESULT.OK, false);
        }

        RepositoryCallResponse response = null;
        StopCheckCallback pluginStop = (pl::isStopped);
        int progress = 10;
        // Spans start at 10 and split 90 evenly. With 3 members they are 10-40, 40-70 and 70-100;
        // with 7, each gets 12 and the last ends at 94.
        int progressForEveryRepository = 90 / repositoryMembers.size();
        for (BackupRepository repositoryMember : repositoryMembers) {
            response = startBackupObjectVerification(bo, repositoryMember, resume, pl.withSpan(progress, progress + progressForEveryRepository));
            if (response.getResult() != REPOSITORY_RESULT.OK) {
                response.setBr(repositoryMember);
                break;
            }
            if (pluginStop.isStopped()) {
                return new RepositoryCallResponse(REPOSITORY_RESULT.CALL_STOPPED, false);
            }
            progress += progressForEveryRepository;
        }

        alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? SEVERITY.INFO : SEVERITY.WARNING, prefixedBy(br)
                , response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.fr.bo.verification.succeeded1" : "services.backup.fr.bo.verification.succeeded2", response);

        pl.report(100);
        return response;
    }

    /**
     * Collects the members from the object's savepoints: each distinct actual repository id above
     * 0, in first-seen order, loaded as an entity. Savepoints with a null or 0 id are ignored.
     */
    private List<BackupRepository> getFederatedRepositoryMember(BackupObject backupObject) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                List<BackupRepository> repositoryMembers = new ArrayList<>();

                BackupObject localBo = gr.reattach(backupObject);

                List<Long> repositoryMemberIds = localBo.getSavepoints().stream()
                        .filter(sp -> sp.getActualRepositoryId() != null && sp.getActualRepositoryId() > 0L)
                        .map(Savepoint::getActualRepositoryId)
                        .distinct()
                        .collect(Collectors.toList());

                for (Long repositoryMemberId : repositoryMemberIds) {
                    BackupRepository repositoryMember = gr.get(BackupRepository.class, repositoryMemberId);
                    repositoryMembers.add(repositoryMember);
                }
                return (T) repositoryMembers;
            }
        });
    }

    /**
     * Single-repository verification: it starts or resumes plugin maintenance for one object UUID,
     * logs and translates the result, then bulk-removes the savepoints the listener reported as
     * not found. When called per member, the member repository serves both for conversion and for
     * the listener's state updates.
     */
    private RepositoryCallResponse startBackupObjectVerification(
            BackupObject bo,
            BackupRepository br,
            boolean resume,
            ProgressListener pl)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, false);
            alerter.l7info(prefixedBy(bo), "services.backup.bo.verification.start", bo.getUuid(), resume, String.valueOf(pbr));
            com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = (i) -> pl.report(i / 100);
            StopCheckCallback pluginStop = (pl::isStopped);
            MaintenanceListener maintenanceListener = getMaintenanceListener(br);
            // Unlike repository maintenance, the start and resume requests here take the same
            // arguments.
            BackupObjectMaintenanceRequest request = resume ?
                    new BackupObjectResumeVerificationRequest(pbr, bo.getUuid(), maintenanceListener, pluginPl, pluginStop)
                    : new BackupObjectStartVerificationRequest(pbr, bo.getUuid(), maintenanceListener, pluginPl, pluginStop);

            RepositoryResponse repoResponse = pluginRepositoryService.get().startBackupObjectMaintenance(request);
            alerter.l7info(prefixedBy(bo), "services.backup.bo.verification.returned", String.valueOf(repoResponse));

            RepositoryCallResponse response = handlePluginCallResult(repoResponse);

            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? SEVERITY.INFO : SEVERITY.WARNING, prefixedBy(br)
                    , response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.bo.verification.succeeded1" : "services.backup.bo.verification.succeeded2", response);

            removeNotFoundSavepoints(maintenanceListener.getNotFoundSavepoints());

            pl.report(100);
            return response;
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(bo), "services.backup.bo.verification.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Detaches the repository in the plugin using current values; no local entity is changed.
     */
    public RepositoryCallResponse detach(BackupRepository br)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, false);
            alerter.l7info(prefixedBy(br), "services.backup.br.detach.start", String.valueOf(pbr));
            RepositoryResponse repoResponse = pluginRepositoryService.get().detach(pbr);
            alerter.l7info(prefixedBy(br), "services.backup.br.detach.start2", String.valueOf(repoResponse));
            RepositoryCallResponse response = handlePluginCallResult(repoResponse);
            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? SEVERITY.INFO : SEVERITY.WARNING, prefixedBy(br)
                    , response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.br.detach.succeeded" : "services.backup.br.detach.failed", response);
            return response;
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.br.detach.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Takes an already converted plugin repository, so the log prefixes come from the plugin type.
     */
    public RepositoryCallResponse destroyBackupRepository(PluginBackupRepository pbr)
            throws BackupDiscoveryServiceException {
        try {
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.br.removal.start", String.valueOf(pbr));
            RepositoryResponse repoResponse = pluginRepositoryService.get().destroy(pbr);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.br.removal.start2", String.valueOf(repoResponse));
            RepositoryCallResponse response = handlePluginCallResult(repoResponse);
            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? SEVERITY.INFO : SEVERITY.WARNING, CustomOptions.prefixedBy(pbr)
                    , response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.br.removal.succeeded" : "services.backup.br.removal.failed", response);
            return response;
        } catch (Throwable t) {
            alerter.l7error(CustomOptions.prefixedBy(pbr), "services.backup.br.removal.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Destroys one backup object in the plugin, passing the object's source type converted for the
     * plugin. Name and UUID are read before the try so the failure log can use them. Only an OK
     * result writes the lifecycle entry with the remove action.
     */
    public RepositoryCallResponse destroyBackupObject(BackupRepository br, BackupObject bo, REMOVE_ACTION removeAction)
            throws BackupDiscoveryServiceException {
        String uuid = bo.getUuid();
        String name = bo.getName();
        try {
            alerter.l7info(prefixedBy(br), "services.backup.bo.removal.start", name, uuid);
            PluginBackupRepository pbr = toPluginType(br, false);
            RepositoryResponse repoResponse = pluginRepositoryService.get().destroyBackup(pbr, uuid, BackupDiscoveryUtils.toPluginType(bo.getSourceType()));
            alerter.l7info(prefixedBy(br), "services.backup.bo.removal.start2", name, uuid, String.valueOf(repoResponse));
            RepositoryCallResponse response = handlePluginCallResult(repoResponse);
            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? SEVERITY.INFO : SEVERITY.WARNING, prefixedBy(br)
                    , response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.bo.removal.succeeded" : "services.backup.bo.removal.failed", name, uuid, response);

            if (response.getResult() == REPOSITORY_RESULT.OK) {
                alerterBackupLifecycle.l7info("services.bo.lifecycle.removed", bo.getUuid(), bo.getName(), removeAction);
            }

            return response;
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.bo.removal.failed", name, uuid, getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Fetches one object from the plugin, creates or updates the stored object from it, then runs
     * ICT with the created-backup-object reason. The fetched object takes the caller's child flag
     * and child UUIDs. A null object or a non-OK result throws, and like every failure here it is
     * caught, logged with the initial name and wrapped again.
     */
    public BackupObject discoverBackupObject(
            BackupRepository br,
            AbstractPluginBackupObject pbo)
            throws BackupDiscoveryServiceException {
        // Log name is the first savepoint's name when there is one, otherwise the object UUID.
        String initialName = pbo.getSavepoints() != null && !pbo.getSavepoints().isEmpty() ?
                pbo.getSavepoints().get(0).getName() : pbo.getUuid();
        try {
            alerter.l7info(prefixedBy(br), "services.backup.bo.update.start", initialName);
            PluginBackupRepository pbr = toPluginType(br, false);
            // The listed object's encryption info is set on the repository before the fetch.
            pbr.setEncryptionInfo(pbo.getEncryptionInfo());
            GetBackupObjectResponse repoResponse = pluginRepositoryService.get().getBackupObject(pbr, pbo.getUuid(), false);
            alerter.l7info(prefixedBy(br), "services.backup.bo.update.start2", initialName, String.valueOf(repoResponse));
            RepositoryCallResponse response = handlePluginCallResult(repoResponse);
            if (response.getResult() == REPOSITORY_RESULT.OK) {
                if (repoResponse.getBackupObject() == null) {
                    throw new BackupDiscoveryServiceException(Lang.get("services.backup.bo.no.object", initialName));
                }
                repoResponse.getBackupObject().setIsChild(pbo.getIsChild());
                repoResponse.getBackupObject().setChildBackupObjectUuids(pbo.getChildBackupObjectUuids());
                pbo = repoResponse.getBackupObject();

                // disableConsumed is false here, unlike discovery during create and attach.
                CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService.createOrUpdate(br, pbo, false);
                removeNotFoundSavepoints(updateResponse);
                BackupObject bo = updateResponse.getBackupObject();

                alerter.l7info(prefixedBy(br), "services.backup.bo.update.succeeded", bo.getName());
                try {
                    // ICT errors are only logged, and the discovered object is still returned.
                    RunIctOnAllJobsRequest request = RunIctOnAllJobsRequest.sync(IctService.REASON.AFTER_CREATED_BACKUP_OBJECT);
                    ictService.runIctOnAllJobs(request);
                } catch (Throwable t) {
                    alerter.error(t);
                }
                return bo;
            } else {
                throw new BackupDiscoveryServiceException(String.valueOf(response.getResult()));
            }
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.bo.update.failed", initialName, getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Rereads one object from the plugin and updates the stored copy; for a federated repository
     * the object comes back untouched. If the plugin has no such object, the object is marked
     * NOT_FOUND. Both branches return the caller's instance, not the entity the update produced.
     */
    public BackupObject refreshBackupObject(BackupRepository br, BackupObject bo)
            throws BackupDiscoveryServiceException {
        String initialName = bo.getName();
        try {
            if (br.isFederatedRepository()) {
                return bo;
            }
            alerter.l7info(prefixedBy(br), "services.backup.bo.update.start", initialName);
            PluginBackupRepository pbr = toPluginType(br, false);
            GetBackupObjectResponse repoResponse = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), false);
            alerter.l7info(prefixedBy(br), "services.backup.bo.update.start2", initialName, String.valueOf(repoResponse));
            RepositoryCallResponse response = handlePluginCallResult(repoResponse);
            if (response.getResult() == REPOSITORY_RESULT.OK) {
                AbstractPluginBackupObject pbo = repoResponse.getBackupObject();
                if (pbo == null) {
                    backupObjectService.updateState(CollectionUtils.arl(bo), CONDITION.NOT_FOUND);
                    alerter.l7error(prefixedBy(br), "services.backup.bo.no.object", bo.getName());
                } else {
                    CreateOrUpdateBackupObjectResponse updateResponse = backupObjectService.createOrUpdate(br, pbo, false);
                    removeNotFoundSavepoints(updateResponse);
                    alerter.l7info(prefixedBy(br), "services.backup.bo.update.succeeded", bo.getName());
                }
                return bo;
            } else {
                throw new BackupDiscoveryServiceException(String.valueOf(response.getResult()));
            }
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.bo.update.failed", initialName, getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Returns the translated result paired with a flag that is true only when the plugin call
     * succeeded yet returned no object, which separates a missing object from a failed call.
     * Nothing is logged here.
     */
    public Pair<RepositoryCallResponse, Boolean> getBackupObject(
            BackupRepository br,
            BackupObject bo)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(br, false);
            GetBackupObjectResponse repoResponse = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), false);
            return new ImmutablePair(handlePluginCallResult(repoResponse), repoResponse.isSuccess() && repoResponse.getBackupObject() == null);
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Adds a plugin savepoint to a stored object on the target storage. Office 365 objects,
     * incremental-with-full-backup storage, and SaaS storage whose savepoint arrives without a
     * consumed size all reload the savepoint first from the plugin's copy of the whole object.
     */
    public Savepoint discoverBackupObjectSavepoint(
            BackupObject bo,
            AbstractPluginSavepoint psp,
            BackupRepository targetStorage)
            throws BackupDiscoveryServiceException {
        try {
            alerter.l7info(prefixedBy(bo), "services.backup.bos.create.start", psp.getName(), psp.getUuid());
            if (Objects.equals(bo.getHvType(), CommonConstants.HvType.OFFICE365)
                    || targetStorage.isIncrementalWithFullBackup()
                    || (targetStorage.isSaasRepository() && psp.getConsumedSize() == null)
            ) {
                psp = reloadSavepoint(bo, psp.getUuid(), targetStorage);
            }
            Savepoint sp = backupObjectService.addSavepoint(bo, psp, targetStorage);
            alerter.l7info(prefixedBy(bo), "services.backup.bos.create.succeeded", psp.getName(), psp.getUuid());
            return sp;
        } catch (Throwable t) {
            // If the reload threw, psp is still the caller's savepoint here.
            alerter.l7error(prefixedBy(bo), "services.backup.bos.create.failed", psp.getName(), getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Fetches the full object with desired values and returns the savepoint whose UUID matches. A
     * missing object, a missing savepoint or a non-OK result each throw.
     */
    private AbstractPluginSavepoint reloadSavepoint(BackupObject bo, String uuid, BackupRepository br)
            throws Exception {
        PluginBackupRepository pbr = toPluginType(br, true);
        GetBackupObjectResponse repoResponse = pluginRepositoryService.get().getBackupObject(pbr, bo.getUuid(), false);
        alerter.l7info(prefixedBy(br), "services.backup.bos.create.start2", bo.getName(), String.valueOf(repoResponse));
        RepositoryCallResponse response = handlePluginCallResult(repoResponse);
        if (response.getResult() == REPOSITORY_RESULT.OK) {
            AbstractPluginBackupObject pbo = repoResponse.getBackupObject();
            if (pbo == null) {
                throw new BackupDiscoveryServiceException(Lang.get("services.backup.bo.no.object", bo.getName()));
            }
            AbstractPluginSavepoint reloadedPsp = null;
            for (AbstractPluginSavepoint boPsp : pbo.getSavepoints()) {
                if (boPsp.getUuid().equals(uuid)) {
                    reloadedPsp = boPsp;
                    break;
                }
            }
            if (reloadedPsp == null) {
                throw new BackupDiscoveryServiceException(Lang.get("services.backup.bos.no.savepoint"));
            }
            return reloadedPsp;
        } else {
            throw new BackupDiscoveryServiceException(String.valueOf(response.getResult()));
        }
    }

    /**
     * Delegates to the operation, which received the tenant-local plugin service in init.
     */
    public DestroyBackupObjectSavepointResponse destroyBackupObjectSavepoints(
            BackupObject bo,
            List<Savepoint> savepoints,
            REMOVE_ACTION removeAction,
            ProgressListener pl)
            throws BackupDiscoveryServiceException {
        return destroyBackupObjectSavepointsOperation.run(bo, savepoints, removeAction, pl);
    }

    /**
     * Uploads a self-backup file as a plugin backup. The request carries the backup UUID, the
     * file's absolute path, the current time as text, a formatted timestamp and the metadata as
     * UTF-8 JSON. A null progress listener gives null plugin callbacks. The backup object is
     * attached to the response only on OK and only when the plugin answered with a
     * GetBackupObjectResponse.
     */
    public UploadSelfBackupResponse uploadSelfBackup(UploadSelfBackupRequest request)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(request.getBackupRepository(), false);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.upload.start", String.valueOf(pbr));

            ProgressListener pl = request.getProgressListener();
            com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = Objects.nonNull(pl) ? (i) -> pl.report(i / 100) : null;
            StopCheckCallback pluginStop = Objects.nonNull(pl) ? (pl::isStopped) : null;
            DateTime timestamp = DatetimeUtils.getCurrentDatetime();

            CreateSelfBackupRequest createRequest = new CreateSelfBackupRequest(pbr, pluginPl, pluginStop,
                    request.getBackupUuid(),
                    request.getFile().getAbsolutePath(),
                    DateTime.now().toString(),
                    LocaleUtils.toStringEnglish(timestamp, LocaleUtils.getTimestampFormat10()),
                    createSelfBackupMetadata(request.getMetadata()));

            RepositoryResponse pluginResponse = pluginRepositoryService.get().createSelfBackup(createRequest);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.upload.start2", String.valueOf(pluginResponse));
            RepositoryCallResponse repositoryCallResponse = handlePluginCallResult(pluginResponse);

            UploadSelfBackupResponse response = new UploadSelfBackupResponse(repositoryCallResponse.getResult()
                    , repositoryCallResponse.isCanRetry());

            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? SEVERITY.INFO : SEVERITY.WARNING, CustomOptions.prefixedBy(pbr)
                    , response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.sbk.upload.succeeded" : "services.backup.sbk.upload.failed", response);

            if (response.getResult() == REPOSITORY_RESULT.OK && pluginResponse instanceof GetBackupObjectResponse) {
                GetBackupObjectResponse repoResponse = (GetBackupObjectResponse) pluginResponse;
                response.setBackupObject(repoResponse.getBackupObject());
            }

            return response;
        } catch (Throwable t) {
            // Uses the entity prefix, because pbr is declared inside the try and isn't in scope
            // here.
            alerter.l7error(prefixedBy(request.getBackupRepository()), "services.backup.sbk.upload.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Downloads one savepoint of a self-backup into the target file, with the same null-tolerant
     * progress and stop wiring as upload.
     */
    public RepositoryCallResponse downloadSelfBackupFile(DownloadSelfBackupRequest request)
            throws BackupDiscoveryServiceException {
        try {
            PluginBackupRepository pbr = toPluginType(request.getBackupRepository(), false);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.download.start", String.valueOf(pbr));

            ProgressListener pl = request.getProgressListener();
            com.company.product.api.plugin.misc.progress.ProgressListener pluginPl = Objects.nonNull(pl) ? (i) -> pl.report(i / 100) : null;
            StopCheckCallback pluginStop = Objects.nonNull(pl) ? (pl::isStopped) : null;
            GetSelfBackupRequest getRequest = new GetSelfBackupRequest(pbr, pluginPl, pluginStop,
                    request.getBackupUuid(), request.getSavepointUuid(), request.getTargetFile());

            RepositoryResponse repoResponse = pluginRepositoryService.get().getSelfBackup(getRequest);
            alerter.l7info(CustomOptions.prefixedBy(pbr), "services.backup.sbk.download.start2", String.valueOf(repoResponse));
            RepositoryCallResponse response = handlePluginCallResult(repoResponse);
            alerter.l7(response.getResult() == REPOSITORY_RESULT.OK ? SEVERITY.INFO : SEVERITY.WARNING, CustomOptions.prefixedBy(pbr)
                    , response.getResult() == REPOSITORY_RESULT.OK ? "services.backup.sbk.download.succeeded" : "services.backup.sbk.download.failed", response);
            return response;
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(request.getBackupRepository()), "services.backup.sbk.download.failed", getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Sets an immutability lock until retentionTimestamp on one savepoint object, using that
     * savepoint's encryption info. A non-OK result logs a localized error and throws. The catch
     * below receives that throw, so the failure is also logged under the generic lock-failure key
     * and rethrown wrapped.
     */
    public RepositoryCallResponse setImmutableLockSavepointObject(
            BackupRepository br,
            BackupObject bo,
            Savepoint savepoint,
            long retentionTimestamp)
            throws BackupDiscoveryServiceException {
        String backupObjectName = bo.getName();
        String backupObjectUuid = bo.getUuid();
        String savepointName = savepoint.getName();
        String savepointUuid = savepoint.getUuid();
        try {
            alerter.l7info(prefixedBy(br), "services.backup.bo.lock.start",
                    backupObjectName, backupObjectUuid, savepointName, savepointUuid, retentionTimestamp);

            PluginBackupRepository pbr = toPluginType(br, false);
            BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(savepoint, null);
            SetObjectLockRequest request = new SetObjectLockRequest(pbr, backupObjectUuid, savepoint.getUuid(), retentionTimestamp, backupEncryptionInfo);

            RepositoryResponse repoResponse = pluginRepositoryService.get().lockSavepointObject(request);
            alerter.l7info(prefixedBy(br), "services.backup.bo.lock.response",
                    backupObjectName, backupObjectUuid, savepointName, savepointUuid, String.valueOf(repoResponse));
            RepositoryCallResponse response = handlePluginCallResult(repoResponse);

            if (response.getResult() != REPOSITORY_RESULT.OK) {
                String errorMessage = Lang.get("services.backup.bo.lock.failed1",
                        backupObjectName, backupObjectUuid, savepointName, savepointUuid, response.getResult());
                alerter.l7error(prefixedBy(br), errorMessage);
                throw new BackupDiscoveryServiceException(errorMessage);
            }

            alerter.l7info(prefixedBy(br), "services.backup.bo.lock.success",
                    backupObjectName, backupObjectUuid, savepointName, savepointUuid, bo);
            return response;
        } catch (Throwable t) {
            alerter.l7error(prefixedBy(br), "services.backup.bo.lock.failed",
                    backupObjectName, backupObjectUuid, getDescription(t));
            throw new BackupDiscoveryServiceException(t);
        }
    }

    /**
     * Serializes the metadata with the shared Gson instance and returns its UTF-8 bytes.
     */
    private byte[] createSelfBackupMetadata(SelfBackupMetadata selfBackupMetadata) {
        String metadata = SerializationUtils.getSharedGsonInstance().toJson(selfBackupMetadata);
        return metadata.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reattaches the repository and converts it inside a read closure. useDesiredValues goes to
     * the converter: true for initialization, discovery, repair, metadata revert and removal, and
     * savepoint reload; false for every other call in this class.
     */
    public PluginBackupRepository toPluginType(BackupRepository br, boolean useDesiredValues) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupRepository br1 = gr.reattach(br);
                return (T) PluginDtoHelperService.toPluginType(gr, br1, useDesiredValues);
            }
        });
    }

    /**
     * Reattaches the object and returns its repository, reattached within the same read.
     */
    private BackupRepository getBr(BackupObject bo) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                BackupObject localBo = gr.reattach(bo);
                return (T) gr.reattach(localBo.getRepository());
            }
        });
    }

    /**
     * In the master tenant under multitenancy, only repositories with no tenant are discovered;
     * everywhere else discovery is always allowed.
     */
    private boolean allowDoDiscoverBackups(BackupRepository br) {
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
            return br.getTenant() == null;
        } else {
            return true;
        }
    }

    /**
     * Compares corruption snapshots taken before and after reconciliation. New counts are set
     * differences by id: not-found savepoints {1, 2} before and {2, 3, 4} after give 2 new. Each
     * nonzero new count raises its warning alarm, and an alarm class is dismissed only when the
     * after snapshot has nothing of that kind left.
     */
    public void checkAndNotifyCorruptedAlarm(
            BackupRepository br,
            RepositoryCorruptedInfo initiallyCorruptedInfo,
            RepositoryCorruptedInfo afterCorruptedInfo) {

        alerter.l7info(prefixedBy(br), "services.backup.maintenance.after",
                afterCorruptedInfo.getTotalNotFoundBackupObject(),
                afterCorruptedInfo.getTotalNotFoundSavepoint(),
                afterCorruptedInfo.getTotalCorruptedSavepoint());


        Set<Long> initiallyNotFoundBo = initiallyCorruptedInfo.getNotFoundBackupObjectIdList();
        Set<Long> initiallyNotFoundSp = initiallyCorruptedInfo.getNotFoundSavepointIdList();
        Set<Long> initiallyCorruptedSp = initiallyCorruptedInfo.getCorruptedSavepointIdList();

        Set<Long> afterCheckNotFoundBo = afterCorruptedInfo.getNotFoundBackupObjectIdList();
        Set<Long> afterCheckNotFoundSp = afterCorruptedInfo.getNotFoundSavepointIdList();
        Set<Long> afterCheckCorruptedSp = afterCorruptedInfo.getCorruptedSavepointIdList();

        boolean hasSpCorruptedOrNotFound = afterCorruptedInfo.hasCorruptedOrNotFoundSavepoint();
        boolean hasBoNotFound = afterCorruptedInfo.hasNotFoundBackupObject();

        int newBoNotFoundCount = (int) afterCheckNotFoundBo.stream()
                .filter(e -> !initiallyNotFoundBo.contains(e))
                .count();
        int newSpNotFoundCount = (int) afterCheckNotFoundSp.stream()
                .filter(e -> !initiallyNotFoundSp.contains(e))
                .count();
        int newSpCorruptCount = (int) afterCheckCorruptedSp.stream()
                .filter(e -> !initiallyCorruptedSp.contains(e))
                .count();


        alerter.l7info(prefixedBy(br), "services.backup.corrupted.check.result", afterCorruptedInfo.getTotalNotFoundBackupObject(),
                newBoNotFoundCount,
                afterCorruptedInfo.getTotalNotFoundSavepoint(),
                newSpNotFoundCount,
                afterCorruptedInfo.getTotalCorruptedSavepoint(),
                newSpCorruptCount
        );

        // Not-found and corrupted savepoints share EventError103, told apart by its boolean
        // argument.
        if (newBoNotFoundCount > 0) {
            alerter.alarmWarning(SOURCE.BACKUP, new EventError186(newBoNotFoundCount, br));
        }
        if (newSpNotFoundCount > 0) {
            alerter.alarmWarning(SOURCE.BACKUP, new EventError103(newSpNotFoundCount, br, false));
        }
        if (newSpCorruptCount > 0) {
            alerter.alarmWarning(SOURCE.BACKUP, new EventError103(newSpCorruptCount, br, true));
        }

        // EventError103 is dismissed only when no savepoint is either corrupted or missing, so one
        // remaining kind keeps the alarm for both.
        if (!hasSpCorruptedOrNotFound) {
            alerter.dismissAlarmsWithName(EventError103.class);
        }

        if (!hasBoNotFound) {
            alerter.dismissAlarmsWithName(EventError186.class);
        }
    }

    /**
     * Returns false at once for a repository with a master tenant vid. Otherwise it runs the path
     * check as system in each enabled local tenant other than the current one and stops at the
     * first tenant that reports the path in use. A check that throws is logged and leaves the
     * previous result, false, in place.
     */
    public Boolean isBackupRepositoryPathUsedInOtherTenants(BackupRepository br) throws BackupDiscoveryServiceException {
        try {
            if (br.getMasterTenantVid() != null) {
                return false;
            }
            Map<String, TenantInfo> enabledLocalTenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();
            // A one-element array lets the anonymous closure write the result, since any local
            // variable it captures must be effectively final.
            final boolean[] used = new boolean[1];
            String currentTid = MultitenancyInfoService.getTenantIdentifier();
            for (String tid : enabledLocalTenants.keySet()) {
                if (MultitenancyInfoService.isEnabled(tid) && !currentTid.equals(tid)) {
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() {
                            try {
                                // Runs in the other tenant's system context, so the check covers
                                // that tenant's repositories.
                                used[0] = backupRepositoryService.isRepositoryPathUsedInCurrentTenant(br);
                            } catch (Throwable t) {
                                alerter.error(t);
                            }
                            return null;
                        }
                    }.runAsSystem(tid);
                    if (used[0]) {
                        break;
                    }
                }
            }
            return used[0];
        } catch (Throwable t) {
            throw new BackupDiscoveryServiceException(t);
        }
    }

}
