/*
 * Adapts VMware inventory to the generic hypervisor collector contract in four ways: it resolves
 * container names, builds comma-separated summaries of backup and recovery job options, flattens
 * the inventory tree into a list of ProtectionSourceDto records, and builds slash-separated
 * inventory paths. The summary methods reattach the job's options and feed them through inherited
 * display helpers, keeping only non-null texts. collect picks a root per discovery item, asks the
 * inventory node service for its tree, then recurses through collectProtectionSourceDto, which
 * converts nodes with convertToProtectionSourceDto so each record points at its parent. buildPath
 * climbs parent links recursively, reattaching every entity through the resolver.
 * getContainerName, collect and getSourceInfo wrap any Throwable in
 * HypervisorCollectorServiceIntegrationException.
 */
package com.company.product.hypervisors.vmware.aptare;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vmware.inventory.model.ClusterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.DatacenterNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.EsxHostNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.FolderNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.ResourcePoolNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VirtualMachineNodeDto;
import com.company.product.api.hypervisors.vmware.inventory.model.VmwareNodeDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.dto.ListInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.DatastoreCluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.DatacenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.services.aptare.core.integration.AbstractHypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegrationException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * The fields declared here are injected collaborators and static lookup maps, so the methods share
 * no per-call state of their own.
 */
@Service
public class VmwareCollectorServiceIntegration extends AbstractHypervisorCollectorServiceIntegration {

    /**
     * Resolver through which every entity in this class is reattached or looked up by vid before
     * its lazy links are read.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private DatacenterService datacenterService;
    @Autowired
    private VirtualCenterService virtualCenterService;
    @Autowired
    private EsxHostService esxHostService;
    @Autowired
    private InventoryNodeService inventoryNodeService;

    /**
     * Message key passed as the object label to the log-truncation, naming and power-on display
     * helpers.
     */
    private static final String VM_KEY = "common.vm";
    /**
     * Key handed to getDisplayTransporterType in both summaries, together with the two transporter
     * maps below.
     */
    private static final String CONTAINER_TRANS_KEY = "aptare.hypervisors.vmware.joboption.transporter.source.host";
    /**
     * Maps each thin disk mode to the message key shown for it; only the recovery summary uses
     * this map, through getDisplayVmDisks.
     */
    private static final Map<JobOptions.THIN_DISK_MODE, String> THIN_DISK_MAP = CollectionUtils.map(JobOptions.THIN_DISK_MODE.AUTO,
            "aptare.hypervisors.vmware.joboption.vmdisk.option1", JobOptions.THIN_DISK_MODE.FORCE_THIN,
            "aptare.hypervisors.vmware.joboption.vmdisk.option2");
    /**
     * Naming type to message key for recovered VM names, e.g. NAMING_TYPE.ASIS is shown with the
     * vmnaming.option2 key.
     */
    private static final Map<JobOptions.NAMING_TYPE, String> VM_NAMING_MAP = CollectionUtils.map(
            JobOptions.NAMING_TYPE.APPEND_AFTER, "aptare.hypervisors.vmware.joboption.vmnaming.option1",
            JobOptions.NAMING_TYPE.ASIS, "aptare.hypervisors.vmware.joboption.vmnaming.option2",
            JobOptions.NAMING_TYPE.USE_FROM_REPLICA_INFO, "aptare.hypervisors.vmware.joboption.vmnaming.option3");
    /**
     * Keys for the two transporter selection types; the same map feeds both summaries.
     */
    private static final Map<JobOptions.TRANSPORTER_TYPE, String> TRANSPORTER_SELECTION_MAP = CollectionUtils.map(
            JobOptions.TRANSPORTER_TYPE.ALL, "aptare.hypervisors.vmware.joboption.transporterall",
            JobOptions.TRANSPORTER_TYPE.CUSTOM, "aptare.hypervisors.vmware.joboption.transportercustom");
    /**
     * AUTO and NONE reuse generic hypervisor keys, while CUSTOM uses a VMware-specific key.
     */
    private static final Map<CommonConstants.REPLACEMENT_TRANSPORTER_MODE, String> REPLACEMENT_TRANSPORTER_MODE_MAP = CollectionUtils.map(
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE.AUTO, "aptare.hypervisors.joboption.transporter.replacement.auto",
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE.NONE, "aptare.hypervisors.joboption.transporter.replacement.none",
            CommonConstants.REPLACEMENT_TRANSPORTER_MODE.CUSTOM, "aptare.hypervisors.vmware.joboption.transporter.replacement.custom");

