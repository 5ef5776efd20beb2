/*
 * Builds the inventory tree's node DTOs from domain models, with one create overload per model
 * type: tenants, jobs and job objects, directory domains, groups and users, transporter hosts,
 * repositories, tape devices, backup objects, savepoints, disks, NICs, credentials, certificates,
 * scan servers and self-backup options. Each node gets an identifier, vid and name, and most also
 * get accessible and disabled flags, plus data specific to the type, read from the model or
 * fetched from injected services. Several overloads recurse: job objects build child job-object
 * nodes, backup objects build child backup-object nodes for their last savepoint, savepoints build
 * child savepoint nodes, and savepoint extended info builds disk and NIC nodes. When a service
 * lookup fails, the error is reported through alerter and the node is still returned, with
 * defaults for what could not be read. Only the backup-object and savepoint overloads read
 * fillInExtendedInfo and attach extended info.
 */
package com.company.product.services.inventory.facade.factory;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.inventory.model.AwsDeploymentInfoDto;
import com.company.product.api.hypervisors.nutanix.inventory.model.NutanixDeploymentInfoDto;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.backup.dto.BackupRepositoryDto;
import com.company.product.api.services.inventory.model.AdDomainNodeDto;
import com.company.product.api.services.inventory.model.AdGroupNodeDto;
import com.company.product.api.services.inventory.model.BackupObjectExtendedNodeInfo;
import com.company.product.api.services.inventory.model.BackupObjectNode;
import com.company.product.api.services.inventory.model.BackupRepositoryNodeDto;
import com.company.product.api.services.inventory.model.CertificateNodeDto;
import com.company.product.api.services.inventory.model.ChildJobObjectNodeDto;
import com.company.product.api.services.inventory.model.CredentialNodeDto;
import com.company.product.api.services.inventory.model.GroupNodeDto;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.inventory.model.InventoryNodeImpl;
import com.company.product.api.services.inventory.model.JobNodeDto;
import com.company.product.api.services.inventory.model.JobObjectNodeDto;
import com.company.product.api.services.inventory.model.SavepointDiskNode;
import com.company.product.api.services.inventory.model.SavepointExtendedNodeInfo;
import com.company.product.api.services.inventory.model.SavepointNicNode;
import com.company.product.api.services.inventory.model.SavepointNode;
import com.company.product.api.services.inventory.model.ScanServerNodeDto;
import com.company.product.api.services.inventory.model.SelfBackupNodeDto;
import com.company.product.api.services.inventory.model.TapeCartridgeNodeDto;
import com.company.product.api.services.inventory.model.TapeLibraryNodeDto;
import com.company.product.api.services.inventory.model.TapeLocationNodeDto;
import com.company.product.api.services.inventory.model.TapeMediaPoolNodeDto;
import com.company.product.api.services.inventory.model.TapeStandaloneDriveNodeDto;
import com.company.product.api.services.inventory.model.TenantNodeDto;
import com.company.product.api.services.inventory.model.TransporterHostNodeDto;
import com.company.product.api.services.inventory.model.UserNodeDto;
import com.company.product.api.services.inventory.model.VirtualContainerNodeDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.BackupObjectServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.InventoryNodeService;
import com.company.product.services.inventory.facade.collector.InventoryCollectorException;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.CheckNodeEncryptionStateResponse;
import com.company.product.services.job.management.core.call.GetSavepointMetadataInfoResponse;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.VirtualContainer;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.tenant.model.TenantDraft;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component with field-injected services; the create overloads keep no state of their own
 * between calls, each reading only its argument and these services.
 */
@Component
public class DefaultInventoryNodeFactory extends AbstractInventoryNodeFactory {

    /**
     * Resolves a job object's or child job object's target vid into a node of its own, without
     * extended info.
     */
    @Autowired
    InventoryNodeService    inventoryNodeService;
    /**
     * Supplies storage vids, immutability checks, lookups of child backup objects by uuid and the
     * savepoint lists of backup objects.
     */
    @Autowired
    BackupObjectService     backupObjectService;
    /**
     * Answers the repository questions that need its transporter: SaaS capability and
     * direct-connect type.
     */
    @Autowired
    BackupService           backupService;
    /**
     * Gives a job's lock status, which drives both the locked flag and the lock reasons.
     */
    @Autowired
    private LockService     lockService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private JobService jobService;
    @Autowired
    private GenericResolver gr;
    /**
     * Checked only for scan servers, to tell whether malware detection is licensed.
     */
    @Autowired
    private LicensingService licensingService;
    /**
     * Reports the encryption state of a backup object's savepoints, read by id.
     */
    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    /**
     * A tenant is accessible unless its state is marked inaccessible, and disabled whenever its
     * state info is not enabled.
     */
    @Override
    protected InventoryNode create(Tenant tenant, boolean fillInExtendedInfo) {
        return new TenantNodeDto()
                .setIdentifier(tenant.getId())
                .setVid(InventoryTypeService.toVid(tenant))
                .setName(tenant.getName())
                .setAccessible(!tenant.getStateInfo().getState().isInaccessible())
                .setDisabled(!tenant.getStateInfo().getEnabled());
    }

