/*
 * Turns AWS discovery data into the records and text that the abstract collector integration asks
 * for. It names the container of an EC2 instance or region, renders a job's backup or recovery
 * options as one comma-separated localized line, and flattens the AWS inventory into protection
 * source records. collect walks each discovery item and asks the inventory node service for its
 * AWS environment tree. It then emits the account, each region node and that region's children,
 * linking every record to its parent's source id. Entities are reattached through the resolver
 * before their associations are read, and the container-name, collect and source-info methods wrap
 * any failure in the integration exception.
 */
package com.company.product.hypervisors.aws.aptare;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.inventory.model.Ec2InstanceNodeDto;
import com.company.product.api.hypervisors.aws.inventory.model.RegionNodeDto;
import com.company.product.api.services.aptare.dto.ProtectionSourceDto;
import com.company.product.api.services.inventory.dto.CollectInventoryRequest;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.constants.CommonConstants.REPLACEMENT_TRANSPORTER_MODE;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.services.aptare.core.integration.AbstractHypervisorCollectorServiceIntegration;
import com.company.product.services.aptare.core.integration.HypervisorCollectorServiceIntegrationException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.BackupRepository.DATA_STORAGE_TYPE;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobOptions.EBS_VOLUME_MODE;
import com.company.product.services.job.management.core.model.JobOptions.NAMING_TYPE;
import com.company.product.services.job.management.core.model.JobOptions.TEMPORARY_VOLUME_TYPE;
import com.company.product.services.job.management.core.model.JobOptions.TRANSPORTER_TYPE;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service whose display helpers and the VM_SERVER, RESOURCE_POOL and VM type constants come
 * from the parent hierarchy, since nothing in this class defines them.
 */
@Service
public class AwsCollectorServiceIntegration extends AbstractHypervisorCollectorServiceIntegration {
    /**
     * Resolver used for every entity access here: reattaching detached entities, single lookups by
     * vid and the query for a job's objects.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private InventoryNodeService inventoryNodeService;

    /**
     * Message key handed to the shared display helpers so their text refers to instances rather
     * than a generic VM wording.
     */
    private final static String VM_KEY = "aptare.hypervisors.aws.job.display.instance";

    /**
     * Message key for the transporter-type text, passed along with the two transporter maps below
     * in both summaries.
     */
    private static final String CONTAINER_TRANS_KEY = "aptare.hypervisors.aws.joboption.transporter.source.regions";

    /**
     * Maps each naming type to its message key; the recovered-names helper looks up the job's
     * naming type here for the recovery summary.
     */
    private final static Map<NAMING_TYPE, String> VM_NAMING_MAP = CollectionUtils.map(
            NAMING_TYPE.APPEND_AFTER, "aptare.hypervisors.aws.joboption.vmnaming.option1",
            NAMING_TYPE.ASIS, "aptare.hypervisors.aws.joboption.vmnaming.option2",
            NAMING_TYPE.USE_FROM_REPLICA_INFO, "aptare.hypervisors.aws.joboption.vmnaming.option3");

    /**
     * Message keys for the all-transporters and custom-transporters choices used by the
     * transporter-type helper.
     */
    private final static Map<TRANSPORTER_TYPE, String> TRANSPORTER_SELECTION_MAP = CollectionUtils.map(
            TRANSPORTER_TYPE.ALL, "aptare.hypervisors.aws.joboption.transporterall",
            TRANSPORTER_TYPE.CUSTOM, "aptare.hypervisors.aws.joboption.transportercustom");

    /**
     * The AUTO and NONE entries use the generic hypervisor keys, while CUSTOM points to an
     * AWS-specific key.
     */
    private final static Map<REPLACEMENT_TRANSPORTER_MODE, String> REPLACEMENT_TRANSPORTER_MODE_MAP = CollectionUtils.map(
            REPLACEMENT_TRANSPORTER_MODE.AUTO, "aptare.hypervisors.joboption.transporter.replacement.auto",
            REPLACEMENT_TRANSPORTER_MODE.NONE , "aptare.hypervisors.joboption.transporter.replacement.none",
            REPLACEMENT_TRANSPORTER_MODE.CUSTOM , "aptare.hypervisors.aws.joboption.transporter.replacement.custom");

