/*
 * Gives one entry point for managing transporter hosts and VM agents, mostly by handing calls to
 * injected operation beans and the load manager. Long-running tasks such as remove, discover,
 * deploy, scan and port change run either inline or on the task executor, depending on the
 * request's async flag. When they run on the executor, the outcome is reported through the
 * request's success or failure callbacks. Load registration, assignment and removal go through
 * TransporterLoadManagerService, and every change that frees load ends by reprocessing the waiting
 * queues. The service also holds shared in-memory maps for VM agent scans and runs
 * certificate-expiry, debug-logging and connection checks against stored hosts.
 */
package com.company.product.services.transporter.core;

import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.api.services.transporter.CertificateDetailDto;
import com.company.product.api.services.transporter.PingTransporterResponseDto;
import com.company.product.api.services.transporter.ScanAgentResponseDto;
import com.company.product.api.services.transporter.TransporterManagementException;
import com.company.product.api.services.transporter.dto.InvalidTransporterPublicIpDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.i18n.core.TimezoneManagementService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.rts.rts.core.upload.UploadResource;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.AssignTransporterJobLoadRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.ChangeTransporterPortRequest;
import com.company.product.services.transporter.core.call.CheckCapabilitiesResponse;
import com.company.product.services.transporter.core.call.CollectTransporterFilesRequest;
import com.company.product.services.transporter.core.call.CollectTransporterFilesResponse;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverAllTransporterRequest;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.call.GetTransporterStatusResponse;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterWithKeyRequest;
import com.company.product.services.transporter.core.call.PrepareActiveDirectConnectInstallerForDownloadRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunRequest;
import com.company.product.services.transporter.core.call.RegisterJobRunResponse;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunRequest;
import com.company.product.services.transporter.core.call.RegisterSiteRecoveryActionRunResponse;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.call.TransporterListLoadResponse;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.core.call.UpdateTransporterRequest;
import com.company.product.services.transporter.core.dto.LoadResult;
import com.company.product.services.transporter.core.dto.TransporterDetailedLoad;
import com.company.product.services.transporter.core.dto.TransporterStatusDto;
import com.company.product.services.transporter.core.event.EventError74;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.operation.ChangeLinuxTransporterPortOperation;
import com.company.product.services.transporter.core.operation.CheckCapabilitiesInUseOperation;
import com.company.product.services.transporter.core.operation.CheckTransporterAvailabilityOperation;
import com.company.product.services.transporter.core.operation.CollectTransporterLogsOperation;
import com.company.product.services.transporter.core.operation.CollectTransporterRepositoryMetadataOperation;
import com.company.product.services.transporter.core.operation.CreatePhysicalAgentInstallerFileOperation;
import com.company.product.services.transporter.core.operation.DetectOrInjectKeyOperation;
import com.company.product.services.transporter.core.operation.DetectTransporterKeyOnHostOperation;
import com.company.product.services.transporter.core.operation.DetectTransporterOnHostOperation;
import com.company.product.services.transporter.core.operation.DiscoverAllTransportersOperation;
import com.company.product.services.transporter.core.operation.DiscoverTransporterOperation;
import com.company.product.services.transporter.core.operation.GetVmAgentOnHostOperation;
import com.company.product.services.transporter.core.operation.InjectRandomKeyOnLocalTransporterOperation;
import com.company.product.services.transporter.core.operation.ManageTransporterLockingOperation;
import com.company.product.services.transporter.core.operation.ManageTransporterOperation;
import com.company.product.services.transporter.core.operation.ManageTransporterPowerOperation;
import com.company.product.services.transporter.core.operation.PingWithKeyResponse;
import com.company.product.services.transporter.core.operation.PrepareActiveDirectConnectTransporterPackageOperation;
import com.company.product.services.transporter.core.operation.RefreshTransporterInfoOperation;
import com.company.product.services.transporter.core.operation.RemoveTransporterOperation;
import com.company.product.services.transporter.core.operation.RestartLocalTransporterOperation;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.loadBalancing.call.AssignLoadResponse;
import com.company.product.services.transporter.loadBalancing.dto.TransporterLoad;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostDao;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.certificate.CertificateUtils;
import com.nakivo.proxy.connection.AcceptResult;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton, so the scan maps and the semaphore below are shared by every caller and every
 * queued task in the process.
 */
@Service
public class TransporterService {

    /**
     * States recorded per scanned VM in scanningVMStateMap. The map is filled by
     * manageTransporterOperation.scanAgent, not by this class.
     */
    public enum VM_AGENT_STATE {
        RUNNING, STOPPED, FINISHED
    }

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private TransporterLoadManagerService transporterLoadManagerService;

    @Autowired
    private ManageTransporterOperation manageTransporterOperation;

    @Autowired
    private RemoveTransporterOperation removeTransporterOperation;

    @Autowired
    private DiscoverTransporterOperation discoverTransporterOperation;

    @Autowired
    private DiscoverAllTransportersOperation discoverAllTransportersOperation;

    @Autowired
    private CollectTransporterLogsOperation collectTransporterLogsOperation;

    @Autowired
    private CheckTransporterAvailabilityOperation checkTransporterAvailabilityOperation;

    @Autowired
    private ManageTransporterLockingOperation manageTransporterLockingOperation;

    @Autowired
    private CollectTransporterRepositoryMetadataOperation collectTransporterRepositoryMetadataOperation;

    @Autowired
    private DetectTransporterOnHostOperation detectTransporterOnHostOperation;

    @Autowired
    private ManageTransporterPowerOperation manageTransporterPowerOperation;

    @Autowired
    private ChangeLinuxTransporterPortOperation changeLinuxTransporterPortOperation;

    @Autowired
    private RefreshTransporterInfoOperation refreshTransporterInfoOperation;

    @Autowired
    private DetectOrInjectKeyOperation detectOrInjectKeyOperation;

    @Autowired
    private DetectTransporterKeyOnHostOperation detectTransporterKeyOnHostOperation;

    @Autowired
    private RestartLocalTransporterOperation restartLocalTransporterOperation;

    @Autowired
    private InjectRandomKeyOnLocalTransporterOperation injectRandomKeyOnLocalTransporterOperation;

    @Autowired
    private CreatePhysicalAgentInstallerFileOperation createPhysicalAgentInstallerFileOperation;

    @Autowired
    private GetVmAgentOnHostOperation getVmAgentOnHostOperation;

    @Autowired
    private CheckCapabilitiesInUseOperation checkCapabilitiesInUseOperation;

    @Autowired
    private PackageStorageService packageStorageService;

    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    @Autowired
    private TimezoneManagementService timezoneManagementService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    @Autowired
    private PrepareActiveDirectConnectTransporterPackageOperation prepareActiveDirectConnectTransporterPackageOperation;

    @Autowired
    private ActiveDirectConnectService activeDirectConnectService;

    @Autowired
    private TransporterHostDao transporterHostDao;

    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Per-VM scan state, keyed by a String the scan operation chooses. A ConcurrentHashMap is used
     * because async scan tasks write to it from executor threads while getters read it.
     */
    private Map<String, TransporterService.VM_AGENT_STATE> scanningVMStateMap = new ConcurrentHashMap<>();
    /**
     * Per-VM scan errors from the scan operation. Cleared together with the state map by
     * clearAllScanningStateOnVmAgent.
     */
    private Map<String, ScanAgentResponseDto> scanningVmErrorMap = new ConcurrentHashMap<>();
    /**
     * Count of finished VM agent scans per job, keyed by job UUID. A non-empty map blocks
     * clearAllScanningStateOnVmAgent, so callers must remove a job's entry when its scan is done.
     */
    private Map<String, Integer> countVmAgentFinishByJobIdMap = new ConcurrentHashMap<>();

    /**
     * Upper bound on concurrent async scans. It is the permit count of hostDiscoverySemaphore.
     */
    private final static Integer VM_AGENT_SCAN_THREAD_COUNT = 100;

    /**
     * Read only once, when the semaphore is built during field initialisation. Changing this field
     * later does not change the number of permits.
     */
    private Integer hostThreadCount = VM_AGENT_SCAN_THREAD_COUNT;

    /**
     * Limits async scanAgent calls to 100 in flight. The permit is taken on the caller's thread
     * before queueing and given back in the task's finally block, so the 101st caller blocks until
     * a task ends.
     */
    private Semaphore hostDiscoverySemaphore = new Semaphore(hostThreadCount);

