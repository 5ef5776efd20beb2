/*
 * Builds the requests that hand a virtual machine replication job to the hypervisor plugin, either
 * from a live source VM or from a backup object, and afterwards folds the plugin's final state
 * back into inventory. The two prepare methods turn transporters, host descriptions, disk and NIC
 * mappings and job options into a plugin job. They wrap that job with progress, stop, event,
 * volatile-object and lock listeners and return it as an ExecuteJobRequest. After a run,
 * analyzeTargetObject or analyzeRealtimeTargetObject reads the last plugin state, re-discovers the
 * replica VM, records its savepoints and stores the replica's VID on the source object;
 * applyTargetToLastPluginJob later copies that VID's VM into a plugin job. Persistent arguments
 * are first passed through gr.reattach, and updates are persisted with gr.save or inside gr.write.
 */
package com.company.product.hypervisors.vmware.job.run.action.dataCopy;

import com.company.product.api.plugin.factory.services.lock.PluginLockService;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.job.call.ExecuteJobRequest;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.features.job.model.Job;
import com.company.product.api.plugin.features.job.model.JobObjectInfo;
import com.company.product.api.plugin.features.job.model.VmReplicationFinishedJobStateInfo;
import com.company.product.api.plugin.features.job.model.listeners.JobCustomStateListener;
import com.company.product.api.plugin.features.job.model.listeners.JobProgressListener;
import com.company.product.api.plugin.features.job.model.listeners.JobStopListener;
import com.company.product.api.plugin.features.job.model.progress.JobStateInfo;
import com.company.product.api.plugin.features.realtime.replication.RealtimeReplicationService;
import com.company.product.api.plugin.features.realtime.replication.model.RealtimeReplicationRetentionInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.plugins.vmware.common.VmwareHypervisorHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.common.TargetHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.recovery.backup.BackupRecoveryMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.RealtimeReplicationHostInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationJobImpl;
import com.company.product.api.plugin.plugins.vmware.job.replication.VmReplicationMappingInfo;
import com.company.product.api.plugin.plugins.vmware.job.replication.backup.BackupReplicationJobImpl;
import com.company.product.api.plugin.plugins.vmware.transporter.model.VmwareTransporterHostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountSavepointsRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineRequest;
import com.company.product.hypervisors.vmware.discovery.core.call.AccountVirtualMachineResponse;
import com.company.product.hypervisors.vmware.discovery.core.model.DatacenterAware;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.NetworkService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.job.run.action.dataCopy.call.ResolveTransporterVmResponse;
import com.company.product.hypervisors.vmware.job.run.action.jobObject.mapping.ReplicationMappingResolver;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobPluginEventListener;
import com.company.product.hypervisors.vmware.job.run.action.listener.VmwareJobVolatileObjectListener;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.exception.JobActionException;
import com.company.product.services.job.run.jobRunner.exception.JobRunnerException;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.ReplicaExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.listeners.TransporterExclusiveLock;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr002;
import com.company.product.services.job.run.processing.action.jobObject.events.EventBecr009;
import com.company.product.services.job.run.processing.service.dataCopy.AbstractReplicationService;
import com.company.product.services.plugin.core.services.PluginLockServiceImpl;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.SavepointSelectionResponse;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.nakivo.nbr.controller.vmware.replication.VmRealtimeReplicationJobStateInfoImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service whose collaborators are all injected; besides them it uses members of
 * AbstractReplicationService such as gr, alerter, lockService and dataCopyProcessingService, and
 * keeps no per-job fields of its own.
 */
@Service
public class VmwareReplicationService extends AbstractReplicationService {

    /**
     * Used after a run to re-read the replica VM and account its savepoints, and by the realtime
     * host detector to refresh the source VM.
     */
    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;
    /**
     * Converts transporters, hosts and discovery items into the plugin-side descriptions placed on
     * the plugin job.
     */
    @Autowired
    private VmwarePluginDtoHelperService vmwarePluginDtoHelperService;
    /**
     * Replication-specific resolver passed to the disk and NIC mapping builders; it is also asked
     * for the storage that will hold the replica's configuration file.
     */
    @Autowired
    @Qualifier("VmwareReplicationMappingResolver")
    private ReplicationMappingResolver mappingResolver;
    /**
     * Supplies the networks available on the target location, from which the NIC mapping builders
     * choose.
     */
    @Autowired
    private NetworkService networkService;
    /**
     * Resolves, for a transporter and a discovery item, the transporter's VM and host data; the
     * result feeds both the transporter descriptions and the volatile-object listener.
     */
    @Autowired
    private VmwareTransporterVmResolver vmwareTransporterVmResolver;
    /**
     * Picks the backup savepoint that a replication from backup reads from.
     */
    @Autowired
    private SavepointService savepointService;
    /**
     * Read for the realtime retry settings and for the outdated-tools check flag.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    /**
     * Supplies the encryption details of the chosen backup savepoint and reports which
     * transporters cannot handle encrypted backups.
     */
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;
    /**
     * Supplies realtime replication host data and the pre-shared key of the source host's
     * transporter.
     */
    @Autowired
    private RealtimeReplicationJobService realtimeReplicationJobService;