    /**
     * Runs in a read-only transaction so that reattach can load the discovery item and region;
     * noRollbackFor Throwable keeps any failure from forcing a rollback before it is wrapped
     * below.
     */
    @Override
    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    public String getContainerName(Identifiable item) throws HypervisorCollectorServiceIntegrationException {
        try{
            // Reattaching first lets the lazy discovery item and region associations be read
            // inside this transaction.
            item = gr.reattach(item);
            String name;
            // A null item, or one the resolver returns as null, yields a null name instead of an
            // error.
            if (item == null) {
                name = null;
            }else if (item instanceof Ec2Instance) {
                Ec2Instance ec2Instance = (Ec2Instance)item;
                // Container text is the discovery item name then the region name, e.g. item
                // "acct-a" in region "eu-west-1" gives "acct-a, eu-west-1".
                name = ec2Instance.getDiscoveryItem().getName() + ", " + ec2Instance.getRegion().getName();
            }else if (item instanceof Region) {
                Region region = (Region) item;
                // For a region the region is itself the second part, so the result is "<discovery
                // item>, <region>".
                name = region.getDiscoveryItem().getName() +  ", " + item.getName();
            }else{
                // This throw is caught just below, so callers see it only as the integration
                // exception.
                throw new FeatureNotSupportedException("unsupported class: " + item.getClass().getSimpleName());
            }
            return name;
        }catch (Throwable t){
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public String getBackupJobOptionsSummary(Job job) {

        List<String> summary = new ArrayList<>();
        // Options are reattached before their getters are read inside this read-only transaction.
        JobOptions jobOpt =  gr.reattach(job.getJobOptions());
        String displayName;
        // Loads at most one job object, the one with the lowest id, only to find the target
        // repository that decides which options apply.
        List<JobObject> jos = gr.getMultipleByAttribute(JobObject.class, Restriction.asc("id").max(1), "job", job);
        // A job with no objects gets an empty summary, which also keeps get(0) below from failing.
        if(jos.isEmpty()) {
            return "";
        }
        BackupRepository br = InventoryUtils.getExisting(gr, jos.get(0).getTargetStorageVid());
        // Each helper returns null when its option should not appear, so only non-null texts are
        // added, and the call order here fixes the order of entries in the result.
        displayName = getDisplayJobPriority(jobOpt.getJobPriority());
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getUseInstalledVmAgents(jobOpt.getUseInstalledVmAgents());
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getDisplayAppAwareMode(jobOpt.getApplicationAwareMode());
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getDisplayDifferentialTrackingMode(jobOpt.getDifferentialTrackingMode(), null);
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getDisplayBackupEncryptionMode(jobOpt.getBackupEncryptionMode());
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getExcludeSwapFilesPartitions(jobOpt.getSkipSwapFilesPartitions());
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getExcludeUnusedBlocks(jobOpt.getSkipUnusedBlocks());
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getDisplayTemporaryVolumeType(jobOpt.getTemporaryVolumeType());
        if(displayName != null) {
            summary.add(displayName);
        }

        // Repositories that store forever-incremental data skip the three full-backup entries
        // (schedule, mode and rerun on failure); any other storage type shows them.
        if(!DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.equals(br.getDataStorageType())) {
            displayName = getCreateFullBackup(jobOpt.getFullBackupRunSettingsType(), jobOpt.getFullBackupDayOfWeek(),
                    jobOpt.getFullBackupDayOfMonth(false), jobOpt.getFullBackupEveryJobRuns());
            if(displayName != null) {
                summary.add(displayName);
            }
            displayName = getFullBackupMode(jobOpt.getFullBackupMode());
            if(displayName != null) {
                summary.add(displayName);
            }
            displayName = getRunFullOnPreFullFailed(jobOpt.getRunFullOnPreFullFailed());
            if(displayName != null) {
                summary.add(displayName);
            }
        }
        displayName = getDisplaySendJobRunReportOption(jobOpt.getSendReports(), jobOpt.getRecipientList());
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getDisplayTruncateExchangeLog(jobOpt.getExchangeLogTruncationMode(), VM_KEY);
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getDisplayTruncateSQLServerLog(jobOpt.getSqlLogTruncationMode(), VM_KEY);
        if(displayName != null) {
            summary.add(displayName);
        }
        // Called twice, with true and then false, so the two script-execution settings appear as
        // separate entries.
        displayName = getDisplayScriptExecution(true, jobOpt);
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getDisplayScriptExecution(false, jobOpt);
        if(displayName != null) {
            summary.add(displayName);
        }
        // Transporter text is built from the AWS selection map, the replacement-mode map and the
        // region-based container key.
        displayName = getDisplayTransporterType(jobOpt, TRANSPORTER_SELECTION_MAP, REPLACEMENT_TRANSPORTER_MODE_MAP ,
                CONTAINER_TRANS_KEY);
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName = getDisplayTransporterPool(jobOpt.getTransporterPool());
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName =  getDisplayLimitTransporterOption(jobOpt);
        if(displayName != null) {
            summary.add(displayName);
        }
        // Bandwidth throttling is looked up by the job's vid rather than read from its options.
        displayName =  getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));
        if(displayName != null) {
            summary.add(displayName);
        }
        displayName =  getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
        if(displayName != null) {
            summary.add(displayName);
        }
        // Entries are joined with ", ", e.g. ["A", "B"] gives "A, B"; if every helper returned
        // null the result is "".
        return String.join(", " , summary);
    }

