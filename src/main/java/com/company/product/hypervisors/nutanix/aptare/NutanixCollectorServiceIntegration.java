/*
 * Supplies Nutanix data to a collector integration by resolving container names, rendering backup
 * and recovery job options as comma-separated summaries, and flattening discovered clusters and
 * their inventory into ProtectionSourceDto lists. Both summary methods reattach the job's options,
 * call inherited display helpers in a fixed order, keep each non-null result and join them with ",
 * ". collect walks the discovery items and emits one cluster entry per item. That entry's
 * converted id becomes the parent id of every VM or host node the inventory service returns for
 * that cluster. getContainerName, collect and getSourceInfo wrap any Throwable in
 * HypervisorCollectorServiceIntegrationException.
 */
package com.company.product.hypervisors.nutanix.aptare;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixHostNodeDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.aptare.core.integration.AbstractHypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegrationException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NutanixCollectorServiceIntegration
        extends AbstractHypervisorCollectorServiceIntegration {

    @Autowired
    private GenericResolver gr;

    @Autowired
    private InventoryNodeService inventoryNodeService;

    /**
     * Passed to the log truncation, naming and power-on helpers as the label key for the kind of
     * object being handled.
     */
    private static final String VM_KEY = "common.vm";
    /**
     * Message key handed to getDisplayTransporterType together with the two transporter maps
     * below.
     */
    private static final String CONTAINER_TRANS_KEY =
            "aptare.hypervisors.nutanix.joboption.transporter.source.cluster";

    /**
     * Maps each naming type, listed as key/value pairs, to the message key used when summarising
     * recovered VM names.
     */
    private static final Map<JobOptions.NAMING_TYPE, String> VM_NAMING_MAP =
            CollectionUtils.map(
                    JobOptions.NAMING_TYPE.APPEND_AFTER,
                    "aptare.hypervisors.nutanix.joboption.vmnaming.option1",
                    JobOptions.NAMING_TYPE.ASIS,
                    "aptare.hypervisors.nutanix.joboption.vmnaming.option2",
                    JobOptions.NAMING_TYPE.USE_FROM_REPLICA_INFO,
                    "aptare.hypervisors.nutanix.joboption.vmnaming.option3");

    /**
     * Message keys for the all-transporters and custom-transporters selections, used by both
     * summaries.
     */
    private static final Map<JobOptions.TRANSPORTER_TYPE, String> TRANSPORTER_SELECTION_MAP = CollectionUtils.map(
            JobOptions.TRANSPORTER_TYPE.ALL, "aptare.hypervisors.nutanix.joboption.transporterall",
            JobOptions.TRANSPORTER_TYPE.CUSTOM, "aptare.hypervisors.nutanix.joboption.transportercustom");

    /**
     * Replacement transporter modes paired with their message keys; the CUSTOM entry uses a
     * Nutanix-specific key while AUTO and NONE use generic hypervisor keys.
     */
    private static final Map<CommonConstants
            .REPLACEMENT_TRANSPORTER_MODE, String> REPLACEMENT_TRANSPORTER_MODE_MAP = CollectionUtils.map(
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE.AUTO, "aptare.hypervisors.joboption.transporter.replacement.auto",
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE, "aptare.hypervisors.joboption.transporter.replacement.none",
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE.CUSTOM, "aptare.hypervisors.nutanix.joboption.transporter.replacement.custom");

    /**
     * Read-only and with noRollbackFor Throwable, so a failure here is reported through the
     * wrapping exception without marking the surrounding transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public String getContainerName(Identifiable item)
            throws HypervisorCollectorServiceIntegrationException {
        try {
            // Reattaching comes first so the discovery item can be read within this transaction; a
            // null result short-circuits to a null name instead of an error.
            item = gr.reattach(item);

            if (item == null) {
                return null;
            }
            // Only objects that expose a discovery item have a container; any other class becomes
            // a FeatureNotSupportedException, which the catch below wraps like every other
            // failure.
            if (!(item instanceof DiscoveryItemAware)) {
                throw new FeatureNotSupportedException("unsupported class: "
                        + item.getClass().getSimpleName());
            }
            return ((DiscoveryItemAware) item).getDiscoveryItem().getName();
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }

    /**
     * Entries appear in call order; options belonging to a full-backup schedule are shown only
     * when the repository is not forever-incremental.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public String getBackupJobOptionsSummary(Job job) {

        List<String> lst = new ArrayList<>();
        JobOptions jobOpt = gr.reattach(job.getJobOptions());

        // Loads at most one JobObject, the one with the lowest id, and takes the backup repository
        // from its target storage vid.
        List<JobObject> jos = gr.getMultipleByAttribute(JobObject.class, Restriction.asc("id").max(1), "job", job);

        // A job with no objects returns an empty summary before any option is read.
        if (jos.isEmpty()) return "";

        BackupRepository br =
                (BackupRepository) InventoryUtils.getExisting(gr, jos.get(0).getTargetStorageVid());

        String result = getDisplayJobPriority(jobOpt.getJobPriority());

        if (result != null) {
            lst.add(result);
        }

        result = getUseInstalledVmAgents(jobOpt.getUseInstalledVmAgents());

        if (result != null) {
            lst.add(result);
        }

        result = getDisplayAppAwareMode(jobOpt.getApplicationAwareMode());

        if (result != null) {
            lst.add(result);
        }

        // Differential tracking is labelled with a Nutanix-specific message key rather than a
        // shared one.
        result = getDisplayDifferentialTrackingMode(jobOpt.getDifferentialTrackingMode(), "aptare.hypervisors.nutanix.joboption.cbtname");

        if (result != null) {
            lst.add(result);
        }

        result = getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());

        if (result != null) {
            lst.add(result);
        }

        result = getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());

        if (result != null) {
            lst.add(result);
        }

        result = getDisplayBackupEncryptionMode(jobOpt.getBackupEncryptionMode());

        if (result != null) {
            lst.add(result);
        }

        result = getExcludeSwapFilesPartitions(jobOpt.getSkipSwapFilesPartitions());
        if (result != null) {
            lst.add(result);
        }

        result = getExcludeUnusedBlocks(jobOpt.getSkipUnusedBlocks());
        if (result != null) {
            lst.add(result);
        }
        // The constant is on the left of equals, so a null storage type also counts as not
        // forever-incremental and shows the three full-backup entries; only FOREVER_INCREMENTAL
        // hides them.
        if (!(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.equals(br.getDataStorageType()))) {
            // The day-of-month getter is called with false, and its result is combined with the
            // schedule type, day of week and run count into one entry.
            result =
                    getCreateFullBackup(
                            jobOpt.getFullBackupRunSettingsType(),
                            jobOpt.getFullBackupDayOfWeek(),
                            jobOpt.getFullBackupDayOfMonth(false),
                            jobOpt.getFullBackupEveryJobRuns());
            if (result != null) {
                lst.add(result);
            }

            result = getFullBackupMode(jobOpt.getFullBackupMode());
            if (result != null) {
                lst.add(result);
            }

            result = getRunFullOnPreFullFailed(jobOpt.getRunFullOnPreFullFailed());
            if (result != null) {
                lst.add(result);
            }
        }

        result = getDisplaySendJobRunReportOption(jobOpt.getSendReports(), jobOpt.getRecipientList());
        if (result != null) {
            lst.add(result);
        }

        // Exchange and SQL Server log truncation entries both use the VM label key.
        result =
                getDisplayTruncateExchangeLog(jobOpt.getExchangeLogTruncationMode(), VM_KEY);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayTruncateSQLServerLog(jobOpt.getSqlLogTruncationMode(), VM_KEY);
        if (result != null) {
            lst.add(result);
        }

        // Called once with true and once with false, so script execution can add two separate
        // entries.
        result = getDisplayScriptExecution(true, jobOpt);

        if (result != null) {
            lst.add(result);
        }
        result = getDisplayScriptExecution(false, jobOpt);

        if (result != null) {
            lst.add(result);
        }

        // Backup lists transporter type before transporter pool; the recovery summary uses the
        // reverse order.
        result = getDisplayTransporterType(jobOpt, TRANSPORTER_SELECTION_MAP, REPLACEMENT_TRANSPORTER_MODE_MAP, CONTAINER_TRANS_KEY);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayTransporterPool(jobOpt.getTransporterPool());

        if (result != null) {
            lst.add(result);
        }

        result =
                getDisplayLimitTransporterOption(jobOpt);
        if (result != null) {
            lst.add(result);
        }

        // Bandwidth throttling is looked up by the job's own vid, not by any field of its options.
        result = getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));

        if (result != null) lst.add(result);

        result = getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
        if (result != null)lst.add(result);

        // With only priority and encryption set, for example, the result is "<priority>,
        // <encryption>"; with every helper returning null it is "".
        return String.join(", ", lst);
    }

    /**
     * Unlike the backup summary it reads no JobObject or repository, so it never returns early and
     * has no section that depends on the storage type.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public String getRecoveryJobOptionsSummary(Job job) {

        List<String> lst = new ArrayList<>();

        JobOptions jobOpt = gr.reattach(job.getJobOptions());
        String result;

        result =
                getDisplayJobPriority(
                        jobOpt.getJobPriority());

        if (result != null) {
            lst.add(result);
        }

        result = getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());

        if (result != null) {
            lst.add(result);
        }

        result = getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());

        if (result != null) {
            lst.add(result);
        }

        // Malware detection receives the whole options object rather than a single field.
        result = getDisplayMalwareDetectionMode(jobOpt);

        if (result != null) lst.add(result);

        result =
                getDisplayRecoveryMode(
                        jobOpt.getRecoveryType());

        if (result != null) {
            lst.add(result);
        }

        // Recovered VM names are rendered through VM_NAMING_MAP with the VM label key.
        result =
                getDisplayRecoveredVmNames(
                        jobOpt.getNamingType(), VM_KEY, VM_NAMING_MAP);
        if (result != null) {
            lst.add(result);
        }

        result =
                getDisplayVmPowerOn(
                        jobOpt.getPowerVmsOn(), VM_KEY);
        if (result != null) {
            lst.add(result);
        }

        // MAC address handling comes from the generate-MAC flag.
        result =
                getDisplayVmMacAddresses(
                        jobOpt.getGenerateMac());

        if (result != null) {
            lst.add(result);
        }

        result =
                getDisplaySendJobRunReportOption(
                        jobOpt.getSendReports(),
                        jobOpt.getRecipientList());

        if (result != null) {
            lst.add(result);
        }

        result = getDisplayScriptExecution(true, jobOpt);

        if (result != null) {
            lst.add(result);
        }
        result = getDisplayScriptExecution(false, jobOpt);

        if (result != null) {
            lst.add(result);
        }

        // Here the transporter pool entry precedes the transporter type entry.
        result =
                getDisplayTransporterPool(
                        jobOpt.getTransporterPool());

        if (result != null) {
            lst.add(result);
        }

        result = getDisplayTransporterType(jobOpt, TRANSPORTER_SELECTION_MAP, REPLACEMENT_TRANSPORTER_MODE_MAP, CONTAINER_TRANS_KEY);
        if (result != null) {
            lst.add(result);
        }

        result =
                getDisplayLimitTransporterOption(jobOpt);
        if (result != null) {
            lst.add(result);
        }

        result = getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));

        if (result != null) {
            lst.add(result);
        }

        result = getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
        if (result != null) {
            lst.add(result);
        }

        // Same joining as the backup summary, so a job whose helpers all return null yields an
        // empty string.
        return String.join(", ", lst);
    }

    /**
     * The tid argument takes part in every source id this method builds, for both the cluster
     * entries and their child nodes.
     */
    @Override
    public List<ProtectionSourceDto> collect(String tid) throws HypervisorCollectorServiceIntegrationException {
        try {
            List<ProtectionSourceDto> psds = new ArrayList<>();
            // Every Nutanix discovery item becomes a cluster-level source.
            List<NutanixDiscoveryItem> nutanixDiscoveryItems = gr.getAll(NutanixDiscoveryItem.class);

            for (NutanixDiscoveryItem nutanix : nutanixDiscoveryItems) {
                String vid = InventoryTypeService.toVid(nutanix);
                DateTime added = nutanix.getAdded();
                // The converted id, not the raw vid, is both this entry's source id and the parent
                // id given to each child below.
                String parentId = convertToAptareId(vid, tid, added);
                ProtectionSourceDto psd = new ProtectionSourceDto()
                        .setSourceId(parentId)
                        .setDisplayName(nutanix.getName())
                        .setName(nutanix.getName())
                        .setEnvironment(ProtectionSourceDto.ENV.NUTANIX)
                        .setSourceType(CLUSTER)
                        .setType(CLUSTER)
                        .setPath(nutanix.getName());

                // The cluster record is found through its discoveryItem attribute; its vid roots
                // the inventory request.
                NutanixCluster cluster =  
                        gr.getSingleByAttribute(NutanixCluster.class, null, "discoveryItem", nutanix);

                String targetVid = InventoryTypeService.toVid(cluster);

                // The cluster entry is added before its children, so the list runs cluster, its
                // nodes, next cluster, its nodes.
                psds.add(psd);

                CollectInventoryRequest request = new CollectInventoryRequest();
                // Requests the Nutanix virtual environment view rooted at this cluster's vid.
                request.setViewType(ApiConstants.INVENTORY_VIEW_TYPE.NUTANIX_VIRTUAL_ENVIRONMENT);
                request.setRootNodeVid(targetVid);

                List<InventoryNode> childNodes = inventoryNodeService.collect(request);

                for (InventoryNode childNode : childNodes) {
                    // Each child is labelled with the cluster's converted id and name; a node of
                    // any kind other than VM or host throws and fails the whole collection.
                    psds.add(convertToProtectionSourceDto(childNode, parentId, nutanix.getName(), tid));
                }
            }

            return psds;
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }

    /**
     * Handles two node kinds: VM nodes become VM sources and host nodes become VM_SERVER sources,
     * both with CLUSTER as parent type and a path of "<cluster>/<node>". Any other node raises
     * FeatureNotSupportedException.
     */
    private ProtectionSourceDto convertToProtectionSourceDto(InventoryNode node, String parentVid, String parentName, String tid) {
        ProtectionSourceDto dto = new ProtectionSourceDto();


        if (node instanceof VirtualMachineNodeDto) {
            VirtualMachineNodeDto vmDto = (VirtualMachineNodeDto) node;
            // The entity is loaded to read its added time, which is needed by the id conversion
            // alongside the vid and tid.
            VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, vmDto.getVid());
            dto.setSourceId(convertToAptareId(vmDto.getVid(), tid, vm.getAdded()))
                    .setDisplayName(vmDto.getName())
                    .setName(vmDto.getName())
                    .setSourceType(VM)
                    .setType(VM)
                    .setEnvironment(ProtectionSourceDto.ENV.NUTANIX)
                    .setParentId(parentVid)
                    .setParentName(parentName)
                    .setParentType(CLUSTER)
                    .setPath(parentName + "/" + vmDto.getName());

        } else if (node instanceof NutanixHostNodeDto) {
            NutanixHostNodeDto hostDto = (NutanixHostNodeDto) node;
            // Same lookup as for VMs, so the host's added time feeds its converted id.
            NutanixHost host = (NutanixHost) InventoryUtils.get(gr, hostDto.getVid());
            dto.setSourceId(convertToAptareId(hostDto.getVid(), tid, host.getAdded()))
                    .setDisplayName(hostDto.getName())
                    .setName(hostDto.getName())
                    .setSourceType(VM_SERVER)
                    .setType(VM_SERVER)
                    .setEnvironment(ProtectionSourceDto.ENV.NUTANIX)
                    .setParentId(parentVid)
                    .setParentName(parentName)
                    .setParentType(CLUSTER)
                    .setPath(parentName + "/" + hostDto.getName());
        } else throw new FeatureNotSupportedException();

        return dto;
    }

    /**
     * Only VirtualMachine sources produce a result, and the returned dto carries only the path and
     * added time.
     */
    @Override
    public ProtectionSourceDto getSourceInfo(String sourceVid) throws HypervisorCollectorServiceIntegrationException {
        try {
            // A value that is not Identifiable makes cast throw ClassCastException, which the
            // catch wraps.
            Identifiable sourceObject = Identifiable.class.cast(InventoryUtils.getExisting(gr, sourceVid));
            // Any non-VM source returns null rather than throwing.
            if (!(sourceObject instanceof VirtualMachine)) return null;
            VirtualMachine vm = (VirtualMachine) sourceObject;
            ProtectionSourceDto dto = new ProtectionSourceDto();
            NutanixCluster cluster = gr.reattach(vm.getCluster());
            NutanixHost nutanixHost = gr.reattach(vm.getCurrentHost());
            String path = "";
            // With cluster "c1", host "h1" and VM "vm1" the path is "c1/h1/vm1"; when the VM has
            // no current host it is "c1/vm1".
            if (nutanixHost != null) {
                path = cluster.getName() + "/" + nutanixHost.getName()+ "/" + vm.getName();
            } else {
                path = cluster.getName() + "/" + vm.getName();
            }

            dto.setPath(path)
                    .setAdded(vm.getAdded());
            return dto;
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }
}