    /**
     * Id given to unsaved TransporterHost objects that are built only to probe a host, in
     * getVmAgentOnHost and checkVmAgentExistingOnHost.
     */
    private final static Long ID_DEFAULT_SAMPLE = 0L;
    /**
     * Script names that getComputerNameViaVmAgent picks between: the .bat one for non-Linux agents
     * and the .sh one for Linux agents.
     */
    private final static String GET_HOST_NAME_BAT = "gethostname.bat";
    private final static String GET_HOST_NAME_SH = "gethostname.sh";
    /**
     * showAlarmForExpiredCert raises or refreshes an alarm only when the computed days-to-expiry
     * equals exactly one of these three values. Other days pass without an alarm.
     */
    private static final int EXPIRATION_WARNING_30_DAYS = 30;
    private static final int EXPIRATION_WARNING_15_DAYS = 15;
    private static final int EXPIRATION_WARNING_5_DAYS = 5;
    /**
     * 2 × 60 × 1000 = 120000 milliseconds, that is two minutes. The value is public for use
     * outside this class.
     */
    public static final long SCHEDULE_CLEAN_UP_DOWNLOAD_TOKEN = 2 * 60 * 1000L;
    /**
     * Classpath folder that deployJavaTransporter reads its extraction script from. The script
     * name below is appended to it.
     */
    private static final String RESOURCE_FOLDER = "scripting/transporter/";
    private static final String READYNAS_EXTRACT_JAVA_TRANSPORTER_SCRIPT = "extract_java_transporter.sh";
    private static final String READYNAS_JAVA_TRANSPORTER_FOLDER = "/apps/nbr/transporter/java";

    /**
     * Hands out the live concurrent map, not a copy, so callers see and make changes shared with
     * running scans.
     */
    public Map<String, TransporterService.VM_AGENT_STATE> getScanningVMStateMap() {
        return scanningVMStateMap;
    }

    public Map<String, ScanAgentResponseDto> getScanningVmErrorMap() {
        return scanningVmErrorMap;
    }

    public Map<String, Integer> getCountVmAgentFinishByJobIdMap() {
        return countVmAgentFinishByJobIdMap;
    }

    /**
     * Sets the count for a job key and overwrites any existing value. Putting an entry here is
     * what makes clearAllScanningStateOnVmAgent skip clearing.
     */
    public void addToCountVmAgentFinishByJobIdMap(String key, Integer value) {
        countVmAgentFinishByJobIdMap.put(key, value);
    }

    /**
     * Adds one only when the job key is already present, for example 3 becomes 4. An absent key
     * stays absent, so a job must be registered through addToCountVmAgentFinishByJobIdMap first.
     */
    public void computeCountVmAgentFinishByJobIdMap( String jobUuid ) {
        countVmAgentFinishByJobIdMap.computeIfPresent(jobUuid, (k, v) -> new Integer(v + 1));
    }

    /**
     * Removing the last job entry empties the map, which lets the next
     * clearAllScanningStateOnVmAgent call wipe the state and error maps.
     */
    public void removeRecordInCountVmAgentFinishByJobIdMap( String key ) {
        countVmAgentFinishByJobIdMap.remove(key);
    }