    @Transactional(readOnly = true, noRollbackFor = Throwable.class)
    @Override
    public String getRecoveryJobOptionsSummary(Job job){
        List<String> lst = new ArrayList<>();
        JobOptions jobOpt = gr.reattach(job.getJobOptions());
        String result = getDisplayJobPriority(jobOpt.getJobPriority());
        if(result != null) {
            lst.add(result);
        }
        result =  getDisplayNetworkAccelerationMode(jobOpt.getNetworkAccelerationMode());
        if(result != null) {
            lst.add(result);
        }
        result =  getDisplayNetworkEncryptionMode(jobOpt.getEncryptionMode());
        if(result != null) {
            lst.add(result);
        }
        result =  getDisplayRecoveredVmNames(jobOpt.getNamingType(), VM_KEY, VM_NAMING_MAP);
        if(result != null) {
            lst.add(result);
        }
        // The EBS and naming entries appear only in recovery summaries; getDisplayEbsVolume throws
        // for any mode other than force-magnetic or auto.
        result =  getDisplayEbsVolume(jobOpt.getEbsVolumeMode());
        if(result != null) {
            lst.add(result);
        }
        result =  getDisplayVmPowerOn(jobOpt.getPowerVmsOn(), VM_KEY);
        if(result != null) {
            lst.add(result);
        }
        result =  getDisplaySendJobRunReportOption(jobOpt.getSendReports(), jobOpt.getRecipientList());
        if(result != null) {
            lst.add(result);
        }
        result = getDisplayScriptExecution(true, jobOpt);
        if(result != null) {
            lst.add(result);
        }
        result = getDisplayScriptExecution(false, jobOpt);
        if(result != null) {
            lst.add(result);
        }
        result =  getDisplayTransporterPool(jobOpt.getTransporterPool());
        if(result != null) {
            lst.add(result);
        }
        result =  getDisplayTransporterType(jobOpt, TRANSPORTER_SELECTION_MAP, REPLACEMENT_TRANSPORTER_MODE_MAP ,
                CONTAINER_TRANS_KEY);
        if(result != null) {
            lst.add(result);
        }
        result = getDisplayLimitTransporterOption(jobOpt);
        if(result != null) {
            lst.add(result);
        }
        result =  getDisplayBandwidthThrottling(InventoryTypeService.toVid(job));
        if(result != null) {
            lst.add(result);
        }
        result =  getDisplayBottleneckDetection(jobOpt.isProfilingEnabled());
        if(result != null) {
            lst.add(result);
        }
        return String.join(", " , lst);
    }

