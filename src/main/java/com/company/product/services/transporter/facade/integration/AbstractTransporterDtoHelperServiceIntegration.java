/*
 * Turns a TransporterHost entity into the TransporterHostDto returned to API callers. toDto first
 * has createAndFillConcreteInfo create the DTO and add short summaries of any Hyper-V, physical,
 * Oracle RMAN or Proxmox deployment. fillGenericInfo then copies the shared fields and adds values
 * it gets by asking injected services for lock state, repository and discovery item counts, tenant
 * count and current load. The services are Spring field-injected, so the class works only as a
 * container-managed bean; built with new, those fields are null and fillGenericInfo fails on its
 * first service call.
 */
package com.company.product.services.transporter.facade.integration;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.hyperv.transporter.dto.HypervDeploymentInfoDto;
import com.company.product.api.hypervisors.oraclerman.transporter.dto.OracleRmanDeploymentInfoDto;
import com.company.product.api.hypervisors.physical.transporter.dto.PhysicalDeploymentInfoDto;
import com.company.product.api.hypervisors.proxmox.transporter.dto.ProxmoxDeploymentInfoDto;
import com.company.product.api.services.transporter.dto.TransporterHostDto;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.transporter.core.model.HypervDeploymentInfo;
import com.company.product.hypervisors.oraclerman.transporter.core.model.OracleRmanDeploymentInfo;
import com.company.product.hypervisors.physical.transporter.core.model.PhysicalDeploymentInfo;
import com.company.product.hypervisors.proxmox.transporter.core.model.ProxmoxDeploymentInfo;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.RepositoryServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterLoadResponse;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Subclasses can override the protected createAndFillConcreteInfo to change the per-platform part,
 * while fillGenericInfo is private and always runs unchanged after it.
 */
public class AbstractTransporterDtoHelperServiceIntegration implements TransporterDtoHelperServiceIntegration {

    @Autowired
    private LockService lockService;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private TransporterService transporterService;
    /**
     * Protected, unlike the other injected services, so subclasses can reach the resolver
     * directly.
     */
    @Autowired
    protected GenericResolver gr;
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;
    @Autowired
    private DtoHelperService dtoHelperService;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;

    /**
     * Order matters: createAndFillConcreteInfo creates the DTO instance, and fillGenericInfo only
     * fills the one it is given. An override that returns null would make fillGenericInfo throw a
     * NullPointerException on its first setter.
     */
    @Override
    public TransporterHostDto toDto(TransporterHost th) throws Exception {

        TransporterHostDto dto = createAndFillConcreteInfo(th);
        fillGenericInfo(th, dto);
        return dto;
    }