    /**
     * The read-only transaction keeps lazy links loadable, and noRollbackFor Throwable keeps a
     * failure here from marking an enclosing transaction for rollback.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public String getContainerName(Identifiable item) throws HypervisorCollectorServiceIntegrationException {
        try {
            // The item is reattached before its discovery item is read; when the resolver gives
            // back null, the method returns a null name.
            item = gr.reattach(item);
            String name;

            if (item == null) {
                name = null;
            } else if (item instanceof DiscoveryItemAware) {
                name = ((DiscoveryItemAware) item).getDiscoveryItem().getName();
            } else {
                // Thrown inside the try, so the caller receives it wrapped like any other failure.
                throw new FeatureNotSupportedException("unsupported class: " + item.getClass().getSimpleName());
            }

            return name;
        } catch (Throwable t) {
            // Errors as well as exceptions are wrapped, so callers see only the integration
            // exception type.
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }

    /**
     * Each helper returns text or null, and null entries are skipped, so the output lists only the
     * options that produced text, in the order of the calls below; e.g. two texts A and B give "A,
     * B".
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public String getBackupJobOptionsSummary (final Job job) {
        List<String> lst = new ArrayList<>();
        JobOptions jobOpt = gr.reattach(job.getJobOptions());
        List<JobObject> jos;
        BackupRepository br;
        // Restriction asc("id").max(1) loads at most the job object with the lowest id; only its
        // target storage is used to find the repository.
        jos = gr.getMultipleByAttribute(JobObject.class, Restriction.asc("id").max(1), "job", job);
        // With no job object there is no repository to check the storage type against, so the
        // summary is empty rather than partial.
        if (jos.isEmpty()) {
            return "";
        }
        br = InventoryUtils.getExisting(gr, jos.get(0).getTargetStorageVid());

        String result = getDisplayJobPriority(jobOpt.getJobPriority());
        if (result != null) lst.add(result);

        result = getUseInstalledVmAgents(jobOpt.getUseInstalledVmAgents());
        if (result != null) lst.add(result);

        result = getDisplayAppAwareMode(jobOpt.getApplicationAwareMode());
        if (result != null) lst.add(result);

        // The VMware-specific label key is passed so the change-tracking entry is named with this
        // hypervisor's term.
        result = getDisplayDifferentialTrackingMode(jobOpt.getDifferentialTrackingMode(), "aptare.hypervisors.vmware.joboption.cbtname");
        if (result != null) lst.add(result);

        result = getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());
        if (result != null) lst.add(result);

        result = getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());
        if (result != null) lst.add(result);

        result = getDisplayBackupEncryptionMode(jobOpt.getBackupEncryptionMode());
        if (result != null) lst.add(result);

        result = getDisplayVmVerificationType(jobOpt.getVmVerificationType());
        if (result != null) lst.add(result);

        result = getExcludeSwapFilesPartitions(jobOpt.getSkipSwapFilesPartitions());
        if (result != null) lst.add(result);

        result = getExcludeUnusedBlocks(jobOpt.getSkipUnusedBlocks());
        if (result != null) lst.add(result);

        // The three full-backup entries appear for every storage type except forever-incremental;
        // br is used here with no null check.
        if (!BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.equals(br.getDataStorageType())) {
            result = getCreateFullBackup(jobOpt.getFullBackupRunSettingsType(), jobOpt.getFullBackupDayOfWeek(), jobOpt.getFullBackupDayOfMonth(false), jobOpt.getFullBackupEveryJobRuns());
            if (result != null) lst.add(result);

            result = getFullBackupMode(jobOpt.getFullBackupMode());
            if (result != null) lst.add(result);

            result = getRunFullOnPreFullFailed(jobOpt.getRunFullOnPreFullFailed());
            if (result != null) lst.add(result);
        }

        // Report option text is built from both the send flag and the recipient list.
        result = getDisplaySendJobRunReportOption( jobOpt.getSendReports(), jobOpt.getRecipientList());
        if (result != null) lst.add(result);

        result = getDisplayTruncateExchangeLog(jobOpt.getExchangeLogTruncationMode(), VM_KEY);
        if (result != null) lst.add(result);

        result = getDisplayTruncateSQLServerLog(jobOpt.getSqlLogTruncationMode(), VM_KEY);
        if (result != null) lst.add(result);

        result = getDisplayFileIndexing(jobOpt.getFileIndexing());
        if (result != null) lst.add(result);

        // Called twice, with true and then false, so each of the two script-execution settings can
        // add its own entry.
        result = getDisplayScriptExecution(true, jobOpt);
        if (result != null) lst.add(result);

        result = getDisplayScriptExecution(false, jobOpt);
        if (result != null) lst.add(result);

        result = getDisplayTransporterMode (jobOpt.getTransporterMode());
        if (result != null) lst.add(result);

        result = getDisplayTransporterPool (jobOpt.getTransporterPool());
        if (result != null) lst.add(result);

        // The selection map, the replacement-mode map and the container key go in together, so one
        // entry can describe selection, replacement and source host.
        result = getDisplayTransporterType (jobOpt, TRANSPORTER_SELECTION_MAP, REPLACEMENT_TRANSPORTER_MODE_MAP, CONTAINER_TRANS_KEY);
        if (result != null) lst.add(result);

        result = getDisplayLimitTransporterOption(jobOpt);
        if (result != null) lst.add(result);

        // Bandwidth throttling is looked up by the job's vid, not read from the job options.
        result = getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));
        if (result != null) lst.add(result);

        result = getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
        if (result != null) lst.add(result);

        result = getDisplayBackupFromStorageSnapshotMode(jobOpt.getBackupFromStorageSnapshotMode());
        if (result != null) lst.add(result);

        // An empty list joins to "", the same result as the early return above.
        return String.join(", ", lst);
    }


    /**
     * Unlike the backup summary, this needs no job object or repository, so it never returns
     * early; it adds recovery-only entries such as naming, disk mode, MAC generation, power-on and
     * multi-channel processing.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public String getRecoveryJobOptionsSummary (final Job job) {
        List<String> lst = new ArrayList<>();
        JobOptions jobOpt = gr.reattach(job.getJobOptions());
        // The initial null is always overwritten before first use.
        String result = null;

        result = getDisplayJobPriority(jobOpt.getJobPriority());
        if (result != null) lst.add(result);

        result = getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());
        if (result != null) lst.add(result);

        result = getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());
        if (result != null) lst.add(result);

        result = getDisplayMalwareDetectionMode(jobOpt);
        if (result != null) lst.add(result);

        result = getDisplayRecoveryMode(jobOpt.getRecoveryType());
        if (result != null) lst.add(result);

        result = getDisplayRecoveredVmNames(jobOpt.getNamingType(), VM_KEY, VM_NAMING_MAP);
        if (result != null) lst.add(result);

        // THIN_DISK_MAP turns the thin disk mode into its display key.
        result = getDisplayVmDisks(jobOpt.getThinDiskMode(), THIN_DISK_MAP);
        if (result != null) lst.add(result);

        result = getDisplayVmMacAddresses(jobOpt.getGenerateMac());
        if (result != null) lst.add(result);

        result = getDisplayVmPowerOn(jobOpt.getPowerVmsOn(), VM_KEY);
        if (result != null) lst.add(result);

        result = getDisplaySendJobRunReportOption( jobOpt.getSendReports(), jobOpt.getRecipientList());
        if (result != null) lst.add(result);

        result = getDisplayScriptExecution(true, jobOpt);
        if (result != null) lst.add(result);

        result = getDisplayScriptExecution(false, jobOpt);
        if (result != null) lst.add(result);

        result = getDisplayTransporterMode (jobOpt.getTransporterMode());
        if (result != null) lst.add(result);

        result = getDisplayTransporterPool (jobOpt.getTransporterPool());
        if (result != null) lst.add(result);

        result = getDisplayTransporterType (jobOpt, TRANSPORTER_SELECTION_MAP, REPLACEMENT_TRANSPORTER_MODE_MAP, CONTAINER_TRANS_KEY);
        if (result != null) lst.add(result);

        result = getDisplayLimitTransporterOption(jobOpt);
        if (result != null) lst.add(result);

        // As in the backup summary, throttling is resolved from the job's vid.
        result = getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));
        if (result != null) lst.add(result);

        result = getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
        if (result != null) lst.add(result);

        result = getDisplayMultiChannelProcessing(jobOpt);
        if (result != null) lst.add(result);

        // Entries are joined with ", " in call order.
        return String.join(", ", lst);
    }
    
    /**
     * Produces one record per VMware discovery item followed by records for its inventory
     * descendants; tid is folded into every generated source id.
     */
    @Override
    public List<ProtectionSourceDto> collect(final String tid) throws HypervisorCollectorServiceIntegrationException {
        
        try {
            
            List<ProtectionSourceDto> psds = new ArrayList<>();
            // Every discovery item is loaded, with no filter.
            List<VmwareDiscoveryItem> vmwareItems = gr.getAll(VmwareDiscoveryItem.class);
            for(VmwareDiscoveryItem vmware: vmwareItems) {
                // An empty targetVid means no inventory root was found; such an item is still
                // listed but not expanded.
                String targetVid = "";
                String vid = InventoryTypeService.toVid(vmware);
                VirtualCenter vc = virtualCenterService.getWithDiscoveryItem(vmware);
                List<Datacenter> datacenters = datacenterService.getWithDiscoveryItem(vmware);
                DateTime date = vmware.getAdded();
                // The item's source id comes from its vid, the tid and its added date through
                // convertToAptareId; child records use this value as their parentId.
                String parentId = convertToAptareId(vid, tid, date);
                // A virtual center wins; otherwise only the first datacenter's first ESX host is
                // used as root, and other datacenters are not consulted.
                if(vc != null) {
                    targetVid = InventoryTypeService.toVid(vc);
                }  else if(!datacenters.isEmpty()) {
                    Datacenter dc = datacenters.get(0);
                    Collection<EsxHost> hosts = esxHostService.getByDatacenter(dc);
                    if(hosts.size() > 0) {
                        EsxHost host = hosts.iterator().next();
                        targetVid = InventoryTypeService.toVid(host);
                    }
                }
                
                // Top-level records carry no parent fields; their path is just the name, which
                // child paths then extend with "/" segments.
                ProtectionSourceDto psd = new ProtectionSourceDto()
                        .setSourceId(parentId)
                        .setDisplayName(vmware.getName())
                        .setName(vmware.getName())
                        .setEnvironment(ProtectionSourceDto.ENV.VMWARE)
                        .setSourceType(VM_SERVER)
                        .setType(VM_SERVER)
                        .setPath(vmware.getName());
                
                // The record is added before the targetVid check, so items with no root still
                // appear in the result.
                psds.add(psd);
                if(targetVid.isEmpty()) {
                    continue;
                }
                // The tree is collected in the virtual-environment view, starting from the chosen
                // root vid.
                CollectInventoryRequest request = new CollectInventoryRequest();
                request.setViewType(ApiConstants.INVENTORY_VIEW_TYPE.VIRTUAL_ENVIRONMENT);
                request.setRootNodeVid(targetVid);
                List<InventoryNode> childNodes = inventoryNodeService.collect(request);
                // Each returned node is converted with the discovery item's record as its parent.
                for(InventoryNode childNode: childNodes) {
                    collectProtectionSourceDto(psds, childNode, psd, tid);
                }
                
            }
            
            return psds;
            
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }
    
    /**
     * Only three node types are handled: a virtual machine becomes a leaf record; a datacenter
     * becomes a record whose already collected children are walked; a cluster becomes a record
     * whose children are fetched through a separate list call. Any other node type adds no record,
     * and its subtree is not visited. Records are appended depth-first, so a parent always comes
     * before its children in psds.
     */
    private void collectProtectionSourceDto(List<ProtectionSourceDto> psds, 
            InventoryNode inventoryNode, ProtectionSourceDto parentDto, final String tid) {
        
        if(inventoryNode instanceof VirtualMachineNodeDto) {
            psds.add(convertToProtectionSourceDto(inventoryNode, parentDto, tid));
            
        } else if(inventoryNode instanceof DatacenterNodeDto) {
            
            ProtectionSourceDto dto = convertToProtectionSourceDto(inventoryNode, parentDto, tid);
            psds.add(dto);
            // A null child list is tolerated and simply ends that branch.
            List<InventoryNode> cns = inventoryNode.getChildren();
            if(cns!=null) {
                for(InventoryNode cn: cns) {
                    collectProtectionSourceDto(psds, cn, dto, tid);
                }
            }
            
        } else if(inventoryNode instanceof ClusterNodeDto) {
            
            ProtectionSourceDto dto = convertToProtectionSourceDto(inventoryNode, parentDto, tid);
            psds.add(dto);
            // Datastores, datastore clusters and networks are excluded so that only compute-side
            // nodes appear under a cluster.
            List<String> exclTypes = new ArrayList<>(); 
            exclTypes.add(VmwareConstants.TYPE.VMWARE_DATASTORE.toString());
            exclTypes.add(VmwareConstants.TYPE.VMWARE_DATASTORE_CLUSTER.toString());
            exclTypes.add(VmwareConstants.TYPE.VMWARE_NETWORK.toString());
            
            // The children are listed by the cluster node's identifier and type, not taken from
            // the collected tree.
            ListInventoryRequest rq = new ListInventoryRequest()
                    .setExcludeTypes(exclTypes)
                    .setNodeId(inventoryNode.getIdentifier())
                    .setNodeType(inventoryNode.getType());
                
            // A failed listing is reported through alerter and does not propagate: the cluster's
            // record stays in psds, and the caller goes on to sibling nodes.
            try {
                List<InventoryNode> ivNodes =inventoryNodeService.list(rq);
                if(ivNodes!=null) {
                    for(InventoryNode iv: ivNodes) {
                        collectProtectionSourceDto(psds, iv, dto, tid);
                    }
                }
            } catch(InventoryCollectorException e) {
                alerter.error(e);
            }
            
        } 
    }

    /**
     * Any node that is not a VmwareNodeDto fails the cast with ClassCastException. The path is the
     * parent path plus "/" plus the name, e.g. parent "vc1" and node "DC1" give "vc1/DC1". Parent
     * id, name and type are copied from parentDto. The source id and type are set per node type,
     * after loading the entity by vid to read its added date; a node matching none of the branches
     * is returned with those fields unset.
     */
    private ProtectionSourceDto convertToProtectionSourceDto(
            InventoryNode node, ProtectionSourceDto parentDto, final String tid) {
        
        VmwareNodeDto vmNodeDto = (VmwareNodeDto) node;
        ProtectionSourceDto psd = new ProtectionSourceDto();
        String path = parentDto.getPath() + "/" + vmNodeDto.getName();
        psd.setDisplayName(vmNodeDto.getName())
            .setName(vmNodeDto.getName())
            .setEnvironment(ProtectionSourceDto.ENV.VMWARE)
            .setParentId(parentDto.getSourceId())
            .setParentName(parentDto.getName())
            .setParentType(parentDto.getType())
            .setPath(path);
        
        if(vmNodeDto instanceof VirtualMachineNodeDto) {
            // The entity from InventoryUtils.get is used without a null check, and each branch
            // casts it to the type that matches its node DTO.
            VirtualMachine vm = (VirtualMachine) InventoryUtils.get(gr, vmNodeDto.getVid());
            psd.setSourceId(convertToAptareId(vmNodeDto.getVid(), tid, vm.getAdded()))
                .setSourceType(VM)
                .setType(VM);
            
        } else if(vmNodeDto instanceof DatacenterNodeDto) {
            Datacenter dc = (Datacenter) InventoryUtils.get(gr, vmNodeDto.getVid());
            psd.setSourceId(convertToAptareId(vmNodeDto.getVid(), tid, dc.getAdded()))
                .setSourceType(DATA_CENTER)
                .setType(DATA_CENTER);
        } else if(vmNodeDto instanceof FolderNodeDto) {
            Folder folder = (Folder) InventoryUtils.get(gr, vmNodeDto.getVid());
            psd.setSourceId(convertToAptareId(vmNodeDto.getVid(), tid, folder.getAdded()))
                .setSourceType(DIRECTORY)
                .setType(DIRECTORY);
        } else if(vmNodeDto instanceof EsxHostNodeDto) {
            EsxHost esxHost = (EsxHost) InventoryUtils.get(gr, vmNodeDto.getVid());
            psd.setSourceId(convertToAptareId(vmNodeDto.getVid(), tid, esxHost.getAdded()))
            .setSourceType(VM_SERVER)
            .setType(VM_SERVER);
            
        } else if(vmNodeDto instanceof ClusterNodeDto) {
            Cluster clu = (Cluster) InventoryUtils.get(gr, vmNodeDto.getVid());
            psd.setSourceId(convertToAptareId(vmNodeDto.getVid(), tid, clu.getAdded()))
            .setSourceType(CLUSTER)
            .setType(CLUSTER);
        } else if(vmNodeDto instanceof ResourcePoolNodeDto) {
            ResourcePool rsp = (ResourcePool) InventoryUtils.get(gr, vmNodeDto.getVid());
            psd.setSourceId(convertToAptareId(vmNodeDto.getVid(), tid, rsp.getAdded()))
                .setSourceType(RESOURCE_POOL)
                .setType(RESOURCE_POOL);
        }
        
        return psd;
        
    }

    /**
     * Only virtual machines yield a record; any other resolved object gives null. The record
     * carries path, type and added date but no source id.
     */
    @Override
    public ProtectionSourceDto getSourceInfo(final String sourceVid) throws HypervisorCollectorServiceIntegrationException {
        try {
            Identifiable sourceObject = InventoryUtils.getExisting(gr, sourceVid);
            if (!(sourceObject instanceof VirtualMachine)) {
                return null;
            }
            VirtualMachine vm = (VirtualMachine) sourceObject;

            // The path comes from the recursive parent walk in buildPath.
            String path = buildPath(vm);

            ProtectionSourceDto dto = new ProtectionSourceDto().setPath(path).setType(VM).setSourceType(VM)
                    .setAdded(vm.getAdded());

            return dto;
        } catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }
    
    /**
     * Builds the path by recursing up the first parent link present, checked in a fixed order for
     * each type, and reattaching each entity before reading its links. Example: a VM "web" in
     * cluster "C", under datacenter "DC", under virtual center "vc" gives "vc/DC/C/web". A
     * VirtualCenter ends the recursion, and a type that matches no branch gives "".
     */
    public String buildPath(final Hierarchical sourceObject) {
        if (sourceObject instanceof VirtualMachine) {
            VirtualMachine vm = gr.reattach((VirtualMachine) sourceObject);
            // Precedence is cluster, then resource pool, then folder, then host, so a VM with both
            // a cluster and a resource pool gets the cluster path.
            if (vm.getCluster() != null) {
                return buildPath(vm.getCluster()) + "/" + vm.getName();
            } else if (vm.getResourcePool() != null) {
                return buildPath(vm.getResourcePool()) + "/" + vm.getName();
            } else if (vm.getFolder() != null) {
                return buildPath(vm.getFolder()) + "/" + vm.getName();
            } else if (vm.getHost() != null) {
                return buildPath(vm.getHost()) + "/" + vm.getName();
            }
            
            return vm.getName();
        }
        
        if (sourceObject instanceof Cluster) {
            Cluster cl = gr.reattach((Cluster) sourceObject);
            // A datacenter parent is checked first, and a null datacenter path falls back to the
            // bare cluster name.
            if(cl.getDatacenter() != null) {
                String dcPath = buildPath(cl.getDatacenter());
                return (dcPath != null) ? dcPath + "/" + cl.getName() : cl.getName();
            } else if(cl.getFolder() != null) {
                return buildPath(cl.getFolder()) + "/" + cl.getName();
            }
            return cl.getName();
        }
        
        if (sourceObject instanceof ResourcePool) {
            ResourcePool rs = gr.reattach((ResourcePool) sourceObject);
            // A pool's links are tried in this order: ESX host, cluster, parent pool, datacenter;
            // only the datacenter branch guards against a null prefix.
            if (rs.getEsxHost() != null) {
                return buildPath(rs.getEsxHost()) + "/" + rs.getName();
            } else if (rs.getCluster() != null) {
                return buildPath(rs.getCluster()) + "/" + rs.getName();
            } else if (rs.getResourcePool() != null) {
                return buildPath(rs.getResourcePool()) + "/" + rs.getName();
            } else if (rs.getDatacenter() != null) {
                String dcPath = buildPath(rs.getDatacenter());
                return (dcPath != null) ? dcPath + "/" + rs.getName() : rs.getName();
            }
            return rs.getName();
        }
        
        if (sourceObject instanceof Folder) {
            Folder fd = gr.reattach((Folder) sourceObject);
            // A folder climbs only its parent-folder chain, and the top folder contributes its own
            // name.
            if (fd.getFolder() != null) {
                return buildPath(fd.getFolder()) + "/" + fd.getName();
            }
            return fd.getName();
        }
        
        if (sourceObject instanceof EsxHost) {
            EsxHost esx = gr.reattach((EsxHost) sourceObject);
            // A datacenter parent wins over cluster and folder, with the same fallback to the bare
            // name when the datacenter path is null.
            if (esx.getDatacenter() != null) {
                String dcPath = buildPath(esx.getDatacenter());
                return (dcPath != null) ? dcPath + "/" + esx.getName() : esx.getName();
            } else if (esx.getCluster() != null) {
                return buildPath(esx.getCluster()) + "/" + esx.getName();
            } else if (esx.getFolder() != null) {
                return buildPath(esx.getFolder()) + "/" + esx.getName();
            }
            return esx.getName();
        }
        
        if (sourceObject instanceof Datastore) {
            Datastore dst = gr.reattach((Datastore) sourceObject);
            // A datastore prefers its datacenter over its datastore cluster.
            if (dst.getDatacenter() != null) {
                String dcPath = buildPath(dst.getDatacenter());
                return (dcPath != null) ? dcPath + "/" + dst.getName() : dst.getName();
            } else if (dst.getDatastoreCluster() != null) {
                return buildPath(dst.getDatastoreCluster()) + "/" + dst.getName();
            }
            return dst.getName();
        }
        
        if (sourceObject instanceof DatastoreCluster) {
            DatastoreCluster dcl = gr.reattach((DatastoreCluster) sourceObject);
            // A datastore cluster climbs only through its datacenter.
            if (dcl.getDatacenter() != null) {
                String dcPath = buildPath(dcl.getDatacenter());
                return (dcPath != null) ? dcPath + "/" + dcl.getName() : dcl.getName();
            }
            return dcl.getName();
        }
        
        if (sourceObject instanceof Datacenter) {
            Datacenter dc = gr.reattach((Datacenter) sourceObject);
            // The folder is checked before the virtual center.
            if (dc.getFolder() != null) {
                return buildPath(dc.getFolder()) + "/" + dc.getName();
            } else if (dc.getVirtualCenter() != null) {
                return buildPath(dc.getVirtualCenter()) + "/" + dc.getName();
            }
            // a datacenter without parent contributes no prefix; callers fall back to the child name
            return null;
        }
        
        // The virtual center is not reattached; only its name is read, and it ends the recursion.
        if (sourceObject instanceof VirtualCenter) {
            return ((VirtualCenter) sourceObject).getName();
        }
        
        // A type that matches no branch gives "", so a child under it gets a path such as "/name".
        return "";

    }
    
}
