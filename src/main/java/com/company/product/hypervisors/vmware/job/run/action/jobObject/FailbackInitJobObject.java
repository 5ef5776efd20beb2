/*
 * Prepares a failback job object, in which the replica VM is the source, by filling the
 * SourceObject's target host, VM, storage and folder along with one component mapping per replica
 * disk. One hook builds this from the OriginalInfo stored on the replica, sending every disk to
 * the original storage and targeting the original VM only if it still exists. The other builds it
 * from a live source VM given by vid, mapping each disk by name to the datastore of the matching
 * source disk. Both hooks save the SourceObject inside gr.write and put it back into the request
 * context for later preparation steps.
 */
package com.company.product.hypervisors.vmware.job.run.action.jobObject;

import com.company.product.hypervisors.vmware.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.jobObject.AbstractFailbackInitJobObject;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("VmwareFailbackInitJobObject")
@Scope("prototype")
public class FailbackInitJobObject extends AbstractFailbackInitJobObject {

    public static final String BEAN_NAME = "VmwareFailbackInitJobObject";

    public FailbackInitJobObject() {
    }

    /**
     * Requires the context's source object to point at a replica VM that carries OriginalInfo;
     * otherwise it throws with a localized message.
     */
    @Override
    public void collectInformationFromOriginalInfo(RunJobObjectActionRequest request) throws Exception {
        // FYI, The failback's source object of the job is in the JobObject context
        gr.write(() -> {

            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (replicaVm == null)
                throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.replica.not.exist")); //replica does not exists

            OriginalInfo originalInfo = replicaVm.getOriginalInfo();
            // OriginalInfo is absent when ApplyOriginalInfoToTargetObject never found a VM source
            // for this replica.
            if (originalInfo == null)
                throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.original.location.info.not.available", replicaVm.getName())); //replica does not have original info


            final List<JobObjectComponentMapping> componentMappings = new ArrayList<>();
            // IMPORTANT: reattach outside of the loop
            VirtualMachine localReplicaVm = gr.reattach(replicaVm);
            for (VirtualDisk vd : localReplicaVm.getVirtualDisks()) {
                String sourceVid = InventoryTypeService.toVid(vd);
                // Every disk gets the same target. For example, a replica with three disks yields
                // three mappings, all targeting the original storage vid.
                String targetVid = originalInfo.getStorageVid(); //always restore to the original storage

                // The target and current target are set to the same value, and both types are
                // NORMAL.
                JobObjectComponentMapping componentMapping = new JobObjectComponentMapping();
                componentMapping
                        .setSourceVid(sourceVid)
                        .setTargetVid(targetVid)
                        .setTargetCurrentVid(targetVid)
                        .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                        .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL)
                ;

                componentMappings.add(componentMapping);
            }

            // targetVid stays null unless the original VM is confirmed to exist.
            String targetVid = null;
            VirtualMachine sourceVm = InventoryUtils.get(gr, originalInfo.getVid());
            try {
                if (hypervisorDiscoveryService.exists(sourceVm)) {
                    targetVid = originalInfo.getVid();
                }
            } catch (HypervisorDiscoveryServiceException e) {
                alerter.error(e);
            }


            // The host, storage and folder come straight from OriginalInfo, with no existence
            // check like the one done for the VM.
            sourceObject
                    .setTargetLuVid(originalInfo.getLuVid())
                    .setTargetVid(targetVid)
                    .setTargetStorageVid(originalInfo.getStorageVid())
                    .setTargetVmFolderVid(originalInfo.getFolderVid())
                    .updateComponentMappings(componentMappings);

            gr.save(sourceObject);

            // get it reattached so it can be used in the rest of preparation
            request.getContext().setSourceObject(sourceObject);
        });
    }

    /**
     * sourceVid names the VM to fail back onto; getExisting is used for it, while the replica
     * lookup is null-checked explicitly.
     */
    @Override
    public void collectInformationFromReplicationJob(RunJobObjectActionRequest request,
                                             String sourceVid) throws Exception {
        gr.write(() -> {
            SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
            VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
            if (replicaVm == null)
                throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.replica.not.exist")); //replica does not exists

            VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceVid);

            // clear old since we are overwriting
            sourceObject.getComponentMappings().clear();
            final List<JobObjectComponentMapping> componentMappings = new ArrayList<>();

            String targetLuVid = InventoryTypeService.toVid(sourceVm.getHost());
            String originalStorageVid = InventoryTypeService.toVid(sourceVm.getConfigLocation());
            String originalFolderVid = null;
            if (sourceVm.getFolder() != null) {
                originalFolderVid = InventoryTypeService.toVid(sourceVm.getFolder());
            }

            // Maps disk name to datastore vid. If two source disks share a name, the later one in
            // the list wins.
            Map<String, String> diskToStorage = new HashMap<>();
            for (VirtualDisk vd : sourceVm.getVirtualDisks()) {
                String targetVid = InventoryTypeService.toVid(vd.getDatastore());
                diskToStorage.put(vd.getName(), targetVid);
            }
            // Disks are matched by name. For example, source disk1 on datastore A and disk2 on B,
            // with replica disks disk1, disk2 and disk3, map to A, B and the config-location
            // storage.
            for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
                String virtualDiskVid = InventoryTypeService.toVid(vd);
                String targetVid = diskToStorage.get(vd.getName());
                if (targetVid == null) {
                    targetVid = originalStorageVid; //fall back to the original storage
                }
                JobObjectComponentMapping componentMapping = new JobObjectComponentMapping();
                componentMapping.setSourceVid(virtualDiskVid).setTargetVid(targetVid).setTargetCurrentVid(targetVid)
                        .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                        .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);

                componentMappings.add(componentMapping);
            }
            // Unlike the OriginalInfo path, the target VM is set to sourceVid unconditionally and
            // the target host is the source VM's current host.
            sourceObject
                    .updateComponentMappings(componentMappings)
                    .setTargetLuVid(targetLuVid)
                    .setTargetVid(sourceVid)
                    .setTargetStorageVid(originalStorageVid)
                    .setTargetVmFolderVid(originalFolderVid)
            ;
            // The mappings cleared above are replaced by the new list before this save.
            gr.save(sourceObject);

            // get it reattached so it can be used in the rest of preparation
            request.getContext().setSourceObject(sourceObject);
        });
    }


}