    /**
     * Each platform section below is checked on its own, so one host can get several summaries,
     * and a section whose info is null or empty leaves that DTO field unset. Only the first entry
     * of each list is used: a Hyper-V deployment with hosts [h1, h2] yields h1's name and vid, and
     * h2 is not reported.
     */
    protected TransporterHostDto createAndFillConcreteInfo(TransporterHost th) throws Exception {

        TransporterHostDto dto = new TransporterHostDto();

        HypervDeploymentInfo hypervDeploymentInfo = th.getHypervDeploymentInfo();
        // CollectionUtils.isNotEmpty is false for both a null and an empty host list, so get(0)
        // below is reached only when at least one host exists.
        if (hypervDeploymentInfo != null && CollectionUtils.isNotEmpty(hypervDeploymentInfo.getHypervHosts())) {
            HypervDeploymentInfoDto hypervDeploymentInfoDto = new HypervDeploymentInfoDto();
            List<HypervHost> hypervHosts = hypervDeploymentInfo.getHypervHosts();
            hypervDeploymentInfoDto
                    .setHypervHostname(hypervHosts.get(0).getName())
                    .setHypervHostVid(InventoryTypeService.toVid(hypervHosts.get(0)));
            dto.setHypervDeploymentInfo(hypervDeploymentInfoDto);
        }

        PhysicalDeploymentInfo physicalDeploymentInfo = th.getPhysicalDeploymentInfo();
        // A physical deployment refers to a single machine rather than a list, so a plain null
        // check on it is enough.
        if (physicalDeploymentInfo != null && physicalDeploymentInfo.getPhysicalMachine() != null) {
            PhysicalDeploymentInfoDto physicalDeploymentInfoDto = new PhysicalDeploymentInfoDto();
            physicalDeploymentInfoDto
                    .setPhysicalMachineName(physicalDeploymentInfo.getPhysicalMachine().getName())
                    .setPhysicalMachineVid(InventoryTypeService.toVid(physicalDeploymentInfo.getPhysicalMachine()));
            dto.setPhysicalDeploymentInfo(physicalDeploymentInfoDto);
        }

        OracleRmanDeploymentInfo oracleRmanDeploymentInfo = th.getOracleRmanDeploymentInfo();
        // Only the name of the first discovery item is copied; unlike the other sections, no vid
        // is set.
        if (oracleRmanDeploymentInfo != null && CollectionUtils.isNotEmpty(oracleRmanDeploymentInfo.getDiscoveryItems())) {
            OracleRmanDeploymentInfoDto oracleRmanDeploymentInfoDto = new OracleRmanDeploymentInfoDto();
            oracleRmanDeploymentInfoDto.setOracleRmanDatabaseName(oracleRmanDeploymentInfo.getDiscoveryItems().get(0).getName());
            dto.setOracleRmanDeploymentInfo(oracleRmanDeploymentInfoDto);
        }

        ProxmoxDeploymentInfo proxmoxDeploymentInfo = th.getProxmoxDeploymentInfo();
        // Same first-entry rule as the Hyper-V section, built in one chained expression.
        if (proxmoxDeploymentInfo != null && CollectionUtils.isNotEmpty(proxmoxDeploymentInfo.getProxmoxHosts())) {
            ProxmoxDeploymentInfoDto proxmoxDeploymentInfoDto =
                    new ProxmoxDeploymentInfoDto()
                            .setProxmoxHostname(proxmoxDeploymentInfo.getProxmoxHosts().get(0).getName())
                            .setProxmoxHostVid(InventoryTypeService.toVid(proxmoxDeploymentInfo.getProxmoxHosts().get(0)));
            dto.setProxmoxDeploymentInfo(proxmoxDeploymentInfoDto);
        }

        return dto;
    }

