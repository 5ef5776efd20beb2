/*
 * Sets up and runs VMware real-time replication work for job runs. It builds service clients for
 * two endpoints: the I/O filter daemon on the source VM's ESX host, always on port 33088, and the
 * journal service on a target transporter, always on port 33089. Through them it sends session,
 * journal-extent, RPO, reference-point, recovery-point, test-failover and log requests. Most
 * methods first resolve the replica VM's host credentials, managed object id and host thumbprint
 * through gr, then create a new plugin-backed client for that call, so no client is kept between
 * methods. Around these calls the class manages replica snapshots and journal disks, SCSI
 * controllers, journal service install and restart over SSH, and transporter locks and load. In
 * multitenant mode it also copies ESX hosts, datacenters and I/O filter daemon transporters from
 * the master tenant into each tenant.
 */
package com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentRequest;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalExtentResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentDetailsResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalExtentsResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareHostInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareVmInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.IOFilterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.job.run.action.transporter.VmwareTransporterSelectionService;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareIoFilterDaemonTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentService;
import com.company.product.hypervisors.vmware.util.IoFilterServiceUtils;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.authentication.core.AuthenticationInfoService;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.multitenancy.discovery.TenantInventoryDiscoverService;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.operation.ManageTransporterPowerOperation;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.CollectionUtils;
import com.nakivo.nbr.controller.vmware.utils.VmwareService;
import com.vmware.vim25.ClusterIoFilterInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.IoFilterManager;
import com.company.product.hypervisors.shared.vmware.util.CloseableServiceInstance;
import com.company.product.hypervisors.shared.vmware.util.VimDynamicProperties;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mox.VirtualMachineDeviceManager;
import com.company.product.hypervisors.shared.vmware.util.VirtualMachineScsiControllers;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.CleanupTestFailoverRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CleanupTestFailoverResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetCurrentRpoResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetRealtimeReplicationServiceRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetSessionStatusResponse;
import com.company.product.api.plugin.features.realtime.replication.call.PrepareTestFailoverRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PrepareTestFailoverResponse;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.plugin.VmwarePlugin;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr22;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr23;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr5;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.nakivo.nbr.controller.vmware.realtime.replication.utils.RealtimeReplicationUtils;
import java.util.Arrays;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalSizeResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SetConfigResponse;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr13;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr14;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrf3;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError18;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.nakivo.nbr.controller.execution.ActionException;
import com.nakivo.nbr.controller.execution.StoppedActionException;
import java.io.File;
import com.company.product.api.plugin.features.realtime.replication.call.AttachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalRequest;
import com.company.product.api.plugin.features.realtime.replication.call.CloseJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.DetachJournalDisksRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointRequest;
import com.company.product.api.plugin.features.realtime.replication.call.SaveReferencePointResponse;
import com.company.product.hypervisors.vmware.discovery.core.services.call.CreateSnapshotRequest;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.utils.LocaleUtils;
import com.nakivo.nbr.controller.PluginInfoService;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import com.company.product.api.plugin.features.realtime.replication.call.DeleteJournalResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointResponse;
import com.company.product.api.plugin.features.realtime.replication.call.GetJournalRecoveryPointsRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogRequest;
import com.company.product.api.plugin.features.realtime.replication.call.GetLogResponse;
import com.company.product.api.plugin.features.realtime.replication.model.JournalRecoveryPoint;
import com.company.product.api.plugin.misc.lock.LockException;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.ReplicaExclusiveLock;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.realtime.dto.CollectLogResponse;
import com.company.product.services.util.lock.LockingConstants;
import com.nakivo.nbr.controller.vmware.utils.Vm;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import java.io.FileOutputStream;
import java.io.IOException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentServiceException;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.UpgradeVmwareTransporterRequest;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.RunRealtimeReplicationItem;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr28;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr9;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn4;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.StringUtils;
import com.nakivo.nbr.controller.vmware.utils.Snapshot;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopDataCaptureResponse;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.SelectAndLockTransportersIoFilterResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.WaitForTransporterDeploymentsRequest;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockedStatus;
import ch.ethz.ssh2.Connection;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryRequest;
import com.company.product.api.plugin.features.realtime.replication.call.StopRecoveryResponse;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.deploy.core.PackageDeploymentService;
import com.company.product.services.deploy.core.call.EndpointInfo;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.deploy.ssh.RemoteConsoleCommunicationService;
import com.company.product.services.deploy.ssh.SshCommunicationServiceImpl;
import com.company.product.services.deploy.ssh.call.ConnectRequest;
import com.company.product.services.deploy.ssh.call.ExecuteRequest;
import com.company.product.services.deploy.ssh.call.ExecuteResponse;
import com.company.product.services.deploy.ssh.dto.SshConnectionInfo;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr18;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr24;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr29;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtr30;
import com.company.product.services.savepoint.core.call.RemoveSavepointRequest;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.authentication.core.model.UserInfo;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.run.processing.call.RunJobActionRequest;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.encryption.EncryptionUtils;
import java.util.Objects;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import org.joda.time.DateTime;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareIoFilterDaemonInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.ListResult;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import java.util.stream.Collectors;

/**
 * Spring singleton whose injected collaborators are shared by every job run. The only mutable
 * field is FILE_COUNTER, an AtomicInteger, so log collections running at the same time still get
 * distinct file numbers.
 */
@Service
public class RealtimeReplicationJobService {

    /**
     * Generic resolver used to load, reattach and save persistent entities. Associations such as a
     * VM's host or discovery item are reached after gr.reattach, usually inside gr.readAndReturn
     * closures.
     */
    @Autowired
    private GenericResolver       gr;

    /**
     * Job log and job alarms. It is also the first log handed to every PluginLogServiceImpl
     * created here.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter               alerter;
    /**
     * In this class it carries the transporter-source alarms raised while installing the journal
     * service, EventRtrn4 on success and EventRtr28 on failure.
     */
    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerterTransporter;
    /**
     * Second log passed to most PluginLogServiceImpl instances and to the SSH communication
     * service. Some methods pass alerter twice instead, so their plugin output goes only to the
     * job log.
     */
    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    @Autowired
    private VmwareTransporterSelectionService vmwareTransporterSelectionService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;
    @Autowired
    private PluginService pluginService;
    @Autowired
    private PackageStorageService packageStorageService;
    @Autowired
    private SnapshotService snapshotService;
    @Autowired
    private VmwareTransporterService vmwareTransporterService;
    @Autowired
    private GetDependentJobsOperation getDependentJobsOperation;
    @Autowired
    private LockService lockService;
    @Autowired
    private StorageFolderService storageFolderService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private EventRenderingService eventRenderingService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private VmwareTransporterDeploymentService vmwareTransporterDeploymentService;
    @Autowired
    private EventService eventService;
    @Autowired
    protected TaskExecutorService taskExecutorService;
    @Autowired
    protected ManageTransporterPowerOperation manageTransporterPowerOperation;
    @Autowired
    private JobExecutionService jobExecutionService;
    @Autowired
    private JobExecutionStepService jobExecutionStepService;
    @Autowired
    private VmwareIoFilterDaemonTransporterService vmwareIoFilterDaemonTransporterService;
    @Autowired
    private TransporterHostService transporterHostService;
    @Autowired
    private AuthenticationInfoService authenticationInfoService;
    @Autowired
    protected RunAsService runAsService;

    @Autowired
    protected TenantInventoryDiscoverService      tenantInventoryDiscoverService;
    @Autowired
    private IOFilterService ioFilterService;
    /**
     * Owner name recorded on the exclusive DEPLOY_JOURNAL_SERVICE lock that
     * installNewJournalService takes. waitForTransporterJournalServiceDeployments polls for that
     * lock reason to tell when deployments have ended.
     */
    private static final LockOwner LOCK_OWNER_JOURNALSERVICE_DEPLOY =
            LockOwner.create(
                    Lang.get("services.transporter.lock.owner.base",
                            Lang.get("services.transporter.journal.service.lock.deployment")
                    )
            );
    /**
     * Timeout passed with the non-job load request in assignTransporterLoadNonJob. A TIMED_OUT
     * result from that request is reported to the user as a full transporter.
     */
    protected static final int TRANSPORTER_LOAD_TIMEOUT = 11;
    /**
     * Shared counter that keeps saved log file names unique within this bean. For example, if this
     * bean has already written two files, the next one from host esx1 becomes esx1_3_ followed by
     * the reported base name.
     */
    private final AtomicInteger FILE_COUNTER = new AtomicInteger(0);
    private static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";

    /**
     * Returns true as soon as one I/O filter entry on the source VM's cluster passes
     * VmwareUtils.validateIoFilterDaemon for its name and operation type. A VM outside any cluster
     * never queries vSphere and returns false. The service instance is closed by
     * try-with-resources on every path, including early returns.
     */
    public boolean hasProductIoFilterInstalled(SourceObject sourceObject) throws Exception {
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        sourceVm = gr.reattach(sourceVm);
        Cluster cluster = gr.reattach(sourceVm.getCluster());

        if (cluster != null) {
            try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, cluster)) {
                ClusterComputeResource clusterComputeResource = VmwareUtils.createCluster(cluster.getMorId(), si);
                IoFilterManager ioFilterManager = si.getIoFilterManager();
                // vSphere may return null for a cluster without filter info; that case is logged
                // and gives false rather than an empty scan.
                ClusterIoFilterInfo[] clusterIoFilterInfos = ioFilterManager.queryIoFilterInfo(clusterComputeResource);

                if (clusterIoFilterInfos == null) {
                    alerter.l7info("service.realtime.replication.check.nbrfilter.cluster.null", cluster.getMorId());
                    return false;
                }

                // The first matching entry wins, and its bundle URL is read through
                // VimDynamicProperties only for the log line.
                for (ClusterIoFilterInfo info : clusterIoFilterInfos) {
                    if (VmwareUtils.validateIoFilterDaemon(info.getName(), info.getOpType())) {
                        alerter.l7info("service.realtime.replication.check.nbrfilter.cluster", cluster.getMorId(), VimDynamicProperties.getString(info, "vibUrl"));
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Assigns the storage policy to the source VM through IoFilterServiceUtils and reports whether
     * it took effect.
     */
    public boolean verifyIoFilterAndAssignIoFilterToVmIfNotExist(SourceObject sourceObject) throws Exception {
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        sourceVm = gr.reattach(sourceVm);
        VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(sourceVm);
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareService vmwareService = new VmwareService(hostInfo);
        Task task = IoFilterServiceUtils.assignStoragePolicyToVirtualMachine(vmwareService, sourceVm);
        // A null task is taken to mean there is nothing to assign, which counts as success.
        if (task == null) {
            return true;
        }
        // Blocks until the vSphere task ends. Only a result equal to success, in any letter case,
        // returns true; every other outcome returns false.
        String result = task.waitForTask();
        if ("success".equalsIgnoreCase(result)) {
            return true;
        }
        return false;
    }
    /**
     * Makes sure the transporter VM has its full set of SCSI controllers. Any failure, including a
     * transporter without deployment info, is logged and swallowed, so callers such as
     * isJournalServiceSupport and installNewJournalService always carry on.
     */
    private void checkAndSetupJournalScsiControllers(TransporterHost transporter) {
        try {
            VirtualMachine transporterVm = transporter.getVmwareDeploymentInfo().getVm();
            try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, transporterVm)) {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(transporterVm.getMorId(), si);

                alerter.l7info("service.realtime.replication.check.transporter.scsi", vmwareVm.getName(), transporterVm.getMorId());

                setupScsiControllers(transporterVm.getMorId(), vmwareVm, false);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
    /**
     * Replica variant of the SCSI check. It adds at most one controller, and only when the free
     * SCSI device slots fall below REQUIRED_SCSI_DEVICE_COUNT_FOR_REPLICA. Errors are logged, not
     * thrown.
     */
    public void checkAndSetupReplicaVmScsiControllers(VirtualMachine replicaVm) {
        try {
            try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, replicaVm)) {
                com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(replicaVm.getMorId(), si);

                alerter.l7info("service.realtime.replication.check.replica.vm.scsi", vmwareVm.getName(), replicaVm.getMorId());

                setupScsiControllers(replicaVm.getMorId(), vmwareVm, true);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }
    /**
     * Counts the existing SCSI controllers while recording the highest device key, the bus numbers
     * in use and the first controller found. All of these are passed to
     * VirtualMachineScsiControllers.addScsiControllers so that new controllers get keys and buses
     * that do not clash.
     */
    private void setupScsiControllers(String morId, com.vmware.vim25.mo.VirtualMachine vmwareVm, boolean isReplica) throws Exception {
        int totalScsiController = 0;
        int maxDeviceKey = 0;
        List<Integer> usedBusNumbers = new ArrayList<>();
        VirtualSCSIController defaultScsiController = null;
        // Only VirtualSCSIController devices are counted. Other devices neither raise maxDeviceKey
        // nor reserve a bus number here.
        for (VirtualDevice device : vmwareVm.getConfig().getHardware().getDevice()) {
            if (device instanceof VirtualSCSIController) {
                totalScsiController++;
                if (maxDeviceKey < device.getKey()) {
                    maxDeviceKey = device.getKey();
                }
                usedBusNumbers.add(((VirtualSCSIController)device).getBusNumber());

                if (defaultScsiController == null) {
                    defaultScsiController = (VirtualSCSIController)device;
                }
            }
        }
        // Nothing is added once MAX_SCSI_CONTROLLERS controllers exist, whether the VM is a
        // replica or a transporter.
        if (totalScsiController >= RealtimeReplicationJobServiceConstants.MAX_SCSI_CONTROLLERS) {
            return;
        }
        VirtualMachineDeviceManager virtualMachineDeviceManager = new VirtualMachineDeviceManager(vmwareVm);
        int totalScsiControllerToAdd;
        // A replica is left alone while enough free device slots remain on its existing
        // controllers; otherwise exactly one controller is added.
        if (isReplica) {
            int availableDeviceCount = VirtualMachineScsiControllers.getAvailableDeviceCountForScsiControllers(virtualMachineDeviceManager);
            if (availableDeviceCount >= RealtimeReplicationJobServiceConstants.REQUIRED_SCSI_DEVICE_COUNT_FOR_REPLICA) {
                return;
            }
            totalScsiControllerToAdd = 1;
        } else {
            // A transporter is filled up to the maximum in one step. For example, a transporter
            // with one controller gets MAX_SCSI_CONTROLLERS minus one new controllers.
            totalScsiControllerToAdd = RealtimeReplicationJobServiceConstants.MAX_SCSI_CONTROLLERS - totalScsiController;
        }
        alerter.l7info("service.realtime.replication.quality.scsi.added", morId, vmwareVm.getName(), totalScsiControllerToAdd);
        // maxDeviceKey stays 0 and defaultScsiController stays null when the VM has no SCSI
        // controller at all.
        VirtualMachineScsiControllers.addScsiControllers(virtualMachineDeviceManager, maxDeviceKey, usedBusNumbers, totalScsiControllerToAdd, defaultScsiController);
    }

    /**
     * Deletes either the oldest extent (isOldest true, index 0) or the newest extent of the
     * replica's journal. It deletes only when that extent's reference id equals value, with two
     * nulls counting as equal; every other case returns null without deleting. It also returns
     * null when no transporter is given or the job object has no replica yet.
     */
    public DeleteJournalExtentResponse deleteJournalExtent(JobObject sourceObject, TransporterHost journalServiceTransporter, boolean isOldest, String value) throws Exception {

        if (journalServiceTransporter == null) {
            alerter.l7warn("service.realtime.replication.selected.transporter.not.found");
            return null;
        }
        JobObject jobObject = gr.reattach(sourceObject);
        if (jobObject.getTargetVid() == null) {
            return null;
        }
        VirtualMachine localReplicaVm = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();
        VmwareService replicaVmwareService = new VmwareService(hostInfo);
        String thumbprint = replicaVmwareService.getThumbprint();
        String journalServiceHost = journalServiceTransporter.getHost();
        boolean isDeleteJournal = false;

        GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(targetHostInfo, targetVmMorId, thumbprint);
        byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
        byte[] fingerprintInBytes = journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes();
        // Journal service client for this replica. Each request sent to it carries the replica
        // host's credentials, thumbprint and managed object id.
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, jobObject.getTargetVid(), preSharedKey, fingerprintInBytes);
        GetJournalExtentsResponse response = realtimeReplicationService.getJournalExtents(getJournalExtentsRequest);
        int journalExtentSize = 0;
        GetJournalExtentDetailsResponse journalExtentDetailsResponse = null;
        if (response.isSuccessful()) {

            List<JournalExtent> journalExtentList = response.getJournalExtentList();

            // An empty list on a successful response is raised as an internal error rather than
            // being treated as nothing to delete.
            if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                throw new RealtimeReplicationJobException("Internal error", "Journal extent list is null");
            }
            journalExtentSize = journalExtentList.size();
            int index = 0;
            // For example, with 3 extents and isOldest false, index 2 is used; with isOldest true,
            // index 0 is used.
            if (!isOldest) {
                index = journalExtentSize - 1;
            }
            JournalExtent latestJournalExtent = journalExtentList.get(index);
            // The reference id is read from the details response, not from the list entry. An
            // extent without an id leaves the details null, which ends in a null return below.
            if (latestJournalExtent != null && latestJournalExtent.getId() != null) {
                journalExtentDetailsResponse = getJournalExtentDetailsResponse(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent, journalServiceHost, jobObject.getTargetVid(), preSharedKey, fingerprintInBytes);
            }

            // Only the extent whose reference id matches the requested value is deleted
            if (journalExtentDetailsResponse == null || journalExtentDetailsResponse.getJournalExtent() == null || !(value == null && journalExtentDetailsResponse.getJournalExtent().getRefId() == null || value != null && value.equals(journalExtentDetailsResponse.getJournalExtent().getRefId()))) {
                // Example: value is a snapshot name but the extent's reference id is null, or the
                // reverse, so nothing is deleted.
                return null;
            } else {
                // Builds the delete request with a fresh UUID id from the same replica host, VM id
                // and thumbprint used for the listing.
                DeleteJournalExtentRequest deleteJournalExtentRequest = createDeleteJournalExtent(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent.getId());
                DeleteJournalExtentResponse deleteJournalExtentResponse = realtimeReplicationService.sendRequest(deleteJournalExtentRequest);
                // When the list held a single extent and that extent had no reference id, the
                // journal itself is deleted after the extent. For example, one extent, a null
                // reference id and a null value deletes both the extent and the journal.
                if (journalExtentSize == 1 && journalExtentDetailsResponse.getJournalExtent().getRefId() == null) {
                    isDeleteJournal = true;
                }
                if (isDeleteJournal) {
                    // The journal delete reuses the replica host credentials. Its response is not
                    // checked, so callers only see the extent response.
                    DeleteJournalRequest request = new DeleteJournalRequest(targetHostInfo.getHost(), targetHostInfo.getPort(), targetHostInfo.getUsername(), targetHostInfo.getPassword(), thumbprint, targetVmMorId);
                    request.setId(UUID.randomUUID().toString());
                    realtimeReplicationService.sendRequest(request);
                }
                return deleteJournalExtentResponse;
            }
        } else {
            // A failed listing is raised with the response's error instead of being returned.
            throw new RealtimeReplicationJobException(response);
        }
    }
    /**
     * Resolves the replica's host info, managed object id and host thumbprint, then asks the
     * journal service on the given transporter for the details of one extent.
     */
    public GetJournalExtentDetailsResponse getJournalExtentDetailsResponse(VirtualMachine replicaVm, JournalExtent latestJournalExtent, TransporterHost journalServiceTransporter) throws Exception {
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();
        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);
        String thumbprint = replicaVmwareService.getThumbprint();
        return getJournalExtentDetailsResponse(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent, journalServiceTransporter.getHost(), InventoryTypeService.toVid(replicaVm), journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
    }

    /**
     * Shared by both detail paths. A new journal service client on port 33089 is created for each
     * call, labelled with the replica vid.
     */
    private GetJournalExtentDetailsResponse getJournalExtentDetailsResponse(VmwareHostInfo targetHostInfo, String targetVmMorId, String thumbprint, JournalExtent latestJournalExtent, String journalServiceHost, String targetVid, byte[] preSharedKey, byte[] fingerprint) throws Exception {
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, targetVid, preSharedKey, fingerprint);
        GetJournalExtentDetailsRequest journalExtentDetailsRequest = createJournalExtentDetailsRequest(targetHostInfo, targetVmMorId, thumbprint, latestJournalExtent.getId());
        return realtimeReplicationService.sendRequest(journalExtentDetailsRequest);
    }

  /**
   * Sends a prepare-test-failover command for the job object's current real-time session to the
   * I/O filter daemon on the source VM's host. The daemon client is keyed with the pre-shared key
   * of that ESX host's daemon transporter. The command's security token is built from the journal
   * transporter's key, or from null when that transporter has no runtime info.
   */
  public PrepareTestFailoverResponse prepareTestFailover(final VirtualMachine sourceVm, JobObject jobObject, TransporterHost journalServiceTransporter)
          throws Exception {
    String sessionId = jobObject.getRealtimeSessionId();

    String ioFilterHost = getIoFilterHost(sourceVm);

    alerter.l7info("service.realtime.replication.prepare.test.failover.iofilter", ioFilterHost);

    // Host detector handed to the daemon client. It refreshes the source VM from vSphere, reloads
    // it and returns its current daemon host and key. Errors are logged and give null.
    RealtimeReplicationService.HostDetector hostDetector = () -> {
      List<VirtualMachine> virtualMachines = Arrays.asList(sourceVm);
      try {
        vmwareDiscoveryService.refresh(virtualMachines, null);
        VirtualMachine sourceItem = gr.get(VirtualMachine.class, sourceVm.getId());
        return getRealtimeReplicationHostInfo(sourceItem);
      } catch (Exception e) {
        alerter.error(e);
        return null;
      }
    };
    // The key lookup follows the VM's current ESX host, so a VM on another host uses that host's
    // daemon transporter key.
    PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceVm).getHost());
    GetRealtimeReplicationServiceRequest getIoFilterDaemonServiceRequest = new GetRealtimeReplicationServiceRequest(ioFilterHost, 33088, response.getPreSharedKey(),
            hostDetector, "SourceVM-" + InventoryTypeService.toVid(sourceVm), null);