    /**
     * A draft is always reported as inaccessible and disabled, whatever its content.
     */
    @Override
    protected InventoryNode create(TenantDraft tenantDraft, boolean fillInExtendedInfo) {
        return new TenantNodeDto()
                .setIdentifier(tenantDraft.getId())
                .setVid(InventoryTypeService.toVid(tenantDraft))
                .setName(tenantDraft.getName())
                .setAccessible(false)
                .setDisabled(true);
    }

    /**
     * Gathers lock, replication, object count, storage and encryption facts about the job, then
     * passes them to JobNodeDto positionally, so the argument order must match that constructor.
     */
    @Override
    protected InventoryNode create(Job job, boolean fillInExtendedInfo) {
        LockedStatus lockedStatus = lockService.getLockedStatus(job);
        // Either an exclusive or a shared lock counts as locked.
        boolean isLocked = lockedStatus.isExclusive() || lockedStatus.isShared();

        // Defaults to false so that a JobServiceException only loses this flag; the error is
        // reported and the node is still built.
        boolean isReplicationFromBackup = false;
        try {
            isReplicationFromBackup = jobService.isReplicationFromBackup(job);
        } catch (JobServiceException e) {
            alerter.error(e);
        }

        ApiConstants.TARGET_STORAGE_TYPE targetStorageType = DtoHelperService.convertTo(ApiConstants.TARGET_STORAGE_TYPE.class, job.getTargetStorageType());
        // Counts JobObject instances whose job property is this job; the node's has-objects flag
        // is true for any count above zero.
        int jobObjectCount = gr.getInstanceCount(JobObject.class, null, new Object[]{"job", job});

        Collection<ApiConstants.LOCK_REASON> lockReasons = dtoHelperService.getLockReasons(lockedStatus);

        // The same list of target storage vids feeds both repository checks below, so it is
        // fetched once.
        List<String> targetStorageVids = jobService.getTargetStorageVids(job);
        boolean hasAzurePageBlobRepository = hasAzurePageBlobRepository(job, targetStorageVids);
        boolean hasSaaSRepository = hasSaaSRepository(targetStorageVids);

        // The running flag compares the status with RUNNING; the last argument is true for any
        // backup encryption mode other than NONE.
        return new JobNodeDto(
                job.getStatus().toString(),
                jobObjectCount > 0,
                isLocked,
                lockReasons,
                targetStorageType,
                isReplicationFromBackup,
                Job.STATUS.RUNNING == job.getStatus(),
                job.getLicensed(),
                hasAzurePageBlobRepository,
                hasSaaSRepository,
                !JobOptions.BACKUP_ENCRYPTION.NONE.equals(job.getJobOptions().getBackupEncryptionMode())
        )
                .setIdentifier(job.getId())
                .setVid(InventoryTypeService.toVid(job))
                .setName(job.getName())
                .setHvType(job.getHvType().toString())
                .setSubType(InventoryTypeService.getSubType(job))
                .setAccessible(true)
                .setDisabled(!job.getEnabledForProcessing());
    }

    /**
     * Returns true at the first vid that names a backup repository of a SaaS type; a null or empty
     * list returns false. Example: a list holding a vid of another type and then a SaaS repository
     * vid skips the first and returns true on the second.
     */
    @Override
    public boolean hasSaaSRepository(List<String> targetStorageVids) {
        if (CollectionUtils.isNotNullAndNotEmpty(targetStorageVids)) {
            for (String targetStorageVid : targetStorageVids) {
                // Skips null entries and any vid whose parsed type name is not the
                // backup-repository type, so no lookup is made for them.
                if (targetStorageVid == null || !ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeName().equals(InventoryTypeService.fromVid(targetStorageVid).getOne())) {
                    continue;
                }
                // A failure for one vid, including any Throwable from the lookup, is reported and
                // the loop moves on, so a broken entry cannot hide a later SaaS repository.
                try {
                    BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
                    if (!BackupRepository.TYPE.isSaasRepository(repository.getType())) {
                        continue;
                    }

                    return true;
                } catch (Throwable t) {
                    alerter.error(t);
                }
            }
        }
        return false;
    }

    /**
     * Prefers the value cached on the job; only when that is null does it ask jobService for the
     * first Azure page-blob repository among the target vids. The fallback always assigns a
     * boolean, so the unboxing on return never meets null.
     */
    private boolean hasAzurePageBlobRepository(Job job, List<String> targetStorageVids) {
        Boolean hasAzurePageBlobRepository = job.getHasAzurePageBlobRepository();
        if (hasAzurePageBlobRepository == null) {
            hasAzurePageBlobRepository = jobService.getFirstAzurePageBlobRepository(targetStorageVids) != null;
        }
        return hasAzurePageBlobRepository;
    }

    @Override
    protected InventoryNode create(ADDomain adDomain, boolean fillInExtendedInfo) {
        return new AdDomainNodeDto()
                .setIdentifier(adDomain.getId())
                .setVid(InventoryTypeService.toVid(adDomain))
                .setName(adDomain.getName())
                .setAccessible(true)
                .setDisabled(adDomain.isDisabled());
    }

