/*
 * Registers a VM on the host of the original VM, built from the original VM's files on a storage
 * snapshot's datastore, finds the original VM snapshot on it, and unregisters it again in post
 * run. run skips objects with no storage snapshot VM info, or whose snapshot VM name and snapshot
 * MOR id are both already recorded. runInternal maps the VM path onto the snapshot datastore,
 * generates a name, registers the VM, and records path, name and MOR ids in StorageSnapshotVmInfo.
 * It then reports the VM as a volatile object and, in SAN transporter mode, rescans the source
 * transporter's disks. The recorded MOR id is what removeRegisteredVm uses to unregister, from
 * both handleError and postRun.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.call.RegisterVmRequest;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualMachineServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.snapshot.SnapshotService;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VirtualMachineService;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectServiceIntegration;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.BackupFromStorageSnapshotInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.StorageSnapshotVmInfo;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError300;
import com.company.product.services.job.run.processing.action.job.storagesnapshot.events.EventError301;
import com.company.product.services.job.run.processing.action.jobObject.storagesnapshot.AbstractStorageSnapshotJobObjectAction;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.SelectAndLockTransportersResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.TransporterDiscoveryServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.vmware.vim25.mo.ServiceInstance;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class registers the snapshot vm. It also removes the registered snapshot vm in post run.
 */
@Component(RegisterStorageSnapshotVm.BEAN_NAME)
@Scope("prototype")
public class RegisterStorageSnapshotVm extends AbstractStorageSnapshotJobObjectAction implements SupportsPostJoRun {
    public static final String BEAN_NAME = "VmwareRegisterStorageSnapshotVm";

    /**
     * Registers the snapshot VM in runInternal and unregisters it in removeRegisteredVm.
     */
    @Autowired
    private VirtualMachineService virtualMachineService;

    /**
     * Looks up the original snapshot by name on the newly registered VM.
     */
    @Autowired
    private SnapshotService snapshotService;

    /**
     * Holds the volatile-object records created after registration and removed after
     * unregistration.
     */
    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Runs the disk rescan command on the source transporter in SAN mode.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            StorageSnapshotVmInfo storageSnapshotVmInfo = getStorageSnapshotVmInfo(jobObjectRunContext);
            if (storageSnapshotVmInfo == null) {
                return RunJobObjectActionResponse.skipped();
            }

            // VM already exists. Nothing to be done here
            if (storageSnapshotVmInfo.getVmSnapshotName() != null && storageSnapshotVmInfo.getVmSnapshotMorId() != null) {
                alerter.l7info(
                        "storage.snapshot.services.jobrunner.job.action.register.snapshot.vm.exists",
                        storageSnapshotVmInfo.getVmSnapshotName(), storageSnapshotVmInfo.getVmSnapshotMorId());
                return RunJobObjectActionResponse.skipped();
            }