    /**
     * Returns true at the first stored transporter whose runtime info TransporterHostService
     * accepts as valid. With no transporters, or none valid, it returns false.
     */
    public boolean isConfigured() {
        List<TransporterHost> allTransporters = gr.getAll(TransporterHost.class);

        for (TransporterHost th : allTransporters) {
            if (transporterHostService.isValidRuntimeInfo(th.getRuntimeInfo())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Plain delegation to ManageTransporterOperation. Exceptions pass through unwrapped, unlike
     * the async-capable methods below.
     */
    public EditTransporterResponse add(AddTransporterRequest request) throws TransporterServiceException {
        return manageTransporterOperation.add(request);
    }

    /**
     * Takes the earlier ping result so the add operation can use what the ping found instead of
     * probing again.
     */
    public EditTransporterResponse addVmAgent(AddTransporterRequest request, PingTransporterResponse pingTransporterResponse) throws TransporterServiceException {
        return manageTransporterOperation.addVmAgent(request, pingTransporterResponse);
    }

    public EditTransporterResponse update(UpdateTransporterRequest request) throws TransporterServiceException {
        return manageTransporterOperation.update(request);
    }

    /**
     * Delegates to ManageTransporterOperation.rollback for the given host. Any error comes back as
     * TransporterServiceException.
     */
    public void rollback(TransporterHost th) throws TransporterServiceException {
        manageTransporterOperation.rollback(th);
    }

    /**
     * Pre-check that returns an OperationCheckResponse and does not remove anything. Callers can
     * use it before remove.
     */
    public OperationCheckResponse canRemove(CanRemoveTransporterRequest request) throws TransporterServiceException {
        return removeTransporterOperation.canRun(request);
    }

    /**
     * Template shared by the async-capable methods. In async mode the call returns once the task
     * is queued, and errors inside the task reach the caller only through request.failure. In sync
     * mode any error is wrapped in TransporterServiceException.
     */
    public void remove(final RemoveTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                // The Lang key is resolved into the task's display name by enqueue.
                enqueue("services.transporter.task.destroy.name", factory -> {
                    try {
                        removeTransporterOperation.run(request);
                        // success is called only when run completes without throwing, so a request
                        // gets exactly one of success or failure.
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                // Inline path: nothing is called on the request's success or failure callbacks,
                // and errors propagate to the outer catch.
                removeTransporterOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Same async/sync template as remove, running DiscoverTransporterOperation.discover.
     */
    public void discover(final DiscoverTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.transporter.task.discovery.name", factory -> {
                    try {
                        discoverTransporterOperation.discover(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverTransporterOperation.discover(request);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Same template, but the operation injects a key before discovering. It is queued under the
     * same discovery task name as discover.
     */
    public void injectKeyAndDiscover(final DiscoverTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.transporter.task.discovery.name", factory -> {
                    try {
                        discoverTransporterOperation.injectKeyAndDiscover(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverTransporterOperation.injectKeyAndDiscover(request);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * The only async method bounded by the semaphore. It passes all three shared maps to the
     * operation, which records per-VM state, errors and per-job finish counts in them.
     */
    public void scanAgent(final DiscoverTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                // Acquired before queueing and can block the calling thread. A matching release
                // must happen in the task for every acquire, or capacity shrinks permanently.
                hostDiscoverySemaphore.acquire();
                enqueue("services.transporter.task.scan.name", factory -> {
                    try {
                        // The scan writes into the service-wide maps, so concurrent scans for
                        // different jobs share the same state and error maps.
                        manageTransporterOperation.scanAgent(request, scanningVMStateMap, scanningVmErrorMap, countVmAgentFinishByJobIdMap);
                        request.success();

                    } catch (Throwable t) {
                        request.failure(t);
                    } finally {
                        // Gives the permit back whether the scan succeeded or failed.
                        hostDiscoverySemaphore.release();
                    }
                });
            } else {
                manageTransporterOperation.scanAgent(request,scanningVMStateMap, scanningVmErrorMap, countVmAgentFinishByJobIdMap);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }


    /**
     * Ping by request. The variant below takes host info and a master password directly. Both
     * delegate to DiscoverTransporterOperation.
     */
    public PingTransporterResponse ping(PingTransporterRequest request) throws TransporterServiceException {
        return discoverTransporterOperation.ping(request);
    }

    public PingTransporterResponse ping(TransporterHostInfo hostInfo, String masterPassword) throws TransporterServiceException {
        return discoverTransporterOperation.ping(hostInfo, masterPassword);
    }

    /**
     * Key-based ping. It returns a PingWithKeyResponse result code instead of throwing
     * TransporterServiceException.
     */
    public PingWithKeyResponse pingWithKey(PingTransporterWithKeyRequest request) {
        return discoverTransporterOperation.pingWithKey(request);
    }

    public PingWithKeyResponse pingWithKey(TransporterHostInfo hostInfo) {
        return discoverTransporterOperation.pingWithKey(hostInfo);
    }

    /**
     * Same async/sync template, queued under the deployment task name.
     */
    public void deployAndDiscover(final DiscoverTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.transporter.task.deployment.name", factory -> {
                    try {
                        discoverTransporterOperation.deployAndDiscover(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverTransporterOperation.deployAndDiscover(request);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Async or sync run of DiscoverAllTransportersOperation across all transporters, with the same
     * error handling as remove.
     */
    public void discoverAll(final DiscoverAllTransporterRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.transporter.task.discovery.all.name", factory -> {
                    try {
                        discoverAllTransportersOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                discoverAllTransportersOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Always synchronous. It has no request object, so there are no success or failure callbacks.
     */
    public void discoverOutdatedTransporters() throws TransporterServiceException {
        discoverTransporterOperation.discoverOutdatedTransporters();
    }

    public CollectTransporterFilesResponse collectTransporterLogs(CollectTransporterFilesRequest request) throws TransporterServiceException {
        return collectTransporterLogsOperation.run(request);
    }

    public CollectTransporterFilesResponse collectTransporterRepositoryMetadata(CollectTransporterFilesRequest request) throws TransporterServiceException {
        return collectTransporterRepositoryMetadataOperation.run(request);
    }

    /**
     * Converts any Throwable from the host service into TransporterServiceException, so callers
     * handle a single checked type.
     */
    public TransporterHost getLocalTransporter() throws TransporterServiceException {
        try {
            return transporterHostService.getLocal();
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * The collection is sorted by name. showAlarmForExpiredCert uses this same list.
     */
    public Collection<TransporterHost> getAllTransporters() throws TransporterServiceException {
        try {
            return gr.getAllSortedByName(TransporterHost.class);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Counts hosts whose isProxyTransporter attribute equals true, using one EQ filter criterion.
     */
    public int getDirectConnectTransportersCount() throws TransporterServiceException {
        try {
            return gr.getInstanceCount(TransporterHost.class, Filter.create(FilterCriterion.create("isProxyTransporter", FilterCriterion.TYPE.EQ, true)));
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public Collection<TransporterHost> getDeployingTransporters() throws TransporterServiceException {
        try {
            return transporterHostService.getDeployingTransporters();
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    public DetectTransporterOnHostResponse detectTransporterOnHost(DetectTransporterOnHostRequest request) throws TransporterServiceException {
        return detectTransporterOnHostOperation.run(request);
    }

    /**
     * thProxy is the host through which th is reached. Pass the result of
     * getProxyTransporterFromDeploymentInfo or similar.
     */
    public boolean isTransporterAvailable(TransporterHost th, TransporterHost thProxy) throws TransporterServiceException {
        return checkTransporterAvailabilityOperation.isTransporterAvailable(th, thProxy);
    }

    public TransporterAvailableForResponse isTransporterAvailableFor(TransporterAvailableForJobsRequest request) throws TransporterServiceException {
        return checkTransporterAvailabilityOperation.isTransporterAvailableFor(request);
    }

    /**
     * Turns job options into load-manager arguments and returns the per-transporter LoadResult
     * list wrapped in the response.
     */
    public RegisterJobRunResponse registerJobRun(RegisterJobRunRequest request) {
        Job job = request.getJob();
        JobOptions jobOptions = job.getJobOptions();
        // The limit is passed only when the enabled flag is non-null and true. For example, flag
        // true with limit 4 passes 4, while flag null or false passes null even if a limit is
        // stored. No options at all also gives null.
        Integer limitedTransporterLoad = jobOptions != null
                && jobOptions.getEnabledLimitedTransporterLoad() != null && jobOptions.getEnabledLimitedTransporterLoad()
                ? jobOptions.getLimitedTransporterLoad() : null;
        // A null priority is passed through when the job has no options.
        Integer jobPriority = jobOptions != null ? jobOptions.getJobPriority() : null;
        List<LoadResult> result = transporterLoadManagerService.registerJobRun(job.getId(),
                job.isRecoveryJob(), limitedTransporterLoad, request.getRequestDescriptions(), jobPriority);

        return new RegisterJobRunResponse().setList(result);
    }

    /**
     * Same option handling as registerJobRun, but the load is also tied to the site recovery
     * action id. Note the isRecoveryJob flag sits after the limit in this call's argument order.
     */
    public RegisterSiteRecoveryActionRunResponse registerSiteRecoveryActionRun(RegisterSiteRecoveryActionRunRequest request) {
        Job job = request.getJob();
        JobOptions jobOptions = job.getJobOptions();
        Integer limitedTransporterLoad = jobOptions != null
                && jobOptions.getEnabledLimitedTransporterLoad() != null && jobOptions.getEnabledLimitedTransporterLoad()
                ? jobOptions.getLimitedTransporterLoad() : null;
        Integer jobPriority = jobOptions != null ? jobOptions.getJobPriority() : null;
        // Argument order differs from registerJobRun: action id, then limit, then the recovery
        // flag.
        List<LoadResult> result = transporterLoadManagerService.registerSiteRecoveryActionRun(job.getId(), request.getSiteRecoveryAction().getId(),
                limitedTransporterLoad, job.isRecoveryJob(), request.getRequestDescriptions(), jobPriority);

        return new RegisterSiteRecoveryActionRunResponse(result);
    }

    /**
     * Blocks in the load manager for up to the request's waiting timeout. The stop listener and
     * before-wait callback are passed through so the wait can be interrupted or observed.
     */
    public AssignTransporterLoadResponse assignTransporterJobLoad(AssignTransporterJobLoadRequest request) {
        // A null or invalid request returns ERROR with no allocated load and request id 0, without
        // contacting the load manager.
        if (request == null || !request.isValid()) {
            return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.ERROR, Collections.emptyMap(), 0L);
        }

        AssignLoadResponse response = transporterLoadManagerService.assignJobLoad(request.getLoadResult(), request.getWaitingTimeoutSeconds(),
                request.getStopListener(), request.getRequestedLoad(), request.isRecoveryJob(), request.getBeforeWaitStartCallback());

        // The load manager's result enum is mapped to this response's enum by convertResult,
        // together with the allocated load and the request id.
        return new AssignTransporterLoadResponse(convertResult(response.getResult()), response.getAllocatedLoad(), response.getRequestId());
    }

    /**
     * Direct query to the load manager for whether the job currently has load on the given
     * transporter.
     */
    public boolean isAssignedLoad(long jobId, long transporterId) {
        return transporterLoadManagerService.isAssignedLoad(jobId, transporterId);
    }

    /**
     * Non-job variant: one request description instead of a LoadResult. It takes no before-wait
     * callback and follows the same ERROR path for null or invalid requests.
     */
    public AssignTransporterLoadResponse assignTransporterNonJobLoad(AssignTransporterNonJobLoadRequest request) {
        if (request == null || !request.isValid()) {
            return new AssignTransporterLoadResponse(AssignTransporterLoadResponse.RESULT.ERROR, Collections.emptyMap(), 0L);
        }

        AssignLoadResponse response = transporterLoadManagerService.assignNonJobLoad(request.getRequestDescription(), request.getWaitingTimeoutSeconds(), request.getStopListener(),
                request.getRequestedLoad(), request.isRecoveryJob());

        return new AssignTransporterLoadResponse(convertResult(response.getResult()), response.getAllocatedLoad(), response.getRequestId());
    }

    /**
     * Unlike the assign methods, a null or invalid request throws IllegalArgumentException instead
     * of returning an error result.
     */
    public void removeTransporterLoad(RemoveTransporterLoadRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Null transporter load request was supplied.");
        }

        if (!request.isValid()) {
            throw new IllegalArgumentException("Invalid transporter load request was supplied.");
        }

        // Waiting queues are reprocessed only when the load manager reports that something was
        // actually removed.
        if (transporterLoadManagerService.removeLoad(request.getRequestId(), true)) {
            handleTransporterLoadChanged();
        }
    }

    /**
     * Called after any load is freed so that requests blocked in assignJobLoad or assignNonJobLoad
     * can be granted. Waiting job requests are processed before the other waiting requests.
     */
    public void handleTransporterLoadChanged() {
        transporterLoadManagerService.processWaiting();
        transporterLoadManagerService.processWaitingOthers();
    }

    /**
     * Reprocesses the queues only when the cancel actually removed a waiting task.
     */
    public void cancelWaitingTransporterLoadRequest(Long requestId) {
        if (transporterLoadManagerService.cancelTask(requestId)) {
            handleTransporterLoadChanged();
        }
    }

    /**
     * Cancels the job's waiting tasks filtered by the identifiers collection, then reprocesses the
     * queues if anything was cancelled.
     */
    public void cancelAllWaitingTransporterLoadRequests(Job job, @N Collection<Long> identifiers) {
        if (transporterLoadManagerService.cancelAllWaitingJobTasks(job.getId(), identifiers)) {
            handleTransporterLoadChanged();
        }
    }

    /**
     * The finally block reprocesses waiting requests even when unregistering throws, so the queues
     * are not left stalled.
     */
    public void unregisterJobRun(Job job) {
        try {
            transporterLoadManagerService.unregisterJobRun(job.getId());
        } finally {
            handleTransporterLoadChanged();
        }
    }

    /**
     * Same pattern as unregisterJobRun, keyed by the site recovery action id.
     */
    public void unregisterSiteRecoveryActionRun(SiteRecoveryAction siteRecoveryAction) {
        try {
            transporterLoadManagerService.unregisterSiteRecoveryActionRun(siteRecoveryAction.getId());
        } finally {
            handleTransporterLoadChanged();
        }
    }

    /**
     * A null summary from the load manager gives a default response. Otherwise the number of job
     * ids and the total load are reported.
     */
    public TransporterLoadResponse getTransporterLoadStats(TransporterHost th) {
        TransporterLoad transporterLoad = transporterLoadManagerService.getSummary(th);

        return transporterLoad == null
                ? new TransporterLoadResponse() : new TransporterLoadResponse(transporterLoad.getJobIds().size(), transporterLoad.getTotalLoad());
    }

    /**
     * One TransporterDetailedLoad per host in the list. getTransporterStatus reads the entries by
     * the same index as its host list.
     */
    public TransporterListLoadResponse getTransporterLoadStats(List<TransporterHost> list) {
        List<TransporterDetailedLoad> summary = transporterLoadManagerService.getSummary(list);

        return new TransporterListLoadResponse(summary);
    }

    /**
     * Same shape as getTransporterLoadStats, but built from pending load rather than assigned
     * load.
     */
    public TransporterListLoadResponse getTransporterPendingLoadStats(List<TransporterHost> list) {
        List<TransporterDetailedLoad> summary = transporterLoadManagerService.getPendingSummary(list);

        return new TransporterListLoadResponse(summary);
    }

    /**
     * The returned LockContainer must be passed to unlock when processing ends.
     */
    public LockContainer lockTransporterForProcessing(LockTransporterForProcessingRequest request) throws TransporterServiceException {
        return manageTransporterLockingOperation.lockTransporterForProcessing(request);
    }

    public void unlock(LockContainer lockContainer) {
        manageTransporterLockingOperation.unlock(lockContainer);
    }

    /**
     * Same async/sync template as remove, running ChangeLinuxTransporterPortOperation.
     */
    public void changeTransporterPort(ChangeTransporterPortRequest request) throws TransporterServiceException {
        try {
            if (request.isAsync()) {
                enqueue("services.transporter.task.change.port.name", factory -> {
                    try {
                        changeLinuxTransporterPortOperation.run(request);
                        request.success();
                    } catch (Throwable t) {
                        request.failure(t);
                    }
                });
            } else {
                changeLinuxTransporterPortOperation.run(request);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Power control delegates to ManageTransporterPowerOperation. The two isPowering checks below
     * report whether that operation is in progress for the host.
     */
    public void powerOffTransporter(TransporterHost transporterHost) throws TransporterServiceException {
        manageTransporterPowerOperation.powerOff(transporterHost);
    }

    public void powerOnTransporter(TransporterHost transporterHost) throws TransporterServiceException {
        manageTransporterPowerOperation.powerOn(transporterHost);
    }

    public boolean isPoweringOff(TransporterHost th) {
        return manageTransporterPowerOperation.isPoweringOff(th);
    }

    public boolean isPoweringOn(TransporterHost th) {
        return manageTransporterPowerOperation.isPoweringOn(th);
    }

    /**
     * Runs RefreshTransporterInfoOperation on the given host synchronously.
     */
    public void refreshTransporterInfo(TransporterHost transporterHost) throws TransporterServiceException {
        refreshTransporterInfoOperation.run(transporterHost);
    }

    /**
     * The proxy host is used to reach transporterHost during key detection or injection.
     */
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost transporterHost, TransporterHost proxyTransporterHost) throws TransporterServiceException {
        return detectOrInjectKeyOperation.run(transporterHost, proxyTransporterHost);
    }

    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceException {
        return detectTransporterKeyOnHostOperation.run(request);
    }

    /**
     * Synchronous restart of the local transporter. The key-injection call below returns the
     * string produced by its operation.
     */
    public void restartLocalTransporter() throws TransporterServiceException {
        restartLocalTransporterOperation.run();
    }

    public String injectRandomKeyOnLocalTransporterOperation() throws TransporterServiceException {
        return injectRandomKeyOnLocalTransporterOperation.run();
    }

    /**
     * Detaches every host in the pool by setting its pool to null and saves them in one batch. An
     * empty result returns before any save.
     */
    public void reassignTransportersFromPool(TransporterPool transporterPool) {
        List<TransporterHost> reassignTransporters = gr.getMultipleByAttribute(TransporterHost.class, null, new Object[]{"transporterPool", transporterPool});
        if (reassignTransporters.isEmpty()) {
            return;
        }

        reassignTransporters.forEach(t -> t.setTransporterPool(null));
        gr.save(reassignTransporters);
    }

    /**
     * Same attribute query that reassignTransportersFromPool uses, returned without changes.
     */
    public List<TransporterHost> getTransportersByTransporterPool(TransporterPool transporterPool) {
        return gr.getMultipleByAttribute(TransporterHost.class, null, new Object[]{"transporterPool", transporterPool});
    }

    /**
     * Queues the closure on TaskExecutorService with the localized task name and the account info
     * from BasicAccountInfo.create().
     */
    private void enqueue(String taskNameKey, TaskClosure closure) {
        taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
    }

    /**
     * Maps one enum onto the other one-to-one. For example, TIMED_OUT gives TIMED_OUT.
     */
    private AssignTransporterLoadResponse.RESULT convertResult(AssignLoadResponse.RESULT assignLoadResult) {
        AssignTransporterLoadResponse.RESULT result;

        // A null result from the load manager is reported as ERROR.
        if (assignLoadResult == null) {
            result = AssignTransporterLoadResponse.RESULT.ERROR;
        } else {
            switch (assignLoadResult) {
                case SATISFIED:
                    result = AssignTransporterLoadResponse.RESULT.SATISFIED;
                    break;
                case STOPPED:
                    result = AssignTransporterLoadResponse.RESULT.STOPPED;
                    break;
                case CANCELLED:
                    result = AssignTransporterLoadResponse.RESULT.CANCELLED;
                    break;
                case TIMED_OUT:
                    result = AssignTransporterLoadResponse.RESULT.TIMED_OUT;
                    break;
                case ERROR:
                    result = AssignTransporterLoadResponse.RESULT.ERROR;
                    break;
                case OTHER:
                    result = AssignTransporterLoadResponse.RESULT.OTHER;
                    break;
                default:
                    // Reached only by a constant of AssignLoadResponse.RESULT not listed above.
                    // Adding a constant there needs a case here, or this throws.
                    throw new FeatureNotSupportedException("unsupported load result: " + assignLoadResult);
            }
        }

        return result;
    }

    /**
     * skipAssigned is passed straight to TransporterHostService.getDeployedTransporterCount. Any
     * Throwable is wrapped.
     */
    public int getDeployedTransporterCount(boolean skipAssigned) throws TransporterServiceException {
        try {
            return transporterHostService.getDeployedTransporterCount(skipAssigned);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Sorts each host into inaccessible, idle or working and also sets the total count.
     */
    public GetTransporterStatusResponse getTransporterStatus(boolean isGetAllTransporterStatus) throws TransporterServiceException {
        try {
            List<TransporterHost> list;
            // true takes every stored host sorted by name, false only the deployed ones.
            if (isGetAllTransporterStatus) {
                list = gr.getAllSortedByName(TransporterHost.class);
            } else {
                list = transporterHostService.getDeployedTransporters();
            }
            // Ids of outdated hosts, used below to count them as inaccessible even when their
            // state is fine.
            List<Long> outOfDateTrans = list.stream().filter(TransporterHost::isOutdated).map(TransporterHost::getId).collect(Collectors.toList());

            TransporterListLoadResponse loadInfo = getTransporterLoadStats(list);
            List<TransporterDetailedLoad> detailedInfoList = loadInfo.getDetailedLoad();

            TransporterStatusDto dto = new TransporterStatusDto().setTotalCount(list.size());
            // Index-based loop because detailedInfoList is read by the same index as list. The two
            // lists must be in the same order and of equal length.
            for (int i = 0; i < list.size(); i++) {
                TransporterHost th = list.get(i);
                // Inaccessible state or an outdated version counts as inaccessible. Load is not
                // looked at for such hosts.
                if (th.getState() == Stateful.STATE.INACCESSIBLE || outOfDateTrans.contains(th.getId())) {
                    dto.setInaccessibleCount(dto.getInaccessibleCount() + 1);
                } else {
                    // For example, with 5 hosts where one is INACCESSIBLE, one is outdated, one
                    // has zero GENERIC_TASK load and two have load, the counts are inaccessible 2,
                    // idle 1, working 2, total 5.
                    TransporterDetailedLoad transporterDetailedLoad = detailedInfoList.get(i);
                    // A missing load entry is treated like zero generic-task load, so the host
                    // counts as idle.
                    if (transporterDetailedLoad == null
                            || transporterDetailedLoad.getLoadFor(TransporterHost.LOAD_TYPE.GENERIC_TASK) == 0) {
                        dto.setIdleCount(dto.getIdleCount() + 1);
                    } else {
                        dto.setWorkingCount(dto.getWorkingCount() + 1);
                    }
                }
            }

            return new GetTransporterStatusResponse(dto);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Asks the package storage for the x86 agent installer.
     */
    public File getVmAgentInstaller(boolean isWindowsOs) throws PackageStorageException {
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.AGENT)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86);
        // Windows always gets download set to true.
        if (isWindowsOs){
            packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS)
                    .setDownload(true);
        }
        else {
            // Linux sets download only when one of the two OsUtils platform checks is true.
            packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                    .setDownload(OsUtils.isNetGear() || OsUtils.isSynology());
        }

        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);

        return packageResponse.getPackageFile();
    }

    /**
     * Builds the installer through CreatePhysicalAgentInstallerFileOperation. The flag chooses the
     * Windows form.
     */
    public File getPhysicalAgentInstaller(boolean createWindowsInstaller) throws TransporterServiceException {
        return createPhysicalAgentInstallerFileOperation.run(createWindowsInstaller);
    }


    /**
     * Clears only the state and error maps. The count map is kept, since emptying it is what
     * allows this clear.
     */
    public void clearAllScanningStateOnVmAgent() {

        // only clear if no job is running
        if (countVmAgentFinishByJobIdMap.isEmpty()) {
            scanningVmErrorMap.clear();
            scanningVMStateMap.clear();
        }
    }


    /**
     * Pings a VM agent at host with quick-detection retries and timeout and returns a host object
     * carrying the key and fingerprint from the ping. It is not saved.
     */
    public TransporterHost getVmAgentOnHost(String host, String vmName, CredentialDto credentialDto) throws TransporterServiceException {
        try {
            PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();
            TransporterHost th = transporterHostService.getVmAgentByHost(host);
            TransporterHost proxyTransporterHost = null;
            // No stored agent for the host: a probe-only host is built with id 0 and default agent
            // port, port range and load factor. It has no proxy.
            if (th == null) {
                String masterPassword = null;
                if (credentialDto != null) {
                    // The master password comes from the stored credential with the DTO's id.
                    // Without a DTO the password stays null.
                    Credential credential = gr.get(Credential.class, credentialDto.getId());
                    masterPassword = credential.getPassword();
                }
                RuntimeInfo ri = new RuntimeInfo()
                        .setPassword(masterPassword);
                // A null vmName falls back to the literal "vm agent" for the name, and that name
                // also appears in error messages.
                th = new TransporterHost()
                        .setId(ID_DEFAULT_SAMPLE)
                        .setType(TransporterHost.TYPE.GENERIC)
                        .setName(vmName == null ? "vm agent" : vmName)
                        .setHost(host)
                        .setPort(CommonConstants.DEFAULT_AGENT_PORT)
                        .setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
                        .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
                        .setLoadFactor(CommonConstants.DEFAULT_LOAD_FACTOR)
                        .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                        .setRuntimeInfo(ri);
            } else {
                // A stored agent is reached through the proxy from its deployment info.
                proxyTransporterHost = th.getProxyTransporterFromDeploymentInfo(gr);
            }
            pingTransporterRequest.setTransporterHost(th);
            pingTransporterRequest.setProxyTransporterHost(proxyTransporterHost);
            // Quick-detection settings keep the probe short so callers are not held up by
            // unreachable hosts.
            pingTransporterRequest.setRetries(ProbeTransporterRequest.RETRY_FOR_QUICK_DETECTION);
            pingTransporterRequest.setTimeoutInMilliseconds(ProbeTransporterRequest.TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION);
            PingTransporterResponse pingTransporterResponse = ping(pingTransporterRequest);
            // A ping error becomes a localized message and is thrown. The outer catch then wraps
            // that exception in another TransporterServiceException.
            if (pingTransporterResponse.getError() != null) {
                String message = buildErrorMessage(pingTransporterResponse.getError(), th.getName(), host, CommonConstants.DEFAULT_AGENT_PORT);
                throw new TransporterServiceException(message);
            }
            // For a stored agent this changes the runtime info of the entity that was found. The
            // change is not saved here.
            th.getRuntimeInfo()
                    .setKey(pingTransporterResponse.getKey())
                    .setFingerprint(pingTransporterResponse.getFingerprint());

            return th;

        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Returns false for anything that is not a dotted IPv4 string without probing. Otherwise it
     * probes the default agent port through the given proxy and returns the probe's availability
     * flag.
     */
    public boolean checkVmAgentExistingOnHost(String host, TransporterHost proxyTransporterHost) throws TransporterServiceException {
        try {
            // Hostnames and IPv6 addresses fail this check, so the method answers false for them.
            if(!validateIpV4(host)) {
                return false;
            }
            PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();

            RuntimeInfo ri = new RuntimeInfo();
            TransporterHost th = new TransporterHost()
                    .setId(ID_DEFAULT_SAMPLE)
                    .setType(TransporterHost.TYPE.GENERIC)
                    .setName("vm agent")
                    .setHost(host)
                    .setPort(CommonConstants.DEFAULT_AGENT_PORT)
                    .setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
                    .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
                    .setLoadFactor(CommonConstants.DEFAULT_LOAD_FACTOR)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                    .setRuntimeInfo(ri);

            pingTransporterRequest.setTransporterHost(th);
            // Timeout, retries, write timeout and retry interval all use the quick-detection
            // constants. probeTransporter takes the builder, not the request built above.
            ProbeTransporterRequest.ProbeTransporterRequestBuilder builder = ProbeTransporterRequest.builder();
            builder.timeoutInMilliseconds(ProbeTransporterRequest.TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                    .retries(ProbeTransporterRequest.RETRY_FOR_QUICK_DETECTION)
                    .writeTimeoutInMilliseconds(ProbeTransporterRequest.WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
                    .retryIntervalInMilliseconds(ProbeTransporterRequest.RETRY_INTERVAL_IN_MILLISECONDS_FOR_QUICK_DETECTION);
            // Only isAvailable is used. Errors in the response do not raise an exception here.
            ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(th, proxyTransporterHost, builder);
            return response.isAvailable();
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }



    /**
     * Joins a localized "cannot establish connection" part naming the VM with a reason part chosen
     * by error type. Host and port are filled in only for the refused and no-response reasons.
     */
    public String buildErrorMessage(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error, String vmName, String host, Integer port) {
        String firstPart = Lang.get("services.vm.agent.connection.certificate.can.not.establish.connection", vmName);
        String secondPart;
        switch (error) {
            case CONNECTION_REFUSED:
                secondPart = Lang.get("services.vm.agent.connection.connection.refused", host, port);
                break;
            case CERTIFICATE_EXPIRED:
                secondPart = Lang.get("services.vm.agent.connection.certificate.expired");
                break;
            case RESPONSE_ABSENT:
                secondPart = Lang.get("services.vm.agent.connection.no.response", host, port);
                break;
            case CERTIFICATE_CHANGED:
                secondPart = Lang.get("services.vm.agent.connection.certificate.changed");
                break;
            default:
                secondPart = Lang.get("services.vm.agent.connection.other");
                break;
        }
        // The two parts are joined directly. Any separator has to come from the localized strings.
        return firstPart.concat(secondPart);
    }

    /**
     * Overload that looks an agent up by hostname through GetVmAgentOnHostOperation. It does not
     * ping.
     */
    public TransporterHost getVmAgentOnHost(String hostname) throws TransporterServiceException {
        return getVmAgentOnHostOperation.run(hostname);
    }

    /**
     * Runs in its own new read-only transaction, so it works whether or not the caller has one.
     * noRollbackFor means no exception marks that transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public TransporterHost getByVmVid(String vmVid) throws TransporterServiceException {
        try {
            return gr.getSingleByAttribute(TransporterHost.class, null, new Object[]{"vmVid", vmVid});
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Same transaction settings as getByVmVid. The whole list is passed as the attribute value for
     * vmVid.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public List<TransporterHost> getByVmVids(List<String> vmVids) throws TransporterServiceException {
        try {
            return gr.getMultipleByAttribute(TransporterHost.class, null, new Object[]{"vmVid", vmVids});
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Its own writing transaction that rolls back on any Throwable. The save is flushed before the
     * info alert is logged with the new name.
     */
    @Transactional(readOnly = false, rollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public void updateName(TransporterHost th, @N String name) throws TransporterServiceException {
        try {
            // Reattaches the passed host before the change. The reattached object is the one
            // renamed and saved.
            th = gr.reattach(th);
            th.setName(name);
            gr.saveAndFlush(th);
            // The alert is prefixed by the host and carries the new name as its argument.
            alerter.l7info(Options.prefixedBy(th),"services.transporter.name.updated", name);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Uploads a hostname script to the agent, runs it, takes the last output line as the computer
     * name and then removes the script. It returns null when that last line is empty.
     */
    public String getComputerNameViaVmAgent(TransporterHost th) throws TransporterServiceException {
        String name = null;
        try {
            th = gr.reattach(th);

            // Any agent that is not Linux gets the .bat script. The script is loaded from the
            // scripting/rts/file/ resource folder.
            boolean isWindows = !th.isLinuxTransporter();
            String scriptName = isWindows ? GET_HOST_NAME_BAT : GET_HOST_NAME_SH;

            UploadResource script = new UploadResource(scriptName, "scripting/rts/file/", true);
            manageTransporterOperation.uploadScriptViaVmAgent(th, script);

            String dumpStreamString = manageTransporterOperation.executeScriptViaVmAgent(th, script);
            // The output is split on LF or CRLF line endings and the last element is taken as
            // the host name. Java's split drops trailing empty strings, so a final newline does
            // not leave an empty last element. Leftover "\n" characters are stripped.
            String[] array = dumpStreamString.split("\\r?\\n");
            // For example, output "line1\nPC01\r\n" splits into ["line1", "PC01"] and gives PC01.
            // Empty output splits into [""], which leaves name null.
            if (array.length > 0 && !StringUtils.isEmpty(array[array.length - 1])) {
                name = array[array.length - 1].replace("\n", "");
            }
            manageTransporterOperation.removeScriptViaVmAgent(th, script);

        } catch (Exception t) {
            throw new TransporterServiceException(t);
        }
        // The method catches Exception rather than Throwable, so Errors thrown in this method
        // propagate unwrapped.
        return name;
    }

    /**
     * Probes every OK-state transporter, reads its certificate end date and raises or refreshes an
     * EventError74 warning on the 30, 15 and 5 day marks. It does nothing when the
     * expired-certificate trust setting is on.
     */
    public void showAlarmForExpiredCert() throws TransporterServiceException {
        try {
            // While the setting is true, which is its default, no probes are made and no alarms
            // are raised.
            if (trustExpiredSelfSignedCertificate()) {
                return;
            }

            // Hosts not in OK state are skipped, so no probe is made for them.
            Collection<TransporterHost> transporterHosts = getAllTransporters();
            for (TransporterHost th : transporterHosts) {
                if (th.getState() != Stateful.STATE.OK) {
                    continue;
                }

                // VM agents find their proxy through the VM inventory item. Other types use their
                // deployment info.
                TransporterHost proxyTransporter = null;
                if (th.getType() == TransporterHost.TYPE.VMAGENT) {
                    proxyTransporter = getProxyTransporterForVmAgent(gr, th);
                } else {
                    proxyTransporter = th.getProxyTransporterFromDeploymentInfo(gr);
                }

                // Default probe settings are used, not the quick-detection ones.
                ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(th, proxyTransporter, ProbeTransporterRequest.builder());

                // Hosts that fail the probe or present no certificate are skipped without an
                // alarm.
                if (response.getError() != null || response.getCertificate() == null) {
                    continue;
                }

                X509Certificate certificate = response.getCertificate();
                DateTime validTo = new DateTime(certificate.getNotAfter());
                // One is added to the day difference. If getDateDifferenceDays returns 29,
                // expireDays is 30 and matches the first threshold, while 28 gives 29 and no
                // alarm.
                long expireDays = DatetimeUtils.getDateDifferenceDays(DateTime.now().getMillis(), validTo.getMillis()) + 1;
                // Exact matches only, so an alarm fires on a threshold day only when this method
                // runs on that day.
                if (expireDays == EXPIRATION_WARNING_30_DAYS || expireDays == EXPIRATION_WARNING_15_DAYS || expireDays == EXPIRATION_WARNING_5_DAYS) {
                    // Looks for an earlier EventError74 for this host so a warning is not
                    // duplicated.
                    Event expiredTransporterEvent = alerter.getLastEventFor(th, EventError74.class);
                    AbstractEvent alarm = new EventError74(th, validTo);
                    // First time: a non-transient warning is raised under the TRANSPORTER source.
                    if (expiredTransporterEvent == null) {
                        alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, alarm.setTransient(false));
                        continue;
                    }
                    // A dismissed earlier warning is brought back with a new title and description
                    // and its dismissed flag reset. A warning that is still shown is left
                    // unchanged.
                    if (expiredTransporterEvent.getDismissed()) {
                        alerter.updateTitleAndDescriptionAndResetDismissed(expiredTransporterEvent, alarm.getTitle(), alarm.getDescription());
                    }
                }
            }
        } catch (Exception t) {
            throw new TransporterServiceException(t);
        }
      }

    /**
     * Switches DEBUG-level transporters back to AUTO once their disable date has passed, clearing
     * the date and start time and setting the default timezone id. All fetched hosts are saved,
     * changed or not.
     */
    public void checkAndDisableDebugLogging() throws TransporterServiceException {
        try {
            Collection<TransporterHost> transporterHosts = transporterHostService.getTransportersByLoggingLevel(TransporterHost.LOGGING_LEVEL.DEBUG);
            for (TransporterHost tr : transporterHosts) {
                // The stored date, start time and timezone are checked together by
                // isExpiredDebugLogging.
                if (isExpiredDebugLogging(tr.getDisableDebugLoggingDate(), tr.getDisableDebugLoggingDateStartTime(), tr.getDisableDebugLoggingDateTimezone())) {
                    tr.setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO);
                    tr.setDisableDebugLoggingDate(null);
                    tr.setDisableDebugLoggingDateStartTime(null);
                    tr.setDisableDebugLoggingDateTimezone(DatetimeUtils.getDefaultTimezone().getID());
                }
            }
            // Saves the whole collection in one call, including hosts whose debug period has not
            // ended.
            gr.save(transporterHosts);
        } catch (Exception t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Combines the disable date with its start time in the given timezone and tells whether that
     * moment is earlier than the current time in the same zone.
     */
    public boolean isExpiredDebugLogging(DateTime disableDebugLoggingDate, Time startTime, String disableDebugLoggingDateTzStr) {

        // No date means debug logging never expires on its own.
        if (disableDebugLoggingDate == null) {
            return false;
        }

        // A missing timezone falls back to the system default, or the detected one when auto
        // detection is set.
        if (disableDebugLoggingDateTzStr == null) {
            disableDebugLoggingDateTzStr = getDefaultDisableDebugLoggingTimezone();
        }

        // A missing start time is taken from the date's own hour, minute and second, so the date's
        // time of day is kept.
        if (startTime == null) {
            startTime = new Time(disableDebugLoggingDate.getHourOfDay(),
                    disableDebugLoggingDate.getMinuteOfHour(), disableDebugLoggingDate.getSecondOfMinute());
        }
        DateTimeZone timeZone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(disableDebugLoggingDateTzStr));

        DateTime disableDebugLoggingDateWithStartTime = disableDebugLoggingDate;
        // For example, a date of 10:00 on some day with start time 02:30:15 gives 02:30:15.000 on
        // that day. Milliseconds are set to 0.
        if (startTime != null) {
            disableDebugLoggingDateWithStartTime = disableDebugLoggingDate.withTime(startTime.getHours(), startTime.getMinutes(),
                    startTime.getSeconds(), 0);
        }

        // Moves the combined moment into the stored timezone. The current time is put into the
        // same zone so the two compare consistently.
        DateTime disableDebugLoggingDateTz = DatetimeUtils.changeTimezone(disableDebugLoggingDateWithStartTime, timeZone);
        DateTime currentTime = DatetimeUtils.toTimezone(new DateTime(), disableDebugLoggingDateTzStr);

        // Strictly before: exactly equal times are not yet expired.
        return disableDebugLoggingDateTz.isBefore(currentTime);
    }

    /**
     * Returns the system format's default timezone, or the detected one when that setting is
     * AUTOMATIC_DETECTION in any letter case.
     */
    public String getDefaultDisableDebugLoggingTimezone() {

        String defaultTimezone = systemFormatsResolver.getDefaultTimezone();
        if ("AUTOMATIC_DETECTION".equalsIgnoreCase(defaultTimezone)) {
            defaultTimezone = timezoneManagementService.detectTimezone();
        }

        return defaultTimezone;
    }

    /**
     * The setting is read as master, so the result does not depend on the current user's rights.
     * It defaults to true when the setting is absent.
     */
    public boolean trustExpiredSelfSignedCertificate() {
        RunAsClosure closure = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Boolean value = settingsService.getBooleanValue("system.transporter.trust.certificate.expired", true);
                return (T) value;
            }
        };

        // No checked exception reaches the caller. The closure result is unboxed into the boolean
        // return value.
        Boolean result = closure.runAsMasterNoException();

        return result;
    }

    /**
     * Same as-master read. The preshared key setting defaults to false.
     */
    public boolean isPresharedKeyEnabled() {
        RunAsClosure closure = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Boolean value = settingsService.getBooleanValue("system.transporter.enforce.usage.of.preshared.key", false);
                return (T) value;
            }
        };

        Boolean result = closure.runAsMasterNoException();

        return result;
    }

    /**
     * Same pattern. The accept-any-certificate setting defaults to false, and connect reads it as
     * its starting value for acceptTransCert.
     */
    public boolean isAllowAnyCertificate() {
        RunAsClosure closure = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Boolean value = settingsService.getBooleanValue("system.transporter.accept.all.transporter.certificate", false);
                return (T) value;
            }
        };

        Boolean result = closure.runAsMasterNoException();

        return result;
    }

    /**
     * A null vid returns null without a lookup. Otherwise it resolves through InventoryUtils in
     * its own read-only new transaction.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class, propagation = Propagation.REQUIRES_NEW)
    public TransporterHost getByVid(String transporterVid) throws TransporterServiceException {
        try {
            return Objects.nonNull(transporterVid) ? InventoryUtils.get(gr, transporterVid) : null;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
    /**
     * Accepts four dot-separated decimal numbers from 0 to 255 with no leading zeros. An octet
     * written as 01 or 256 fails, as does any extra text before or after.
     */
    private boolean validateIpV4(final String ip){
        // Each alternative covers one range: 0; 1, 10–19 and 100–199; 2, 20–29 and 200–249; 25 and
        // 250–255; 3–99.
        String PATTERN = "^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}"
                + "(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$";
        return ip.matches(PATTERN);
    }

    /**
     * Finds the VM agent's proxy through its VM inventory item. It returns null when the agent has
     * no VM vid or the item is not ProxyTransporterAware.
     */
    private TransporterHost getProxyTransporterForVmAgent(GenericResolver gr, TransporterHost th) throws TransporterServiceException {
        // An exception from the inventory item's proxy lookup is wrapped as
        // TransporterServiceException.
        if (th.getVmVid() != null) {
            Identifiable sourceItem = InventoryUtils.getExisting(gr, th.getVmVid());
            if (sourceItem instanceof ProxyTransporterAware) {
                try {
                    return ((ProxyTransporterAware) sourceItem).getProxyTransporterFromVm(gr);
                } catch (Exception e) {
                    throw new TransporterServiceException(e);
                }
            }
        }
        return null;
    }

    /**
     * Only GENERIC, UNIVERSAL and PHYSICAL hosts qualify. Every other type returns false.
     */
    public boolean canBeUsedForPhysical(TransporterHost transporterHost) {
        TransporterHost.TYPE type = transporterHost.getType();

        return type == TransporterHost.TYPE.GENERIC || type == TransporterHost.TYPE.UNIVERSAL || type == TransporterHost.TYPE.PHYSICAL;
    }

    public CheckCapabilitiesResponse checkCapabilitiesInUse(TransporterHost transporterHost) throws TransporterManagementException {
        return checkCapabilitiesInUseOperation.run(transporterHost);
    }

    /**
     * Compares the given port with the webui.port user setting. Objects.equals makes a null port
     * match only a null setting.
     */
    public boolean checksExistActiveDirectConnectPort(Long port) {
        return Objects.equals(port, userdataSettingsService.getLongValue("webui.port"));
    }

    /**
     * Tests a connection to the host described by the DTO: a first ping, then a ping with the key
     * it returned. It returns availability, certificate details and whether the certificate should
     * be accepted.
     */
    public PingTransporterResponseDto connect(TransporterHostDto dto, String masterPassword) throws TransporterServiceException {
        try {
            // Starting value. It is forced to true further down when the certificate is not
            // self-signed.
            boolean acceptTransCert = isAllowAnyCertificate();

            PingTransporterRequest pingTransporterRequest = new PingTransporterRequest();

            RuntimeInfo ri = new RuntimeInfo()
                    .setPassword(masterPassword);
            TransporterHost th = new TransporterHost()
                    .setId(dto.getId())
                    .setName(dto.getName())
                    .setHost(dto.getHost())
                    .setPort(dto.getPort())
                    .setDataPortRangeStart(dto.getDataPortRangeStart())
                    .setDataPortRangeEnd(dto.getDataPortRangeEnd())
                    .setLoadFactor(dto.getLoadFactor())
                    .setLoggingLevel(DtoHelperService.convertTo(TransporterHost.LOGGING_LEVEL.class, dto.getLoggingLevel()))
                    .setRuntimeInfo(ri)
                    .setDirectConnectType(DtoHelperService.convertTo(TransporterHost.DIRECT_CONNECT_TYPE.class, dto.getDirectConnectType()));

            pingTransporterRequest.setTransporterHost(th);
            // When an instance exists for the DTO id, its proxy from deployment info is used. A
            // new host with no instance gets no proxy.
            TransporterHost instance = gr.get(TransporterHost.class, dto.getId());
            TransporterHost proxyTransporterHost = Objects.nonNull(instance) ? instance.getProxyTransporterFromDeploymentInfo(gr) : null;

            // For an active direct connect instance, the host to ping is replaced by the address
            // derived from that connection.
            if (Objects.nonNull(instance) && instance.isActiveDirectConnect()) {
                th.setHost(instance.getHostBaseOnActiveDirectConnect());

                // accept the direct connection again when a different password is supplied
                if (proxyTransporterHost != null
                        && proxyTransporterHost.isActiveDirectConnect()
                        && proxyTransporterHost.getHost().equals(instance.getHost())
                        && proxyTransporterHost.getPort().equals(instance.getPort())
                        && !"$FAKE_PASSWORD$".equals(masterPassword)
                        && !instance.getRuntimeInfo().getPassword().equals(masterPassword)) {

                    // Reached only when the proxy is itself active direct connect at the
                    // instance's host and port, and the password is neither the literal string
                    // checked there nor the stored one. A refused accept returns HOST_UNREACHABLE
                    // before any ping.
                    AcceptResult acceptAction = activeDirectConnectService.accept(dto.getId(), masterPassword);
                    if (!acceptAction.isAccepted()) {
                        return new PingTransporterResponseDto().setAvailable(false).setHost(th.getHost())
                                .setError(PingWithKeyResponse.RESULT.HOST_UNREACHABLE.toString());
                    }
                }
            }

            pingTransporterRequest.setProxyTransporterHost(proxyTransporterHost);
            PingTransporterResponse pingTransporterResponse = ping(pingTransporterRequest);

            // The key and certificate are read before the error check so the certificate dates can
            // be reported even on failure.
            String key = pingTransporterResponse.getKey();
            X509Certificate cert = pingTransporterResponse.getCertificate();
            Date validFrom = null;
            Date validTo = null;
            // Without a certificate both dates stay null in the detail DTO.
            if (cert != null) {
                validFrom = cert.getNotBefore();
                validTo = cert.getNotAfter();
            }
            CertificateDetailDto certificateDetailDto = new CertificateDetailDto().setValidFrom(validFrom).setValidTo(validTo);

            // A first-ping error is returned as its enum name, with the host the ping reported and
            // the certificate dates.
            if (pingTransporterResponse.getError() != null) {
                String error = pingTransporterResponse.getError().toString();
                return new PingTransporterResponseDto().setAvailable(false).setHost(pingTransporterResponse.getHost())
                        .setCertificateDetailDto(certificateDetailDto)
                        .setError(error);
            } else {
                // Uses the host the ping actually reached, which can differ from the DTO's host.
                th.setHost(pingTransporterResponse.getHost());

                // The uuid, password, key and fingerprint from the first ping are stored on the
                // in-memory host so the keyed ping below can use them.
                th.getRuntimeInfo()
                        .setUuid(pingTransporterResponse.getUuid())
                        .setPassword(pingTransporterResponse.getMasterPassword())
                        .setKey(key)
                        .setFingerprint(pingTransporterResponse.getFingerprint());

                // The second ping checks the key and certificate from the first one, through the
                // same proxy.
                PingTransporterWithKeyRequest pingTransporterWithKeyRequest = new PingTransporterWithKeyRequest(th, cert);

                pingTransporterWithKeyRequest.setProxyTransporterHost(proxyTransporterHost);
                PingWithKeyResponse pingWithKeyResponse = pingWithKey(pingTransporterWithKeyRequest);

                // Any result other than OK makes the connection unavailable, with the result's
                // name as the error.
                if (pingWithKeyResponse.getResult() != PingWithKeyResponse.RESULT.OK) {
                    String error = pingWithKeyResponse.getResult().toString();
                    return new PingTransporterResponseDto().setAvailable(false).setHost(th.getHost())
                            .setCertificateDetailDto(certificateDetailDto)
                            .setError(error);
                }

                // An id of 0 means no stored host. For a stored VMAGENT host the supplied master
                // password, key and fingerprint are written and saved. Other types are not
                // changed.
                if (dto.getId() != 0) {
                    TransporterHost transporterHost = gr.get(TransporterHost.class, dto.getId());
                    if (transporterHost.getType().equals(TransporterHost.TYPE.VMAGENT)) {
                        transporterHost.getRuntimeInfo()
                                .setPassword(masterPassword)
                                .setKey(key)
                                .setFingerprint(pingTransporterResponse.getFingerprint());

                        gr.save(transporterHost);
                    }
                }

                // A certificate that is not self-signed is accepted whatever the setting says.
                if (cert != null && !CertificateUtils.isSelfSignedCertificate(cert)) {
                    acceptTransCert = true;
                }

                // Issuer, subject, algorithm, public key and signature are added only when a
                // certificate was received. The fingerprint is set in either case.
                certificateDetailDto.setFingerprint(pingTransporterResponse.getFingerprint());
                if (cert != null) {
                    certificateDetailDto.setIssuedBy(cert.getIssuerDN().getName())
                            .setIssuedFor(cert.getSubjectDN().getName())
                            .setSignatureAlgorithmId(cert.getSigAlgOID())
                            .setPublicKey(cert.getPublicKey().getEncoded())
                            .setCertificateSignatureAlgorithm(cert.getSigAlgName())
                            .setSignature(cert.getSignature());
                }

                // Success response: version, uuid, the key as preshared key, the accept flag and
                // the certificate details.
                return new PingTransporterResponseDto().setAvailable(true)
                        .setVersionNumber(pingTransporterResponse.getVersion())
                        .setUuid(pingTransporterResponse.getUuid())
                        .setPreSharedKey(key)
                        .setAcceptTransCert(acceptTransCert)
                        .setCertificateDetailDto(certificateDetailDto);
            }
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Finds stored hosts whose public IP and port pair is also used by a given DTO and reports
     * each conflict with its tenants' names. A host that matches only its own DTO is not reported.
     */
    @Transactional(readOnly = true)
    public List<InvalidTransporterPublicIpDto> checkValidPublicIpPort(Long tenantId, List<TransporterHostDto> transporterHostDto) throws TransporterServiceException {
        try {
            // Builds "ip:port" strings for the DAO lookup. A missing value becomes the text null
            // inside the string.
            List<String> ipPorts = transporterHostDto.stream().map(i -> i.getPublicIp() + ":" + i.getPublicPort()).collect(Collectors.toList());
            List<TransporterHost> transporterHosts = transporterHostDao.getNodes(ipPorts);
            List<InvalidTransporterPublicIpDto> invalidTransporterPublicIpDtos = new ArrayList<>();
            InvalidTransporterPublicIpDto dto = null;
            for (TransporterHost th : transporterHosts) {
                // Collects every DTO sharing this host's public IP and port.
                List<TransporterHostDto> checksDtos = transporterHostDto.stream().filter(i -> th.samePublicIpAndPort(i.getPublicIp(), i.getPublicPort())).collect(Collectors.toList());
                // Skipped only when exactly one DTO matches and its vid is this host's own vid.
                // Two DTOs on the same pair, or a DTO with another or no vid, are reported.
                if (checksDtos.size() == 1 && checksDtos.get(0).getVid() != null
                        && checksDtos.get(0).getVid().equals(InventoryTypeService.toVid(th))) {
                    continue;
                }

                // Tenant names are reported so the conflict can be traced to its owners.
                List<String> tenantNames = th.getTenants().stream().map(i -> i.getName()).collect(Collectors.toList());
                dto = new InvalidTransporterPublicIpDto()
                        .setVid(InventoryTypeService.toVid(th))
                        .setName(th.getName())
                        .setPublicIp(th.getPublicIp())
                        .setPublicPort(th.getPublicPort())
                        .setTenantNames(tenantNames);
                invalidTransporterPublicIpDtos.add(dto);
            }

            return invalidTransporterPublicIpDtos;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }

    /**
     * Returns the string result of the package-preparation operation.
     * getActiveDirectConnectInstaller below takes a uuid string and returns the prepared installer
     * file.
     */
    public String  prepareActiveDirectConnectInstallerForDownload(PrepareActiveDirectConnectInstallerForDownloadRequest request) throws TransporterServiceException {
        return prepareActiveDirectConnectTransporterPackageOperation.run(request);
    }

    /**
     * Fetches the prepared installer through the same operation, looked up by uuid.
     */
    public File getActiveDirectConnectInstaller(String uuid) throws TransporterServiceException {
        return prepareActiveDirectConnectTransporterPackageOperation.get(uuid);
    }

    /**
     * Skips all work when a transporter- file already exists in the target folder. Otherwise it
     * asks package storage for the Linux x86_64 transporter installer and runs the bundled
     * extraction script.
     */
    public void deployJavaTransporter() throws TransporterServiceException {
        try{
            File transporterDir = new File(READYNAS_JAVA_TRANSPORTER_FOLDER);
            // listFiles returns null when the folder is missing or unreadable, and that case goes
            // on to deployment.
            File[] transporterFiles = transporterDir.listFiles((dir, name) -> name.startsWith("transporter-"));
            // Any one matching file is enough to skip, so a partial earlier extraction also counts
            // as deployed.
            if (transporterFiles != null && transporterFiles.length > 0) {
                return;
            }
            // download is false. The response from getPackage is not used here.
            GetPackageRequest packageRequest = new GetPackageRequest()
                    .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
                    .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                    .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                    .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                    .setDownload(false);
            // Runs before the script, so the extraction step follows the package request.
            packageStorageService.getPackage(packageRequest);

            String script = READYNAS_EXTRACT_JAVA_TRANSPORTER_SCRIPT;
            // A new temp directory per call keeps parallel runs from sharing the script file.
            File tmpDir = Files.createTempDirectory("transporter").toFile();
            File scriptFile = null;

            // The bundled script is copied to a private temp directory, made executable and run through
            // /bin/sh. Both commands are called with false as the second argument.
            try (InputStream scriptStream = StreamUtils.getResourceAsStream(RESOURCE_FOLDER + script)) {
                scriptFile = new File(tmpDir, script);
                FileUtils.copyInputStreamToFile(scriptStream, scriptFile);
                OsUtils.execReadToString("chmod 755 " + scriptFile.getAbsolutePath(), false);
                OsUtils.execReadToString("/bin/sh " + scriptFile.getAbsolutePath(), false);
            } finally {
                // The script is deleted before the directory. deleteQuietly ignores failures and a
                // null file, which covers an error before scriptFile is set.
                FileUtils.deleteQuietly(scriptFile);
                FileUtils.deleteQuietly(tmpDir);
            }
        }catch(Throwable t){
            throw new TransporterServiceException(t);
        }
    }



}