    @Override
    public List<ProtectionSourceDto> collect(String tid) throws HypervisorCollectorServiceIntegrationException {
        try {
            List<ProtectionSourceDto> psds = new ArrayList<>();

            // Every discovery item becomes a root, and the result is ordered root, then each
            // region, then that region's children.
            List<AwsDiscoveryItem> awsItems = gr.getAll(AwsDiscoveryItem.class);

            for(AwsDiscoveryItem awsItem : awsItems) {
                String targetVid = InventoryTypeService.toVid(awsItem);
                // The root record has no parent id, parent name or path.
                ProtectionSourceDto dto = convertToProtectionSourceDto(awsItem, null, null, null, tid);
                psds.add(dto);

                CollectInventoryRequest request = new CollectInventoryRequest();
                request.setViewType(ApiConstants.INVENTORY_VIEW_TYPE.AWS_ENVIRONMENT);
                request.setRootNodeVid(targetVid);
                // Each top-level node returned for the AWS environment view must be a
                // RegionNodeDto; otherwise the cast below fails and the wrapped exception aborts
                // the whole collection.
                List<InventoryNode> nodes = inventoryNodeService.collect(request);
                RegionNodeDto regionNode;
                ProtectionSourceDto regionNodeDto;
                for(InventoryNode node : nodes) {
                    regionNode = (RegionNodeDto) node;
                    // A region's parent is the account record, and its path argument is just the
                    // account name.
                    regionNodeDto = convertToProtectionSourceDto(node, dto.getSourceId(), awsItem.getName(),
                            awsItem.getName(), tid);
                    psds.add(regionNodeDto);
                    List<InventoryNode> childNodes = node.getChildren();
                    // Children get the region as parent and the path "<account>/<region>", e.g.
                    // "acct-a/eu-west-1"; a child of a type that conversion does not handle makes
                    // it throw.
                    for(InventoryNode childNode : childNodes) {
                        psds.add(convertToProtectionSourceDto(childNode,
                                regionNodeDto.getSourceId(), regionNode.getName(),
                                awsItem.getName() + "/" + regionNode.getName(), tid));
                    }
                }
            }
            return psds;
        }catch (Throwable t) {
            throw new HypervisorCollectorServiceIntegrationException(t);
        }
    }

    /**
     * Returns path and added time for an EC2 instance vid; any other kind of source yields null.
     */
    @Override
    public ProtectionSourceDto getSourceInfo(String sourceVid)
            throws HypervisorCollectorServiceIntegrationException {
        try {
            Identifiable sourceObject = InventoryUtils.getExisting(gr, sourceVid);
            if (!(sourceObject instanceof Ec2Instance)) {
                return null;
            }
            Ec2Instance ec2Instance = (Ec2Instance) sourceObject;
            // The region is reattached so its name can be read after the instance was loaded.
            Region region = gr.reattach(ec2Instance.getRegion());
            // Here the path is "<region>/<instance>", e.g. "eu-west-1/web-01", whereas collect
            // stores the "<account>/<region>" parent path on instance records.
            String path = region.getName() + "/" + ec2Instance.getName();
            return new ProtectionSourceDto()
                .setPath(path)
                    .setAdded(ec2Instance.getAdded());
        }catch (Throwable t){
            throw  new HypervisorCollectorServiceIntegrationException(t);
        }
    }