            return runInternal(job, jobObjectRunContext, storageSnapshotVmInfo);
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * A normal path returns succeeded. A missing snapshot or a VirtualMachineServiceException goes
     * through handleError, which may return failed or succeeded depending on the job options. Any
     * other throwable becomes a non-retryable failure.
     */
    private RunJobObjectActionResponse runInternal(
            Job job, JobObjectRunContext jobObjectRunContext, StorageSnapshotVmInfo storageSnapshotVmInfo) {
        try {
            // The job-level storage snapshot info supplies the datastore names for the path
            // mapping and is where handleError drops this VM's entry.
            JobRunContext jobRunContext = jobObjectRunContext.getParentContext();
            BackupFromStorageSnapshotInfo storageSnapshotInfo = jobRunContext.getActionState(BackupFromStorageSnapshotInfo.class);
            String sourceVid = jobObjectRunContext.getSourceObject().getSourceVid();

            // Fetch vm info required to create and register vm
            // VM name and VM's source snapshot id are required at top level so keeping it outside try block
            VirtualMachine originalVm = getVmInfo(sourceVid);
            String originalVmName = originalVm.getName();
            String originalHostMorId = originalVm.getHost().getMorId();
            String originalDatacenterMorId = originalVm.getDatacenter().getMorId();
            // The original snapshot id is used as the snapshot name searched for on the registered
            // VM.
            String originalSnapshotName = storageSnapshotVmInfo.getOriginalSnapshotId();

            String snapshotVmName = null;
            ServiceInstance si = null;
            try {
                VmwareDiscoveryItem di = originalVm.getDiscoveryItem();

                // The connection opened here is logged out in the finally block on every path,
                // including the early handleError returns.
                si = VmwareUtils.createServiceInstance(gr, di);

                // Pair one is the VM path on the snapshot datastore, pair two the generated VM
                // name.
                Pair<String, String> snapshotVmConfig = snapshotVmConfigInfo(si, originalVm, storageSnapshotInfo);
                String snapshotVmPath = snapshotVmConfig.getOne();
                snapshotVmName = snapshotVmConfig.getTwo();

                alerter.l7info(
                        "storage.snapshot.services.jobrunner.job.action.register.snapshot.vm.start", snapshotVmName, snapshotVmPath);

                // The VM is registered on the original VM's host and datacenter, using the mapped
                // path and the generated name.
                RegisterVmRequest registerVmRequest = new RegisterVmRequest(
                        si, originalHostMorId, originalDatacenterMorId, snapshotVmPath, snapshotVmName);
                com.vmware.vim25.mo.VirtualMachine snapshotVm = virtualMachineService.registerVm(registerVmRequest);

                String snapshotVmMorId = snapshotVm.getMOR().getVal();
                // Recorded before the lookup so removeRegisteredVm can unregister the VM on failure.
                storageSnapshotVmInfo.setVmName(snapshotVmName).setVmPath(snapshotVmPath).setVmMorId(snapshotVmMorId);
                String snapshotMorId = snapshotService.findSnapshotMorId(snapshotVm, originalSnapshotName);
                // Snapshot not found on the registered vm
                if (snapshotMorId == null) {
                    // Because the MOR id was recorded just above, handleError's removeRegisteredVm
                    // unregisters this VM before the error is reported.
                    return handleError(job, jobObjectRunContext, storageSnapshotInfo, sourceVid, originalVmName, snapshotVmName);
                }

                // Once both snapshot fields are set, a later run of this action takes the
                // already-exists skip in run.
                storageSnapshotVmInfo.setVmName(snapshotVmName).
                        setVmPath(snapshotVmPath).
                        setVmMorId(snapshotVmMorId).
                        setVmSnapshotName(originalSnapshotName).
                        setVmSnapshotMorId(snapshotMorId);

                // Failures to create the volatile record are only logged, so registration still
                // counts as success.
                createVmVolatileObject(di, snapshotVmMorId, snapshotVmName);

                alerter.l7info(
                        "storage.snapshot.services.jobrunner.job.action.register.snapshot.vm.success", snapshotVmName);

                // Rescan scsi bus if SAN transporter
                if (JobOptions.TRANSPORTER_MODE.SAN.equals(job.getJobOptions().getTransporterMode())) {
                    // The transporter selection is read from this job object's action state;
                    // rescanScsiBus uses its source transporter.
                    SelectAndLockTransportersResponse detectionResponse = jobObjectRunContext.getActionState(SelectAndLockTransportersResponse.class);
                    rescanScsiBus(detectionResponse);
                }
            } catch (VirtualMachineServiceException ex) {
                // Treated the same as a missing snapshot: any VM already recorded is unregistered
                // and the job options decide between failure and success.
                return handleError(job, jobObjectRunContext, storageSnapshotInfo, sourceVid, originalVmName, snapshotVmName);
            } finally {
                if (si != null) {
                    si.getServerConnection().logout();
                }
            }

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }
    }

    /**
     * Execute disk rescan command for SAN
     */
    private void rescanScsiBus(SelectAndLockTransportersResponse detectionResponse) throws TransporterDiscoveryServiceException {
        TransporterHost sourceTransporter = detectionResponse.getSourceTransporter();

        Credential credential = new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD).setUsername(null).
                setPassword(null);

        String scanCommand;
        if (sourceTransporter.isLinuxTransporter()) {
            scanCommand = "sudo rescan-scsi-bus.sh -r -c";
        } else {
            scanCommand = "echo rescan | diskpart";
        }

