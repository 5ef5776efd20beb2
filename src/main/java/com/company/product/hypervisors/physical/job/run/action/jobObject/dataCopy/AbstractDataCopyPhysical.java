/*
 * Base for physical-machine data copy actions, adding two helpers to AbstractDataCopy. One reads a
 * data copy run response and, when the plugin reports a missing source disk, refreshes the source
 * machine through the discovery service and reports whether the refresh succeeded. The other turns
 * a map from disk identifier to target storage into DiskMappingInfo entries. Each entry gets a
 * controller type taken from the job object's virtual-disk component mappings. Both helpers look
 * up inventory objects with InventoryUtils and gr.
 */
package com.company.product.hypervisors.physical.job.run.action.jobObject.dataCopy;

import com.company.product.api.plugin.misc.call.ExtendedCallResult;
import com.company.product.api.plugin.plugins.physical.job.recovery.backup.DiskMappingInfo;
import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalMachineService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.AbstractDataCopy;
import com.company.product.services.job.run.processing.action.jobObject.dataCopy.call.RunDataCopyResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.savepoint.core.model.Disk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implements methods for data copy jobs for PHYSICAL hypervisor<br>
 *
 */
public abstract class AbstractDataCopyPhysical extends AbstractDataCopy {

    @Autowired
    protected PhysicalDiscoveryService physicalDiscoveryService;

    @Autowired
    protected PhysicalMachineService virtualMachineService;


    /**
     * Returns true only when the run was not stopped, the response carries the SOURCE_DISK_MISSING
     * plugin reason, and the machine lookup and refresh both complete. Every other case returns
     * false, including a lookup or refresh that throws; that exception goes to alerter.error and
     * is not rethrown.
     */
    protected boolean detectInvalidDiskMappingError(Job job, SourceObjectInfo srcInfo, RunDataCopyResponse runDataCopyResponse) {
        // A stopped run is never treated as a disk mapping error, even if it also carries the
        // missing-disk reason.
        if (JobObjectRunStrategy.ACTION_RESULT.STOPPED.equals(runDataCopyResponse.getResult())) {
            return false;
        }
        if (runDataCopyResponse.hasPluginReason(ExtendedCallResult.REASON.SOURCE_DISK_MISSING)) {
            alerter.l7info("physical.services.jobrunner.jo.action.source.disk.missing");

            // refresh the source machine's inventory so the missing disk is picked up
            try {
                // The cast expects srcInfo's vid to name a PhysicalMachine; a failed cast is
                // caught below like any other exception and gives false.
                PhysicalMachine pm = (PhysicalMachine) InventoryUtils.get(gr, srcInfo.getVid());
                physicalDiscoveryService.refresh(pm);
                return true;
            } catch (Exception e) {
                alerter.error(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Keeps only diskMapping entries whose key matches a disk identifier from the job object's
     * virtual-disk component mappings; other entries are dropped without notice. For example,
     * {d1->storeA, d2->storeB} where only d1 is mapped with IDE gives one entry: d1, storeA, IDE.
     */
    protected List<DiskMappingInfo> createListDiskMappingInfoFromDiskMapping(Map<String, String> diskMapping, final JobObject jobObject) {
        List<DiskMappingInfo> listDisk = new ArrayList<DiskMappingInfo>();

        // An empty map returns an empty list without reading the component mappings.
        if (diskMapping.size() > 0) {
            // Get the mapped disk controller type
            Map<String, DiskMappingInfo.DISK_CONTROLLER_TYPE> diskControllerTypeMap = getDiskControllerMapping(jobObject);
            // The entry is raw-typed, so key and value are read through toString.
            for (Map.Entry map : diskMapping.entrySet()) {

                // need to check if the key from diskMapping exists in the ListDisk source
                if (diskControllerTypeMap.containsKey(map.getKey().toString())) {
                    DiskMappingInfo diskMappingInfo = new DiskMappingInfo();
                    diskMappingInfo.setDiskIdentifier(map.getKey().toString());
                    diskMappingInfo.setTargetStorage(map.getValue().toString());
                    diskMappingInfo.setDiskControllerType(diskControllerTypeMap.get(map.getKey().toString()));
                    listDisk.add(diskMappingInfo);
                }
            }
        }
        return listDisk;
    }


    /**
     * Get the Disk controller type of each source disk from the ComponentMapping
     *
     * @param jobObject
     * @return the Disk controller types keyed by disk identifier
     */
    private Map<String, DiskMappingInfo.DISK_CONTROLLER_TYPE> getDiskControllerMapping(final JobObject jobObject) {
        DiskMappingInfo.DISK_CONTROLLER_TYPE diskControllerType;
        Map<String, DiskMappingInfo.DISK_CONTROLLER_TYPE> diskControllerTypeMap = new HashMap<>();

        // The controller type chosen in the component mapping wins; only KEEP_SOURCE_CONFIGURATION
        // reads the controller recorded on the source disk itself.
        for (final ComponentMapping cm : jobObject.getComponentMappings()) {
            // Non-disk component mappings add nothing to the map.
            if (InventoryTypeService.isVirtualDisk(cm.getSourceVid())) {
                Disk disk = InventoryUtils.getExisting(gr, cm.getSourceVid());

                if (cm.getDiskControllerType() == ComponentMapping.DISK_CONTROLLER_TYPE.KEEP_SOURCE_CONFIGURATION) {
                    // A disk with no recorded controller falls back to SCSI_LSI_LOGIC_SAS.
                    if (disk.getControllerType() == null) {
                        diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_LSI_LOGIC_SAS;
                    } else {
                        // The string match is exact and case-sensitive, so values such as "SCSI"
                        // or "sata" take the default branch and become SCSI_LSI_LOGIC_SAS.
                        switch (disk.getControllerType()) {
                            case "IDE":
                                diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.IDE;
                                break;
                            case "SATA":
                                diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.SATA;
                                break;
                            case "NVME":
                                diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.NVME;
                                break;
                            default:
                                diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_LSI_LOGIC_SAS;
                                break;
                        }
                    }
                } else if (cm.getDiskControllerType() == ComponentMapping.DISK_CONTROLLER_TYPE.IDE) {
                    diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.IDE;
                } else if (cm.getDiskControllerType() == ComponentMapping.DISK_CONTROLLER_TYPE.SATA) {
                    diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.SATA;
                } else if (cm.getDiskControllerType() == ComponentMapping.DISK_CONTROLLER_TYPE.NVME) {
                    diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.NVME;
                } else if (cm.getDiskControllerType() == ComponentMapping.DISK_CONTROLLER_TYPE.SCSI_BUSLOGIC_PARALLEL) {
                    diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_BUSLOGIC_PARALLEL;
                } else if (cm.getDiskControllerType() == ComponentMapping.DISK_CONTROLLER_TYPE.SCSI_LSI_LOGIC_PARALLEL) {
                    diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_LSI_LOGIC_PARALLEL;
                } else if (cm.getDiskControllerType() == ComponentMapping.DISK_CONTROLLER_TYPE.SCSI_VMWARE_PARAVIRTUAL) {
                    diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_VMWARE_PARAVIRTUAL;
                } else {
                    diskControllerType = DiskMappingInfo.DISK_CONTROLLER_TYPE.SCSI_LSI_LOGIC_SAS;
                }

                // The key is the disk identifier, not the vid, because
                // createListDiskMappingInfoFromDiskMapping matches diskMapping keys against it. If
                // two mappings resolve to the same identifier, the later one overwrites the
                // earlier.
                diskControllerTypeMap.put(disk.getDiskIdentifier(), diskControllerType);
            }
        }
        return diskControllerTypeMap;
    }
}