    /**
     * Maps the EBS mode to a label key; any mode besides the two cases throws
     * FeatureNotSupportedException, and a null mode makes the enum switch throw
     * NullPointerException.
     */
    private String getDisplayEbsVolume(EBS_VOLUME_MODE ebsVolumeMode) {
        String key;
        switch (ebsVolumeMode){
            case FORCE_MAGNETIC:
                key = "aptare.hypervisors.aws.job.display.ebsvolumes.force";
                break;
            case AUTO:
                key = "aptare.hypervisors.aws.job.display.ebsvolumes.auto";
                break;
            default:
                throw new FeatureNotSupportedException("unsupporred volume mode: " + ebsVolumeMode);
        }
        // The localized mode label is inserted as the argument of the outer name template.
        return Lang.get("aptare.hypervisors.aws.job.display.ebsvolumes.name", new Object[] {Lang.get(key)});
    }

    /**
     * Same pattern as the EBS helper for three temporary volume types; other values throw, and
     * null fails in the switch.
     */
    private String getDisplayTemporaryVolumeType(TEMPORARY_VOLUME_TYPE temporaryVolumeType) {
        String key;
        switch (temporaryVolumeType) {
            case MAGNETIC:
                key = "aptare.job.display.temporaryvolumes.magnetic";
                break;
            case GENERAL_PURPOSE2_SSD:
                key = "aptare.job.display.temporaryvolumes.generalpurposessd2";
                break;
            case GENERAL_PURPOSE3_SSD:
                key = "aptare.job.display.temporaryvolumes.generalpurposessd3";
                break;
            default:
                throw new FeatureNotSupportedException("unsupported option: " + temporaryVolumeType);
        }
        return Lang.get("aptare.job.display.temporaryvolumes.name", new Object[]{ Lang.get(key) });
    }

    /**
     * Builds one source record by checking the node's runtime type: an account becomes VM_SERVER,
     * a region RESOURCE_POOL and an instance VM, each child's parent type being the level above
     * it.
     */
    private ProtectionSourceDto convertToProtectionSourceDto(Object node, String parentId,
                                                             String parentName, String path, String tid) {
        ProtectionSourceDto dto = new ProtectionSourceDto();
        if (node instanceof AwsDiscoveryItem) {
            AwsDiscoveryItem awsItem = (AwsDiscoveryItem) node;
            // The source id combines the vid, tid and the item's added time; the root sets no
            // parent fields.
            dto.setSourceId(convertToAptareId(InventoryTypeService.toVid(awsItem), tid, awsItem.getAdded())).setDisplayName(awsItem.getName())
                    .setName(awsItem.getName()).setSourceType(VM_SERVER).setType(VM_SERVER)
                    .setEnvironment(ProtectionSourceDto.ENV.AWS);
        }else if (node instanceof RegionNodeDto) {
            RegionNodeDto regionNode = (RegionNodeDto)node;
            // The region entity is loaded by vid only to supply the added time for the source id.
            Region rg = InventoryUtils.get(gr, ((RegionNodeDto)node).getVid());
            dto.setSourceId(convertToAptareId(regionNode.getVid(), tid, rg.getAdded())).setDisplayName(regionNode.getName())
                    .setName(regionNode.getName()).setSourceType(RESOURCE_POOL).setType(RESOURCE_POOL)
                    .setEnvironment(ProtectionSourceDto.ENV.AWS).setParentId(parentId).setParentName(parentName)
                    .setParentType(VM_SERVER);
        }else if (node instanceof Ec2InstanceNodeDto) {
            Ec2InstanceNodeDto ec2Instance = (Ec2InstanceNodeDto)node;
            // As for regions, the instance entity is loaded to read its added time.
            Ec2Instance ins = InventoryUtils.get(gr, ec2Instance.getVid());
            // Only instance records receive the path argument; account and region records leave it
            // unset.
            dto.setSourceId(convertToAptareId(ec2Instance.getVid(), tid, ins.getAdded())).setDisplayName(ec2Instance.getName())
                    .setName(ec2Instance.getName()).setSourceType(VM).setType(VM).setEnvironment(ProtectionSourceDto.ENV.AWS)
                    .setParentId(parentId).setParentName(parentName).setParentType(RESOURCE_POOL).setPath(path);
        }else {
            // Any other node type, including a null node, ends up here because instanceof is false
            // for null.
            throw new FeatureNotSupportedException();
        }
        return dto;
    }
}