        transporterDiscoveryService.executeCommand(sourceTransporter, credential, scanCommand, null, CommonConstants.TRANSPORTER_SCRIPT_EXEC_TIMEOUT, null);
    }

    /**
     * Get original vm info
     */
    private VirtualMachine getVmInfo(final String vmVid) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() {
                VirtualMachine localVm = InventoryUtils.getExisting(gr, vmVid);
                gr.initialize(localVm.getDiscoveryItem());
                gr.initialize(localVm.getDatacenter());
                return (T) localVm;
            }
        });
    }

    /**
     * Order matters here: the recorded VM is unregistered first, then this object's entry is
     * dropped from the job-level info. Then, if the job options fail the action when a storage
     * snapshot can't be used, EventError300 is raised and a failure returned; otherwise
     * EventError301 is raised and the object continues as succeeded.
     */
    private RunJobObjectActionResponse handleError(
            Job job, JobObjectRunContext jobObjectRunContext, BackupFromStorageSnapshotInfo storageSnapshotInfo,
            String vmSourceVid, String originalVmName, String snapshotVmName) {
        removeRegisteredVm(jobObjectRunContext);
        storageSnapshotInfo.removeVmInfo(vmSourceVid);
        String reason = Lang.get("storage.snapshot.services.jobrunner.job.action.register.snapshot.vm.failed", snapshotVmName);

        if (isFailedActionWhenCanNotUseStorageSnapshot(job.getJobOptions())) {
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError300(job, originalVmName, reason));
            return RunJobObjectActionResponse.failed(reason);
        } else {
            alerter.alarmError(EventConstants.SOURCE.JOB, new EventError301(job, originalVmName, reason));
            return RunJobObjectActionResponse.succeeded();
        }
    }

    /**
     * Package-private and random on each call: for a UUID beginning "3f2a9c1e-" the fragment is
     * "3f2a9". The fragment and the product acronym are combined with the original name through
     * the localized format. Truncation keeps the start of the formatted text, so any excess at its
     * end is cut.
     */
    String generateSnapshotVmName(String originalVmName) {
        int randomUuidLength = 5;
        String uuid = StringUtils.substring(UUID.randomUUID().toString(), 0, randomUuidLength);
        String formattedVmName = Lang.get("services.storage.snapshot.register.vm.format",
                VersionService.getProductVersion().getProductAcronymName(), uuid, originalVmName
        );
        // Name is limited to 80 characters
        return formattedVmName.substring(0, Math.min(formattedVmName.length(), VmwareConstants.VM_NAME_MAX_LENGTH));
    }

    /**
     * Map original vm path with snapshot datastore path
     */
    private String getSnapshotVmPath(String originalVmPath, String originalDsName, String snapshotDsName) {
        // Example: "[ds1] vm1/vm1.vmx" with original "ds1" and snapshot "snap-ds1" becomes
        // "[snap-ds1] vm1/vm1.vmx"; String.replace rewrites every occurrence of the bracketed
        // name.
        return originalVmPath.replace("[" + originalDsName + "]", "[" + snapshotDsName + "]");
    }

    /**
     * Get required vm config info i.e snapshot vm path and vm name
     */
    private Pair<String, String> snapshotVmConfigInfo(
            ServiceInstance si, VirtualMachine originalVm, BackupFromStorageSnapshotInfo storageSnapshotInfo) {
        String originalVmName = originalVm.getName();
        String snapshotDatastoreName = storageSnapshotInfo.getSnapshotHypervisorStorageName();
        String originalDatastoreName = storageSnapshotInfo.getOriginalHypervisorStorageName();

        com.vmware.vim25.mo.VirtualMachine vmwareVm = VmwareUtils.createVm(originalVm.getMorId(), si);
        String originalVmPath = VmwareUtils.getVmPath(vmwareVm);
        String snapshotVmPath = getSnapshotVmPath(originalVmPath, originalDatastoreName, snapshotDatastoreName);
        String snapshotVmName = generateSnapshotVmName(originalVmName);

        return new ImmutablePair<>(snapshotVmPath, snapshotVmName);
    }

    @Override
    public RunJobObjectActionResponse postRun(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            removeRegisteredVm(jobObjectRunContext);

            return RunJobObjectActionResponse.succeeded();
        } catch (Throwable t) {
            alerter.error(t);
            return RunJobObjectActionResponse.failed(t);
        }
    }

    /**
     * Does nothing when no VM MOR id is recorded. If unregistering fails, it logs and returns
     * before reporting removal, so the volatile record stays. Any other throwable is logged and
     * never propagated to handleError or postRun.
     */
    private void removeRegisteredVm(JobObjectRunContext jobObjectRunContext) {
        try {
            StorageSnapshotVmInfo storageSnapshotVmInfo = getStorageSnapshotVmInfo(jobObjectRunContext);
            if (storageSnapshotVmInfo == null || storageSnapshotVmInfo.getVmMorId() == null) {
                return;
            }

            // The original VM's VID leads to its discovery item, which unregisterVm needs together
            // with the snapshot VM's MOR id.
            String originalVmId = storageSnapshotVmInfo.getVid();
            VirtualMachine originalVm = getVmInfo(originalVmId);
            VmwareDiscoveryItem di = originalVm.getDiscoveryItem();

            String vmMorId = storageSnapshotVmInfo.getVmMorId();
            String snapshotVmName = storageSnapshotVmInfo.getVmName();

            try {
                virtualMachineService.unregisterVm(di, vmMorId);
            } catch (VirtualMachineServiceException ex) {
                alerter.error(Lang.get("storage.snapshot.services.jobrunner.job.action.unregister.snapshot.vm.failed",
                        snapshotVmName), ex);
                return;
            }

            alerter.l7info("storage.snapshot.services.jobrunner.job.action.unregister.snapshot.vm.success", snapshotVmName);

            reportVmVolatileObjectRemoval(di, vmMorId);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void createVmVolatileObject(
            VmwareDiscoveryItem discoveryItem, String vmMorId, String vmName) {
        try {
            ReportObjectCreatedRequest createRequest = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setIntegrationObjectType(VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(VmwareConstants.TYPE.VMWARE_SNAPSHOT_VM)
                    .setObjectIdentifier(vmMorId)
                    .setObjectName(vmName)
                    .setObsoleteImmediately(false);

            volatileObjectService.create(createRequest);

        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    private void reportVmVolatileObjectRemoval(
            VmwareDiscoveryItem discoveryItem, String vmMorId) {
        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.VMWARE)
                    .setIntegrationObjectType(VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.GENERIC.toString())
                    .setParentType(VmwareConstants.TYPE.VMWARE_DISCOVERY_ITEM)
                    .setParentIdentifier(discoveryItem.getId().toString())
                    .setObjectType(VmwareConstants.TYPE.VMWARE_SNAPSHOT_VM)
                    .setObjectIdentifier(vmMorId);

            volatileObjectService.reportRemoval(removeRequest);

        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }
}