    // The plugin instance built here sends both of its logs to the job log.
    PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
    final VmwarePlugin vplugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

    RealtimeReplicationService realtimeIoFilterDaemonService = vplugin.getRealtimeReplicationService(getIoFilterDaemonServiceRequest);

    // The token pairs the key with the PREPARE_TEST_FAILOVER command value, so the daemon can tie
    // it to this one command.
    PrepareTestFailoverRequest prepareTestFailoverRequest = new PrepareTestFailoverRequest(sessionId,
            RealtimeReplicationUtils.createSecurityToken(journalServiceTransporter.getRuntimeInfo() == null ? null : journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), Constants.COMMAND.PREPARE_TEST_FAILOVER.getValue()));

    /**
     * send request
     */
    return realtimeIoFilterDaemonService.sendRequest(prepareTestFailoverRequest);
  }

  /**
   * Counterpart of prepareTestFailover for the cleanup command, with the session id passed in. It
   * reads the journal transporter's key without a null check, so that transporter must have
   * runtime info.
   */
  public CleanupTestFailoverResponse cleanupTestFailover(final VirtualMachine sourceVm, String sessionId, TransporterHost journalServiceTransporter)
          throws Exception {
    String ioFilterHost = getIoFilterHost(sourceVm);
    alerter.l7info("service.realtime.replication.cleanup.test.failover.iofilter", ioFilterHost);
    RealtimeReplicationService.HostDetector hostDetector = () -> {
      List<VirtualMachine> virtualMachines = Arrays.asList(sourceVm);
      try {
        vmwareDiscoveryService.refresh(virtualMachines, null);
        VirtualMachine sourceItem = gr.get(VirtualMachine.class, sourceVm.getId());
        return getRealtimeReplicationHostInfo(sourceItem);
      } catch (Exception e) {
        alerter.error(e);
        return null;
      }
    };
    PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceVm).getHost());
    GetRealtimeReplicationServiceRequest getIoFilterDaemonServiceRequest = new GetRealtimeReplicationServiceRequest(ioFilterHost, 33088, response.getPreSharedKey(),
            hostDetector, "SourceVM-" + InventoryTypeService.toVid(sourceVm), null);

    PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
    final VmwarePlugin vplugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

    RealtimeReplicationService realtimeIoFilterDaemonService = vplugin.getRealtimeReplicationService(getIoFilterDaemonServiceRequest);

    // The token here uses the CLEANUP_TEST_FAILOVER command value with the journal transporter's
    // key.
    CleanupTestFailoverRequest cleanupTestFailoverRequest = new CleanupTestFailoverRequest(sessionId,
            RealtimeReplicationUtils.createSecurityToken(journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), Constants.COMMAND.CLEANUP_TEST_FAILOVER.getValue()));

    /**
     * send request
     */
    return realtimeIoFilterDaemonService.sendRequest(cleanupTestFailoverRequest);
  }

  /**
   * Asks the source host's I/O filter daemon for the status of the job object's real-time session,
   * using a fresh request id.
   */
  public GetSessionStatusResponse getSessionStatus(final JobObject jobObject, final VirtualMachine sourceItem, ProgressListener progressListener) throws Exception {
    GetSessionStatusRequest getSessionStatusRequest = new GetSessionStatusRequest(jobObject.getRealtimeSessionId());

    getSessionStatusRequest.setId(UUID.randomUUID().toString());
    String ioFilterHost = getIoFilterHost(sourceItem);

    // This detector reloads the source VM by the job object's source vid after the refresh, and
    // reports refresh progress to the given listener.
    RealtimeReplicationService.HostDetector hostDetector = () -> {
      List<VirtualMachine> virtualMachines = Arrays.asList(sourceItem);
      try {
        vmwareDiscoveryService.refresh(virtualMachines, progressListener);
        VirtualMachine sourceItem1 = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getSourceVid());
        return getRealtimeReplicationHostInfo(sourceItem1);
      } catch (Exception e) {
        alerter.error(e);
        return null;
      }
    };
    // Only the daemon's pre-shared key is passed, and the fingerprint stays null. The client is
    // labelled with the replica vid.
    PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceItem).getHost());
    RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(ioFilterHost, 33088, hostDetector,
            jobObject.getTargetVid(), response.getPreSharedKey(), null);

    return realtimeReplicationService.sendRequest(getSessionStatusRequest);
  }

  /**
   * Returns the inventory name of the source VM's ESX host. The reads run inside readAndReturn so
   * the host and discovery item associations can be followed.
   */
  public String getIoFilterHost(final VirtualMachine sourceItem) throws Exception {
    return gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T>T execute() {
        VirtualMachine sourceItemLocal = gr.reattach(sourceItem);
        String ioFilterHost = sourceItemLocal.getHost().getName();
        // For a standalone host, the host address stored on the VM's discovery item is used
        // instead of the host's name.
        if (sourceItemLocal.getHost().isStandalone()) {
          ioFilterHost = sourceItemLocal.getDiscoveryItem().getHost();
        }
        return (T) ioFilterHost;
      }
    });
  }

  /**
   * Resolves the IO filter host of the source VM together with the pre-shared key of its ESX host.
   */
  public RealtimeReplicationHostInfo getRealtimeReplicationHostInfo(final VirtualMachine sourceItem) throws Exception {
    return gr.readAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T>T execute() {
        VirtualMachine sourceItemLocal = gr.reattach(sourceItem);
        EsxHost host = sourceItemLocal.getHost();
        String ioFilterHost = host.getName();
        if (host.isStandalone()) {
          ioFilterHost = sourceItemLocal.getDiscoveryItem().getHost();
        }

        byte[] preSharedKey;
        /**
         * Get host pre-shared key
         */
        try {
          // The key lookup can throw checked exceptions, but this execute declares none, so
          // failures leave the closure wrapped in a RuntimeException.
          PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceItem.getHost()));
          preSharedKey = response.preSharedKey;
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        return (T) new RealtimeReplicationHostInfo(ioFilterHost, 33088, preSharedKey, null);
      }
    });
  }

  /**
   * Returns false and raises a job alarm when the source VM is missing or inaccessible
   * (EventRtr22), or when the replica exists in inventory but is missing or inaccessible
   * (EventRtr23).
   */
  public boolean checkStatusSourceVmAndReplicaVm(final JobObject sourceObject) {
    final SourceItem sourceItem = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
    if (sourceItem.getCondition().isNotFound() || sourceItem.getCondition().isInaccessible()) {
      BasicEvent event = new EventRtr22(sourceObject.getJob(), sourceItem, sourceItem.getCondition());
      alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
      return false;
    } else {
      // InventoryUtils.get may return null here, and a job object without a replica yet passes the
      // check.
      VirtualMachine targetVm = InventoryUtils.get(gr, sourceObject.getTargetVid());
      if (targetVm != null && (targetVm.getCondition().isNotFound() || targetVm.getCondition().isInaccessible())) {
        BasicEvent event = new EventRtr23(sourceObject.getJob(), targetVm, sourceItem);
        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
        return false;
      }
    }
    return true;
  }

  /**
   * Reads the replica's current RPO from the journal service and stores it on the replica VM. When
   * the response fails or the replica has disappeared, nothing is saved, and the response is still
   * returned.
   */
  public GetCurrentRpoResponse updateCurrentRpo(JobObject sourceObject, TransporterHost journalServiceTransporter, boolean isUpdated, String thumbprint)
          throws Exception {
    JobObject jobObject = gr.reattach(sourceObject);
    VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getTargetVid());

    VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
    VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
    VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
    final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
    final String targetVmMorId = targetVmInfo.getMorId();


    // The thumbprint is fetched from the replica host only when the caller did not pass one, which
    // lets repeated calls reuse it.
    if (null == thumbprint) {
      VmwareService replicaVmwareService = new VmwareService(hostInfo);
      thumbprint = replicaVmwareService.getThumbprint();
    }

    byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();

    RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
      journalServiceTransporter.getHost(),
      33089,
      null,
      sourceObject.getTargetVid(),
      preSharedKey,
      journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes()
    );
    GetCurrentRpoRequest getCurrentRpoRequest = createGetCurrentRpoRequest(targetHostInfo, targetVmMorId, thumbprint);

    GetCurrentRpoResponse response = realtimeReplicationService.sendRequest(getCurrentRpoRequest);

    if(null != response && response.isSuccessful()) {
      // A null RPO from the service counts as 0, and so does a replica with no stored RPO below.
      Integer rpoNew = response.getRpo() == null ? 0 : response.getRpo();
      jobObject = gr.reattach(jobObject);
      VirtualMachine targetVm = (VirtualMachine) InventoryUtils.get(gr, jobObject.getTargetVid());
      if(null == targetVm) {
        return response;
      }

      int rpoOld = targetVm.getRpo() == null ? 0 : targetVm.getRpo();
      Integer rpo = getRpo(jobObject);
      // This branch covers a new value below the configured objective while the stored value was
      // above it. Example: an objective of 15 minutes gives 900, with 1200 stored and 300
      // received. With isUpdated false, 300 is logged and 0 is stored. With isUpdated true, 300 is
      // stored and an EventRtr5 warning is raised unless one for this job is still not dismissed.
      if (rpoNew < rpo && rpo < rpoOld) {
        if(!isUpdated) {
          alerter.l7info("service.realtime.replication.rpo.real.value.rollback", rpoNew);
          rpoNew = 0;
        } else {
          if (!alerter.existNotDismissed(jobObject.getJob(), EventRtr5.class)) {
            BasicEvent event = new EventRtr5(localReplicaVm.getName());
            alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
          }
        }
      }

      targetVm.setRpo(rpoNew);
      gr.save(targetVm);
    }

    return response;
  }

  /**
   * Returns the job's configured recovery point objective, read through the job's options inside a
   * closure. A null objective gives 0.
   */
  private int getRpo(JobObject sourceObject) throws Exception {
    final JobObject finalJobObject = sourceObject;
    RealtimeReplicationJobRetention realtimeReplicationJobRetention =
      gr.readAndReturn(new ExecuteAndReturnClosure() {
          @Override
          public <T>T execute() {
            Job job = gr.reattach(finalJobObject.getJob());
            JobOptions jobOptions = gr.reattach(job.getJobOptions());
            return (T) gr.reattach(jobOptions.getRealtimeReplicationJobRetention());
          }
      });

    int rpo = realtimeReplicationJobRetention.getRecoveryPointObjective() == null ? 0 : realtimeReplicationJobRetention.getRecoveryPointObjective();
    RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE rpoType = realtimeReplicationJobRetention.getRecoveryPointObjectiveType();
    // Minutes are scaled by 60. For example, 5 of type MINUTE returns 300, while 5 of any other
    // type returns 5.
    if (RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.MINUTE.equals(rpoType)) {
      rpo *= 60;
    }
    return rpo;
  }

  /**
   * Builds the RPO query from the replica host's credentials, the replica's managed object id and
   * the host thumbprint.
   */
  private GetCurrentRpoRequest createGetCurrentRpoRequest(VmwareHostInfo hostInfo, String targetVmMorId, String thumbprint) {
      return new GetCurrentRpoRequest()
      .setHost(hostInfo.getHost())
      .setPort(hostInfo.getPort())
      .setUsername(hostInfo.getUsername())
      .setPassword(hostInfo.getPassword())
      .setVmMorId(targetVmMorId)
      .setThumbprint(thumbprint);
  }

  /**
   * Every request built by these helpers gets a random UUID as its id, except the RPO request
   * above, which sets none.
   */
  private GetJournalExtentDetailsRequest createJournalExtentDetailsRequest(VmwareHostInfo hostInfo, String vmMorId, String thumbprint, String journalExtendId) {
    GetJournalExtentDetailsRequest request = new GetJournalExtentDetailsRequest().setHost(hostInfo.getHost()).setUsername(hostInfo.getUsername())
      .setPassword(hostInfo.getPassword()).setPort(hostInfo.getPort())
      .setMorId(vmMorId).setJournalExtentId(journalExtendId).setThumbprint(thumbprint);
    request.setId(UUID.randomUUID().toString());
    return request;
  }

  /**
   * Returns the last entry of the replica's extent list, which the stop and save paths treat as
   * the current extent. A failed response or an empty list throws.
   */
  public JournalExtent getLatestJournalExtent(final VirtualMachine replicaVm, TransporterHost journalServiceTransporter) throws Exception {
    GetJournalExtentsResponse response = getJournalExtents(replicaVm, journalServiceTransporter);

    if (response.isSuccessful()) {
        List<JournalExtent> journalExtentList = response.getJournalExtentList();

        if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
          throw new RealtimeReplicationJobException("Internal error", Lang.get("vmware.real.time.replication.journal.extent.list.null"));
        }

        // Example: with extents [a, b, c], c is returned.
        return journalExtentList.get(journalExtentList.size() - 1);
    } else {
        throw new RealtimeReplicationJobException(response);
    }
  }

  /**
   * Builds the journal service client for the given transporter and sends an extent-list request
   * for the replica VM. The response is returned unchecked, so each caller decides how to handle a
   * failure.
   */
  public GetJournalExtentsResponse getJournalExtents(final VirtualMachine replicaVm, TransporterHost journalServiceTransporter) throws Exception {
    final RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
      journalServiceTransporter.getHost(),
      33089,
      null,
      replicaVm == null ? null : InventoryTypeService.toVid(replicaVm),
      journalServiceTransporter.getRuntimeInfo().getKeyInBytes(),
      journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes()
    );

    VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
    final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
    final String targetVmMorId = targetVmInfo.getMorId();

    VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);

    VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);

    VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);
    String thumbprint = replicaVmwareService.getThumbprint();

    alerter.l7info("service.realtime.replication.prepare.journal.extent");

    GetJournalExtentsRequest getJournalExtentsRequest = createGetJournalExtentsRequest(targetHostInfo, targetVmMorId, thumbprint);

    /**
     * send request
     */
    return realtimeReplicationService.getJournalExtents(getJournalExtentsRequest);
  }

    /**
     * Returns the transporter manually configured as target for the source object in the job's
     * options. It returns null when none is configured or anything fails, and a failure is logged.
     */
    public TransporterHost getJournalServiceTransporter(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = gr.reattach(jobObjectRunContext.getJob());
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            return vmwareTransporterSelectionService.getManuallyConfiguredTargetTransporter(sourceObject, job.getJobOptions());
        } catch (Throwable t) {
            alerter.error(t);
        }
        return null;
    }

    /**
     * Requests the replica's journal size from the journal service on the given transporter.
     */
    public GetJournalSizeResponse getJournalSize(SourceObject sourceObject, TransporterHost journalServiceTransporter, String thumbprint) throws Exception {
        // Reattach
        JobObject jobObject = gr.reattach((JobObject)sourceObject);
        VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
        VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        String targetVmMorId = targetVmInfo.getMorId();

        // The thumbprint is looked up from the replica host only when none is passed, so a caller
        // polling the size can reuse one.
        if (thumbprint == null) {
            VmwareService replicaVmwareService = new VmwareService(hostInfo);
            thumbprint = replicaVmwareService.getThumbprint();
        }

        String journalServiceHost = journalServiceTransporter.getHost();

        GetJournalSizeRequest journalSizeRequest = createJournalSizeRequest(targetHostInfo, targetVmMorId, thumbprint);
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(
                journalServiceHost, 33089, null,
                jobObject.getTargetVid(), journalServiceTransporter.getRuntimeInfo().getKeyInBytes(),
                journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
        return realtimeReplicationService.getJournalSize(journalSizeRequest);
    }

    /**
     * Loads the VM's discovery item inside a read closure.
     */
    public VmwareDiscoveryItem getVmwareDiscoveryItem(final VirtualMachine virtualMachine){
        VmwareDiscoveryItem discoveryItem = null;
        try {
            discoveryItem = (VmwareDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    VirtualMachine vm = gr.reattach(virtualMachine);
                    return gr.reattach(vm.getDiscoveryItem());
                }
            });
        } catch (Exception e){
            // A failed lookup prints the stack trace and returns null, and callers pass that
            // result straight on to toPluginType.
            e.printStackTrace();
        }

        return discoveryItem;
    }

    /**
     * Size request addressed by the replica host's credentials, the VM's managed object id and the
     * thumbprint, with a fresh UUID id.
     */
    private GetJournalSizeRequest createJournalSizeRequest(VmwareHostInfo hostInfo, String targetVmMorId, String thumbprint) {
        GetJournalSizeRequest request = new GetJournalSizeRequest()
                .setHost(hostInfo.getHost())
                .setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword())
                .setPort(hostInfo.getPort())
                .setMorId(targetVmMorId)
                .setThumbprint(thumbprint);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    private GetJournalExtentsRequest createGetJournalExtentsRequest(VmwareHostInfo hostInfo, String targetVmMorId, String thumbprint) {
        GetJournalExtentsRequest request = new GetJournalExtentsRequest()
                .setHost(hostInfo.getHost())
                .setPort(hostInfo.getPort())
                .setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword())
                .setThumbprint(thumbprint)
                .setMorId(targetVmMorId);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    /**
     * The extent id selects which single extent the journal service removes.
     */
    private DeleteJournalExtentRequest createDeleteJournalExtent(VmwareHostInfo targetHostInfo, String targetVmMorId, String thumbprint, String journalExtentId) {
        DeleteJournalExtentRequest request = new DeleteJournalExtentRequest()
                .setHost(targetHostInfo.getHost())
                .setPort(targetHostInfo.getPort())
                .setUsername(targetHostInfo.getUsername())
                .setPassword(targetHostInfo.getPassword())
                .setThumbprint(thumbprint)
                .setVmMorId(targetVmMorId)
                .setJournalExtentId(journalExtentId);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    /**
     * Creates a new VMware plugin instance and service client on every call, with the job log and
     * the dump log attached. The uuid argument travels in the request next to host, port, key and
     * fingerprint; callers pass a replica vid or null.
     */
    private RealtimeReplicationService getRealtimeReplicationService(String host, int port, RealtimeReplicationService.HostDetector hostDetector, String uuid, byte[] preSharedKey, byte[] fingerprint) throws Exception {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        // The six-argument request takes the key before the detector and the uuid last. The
        // five-argument form used elsewhere takes the uuid before the key and has no detector.
        GetRealtimeReplicationServiceRequest getRealtimeServiceRequest = new GetRealtimeReplicationServiceRequest(host, port, preSharedKey, hostDetector, uuid, fingerprint);
        return plugin.getRealtimeReplicationService(getRealtimeServiceRequest);
    }

    /**
     * Sends configuration text for the job object's session to the journal service, stamped with
     * the current time in milliseconds.
     */
    public SetConfigResponse setConfig(JobObject sourceObject, TransporterHost journalServiceTransporter, String configInformation) throws Exception {
        JobObject jobObject = gr.reattach(sourceObject);
        Long currentTime = System.currentTimeMillis();
        SetConfigRequest setConfigRequest = new SetConfigRequest(jobObject.getRealtimeSessionId(), currentTime, configInformation);
        String journalServiceHost = journalServiceTransporter.getHost();
        byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();

        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null,
                jobObject.getTargetVid(), preSharedKey, journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
        // Only the send is guarded: its exception is logged and gives null. Errors while building
        // the client still propagate to the caller.
        try {
            return realtimeReplicationService.sendRequest(setConfigRequest);
        } catch (Exception e) {
            alerter.error(e);
        }
        return null;
    }

    /**
     * Fetches the Linux x86_64 journal service installer from package storage.
     */
    public File getJournalServiceInstaller() throws PackageStorageException {
        GetPackageRequest request = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_JOURNAL_SERVICE)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64);
        return packageStorageService.getPackage(request).getPackageFile();
    }

    /**
     * Same lookup for the zipped I/O filter bundle of the VAIO7 package type.
     */
    public File getIoFilterBundleVaio7() throws PackageStorageException {
        GetPackageRequest request = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_IO_FILTER_VAIO7)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_ZIP)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64);
        return packageStorageService.getPackage(request).getPackageFile();
    }

    /**
     * Same lookup for the zipped I/O filter bundle of the VAIO8 package type.
     */
    public File getIoFilterBundleVaio8() throws PackageStorageException {
        GetPackageRequest request = new GetPackageRequest()
                .setPackageType(PackageStorageConstants.PACKAGE_TYPE.REAL_TIME_REPLICATION_IO_FILTER_VAIO8)
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_ZIP)
                .setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64);
        return packageStorageService.getPackage(request).getPackageFile();
    }

    /**
     * Makes sure the replica's latest journal extent has a reference point, and returns true if
     * one already existed or was just saved. A target that is not a VirtualMachine throws
     * FeatureNotSupportedException before anything is sent. The journal is closed in finally on
     * every path, and errors from closing are ignored.
     */
    public boolean handleSaveReferencePoint(String targetVid, TransporterHost journalServiceTransporter) throws Throwable {
        boolean isSuccess = false;
        SourceItem targetVm = (SourceItem) InventoryUtils.getExisting(gr, targetVid);
        if (!(targetVm instanceof VirtualMachine)) {
            throw new FeatureNotSupportedException(Lang.get("service.realtime.replication.stop.data.capture.source.item.error"));
        }
        String journalServiceHost = journalServiceTransporter.getHost();
        byte[] keyInBytes = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        try {
            JournalExtent latestJournalExtent = null;
            try {
                // Errors while reading extents are only logged. If the list read succeeded before
                // the failure, a snapshot is still taken for that extent below.
                latestJournalExtent = getLatestJournalExtent((VirtualMachine) targetVm, journalServiceTransporter);
                GetJournalExtentDetailsResponse journalExtentDetailResponse = getJournalExtentDetailsResponse((VirtualMachine) targetVm, latestJournalExtent, journalServiceTransporter);
                // A successful details response replaces the listed extent, so the reference id
                // checked next comes from the details.
                if (journalExtentDetailResponse.isSuccessful()) {
                    latestJournalExtent = journalExtentDetailResponse.getJournalExtent();
                }
                // A non-empty reference id returns true at once; the finally block still closes
                // the journal.
                if (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                    // Reference point already exists
                    return true;
                }
                // Reference point wasn't created yet, need to save it
            } catch (Exception e) {
                alerter.error(e);
            }
            // Without any extent there is nothing to mark, so isSuccess stays false.
            if (latestJournalExtent != null) {
                String snapshotName = createSnapshotOnReplica(targetVid, plugin);
                latestJournalExtent.setRefId(snapshotName);
                saveReferencePointToJournalExtent(plugin, (VirtualMachine)targetVm, journalServiceHost, latestJournalExtent, keyInBytes, journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
                isSuccess = true;
            }

        }  finally {
            // The journal is closed even after a successful save or an early true.
            try {
                doCloseJournal(plugin, (VirtualMachine)targetVm, journalServiceTransporter);
            } catch (Exception e){

            }
        }
        return isSuccess;
    }

    /**
     * Turns a job failure into at most one job alarm. A user stop raises nothing beyond what the
     * error switch may already have raised. A plain exception gets EventError18 with its message.
     */
    public void handleAlertFromConnectionErrorCode(Throwable th, boolean isJournalService,boolean isReplication, SourceObject sourceObject, Job job) {
        BasicEvent event = null;
        if (th instanceof RealtimeReplicationJobException) {
            RealtimeReplicationJobException ex = (RealtimeReplicationJobException) th;
            if (ex.getApiError() != null) {
                Constants.ERROR error = ex.getApiError();
                switch (error) {
                    // The four connection errors raise EventRtr14 for the journal service or
                    // EventRtr13 for the source I/O filter during replication, and EventRtrf3
                    // otherwise.
                    case CONNECTION_TIMEOUT:
                    case CONNECTION_REFUSED:
                    case NO_RESPONSE:
                    case CONNECTION_ERROR:
                        if (isReplication) {
                            if(isJournalService){
                                alerter.l7error("vmware.event.real.time.replication.rtr14.journal.service.stop.text");
                                event = new EventRtr14(sourceObject.getName());
                                alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
                            }else{
                                alerter.l7error("vmware.event.real.time.replication.rtr13.source.iofilter.service.stop.text");
                                event = new EventRtr13(sourceObject.getName());
                                alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
                            }
                        } else {
                            alerter.l7error("vmware.event.real.time.replication.rtrf3.journal.service.not.established.text");
                            event = new EventRtrf3(sourceObject.getName());
                            alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
                        }
                        break;
                    default:
                        // Any other API error, for example AUTHENTICATION_FAILED, is reported as
                        // EventError18 with its error code in the reason text.
                        String reason = Lang.get("service.realtime.replication.error18", error.getCode());
                        Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
                                ((VirtualMachine) sourceItem).getHvType(),
                                sourceObject.getSourceVid());
                        event = new EventError18(job, sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
                        alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
                        break;
                }
            }
        }

        // Checked after the switch, so a stopped action raises no error event.
        if (th instanceof StoppedActionException){
            //do nothing if job is stopped by user
            return;
        }

        if (th instanceof RealtimeReplicationJobException){
            // A stop can also arrive as this exception type. It is recognised by a message equal
            // to the text of the STOPPED failure reason.
            if (ActionException.FailureReason.STOPPED.getMessage().equals(th.getMessage())){
                //do nothing if job is stopped by user
                return;
            }
            // An event raised in the switch already covers this exception, so the message-based
            // EventError18 below is skipped.
            if (event != null){
                //do not duplicate event
            }else {
                String reason = Lang.get("service.realtime.replication.error18", th.getMessage());
                Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
                JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
                        ((VirtualMachine) sourceItem).getHvType(),
                        sourceObject.getSourceVid());
                event = new EventError18(job, sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
                alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
            }
        }else {
            // Failures of any other type are reported with their message. The source item is cast
            // to VirtualMachine to describe the job type.
            String reason = Lang.get("service.realtime.replication.error18", th.getMessage());
            Identifiable sourceItem = (Identifiable) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
            JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(EventConstants.ACTIVITY.REAL_TIME_REPLICATION,
                    ((VirtualMachine) sourceItem).getHvType(),
                    sourceObject.getSourceVid());
            event = new EventError18(job, sourceItem, reason, Lang.get("notification.error18.text.vm.learn.more"), jobTypeDescriptor);
            alerter.alarmError(com.company.product.services.event.EventConstants.SOURCE.JOB_EXECUTION, event);
        }
    }

    /**
     * Asks the journal service to close the replica's journal. When that succeeds, it detaches the
     * journal disks from the replica through the plugin and logs each detached path. A failed
     * close throws with the response and leaves the disks attached.
     */
    public void doCloseJournal(VmwarePlugin plugin, VirtualMachine replicaVm, TransporterHost journalServiceTransporter) throws Exception {
        String requestId = UUID.randomUUID().toString();
        final VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        final String targetVmMorId = targetVmInfo.getMorId();

        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);

        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);
        String thumbprint = replicaVmwareService.getThumbprint();
        CloseJournalRequest request = createRequest(targetHostInfo, thumbprint, targetVmMorId);
        request.setId(requestId);
        byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();

        // Uses the caller's plugin, so the logs follow that caller's choice. The five-argument
        // request has no host detector.
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(new GetRealtimeReplicationServiceRequest(
                journalServiceTransporter.getHost(),
                33089,
                replicaVm == null ? null : InventoryTypeService.toVid(replicaVm),
                preSharedKey,
                journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes()
        ));
        CloseJournalResponse response = realtimeReplicationService.sendRequest(request);
        // Detaching runs only after a successful close.
        if (response.isSuccessful()) {
            alerter.info("Close journal action is successful");
            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detach action on: ");
            PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, replicaVm.getMorId());
            String vmMorId = replicaVm.getMorId();
            DetachJournalDisksRequest requestDetach = new DetachJournalDisksRequest().setVmMorId(vmMorId).setVmwareHypervisorHostInfo(replicaHostInfo);
            List<String> journalDisksPath = realtimeReplicationService.detachJournalDisks(requestDetach);
            for (String s : journalDisksPath) {
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, "Detached disk: ");
                PluginInfoService.getService().debug(PluginInfoService.Component.REALTIME_REPLICATION, s);
            }
            return;
        }
        throw new RealtimeReplicationJobException(response);
    }

    /**
     * Callers pass the replica's host info here, despite the parameter name.
     */
    private CloseJournalRequest createRequest(VmwareHostInfo sourceHostInfo, String thumbprint, String vmMorId) {
        final String host = sourceHostInfo.getHost();
        final String username = sourceHostInfo.getUsername();
        final String password = sourceHostInfo.getPassword();
        final int port = sourceHostInfo.getPort();
        return new CloseJournalRequest(host, port, username, password, thumbprint, vmMorId);
    }

    /**
     * Takes a snapshot of the replica whose name becomes a journal reference point, and returns
     * that name. Journal disks are detached first, so the snapshot does not include them. They are
     * attached again with the same paths whether or not the snapshot succeeded, and only then is a
     * failed snapshot raised. Any failure, including detach or attach errors, is rethrown as
     * RealtimeReplicationJobException with the original as cause.
     */
    public String createSnapshotOnReplica(String vid, VmwarePlugin plugin) throws RealtimeReplicationJobException {
        try {
            VirtualMachine localReplicaVm = (VirtualMachine) InventoryUtils.getExisting(gr, vid);
            VmwareDiscoveryItem discoveryItem = getVmwareDiscoveryItem(localReplicaVm);
            VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
            // The client is requested with null. The detach and attach requests carry the
            // replica's host info themselves.
            RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
            DetachJournalDisksRequest detachJournalDisksRequest = new DetachJournalDisksRequest().setVmMorId(localReplicaVm.getMorId()).setVmwareHypervisorHostInfo(hostInfo);
            List<String> detachedDisksPath = realtimeReplicationService.detachJournalDisks(detachJournalDisksRequest);
            alerter.l7info("service.realtime.replication.detach.before.create.snapshot", new Object[]{detachedDisksPath});
            final VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, localReplicaVm);
            final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
            final String targetVmMorId = targetVmInfo.getMorId();
            alerter.l7info("service.realtime.replication.create.snapshot.prepare.detach.attach");
            CreateSnapshotRequest createSnapshotRequest = createTakeSnapshotRequest(targetHostInfo, targetVmMorId);
            boolean isSuccess = snapshotService.create(createSnapshotRequest);
            // The re-attach uses the exact list returned by the detach, so disks that were not
            // detached are not attached.
            AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest()
                    .setVmwareHypervisorHostInfo(hostInfo)
                    .setVmMorId(localReplicaVm.getMorId())
                    .setDisksPath(detachedDisksPath);
            realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
            alerter.l7info("service.realtime.replication.attach.after.create.snapshot", new Object[]{attachJournalDisksRequest.getDisksPath()});
            // Checked only after the re-attach, so a failed snapshot still leaves the journal
            // disks on the VM.
            if (!isSuccess) {
                throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"));
            }
            return createSnapshotRequest.getSnapshotName();
        } catch (Throwable t) {
            throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"), t);
        }
    }

    /**
     * Same detach-and-snapshot step for a given VM, using a plugin created here with both logs
     * going to the job log. The journal disks are left detached after the snapshot.
     */
    public String createSnapshot(VirtualMachine targetVm) throws RealtimeReplicationJobException {
        try {
            final VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, targetVm);
            final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
            final String targetVmMorId = targetVmInfo.getMorId();
            {
                alerter.l7info("service.realtime.replication.create.snapshot.prepare");
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
                VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
                VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(targetVm);
                VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
                RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
                DetachJournalDisksRequest detachJournalDisksRequest = new DetachJournalDisksRequest().setVmMorId(targetVm.getMorId()).setVmwareHypervisorHostInfo(replicaHostInfo);
                // Detached paths are only logged here.
                List<String> detachedDisksPath = realtimeReplicationService.detachJournalDisks(detachJournalDisksRequest);
                alerter.l7info("service.realtime.replication.detach.before.create.snapshot", new Object[]{detachedDisksPath});
                CreateSnapshotRequest createSnapshotRequest = createTakeSnapshotRequest(targetHostInfo, targetVmMorId);
                boolean isSuccess = snapshotService.create(createSnapshotRequest);
                if (!isSuccess) {
                    throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"));
                }
                return createSnapshotRequest.getSnapshotName();
            }
        } catch (Throwable t) {
            throw new RealtimeReplicationJobException("Internal error", Lang.get("service.realtime.replication.create.snapshot.error"), t);
        }
    }

    /**
     * Sends the extent to the journal service so its reference point is recorded; the caller has
     * already set the extent's reference id. An unsuccessful response throws. Callers pass a
     * snapshot name to set the point, or an empty string to clear it, as cleanupRtrFailover does.
     */
    public void saveReferencePointToJournalExtent(
            VmwarePlugin plugin,
            VirtualMachine replicaVm,
            String targetIoFilterHost,
            JournalExtent journalExtent,
            byte[] preSharedJournalKey,
            byte[] fingerprintByKey
    ) throws Exception {
        // Although the parameter is named targetIoFilterHost, the client is built for port 33089,
        // and callers pass the journal service host.
        GetRealtimeReplicationServiceRequest getServiceRequest = new GetRealtimeReplicationServiceRequest(targetIoFilterHost, 33089,
                replicaVm == null ? null : InventoryTypeService.toVid(replicaVm), preSharedJournalKey, fingerprintByKey);
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);

        final VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, replicaVm);
        final VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
        final String targetVmMorId = targetVmInfo.getMorId();

        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(replicaVm);
        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);
        String thumbprint = replicaVmwareService.getThumbprint();

        alerter.l7info("service.realtime.replication.prepare.send.save.reference");
        SaveReferencePointRequest saveReferencePointRequest = createSaveReferencePointRequest(targetHostInfo, targetVmMorId, journalExtent, thumbprint);
        // The request carries the whole extent, including its reference id, together with the
        // replica host's credentials and thumbprint.
        SaveReferencePointResponse response = realtimeReplicationService.saveReferencePointToJournalExtent(saveReferencePointRequest);
        if (response.isSuccessful()) {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, Lang.get("service.realtime.replication.save.reference.success"));
            return;
        }
        throw new RealtimeReplicationJobException(response);
    }

    private SaveReferencePointRequest createSaveReferencePointRequest(VmwareHostInfo hostInfo, String vmMorId, JournalExtent journalExtent, String thumbprint) {
        SaveReferencePointRequest request = new SaveReferencePointRequest()
                .setHost(hostInfo.getHost())
                .setPort(hostInfo.getPort())
                .setUsername(hostInfo.getUsername())
                .setPassword(hostInfo.getPassword())
                .setVmMorId(vmMorId)
                .setJournalExtent(journalExtent)
                .setThumbprint(thumbprint);
        request.setId(UUID.randomUUID().toString());
        return request;
    }

    /**
     * Snapshot names start with Reference point, followed by the current time in a fixed English
     * timestamp format.
     */
    private CreateSnapshotRequest createTakeSnapshotRequest(VmwareHostInfo hostInfo, String vmMorId) {
        // removeRedundantSnapshots finds these snapshots by the Reference point prefix, so the
        // prefix and that check must stay in step.
        String timeStamp = new SimpleDateFormat(LocaleUtils.getTimestampFormat10En()).format(new Date());
        String snapshotName = "Reference point " + timeStamp;
        return new CreateSnapshotRequest()
                .setHostInfo(hostInfo)
                .setSnapshotName(snapshotName)
                .setSnapshotDescription(snapshotName)
                .setVmMorId(vmMorId);
    }

    /**
     * Checks over SSH whether a VMware transporter has the journal service. When the service
     * exists, running or not, it also prepares the transporter's SCSI controllers.
     */
    public CheckJournalStatusResponse isJournalServiceSupport(TransporterHost th) {
        CheckJournalStatusResponse checkJournalStatusResponse = new CheckJournalStatusResponse(false, false);
        // Other transporter types, and checks that throw, report not installed and not running.
        if (th.getType().equals(TransporterHost.TYPE.VMWARE)) {
            try {
                checkJournalStatusResponse = isJournalServiceInstalled(th);
            } catch (Exception e) {
                // a failed check leaves the journal service reported as not installed
            }
        }
        // SCSI setup also runs for a stopped service, because only exist is tested here.
        if (checkJournalStatusResponse.isExist()) {
            checkAndSetupJournalScsiControllers(th);
        }
        return checkJournalStatusResponse;
    }

    /**
     * Pings the journal service on the transporter with its key and fingerprint. Returns true only
     * for a non-null successful response.
     */
    private boolean isJournalServiceRunning(TransporterHost th) throws Exception {
        byte[] preSharedKey = th.getRuntimeInfo().getKeyInBytes();
        byte[] fingerprintByKey = th.getRuntimeInfo().getFingerprintInBytes();
        RealtimeReplicationHostInfo journalServiceHostInfo = new RealtimeReplicationHostInfo(th.getHost(), 33089, preSharedKey, fingerprintByKey);
        PingRequest requestTargetHaveJournalService = new PingRequest(journalServiceHostInfo);
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        // The client is labelled TransporterVM- followed by the transporter vid.
        GetRealtimeReplicationServiceRequest getServiceRequest = new GetRealtimeReplicationServiceRequest(th.getHost(), 33089, "TransporterVM-" + InventoryTypeService.toVid(th), preSharedKey, fingerprintByKey);
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);
        PingResponse responsePing = (PingResponse) (Object) realtimeReplicationService.sendRequest(requestTargetHaveJournalService);
        return responsePing != null && responsePing.isSuccessful();
    }

    /**
     * Finds the ESX host of the transporter's deployed VM inside a read closure, then asks the
     * selection service whether hot-add works from there for the source object.
     */
    public boolean canUseHotAddForTarget(final TransporterHost transporterHost, final SourceObject sourceObject) throws Exception {
        return (Boolean) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                final TransporterHost localTransporterHost = gr.reattach(transporterHost);
                EsxHost transporterEsx = null;
                final VmwareDeploymentInfo deploymentInfo = localTransporterHost.getVmwareDeploymentInfo();
                // A transporter without deployment info or a deployed VM gets false without asking
                // the selection service.
                if (deploymentInfo != null && deploymentInfo.getVm() != null) {
                    transporterEsx = deploymentInfo.getVm().getHost();
                }
                if (transporterEsx == null) {
                    return (T) Boolean.FALSE;
                }
                return (T) Boolean.valueOf(vmwareTransporterSelectionService.canUseHotAddForTarget(transporterEsx, sourceObject));
            }
        });
    }

    /**
     * Finds the journal service transporter for a replica. It first uses the transporter mapping
     * of a real-time replication job that blocks the replica, then falls back to transporters near
     * the replica. Returns null, with a warning, when neither path yields one.
     */
    public TransporterHost detectJournalServiceTransporter(String replicaVid) throws Exception {
        VirtualMachine replicaVm = (VirtualMachine) InventoryUtils.get(gr, replicaVid);
        // Lists jobs that use this replica as a target. Only the blocking jobs are examined.
        GetDependentJobsResponse dependentJobsResponse = getDependentJobsOperation.run(GetDependentJobsRequest.create(replicaVid, Job.FILTER_TYPE.TARGETS));

        List<Job> jobs = dependentJobsResponse.getBlockingJobs();
        Job realtimeReplicationJob = null;
        List<Job> realtimeReplicationJobs = new ArrayList<>();

        if(!jobs.isEmpty()){
            for (Job job : jobs) {
                // The first running real-time replication job wins and ends the scan. Others are
                // kept in the order they were found.
                if(Job.TYPE.REAL_TIME_REPLICATION == job.getType()){
                    if( Job.STATUS.RUNNING == job.getStatus() ){
                        realtimeReplicationJob = job;
                        break;
                    } else {
                        realtimeReplicationJobs.add(job);
                    }
                }
            }
        }

        if(realtimeReplicationJob == null && !realtimeReplicationJobs.isEmpty()){
            // With none running, the last job collected is used. For example, idle jobs A then B
            // give B.
            realtimeReplicationJob = realtimeReplicationJobs.get(realtimeReplicationJobs.size() - 1);
        }

        if(realtimeReplicationJob != null){
            // The job's custom mapping for the replica's placement is used only when it names a
            // transporter that has a host.
            Identifiable[] sourceLuObjects = vmwareTransporterSelectionService.getTargetLuObjects(replicaVm);
            TransporterMapping transporterMapping = vmwareTransporterSelectionService.getCustomTransporterMapping(realtimeReplicationJob.getJobOptions(), false, sourceLuObjects);
            if(transporterMapping != null && transporterMapping.getTransporterHost() != null && transporterMapping.getTransporterHost().getHost() != null){
                return transporterMapping.getTransporterHost();
            } else {
                PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, Lang.get("service.realtime.replication.not.detect.journal.service.transporter.mapping"));
            }
        } else {
            PluginInfoService.getService().info(PluginInfoService.Component.REALTIME_REPLICATION, Lang.get("service.realtime.replication.corresponding.not.exist"));
        }

        // Fallback candidates are the VMware transporters in the replica's cluster, or on its host
        // when it has no cluster.
        final Collection<TransporterHost> transporterHosts = (replicaVm.getCluster() != null) ?
                vmwareTransporterService.getAllVmwareTransportersByCluster(replicaVm.getCluster()) :
                vmwareTransporterService.getAllVmwareTransportersByHost(replicaVm.getHost());

        TransporterHost bestCandidate = null;
        for (TransporterHost th : transporterHosts) {
            // Only accessible VMware transporters whose runtime info reports journal service
            // support qualify. The first one qualifying is kept unless a later one runs on the
            // replica's own host.
            if( ! th.isAccessible() ) {continue;}
            if( ! th.getType().equals(TransporterHost.TYPE.VMWARE) ) {continue;}
            if( ! th.getRuntimeInfo().isJournalServiceSupport() ) { continue;}

            if(bestCandidate == null) {
                bestCandidate = th;
            }

            // a transporter on the replica's own host is preferred
            if(((Object) th.getVmwareDeploymentInfo().getVm().getHost()).equals(replicaVm.getHost())) {
                bestCandidate = th;
                break;
            }
        }

        // The warning is only logged. Callers receive null and must handle it.
        if(bestCandidate == null){
            PluginInfoService.getService().warn(PluginInfoService.Component.REALTIME_REPLICATION, Lang.get("service.realtime.replication.not.detect.journal.service.replica.host.cluster"));
        }
        return bestCandidate;
    }

    /**
     * For real-time replication jobs, asks the journal service to delete the journal of every job
     * object's replica; other job types are ignored. Each object runs in its own try, so one
     * failure does not stop the rest. When no journal host is found or the delete fails, the
     * replica's journal disks are attached again instead.
     */
    public void deleteJournal(final Job job){
        if (Job.TYPE.REAL_TIME_REPLICATION.equals(job.getType())){
            try {
                // The job's objects are loaded in one read closure before any remote call.
                List<JobObject> jobObjects = (List) gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        Job jobLocal = gr.reattach(job);
                        List<JobObject> jobObjects = gr.reattach(jobLocal.getObjects());
                        return (T) gr.reattach(jobObjects);
                    }
                });
                PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
                VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
                for (JobObject jobObject : jobObjects){
                    try {
                        jobObject = gr.reattach(jobObject);

                        // Objects without a replica have no journal to delete.
                        if (jobObject.getTargetVid() == null) {
                            continue;
                        }

                        // Detection tries the job's mapping first, then transporters near the
                        // replica. A null result leaves journalServiceHost null and leads to the
                        // fallback below.
                        TransporterHost journalServiceTransporter = detectJournalServiceTransporter(jobObject.getTargetVid());
                        String journalServiceHost = journalServiceTransporter == null ? null : journalServiceTransporter.getHost();

                        // A non-VM target throws inside the per-object try, so only that object is
                        // skipped.
                        SourceItem obj = (SourceItem) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
                        if (!(obj instanceof VirtualMachine)) {
                            throw new FeatureNotSupportedException(Lang.get("service.realtime.replication.stop.data.capture.source.item.error"));
                        }
                        String requestId = UUID.randomUUID().toString();

                        VmwareVmInfo targetVmInfo = VmwareUtils.toVmInfo(gr, (VirtualMachine) obj);

                        VmwareHostInfo targetHostInfo = targetVmInfo.getHostInfo();
                        String vmMorId = targetVmInfo.getMorId();

                        VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem((VirtualMachine)obj);
                        VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
                        VmwareService replicaVmwareService = new VmwareService(replicaHostInfo);
                        String thumbprint = replicaVmwareService.getThumbprint();
                        DeleteJournalRequest request = new DeleteJournalRequest(targetHostInfo.getHost(),
                                targetHostInfo.getPort(), targetHostInfo.getUsername(), targetHostInfo.getPassword(), thumbprint, vmMorId);
                        request.setId(requestId);
                        DeleteJournalResponse response = null;
                        // The delete is sent only when a journal host was found.
                        if (journalServiceHost != null){
                            byte[] preSharedKey = journalServiceTransporter == null ? null : journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
                            byte[] fingerprintByKey = journalServiceTransporter == null ? null : journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes();
                            RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, obj == null ? null : InventoryTypeService.toVid(obj),
                                    preSharedKey, fingerprintByKey);
                            response = realtimeReplicationService.sendRequest(request);
                        }

                        // Runs when no journal host was found or the delete came back
                        // unsuccessful. A null response from a found host skips it.
                        if (journalServiceHost == null || (response != null && !response.isSuccessful())){
                            com.vmware.vim25.mo.VirtualMachine replicaVmwareVm = Vm.newObject(vmMorId, replicaVmwareService);
                            List<String> journalDiskPaths = new ArrayList<>();
                            VirtualDevice[] devices = replicaVmwareVm.getConfig().getHardware().getDevice();
                            for (VirtualDevice device : devices){
                                if (device instanceof VirtualDisk){
                                    // Each disk backing is read as a flat version 2 backing. Only
                                    // files that RealtimeReplicationUtils.isJournalDisk accepts
                                    // are collected, by base name.
                                    VirtualDiskFlatVer2BackingInfo backingInfo = ((VirtualDiskFlatVer2BackingInfo)(device.getBacking()));
                                    if (RealtimeReplicationUtils.isJournalDisk(backingInfo.getFileName())){
                                        journalDiskPaths.add(FilenameUtils.getName(backingInfo.getFileName()));
                                    }
                                }
                            }
                            // Journal disks are reattached only when fewer than four are found.
                            // Each of the four names is added unless that exact string is already
                            // in the list of backing file base names, and each is prefixed with the
                            // VM's folder taken from config.files.vmPathName.
                            if (journalDiskPaths.isEmpty() || journalDiskPaths.size() < 4) {
                                List<String> journalDiskPathsToAttach = new ArrayList<>();
                                // Example: with journal.vmdk and block.vmdk present and a
                                // vmPathName of [ds1] vm/vm.vmx, the folder is [ds1] vm/, so [ds1]
                                // vm/frame.vmdk and [ds1] vm/index.vmdk are attached.
                                String vmPath = FilenameUtils.getPath((String) replicaVmwareVm.getPropertyByPath("config.files.vmPathName"));
                                if (!journalDiskPaths.contains("journal.vmdk")) {
                                    journalDiskPathsToAttach.add(vmPath + "journal.vmdk");
                                }
                                if (!journalDiskPaths.contains("block.vmdk")) {
                                    journalDiskPathsToAttach.add(vmPath + "block.vmdk");
                                }
                                if (!journalDiskPaths.contains("frame.vmdk")) {
                                    journalDiskPathsToAttach.add(vmPath + "frame.vmdk");
                                }
                                if (!journalDiskPaths.contains("index.vmdk")) {
                                    journalDiskPathsToAttach.add(vmPath + "index.vmdk");
                                }
                                // The attach request carries the replica's host info, so the
                                // client is requested with null.
                                RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
                                AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest()
                                        .setVmwareHypervisorHostInfo(replicaHostInfo)
                                        .setVmMorId(vmMorId)
                                        .setDisksPath(journalDiskPathsToAttach);
                                realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
                                alerter.l7info("vmware.real.time.replication.attach.journal.disks", new Object[]{vmMorId, journalDiskPathsToAttach});
                            }
                        }
                    } catch (Exception e){
                        alerter.error(e);
                    }
                }
            } catch (Exception e){
                alerter.error(e);
            }
        }
    }

    /**
     * Lists the journal recovery points of a replica for a time window and a page, holding an
     * exclusive replica lock for the whole call. The lock is released in finally. Lock failures
     * and every other error are raised as JobServiceException.
     */
    public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(final String journalServiceHost, byte[] preSharedKey, byte[] fingerprint, String replicaVid, Long startTime, Long endTime,
                                         int startCount, int itemCount, int sortOrder) throws JobServiceException {
        RealtimeRecoveryPointResponseDto result = new RealtimeRecoveryPointResponseDto();
        VirtualMachine replicaVm = (VirtualMachine)InventoryUtils.get(gr, replicaVid);
        if (replicaVm == null){
            throw new JobServiceException(Lang.get("service.realtime.replication.replica.vm.is.null"));
        }

        // The lock uses the REAL_TIME_REPLICATION_JOB_RUN reason, so this query and a running job
        // on the same replica exclude each other.
        ReplicaExclusiveLock lock = ReplicaExclusiveLock.createLock(lockService, replicaVm,
                LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN,
                LockOwner.create(Lang.get("service.realtime.replication.replica.exclusive.service.lock")));
        try {
            lock.lock();
        } catch (LockException e) {
            throw new JobServiceException(e.getMessage());
        }

        try {
            final GetJournalRecoveryPointsRequest request = new GetJournalRecoveryPointsRequest();
            VmwareDiscoveryItem sourceDi = replicaVm.getDiscoveryItem();

            VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(sourceDi);
            VmwareService vmService = new VmwareService(sourceHostInfo);

            String vmMorId = replicaVm.getMorId();
            String thumbprint = vmService.getThumbprint();

            // A zero bound means no bound. It is sent as null and echoed back as null. For
            // example, startTime 0 with endTime 1700 gives a window that is open at the start.
            if(startTime == 0)
                startTime = null;
            if(endTime == 0)
                endTime = null;

            // The credentials come from the replica's own discovery item. startCount and itemCount
            // page the result, and sortOrder sets the sort direction.
            request.setHost(sourceDi.getHost()).setPort(sourceDi.getPort())
                            .setUsername(sourceDi.getUsername()).setPassword(sourceDi.getPassword())
                            .setThumbprint(thumbprint).setVmMorId(vmMorId)
                            .setStartTime(startTime).setEndTime(endTime)
                            .setStartCount(startCount).setItemCount(itemCount)
                            .setSortAscending(sortOrder);

            // The session id stored on the replica VM scopes the query.
            request.setSessionId(replicaVm.getRealtimeSessionId());
            RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceHost, 33089, null, replicaVm == null ? null : InventoryTypeService.toVid(replicaVm),
                    preSharedKey, fingerprint);
            GetJournalRecoveryPointResponse response = realtimeReplicationService.getJournalRecoveryPoint(request);

            // A null response raises a plain failure, and an unsuccessful one raises an exception
            // with its API error. Both are wrapped in JobServiceException by the catch below.
            if (response == null){
                throw new Exception(Lang.get("service.realtime.replication.recovery.point.failed"));
            }

            if (!response.isSuccessful()) {
                throw new RealtimeReplicationJobException(response);
            }

            List<JournalRecoveryPoint> rpList = response.getJournalRecoveryPointList();

            // The total count comes from the service, so it can exceed the size of this page.
            result.setRealtimeRecoveryPointDtoList(DtoHelperService.createRealtimeRecoveryPointDtos(rpList));
            result.setTotalCount(response.getTotalCount());
            result.setStartTime(startTime);
            result.setEndTime(endTime);
            result.setReplicaVid(replicaVid);
        } catch (Throwable t) {
            throw new JobServiceException(t);
        } finally {
            // Runs after both success and failure, so the replica is never left locked by this
            // call.
            lock.unlock();
        }
        return result;
    }

    /**
     * Downloads the I/O filter daemon log from every ESX host in each cluster that has an I/O
     * filter, saving the files in the temp folder. A host whose download fails gets a holder with
     * a null file instead of ending the run. On an exception, the files already written are
     * deleted and null is returned.
     */
    public CollectLogResponse collectSourceIOFilterLogs(ProgressListener progressListener){
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        try {
            File tempFolder = storageFolderService.getTempFolder();
            List<IoFilter> ioFilters = gr.getAll(IoFilter.class);
            collectedLogHolder = new ArrayList<>();
            // Hosts are listed per filter's cluster, so a host under two filters is visited once
            // for each.
            for (IoFilter ioFilter : ioFilters){
                Cluster cluster = ioFilter.getCluster();
                List<EsxHost> esxHostList = esxHostService.getByCluster(cluster);
                for (EsxHost esxHost : esxHostList){
                    PreSharedKeyAndFingerprintResponse response = getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(esxHost));
                    collectedLogHolder.add(collect(tempFolder, esxHost.getHostname(), true, progressListener, response.getPreSharedKey(), response.getFingerprint()));
                    // The stop check runs after each host, so the host in progress always finishes
                    // first.
                    if(progressListener != null && progressListener.isStopped()) {
                        doCleanup = true;
                        break;
                    }
                }
            }
            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t) {
            // Marks the files gathered so far for deletion in finally.
            doCleanup = true;
            alerter.error(t.getMessage());
            return null;
        } finally {
            // The cleanup runs only for a stop or an exception. Normal completion keeps the files
            // for the returned response.
            if(doCleanup && collectedLogHolder != null) {
                for(CollectLogResponse.CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }

    /**
     * Same collection for journal service logs, taken from every transporter whose runtime info
     * reports journal service support. Inaccessible transporters are skipped with a warning that
     * names the tenant.
     */
    public CollectLogResponse collectJournalServiceLogs(ProgressListener progressListener){
        List<CollectLogResponse.CollectedFileHolder> collectedLogHolder = null;
        boolean doCleanup = false;
        // The tenant id is read before the try and is used only in the warning text.
        String tid = MultitenancyInfoService.getTenantIdentifier();
        try {
            List<TransporterHost> transporters = gr.getAll(TransporterHost.class);
            transporters = collectTransporterHasJournalService(transporters);
            collectedLogHolder = new ArrayList<>();
            File tempFolder = storageFolderService.getTempFolder();
            for(TransporterHost th : transporters) {
                // Skipped transporters add no holder, so the response lists only the hosts that
                // were contacted.
                if (th.getState().isInaccessible()) {
                    alerter.l7warn("services.support.bundle.inaccessible.transporter.logs", new Object[]{tid, th.getName()});
                } else {
                    collectedLogHolder.add(collect(tempFolder, th.getHost(), false, progressListener, th.getRuntimeInfo().getKeyInBytes(), th.getRuntimeInfo().getFingerprintInBytes()));
                    if(progressListener != null && progressListener.isStopped()) {
                        doCleanup = true;
                        break;
                    }
                }
            }
            return new CollectLogResponse(collectedLogHolder);
        } catch (Exception t) {
            doCleanup = true;
            alerter.error(t.getMessage());
            return null;
        } finally {
            if(doCleanup && collectedLogHolder != null) {
                for(CollectLogResponse.CollectedFileHolder logHolder : collectedLogHolder) {
                    if (logHolder != null && logHolder.getFile() != null) {
                        FileUtils.deleteQuietly(logHolder.getFile());
                    }
                }
            }
        }
    }

    /**
     * Keeps, in their original order, the transporters whose runtime info reports journal service
     * support.
     */
    private List<TransporterHost> collectTransporterHasJournalService(List<TransporterHost> transporters){
        List<TransporterHost> result = new ArrayList<>();
        for(TransporterHost transporterHost : transporters){
            if (transporterHost.getRuntimeInfo().isJournalServiceSupport()){
                result.add(transporterHost);
            }
        }
        return result;
    }

    /**
     * Never throws. Failures are logged and give a holder with the host and a null file.
     */
    private CollectLogResponse.CollectedFileHolder collect(File tempFolder, String host, boolean isSource, ProgressListener progressListener, byte[] preSharedKey, byte[] fingerprint){
        CollectLogResponse.CollectedFileHolder response;
        try {
            File result = callGetLog(tempFolder, host, isSource, progressListener, preSharedKey, fingerprint);
            response = new CollectLogResponse.CollectedFileHolder(host, result);
        } catch (Throwable t) {
            alerter.error(t);
            response = new CollectLogResponse.CollectedFileHolder(host, null);
        }
        return response;
    }

    /**
     * Source hosts are reached on the I/O filter daemon port without a fingerprint, journal
     * transporters on the journal port with one. Returns null without a file when the listener has
     * already stopped, when the response lacks a file name or data, or on any send error.
     */
    private File callGetLog(File tempFolder, String host, boolean isSource, ProgressListener progressListener, byte[] preSharedKey, byte[] fingerprint) throws Exception {
        GetLogRequest getLogRequest = new GetLogRequest();
        getLogRequest.setId(UUID.randomUUID().toString());
        // A null uuid is passed, so these clients carry no VM label.
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(host, isSource ? 33088 : 33089, null, null,
                preSharedKey, isSource ? null : fingerprint);
        try {
            // Checked after the client is built but before sending, so a stopped collection sends
            // nothing.
            if (progressListener != null && progressListener.isStopped()) {
                alerter.warn("Stop listener is called. So don't wait the result from API");
                return null;
            }
            GetLogResponse result = realtimeReplicationService.sendRequest(getLogRequest);

            if (result.getFileName() != null && result.getData() != null){
                // The file name joins the host, the next counter value and the base name of the
                // reported path. For example, host esx1, counter 7 and /var/log/a.log give
                // esx1_7_a.log.
                File result_log = new File(tempFolder, host + "_" + FILE_COUNTER.incrementAndGet() + "_" + FilenameUtils.getName(result.getFileName()));
                try (FileOutputStream fileOutputStream = new FileOutputStream(result_log)){
                    byte[] data = Base64.decodeBase64(result.getData());
                    fileOutputStream.write(data);
                } catch (IOException ex) {
                    alerter.error(ex);
                }
                return result_log;
            } else {
                alerter.error("Result get Log is null of host: " + host);
                return null;
            }

        } catch (Exception ex){
            alerter.error(ex);
            return null;
        }
    }

    /**
     * Stops data capture for the job object's session, then finishes the current journal extent
     * with a reference point and closes the journal. Early exits return FINISH when there is
     * nothing to stop, no journal host or no replica, and FAILED when stopping or reading extents
     * fails. Whatever the outcome, finally clears the job object's custom state and session id and
     * sets the replica's RPO to NO_DATA.
     */
    public RunRealtimeReplicationItem.STATE stopDataCapture(RunJobObjectActionRequest request, TransporterHost journalServiceTransporter) throws Exception {

        JobObject jobObject = null;
        try {
            JobObjectRunContext context = request.getContext();
            jobObject = gr.reattach((JobObject) context.getSourceObject());

            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

            String journalServiceHost = journalServiceTransporter.getHost();

            // A non-null state means the stop ended early and is returned unchanged. Null means
            // capture was stopped and the work continues.
            RunRealtimeReplicationItem.STATE result = stopDataCaptureOnVm(request, plugin, journalServiceHost, journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
            if (result != null) {
                return result;
            }
            // Checked after the stop attempt, so the I/O filter attempts still run when the
            // journal host is empty.
            if (StringUtils.isEmpty(journalServiceHost)) {
                alerter.l7info("service.realtime.replication.stop.data.capture.host.null");
                return RunRealtimeReplicationItem.STATE.FINISH;
            }

            if (StringUtils.isEmpty(jobObject.getTargetVid())) {
                alerter.l7info("service.realtime.replication.stop.data.capture.replica.empty");
                return RunRealtimeReplicationItem.STATE.FINISH;
            }
            // The replica is loaded by its vid and must be a VirtualMachine for the journal steps.
            SourceItem targetVid = (SourceItem) InventoryUtils.getExisting(gr, jobObject.getTargetVid());
            if (!(targetVid instanceof VirtualMachine)) {
                alerter.l7info("service.realtime.replication.stop.data.capture.source.item.error");
                return RunRealtimeReplicationItem.STATE.FINISH;
            }
            JournalExtent latestJournalExtent;
            try {
                GetJournalExtentsResponse responseGetJournalExtents = getJournalExtents((VirtualMachine) targetVid, journalServiceTransporter);
                if (!responseGetJournalExtents.isSuccessful()) {
                    alerter.l7warn("service.realtime.replication.stop.data.capture.journal.extent.failed", responseGetJournalExtents.getErrorMessage());
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }
                List<JournalExtent> journalExtentList = responseGetJournalExtents.getJournalExtentList();
                if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                    alerter.l7warn("service.realtime.replication.stop.data.capture.journal.extent.empty");
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }

                // Reference point snapshots that no extent names are removed before the latest
                // extent is checked.
                removeRedundantSnapshots((VirtualMachine) targetVid, journalExtentList);
                latestJournalExtent = journalExtentList.get(journalExtentList.size() - 1);
                // An extent that already has a reference point returns FINISH without a new
                // snapshot and without closing the journal.
                if (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty()) {
                    return RunRealtimeReplicationItem.STATE.FINISH;
                }
            } catch (Exception e) {
                alerter.warn(e);
                return RunRealtimeReplicationItem.STATE.FAILED;
            }

            // if current open extent does not have refId, create replica snapshot and use it as refId
            String snapshotName = createSnapshotOnReplica(jobObject.getTargetVid(), plugin);

            // Order matters: the snapshot exists before its name is saved as the reference id, and
            // the journal is closed only after the reference point is recorded.
            latestJournalExtent.setRefId(snapshotName);
            saveReferencePointToJournalExtent(plugin, (VirtualMachine) targetVid, journalServiceHost, latestJournalExtent,
                    journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
            doCloseJournal(plugin, (VirtualMachine) targetVid, journalServiceTransporter);
        } finally {
            // Runs on every exit, including the early FINISH and FAILED returns and exceptions. A
            // stopped job object therefore never keeps its session id.
            if (jobObject != null) {
                jobObject.setCustomState(null);
                jobObject.setRealtimeSessionId(null);
                gr.save(jobObject);

                VirtualMachine virtualMachine = InventoryUtils.get(gr, jobObject.getTargetVid());
                if (virtualMachine != null) {
                    // NO_DATA replaces the last measured RPO because capture has stopped.
                    virtualMachine.setRpo(CommonConstants.NO_DATA);
                    gr.save(virtualMachine);
                }
            }
        }
        return RunRealtimeReplicationItem.STATE.FINISH;
    }

    /**
     * Deletes every replica snapshot whose name starts with Reference point and is not a reference
     * id of one of the given extents, walking the whole snapshot tree. With a null list, or
     * extents that all lack a reference id, every such snapshot is removed.
     */
    public void removeRedundantSnapshots(final VirtualMachine replicaVm, final List<JournalExtent> journalExtentList) throws Exception {
        VmwareDiscoveryItem discoveryItem = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                VirtualMachine vm = gr.reattach(replicaVm);
                return (T) gr.reattach(vm.getDiscoveryItem());
            }

        });
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareService service = new VmwareService(hostInfo);
        com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
        VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
        if ((snapTree != null) && (snapTree.length > 0)) {
            // All snapshots in the tree are flattened through getAllSnapshots before matching.
            Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(32);
            getAllSnapshots(snapTree, snapshots);

            // Extents without a reference id are only logged by id and protect no snapshot.
            Set<String> refIdSet = new HashSet<>();
            if (journalExtentList != null) {
                for (JournalExtent journalExtent : journalExtentList) {
                    if (journalExtent.getRefId() != null) {
                        refIdSet.add(journalExtent.getRefId());
                    } else {
                        alerter.l7info("service.realtime.replication.removed.redundant.snapshot", journalExtent.getId());
                    }
                }
            } else {
                alerter.l7info("service.realtime.replication.remove.snapshot.information");
            }

            if (!snapshots.isEmpty()) {
                ArrayList<VirtualMachineSnapshotTree> snapshotList = new ArrayList<VirtualMachineSnapshotTree>(snapshots.values());
                for (VirtualMachineSnapshotTree snapshotTreeItem : snapshotList) {
                    if (snapshotTreeItem.getName().startsWith("Reference point")) {
                        // Example: extents referring to Reference point A keep A, while Reference
                        // point B is removed. Snapshots with other names are never touched.
                        if (refIdSet.isEmpty() || !refIdSet.contains(snapshotTreeItem.getName())) {
                            alerter.l7info("service.realtime.replication.remove.snapshot.service", snapshotTreeItem.getName());
                            Snapshot.remove(snapshotTreeItem.getSnapshot(), service, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the replica's snapshot count under the limit, checked through vSphere on the replica's
     * host.
     */
    public void checkAndRemoveOldestJournalExtentIfNeeded(final JobObject sourceObject, final VirtualMachine replicaVm, TransporterHost journalServiceTransporter) throws Exception {
        VmwareDiscoveryItem discoveryItem = gr.readAndReturn(new ExecuteAndReturnClosure() {

            @SuppressWarnings("unchecked")
            @Override
            public <T> T execute() {
                VirtualMachine vm = gr.reattach(replicaVm);
                return (T) gr.reattach(vm.getDiscoveryItem());
            }

        });
        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareService service = new VmwareService(hostInfo);
        com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
        VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
        if ((snapTree != null) && (snapTree.length > 0)) {
            Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(30);
            getAllSnapshots(snapTree, snapshots);
            int size = snapshots.size();
            // With 30 or more snapshots, the count plus 2 reaches 32. For example, 29 snapshots
            // give 31 and nothing happens, while 30 give 32, raise an EventRtr9 warning and remove
            // one snapshot.
            if ((size + 2) >= 32) {
                BasicEvent event = new EventRtr9(vm.getName());
                alerter.alarmWarning(EventConstants.SOURCE.JOB_EXECUTION, event);
                // The first root snapshot's name is used as the reference id to match, and that
                // snapshot is removed afterwards.
                VirtualMachineSnapshotTree vmSnapshotOldest = snapTree[0];
                ManagedObjectReference snapshotOldest = vmSnapshotOldest.snapshot;
                alerter.l7info("service.realtime.replication.delete.journal.extent", vmSnapshotOldest.getName());
                // The extent is deleted only if its reference id equals that name. The snapshot is
                // removed either way.
                deleteJournalExtent(sourceObject, journalServiceTransporter,
                        true, vmSnapshotOldest.getName());
                alerter.l7info("service.realtime.replication.remove.snapshot", vmSnapshotOldest.getName());
                Snapshot.remove(snapshotOldest, service, null);
            }
        }
    }

    /**
     * Encodes the VM's current vSphere configuration together with the selected disks through
     * RealtimeReplicationUtils, and closes the service instance afterwards.
     */
    public String getEncodedVmConfig(VirtualMachine vm, final String selectedDisks) throws Exception {
        try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, vm)) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(vm.getMorId(), si);
            return RealtimeReplicationUtils.encodeVmConfig(vmwareVm.getConfig(), selectedDisks);
        }
    }

    /**
     * Pings the I/O filter daemon on port 33088 with the key only, with no VM label and no
     * fingerprint.
     */
    public PingResponse pingIoFilterDaemon(String ioFilterHost, byte[] preSharedKey) throws Exception {

        GetRealtimeReplicationServiceRequest getServiceRequestIOFilterDaemon = new GetRealtimeReplicationServiceRequest(ioFilterHost, 33088, null, preSharedKey, null);
        PingRequest pingRequest = new PingRequest();

        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        RealtimeReplicationService realtimeIOFilterService = plugin.getRealtimeReplicationService(getServiceRequestIOFilterDaemon);
        return realtimeIOFilterService.sendRequest(pingRequest);
    }

    /**
     * Pings the journal service on port 33089 with the fingerprint only and no key.
     */
    public PingResponse pingJournalService(String journalServiceHost, byte[] fingerprintInBytes) throws Exception {

        // Both plugin logs of this client go to the job log.
        GetRealtimeReplicationServiceRequest getServiceRequestJournalService = new GetRealtimeReplicationServiceRequest(journalServiceHost, 33089, null, null, fingerprintInBytes);
        PingRequest pingRequest = new PingRequest();

        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
        RealtimeReplicationService realtimeIOFilterService = plugin.getRealtimeReplicationService(getServiceRequestJournalService);
        return realtimeIOFilterService.sendRequest(pingRequest);
    }

    /**
     * For a real-time replication job, queues one task on the task executor for every target
     * transporter in the job's mapping. Each task checks the transporter over SSH and installs the
     * journal service when support is missing, logging any error. Other job types, or a failed
     * read of the mapping, queue nothing.
     */
    public void checkAndInstallJournalService(final Long jobId) {
        List<TransporterMapping> transporterMappingList;
        try {
            transporterMappingList = gr.readAndReturn(new ExecuteAndReturnClosure() {

                @SuppressWarnings("unchecked")
                @Override
                public <T> T execute() {
                    // The job is loaded by id inside a read closure, together with its transporter
                    // mappings.
                    Job job = gr.get(Job.class, jobId);
                    if (Job.TYPE.REAL_TIME_REPLICATION == job.getType()) {
                        JobOptions jobOptions = gr.reattach(job.getJobOptions());
                        return (T) gr.reattach(jobOptions.getTransporterMapping());
                    }
                    return null;
                }

            });
        } catch (Exception e) {
            alerter.error(e);
            return;
        }
        // Null comes from a job that is not a real-time replication job.
        if (transporterMappingList == null) {
            return;
        }

        // wait once after queueing installs when any target transporter lacks journal service support
        boolean sleepOneTime = false;
        // Only target-kind mappings are considered. The support flag read here is the one loaded
        // with the mapping.
        for (TransporterMapping transporterMap : transporterMappingList) {
            if (transporterMap.isTargetKind()) {
                TransporterHost th = transporterMap.getTransporterHost();
                if (!th.getRuntimeInfo().isJournalServiceSupport()) {
                    sleepOneTime = true;
                }
                enqueue("services.transporter.task.install.journal.service.name", factory -> {
                    try {
                        // Checked again when the task runs, so a transporter whose support flag
                        // changed meanwhile is skipped.
                        if (!th.getRuntimeInfo().isJournalServiceSupport()) {
                            CheckJournalStatusResponse checkJournalStatusResponse = isJournalServiceInstalled(th);
                            installNewJournalService(th, checkJournalStatusResponse);
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                });
            }
        }
        // The caller waits once for 5 seconds when any target lacked support at queue time; an
        // interrupt is only logged.
        if (sleepOneTime) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * Installs or reinstalls the journal service on a transporter under an exclusive
     * DEPLOY_JOURNAL_SERVICE lock. Any failure raises EventRtr28 and is rethrown as
     * VmwareTransporterDeploymentServiceException. The lock is released in finally, even when
     * locking itself failed.
     */
    public void installNewJournalService(TransporterHost th, CheckJournalStatusResponse checkJournalStatusResponse) throws VmwareTransporterDeploymentServiceException {
        LockResult lock = null;
        boolean isJournalServiceInstalled = false;
        try {
            // Locking also powers the transporter on. The transporter is reattached after that so
            // its runtime info is current.
            lock = lockExclusively(th, LOCK_OWNER_JOURNALSERVICE_DEPLOY, LockingConstants.LOCK_REASON.DEPLOY_JOURNAL_SERVICE);
            th = gr.reattach(th);

            isJournalServiceInstalled = checkJournalStatusResponse.isExist();
            // A service found installed but stopped, while a version is already recorded, is
            // reported as not installed in the events below.
            if (isJournalServiceInstalled && th.getRuntimeInfo().getJournalServiceVersion() != null && !checkJournalStatusResponse.isRunning()) {
                isJournalServiceInstalled = false;
            }

            // The progress listener passes a null event to setProgress.
            ProgressListener pl = createProgressListenerForInstallJournalService();
            UpgradeVmwareTransporterRequest upgradeRequest = new UpgradeVmwareTransporterRequest().setTransporterHost(th).setProgressListener(pl);
            UpgradeTransporterResponse response = vmwareTransporterDeploymentService.installJournalService(upgradeRequest);
            // Only a SUCCEEDED result leads to the follow-up steps. Any other result is neither
            // raised nor thrown here.
            if (response.getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                BasicEvent event = new EventRtrn4(th, isJournalServiceInstalled);
                alerterTransporter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, event);

                PingResponse pingResponse = pingJournalService(th.getHost(), th.getRuntimeInfo().getFingerprintInBytes());
                // The ping's version is stored even when the ping fails. In that case the support
                // flag keeps its previous value; a successful ping sets it to true.
                th = transporterHostService.updateJournalServiceVersion(th, pingResponse.getVersion(),
                        pingResponse.isSuccessful() ? true : th.getRuntimeInfo().isJournalServiceSupport());
                checkAndSetupJournalScsiControllers(th);
            }
            // The restart runs only when the check found the service stopped and the flag survived
            // the reset above, which means no version was recorded.
            if (isJournalServiceInstalled && !checkJournalStatusResponse.isRunning()) {
                restartJournalService(th);
            }
        } catch (Throwable t) {
            // isJournalServiceInstalled keeps the value it had when the failure happened.
            BasicEvent event = new EventRtr28(th, t, isJournalServiceInstalled);
            alerterTransporter.alarmError(EventConstants.SOURCE.TRANSPORTER, event);
            throw new VmwareTransporterDeploymentServiceException(t);
        } finally {
            // A null lock result is passed through to unlock when the lock was never taken.
            lockService.unlock(lock);
        }
    }

	/**
	 * Queues the closure under the localized task name with the account from
	 * BasicAccountInfo.create().
	 */
	private void enqueue(String taskNameKey, TaskClosure closure) {
		taskExecutorService.queue(Lang.get(taskNameKey), BasicAccountInfo.create(), closure);
	}

    /**
     * Waits until the target transporters are no longer exclusively locked for journal service
     * deployment, the request is stopped, or 15 minutes have passed.
     *
     * @param request The request
     */
    public void waitForTransporterJournalServiceDeployments(final WaitForTransporterDeploymentsRequest request) {
        long slept = 0;

        // Retrieving target transporter mappings
        final List<TransporterMapping> transporterMappingList;
        try {
            transporterMappingList = gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Job job = request.getJob();
                    JobOptions jobOptions = RealtimeReplicationJobService.this.gr.reattach(job.getJobOptions());
                    return (T) RealtimeReplicationJobService.this.gr.reattach(jobOptions.getTransporterMapping());
                }
            });
        } catch (Exception e) {
            alerter.error(e);
            return;
        }

        // Calculating target transporters that need to be watched
        List<Long> transportersThatNeedToWait = new ArrayList<Long>();
        // Every target transporter is watched at first, whether or not a deployment was queued for
        // it.
        for (TransporterMapping transporterMapping : transporterMappingList) {
            if (transporterMapping.isTargetKind()) {
                TransporterHost th = transporterMapping.getTransporterHost();
                transportersThatNeedToWait.add(th.getId()); // Assuming all target TH deployments should be started
            }
        }

        // Looping until stopped or timed out (15 minutes) or all TH deployments are complete
        while (!request.isStopped() && !transportersThatNeedToWait.isEmpty() && slept < CommonConstants.MAX_TRANSPORTER_DEPLOYMENTS_WAIT) {
            try {
                Thread.sleep(10000L); // Sleeping 10 seconds
            } catch (InterruptedException e) {
                alerter.error(e);
            }
            // Only sleep time is counted, so the real wait can exceed the limit by the time spent
            // checking locks.
            slept += 10000L;

            if (request.isStopped()) {
                break;
            }

            // Checking locks of transporters
            List<TransporterHost> transporterHosts = gr.get(TransporterHost.class, transportersThatNeedToWait);
            transportersThatNeedToWait.clear();

            for (TransporterHost th : transporterHosts) {
                LockedStatus lockStatus = lockService.getLockedStatus(th);
                // A shared lock, or an exclusive lock held for another reason, counts as finished.
                if (lockStatus.isExclusive()
                        && lockStatus.getLockReasons() != null
                        && lockStatus.getLockReasons().contains(LockingConstants.LOCK_REASON.DEPLOY_JOURNAL_SERVICE)) {
                    transportersThatNeedToWait.add(th.getId()); // Not all deployments are complete
                }
            }
        }
    }

    /**
     * Returns the I/O filter daemon transporters whose ESX host belongs to the same discovery item
     * as di. A null di gives an empty list. Any failure is wrapped in
     * TransporterHostServiceException.
     */
    public List<TransporterHost> getVmwareIoFilterDaemonTransporters(VmwareDiscoveryItem di) throws TransporterHostServiceException {
        List<TransporterHost> result = new ArrayList<>();
        try {
            // Only transporters with daemon info are loaded; each one is then compared in turn.
            Filter filter = Filter.create(
                    FilterCriterion.create("vmwareIoFilterDaemonInfo", FilterCriterion.TYPE.NOT_NULL));
            List<TransporterHost> transporterHosts = gr.getList(TransporterHost.class, filter).getList();
            for (TransporterHost ioFilterDaemonHost : transporterHosts) {
                // Matching by the discovery item of the ESX host the daemon is installed on
                VmwareDiscoveryItem diIoFilterDaemon = gr.readAndReturn(new ExecuteAndReturnClosure() {
                    @Override
                    public <T> T execute() {
                        EsxHost esxHost = RealtimeReplicationJobService.this.gr.reattach(ioFilterDaemonHost.getVmwareIoFilterDaemonInfo().getEsxHost());
                        return (T)RealtimeReplicationJobService.this.gr.reattach(esxHost.getDiscoveryItem());
                    }
                });
                // Discovery items are matched by id, not by object identity.
                if (di != null && diIoFilterDaemon != null && di.getId().equals(diIoFilterDaemon.getId())) {
                    result.add(ioFilterDaemonHost);
                }
            }
            return result;
        } catch (Throwable t) {
            throw new TransporterHostServiceException(t);
        }
    }

    /**
     * Locks the I/O filter daemon transporter of the source VM's host and assigns to it
     * a non-job load equal to the number of disks of the source VM.
     *
     * @param sourceObject       jobObject to run
     * @return Selected I/O filter daemon transporter with the allocated load
     * @throws Exception in case of failure
     */
    public SelectAndLockTransportersIoFilterResponse assignTransporterLoadNonJob(JobObject sourceObject) throws Exception {
        // The source VM is loaded by vid, and its current ESX host selects the daemon transporter.
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());

        // The transporter lookup returns the daemon registered for that ESX host.
        TransporterHost ioFilterDaemonTransporter = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(sourceVm.getHost());

        // LOCK transporters needed exclusively
        LockOwner lockOwner = LockOwner.create(Lang.get("service.realtime.replication.transporter.iofilter.daemon.lock.job.run"));
        // The lock uses the REAL_TIME_REPLICATION_JOB_RUN reason under an owner named for daemon
        // job runs.
        LockTransporterForProcessingRequest targetRequest = new LockTransporterForProcessingRequest(ioFilterDaemonTransporter, lockOwner, LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN, false, true, false);
        LockContainer lockContainer = transporterService.lockTransporterForProcessing(targetRequest);
        // When the lock is refused, the message names the blocking owner if one is known
        // (reason2); otherwise it has no name (reason1).
        if (!lockContainer.areAllGranted()) {
            BlockingLockInfo blockingLockInfo = lockContainer.getFirstBlockingLockInfo();
            boolean hasNoBlockingOwner = blockingLockInfo == null || blockingLockInfo.getLockOwner() == null;
            String key = hasNoBlockingOwner ? "services.jobrunner.jo.action.lock.reason1" : "services.jobrunner.jo.action.lock.reason2";
            String reason = Lang.get(key, hasNoBlockingOwner ? null : blockingLockInfo.getLockOwner().getName());
            alerter.error(reason);
            throw new TransporterSelectionException(reason);
        }
        ioFilterDaemonTransporter = gr.reattach(ioFilterDaemonTransporter);

        // The requested load is the number of disks of the source VM
        Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
        // Every VirtualDisk device of the source VM counts once. For example, a VM with three
        // disks requests a GENERIC_TASK load of 3.
        int diskCount = 0;
        try (CloseableServiceInstance si = VmwareUtils.createServiceInstance(gr, sourceVm);) {
            com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(sourceVm.getMorId(), si);
            for (VirtualDevice replicaDevice : vmwareVm.getConfig().getHardware().getDevice()) {
                if (replicaDevice instanceof VirtualDisk) {
                    diskCount++;
                }
            }
        }
        // The load map has a single entry, keyed by the daemon transporter's id.
        mapLoad.put(ioFilterDaemonTransporter.getId(),
                new LoadDetailsRequestHolder(
                        CollectionUtils.map(
                                TransporterHost.LOAD_TYPE.GENERIC_TASK, diskCount)
                )
        );


        // Allocating load
        StopListener transportLoadStopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return false;
            }
        };

        // The job and source object names label the load request, and the source object's id is
        // attached to it.
        Job job = gr.reattach(sourceObject.getJob());
        AssignTransporterNonJobLoadRequest loadRequest =
                new AssignTransporterNonJobLoadRequest(
                        mapLoad,
                        TRANSPORTER_LOAD_TIMEOUT,
                        transportLoadStopListener,
                        new RequestDescription(
                                Lang.get(
                                        "service.realtime.replication.transporter.iofilter.daemon.load.title",
                                        job.getName(),
                                        sourceObject.getName()),
                                sourceObject
                                        .getId()
                        ),
                        false
                );

        // The load is assigned while the transporter lock is still held.
        AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterNonJobLoad(loadRequest);

        // A timeout gets its own "load full" message. Any other result that is not SATISFIED is
        // reported with the result value. The caller gets no container then, so the lock is
        // released here.
        if (loadResponse.getResult() == AssignTransporterLoadResponse.RESULT.TIMED_OUT) {
            String message = Lang.get("service.realtime.replication.transporter.iofilter.daemon.load.full");
            transporterService.unlock(lockContainer);
            throw new TransporterSelectionException(message);
        }

        // A result other than SATISFIED releases the lock and throws, with the result value in the
        // message.
        if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
            String message = Lang.get("service.realtime.replication.transporter.iofilter.daemon.load.not.satisfied", loadResponse.getResult());
            transporterService.unlock(lockContainer);
            throw new TransporterSelectionException(message);
        }

        // The chosen transporter is logged in its plugin form.
        alerter.l7info(
                "service.realtime.replication.transporter.iofilter.daemon.result",
                new Object[] {
                        job.getName(),
                        PluginDtoHelperService.toPluginType(ioFilterDaemonTransporter).toString()
                }
        );

        // On success the lock container is returned to the caller, who then owns the transporter
        // lock and must release it.
        return SelectAndLockTransportersIoFilterResponse.success(
                ioFilterDaemonTransporter,
                null,
                loadResponse.getAllocatedLoad(),
                loadResponse.getRequestId(),
                lockContainer
        );
    }

    /**
     * Takes an exclusive lock on the transporter, asserts that it was granted, and powers the
     * transporter on.
     */
    protected LockResult lockExclusively(TransporterHost th, LockOwner owner, LockingConstants.LOCK_REASON lockReason) throws LockServiceException, TransporterServiceException {
        LockResult lockResult = null;
        try {
            lockResult = lockService.lock(LockRequest.exclusive(th, owner, true, lockReason));
            LockUtils.assertLocked(lockResult);
            // A power-on failure is also caught below, so the lock is released before the
            // exception is rethrown.
            manageTransporterPowerOperation.powerOn(th);
            return lockResult;
        } catch (Throwable t) {
            // lockResult may contain valid locks in case of concurrency,
            // so the locks granted for this owner are released before rethrowing.
            lockService.unlock(lockResult);
            throw t;
        }
    }

    /**
     * Builds a listener that forwards each progress value to setProgress without an event. Errors
     * from it are logged.
     */
    private ProgressListener createProgressListenerForInstallJournalService() {
        return ProgressListener.create(progress -> {
            try {
                setProgress(null, progress);
            } catch (Exception e) {
                alerter.error(e);
            }
        });
    }

    /**
     * Updates progress only when an event is given.
     */
    private void setProgress(Event event, int progress) throws EventServiceException {
        if (event != null) {
            eventService.updateProgressAndDescription(event, progress, null);
        }
    }

    /**
     * Depth-first walk of the snapshot tree into a map keyed by creation time in milliseconds.
     */
    private void getAllSnapshots(VirtualMachineSnapshotTree[] snapTree, Map<Long, VirtualMachineSnapshotTree> snapshots) {
        // Collects the snapshot tree recursively, keyed by creation time
        for (VirtualMachineSnapshotTree node : snapTree) {
            // A node whose creation time is already in the map is skipped along with its children.
            // Two snapshots created in the same millisecond therefore count once.
            long timeInMillis = node.getCreateTime().getTimeInMillis();
            if (!snapshots.containsKey(timeInMillis)) {
                snapshots.put(timeInMillis, node);
                VirtualMachineSnapshotTree[] childTree = node.getChildSnapshotList();
                if (childTree != null) {
                    getAllSnapshots(childTree, snapshots);
                }
            }
        }
    }

    /**
     * Sends the stop-data-capture command for the session in up to three attempts. The first goes
     * to the source host's I/O filter daemon, the second goes there again with the request's
     * boolean flag set to true, and the third goes to the journal service. Returns null once any
     * attempt succeeds, FAILED if all three fail, and FINISH when there is no I/O filter host or
     * no session.
     */
    private RunRealtimeReplicationItem.STATE stopDataCaptureOnVm(final RunJobObjectActionRequest request,
                                                                 final VmwarePlugin plugin,
                                                                 final String journalServiceHost,
                                                                 final byte[] thKey,
                                                                 final byte[] fingerprint) throws Exception {

        final JobObjectRunContext context = request.getContext();
        final JobObject jobObject = gr.reattach((JobObject) context.getSourceObject());
        final VirtualMachine virtualMachine = InventoryUtils.getExisting(gr, jobObject.getSourceVid());

        // The stop action is performed on the host running the IO filter of the VM
        String sourceHost = getIoFilterHost(virtualMachine);
        // An empty host means the daemon cannot be reached. It is treated as nothing to stop
        // rather than as a failure.
        if (StringUtils.isEmpty(sourceHost)) {
            alerter.l7info("service.realtime.replication.rtr.job.stop.failed.io.filter.host.empty");
            return RunRealtimeReplicationItem.STATE.FINISH;
        }

        // A null session means capture was never started or has already been cleared.
        final String sessionId = jobObject.getRealtimeSessionId();
        if (sessionId == null) {
            alerter.l7info("service.realtime.replication.rtr.job.stop.failed.session.null");
            return RunRealtimeReplicationItem.STATE.FINISH;
        }

        // The detector refreshes the source VM and serializes its calls on this service instance.
        RealtimeReplicationService.HostDetector hostDetector = getHostDetector(request, jobObject, virtualMachine);

        // The stop action uses the current key pair of the host's transporter because the pair
        // could have changed since the last run
        PreSharedKeyAndFingerprintResponse keyResponse = getPreSharedKeyAndFingerprintOfTransporter(
                gr.reattach(
                        virtualMachine.getHost()
                )
        );

        // Protocol: sending stop command to I/O filter service
        GetRealtimeReplicationServiceRequest getServiceRequest =
                new GetRealtimeReplicationServiceRequest(sourceHost, 33088, keyResponse.getPreSharedKey(), hostDetector, jobObject.getTargetVid(), null);

        // The first attempt uses the daemon key with the flag set to false.
        RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);
        alerter.l7info("service.realtime.replication.rtr.job.stop.prepare.send.io.filter", sourceHost);

        // Stop Data Capture
        StopDataCaptureRequest stopRequest = new StopDataCaptureRequest(sessionId, false, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
        // Every attempt builds its security token from the journal transporter's key and the
        // STOP_DATA_CAPTURE command value.
        StopDataCaptureResponse stopDataCaptureResponse = realtimeReplicationService.sendRequest(stopRequest);
        if (!stopDataCaptureResponse.isSuccessful()) {
            // The second attempt builds a fresh client before sending.
            stopRequest = new StopDataCaptureRequest(sessionId, true, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
            getServiceRequest = new GetRealtimeReplicationServiceRequest(sourceHost, 33088, keyResponse.getPreSharedKey(), hostDetector, jobObject.getTargetVid(), null);
            realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);
            stopDataCaptureResponse = realtimeReplicationService.sendRequest(stopRequest);
            if (!stopDataCaptureResponse.isSuccessful()) {
                // The third attempt uses the journal service's key and fingerprint and no host
                // detector.
                getServiceRequest = new GetRealtimeReplicationServiceRequest(journalServiceHost, 33089, jobObject.getTargetVid(), thKey, fingerprint);
                realtimeReplicationService = plugin.getRealtimeReplicationService(getServiceRequest);
                alerter.l7info("service.realtime.replication.rtr.job.stop.prepare.send.journal.service", journalServiceHost);
                stopRequest = new StopDataCaptureRequest(sessionId, false, RealtimeReplicationUtils.createSecurityToken(thKey, Constants.COMMAND.STOP_DATA_CAPTURE.getValue()));
                stopDataCaptureResponse = realtimeReplicationService.sendRequest(stopRequest);
                // Only failure of all three attempts returns FAILED.
                if (!stopDataCaptureResponse.isSuccessful()) {
                    return RunRealtimeReplicationItem.STATE.FAILED;
                }
            }
        }

        return null;
    }

    /**
     * Builds the detector that refreshes the source VM, reporting progress to the run's listener,
     * and returns its current host info. Errors give null.
     */
    private RealtimeReplicationService.HostDetector getHostDetector(final RunJobObjectActionRequest request,
                                                                    final JobObject jobObject,
                                                                    final VirtualMachine virtualMachine) {
        RealtimeReplicationService.HostDetector hostDetector = () -> {
            // The lock is the enclosing service bean, so refreshes from every job run wait for
            // each other.
            synchronized (this) {
                List<VirtualMachine> virtualMachines = Arrays.asList(virtualMachine);
                try {
                    vmwareDiscoveryService.refresh(virtualMachines, request.getJobObjectRunListener().getProgressListener());
                    VirtualMachine refreshedSourceItem = InventoryUtils.getExisting(gr, jobObject.getSourceVid());
                    return getRealtimeReplicationHostInfo(refreshedSourceItem);
                } catch (Exception e) {
                    alerter.error(e);
                    return null;
                }
            }
        };
        return hostDetector;
    }


    /**
     * Checks the journal service on the transporter VM over SSH. Returns not installed when the
     * transporter has no VM, is reached through a proxy transporter, or anything fails. The
     * connection is closed in finally.
     */
    public CheckJournalStatusResponse isJournalServiceInstalled(TransporterHost transporterHost) {
        Connection connection = null;

        try {
            VmwareDeploymentInfo deploymentInfo = transporterHost.getVmwareDeploymentInfo();
            // A missing deployment info throws here and is caught below as not installed.
            if (deploymentInfo.getVm() == null ) {
                return new CheckJournalStatusResponse(false, false);
            }
            // Transporters reached through a proxy transporter are not checked and report not
            // installed.
            TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, deploymentInfo.getVm());
            if (proxyTransporter != null) {
                return new CheckJournalStatusResponse(false, false);
            }
            // connect to transporter VM
            String host = transporterHost.getHost();
            EndpointInfo endpointInfo = new EndpointInfo().setHostname(host)
                    .setPort(deploymentInfo.getSshPort() == null ? CommonConstants.DEFAULT_VA_SSH_PORT :
                            deploymentInfo.getSshPort())
                    .setCredentials(new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()))
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setOs(PackageDeploymentService.OS.LINUX);
            // The connection targets an Ubuntu console on the deployment's SSH port, or the
            // default port when none is stored.
            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU, endpointInfo.getCredentials());
            // One connection try, so an unreachable transporter fails quickly and reports not
            // installed.
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            //--------------- check journal service -----------------------
            ExecuteResponse journalService = ssh.execCmd(builder.reset().build("systemctl status nkv-journalsvc"));
            // A zero exit status means the unit is active, so the result is exists and running.
            // Exit codes other than 3 fall through to not installed.
            if (journalService.isSuccess()) {
                alerter.l7info("service.realtime.replication.check.transporter.have.journal.service",
                        transporterHost.getName(), host, deploymentInfo.getSshPort());
                return new CheckJournalStatusResponse(true, true);
            } else if (journalService.isFailure() && journalService.getExitCode() == 3) { // exit code = 3: journalService stopped
                alerter.l7info("service.realtime.replication.check.transporter.have.js.but.stopped",
                        transporterHost.getName(), host, deploymentInfo.getSshPort());
                return new CheckJournalStatusResponse(true, false);
            }
            alerter.l7info("service.realtime.replication.check.transporter.not.have.js",
                    transporterHost.getName(), host, deploymentInfo.getSshPort());

            // The result is exists false and running false.
            return new CheckJournalStatusResponse(false, false);

        } catch (Throwable t) {
            alerter.error(t);
            return new CheckJournalStatusResponse(false, false);
        } finally {
            // Close errors are logged and never replace the result.
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Restarts the journal service over SSH with the same connection setup as the check above. The
     * outcome is only logged. Nothing is done for a transporter without a VM or behind a proxy.
     */
    private void restartJournalService(TransporterHost transporterHost) {
        Connection connection = null;

        try {
            VmwareDeploymentInfo deploymentInfo = transporterHost.getVmwareDeploymentInfo();
            if (deploymentInfo.getVm() == null ) {
                return;
            }
            TransporterHost proxyTransporter = VmwareUtils.getProxyTransporter(gr, deploymentInfo.getVm());
            if (proxyTransporter != null) {
                return;
            }
            // connect to transporter VM
            String host = transporterHost.getHost();
            EndpointInfo endpointInfo = new EndpointInfo().setHostname(host)
                    .setPort(deploymentInfo.getSshPort() == null ? CommonConstants.DEFAULT_VA_SSH_PORT :
                            deploymentInfo.getSshPort())
                    .setCredentials(new UsernamePasswordCredentials(deploymentInfo.getUsername(), deploymentInfo.getPassword()))
                    .setEndpointType(PackageDeploymentService.ENDPOINT_TYPE.SSH)
                    .setOs(PackageDeploymentService.OS.LINUX);
            SshConnectionInfo connectionInfo = new SshConnectionInfo(endpointInfo.getHostname(), endpointInfo.getPort(),
                    SshConnectionInfo.TARGET_OS.UBUNTU, endpointInfo.getCredentials());
            connectionInfo.setRetryCount(1);
            ConnectRequest connectRequest = new ConnectRequest(connectionInfo);
            RemoteConsoleCommunicationService ssh = new SshCommunicationServiceImpl(alerter.getLogger(), alerterDump.getLogger());
            connection = ssh.connectToSsh(connectRequest);
            ExecuteRequest.Builder builder = new ExecuteRequest.Builder().setConnection(connection);
            ssh.configureBuilder(connectionInfo, builder);

            //--------------- restart journal service -----------------------
            ExecuteResponse restartJS = ssh.execCmd(builder.reset().build("service nkv-journalsvc restart"));
            // A failed restart is logged at info level.
            if (restartJS.isSuccess()) {
                alerter.l7info("service.realtime.replication.restart.js.success", transporterHost.getName(), host, deploymentInfo.getSshPort());
            } else {
                alerter.l7info("service.realtime.replication.restart.js.failed", transporterHost.getName(), host, deploymentInfo.getSshPort());
            }

        } catch (Throwable t) {
            alerter.error(t);
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
    }

    /**
     * Returns the key and fingerprint of the I/O filter daemon transporter registered for the ESX
     * host. Both are null when there is no such transporter or it has no runtime info, and callers
     * pass them on unchanged.
     */
    public PreSharedKeyAndFingerprintResponse getPreSharedKeyAndFingerprintOfTransporter(EsxHost esxHost) throws Exception {
        TransporterHost transporterHost = vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporter(esxHost);

        byte[] masterPassword = transporterHost != null && transporterHost.getRuntimeInfo() != null
                ? transporterHost.getRuntimeInfo().getKeyInBytes() : null;

        byte[] fingerprint = transporterHost != null && transporterHost.getRuntimeInfo() != null
                ? transporterHost.getRuntimeInfo().getFingerprintInBytes() : null;

        return new PreSharedKeyAndFingerprintResponse(masterPassword, fingerprint);
    }

    /**
     * Stops the recovery session stored on the job object, using the journal service's cleanup
     * send path.
     */
    public void handleStopRecover(JobObject jobObject, TransporterHost journalServiceTransporter) throws Exception {
        String realtimeRecoverSessionId = jobObject.getRealtimeSessionId();
        // Without a session there is nothing to stop and nothing is sent.
        if (realtimeRecoverSessionId == null || realtimeRecoverSessionId.isEmpty()) {
            return;
        }

        StopRecoveryRequest requestStopRecover = new StopRecoveryRequest().setRecoverySessionId(realtimeRecoverSessionId);
        requestStopRecover.setId(UUID.randomUUID().toString());
        byte[] preSharedKey = journalServiceTransporter.getRuntimeInfo().getKeyInBytes();
        RealtimeReplicationService realtimeReplicationService = getRealtimeReplicationService(journalServiceTransporter.getHost(),
                33089,
                null, jobObject.getTargetVid(), preSharedKey,
                journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());

        // The request gets a fresh UUID id and goes through sendRequestToCleanup rather than
        // sendRequest.
        StopRecoveryResponse stopRecoveryResponse = realtimeReplicationService.sendRequestToCleanup(requestStopRecover);

        // Only on success is the session id cleared and saved, and the replica's journal closed.
        // An unsuccessful response changes nothing.
        if (stopRecoveryResponse.isSuccessful()) {
            jobObject.setRealtimeSessionId(null);
            gr.save(jobObject);
            alerter.l7info("service.realtime.replication.stop.recovery.success", realtimeRecoverSessionId);
            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
            VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
            SourceItem replicaVm = InventoryUtils.getExisting(gr, jobObject.getTargetVid());
            doCloseJournal(plugin, (VirtualMachine) replicaVm, journalServiceTransporter);
        }
    }

    /**
     * Removes every replica snapshot and every replica savepoint whose name or uuid starts with
     * Recovery point.
     */
    public void cleanupRecoveryPoint(RunJobObjectActionRequest runJobObjectActionRequest) throws Exception {
        JobObjectRunContext context = runJobObjectActionRequest.getContext();
        SourceObject sourceObject = gr.reattach(context.getSourceObject());
        String targetVid = sourceObject.getTargetVid();
        VirtualMachine replicaVm = InventoryUtils.getExisting(gr, targetVid);
        final VirtualMachine finalReplicaVm = replicaVm;
        // The replica's discovery item is read inside a closure to reach its vSphere host.
        VmwareDiscoveryItem discoveryItem = (VmwareDiscoveryItem) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine vm = gr.reattach(finalReplicaVm);
                return (T) gr.reattach(vm.getDiscoveryItem());
            }
        });

        VmwareHypervisorHostInfo hostInfo = vmwarePluginDtoHelperService.toPluginType(discoveryItem);
        VmwareService service = new VmwareService(hostInfo);
        com.vmware.vim25.mo.VirtualMachine vm = Vm.newObject(replicaVm.getMorId(), service);
        // A replica without snapshots skips straight to the savepoint step.
        VirtualMachineSnapshotTree[] snapTree = vm.getSnapshot() != null ? vm.getSnapshot().getRootSnapshotList() : null;
        if (snapTree != null && snapTree.length > 0) {
            Map<Long, VirtualMachineSnapshotTree> snapshots = new HashMap<>(32);
            getAllSnapshots(snapTree, snapshots);
            if (!snapshots.isEmpty()) {
                ArrayList<VirtualMachineSnapshotTree> snapshotList = new ArrayList<>(snapshots.values());
                for (VirtualMachineSnapshotTree snapshotTreeItem : snapshotList) {
                    // Only the Recovery point prefix is matched. Reference point snapshots are
                    // left alone.
                    if (snapshotTreeItem.getName().startsWith("Recovery point")) {
                        alerter.l7info("service.realtime.replication.remove.snapshot.service", snapshotTreeItem.getName());
                        Snapshot.remove(snapshotTreeItem.getSnapshot(), service, null);
                    }
                }
            }
        }
        // Savepoints are read from the replica inside a separate closure.
        List<Savepoint> savepoints = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine vm = gr.reattach(finalReplicaVm);
                return (T) gr.reattach(vm.getSavepoints());
            }
        });
        List<String> spToRemove = new ArrayList<>();
        for (Savepoint savepoint : savepoints) {
            // Savepoints are matched by uuid against the same Recovery point prefix.
            if (savepoint.getUuid().startsWith("Recovery point")) {
                spToRemove.add(savepoint.getUuid());
            }
        }
        // The removal request is sent with the REAL_TIME_REPLICATION_CLEAN_UP action, even when
        // the uuid list is empty.
        if (targetVid != null) {
            RemoveSavepointRequest removeSavepointRequest = new RemoveSavepointRequest(BackupObject.REMOVE_ACTION.REAL_TIME_REPLICATION_CLEAN_UP)
                    .setTargetObjectVid(targetVid)
                    .setSavePointUuid(spToRemove);
            savepointService.removeSavepoint(removeSavepointRequest);
        }
    }

    /**
     * Pings the source host's I/O filter daemon. Returns the source VM when the daemon answers
     * with a supported version, or null after raising one alarm.
     */
    public VirtualMachine checkIoFilter(SourceObject sourceObject, SourceObjectInfo sourceObjectInfo) throws Exception {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
        VmwarePlugin plugin = (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);

        // ---------- Ping the Server of IO Filter Daemon ------------------------------------------------------------
        PingRequest pingRequest = new PingRequest();
        // The daemon host comes from the source VM's ESX host.
        VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        String ioFilterHost = getIoFilterHost(sourceVm);
        alerter.l7info("service.realtime.replication.check.iofilter", ioFilterHost);
        //-----------------------------get pre shared key of the IO filter daemon transporter ---------------------
        EsxHost esxHost = gr.reattach(sourceVm.getHost());
        PreSharedKeyAndFingerprintResponse keyResponse = getPreSharedKeyAndFingerprintOfTransporter(esxHost);

        // The five-argument request has no VM label and no fingerprint.
        GetRealtimeReplicationServiceRequest getIoFilterDaemonServiceRequest = new GetRealtimeReplicationServiceRequest(ioFilterHost,
                33088, null, keyResponse.getPreSharedKey(), null);

        RealtimeReplicationService realtimeIoFilterDaemonService = plugin.getRealtimeReplicationService(getIoFilterDaemonServiceRequest);

        PingResponse pingIoFilterDaemonResponse = realtimeIoFilterDaemonService.sendRequest(pingRequest);
        // An unsuccessful ping with no specific error, or an unlisted one, falls through to the
        // general EventRtr18 alarm.
        if (!pingIoFilterDaemonResponse.isSuccessful()) {
            Constants.ERROR apiError = pingIoFilterDaemonResponse.getError();
            if (apiError != null) {
                switch (apiError) {
                    // An expired or changed certificate raises EventRtr29, naming the ESX host.
                    case CERTIFICATE_EXPIRED:
                    case CERTIFICATE_CHANGED: {
                        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(
                                EventConstants.ACTIVITY.REAL_TIME_REPLICATION, sourceVm.getHvType(), sourceObject.getSourceVid());
                        alerter.l7error("vmware.event.real.time.replication.rtr29.text", esxHost.getName());
                        BasicEvent event = new EventRtr29(sourceObject.getJob(), sourceVm, jobTypeDescriptor, esxHost);
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                        return null;
                    }
                    // An authentication failure raises EventRtr30.
                    case AUTHENTICATION_FAILED: {
                        JobTypeDescriptor jobTypeDescriptor = eventRenderingService.describe(
                                EventConstants.ACTIVITY.REAL_TIME_REPLICATION, sourceVm.getHvType(), sourceObject.getSourceVid());
                        BasicEvent event = new EventRtr30(sourceObject.getJob(), sourceVm, jobTypeDescriptor);
                        alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
                        return null;
                    }
                    default:
                        break;
                }
            }
            //-----------------------------------------------------------------------------
            // Error ping to server of IO Filter.
            // Check Error connection Service
            //-----------------------------------------------------------------------------
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventRtr18(sourceObjectInfo.getName()));
            return null;
        } else if (!RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.contains(pingIoFilterDaemonResponse.getVersion())) {
            //-----------------------------------------------------------------------------------------
            // Ping Error. Current Version of iofilter not meet with expect version.
            //-----------------------------------------------------------------------------------------
            alerter.l7error("vmware.event.real.time.replication.rtr24.text", RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0));
            // Raised when the daemon's version is not in VERSION_IO_FILTER_DAEMON_INSTALLER; the
            // log text shows the list's first entry as the expected version.
            BasicEvent event = new EventRtr24(sourceObject.getJob());
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, event);
            return null;
        }
        return sourceVm;
    }

    /**
     * Checks an I/O filter daemon transporter and reports a discovery result. Daemons flagged as
     * lacking SSL count as OK without a ping. Any unexpected error gives OTHER.
     */
    public DiscoverPhysicalTransporterResponse discoverVmwareIoFilterDaemon(ProgressListener pl, TransporterHost th, boolean isIoFilterNotSupportSSL) {
        DiscoverPhysicalTransporterResponse response = new DiscoverPhysicalTransporterResponse();
        try {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.start", th.getHost(), th.getPort());
            // Progress is reported at 40 before any remote call.
            pl.report(40);

            // Old IO filter daemon versions don't support SSL, so the ping is skipped
            if (isIoFilterNotSupportSSL) {
                alerter.l7warn("vmware.real.time.replication.iofilter.version.old.that.not.support.ssl", th.getRuntimeInfo().getVersion());
                response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OK);
                return response;
            }
            // A transporter without runtime info starts with a null key.
            byte[] preSharedKey = th.getRuntimeInfo() == null ? null : th.getRuntimeInfo().getKeyInBytes();
            try {
                String masterPasswordIoFilter = vmwareIoFilterDaemonTransporterService.getMasterPasswordIoFilterFromVcenter(gr.reattach(gr.reattach(th.getVmwareIoFilterDaemonInfo()).getEsxHost()));
                String uuidIoFilter = vmwareIoFilterDaemonTransporterService.getUuidIoFilter(gr.reattach(gr.reattach(th.getVmwareIoFilterDaemonInfo()).getEsxHost()));
                // The key is recomputed from the daemon UUID and the master password read through
                // vCenter for the daemon's ESX host.
                byte[] preSharedKeyNew = EncryptionUtils.generatePresharedKey(uuidIoFilter, masterPasswordIoFilter);
                // Keys are compared by hex form. A differing key is stored and used for the ping;
                // a failure to recompute it keeps the stored key.
                if (!(DeployUtils.encodeHex(preSharedKeyNew).equals(DeployUtils.encodeHex(preSharedKey)))) {
                    alerter.l7info("service.realtime.replication.transporter.iofilter.daemon.update.presharedKey",
                            th.getHost(), "****");
                    transporterHostService.updateKey(th, DeployUtils.encodeHex(preSharedKeyNew));
                    preSharedKey = preSharedKeyNew;
                }
            } catch (Exception ex) {
                alerter.error(ex);
            }
            // The ping uses the key chosen above on port 33088.
            PingResponse pingIoFilterResponse = pingIoFilterDaemon(th.getHost(), preSharedKey);
            if (!pingIoFilterResponse.isSuccessful()) {
                Constants.ERROR apiError = pingIoFilterResponse.getError();
                // Example: CONNECTION_ERROR is reported as CONNECTION_REFUSED, and
                // AUTHENTICATION_FAILED as a changed pre-shared key.
                switch (apiError) {
                    case CONNECTION_TIMEOUT:
                    case NO_RESPONSE:
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.NO_RESPONSE);
                        break;
                    case CONNECTION_REFUSED:
                    case CONNECTION_ERROR:
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.CONNECTION_REFUSED);
                        break;
                    case CERTIFICATE_EXPIRED:
                    case CERTIFICATE_CHANGED:
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.IO_FILTER_CERTIFICATE_EXPIRED_CHANGED);
                        break;
                    case AUTHENTICATION_FAILED:
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.IO_FILTER_PRE_SHARED_KEY_CHANGED);
                        break;
                    default:
                        response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OTHER);
                        break;
                }
            } else {
                // OK is set before comparing version and fingerprint, so the update below does not
                // change the result.
                response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OK);
                String versionIoFilter = getVersionIoFilter(th, pingIoFilterResponse);
                String fingerprint = getFingerprintIoFilter(th, pingIoFilterResponse);

                // Stored data is written only when the ping reports a version or fingerprint that
                // differs from the stored one.
                boolean versionMismatch = isVersionMismatch(th, versionIoFilter);
                boolean fingerprintMismatch = isFingerprintMismatch(th, fingerprint);

                if (versionMismatch || fingerprintMismatch) {
                    updateTransporterHost(th, versionIoFilter, fingerprint, pingIoFilterResponse);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
            response.setResult(TransporterDiscoveryService.DISCOVER_RESULT.OTHER);
        }
        return response;
    }

    /**
     * Drops everything from the first hyphen and compares the rest with 11.1.0. Returns true when
     * the version is at least 11.1.0. Example: 11.0.5-20 gives 11.0.5, where 0 < 1 at the second
     * part returns false; 11.1.0-3 is equal and returns true; 12.0.0 returns true.
     */
    public boolean isIoFilterVersionLessThanConstantVersion(String fullVersion) {
        String extractedVersion = fullVersion.split("-")[0];
        return compareExtractedVersionWithConstant(extractedVersion);
    }

    /**
     * Compares part by part as integers. A part larger than the reference returns true and a
     * smaller one returns false.
     */
    private static boolean compareExtractedVersionWithConstant(String extractedVersion) {
        String[] extractedParts = extractedVersion.split("\\.");
        String[] constantParts = "11.1.0".split("\\.");

        // Only the three parts of the reference are compared. Equal parts move on to the next, and
        // three equal parts return true.
        for (int i = 0; i < constantParts.length; i++) {
            int extractedPart = Integer.parseInt(extractedParts[i]);
            int constantPart = Integer.parseInt(constantParts[i]);

            if (extractedPart < constantPart) {
                return false;
            } else if (extractedPart > constantPart) {
                return true;
            }
        }
        return true;
    }

    /**
     * Prefers the ping's full version when it differs from the stored one or nothing is stored. A
     * ping without a full version keeps the stored value.
     */
    private String getVersionIoFilter(TransporterHost th, PingResponse pingIoFilterResponse) {
        String version = th.getRuntimeInfo().getVersion();
        if ((version != null && pingIoFilterResponse.getFullVersion() != null && !Objects.equals(version, pingIoFilterResponse.getFullVersion())
                || (version == null) && (pingIoFilterResponse.getFullVersion() != null))) {
            return pingIoFilterResponse.getFullVersion();
        }
        return version;
    }

    /**
     * Returns the ping's fingerprint when it differs from the stored one or nothing is stored. A
     * stored value with a null ping fingerprint returns null, which isFingerprintMismatch treats
     * as no mismatch.
     */
    private String getFingerprintIoFilter(TransporterHost th, PingResponse pingIoFilterResponse) {
        String fingerprint = th.getRuntimeInfo().getFingerprint();
        if (fingerprint != null && !fingerprint.equals(pingIoFilterResponse.getFingerprint())
                || fingerprint == null && (pingIoFilterResponse.getFingerprint() != null)) {
            return pingIoFilterResponse.getFingerprint();
        }
        return fingerprint;
    }

    /**
     * A null version never counts as a mismatch.
     */
    private boolean isVersionMismatch(TransporterHost th, String versionIoFilter) {
        return versionIoFilter != null && !versionIoFilter.equals(th.getRuntimeInfo().getVersion());
    }

    /**
     * A null fingerprint never counts as a mismatch.
     */
    private boolean isFingerprintMismatch(TransporterHost th, String fingerprint) {
        return fingerprint != null && !fingerprint.equals(th.getRuntimeInfo().getFingerprint());
    }

    /**
     * Saves the version, the fingerprint and the certificate's validity window from the ping,
     * keeping the stored UUID and BIOS UUID.
     */
    private TransporterHost updateTransporterHost(
            TransporterHost th,
            String versionIoFilter,
            String fingerprint,
            PingResponse pingIoFilterResponse
    ) throws TransporterHostServiceException {
        return transporterHostService.update(
                th,
                th.getRuntimeInfo().getUuid(),
                th.getRuntimeInfo().getBiosUuid(),
                versionIoFilter,
                fingerprint,
                new DateTime(pingIoFilterResponse.getCertificate().getNotBefore()),
                new DateTime(pingIoFilterResponse.getCertificate().getNotAfter()),
                null,
                false,
                null,
                null
        );
    }

    /**
     * Delegates to the daemon transporter service with both vids unchanged.
     */
    public String getIoFilterDaemonTransporterVid(String ioFilterDaemonTransporterVid, String sourceVid) {
        return vmwareIoFilterDaemonTransporterService.getIoFilterDaemonTransporterVid(ioFilterDaemonTransporterVid, sourceVid);
    }

    // Attaching journal files to the replica virtual machine and cleaning up the test failover
    public void attachJournalFilesAndCleanupRtrFailover(Map<JobObject, List<String>> rtrJobObjectMap) {
        // Each job object has journal files attached before its failover is cleaned up. Each step
        // logs its own errors, so a failed attach still lets the cleanup run.
        for (JobObject replicationSourceObject : rtrJobObjectMap.keySet()) {
            attachJournalFiles(rtrJobObjectMap, replicationSourceObject);
            cleanupRtrFailover(replicationSourceObject);
        }
    }

    /**
     * Attaches the paths given for the job object to its replica through the plugin. A replica
     * missing from inventory, or an empty path list, attaches nothing.
     */
    private void attachJournalFiles(Map<JobObject, List<String>> rtrJobObjectMap, JobObject replicationSourceObject) {
        List<String> journalDiskPaths = rtrJobObjectMap.get(replicationSourceObject);
        try {
            String targetVid= replicationSourceObject.getTargetVid();
            VirtualMachine targetVm = InventoryUtils.get(gr, targetVid);
            if (targetVm == null) {
                return;
            }

            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
            VmwarePlugin plugin =
                    (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
            VmwareDiscoveryItem replicaDi = getVmwareDiscoveryItem(targetVm);
            VmwareHypervisorHostInfo replicaHostInfo = vmwarePluginDtoHelperService.toPluginType(replicaDi);
            String vmMorId = targetVm.getMorId();
            // The client is requested with null because the attach request carries the replica's
            // host info.
            if (!journalDiskPaths.isEmpty()) {
                RealtimeReplicationService realtimeReplicationService = plugin.getRealtimeReplicationService(null);
                AttachJournalDisksRequest attachJournalDisksRequest = new AttachJournalDisksRequest()
                        .setVmwareHypervisorHostInfo(replicaHostInfo)
                        .setVmMorId(vmMorId)
                        .setDisksPath(journalDiskPaths);
                realtimeReplicationService.attachJournalDisks(attachJournalDisksRequest);
                alerter.l7info("vmware.real.time.replication.attach.journal.disks", vmMorId, journalDiskPaths);
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Cleans up the test failover on the source host's I/O filter daemon. When that succeeds for a
     * real-time replication job, it clears the reference id of the replica's latest journal
     * extent. Extent errors only produce a warning; other errors are logged.
     */
    private void cleanupRtrFailover(JobObject replicationSourceObject) {
        replicationSourceObject = gr.reattach(replicationSourceObject);
        try {
            TransporterHost journalServiceTransporter = detectJournalServiceTransporter(replicationSourceObject.getTargetVid());
            String sourceVid = replicationSourceObject.getSourceVid();
            VirtualMachine sourceVm = InventoryUtils.get(gr, sourceVid);
            // The journal transporter is detected from the replica, and its key builds the cleanup
            // token.
            CleanupTestFailoverResponse cleanupResponse = cleanupTestFailover(sourceVm, replicationSourceObject.getRealtimeSessionId(), journalServiceTransporter);
            // The extent steps run only after a successful cleanup.
            if (cleanupResponse.isSuccessful()) {
                JournalExtent latestJournalExtent = null;
                try {
                    Job item = gr.reattach(replicationSourceObject.getJob());
                    if (item.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                        String targetVid= replicationSourceObject.getTargetVid();
                        VirtualMachine targetVm = InventoryUtils.get(gr, targetVid);
                        GetJournalExtentsResponse responseGetJournalExtents = getJournalExtents(targetVm, journalServiceTransporter);
                        if (responseGetJournalExtents.isSuccessful()) {
                            List<JournalExtent> journalExtentList = responseGetJournalExtents.getJournalExtentList();
                            if (CollectionUtils.isNullOrEmpty(journalExtentList)) {
                                alerter.l7warn("service.realtime.replication.cleanup.failover.journal.extent.empty");
                            } else {
                                latestJournalExtent = journalExtentList.get(journalExtentList.size() - 1);
                            }
                        } else {
                            alerter.l7warn("service.realtime.replication.cleanup.failover.journal.extent.failed", responseGetJournalExtents.getErrorMessage());
                        }

                        // Only a non-empty reference id is cleared.
                        if (latestJournalExtent != null && (latestJournalExtent.getRefId() != null && !latestJournalExtent.getRefId().isEmpty())) {
                            // An empty string, not null, is saved as the cleared reference id.
                            latestJournalExtent.setRefId("");
                            PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerter);
                            VmwarePlugin plugin =
                                    (VmwarePlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.VMWARE, pluginLogService);
                            saveReferencePointToJournalExtent(plugin, targetVm, journalServiceTransporter.getHost(), latestJournalExtent, journalServiceTransporter.getRuntimeInfo().getKeyInBytes(), journalServiceTransporter.getRuntimeInfo().getFingerprintInBytes());
                        }
                    }
                } catch (Exception e) {
                    alerter.warn(e);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    // Resets the test mode flag on the running step of each job that is still running,
    // so later stages don't treat it as being in test mode.
    public void updatedRtrJob(Map<String, Job>rtrJobUpdatedMap) {
        // Each VM vid is handled on its own, so an error for one is logged and the rest continue.
        for (String vmVid : rtrJobUpdatedMap.keySet()) {
            try {
                Job job = rtrJobUpdatedMap.get(vmVid);
                boolean isRealtimeReplicationRunning = jobExecutionService.isRunningNow(job, CollectionUtils.arl(vmVid));
                if (isRealtimeReplicationRunning) {
                    JobExecutionStep jobExecutionStep = jobExecutionStepService.getLastStepBySourceVidsAndStates(CollectionUtils.arl(vmVid), job, CollectionUtils.arl(JobExecutionStep.STATE.RUNNING));
                    alerter.l7info("vmware.real.time.replication.failover.global.updated.rtr.job.false");
                    jobExecutionStep.setIsTestModeRunning(false);
                    gr.save(jobExecutionStep);
                }
            } catch (Throwable e) {
                alerter.error(e);
            }
        }
    }


    /**
     * Records who stopped the run. The stopped-by info on the context comes first, then the
     * currently logged-in user; otherwise null is stored.
     */
    public void updateStoppedByUserIdInJobExecution(RunJobActionRequest request) {
        JobExecution jobExecution = gr.get(JobExecution.class, request.getContext().getJobExecutionId());
        Long stoppedByUserId = null;
        // Stopped-by info is used when a stop request provided it.
        if (request.getContext().getStoppedByInfo() != null) {
            stoppedByUserId = request.getContext().getStoppedByInfo().getUserId();
        } else {
            UserInfo ui = authenticationInfoService.getLoggedUserInfoCurrent();
            if (ui != null) {
                stoppedByUserId = ui.getId();
            }
        }
        jobExecution.setStoppedByUserId(stoppedByUserId);
        gr.save(jobExecution);
    }

    // Falls back to the current account when running as the given account fails,
    // e.g. because its user has been deleted.
    public BasicAccountInfo getAccountSystemIfUserNotExist(BasicAccountInfo accountInfo) {
        try {
            // An empty runAs call is enough to test whether the account can still be run as.
            runAsService.runAs(() -> {
            }, accountInfo);
            return accountInfo;
        } catch (Exception e) {
            alerter.l7warn("vmware.real.time.replication.account.is.deleted", accountInfo.getUserId());
            return BasicAccountInfo.createCurrent();
        }
    }


    /**
     * Result of the SSH check. exist means the service unit was found and running means it is
     * active, so (true, false) marks an installed but stopped service.
     */
    @AllArgsConstructor
    @Data
    public static class CheckJournalStatusResponse {
        private final boolean exist;
        private final boolean running;
    }

    /**
     * Key and fingerprint of an I/O filter daemon transporter; either field can be null.
     */
    @AllArgsConstructor
    @Getter
    @EqualsAndHashCode
    @ToString
    public static class PreSharedKeyAndFingerprintResponse {
        private final byte[] preSharedKey;
        private final byte[] fingerprint;
    }

    /**
     * Runs a synchronous transporter discovery as a user request, upgrading the transporter if it
     * is outdated and skipping it when its lock cannot be taken.
     */
    public void refreshTransporterToUpdatePreSharedKey(TransporterHost transporterHost) throws TransporterServiceException {
        DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest().setTransporterHost(transporterHost).setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);;
        discoverRequest.setAsync(false).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.USER);
        transporterService.discover(discoverRequest);
    }

    /**
     * Clones the master tenant's ESX host for the given master vid as master system. It then links
     * the clone to the tenant's copies of its related objects through updateEsxHost.
     */
    public void createHostWhenMissing(String hostMasterVid, String tenantUuid) throws Exception {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Long hostId = InventoryTypeService.getIdFromVid(hostMasterVid);
                EsxHost esxHostMaster = gr.get(EsxHost.class, hostId);


                // The master vid is passed to cloneInstance.
                EsxHost esxHost = (EsxHost) esxHostMaster.cloneInstance(hostMasterVid);
                updateEsxHost(esxHost, tenantUuid);
                return null;
            }
        }.runAsMasterSystem();
    }

    /**
     * Loads the master host with its datastores and networks initialized, and collects their vids.
     * A host that already has an id is updated from the master and relinked. A new host also gets
     * its vCenter, datacenter, cluster and folder found by masterTenantVid. In both cases the host
     * is saved as the tenant's system.
     */
    private EsxHost updateEsxHost(EsxHost esxHost, String tenantUuid)  throws Exception {
        final String masterTenantVid = esxHost.getMasterTenantVid();
        EsxHost esxHostMaster = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                EsxHost esxHostMaster = gr.get(EsxHost.class, InventoryTypeService.getIdFromVid(masterTenantVid));
                gr.initialize(esxHostMaster.getDatastores());
                gr.initialize(esxHostMaster.getNetworks());
                return (T) gr.reattach(esxHostMaster);
            }
        });
        // Null lists from the master become null vid lists, which skip the relinking below.
        List datastoreMasterVids = esxHostMaster.getDatastores() != null  ? esxHostMaster.getDatastores().stream().map(i -> InventoryTypeService.toVid(i)).collect(Collectors.toList()) : null;
        List networkMasterVids = esxHostMaster.getNetworks() != null ?  esxHostMaster.getNetworks().stream().map(i -> InventoryTypeService.toVid(i)).collect(Collectors.toList()) : null;
        // A single IN criterion on masterTenantVid is reused, first with the datastore vids and
        // then with the network vids.
        ArrayList<FilterCriterion> criteria = new ArrayList<>();
        FilterCriterion typeFilter = FilterCriterion.create("masterTenantVid", FilterCriterion.TYPE.IN);
        criteria.add(typeFilter);

        // An existing tenant host is only refreshed from the master and relinked to datastores and
        // networks.
        if (esxHost.getId() != null) {
            return new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    esxHost.updateItem(esxHostMaster);
                    if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
                        criteria.get(0).setValues(datastoreMasterVids);
                        ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                        esxHost.setDatastores(list.getList());
                    }
                    if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
                        criteria.get(0).setValues(networkMasterVids);
                        ListResult list = gr.getList(Network.class, Filter.create(criteria));
                        esxHost.setNetworks(list.getList());
                    }
                    return (T) (gr.save(esxHost));
                }
            }.runAsSystem(tenantUuid);
        }

        // The master's cluster, folder, datacenter and vCenter are turned into vids in the master
        // context before switching to the tenant.
        final String clusterVidMaster = esxHostMaster.getCluster() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(esxHostMaster.getCluster())) : null;
        final String folderVidMaster = esxHostMaster.getFolder() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(esxHostMaster.getFolder())) : null;
        final String dataCenterVidMaster = esxHostMaster.getDatacenter() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(esxHostMaster.getDatacenter())) : null;
        final String vcVidMaster = esxHostMaster.getVirtualCenter() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(esxHostMaster.getVirtualCenter())) : null;

        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {

                if (vcVidMaster != null) {
                    VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid", vcVidMaster);
                    esxHost.setVirtualCenter(vc);
                }
                if (dataCenterVidMaster != null) {
                    Datacenter datacenter = gr.getSingleByAttribute(Datacenter.class, null, "masterTenantVid", dataCenterVidMaster);
                    // A missing tenant datacenter is cloned from the master and created on the
                    // spot.
                    if (datacenter == null ) {
                        datacenter = createDatacenterWhenMissing(dataCenterVidMaster, tenantUuid);
                    }
                    esxHost.setDatacenter(datacenter);
                }
                // A missing tenant cluster or folder is only warned about and set as found,
                // possibly null. A master without a cluster clears the cluster.
                if (clusterVidMaster != null) {
                    Cluster localCluster = gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", clusterVidMaster);

                    esxHost.setCluster(localCluster);
                    if (localCluster == null) {
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, clusterVidMaster);
                    }
                } else {
                    esxHost.setCluster(null);
                }
                if (folderVidMaster != null) {
                    Folder localFolder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVidMaster);
                    esxHost.setFolder(localFolder);
                    if (localFolder == null) {
                        alerter.l7warn("services.mt.no.data.error", EsxHost.class.getSimpleName(), masterTenantVid, folderVidMaster);
                    }
                }
                if (CollectionUtils.isNotNullAndNotEmpty(datastoreMasterVids)) {
                    criteria.get(0).setValues(datastoreMasterVids);
                    ListResult list = gr.getList(Datastore.class, Filter.create(criteria));
                    esxHost.setDatastores(list.getList());
                }
                if (CollectionUtils.isNotNullAndNotEmpty(networkMasterVids)) {
                    criteria.get(0).setValues(networkMasterVids);
                    ListResult list = gr.getList(Network.class, Filter.create(criteria));
                    esxHost.setNetworks(list.getList());
                }
                return (T) (gr.save(esxHost));
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Clones the master datacenter as master system and saves the clone into the tenant through
     * updateDataCenter.
     */
    private Datacenter createDatacenterWhenMissing(String datacenterMasterVid, String tenantUuid) throws Exception {
        Datacenter result = new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Long datacenterId = InventoryTypeService.getIdFromVid(datacenterMasterVid);
                Datacenter datacenterMaster = gr.get(Datacenter.class, datacenterId);
                Datacenter datacenter = (Datacenter) datacenterMaster.cloneInstance(datacenterMasterVid);
                return (T) updateDataCenter(datacenter, tenantUuid);
            }
        }.runAsMasterSystem();
        return result;
    }

    /**
     * An existing tenant datacenter is refreshed from the master. A new one is linked to the
     * tenant's discovery item, vCenter and folder copies, found by masterTenantVid, and then saved
     * in the tenant.
     */
    private Datacenter updateDataCenter(Datacenter item, String tenantUuid) throws Exception {

        final String masterTenantVid = item.getMasterTenantVid();
        Datacenter dataCenterMaster = gr.get(Datacenter.class, InventoryTypeService.getIdFromVid(masterTenantVid));
        // A datacenter with an id is saved through saveItem and skips the relinking.
        if (item.getId() != null) {
            return saveItem(item, dataCenterMaster, tenantUuid);
        }

        final String discoverItemVidMaster = dataCenterMaster.getDiscoveryItem() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(dataCenterMaster.getDiscoveryItem())) : null;
        final String vcVidMaster = dataCenterMaster.getVirtualCenter() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(dataCenterMaster.getVirtualCenter())) : null;
        final String folderVidMaster = dataCenterMaster.getFolder() != null ? InventoryTypeService.toVid((Identifiable) gr.reattach(dataCenterMaster.getFolder())) : null;

        Datacenter datacenter = new RunAsClosure() {
            @Override
            public <T> T execute() {

                if (discoverItemVidMaster != null) {
                    VmwareDiscoveryItem vmwareDiscoveryItem = gr.getSingleByAttribute(VmwareDiscoveryItem.class, null, "masterTenantVid", discoverItemVidMaster);
                    item.setDiscoveryItem(vmwareDiscoveryItem);
                }
                if (vcVidMaster != null) {
                    VirtualCenter vc = gr.getSingleByAttribute(VirtualCenter.class, null, "masterTenantVid", vcVidMaster);
                    item.setVirtualCenter(vc);

                }
                if (folderVidMaster != null) {
                    Folder localFolder = gr.getSingleByAttribute(Folder.class, null, "masterTenantVid", folderVidMaster);
                    item.setFolder(localFolder);
                    if (localFolder == null) {
                        alerter.l7warn("services.mt.no.data.error", Datacenter.class.getSimpleName(), masterTenantVid, folderVidMaster);
                    }
                }
                return (T) (gr.save(item));
            }
        }.runAsSystem(tenantUuid);
        return datacenter;
    }

    /**
     * Applies the master item's values to the tenant item, then saves it as the tenant's system.
     */
    protected <T extends CanAssignToTenant> T saveItem(T item, Identifiable  masterItem, String tenantUuid) throws Exception {
        return new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.save(item.updateItem(masterItem));
            }
        }.runAsSystem(tenantUuid);
    }

    /**
     * Runs only in multitenant mode on the master tenant. For each tenant using the ESX host's
     * cluster, it makes sure the tenant has a copy of the host, I/O filter daemon info for it, and
     * a daemon transporter linked to the master transporter. It then refreshes the tenant's list
     * of assigned transporters. One error stops the remaining tenants and is logged.
     */
    public  void handleAddTransporterIoFilterInLocalTenant(EsxHost esxHost, TransporterHost transporterHost, ClusterIoFilterInfo ioFilterInfo) {
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()){

            try {

                Cluster cluster = gr.reattach(esxHost.getCluster());
                // Tenants are selected by their use of the host's cluster.
                List<Tenant> tenants = tenantInventoryDiscoverService.listTenantUsedCluster(cluster);
                for (final Tenant tenant : tenants) {
                    String tenantUuid = tenant.getUuid();
                    String masterTransporterHostVid = InventoryTypeService.toVid(transporterHost);
                    alerter.l7info("service.realtime.replication.setting.up.start.handle.tenant.transporter", tenantUuid, esxHost.getHostname(), cluster.getName(), masterTransporterHostVid);
                    new RunAsClosure() {
                        @Override
                        public <T> T execute() throws Exception {
                            // get the transporter from local tenant
                            TransporterHost finalTranLocal = gr.getSingleByAttribute(TransporterHost.class, null, "masterTenantVid", masterTransporterHostVid);

                            VmwareIoFilterDaemonInfo ioFilterDaemonInfoLocal = new VmwareIoFilterDaemonInfo();
                            // The tenant's host and cluster are looked up by the master vids.
                            EsxHost esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", InventoryTypeService.toVid(esxHost));
                            Cluster clusterLocal = gr.getSingleByAttribute(Cluster.class, null, "masterTenantVid", InventoryTypeService.toVid(cluster));;
                            if (esxHostLocal != null) {
                                // Existing daemon info for the tenant host is reused. Otherwise
                                // new daemon info is saved that points to the master transporter
                                // vid.
                                VmwareIoFilterDaemonInfo vmwareIoFilterExitsLocal = gr.getSingleByAttribute(VmwareIoFilterDaemonInfo.class, null, "esxHost", esxHostLocal);
                                if (vmwareIoFilterExitsLocal == null) {
                                    ioFilterDaemonInfoLocal.setEsxHost(esxHostLocal);
                                    ioFilterDaemonInfoLocal.setCluster(clusterLocal);
                                    ioFilterDaemonInfoLocal.setMasterTenantVid(masterTransporterHostVid);
                                    ioFilterDaemonInfoLocal = gr.save(ioFilterDaemonInfoLocal);

                                    alerter.l7info("service.realtime.replication.setting.up.update.tenant.ioFilterDaemonInfo", tenantUuid, esxHostLocal.getHostname());
                                } else {
                                    alerter.l7info("service.realtime.replication.setting.up.nothing.tenant.ioFilterDaemonInfo", tenantUuid, esxHostLocal.getHostname());
                                    ioFilterDaemonInfoLocal = vmwareIoFilterExitsLocal;
                                }
                            } else {
                                // A tenant without the host gets one cloned from the master first,
                                // followed by new daemon info for it.
                                String masterTenantVid = InventoryTypeService.toVid(esxHost);
                                createHostWhenMissing(masterTenantVid, tenantUuid );
                                esxHostLocal = gr.getSingleByAttribute(EsxHost.class, null, "masterTenantVid", masterTenantVid );
                                ioFilterDaemonInfoLocal.setEsxHost(esxHostLocal);
                                ioFilterDaemonInfoLocal.setCluster(clusterLocal);
                                ioFilterDaemonInfoLocal.setMasterTenantVid(masterTransporterHostVid);
                                ioFilterDaemonInfoLocal = gr.save(ioFilterDaemonInfoLocal);
                                alerter.l7info("service.realtime.replication.setting.up.update.tenant.ioFilter.daemon", tenantUuid, esxHostLocal.getHostname());
                            }


                            // A missing tenant transporter is created through the daemon
                            // transporter service and then linked to the master transporter vid
                            // and the tenant's daemon info.
                            if (finalTranLocal == null) {
                                EditTransporterResponse response1 = vmwareIoFilterDaemonTransporterService.addIoFilterDaemon(esxHostLocal, finalTranLocal);
                                finalTranLocal = response1.getTransporterHost();
                                alerter.l7info("service.realtime.replication.setting.up.save.iofilter.transporter.tenant", tenantUuid, finalTranLocal.getHost());
                                finalTranLocal.setMasterTenantVid(masterTransporterHostVid);
                                finalTranLocal.setVmwareIoFilterDaemonInfo(ioFilterDaemonInfoLocal);
                            }

                            // The daemon version comes from the cluster filter entry, by its id,
                            // for both new and existing tenant transporters.
                            finalTranLocal.getRuntimeInfo().setVersion(ioFilterService.getExtractFullVersion(ioFilterInfo.getId()));

                            gr.save(finalTranLocal);
                            alerter.l7info("service.realtime.replication.setting.up.finished.handle.tenant.transporter", tenantUuid, finalTranLocal.getHost());
                            return null;
                        }
                    }.runAsSystem(tenant.getUuid());

                    // Collects the master-side ids of the tenant's assigned transporters, parsed
                    // from their masterTenantVid values.
                    List ids =  new RunAsClosure(){
                        @Override
                        public <T> T execute() {
                            List<TransporterHost> all = gr.getAll(TransporterHost.class);
                            return (T) all.stream().filter( t -> MultiTenantUtils.isAssignedTransporter(t)).map( t -> InventoryTypeService.getIdFromVid(t.getMasterTenantVid())).collect(Collectors.toList());
                        }
                    }.runAsSystem(tenant.getUuid());

                    alerter.l7info("services.mt.assigned.transporter.save.reference.setup.rtr", tenant.getUuid(), ids);
                    // The matching master transporters replace the tenant's transporter list, and
                    // the tenant is saved.
                    tenant.setTransporterHosts(gr.get(TransporterHost.class, ids));
                    gr.save(tenant);

                }
            } catch (Exception e) {
                alerter.error(e);
            }
        }
    }
}