    /**
     * Reads th.getStateInfo() and its change status without null checks, so both must be present;
     * runtime info and the alert are optional and are checked below. Besides copying fields, it
     * calls several of the injected services, so converting a host costs more than a field copy.
     */
    private void fillGenericInfo(TransporterHost th, TransporterHostDto dto) throws RepositoryServiceException, HypervisorDiscoveryServiceException {

        // Most values are copied as they are. The expiry flag is computed from the stored date,
        // start time and raw timezone, which may be null, while the DTO's timezone falls back to
        // the service default. outOfDate uses getIsOutOfDate only for VMWARE_IO_FILTER_DAEMON
        // hosts and isOutdated() for every other type. wasDiscoveredOnce is true only when neither
        // a create nor a deploy is pending, so create false with deploy true gives false.
        // wasDeployed is set straight from deployIsPending. A null proxy flag becomes false, and a
        // host with no pool gets pool name "" and pool id null.
        dto.setId(th.getId())
                .setVid(InventoryTypeService.toVid(th))
                .setMasterTenantVid(th.getMasterTenantVid())
                .setName(th.getName())
                .setType(DtoHelperService.convertTo(TransporterHostDto.TYPE.class, th.getType()))
                .setLoggingLevel(DtoHelperService.convertTo(TransporterHostDto.LOGGING_LEVEL.class, th.getLoggingLevel()))
                .setDisableDebugLoggingDate(th.getDisableDebugLoggingDate())
                .setDisableDebugLoggingDateStartTime(th.getDisableDebugLoggingDateStartTime())
                .setIsExpiredDebugLoggingDate(transporterService.isExpiredDebugLogging(th.getDisableDebugLoggingDate(), th.getDisableDebugLoggingDateStartTime(), th.getDisableDebugLoggingDateTimezone()))
                .setDisableDebugLoggingDateTimezone(th.getDisableDebugLoggingDateTimezone()!=null?th.getDisableDebugLoggingDateTimezone(): transporterService.getDefaultDisableDebugLoggingTimezone())
                .setLocal(th.getLocal())
                .setHost(th.getHost())
                .setPort(th.getPort())
                .setPublicIp(th.getPublicIp())
                .setPublicPort(th.getPublicPort())
                .setDataPortRangeStart(th.getDataPortRangeStart())
                .setDataPortRangeEnd(th.getDataPortRangeEnd())
                .setLoadFactor(th.getLoadFactor())
                .setAdditionalLoadFactor(th.getAdditionalLoadFactor())
                .setDescription(th.getDescription())
                .setPreventModification(th.getPreventModification())
                .setState(DtoHelperService.convertTo(ApiConstants.STATE.class, th.getState()))
                .setStatus(DtoHelperService.convertTo(TransporterHostDto.STATUS.class, th.getStateInfo().getStatus()))
                .setChangeStatus(DtoHelperService.convertTo(TransporterHostDto.CHANGE_STATUS.class, th.getStateInfo().getChangeStatus()))
                .setOutOfDate(th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON ? th.getIsOutOfDate() : th.isOutdated())
                .setWasEdited(th.getStateInfo().getChangeStatus().changeIsPending())
                .setWasDiscoveredOnce(
                        !th.getStateInfo().getChangeStatus().createIsPending()
                                &&
                                !th.getStateInfo().getChangeStatus().deployIsPending())
                .setWasDeployed(th.getStateInfo().getChangeStatus().deployIsPending())
                .setWasAutoPoweredOff(th.getStateInfo().getWasAutoPoweredOff())

                .setProgress(th.getStateInfo().getProgress())

                .setProxyTransporter(th.getIsProxyTransporter() != null ? th.getIsProxyTransporter() : false)
                .setDirectConnectType(DtoHelperService.convertTo(TransporterHostDto.DIRECT_CONNECT_TYPE.class, th.getDirectConnectType()))
                .setDirectConnectStatus(DtoHelperService.convertTo(TransporterHostDto.DIRECT_CONNECT_STATUS.class, th.getDirectConnectStatus()))
                .setTransporterPoolName(th.getTransporterPool() == null ? "" : th.getTransporterPool().getName())
                .setTransporterPoolId(th.getTransporterPool() == null ? null : th.getTransporterPool().getId())
                .setAllowVmwarevSphereCapability(th.getAllowVmwarevSphereCapability())
                .setAllowRepositoryManagementCapability(th.getAllowRepositoryManagementCapability())
                .setVmVid(th.getVmVid())
                .setCredentialVid(th.getCredentialVid())

        ;

        // Without runtime info, the version, certificate data, pre-shared key and every support
        // flag stay unset in the DTO. The pre-shared key comes from runtimeInfo.getKey().
        RuntimeInfo runtimeInfo = th.getRuntimeInfo();
        if (runtimeInfo != null) {
            dto
                    .setVersion(runtimeInfo.getVersion())
                    .setFingerprint(runtimeInfo.getFingerprint())
                    .setCertificate(DtoHelperService.convertTo(TransporterHostDto.CERTIFICATE_STATUS.class, runtimeInfo.getCertificate()))
                    .setNotBefore(runtimeInfo.getNotBefore())
                    .setNotAfter(runtimeInfo.getNotAfter())
                    .setOs(runtimeInfo.getOs())
                    .setVmwarevSphereSupport(runtimeInfo.isVmwarevSphereSupport())
                    .setMsHypervSupport(runtimeInfo.isMsHypervSupport())
                    .setNutanixSupport(runtimeInfo.isNutanixSupport())
                    .setAwsEc2Support(runtimeInfo.isAwsEc2Support())
                    .setRepositoryManagementSupport(runtimeInfo.isRepositoryManagementSupport())
                    .setCifsShareSupport(runtimeInfo.isCifsShareSupport())
                    .setNfsShareSupport(runtimeInfo.isNfsShareSupport())
                    .setAwsS3Support(runtimeInfo.isAwsS3Support())
                    .setHpeStoreOnceCatalystSupport(runtimeInfo.isHpeStoreOnceCatalystSupport())
                    .setRepositoryEncryptionSupport(runtimeInfo.isRepositoryEncryptionSupport())
                    .setWindowsGuestsRecoverySupport(runtimeInfo.isWindowsGuestsRecoverySupport())
                    .setLinuxGuestsRecoverySupport(runtimeInfo.isLinuxGuestsRecoverySupport())
                    .setFlashVmBootSupport(runtimeInfo.isFlashVmBootSupport())
                    .setSaaSRepositorySupport(runtimeInfo.isSaaSRepositorySupport())
                    .setOlrSupport(runtimeInfo.isOlrSupport())
                    .setAzureBlobSupport(runtimeInfo.isAzureBlobSupport())
                    .setPreSharedKey(runtimeInfo.getKey())
                    .setDirectConnectSupport(runtimeInfo.isDirectConnectSupport())
                    .setFreeBsd(runtimeInfo.isFreeBsd())
                    .setExecuteCommandSupport(runtimeInfo.isExecuteCommandSupport())
                    .setJournalServiceVersion(runtimeInfo.getJournalServiceVersion())
                    .setJournalServiceSupport(runtimeInfo.isJournalServiceSupport())
            ;
        }

        // Error code, title and description are copied only when the state holds an alert;
        // otherwise they stay unset.
        Alert alert = th.getStateInfo().getAlert();
        if (alert != null) {
            dto
                    .setAlertErrorCode(alert.getErrorCode())
                    .setAlertTitle(th.getStateInfo().getAlert().getTitle())
                    .setAlertDescription(th.getStateInfo().getAlert().getDescription())
            ;
        }

        // Lock status is looked up on every call and must not be null, since its flags are read
        // without a check; dtoHelperService turns it into the DTO's lock reasons.
        LockedStatus lockedStatus = lockService.getLockedStatus(th);
        lockedStatus.getLockReasons();
        dto
                .setLockedShared(lockedStatus.isShared())
                .setLockedExclusive(lockedStatus.isExclusive())
                .setLockReasons(dtoHelperService.getLockReasons(lockedStatus))
        ;

        // The count is reduced to a flag: 3 assigned repositories gives true, and 0 gives false.
        int assignedRepositoryCount = backupRepositoryService.getAssignedRepositoryCount(th);
        dto.setHasAssignedBackupRepositories(assignedRepositoryCount > 0);

        // True when the proxy-transporter discovery count for this host is above zero.
        dto.setHasAssignedDiscoveryItems(
                hypervisorDiscoveryService.getDiscoveryItemsViaProxyTransporterCount(th) > 0
        );

        // Here the whole list is fetched and only its size is checked, so an empty list gives
        // false; the list must not be null.
        dto.setHasAssignedNasDiscoveryItems(
                hypervisorDiscoveryService.getDiscoveryItemsUsingTransporter(th).size() >0
        );

        // The tenant count is set only when both isMasterTenantEnabled and isMasterTenant return
        // true, and otherwise stays unset; th.getTenants() must then be non-null.
        if(MultitenancyInfoService.isMasterTenantEnabled() && MultitenancyInfoService.isMasterTenant())
            dto.setTenantCount(th.getTenants().size());

        // Load stats are queried on every conversion and only the current load is kept; the
        // response must not be null.
        TransporterLoadResponse response = transporterService.getTransporterLoadStats(th);
        dto.setCurrentTotalLoad(response.getCurrentLoad());
    }
}
