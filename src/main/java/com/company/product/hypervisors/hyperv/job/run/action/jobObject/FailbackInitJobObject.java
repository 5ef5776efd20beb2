/*
 * Sets up the failback target for a replica VM's source object by choosing where each replica disk
 * is written back, then saves the result. It has two entry points. One reads the OriginalInfo
 * stored on the replica. The other takes the vid of a source VM supplied by the caller and pairs
 * disks by position. Both run inside gr.write and follow the same steps: reattach the context's
 * source object, resolve the replica from its source vid, build one NORMAL mapping per replica
 * disk, set the target fields, save, and put the saved object back into the request context.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.hypervisors.hyperv.discovery.core.model.OriginalInfo;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualDisk;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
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
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(FailbackInitJobObject.BEAN_NAME)
@Scope("prototype")
public class FailbackInitJobObject extends AbstractFailbackInitJobObject {

    public static final String BEAN_NAME = "HypervFailbackInitJobObject";

    @Override
    public void collectInformationFromOriginalInfo(final RunJobObjectActionRequest request) throws Exception {
        gr.write(() -> {
                // The source object is reattached inside the write block before it is changed. The
                // reattached instance is the one saved and written back into the context at the
                // end, replacing the earlier copy.
                SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
                // Here the source vid resolves to the replica VM. If no replica exists, the block
                // aborts with a localized error before any mapping or target field is touched.
                VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
                if (replicaVm == null) {
                    throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.replica.not.exist"));
                }
                OriginalInfo originalInfo = replicaVm.getOriginalInfo();
                // Without OriginalInfo there is no original location to fail back to. The error
                // names the replica.
                if (originalInfo == null) {
                    throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.original.location.info.not.available",
                            replicaVm.getName()));
                }

                // Every replica disk gets the same directory, the original storage path, as both
                // target and current target, with NORMAL as both type and current type. For
                // example, two disks and a storage path X give two mappings that both point to X.
                List<JobObjectComponentMapping> componentMappings = new ArrayList<JobObjectComponentMapping>();
                String targetPath = originalInfo.getStoragePath();

                for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
                    JobObjectComponentMapping componentMapping = new JobObjectComponentMapping();
                    componentMapping
                            .setSourceVid(InventoryTypeService.toVid(vd))
                            .setTarget(targetPath)
                            .setTargetCurrent(targetPath)
                            .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                            .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
                    componentMappings.add(componentMapping);
                }

                // targetVid stays null unless discovery reports that the original VM still exists.
                // A discovery exception is only reported through the alerter, so the block
                // continues and saves a null target vid.
                String targetVid = null;
                VirtualMachine sourceVm = InventoryUtils.get(gr, originalInfo.getVid());
                try {
                    if (hypervisorDiscoveryService.exists(sourceVm)) {
                        targetVid = originalInfo.getVid();
                    }
                } catch (HypervisorDiscoveryServiceException e) {
                    alerter.error(e);
                }

                // The LU vid and the storage path always come from OriginalInfo, even when the
                // target vid stays null.
                sourceObject
                        .setTargetLuVid(originalInfo.getLuVid())
                        .setTargetVid(targetVid)
                        .setTargetStoragePath(targetPath)
                        .updateComponentMappings(componentMappings);

                gr.save(sourceObject);
                // The context gets the saved instance so later actions read the updated target
                // fields and mappings.
                request.getContext().setSourceObject(sourceObject);
        });
    }

    @Override
    public void collectInformationFromReplicationJob(final RunJobObjectActionRequest request, final String sourceVid) throws Exception {
        gr.write(() -> {
                SourceObject sourceObject = gr.reattach(request.getContext().getSourceObject());
                VirtualMachine replicaVm = InventoryUtils.get(gr, sourceObject.getSourceVid());
                if (replicaVm == null) {
                    throw new Exception(Lang.get("services.jobrunner.job.action.processing.replication.replica.not.exist"));
                }

                // The caller picks the source VM. Its host gives the target LU vid, and its config
                // location is the fallback directory.
                VirtualMachine sourceVm = InventoryUtils.getExisting(gr, sourceVid);

                List<JobObjectComponentMapping> componentMappings = new ArrayList<JobObjectComponentMapping>();
                String targetLuVid = InventoryTypeService.toVid(sourceVm.getHost());
                String defaultTargetPath = sourceVm.getConfigLocation();

                // Disks are paired by index. Replica disk i goes to the directory of source disk
                // i's file, and any replica disks beyond the source VM's disk count go to the
                // config location. Example: the replica has 3 disks and the source has 2, with the
                // first source file at D:\vms\a.vhdx. Replica disk 0 then maps to D:\vms, disk 1
                // to the second source file's directory, and disk 2 to the config location.
                int i = 0;
                int totalSourceVMDisk = sourceVm.getVirtualDisks().size();
                for (VirtualDisk vd : replicaVm.getVirtualDisks()) {
                    String targetPath;
                    if (i < totalSourceVMDisk) {
                        // i advances only when a source disk is consumed, so it never goes past
                        // totalSourceVMDisk.
                        VirtualDisk sourceVd = sourceVm.getVirtualDisks().get(i++);
                        targetPath = FilenameUtils.getFullPathNoEndSeparator(sourceVd.getFileName());
                    } else {
                        targetPath = defaultTargetPath;
                    }

                    JobObjectComponentMapping componentMapping = new JobObjectComponentMapping();
                    componentMapping
                            .setSourceVid(InventoryTypeService.toVid(vd))
                            .setTarget(targetPath)
                            .setTargetCurrent(targetPath)
                            .setType(ComponentMapping.MAPPING_TYPE.NORMAL)
                            .setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
                    componentMappings.add(componentMapping);
                }

                sourceObject.updateComponentMappings(componentMappings);
                sourceObject.setTargetLuVid(targetLuVid);
                sourceObject.setTargetStoragePath(defaultTargetPath);
                // Unlike the OriginalInfo path, the target vid is set to the given source vid with
                // no existence check.
                sourceObject.setTargetVid(sourceVid);

                gr.save(sourceObject);
                request.getContext().setSourceObject(sourceObject);
        });
    }

}
