/*
 * Supplies Proxmox inventory and job settings to a collector. `collect` walks every Proxmox
 * discovery item and emits one top-level `ProtectionSourceDto` for each. It then asks the
 * inventory node service for the nodes under the item's cluster, its first host or the item
 * itself, and converts each VM or host node into a child DTO. `getSourceInfo` rebuilds the same
 * cluster/host/VM path for a single VM. The two job summary methods join localized option texts
 * from inherited display helpers into one comma-separated string, skipping any helper that returns
 * null. The transactional methods wrap every failure in
 * `HypervisorCollectorServiceIntegrationException`.
 */
package com.company.product.hypervisors.proxmox.aptare;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.proxmox.inventory.model.ProxmoxHostNodeDto;
import com.company.product.api.hypervisors.proxmox.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.services.ClusterService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.services.aptare.core.integration.AbstractHypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegrationException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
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

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProxmoxCollectorServiceIntegration extends AbstractHypervisorCollectorServiceIntegration {
    @Autowired
    private GenericResolver gr;
    @Autowired
    private InventoryNodeService inventoryNodeService;
    @Autowired
    private ClusterService clusterService;
    @Autowired
    private HostService hostService;
    /**
     * Passed as the object noun to the helpers for log truncation, power-on and recovered-VM
     * naming, so their texts refer to VMs.
     */
    private static final String VM_KEY = "common.vm";
    /**
     * Maps each of the three naming types to its Proxmox message key. `getDisplayRecoveredVmNames`
     * uses the map when it describes how recovered VMs are named.
     */
    private static final Map<JobOptions.NAMING_TYPE, String> VM_NAMING_MAP = CollectionUtils.map(
            JobOptions.NAMING_TYPE.APPEND_AFTER,
            "aptare.hypervisors.proxmox.joboption.vmnaming.option1",
            JobOptions.NAMING_TYPE.ASIS,
            "aptare.hypervisors.proxmox.joboption.vmnaming.option2",
            JobOptions.NAMING_TYPE.USE_FROM_REPLICA_INFO,
            "aptare.hypervisors.proxmox.joboption.vmnaming.option3");

    /**
     * `noRollbackFor = Throwable.class` keeps an exception from marking this read-only transaction
     * for rollback. The exception is still wrapped and rethrown.
     */
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public String getContainerName(Identifiable item) throws HypervisorCollectorServiceIntegrationException {
        try {
            item = gr.reattach(item);
            final String name;
            // A null result from `reattach` gives a null name rather than an error. Items without
            // a discovery item raise `FeatureNotSupportedException`, which the catch below wraps
            // like any other throwable.
            if (item == null) {
                name = null;
            } else if (item instanceof DiscoveryItemAware) {
                name = ((DiscoveryItemAware) item).getDiscoveryItem().getName();
            } else {
                throw new FeatureNotSupportedException("unsupported class: " + item.getClass().getSimpleName());
            }
            return name;
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }

    @Override
    public String getBackupJobOptionsSummary(Job job) {
        List<String> lst = new ArrayList<>();
        JobOptions jobOpt = job.getJobOptions();
        // Fetches only the job object with the lowest id. Its target storage decides below whether
        // the full-backup settings apply.
        List<JobObject> jos = gr.getMultipleByAttribute(
                JobObject.class,
                Restriction.asc("id").max(1),
                "job",
                job);
        // A job without job objects yields an empty summary, so even the priority is not shown.
        if (jos.isEmpty()) {
            return "";
        }
        // Each option below is added only when its helper returns a non-null text.
        BackupRepository br = InventoryUtils.getExisting(gr, jos.get(0).getTargetStorageVid());
        String result = getDisplayJobPriority(jobOpt.getJobPriority());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayAppAwareMode(jobOpt.getApplicationAwareMode());
        if (result != null) {
            lst.add(result);
        }
        // The extra key supplies the Proxmox-specific name for change tracking in that entry.
        result = getDisplayDifferentialTrackingMode(
                jobOpt.getDifferentialTrackingMode(),
                "aptare.hypervisors.proxmox.joboption.cbtname");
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
        result = getDisplayVmVerificationType(jobOpt.getVmVerificationType());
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
        // Full-backup scheduling, mode and retry entries are listed only for repositories that are
        // not forever-incremental. For example, a `FOREVER_INCREMENTAL` repository skips these
        // three entries entirely.
        if (!BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.equals(br.getDataStorageType())) {
            result = getCreateFullBackup(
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
        result = getDisplayTruncateExchangeLog(jobOpt.getExchangeLogTruncationMode(), VM_KEY);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayTruncateSQLServerLog(jobOpt.getSqlLogTruncationMode(), VM_KEY);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayFileIndexing(jobOpt.getFileIndexing());
        if (result != null) {
            lst.add(result);
        }
        // Called once with true and once with false so that both script-execution variants are
        // listed, the true variant first.
        result = getDisplayScriptExecution(true, jobOpt);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayScriptExecution(false, jobOpt);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayLimitTransporterOption(jobOpt);
        if (result != null) {
            lst.add(result);
        }
        // Bandwidth throttling is looked up by the job's vid rather than read from the job
        // options.
        result = getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
        if (result != null) {
            lst.add(result);
        }
        // Joins the collected texts with comma and space; for example, ["A", "B"] gives "A, B" and
        // an empty list gives "".
        return StringUtils.joinWith(", ", lst.toArray());

    }

    @Override
    public String getRecoveryJobOptionsSummary(Job job) {
        List<String> lst = new ArrayList<>();
        JobOptions jobOpt = job.getJobOptions();
        String result = getDisplayJobPriority(jobOpt.getJobPriority());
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
        // `VM_NAMING_MAP` turns the job's naming type into its Proxmox-specific option text.
        result = getDisplayRecoveredVmNames(jobOpt.getNamingType(), VM_KEY, VM_NAMING_MAP);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayVmPowerOn(jobOpt.getPowerVmsOn(), VM_KEY);
        if (result != null) {
            lst.add(result);
        }
        result = getDisplayVmMacAddresses(jobOpt.getGenerateMac());
        if (result != null) {
            lst.add(result);
        }
        result = getDisplaySendJobRunReportOption(jobOpt.getSendReports(), jobOpt.getRecipientList());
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
        result = getDisplayLimitTransporterOption(jobOpt);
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
        return StringUtils.joinWith(", ", lst.toArray());
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public List<ProtectionSourceDto> collect(String tid) throws HypervisorCollectorServiceIntegrationException {
        try {
            List<ProtectionSourceDto> psds = new ArrayList<>();
            List<ProxmoxDiscoveryItem> proxmoxItems = gr.getAll(ProxmoxDiscoveryItem.class);

            for (ProxmoxDiscoveryItem proxmox: proxmoxItems) {
                String vid = InventoryTypeService.toVid(proxmox);
                DateTime added = proxmox.getAdded();
                // This id becomes the parent id of every child DTO produced for this discovery
                // item.
                String aptareId = convertToAptareId(vid, tid, added);
                ProtectionSourceDto psd = new ProtectionSourceDto()
                    .setSourceId(aptareId)
                    .setDisplayName(proxmox.getName())
                    .setName(proxmox.getName())
                    .setEnvironment(ProtectionSourceDto.ENV.PROXMOX)
                    .setPath(proxmox.getName());

                ProxmoxCluster cluster = clusterService.getByDiscoveryItem(proxmox);
                List<ProxmoxHost> hosts = hostService.getByDiscoveryItem(proxmox);
                // Only the first host is used. An item with hosts [h1, h2] and no cluster collects
                // inventory under h1 alone.
                ProxmoxHost host = hosts.isEmpty() ? null : hosts.get(0);
                // The collection root is chosen in this order: the cluster if one exists, else the
                // first host, else the discovery item itself.
                String targetVid = InventoryTypeService.toVid(cluster != null ? cluster : (host == null ? proxmox : host));

                // The top-level DTO is a cluster when a cluster exists and a VM server otherwise;
                // children inherit this as their parent type.
                if (cluster != null) {
                    psd.setSourceType(CLUSTER).setType(CLUSTER);
                } else {
                    psd.setSourceType(VM_SERVER).setType(VM_SERVER);
                }
                // Each top-level DTO is added before its children, so the list runs parent,
                // children, next parent, and so on.
                psds.add(psd);

                CollectInventoryRequest request = new CollectInventoryRequest();
                request.setViewType(ApiConstants.INVENTORY_VIEW_TYPE.PROXMOX_VIRTUAL_ENVIRONMENT);
                request.setRootNodeVid(targetVid);
                List<InventoryNode> childNodes = inventoryNodeService.collect(request);
                for (InventoryNode childNode: childNodes) {
                    // The parent type set inside `convertToProtectionSourceDto` is overwritten
                    // here with the top-level DTO's type. For example, VM children of a standalone
                    // item end up with parent type `VM_SERVER`, and host children under a cluster
                    // end up with `CLUSTER`.
                    psds.add(convertToProtectionSourceDto(childNode, aptareId, proxmox.getName(), tid)
                            .setParentType(psd.getType()));
                }
            }
            return psds;
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }

    /**
     * Handles only VM nodes and host nodes; any other node type raises
     * `FeatureNotSupportedException`, which aborts `collect`. The parent id and name passed in
     * belong to the top-level discovery item, not to the VM's host.
     */
    private ProtectionSourceDto convertToProtectionSourceDto(InventoryNode node, String parentId, String parentName, String tid) {
        ProtectionSourceDto dto = new ProtectionSourceDto();
        if (node instanceof VirtualMachineNodeDto) {
            // The VM's host is resolved from the host vid in the node so the path can start with
            // the host name, and with the cluster name when the host has one.
            ProxmoxHost vmHost = (ProxmoxHost) InventoryUtils.get(gr, ((VirtualMachineNodeDto) node).getHostVid());
            VirtualMachineNodeDto vmNode = (VirtualMachineNodeDto) node;
            VirtualMachine vm = InventoryUtils.get(gr, vmNode.getVid());

            // A VM "vm100" on host "node1" gets the path "node1/vm100". If "node1" belongs to
            // cluster "c1", the path becomes "c1/node1/vm100".
            String path = vmHost.getName() + "/" + vmNode.getName();
            if (vmHost.getCluster() != null) {
                ProxmoxCluster clu = gr.reattach(vmHost.getCluster());
                path = clu.getName() + "/" + path;
            }

            dto.setSourceId(convertToAptareId(vmNode.getVid(), tid, vm.getAdded()))
                    .setDisplayName(vmNode.getName())
                    .setName(vmNode.getName())
                    .setSourceType(VM)
                    .setType(VM)
                    .setEnvironment(ProtectionSourceDto.ENV.PROXMOX)
                    .setParentId(parentId)
                    .setParentName(parentName)
                    .setParentType(VM_SERVER)
                    .setPath(path);
        } else if (node instanceof ProxmoxHostNodeDto) {
            ProxmoxHostNodeDto hostDto = (ProxmoxHostNodeDto) node;
            ProxmoxHost host = InventoryUtils.get(gr, hostDto.getVid());

            dto.setSourceId(convertToAptareId(hostDto.getVid(), tid, host.getAdded()))
                    .setDisplayName(hostDto.getName())
                    .setName(hostDto.getName())
                    .setSourceType(VM_SERVER)
                    .setType(VM_SERVER)
                    .setEnvironment(ProtectionSourceDto.ENV.PROXMOX)
                    .setParentId(parentId)
                    .setParentName(parentName)
                    .setParentType(CLUSTER)
                    .setPath(parentName + "/" + hostDto.getName());
        } else {
            throw new FeatureNotSupportedException();
        }
        return dto;
    }

    @Override
    public ProtectionSourceDto getSourceInfo(String sourceVid) throws HypervisorCollectorServiceIntegrationException {
        try {
            Identifiable sourceObject = InventoryUtils.getExisting(gr, sourceVid);
            if (!(sourceObject instanceof VirtualMachine)) {
                return null;
            }
            VirtualMachine vm = (VirtualMachine) sourceObject;
            ProtectionSourceDto dto = new ProtectionSourceDto();

            ProxmoxHost vmHost = gr.reattach(vm.getHost());
            String path = vmHost.getName() + "/" + vm.getName();
            if (vmHost.getCluster() != null) {
                ProxmoxCluster clu = gr.reattach(vmHost.getCluster());
                path = clu.getName() + "/" + path;
            }
            dto.setAdded(vm.getAdded());
            dto.setPath(path);
            return dto;
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }
    
    /**
     * Maps `ENABLED` or `DISABLED` to a localized word and inserts it into the localized app-aware
     * agent mode label. Any other constant throws `FeatureNotSupportedException`, and a null mode
     * throws `NullPointerException` at the switch.
     */
    private String getDisplayApplicationAwareAgentMode(JobOptions.APP_AWARE_AGENT_MODE appAwareAgentMode) {
        final String key;
        switch (appAwareAgentMode) {
        case ENABLED:
            key = "aptare.job.display.enabled";
            break;
        case DISABLED:
            key = "aptare.job.display.disabled";
            break;
        default:
            throw new FeatureNotSupportedException("unsupported app aware agent mode: " + appAwareAgentMode);
        }
        return Lang.get("aptare.job.display.appawareagentmode.name", Lang.get(key));
    }
}