    /**
     * Finalizes a non-realtime replication run for one source object and returns the savepoint
     * UUIDs the plugin reported, or null when nothing was recorded. A state other than a finished
     * replication yields null, and so does a finished state without a replica VM, but only if the
     * run was stopped; otherwise that case fails. The replica is re-discovered, savepoints are
     * accounted when the plugin reported any, and the source object's pending edits are applied
     * last; a missing target VID at that point is an error.
     */
    @Override
    public String[] analyzeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped) throws JobRunnerException {
        // Stays null unless savepoints are accounted below, so runs without a savepoint UUID array
        // return null.
        String[] savePointUuidList = null;
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // Any other state type, null included, means no finished replication was reported, so
        // nothing is analyzed.
        if (!(lastJobState instanceof VmReplicationFinishedJobStateInfo))
            return null;
        final VmReplicationFinishedJobStateInfo finishedJob = (VmReplicationFinishedJobStateInfo) lastJobState;
        // A stopped run may end before the replica VM exists; only an unstopped run without one
        // counts as a failure.
        if (finishedJob.getReplicaVm() == null) {
            if (wasStopped)
                return null;
            else {
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
            }
        }
        // The caller's instance is replaced with the result of gr.reattach, so the later
        // setTargetVid and save calls act on that result.
        sourceObject = gr.reattach(sourceObject);

        try {
            // perform re-discovery
            final String targetVid = sourceObject.getTargetLuVid();
            // The discovery request is built inside gr.readAndReturn because it reads inventory:
            // the target location item and its datacenter, plus the identifier the plugin reported
            // for the replica VM.
            AccountVirtualMachineRequest accountRequest = (AccountVirtualMachineRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    // The target location VID must resolve to an item that is also
                    // DatacenterAware, or the cast in the return statement fails; that failure
                    // ends up as a JobRunnerException from the outer catch.
                    DiscoveryItemAware<VmwareDiscoveryItem> targetLu = (DiscoveryItemAware<VmwareDiscoveryItem>) InventoryUtils.getExisting(gr, targetVid);
                    JobObjectInfo joi = finishedJob.getReplicaVm();
                    String morId = joi.getIdentifier();
                    return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                }
            });
            // The replica already stored for this source object, if any; it is the fallback when
            // discovery fails.
            VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
            try {
                // Discovery treats the VM as a replica only when the plugin reported a savepoint
                // UUID array.
                accountRequest.setReplica(finishedJob.getSavepointUuid() != null);
                AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine updatedVm = accountResponse.getVm();
                // A discovered VM's VID replaces the stored target VID; on a first run no target
                // VID exists before this point.
                if (updatedVm != null) {
                    updatedVm = gr.reattach(updatedVm);
                    sourceObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(sourceObject);
                    targetItem = updatedVm;
                }
            } catch (VmwareDiscoveryServiceException e) {
                // A discovery error is fatal only when no replica was stored before; otherwise it
                // is reported through alerter and processing continues with the stored VM.
                if (targetItem == null) {
                    throw e; // fail
                }
                alerter.error(e);
            }

            // Savepoints are recorded only for a known replica with a non-null UUID array; an
            // empty array still passes this check, unlike in the realtime variant.
            if (targetItem != null && finishedJob.getSavepointUuid() != null) {
                // The replica flag is persisted on the VM itself before its savepoints are
                // accounted.
                targetItem.setIsReplica(true);
                gr.save(targetItem);
                // A snapshot time reported by the plugin replaces the execution start time as the
                // timestamp sent with the savepoints; for example, a snapshot taken ten minutes
                // after the run started dates the savepoints ten minutes later.
                if (finishedJob.getCreatedSnapshotTime() != null) {
                    executionStartTime = finishedJob.getCreatedSnapshotTime();
                }
                AccountSavepointsRequest request = new AccountSavepointsRequest(targetItem, finishedJob.getSavepointUuid(), executionStartTime);
                vmwareDiscoveryService.accountSavepoints(request);
                // The returned array is the same UUID array that was just accounted.
                savePointUuidList = finishedJob.getSavepointUuid();

                // After savepoints are recorded, the data consistency check flag is turned off, so
                // an enabled check applies to one successful run; a null flag is left untouched.
                if (sourceObject.getDataConsistencyCheckEnabled() != null && sourceObject.getDataConsistencyCheckEnabled()) {
                    sourceObject.setDataConsistencyCheckEnabled(false);
                    gr.save(sourceObject);
                }
            }
        } catch (Throwable t) {
            // Every error from discovery, persistence or the casts, runtime errors included, is
            // wrapped into the job runner's checked exception.
            throw new JobRunnerException(t);
        }
        // A target VID must exist by now, either stored earlier or set from discovery; the pending
        // edits are applied on a fresh gr.reattach copy inside a write block.
        if (sourceObject.getTargetVid() != null) {
            try {
                // The lambda needs an effectively final reference, and sourceObject was reassigned
                // above.
                final SourceObject finalSourceObject = sourceObject;
                gr.write(() -> {
                    SourceObject so = gr.reattach(finalSourceObject);
                    so.applyEditChanges();
                    gr.save(so);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            // Without a target VID the replica cannot be linked to the source object, even if
            // savepoints were already accounted above.
            throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.vm1", srcInfo.getName()));
        }
        return savePointUuidList;
    }

    /**
     * Realtime counterpart of analyzeTargetObject with the same return contract. It also returns
     * null on a failed run, marks the discovery request as both replica and realtime replica, and
     * flags a discovered VM as a realtime replica. It records savepoints only for a non-empty UUID
     * array.
     */
    @Override
    public String[] analyzeRealtimeTargetObject(RunDataCopyResponse runDataCopyResponse, DateTime executionStartTime, SourceObject sourceObject, SourceObjectInfo srcInfo, boolean wasStopped, boolean wasFailed) throws JobRunnerException {
        String[] savePointUuidList = null;
        JobStateInfo lastJobState = runDataCopyResponse.getLastPluginJobState();
        // Realtime runs report a VmRealtimeReplicationJobStateInfoImpl; any other state type
        // yields null.
        if (!(lastJobState instanceof VmRealtimeReplicationJobStateInfoImpl))
            return null;

        // A failed realtime run returns before gr.reattach, so neither inventory nor the source
        // object is touched.
        if (wasFailed) {
            return null;
        }

        final VmRealtimeReplicationJobStateInfoImpl finishedJob = (VmRealtimeReplicationJobStateInfoImpl) lastJobState;
        // Same rule as the non-realtime path: a missing replica VM is accepted only when the run
        // was stopped.
        if (finishedJob.getReplicaVm() == null) {
            if (wasStopped)
                return null;
            else {
                throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.vm2", srcInfo.getName()));
            }
        }
        sourceObject = gr.reattach(sourceObject);

        try {
            // perform re-discovery
            final String targetVid = sourceObject.getTargetLuVid();
            // Same request construction as in analyzeTargetObject: location item from the target
            // location VID, datacenter from that item, VM identifier from the plugin state.
            AccountVirtualMachineRequest accountRequest = (AccountVirtualMachineRequest) gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() throws Exception {
                    DiscoveryItemAware<VmwareDiscoveryItem> targetLu = (DiscoveryItemAware<VmwareDiscoveryItem>) InventoryUtils.getExisting(gr, targetVid);
                    JobObjectInfo joi = finishedJob.getReplicaVm();
                    String morId = joi.getIdentifier();
                    return (T) new AccountVirtualMachineRequest(morId, ((DatacenterAware) targetLu).getDatacenter());
                }
            });
            VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
            try {
                // Both replica flags are set whether or not savepoints were reported, unlike the
                // non-realtime path.
                accountRequest.setReplica(true);
                accountRequest.setRealtimeReplica(true);
                AccountVirtualMachineResponse accountResponse = vmwareDiscoveryService.accountVirtualMachine(accountRequest);
                VirtualMachine updatedVm = accountResponse.getVm();
                if (updatedVm != null) {
                    updatedVm = gr.reattach(updatedVm);
                    sourceObject.setTargetVid(InventoryTypeService.toVid(updatedVm));
                    gr.save(sourceObject);
                    targetItem = updatedVm;
                    // The realtime marker is saved only on a freshly discovered VM; when discovery
                    // fails and the stored VM is used, it is not set here.
                    targetItem.setRealtimeReplicationReplica(true);
                    gr.save(targetItem);
                }
            } catch (VmwareDiscoveryServiceException e) {
                // Same fallback as the non-realtime path: a discovery error is fatal only without
                // a previously stored replica.
                if (targetItem == null) {
                    throw e; // fail
                }
                alerter.error(e);
            }

            // The length check skips savepoint accounting for an empty array, so such a run
            // returns null.
            if (targetItem != null && finishedJob.getSavepointUuid() != null && finishedJob.getSavepointUuid().length > 0) {
                targetItem.setIsReplica(true);
                gr.save(targetItem);
                if (finishedJob.getCreatedSnapshotTime() != null) {
                    executionStartTime = finishedJob.getCreatedSnapshotTime();
                }
                AccountSavepointsRequest request = new AccountSavepointsRequest(targetItem, finishedJob.getSavepointUuid(), executionStartTime);
                vmwareDiscoveryService.accountSavepoints(request);
                savePointUuidList = finishedJob.getSavepointUuid();

                // As in the non-realtime path, an enabled consistency check is turned off once
                // savepoints are recorded.
                if (sourceObject.getDataConsistencyCheckEnabled() != null && sourceObject.getDataConsistencyCheckEnabled()) {
                    sourceObject.setDataConsistencyCheckEnabled(false);
                    gr.save(sourceObject);
                }
            }
        } catch (Throwable t) {
            throw new JobRunnerException(t);
        }
        // Same final step: apply the pending edits in a write block, or fail when no target VID
        // exists.
        if (sourceObject.getTargetVid() != null) {
            try {
                final SourceObject finalSourceObject = sourceObject;
                gr.write(() -> {
                    SourceObject so = gr.reattach(finalSourceObject);
                    so.applyEditChanges();
                    gr.save(so);
                });
            } catch (Exception e) {
                throw new JobRunnerException(e);
            }
        } else {
            throw new JobRunnerException(Lang.get("vmware.services.jobrunner.jo.action.replication.no.vm1", srcInfo.getName()));
        }
        return savePointUuidList;
    }

    /**
     * Copies the replica VM currently stored for the source object into a plugin job as its target
     * VM. Nothing happens for a null job, a missing target VID or a VID that resolves to no VM.
     */
    @Override
    public void applyTargetToLastPluginJob(Job pluginJob, SourceObject sourceObject) {
        if (pluginJob == null)
            return;
        // Reattached here so that its VIDs are read from the result of gr.reattach rather than
        // from the caller's instance.
        sourceObject = gr.reattach(sourceObject);
        if (sourceObject.getTargetVid() != null) {
            Identifiable sourceItem = InventoryUtils.get(gr, sourceObject.getSourceVid());
            VirtualMachine vm = InventoryUtils.get(gr, sourceObject.getTargetVid());
            if (vm != null) {
                // The plugin job type is chosen from the source item: a VM source means
                // VmReplicationJobImpl, and any other source is cast to BackupReplicationJobImpl,
                // so the job passed in must match the kind of source or the cast fails.
                if (sourceItem instanceof VirtualMachine) {
                    ((VmReplicationJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                } else {
                    ((BackupReplicationJobImpl) pluginJob).setTargetVm(new JobObjectInfo(vm.getMorId(), vm.getName()));
                }
            }
        }
    }

    /**
     * Builds the plugin request for replicating a live source VM. It reattaches the arguments,
     * resolves the target location and any existing replica, and converts the transporters and
     * hosts into plugin types. It then builds disk and NIC mappings, fills a VmReplicationJobImpl,
     * adds retention, retry, lock and host data for realtime jobs, and wraps the result with
     * listeners and a plugin lock service. The target transporter may be null for non-realtime
     * jobs only.
     */
    public ExecuteJobRequest prepareReplicationPluginCall(final EventConstants.ACTIVITY activity, final DateTime startTime, com.company.product.services.job.management.core.model.Job replicationJob,
        JobExecution jobExecution, JobOptions jobOptions,
        SourceObject sourceObject, final VirtualMachine sourceItem,
        final String targetName, final TransporterHost sourceTransporter, TransporterHost targetTransporter, final int disksToProcess, final boolean isNetworkTestMode,
        final boolean skipSwap, boolean skipUnusedBlocks, final JobConstants.DIFF_TRACKING_MODE differentialTrackingMode, final JobConstants.DIFF_TRACKING_FALLBACK_ACTION differentialTrackingFallbackAction,
        final boolean resetHypervisorBeforeRun,
        final JobProgressListener progressListener, final JobCustomStateListener customStateListener, final JobStopListener stopListener, @N final Long bandwidthLimit,
        final boolean useAppAware, final boolean appAwareIgnoreErrors, boolean skipCustomUuidGeneration,
        final boolean isRealtimeSyncPhase) throws Exception {

        // Persistent arguments pass through gr.reattach before their associations, such as the
        // execution's job, are read; sourceItem and sourceTransporter are used as given.
        sourceObject = gr.reattach(sourceObject);
        replicationJob = gr.reattach(replicationJob);
        jobExecution = gr.reattach(jobExecution);
        jobOptions = gr.reattach(jobOptions);
        // The execution's job supplies the name, the encryption decision and the lock owner, while
        // replicationJob supplies the type, timezone and network acceleration.
        com.company.product.services.job.management.core.model.Job currentJob = jobExecution.getJob();
        // The target transporter is optional; the null check keeps it null instead of reattaching
        // it.
        targetTransporter = targetTransporter != null ? gr.reattach(targetTransporter) : targetTransporter;
        VmReplicationJobImpl pluginJob = new VmReplicationJobImpl();
        // Null on a first run, when no replica exists yet; every replica-derived value below then
        // stays null: replica host info, target VM, last savepoint and replica lock.
        VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        // The stored target location VID is parsed into a pair, and the item it names must carry a
        // discovery item, given the cast below.
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(sourceObject.getTargetLuVid());
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        VmwareDiscoveryItem sourceDi = sourceItem.getDiscoveryItem();
        VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();
        // No replica means no replica discovery item and therefore no replica host description.
        VmwareDiscoveryItem replicaDi = (targetItem == null) ? null : targetItem.getDiscoveryItem();
        // The source transporter is required; its resolved VM and host describe it to the plugin,
        // and its discovery item goes to the volatile-object listener.
        ResolveTransporterVmResponse sourceTransporterVmResponse = vmwareTransporterVmResolver.resolveTransporterVm(sourceDi, sourceTransporter);

        // Stays null without a target transporter, and the plugin job then gets a null target
        // transporter description.
        ResolveTransporterVmResponse targetTransporterVmResponse = null;
        if (targetTransporter != null) {
            targetTransporterVmResponse = vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter);
        }

        VmwareTransporterHostInfo targetTransporterInfo = null;
        VmwareTransporterHostInfo sourceTransporterInfo = vmwarePluginDtoHelperService.toPluginType(sourceTransporter, sourceTransporterVmResponse.getHostInfo(), sourceTransporterVmResponse.getVirtualMachine());
        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter, targetTransporterVmResponse.getHostInfo(),
                targetTransporterVmResponse.getVirtualMachine());
        }

        VmwareHypervisorHostInfo sourceHostInfo = vmwarePluginDtoHelperService.toPluginType(sourceDi);
        // The replica's parent is used as the host context for the replica host description.
        Identifiable replicaVmParent = (targetItem == null) ? null : (Identifiable) targetItem.getParent();
        TargetHostInfo replicaHostInfo = (replicaDi == null) ? null : vmwarePluginDtoHelperService.toPluginType(replicaVmParent, replicaDi);
        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);
        // Disk and NIC mappings come from the shared data copy service and use this class's
        // replication resolver.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForReplication(sourceObject, sourceItem, mappingResolver);
        List<Network> availableTargetNetworks = networkService.getNetworks(targetLu);
        Map<String, String> vnicMapping;
        // Network test mode switches to a separate NIC mapping builder; both builders choose among
        // the networks available on the target location.
        if (isNetworkTestMode) {
            vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForReplicationJobInTestMode(jobOptions, sourceItem, sourceObject, mappingResolver,
                availableTargetNetworks);
        } else {
            vnicMapping = dataCopyProcessingService.createNicMappingFromNetworkMappingForReplicationJob(jobOptions, sourceItem, sourceObject, mappingResolver,
                availableTargetNetworks);
        }

        // The initial annotation comes from a localized template filled with the application name
        // and a formatted timestamp.
        String annotation = Lang.get("vmware.services.job.execution.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        // The stored transporter mode is converted into the plugin's enum.
        JobConstants.TRANSPORT_MODE transporterMode = DtoHelperService.convertTo(JobConstants.TRANSPORT_MODE.class, jobOptions.getTransporterMode());
        // Every call creates a new random job UUID, so repeated requests for the same source
        // object never share one.
        String uuid = UUID.randomUUID().toString();

        String vmFolderMor = null;
        // The target folder is optional; without a resolvable folder a null folder id goes into
        // the mapping.
        Folder folder = InventoryUtils.get(gr, sourceObject.getTargetVmFolderVid());
        if (folder != null) {
            vmFolderMor = folder.getMorId();
        }
        // The last argument is true only when the job forces thin disks.
        VmReplicationMappingInfo mappingInfo = new VmReplicationMappingInfo(
            mappingResolver.resolveConfigFileTargetStorage(sourceObject),
            vmFolderMor,
            vdiskMapping,
            vnicMapping,
            JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode()));

        // Encryption and network acceleration are decided by inherited helpers from the
        // transporter pair, the job and the source VM.
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);

        JobConstants.NETWORK_ACCELERATION_MODE networkAccelerationMode = getNetworkAccelerationMode(sourceTransporter, targetTransporter, replicationJob, sourceItem, false);

        // The start time is converted to the replication job's timezone and then used for both the
        // start date and the English-formatted start date.
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
        // Skipping unused blocks is kept only for Windows sources; a Linux source with the option
        // on sends false.
        skipUnusedBlocks = skipUnusedBlocks && sourceItem.isWindowsPlatform();
        // The skip check is requested only while skipping is still on and the source object's
        // consistency check flag is true.
        boolean checkSkipUnusedBlocks = skipUnusedBlocks && sourceObject.getDataConsistencyCheckEnabled() != null && sourceObject.getDataConsistencyCheckEnabled();
        // Skipping custom UUID generation applies only when a replica is already recorded; on a
        // first run it is forced off.
        skipCustomUuidGeneration = skipCustomUuidGeneration && sourceObject.getTargetVid() != null;
        // Block size comes from the shared data copy service rather than from the job options.
        Integer blockSize = dataCopyProcessingService.getBlockSize();
        pluginJob
            .setName(currentJob.getName())
            .setUuid(uuid)
            .setInitialAnnotation(annotation)

            .setJobStartDate(jobStart)
            .setSourceTransporter(sourceTransporterInfo)
            .setTargetTransporter(targetTransporterInfo)
            .setSourceHostInfo(sourceHostInfo)
            .setTargetHostInfo(targetHostInfo)
            .setReplicaHostInfo(replicaHostInfo)
            .setDisksToProcess(disksToProcess)
            .setSourceVm(new JobObjectInfo(sourceItem.getMorId(), sourceItem.getName()))
            .setTargetVmName(targetName)
            .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
            .setVmMappingInfo(mappingInfo)
            .setLastSavepointUuid(targetItem != null ? targetItem.getLastSavepointUuid() : null)
            .setUseAppAwareProcessing(useAppAware)
            .setIgnoreAppAwareProcessingFailure(appAwareIgnoreErrors)
            .setNetworkAccelerationMode(networkAccelerationMode)
            .setEncryptData(useEncryption)

            .setSkipSwap(skipSwap)
            .setSkipUnusedBlocks(skipUnusedBlocks)
            .setCheckSkipUnusedBlocks(checkSkipUnusedBlocks)
            .setProfilingEnabled(jobOptions.isProfilingEnabled())
            .setBlockSize(blockSize)
            .setTransporterMode(transporterMode)
            .setDiffTrackingMode(differentialTrackingMode)
            .setDiffTrackingFallbackAction(differentialTrackingFallbackAction)
            .setResetCbt(resetHypervisorBeforeRun)

            .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
            .setBandwidthLimit(bandwidthLimit)
            .setSkipVmwareToolOudatedCheck(isSkipVmwareToolOutdatedCheck())
            .setSkipCustomUuidGeneration(skipCustomUuidGeneration)
            .setTimestampFormat(LocaleUtils.getTimestampFormat10())
        ;
        // The custom state saved on the source object by an earlier run is handed back to the
        // plugin; for a realtime run outside the sync phase it is cleared further down.
        pluginJob.setCustomState(sourceObject.getCustomState());
        // Realtime jobs need retention options in the job options and a target transporter,
        // because both are dereferenced below without null checks.
        if (replicationJob.getType() == com.company.product.services.job.management.core.model.Job.TYPE.REAL_TIME_REPLICATION) {
            pluginJob.setRealtimeReplication(true);

            RealtimeReplicationJobRetention realtimeReplicationJobRetention = jobOptions.getRealtimeReplicationJobRetention();
            // The journal history limit becomes seconds: a missing value is 0, HOUR multiplies by
            // 3600 and DAY by 86400, so 2 days gives 172800; any other type keeps the raw number.
            int journalHistoryLimit = realtimeReplicationJobRetention.getJournalHistoryLimit() == null ? 0
                : realtimeReplicationJobRetention.getJournalHistoryLimit();
            RealtimeReplicationJobRetention.JOURNAL_HISTORY_TYPE journalHistoryLimitType = realtimeReplicationJobRetention.getJournalHistoryLimitType();
            if (RealtimeReplicationJobRetention.JOURNAL_HISTORY_TYPE.HOUR.equals(journalHistoryLimitType)) {
                journalHistoryLimit = journalHistoryLimit * 60 * 60;
            } else if (RealtimeReplicationJobRetention.JOURNAL_HISTORY_TYPE.DAY.equals(journalHistoryLimitType)) {
                journalHistoryLimit = journalHistoryLimit * 24 * 60 * 60;
            }

            // Without an explicit size limit, the target datastore default is used unscaled; only
            // an explicit value is scaled, in long arithmetic: 5 GB gives 5368709120 and 1 TB
            // gives 1099511627776.
            long journalSizeLimit =
                (realtimeReplicationJobRetention.getJournalSizeLimit() == null) ? getDefaultDatastoreJournalSize(sourceObject) : realtimeReplicationJobRetention.getJournalSizeLimit();
            RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE journalSizeLimitType = realtimeReplicationJobRetention.getJournalSizeLimitType();
            if (realtimeReplicationJobRetention.getJournalSizeLimit() != null && RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE.GB.equals(journalSizeLimitType)) {
                journalSizeLimit = journalSizeLimit * 1024 * 1024 * 1024;
            } else if (realtimeReplicationJobRetention.getJournalSizeLimit() != null && RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE.TB.equals(journalSizeLimitType)) {
                journalSizeLimit = journalSizeLimit * 1024 * 1024 * 1024 * 1024;
            }

            // The RPO becomes seconds only for MINUTE, so 15 gives 900 and a missing value gives
            // 0; for other types the value passes unchanged and may be null.
            Integer rpo = realtimeReplicationJobRetention.getRecoveryPointObjective();
            RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE rpoType = realtimeReplicationJobRetention.getRecoveryPointObjectiveType();
            if (RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.MINUTE.equals(rpoType)) {
                rpo = rpo == null ? 0 : rpo * 60;
            }

            // The per-VM source cache limit follows the same unit conversion as the journal size,
            // and a missing value counts as 0.
            JobOptions.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM cacheLimitType = jobOptions.getLimitDataStorageOnSourceHostPerVmType();
            long cacheLimitValue = jobOptions.getLimitDataStorageOnSourceHostPerVmValue() == null ? 0 : jobOptions.getLimitDataStorageOnSourceHostPerVmValue();
            if (JobOptions.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM.GB.equals(cacheLimitType)) {
                cacheLimitValue = cacheLimitValue * 1024 * 1024 * 1024;
            } else if (JobOptions.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM.TB.equals(cacheLimitType)) {
                cacheLimitValue = cacheLimitValue * 1024 * 1024 * 1024 * 1024;
            }

            RealtimeReplicationJobRetention.JOURNAL_MODE journalMode = realtimeReplicationJobRetention.getJournalMode();

            // journal mode is passed to the plugin as 1 for rollback, 0 otherwise
            RealtimeReplicationRetentionInfo realtimeReplicationRetentionInfo = new RealtimeReplicationRetentionInfo()
                .setJournalHistoryLimit(journalHistoryLimit)
                .setJournalSizeLimit(journalSizeLimit)
                .setSourceCacheDataLimit(cacheLimitValue)
                .setRpo(rpo)
                .setJournalMode(journalMode == RealtimeReplicationJobRetention.JOURNAL_MODE.ROLLBACK ? 1 : 0);

            // Values come back in key order, so index 0 is the retry count and index 1 the
            // interval in minutes; a non-numeric value makes parseInt throw.
            List<String> settings = settingsService.getValues("system.job.run.retry.count", "system.job.run.retry.interval");
            int maxRetryCount = Integer.parseInt(settings.get(0));
            int retryIntervalMinutes = Integer.parseInt(settings.get(1));

            // The retry delay is sent in seconds, so a 5-minute interval gives 300. The replica
            // lock exists only when a replica exists and the transporter lock only with a target
            // transporter, both under the realtime run reason.
            pluginJob.setRealtimeReplicationRetentionInfo(realtimeReplicationRetentionInfo)
                .setSyncPhaseOfRealtimeReplication(isRealtimeSyncPhase)
                .setRetryCount(maxRetryCount)
                .setRetryDelay(retryIntervalMinutes * 60)
                .setReplicaExclusiveLock(targetItem == null ? null : ReplicaExclusiveLock.createLock(
                    lockService, targetItem,
                    LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN,
                    LockOwner.create(Lang.get("service.realtime.replication.replica.exclusive.plugin.lock"))))
                .setTransporterExclusiveLock(targetTransporter == null ? null : TransporterExclusiveLock.createLock(
                    lockService, targetTransporter,
                    LockingConstants.LOCK_REASON.REAL_TIME_REPLICATION_JOB_RUN));

            // The source VM's host name is used, except on a standalone host, where the host value
            // from the VM's discovery item replaces it.
            String ioFilterDaemonHost = sourceItem.getHost().getName();
            if (sourceItem.getHost().isStandalone()) {
                ioFilterDaemonHost = sourceItem.getDiscoveryItem().getHost();
            }
            // Callback for the plugin that refreshes the source VM through discovery, aborting
            // when the stop listener reports a stop, then re-reads its realtime replication host
            // info; any failure is reported and yields null instead of propagating.
            RealtimeReplicationService.HostDetector hostDetector = () -> {
                List<VirtualMachine> virtualMachines = Arrays.asList(sourceItem);
                try {
                    vmwareDiscoveryService.refresh(virtualMachines, () -> stopListener.isStopped());
                    // Reattached after the refresh so that the host info is read from the result
                    // of gr.reattach rather than from the captured instance.
                    VirtualMachine sourceItem2 = gr.reattach(sourceItem);
                    return realtimeReplicationJobService.getRealtimeReplicationHostInfo(sourceItem2);
                } catch (Exception e) {
                    alerter.error("Refresh VM have the trouble:" + e.getMessage());
                    return null;
                }
            };

            // The pre-shared key of the source host's transporter goes into the daemon host info
            // below, which is given no fingerprint.
            RealtimeReplicationJobService.PreSharedKeyAndFingerprintResponse response = realtimeReplicationJobService.getPreSharedKeyAndFingerprintOfTransporter(gr.reattach(sourceItem.getHost()));
            pluginJob.setIoFilterDaemonHostInfo(new RealtimeReplicationHostInfo(ioFilterDaemonHost, 33088, response.getPreSharedKey(), null));
            pluginJob.setHostDetector(hostDetector);
            // The journal service is described by the target transporter's host plus its runtime
            // key and fingerprint bytes, with the fingerprint value set again on the result.
            pluginJob.setJournalServiceHostInfo(new RealtimeReplicationHostInfo(targetTransporterInfo.getHost(), 33089, targetTransporter.getRuntimeInfo().getKeyInBytes(),
                targetTransporter.getRuntimeInfo().getFingerprintInBytes()).setFingerprint(targetTransporter.getRuntimeInfo().getFingerprint()));

            // Outside the sync phase a stored custom state is dropped with a warning, so only the
            // sync phase resumes from earlier state.
            if (!isRealtimeSyncPhase && pluginJob.getCustomState() != null) {
                alerter.l7warn("service.realtime.replication.initial.phase.has.custom.state");
                pluginJob.setCustomState(null);
            }
        }

        // The listeners and the plugin lock service all act under the system account.
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // Receives the discovery items of the source VM, the target location and both transporter
        // VMs; the target transporter item is null without a target transporter.
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, currentJob, sourceDi, targetDi,
            sourceTransporterVmResponse.getDiscoveryItem(), targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(), activity);
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, currentJob, jobExecution,
            sourceObject, sourceTransporter, targetTransporter, targetName, null, null);

        // Plugin lock requests are owned by the current job and use the replication reason; the
        // realtime locks above use their own reason.
        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(currentJob), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);
        // Nothing is executed here; the request only bundles the plugin job with its listeners and
        // lock service.
        return new ExecuteJobRequest()
            .setJob(pluginJob)
            .setJobProgressListener(progressListener)
            .setCustomStateListener(customStateListener)
            .setJobVolatileObjectListener(vol)
            .setJobStopListener(stopListener)
            .setJobEventListener(jel)
            .setLockService(pluginLockService);
    }

    /**
     * Default realtime journal size: the target storage capacity, capped at 20 times
     * CommonConstants.SIZE_TB, so a storage of 8 such units yields 8 and one of 50 yields 20; the
     * target storage VID must resolve.
     */
    private long getDefaultDatastoreJournalSize(SourceObject sourceObject) {
        Storage storage = InventoryUtils.getExisting(gr, sourceObject.getTargetStorageVid());
        return Math.min(storage.getCapacity(), CommonConstants.SIZE_TB * 20);//Minimum space either storage size or journal maximum size
    }

    /**
     * Builds the plugin request for replicating from a backup object. It picks a savepoint,
     * resolves the repository that holds it, builds recovery disk and NIC mappings, checks backup
     * encryption, fills a BackupReplicationJobImpl and wraps it as in the live variant. There is
     * no source hypervisor host, so the source discovery items are null. Only jobExecution is
     * passed through gr.reattach here.
     */
    public ExecuteJobRequest prepareReplicationFromBackupPluginCall(final EventConstants.ACTIVITY activity, final DateTime startTime, final com.company.product.services.job.management.core.model.Job replicationJob,
        JobExecution jobExecution, JobObject sourceObject, BackupObject sourceItem,
        final String targetName, final TransporterHost sourceTransporter, TransporterHost targetTransporter, final int disksToProcess, final JobProgressListener progressListener,
        final JobCustomStateListener customStateListener, final JobStopListener stopListener, @N final Long bandwidthLimit) throws Exception {
        // Final alias of the backup object, used for the alarm events and for the source backup
        // descriptor.
        final BackupObject bo = sourceItem;

        jobExecution = gr.reattach(jobExecution);
        com.company.product.services.job.management.core.model.Job currentJob = jobExecution.getJob();
        BackupReplicationJobImpl pluginJob = new BackupReplicationJobImpl();
        VirtualMachine targetItem = InventoryUtils.get(gr, sourceObject.getTargetVid());
        Pair<String, Long> targetLuInfo = InventoryTypeService.fromVid(sourceObject.getTargetLuVid());
        Identifiable targetLu = InventoryUtils.getExisting(gr, targetLuInfo);
        VmwareDiscoveryItem targetDi = ((DiscoveryItemAware<VmwareDiscoveryItem>) targetLu).getDiscoveryItem();
        // The source transporter is converted by the generic helper without resolving a
        // transporter VM, because no source discovery item exists in this path.
        TransporterHostInfo sourceTransporterInfo = PluginDtoHelperService.toPluginType(gr, sourceTransporter);
        VmwareTransporterHostInfo targetTransporterInfo = null;
        // The target transporter is optional, and its VM is resolved against the target location.
        ResolveTransporterVmResponse targetTransporterVmResponse = targetTransporter != null ? vmwareTransporterVmResolver.resolveTransporterVm(targetDi, targetTransporter) : null;
        if (targetTransporter != null) {
            targetTransporterInfo = vmwarePluginDtoHelperService.toPluginType(targetTransporter, targetTransporterVmResponse.getHostInfo(), targetTransporterVmResponse.getVirtualMachine());
        }

        TargetHostInfo targetHostInfo = vmwarePluginDtoHelperService.toPluginType(targetLu, targetDi);
        // The chosen savepoint drives the repository lookup, the disk and NIC mappings and the
        // encryption check.
        SavepointSelectionResponse spSelectionResult = savepointService.selectSavepoint(null, sourceItem, false);

        BackupRepository sourceBackupRepository = sourceItem.getRepository();
        // For a federated repository, the repository that actually holds the chosen savepoint is
        // loaded by id; it replaces the object's own repository in the plugin job and in the event
        // listener.
        if (sourceBackupRepository.isFederatedRepository()) {
            sourceBackupRepository = gr.get(BackupRepository.class, spSelectionResult.getSavepoint().getActualRepositoryId());
        }

        JobOptions jobOptions = replicationJob.getJobOptions();
        // The recovery mapping builders take the selected savepoint as input instead of a live
        // source VM.
        Map<String, String> vdiskMapping = dataCopyProcessingService.createDiskMappingForRecovery(replicationJob, sourceObject, activity, spSelectionResult, mappingResolver);
        Map<String, String> vnicMapping = dataCopyProcessingService.createNicMappingForRecovery(sourceObject, spSelectionResult, mappingResolver);
        String annotation = Lang.get("vmware.services.job.execution.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
        String folderMorId = null;
        Folder folder = InventoryUtils.get(gr, sourceObject.getTargetVmFolderVid());
        if (folder != null) {
            folderMorId = folder.getMorId();
        }
        String targetConfigStorageMorId = mappingResolver.resolveConfigFileTargetStorage(sourceObject);
        BackupRecoveryMappingInfo mappingInfo = new BackupRecoveryMappingInfo(targetConfigStorageMorId, folderMorId, vdiskMapping, vnicMapping);
        boolean useEncryption = isUseEncryptionMode(sourceTransporter, targetTransporter, currentJob, sourceItem);

        // Disks are converted to thin only when the job's thin disk mode is FORCE_THIN.
        boolean convertToDiskToThin = JobOptions.THIN_DISK_MODE.FORCE_THIN.equals(jobOptions.getThinDiskMode());
        DateTime jobStart = DatetimeUtils.toTimezone(startTime, replicationJob.resolveTimezone());
        String uuid = UUID.randomUUID().toString();

        // The savepoint's encryption info is looked up with the job's encryption password id.
        BackupEncryptionInfo backupEncryptionInfo = savepointEncryptionOptionsService.getSavepointEncryptionInfo(spSelectionResult.getSavepoint(), jobOptions.getEncryptionPasswordId());

        // An encrypted backup that still needs a password raises an alarm and fails with a
        // JobActionException before anything is sent to the plugin.
        if (backupEncryptionInfo.isUseBackupEncryption() && backupEncryptionInfo.isNeedPassword()) {
            alarm(new EventBecr002(replicationJob, bo, describe(replicationJob.getHvType())));
            throw new JobActionException(Lang.get("services.jobrunner.jo.action.backup.encryption.password.not.provided"), false);
        }

        // For encrypted backups both transporters must support them; if either is reported
        // incompatible, an alarm naming both is raised and the run fails.
        if (backupEncryptionInfo.isUseBackupEncryption()) {
            Pair<TransporterHost, TransporterHost> notCompatibleTransporterResponse = savepointEncryptionOptionsService.collectIncompatibleTransporter(sourceTransporter, targetTransporter);
            if (notCompatibleTransporterResponse.getOne() != null || notCompatibleTransporterResponse.getTwo() != null) {
                alarm(new EventBecr009(currentJob, bo, describe(currentJob.getHvType()), notCompatibleTransporterResponse.getOne(),
                    notCompatibleTransporterResponse.getTwo()));
                throw new JobRunnerException("Feature does not support");
            }
        }

        // Carries the last savepoint of both the replica, which is null on a first run, and the
        // backup object, plus the backup encryption info.
        pluginJob
            .setName(currentJob.getName())
            .setUuid(uuid)
            .setInitialAnnotation(annotation)

            .setJobStartDate(jobStart)
            .setSourceTransporter(sourceTransporterInfo)
            .setTargetTransporter(targetTransporterInfo)
            .setSourceBackupObject(new JobObjectInfo(bo.getUuid(), bo.getName()))
            .setSourceBackupRepository(PluginDtoHelperService.toPluginType(gr, sourceBackupRepository, false))
            .setTargetHostInfo(targetHostInfo)
            .setDisksToProcess(disksToProcess)
            .setTargetVmName(targetName)
            .setTargetVm(targetItem == null ? null : new JobObjectInfo(targetItem.getMorId(), targetItem.getName()))
            .setMappingInfo(mappingInfo)
            .setLastSavepointUuid(targetItem != null ? targetItem.getLastSavepointUuid() : null)
            .setLastBackupSavepointUuid(sourceItem.getLastSavepointUuid())
            .setEncryptData(useEncryption)
            .setConvertToThinDisk(convertToDiskToThin)

            .setFormattedJobStartDate(LocaleUtils.toStringEnglish(jobStart, LocaleUtils.getTimestampFormat10()))
            .setBandwidthLimit(bandwidthLimit)
            .setProfilingEnabled(jobOptions.isProfilingEnabled())
            .setTimestampFormat(LocaleUtils.getTimestampFormat10())
            .setBackupEncryptionInfo(backupEncryptionInfo)
        ;
        // The stored custom state is handed back unchanged; this path has no sync-phase rule.
        pluginJob.setCustomState(sourceObject.getCustomState());
        BasicAccountInfo accountInfo = BasicAccountInfo.createSystem();
        // No source VM or source transporter VM exists here, so those listener arguments are null.
        VmwareJobVolatileObjectListener vol = new VmwareJobVolatileObjectListener(volatileObjectService, gr, runAsService, accountInfo, currentJob, null, targetDi, null,
            targetTransporterVmResponse == null ? null : targetTransporterVmResponse.getDiscoveryItem(), activity);
        // The event listener also receives the VID of the repository resolved above.
        PluginEventListener jel = new VmwareJobPluginEventListener(EventConstants.SOURCE.JOB_EXECUTION, activity, integrationLocatorService, alerter, accountInfo, currentJob, jobExecution,
            sourceObject, sourceTransporter, targetTransporter, targetName, InventoryTypeService.toVid(sourceBackupRepository), null);

        PluginLockService pluginLockService = new PluginLockServiceImpl(alerter, runAsService, lockService, LockOwner.create(currentJob), LockingConstants.LOCK_REASON.REPLICATION_JOB_RUN, accountInfo);
        return new ExecuteJobRequest()
            .setJob(pluginJob)
            .setJobProgressListener(progressListener)
            .setCustomStateListener(customStateListener)
            .setJobVolatileObjectListener(vol)
            .setJobStopListener(stopListener)
            .setJobEventListener(jel)
            .setLockService(pluginLockService);
    }

    /**
     * Reads the setting that skips the outdated-tools check, passing false as the default.
     */
    private boolean isSkipVmwareToolOutdatedCheck() {
        return settingsService.getBooleanValue("system.vmware.skip.outdated.tools.checking", false);
    }
}
