/*
 * Decides whether storage-array snapshots can be used for one VMware virtual machine or for the
 * selected VMs of a job. It checks that every disk sits on the VM's configuration datastore. It
 * then asks the device integrations for the supported device types, in list order, for a storage
 * volume mapped to that datastore, and checks that the volume is accessible. For a job, every
 * selected VM must pass and share one host, datastore and storage volume. The same device types
 * drive scanMapping, removeMapping and the volume lookup, which all locate integrations through
 * IntegrationLocatorService. The class also reports removed VMware snapshot volatile objects and
 * separates template VMs from normal ones.
 */
package com.company.product.hypervisors.vmware.storagesnapshot;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.volatiles.VmwareVolatileObjectServiceIntegration;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.StorageSnapshotVolume;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepMetadata;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.ExecutionStepState;
import com.company.product.services.storagesnapshot.call.GetSupportedStorageSnapshotResponse;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotDeviceServiceIntegration;
import com.company.product.services.storagesnapshot.integration.StorageSnapshotServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class VmwareStorageSnapshotServiceIntegration implements StorageSnapshotServiceIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    @Autowired
    private VolatileObjectService volatileObjectService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * The order of this list matters: getStorageSnapshotVolume returns the first mapping found, so
     * HPE3PAR is asked first, then HPE_NIMBLE, then NETAPP.
     */
    @Override
    public List<CommonConstants.StorageSnapshotDeviceType> getDeviceTypeSupported() {
        return Arrays.asList(CommonConstants.StorageSnapshotDeviceType.HPE3PAR, CommonConstants.StorageSnapshotDeviceType.HPE_NIMBLE,
                CommonConstants.StorageSnapshotDeviceType.NETAPP);
    }

    /**
     * The argument must be the VMware discovery VirtualMachine, because it is cast without a
     * check. The checks run in order: one datastore, then a mapped volume, then an accessible
     * volume. Only the last case returns a supported response, which carries the device type, the
     * volume vid, the volume name, the datastore vid and the host MOR id.
     */
    @Override
    public GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(VirtualMachine vm) {
        com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine vmwareVm = (com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine) vm;
        List<VirtualDisk> virtualDisks = vmwareVm.getVirtualDisks();
        // Starts as true, so a VM with no virtual disks passes this check and goes on to the
        // volume lookup.
        boolean isSameDatastore = true;
        Long datastoreId = vmwareVm.getConfigLocation().getId();
        String datastoreVid = InventoryTypeService.toVid(vmwareVm.getConfigLocation());
        String hostMorId = vmwareVm.getHost().getMorId();
        // Find if there are any disks residing on other datastore
        for (VirtualDisk item : virtualDisks) {
            // Disks are compared by datastore id against the config location. For example, config
            // on datastore 5 with disks on 5 and 7 stops at the second disk and gives the "not
            // reside on one datastore" result.
            if (!datastoreId.equals(item.getDatastore().getId())) {
                isSameDatastore = false;
                break;
            }
        }
        if (!isSameDatastore) {
            return GetSupportedStorageSnapshotResponse.notSupported(Lang.get("storage.snapshot.services.condition.disks.not.reside.on.one.datastore", vm.getName()));
        }
        Optional<StorageSnapshotVolume> volumeOptional = getStorageSnapshotVolume(datastoreId);

        if (!volumeOptional.isPresent()) {
            return GetSupportedStorageSnapshotResponse.notSupported(Lang.get("storage.snapshot.services.condition.disks.not.reside.on.storage", vm.getName()));
        }
        StorageSnapshotVolume volume = volumeOptional.get();
        if (!volume.isAccessible()) {
            // An inaccessible volume still returns its identifiers with the message, unlike the
            // two earlier not-supported cases.
            return GetSupportedStorageSnapshotResponse.notSupportedByStorageInaccessible(volume.getDeviceType(), InventoryTypeService.toVid(volume), volume.getVolumeName(), datastoreVid,
                    Lang.get("storage.snapshot.services.condition.storage.inaccessible", volume.getName()));
        }
        return GetSupportedStorageSnapshotResponse.supported(volume.getDeviceType(), InventoryTypeService.toVid(volume), volume.getVolumeName(), datastoreVid, hostMorId);
    }

    /**
     * Works on a reattached copy of the job inside a GenericResolver read closure. A null
     * sourceVids means every job object is checked; otherwise only the listed vids are checked.
     * Any exception is passed to the alerter, and the method then returns a plain notSupported
     * response.
     */
    @Override
    public GetSupportedStorageSnapshotResponse getSupportedStorageSnapshot(Job initialJob, List<String> sourceVids) {
        try {
            return gr.readAndReturn(new ExecuteAndReturnClosure() {
                @Override
                public <T> T execute() {
                    Job job = gr.reattach(initialJob);
                    String storageVid = null;
                    String hostMorId = null;
                    String hypervisorStorageVid = null;
                    // This default is returned when no job object is checked, for example when
                    // sourceVids shares no vid with the job.
                    GetSupportedStorageSnapshotResponse response = GetSupportedStorageSnapshotResponse.notSupported();
                    for (SourceObject sourceObject : job.getObjects()) {
                        if (sourceVids != null && !sourceVids.contains(sourceObject.getSourceVid())) {
                            continue;
                        }
                        VirtualMachine vm = getExistingVm(sourceObject.getSourceVid());
                        // The first VM that is not supported ends the loop and returns its own
                        // reason unchanged.
                        response = getSupportedStorageSnapshot(vm);

                        if (!response.isSupported()) {
                            return (T) response;
                        }
                        // The three tracked values are null only for the first checked VM, so it
                        // sets the baseline. Each later VM is checked for host, then datastore,
                        // then storage volume. For example, if VM A is on host h1 with datastore
                        // d1 and VM B is on h1 with d2, the datastore message is returned.
                        if (hostMorId != null && !response.getHostMorId().equals(hostMorId)) {
                            return (T) GetSupportedStorageSnapshotResponse.notSupported(Lang.get("storage.snapshot.services.condition.vms.not.reside.on.one.host"));
                        }
                        if (hypervisorStorageVid != null && !response.getHypervisorStorageVid().equals(hypervisorStorageVid)) {
                            return (T) GetSupportedStorageSnapshotResponse.notSupported(Lang.get("storage.snapshot.services.condition.vms.not.reside.on.one.datastore"));
                        }
                        if (storageVid != null && !response.getStorageVid().equals(storageVid)) {
                            return (T) GetSupportedStorageSnapshotResponse.notSupported(Lang.get("storage.snapshot.services.condition.vms.not.reside.on.one.storage"));
                        }

                        // These values are stored only after all checks pass, so they always hold
                        // the values every VM checked so far agrees on.
                        storageVid = response.getStorageVid();
                        hostMorId = response.getHostMorId();
                        hypervisorStorageVid = response.getHypervisorStorageVid();
                    }
                    // When all VMs agree, the last VM's supported response is what is returned.
                    return (T) response;
                }
            });
        } catch (Exception e) {
            alerter.error(e);
        }
        return GetSupportedStorageSnapshotResponse.notSupported();
    }

    /**
     * Identifies the snapshot as a VMWARE_SNAPSHOT object under its VM, using the VM's plugin
     * identifier as the parent. Only VolatileObjectServiceException is caught and passed to the
     * alerter; other exceptions reach the caller.
     */
    @Override
    public void reportRemovalSnapshotVolatileObject(Job job, VirtualMachine vm, String snapshotId) {
        try {
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest().setHvType(CommonConstants.HvType.VMWARE)
                    .setIntegrationObjectType(VmwareVolatileObjectServiceIntegration.SERIALIZED_OBJECT_TYPE.PLUGIN_OBJECT.toString())
                    .setParentType(VmwareConstants.TYPE.VM).setParentIdentifier(vm.getPluginIdentifier())
                    .setObjectType(VmwareConstants.TYPE.VMWARE_SNAPSHOT)
                    .setObjectIdentifier(snapshotId)
                    .setJob(job);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (VolatileObjectServiceException e) {
            alerter.error(e);
        }
    }

    @Override
    public void scanMapping(DiscoveryItem discoveryItem) {
        List<CommonConstants.StorageSnapshotDeviceType> deviceTypes = getDeviceTypeSupported();
        for (CommonConstants.StorageSnapshotDeviceType deviceType : deviceTypes) {
            // The integrations map is looked up by device type for each type, so every supported
            // device type gets the discovery item.
            StorageSnapshotDeviceServiceIntegration integration = integrationLocatorService.getIntegrations(StorageSnapshotDeviceServiceIntegration.class).get(deviceType);
            integration.scanMappingDevice(discoveryItem);
        }
    }

    @Override
    public void removeMapping(DiscoveryItem discoveryItem) {
        List<CommonConstants.StorageSnapshotDeviceType> deviceTypes = getDeviceTypeSupported();
        for (CommonConstants.StorageSnapshotDeviceType deviceType : deviceTypes) {
            StorageSnapshotDeviceServiceIntegration integration = integrationLocatorService.getIntegrations(StorageSnapshotDeviceServiceIntegration.class).get(deviceType);
            integration.removeMappingDevice(discoveryItem);
        }
    }

    /**
     * Asks each device integration for the mapping of this VMware datastore id. It returns the
     * first one found in getDeviceTypeSupported order, or empty when no device maps it.
     */
    public Optional<StorageSnapshotVolume> getStorageSnapshotVolume(Long storageId) {
        List<CommonConstants.StorageSnapshotDeviceType> deviceTypes = getDeviceTypeSupported();
        for (CommonConstants.StorageSnapshotDeviceType deviceType : deviceTypes) {
            StorageSnapshotDeviceServiceIntegration integration = integrationLocatorService.getIntegrations(StorageSnapshotDeviceServiceIntegration.class).get(deviceType);
            Optional<StorageSnapshotVolume> volumeOptional = integration.getMappingByHypervisorStorageId(CommonConstants.HvType.VMWARE, storageId);
            if (volumeOptional.isPresent()) {
                return volumeOptional;
            }
        }
        return Optional.empty();
    }

    /**
     * Only execution steps whose run type is RUN are checked. The method returns false at the
     * first such step whose source VM is not a template. If there are no RUN steps, it returns
     * true.
     */
    @Override
    public boolean isAllSourceVmTemplate(JobRunContext jobRunContext) {
        ExecutionStepState executionStepState = jobRunContext.getActionState(ExecutionStepState.class);
        for (Map.Entry<String, ExecutionStepMetadata> entry : executionStepState.getJobObjectToStep().entrySet()) {
            ExecutionStepMetadata executionStepMetadata = entry.getValue();
            if (ExecutionStepMetadata.RUN_TYPE.RUN == executionStepMetadata.getRunType()) {
                VirtualMachine vm = getExistingVm(executionStepMetadata.getSrcInfo().getVid());
                if (!vm.isVmTemplate()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public List<String> extractSourceVmVid(List<String> vids) {
        List<String> sourceVmVids = new ArrayList<>();
        if (vids.isEmpty()) {
            return Collections.emptyList();
        }
        for (String vid : vids) {
            VirtualMachine vm = getExistingVm(vid);
            if (vm != null && !vm.isVmTemplate()) {
                sourceVmVids.add(vid);
            }
        }
        return sourceVmVids;
    }

    /**
     * The result of InventoryUtils.getExisting is cast straight to VirtualMachine, so callers must
     * pass VM vids.
     */
    VirtualMachine getExistingVm(String vid) {
        return (VirtualMachine) InventoryUtils.getExisting(gr, vid);
    }
}