    /**
     * A group counts as disabled once it has a role, and it is also flagged disabled-by-parent
     * when its directory domain is disabled.
     */
    @Override
    protected InventoryNode create(ADGroup group, boolean fillInExtendedInfo) {
        AdGroupNodeDto dto = new AdGroupNodeDto();
        dto.setIdentifier(group.getId())
                .setVid(InventoryTypeService.toVid(group))
                .setName(group.getName())
                .setAccessible(true)
                .setDisabled(group.getRole() != null);
        // Precondition: the group has a domain, since the result of getAdDomain is used without a
        // null check.
        dto.setDisabledByParent(group.getAdDomain().isDisabled());
        return dto;
    }

    /**
     * The node's name is the user's full name; a user who already has a role is shown disabled.
     */
    @Override
    protected InventoryNode create(User user, boolean fillInExtendedInfo) {
        return new UserNodeDto()
                .setIdentifier(user.getId())
                .setVid(InventoryTypeService.toVid(user))
                .setName(user.getFullName())
                .setAccessible(true)
                .setDisabled(user.getRole() != null);
    }

    /**
     * Resolves the source item and the target node, builds child job-object nodes, then sets
     * template, hypervisor type, accessibility and replicability on the node.
     */
    @Override
    protected InventoryNode create(JobObject jobObject, boolean fillInExtendedInfo) {
        // The instanceof checks below are false for a null result, so a source that does not
        // resolve falls back to parsing the source vid for the hypervisor type.
        Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getSourceVid());
        String targetVid = jobObject.getTargetVid();
        InventoryNode targetNode = null;


        List<InventoryNode> childJobObjectNodeDtos = null;
        // The storage type comes from the parent job, not from the job object.
        ApiConstants.TARGET_STORAGE_TYPE targetStorageType = DtoHelperService.convertTo(ApiConstants.TARGET_STORAGE_TYPE.class, jobObject.getJob().getTargetStorageType());
        // Child nodes are always built without extended info, whatever this call was given; a null
        // or empty child list leaves the node's children unset.
        if (jobObject.getChildren() != null && !jobObject.getChildren().isEmpty()) {
            childJobObjectNodeDtos = new ArrayList<>();
            for (ChildJobObject childJobObject : jobObject.getChildren()) {
                childJobObjectNodeDtos.add(create(childJobObject, false));
            }
        }

        // Takes the first node returned for the target vid; if collection fails, the error is
        // reported and the target stays null.
        if (targetVid != null) {
            try {
                targetNode = inventoryNodeService.get(false, targetVid)[0];
            } catch (InventoryCollectorException e) {
                alerter.error(e);
            }
        }
        JobObjectNodeDto node = new JobObjectNodeDto(targetNode, targetStorageType);

        if (childJobObjectNodeDtos != null) {
            node.setChildren(childJobObjectNodeDtos);
        }

        // No target, or a target lookup that failed, counts as accessible; otherwise the target
        // node's own flag is used, which requires it to be an InventoryNodeImpl.
        boolean accessible = targetNode == null || ((InventoryNodeImpl) targetNode).isAccessible();
        boolean isTemplate = false;
        if (sourceItem instanceof VmTemplateAware) {
            isTemplate = ((VmTemplateAware) sourceItem).isVmTemplate();
        }
        // Prefers the source item's own hypervisor type and only otherwise derives it from the
        // type info encoded in the source vid.
        String hvType;
        if (sourceItem instanceof HypervisorTypeAware) {
            hvType = ((HypervisorTypeAware) sourceItem).getHvType().toString();
        } else {
            hvType = InventoryTypeService.getTypeInfoFromVid(jobObject.getSourceVid()).getHvType().toString();
        }
        // Replicable depends only on a target vid being present, even if resolving it failed
        // above.
        return node
                .setVmTemplate(isTemplate)
                .setSourceVid(jobObject.getSourceVid())
                .setIdentifier(jobObject.getId())
                .setVid(InventoryTypeService.toVid(jobObject))
                .setName(jobObject.getName())
                .setSubType(InventoryTypeService.getSubType(jobObject))
                .setAccessible(accessible)
                .setReplicable(targetVid != null)
                .setHvType(hvType);
    }

    /**
     * Same target resolution and accessibility rule as for job objects, but with no children or
     * template check, and the hypervisor type always comes from the source vid.
     */
    @Override
    protected InventoryNode create(ChildJobObject childJobObject, boolean fillInExtendedInfo) {
        String targetVid = childJobObject.getTargetVid();
        ApiConstants.TARGET_STORAGE_TYPE targetStorageType = DtoHelperService.convertTo(ApiConstants.TARGET_STORAGE_TYPE.class, childJobObject.getJob().getTargetStorageType());
        InventoryNode targetNode = null;
        if (targetVid != null) {
            try {
                targetNode = inventoryNodeService.get(false, targetVid)[0];
            } catch (InventoryCollectorException e) {
                alerter.error(e);
            }
        }
        ChildJobObjectNodeDto node = new ChildJobObjectNodeDto(targetNode, targetStorageType);
        boolean accessible = targetNode == null || ((InventoryNodeImpl) targetNode).isAccessible();
        return node
                .setSourceVid(childJobObject.getSourceVid())
                .setIdentifier(childJobObject.getId())
                .setVid(InventoryTypeService.toVid(childJobObject))
                .setName(childJobObject.getName())
                .setSubType(InventoryTypeService.getSubType(childJobObject))
                .setAccessible(accessible)
                .setReplicable(targetVid != null)
                .setHvType(InventoryTypeService.getTypeInfoFromVid(childJobObject.getSourceVid()).getHvType().toString());
    }

    /**
     * Groups are always accessible and never disabled.
     */
    @Override
    protected InventoryNode create(Group group, boolean fillInExtendedInfo) {
        return new GroupNodeDto()
                .setIdentifier(group.getId())
                .setVid(InventoryTypeService.toVid(group))
                .setName(group.getName())
                .setAccessible(true)
                .setDisabled(false);
    }

    /**
     * Adds deployment info for the transporter type, capabilities, VMware host and cluster vids,
     * the NAS flag and the supported hypervisor types to the node; disabled is always the inverse
     * of accessible.
     */
    @Override
    protected InventoryNode create(TransporterHost th, boolean fillInExtendedInfo) {
        TransporterHostNodeDto transporterHostNodeDto = new TransporterHostNodeDto();
        // Only AWS and Nutanix transporters get deployment info of their own; other types leave
        // both fields unset.
        if (TransporterHost.TYPE.AWS.equals(th.getType())) {
            transporterHostNodeDto.setAwsDeploymentInfo(createAwsDeploymentInfoDto(th));
        } else if (TransporterHost.TYPE.NUTANIX.equals(th.getType())) {
            transporterHostNodeDto.setNutanixDeploymentInfo(createNutanixDeploymentInfoDto(th));
        }

        transporterHostNodeDto.setCapabilities(dtoHelperService.getTransporterCapsMap(th));
        transporterHostNodeDto.setIsProxyTransporter(th.getIsProxyTransporter());
        transporterHostNodeDto.setTypeTransporter(th.getType().name());
        final List<ApiConstants.HvType> supportedHvTypes = DtoHelperService.convertTo(ApiConstants.HvType.class, th.getSupportedHvTypes());

        // Host and cluster vids are best-effort: any exception is reported by message and the node
        // is still returned, possibly with the host vid set but no cluster vid.
        try {
            if (th.getVmwareDeploymentInfo() != null) {
                VmwareDeploymentInfo vmwareDeploymentInfo = th.getVmwareDeploymentInfo();
                // Both the VM and its host must be present; a host with no cluster gets only a
                // host vid.
                if (vmwareDeploymentInfo.getVm() != null && vmwareDeploymentInfo.getVm().getHost() != null) {
                    EsxHost esxHost = vmwareDeploymentInfo.getVm().getHost();
                    transporterHostNodeDto.setHostVid(InventoryTypeService.toVid(esxHost));

                    if (esxHost.getCluster() != null) {
                        transporterHostNodeDto.setClusterVid(InventoryTypeService.toVid(esxHost.getCluster()));
                    }
                }
            }
        } catch (Exception e) {
            alerter.error("Transporter set hostVid - clusterVid: " + e.getMessage());
        }

        // A transporter counts as NAS when DeployUtils accepts its runtime version or its runtime
        // reports FreeBSD.
        return transporterHostNodeDto
                .setIsLocal(th.getLocal())
                .setNasTransporter(DeployUtils.isNasTransporter(th.getRuntimeInfo().getVersion()) || th.getRuntimeInfo().isFreeBsd())
                .setSupportedHvTypes(supportedHvTypes)
                .setIdentifier(th.getId())
                .setVid(InventoryTypeService.toVid(th))
                .setName(th.getName())
                .setAccessible(th.isAccessible())
                .setDisabled(!th.isAccessible());
    }

    /**
     * With no Nutanix deployment info, the DTO is still created, with a null cluster vid.
     */
    private NutanixDeploymentInfoDto createNutanixDeploymentInfoDto(TransporterHost th) {
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
        return new NutanixDeploymentInfoDto()
                .setClusterVid(deploymentInfo == null ? null : InventoryTypeService.toVid(deploymentInfo.getCluster()));
    }

    /**
     * Each missing link in the chain from deployment info to EC2 instance to region nulls the
     * fields that depend on it; the Windows flag is null only when the deployment info itself is
     * missing.
     */
    private AwsDeploymentInfoDto createAwsDeploymentInfoDto(TransporterHost th) {
        AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
        Ec2Instance ec2Instance = deploymentInfo == null ? null : deploymentInfo.getEc2Instance();
        Region region = ec2Instance == null ? null : ec2Instance.getRegion();
        return new AwsDeploymentInfoDto()
                .setRegionVid(region == null ? null : InventoryTypeService.toVid(region))
                .setIsWindowsPlatform(deploymentInfo == null ? null : deploymentInfo.getIsWindowsPlatform());
    }

    /**
     * Fills the repository node from the repository and its state info, plus two facts from
     * backupService about its transporter.
     */
    @Override
    protected InventoryNode create(BackupRepository br, boolean fillInExtendedInfo) {
        // Both values depend on the repository's transporter and are fetched before the DTO is
        // built, to be passed positionally.
        boolean transporterHasSaasCapability = backupService.isTransporterHasSaasCapability(br);
        TransporterHost.DIRECT_CONNECT_TYPE directConnectType = backupService.getDirectConnectTypeFromRepository(br);

        // The backup count is 0 when there are no stats, and the transporter vid and
        // direct-connect type are null when absent. The node is disabled if the repository is
        // inaccessible, unlicensed or detached: for example, a licensed and accessible repository
        // that is detached is still disabled.
        return new BackupRepositoryNodeDto(
                br.getFreeSpace(),
                br.getCapacity(),
               br.getStats() == null? 0: br.getStats().getBackupCount(),
                br.getTransporterHost() == null ? null : InventoryTypeService.toVid(br.getTransporterHost()),
                DtoHelperService.convertTo(BackupRepositoryDto.DATA_STORAGE_TYPE.class, br.getDataStorageType()),
                br.getStateInfo().getAttached(),
                br.getState().toString(),
                DtoHelperService.convertTo(BackupRepositoryDto.TYPE.class,br.getType()),
                br.getMasterTenantVid(),
                br.isImmutableObjectLockSupported(),
                br.getEncryption(),
                br.isFederatedRepository(),
                DtoHelperService.convertTo(BackupRepositoryDto.AZURE_BLOB_TYPE.class, br.getAzureBlobType()),
                transporterHasSaasCapability,
                directConnectType != null ? DtoHelperService.convertTo(TransporterHostDto.DIRECT_CONNECT_TYPE.class, directConnectType) : null,
                br.getBackupImmutabilitySupport()
        )
                .setIdentifier(br.getId())
                .setVid(InventoryTypeService.toVid(br))
                .setName(br.getName())
                .setAccessible(br.isAccessible())
                .setDisabled(!br.isAccessible() || !br.getStateInfo().getLicensed() || !br.getStateInfo().getAttached())
                .setSubType(InventoryTypeService.getSubType(br));
    }

    /**
     * Accessible follows the drive's online state, while disabled follows its accessibility, so an
     * accessible drive that is offline is shown inaccessible but enabled.
     */
    protected InventoryNode create(TapeDrive drive, boolean fillInExtendedInfo) {
        return new TapeStandaloneDriveNodeDto(InventoryTypeService.toVid(drive.getAssignedTransporter()), 0)
                .setIdentifier(drive.getId())
                .setVid(InventoryTypeService.toVid(drive))
                .setName(drive.getName())
                .setAccessible(drive.isOnline())
                .setDisabled(!drive.isAccessible());
    }
    /**
     * Same split as for drives: accessible follows online state, disabled follows accessibility.
     */
    protected InventoryNode create(TapeLibrary tapeLibrary, boolean fillInExtendedInfo) {
        return new TapeLibraryNodeDto(InventoryTypeService.toVid(tapeLibrary.getAssignedTransporter()),0)
                .setIdentifier(tapeLibrary.getId())
                .setVid(InventoryTypeService.toVid(tapeLibrary))
                .setName(tapeLibrary.getName())
                .setAccessible(tapeLibrary.isOnline())
                .setDisabled(!tapeLibrary.isAccessible());
    }

    /**
     * Tape locations are always accessible and enabled.
     */
    protected InventoryNode create(TapeLocation tapeLocation, boolean fillInExtendedInfo) {
        return new TapeLocationNodeDto(0)
                .setIdentifier(tapeLocation.getId())
                .setVid(InventoryTypeService.toVid(tapeLocation))
                .setName(tapeLocation.getName())
                .setAccessible(true)
                .setDisabled(false);
    }

    /**
     * Media pools are always accessible and enabled.
     */
    protected InventoryNode create(TapeMediaPool tapeMediaPool, boolean fillInExtendedInfo) {
        return new TapeMediaPoolNodeDto(0)
                .setIdentifier(tapeMediaPool.getId())
                .setVid(InventoryTypeService.toVid(tapeMediaPool))
                .setName(tapeMediaPool.getName())
                .setAccessible(true)
                .setDisabled(false);
    }

    /**
     * The name goes through CommonUtils.getNoneOnEmptyName, and both flags follow the cartridge's
     * accessibility.
     */
    protected InventoryNode create(TapeCartridge tapeCartridge, boolean fillInExtendedInfo) {
        return new TapeCartridgeNodeDto(0)
                .setIdentifier(tapeCartridge.getId())
                .setVid(InventoryTypeService.toVid(tapeCartridge))
                .setName(CommonUtils.getNoneOnEmptyName(tapeCartridge))
                .setAccessible(tapeCartridge.isAccessible())
                .setDisabled(!tapeCartridge.isAccessible());
    }

    /**
     * Gathers storage, repository, child, encryption and metadata facts about the backup object
     * before building its node, then optionally attaches extended info about its latest
     * savepoints.
     */
    @Override
    protected InventoryNode create(BackupObject bo, boolean fillInExtendedInfo) {
        // The storage vid stays null if the lookup fails; the error is reported and the node is
        // still built.
        String storageVid = null;
        ApiConstants.REPOSITORY_DATA_STORAGE_TYPE repositoryDataStorageType = null;
        try {
            storageVid = backupObjectService.getStorageVid(bo);
        } catch (BackupObjectServiceException e) {
            alerter.error(e);
        }
        boolean disabledByParent = false;
        ApiConstants.BACKUP_REPOSITORY_DISABLED_REASON disabledReason = null;
        boolean hasImmutableSavepoint = backupObjectService.hasImmutableSavepoint(bo);
        List<InventoryNode> childBoForLastSp = null;
        try {
            // When the repository resolves, it sets the storage type and the disabled state.
            // Disabled means the object is inaccessible, or the repository is unlicensed or
            // detached, and only detachment gives the DETACH reason. Example: attached but
            // unlicensed gives disabled true and a null reason; with no repository, disabled stays
            // false.
            BackupRepository br = null;
            if (bo.getRepository() != null) {
                br = gr.reattach(bo.getRepository());
                if (br != null) {
                    repositoryDataStorageType = DtoHelperService.convertTo(ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class, br.getDataStorageType());
                    disabledByParent = !bo.isAccessible() || !br.getStateInfo().getLicensed() || !br.getStateInfo().getAttached();
                    disabledReason = !br.getStateInfo().getAttached() ? ApiConstants.BACKUP_REPOSITORY_DISABLED_REASON.DETACH:null;
                }
            }
            // The integration for the object's hypervisor type lists the child backup-object uuids
            // recorded in its last savepoint.
            SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
            List<String> childBoUuidList = integration.getChildBackupObjectUuidsFromSavepoint(bo.getLastSavepoint());
            if (childBoUuidList != null && !childBoUuidList.isEmpty()) {
                childBoForLastSp = new ArrayList<>();
                // Children are looked up in the same repository when one is known, else by uuid
                // alone; uuids that match nothing are skipped, and each found child recurses with
                // the same extended-info flag.
                for (String childBoUuid : childBoUuidList) {
                    BackupObject childBo = null;
                    if (br == null) {
                        childBo = backupObjectService.getByUuid(childBoUuid);
                    } else {
                        childBo = backupObjectService.getByBoUuidAndBrUuid(childBoUuid, br.getUuid());
                    }
                    if (childBo != null) {
                        childBoForLastSp.add(create(childBo, fillInExtendedInfo));
                    }
                }
            }
        } catch (BackupObjectServiceException e) {
            alerter.error(e);
        }

        CheckNodeEncryptionStateResponse checkResponse = savepointEncryptionOptionsService.checkEncryptedSavepointsState(bo.getId());

        // The cast is needed because the chained setters return the base node type.
        BackupObjectNode node = (BackupObjectNode) new BackupObjectNode()
                .setHasRootDisk(bo.hasRootDisk())
                .setStorageVid(storageVid)
                .setRepositoryDataStorageType(repositoryDataStorageType)
                .setDisabledReason(disabledReason)
                .setSourceType(bo.getSourceType().toString())
                .setHasImmutableSavepoint(hasImmutableSavepoint)
                .setHasInvalidEncryptedSavepoint(checkResponse.hasInvalidEncryptedSavepoint())
                .setAllSavepointsEncrypted(checkResponse.areAllEncryptedSavepoints())
                .setHasEncryptedSavepoint(checkResponse.hasEncryptedSavepoint())
                .setLatestSavepointEncrypted(checkResponse.hasLatestSavepointEncrypted())
                .setIsChild(bo.isChild())
                .setUuid(bo.getUuid())
                .setChildBackupObjectUuids(bo.getChildBackupObjectUuids())
                .setIsVmTemplate(bo.isVmTemplate())
                .setSubType(bo.getSubType())
                .setIdentifier(bo.getId())
                .setVid(InventoryTypeService.toVid(bo))
                .setName(bo.getName())
                .setHvType(bo.getHvType().toString())
                .setAccessible(bo.isAccessible())
                .setDisabled(disabledByParent);

        // Metadata is compared by identity with the EMPTY sentinel; when it is present, it sets
        // the job name and uuid and overwrites the template flag set above.
        GetSavepointMetadataInfoResponse response = jobService.getSavepointMetadataInfo(bo);
        if (response != GetSavepointMetadataInfoResponse.EMPTY) {
            node.setJobName(response.getJobName())
                    .setJobUuid(response.getJobUuid())
                    .setIsVmTemplate(response.isTemplate());
        }

        if (childBoForLastSp != null) {
            node.setChildren(childBoForLastSp);
        }

        // For PHYSICAL objects the root-disk savepoint is the last savepoint itself; other types
        // use the last savepoint that has a root disk, so the two entries may describe different
        // savepoints. Each entry is null when its savepoint is missing.
        if (fillInExtendedInfo) {
            Savepoint sp = bo.getLastSavepoint();
            Savepoint spHasRootDisk = bo.getHvType() == CommonConstants.HvType.PHYSICAL
                    ? sp
                    : bo.getLastSavepointHasRootDisk();
            SavepointExtendedNodeInfo savepointExtendedNodeInfo = spHasRootDisk == null
                    ? null
                    : createSavepointExtendedInfo(spHasRootDisk);
            BackupObjectExtendedNodeInfo info = new BackupObjectExtendedNodeInfo()
                    .setStorageVid(storageVid)
                    .setUuid(bo.getUuid())
                    .setHwUuid(sp != null ? sp.getHwUuid() : null)
                    .setLatestSavepointVid(sp != null ? InventoryTypeService.toVid(sp) : null)
                    .setLatestSavepointInfo(sp != null ? createSavepointExtendedInfo(sp) : null)
                    .setLatestSavepointHasRootDiskVid(spHasRootDisk != null ? InventoryTypeService.toVid(spHasRootDisk) : null)
                    .setLatestSavepointHasRootDiskInfo(savepointExtendedNodeInfo);
            node.setExtendedInfo(info);
        }
        return node;
    }

    /**
     * Builds the savepoint node, then its child savepoint nodes through the backup object that
     * owns it, then extended info if asked; a corrupted savepoint is shown inaccessible.
     */
    @Override
    protected InventoryNode create(Savepoint sp, boolean fillInExtendedInfo) {
        SavepointNode node = (SavepointNode) new SavepointNode()
                .setIdentifier(sp.getId())
                .setVid(InventoryTypeService.toVid(sp))
                .setName(sp.getName())
                .setAccessible(!sp.isCorrupted())
                .setDisabled(false);
        List<InventoryNode> childSpNodes = null;
        try {
            // A savepoint with no owning backup-object id gets no children.
            BackupObject bo = sp.getBackupObjectSavepointId() == null ? null : gr.get(BackupObject.class, sp.getBackupObjectSavepointId());
            if (bo != null && !bo.getChildBackupObjectUuidList().isEmpty()) {
                SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(bo.getHvType());
                // The integration for the owner's hypervisor type names the child savepoint uuids
                // recorded in this savepoint.
                List<String> savepointUuidList = integration.getChildSavepointUuidsFromSavepoint(sp);
                if (savepointUuidList != null && !savepointUuidList.isEmpty()) {
                    childSpNodes = new ArrayList<>();
                    BackupRepository br = gr.reattach(bo.getRepository());
                    // For each child backup object, only the first savepoint whose uuid is on that
                    // list becomes a node, so there is at most one per child object. Example: list
                    // [a, b] and savepoints [x, a, b] add only a.
                    for (String uuid : bo.getChildBackupObjectUuidList()) {
                        BackupObject childBo = null;
                        if (br == null) {
                            childBo = backupObjectService.getByUuid(uuid);
                        } else {
                            childBo = backupObjectService.getByBoUuidAndBrUuid(uuid, br.getUuid());
                        }
                        if (childBo != null) {
                            List<Savepoint> savepoints = backupObjectService.getSavepoints(childBo);
                            if (savepoints != null && !savepoints.isEmpty()) {
                                for (Savepoint childSp : savepoints) {
                                    if (savepointUuidList.contains(childSp.getUuid())) {
                                        childSpNodes.add(create(childSp, fillInExtendedInfo));
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (BackupObjectServiceException e) {
            alerter.error(e);
        }
        if (childSpNodes != null) {
            node.setChildren(childSpNodes);
        }
        if (fillInExtendedInfo) {
            node.setExtendedInfo(createSavepointExtendedInfo(sp));
        }
        return node;
    }

    /**
     * Copies hardware, network and disk details of the savepoint into extended info, computing a
     * size and building one disk node and one NIC node per entry.
     */
    private SavepointExtendedNodeInfo createSavepointExtendedInfo(Savepoint sp) {
        // Starts at zero and is set again after the disk loop, once the real total is known.
        long size = 0;
        SavepointExtendedNodeInfo info = new SavepointExtendedNodeInfo()
                .setCpu(sp.getCoreCount())
                .setCoreCountPerSocket(sp.getCoreCountPerSocket() != null ? sp.getCoreCountPerSocket() : sp.getCoreCount())
                .setMemorySize(sp.getMemorySize())
                .setVersion(sp.getHwVersion())
                .setSize(size)
                .setHwUuid(sp.getHwUuid());
        // The generation is only set when non-empty, leaving the default otherwise.
        if (StringUtils.isNotEmpty(sp.getVmGeneration())) {
            info.setGeneration(sp.getVmGeneration());
        }
        SavepointDiskNode disks[];
        SavepointNicNode nics[];
        // The arrays are sized to the disk and NIC counts, and the loops below fill them by index.
        info.setDisks(disks = new SavepointDiskNode[sp.getVirtualDisks().size()])
                .setNics(nics = new SavepointNicNode[sp.getVirtualNics().size()])
                .setVirtualizationType(sp.getVirtualizationType())
                .setInstanceType(sp.getInstanceType())
                .setVpcId(sp.getVpcId())
                .setVpcCidrBlock(sp.getVpcCidrBlock())
                .setSubnetId(sp.getSubnetId())
                .setSubnetCidrBlock(sp.getSubnetCidrBlock())
                .setAvailabilityZoneId(sp.getAvailabilityZoneId())
                .setSecurityGroupIds(sp.getSecurityGroupIds())
                .setHasRootDisk(sp.hasRootDisk());
        List<Disk> virtualDisks = sp.getVirtualDisks();
        // Sums the disk capacities in KB while building each disk node without extended info.
        for (int i = 0; i < virtualDisks.size(); i++) {
            Disk disk = virtualDisks.get(i);
            disks[i] = (SavepointDiskNode) create(disk, false);
            size += disk.getCapacityInKb();
        }
        // When the disks add up to 0 but the savepoint has a positive full size, the full size in
        // KB is used instead. Example: no disks and a full size set gives the full size in KB.
        if (size == 0 && sp.getFullSize() != null && sp.getFullSize() > 0) {
            size = sp.getFullSizeInKb();
        }
        info.setSize(size);
        List<Nic> virtualNics = sp.getVirtualNics();
        for (int i = 0; i < virtualNics.size(); i++) {
            Nic nic = virtualNics.get(i);
            nics[i] = (SavepointNicNode) create(nic, false);
        }
        return info;
    }

    /**
     * Allocated is set equal to capacity, and disk nodes are always marked processable and
     * replicable.
     */
    @Override
    protected InventoryNode create(Disk disk, boolean fillInExtendedInfo) {
        return new SavepointDiskNode()
                .setDiskIdentifier(disk.getDiskIdentifier())
                .setIsRoot(disk.getIsRoot())
                .setControllerType(disk.getControllerType())
                .setIsBoot(disk.getIsBoot())
                .setStorageVid(disk.getStorageVid())
                .setStoragePath(disk.getStoragePath())
                .setCanBeProcessed(true)
                .setCapacity(disk.getCapacityInKb())
                .setAllocated(disk.getCapacityInKb())
                .setName(disk.getName())
                .setIdentifier(disk.getId())
                .setVid(InventoryTypeService.toVid(disk))
                .setReplicable(true);
    }

    /**
     * NIC nodes copy the network fields and are always marked processable.
     */
    @Override
    protected InventoryNode create(Nic nic, boolean fillInExtendedInfo) {
        return new SavepointNicNode()
                .setNetworkInterfaceId(nic.getNetworkInterfaceId())
                .setAvailabilityZoneId(nic.getAvailabilityZoneId())
                .setSecurityGroupIds(nic.getSecurityGroupIds())
                .setSubnetId(nic.getSubnetId())
                .setVpcId(nic.getVpcId())
                .setPrimaryIp(nic.getPrimaryIp())
                .setNicIdentifier(nic.getNicIdentifier())
                .setCanBeProcessed(true)
                .setNetworkVid(nic.getNetworkVid())
                .setName(nic.getName())
                .setIdentifier(nic.getId())
                .setVid(InventoryTypeService.toVid(nic));
    }

    /**
     * The credential type is converted to the API enum and passed to the constructor.
     */
    @Override
    protected InventoryNode create(Credential credential, boolean fillInExtendedInfo) {
        return new CredentialNodeDto(DtoHelperService.convertTo(ApiConstants.CREDENTIAL_TYPE.class, credential.getType()))
                .setIdentifier(credential.getId())
                .setVid(InventoryTypeService.toVid(credential))
                .setName(credential.getName())
                .setDescription(credential.getDescription())
                .setSubType(InventoryTypeService.getSubType(credential));
    }

    @Override
    protected InventoryNode create(Certificate certificate, boolean fillInExtendedInfo) {
        return new CertificateNodeDto()
                .setIdentifier(certificate.getId())
                .setVid(InventoryTypeService.toVid(certificate))
                .setName(certificate.getName())
                .setDescription(certificate.getDescription());
    }

    /**
     * The node name is a fixed localized label, not taken from the container.
     */
    @Override
    protected InventoryNode create(VirtualContainer virtualContainer, boolean fillInExtendedInfo) {
        return new VirtualContainerNodeDto()
                .setIdentifier(virtualContainer.getId())
                .setVid(InventoryTypeService.toVid(virtualContainer))
                .setName(Lang.get("name.vm.container.policy"))
                .setSubType(InventoryTypeService.getSubType(virtualContainer));
    }

    /**
     * Disabled in multitenancy mode for the master tenant, or whenever the license does not allow
     * malware detection.
     */
    protected InventoryNode create(ScanServer scanServer, boolean fillInExtendedInfo) {
        boolean canUseMalwareDetection = licensingService.canDo(LicensingConstants.PROPERTY.JOB_USE_MALWARE_DETECTION, false);
        boolean isMasterTenantEnabled = MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant();
        return new ScanServerNodeDto()
                .setIdentifier(scanServer.getId())
                .setName(scanServer.getName())
                .setVid(InventoryTypeService.toVid(scanServer))
                .setDisabled(isMasterTenantEnabled || !canUseMalwareDetection);
    }

    /**
     * Always named with the localized self-backup title and always disabled.
     */
    protected InventoryNode create(SelfBackupOptions selfBackupOptions, boolean fillInExtendedInfo) {
        return new SelfBackupNodeDto()
                .setIdentifier(selfBackupOptions.getId())
                .setName(Lang.get("selfbackup.title"))
                .setVid(InventoryTypeService.toVid(selfBackupOptions))
                .setDisabled(true);
    }
}
