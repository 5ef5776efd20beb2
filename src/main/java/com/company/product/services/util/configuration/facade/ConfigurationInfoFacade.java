/*
 * Answers remoting calls about product configuration by calling ConfigurationInfoService,
 * VersionService and ApplicationOsInfo and converting their results into API DTOs. Each public
 * method requires PERMISSION_VIEW_PRODUCT_CONFIGURATION_INFO and wraps any exception in
 * ConfigurationInfoManagementException. getProductConfiguration passes the service response
 * through the private converters: one list conversion per collection, an overloaded toDto per
 * element, and toJobCountDto for the nested job map. Internal enums become ApiConstants enums
 * through DtoHelperService.convertTo. Transporter and repository flags are collapsed into
 * capability maps. The only state is the injected service.
 */
package com.company.product.services.util.configuration.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.configuration.ConfigurationInfoManagement;
import com.company.product.api.services.configuration.ConfigurationInfoManagementException;
import com.company.product.api.services.configuration.dto.ApplicationOsDto;
import com.company.product.api.services.configuration.dto.DiscoveryItemInfoDto;
import com.company.product.api.services.configuration.dto.ProductConfigurationResponseDto;
import com.company.product.api.services.configuration.dto.ProductInstanceInfoDto;
import com.company.product.api.services.configuration.dto.ProductVersionResponseDto;
import com.company.product.api.services.configuration.dto.RepositoryInfoDto;
import com.company.product.api.services.configuration.dto.TransporterInfoDto;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.configuration.call.DiscoveryItemInfoResponse;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.configuration.call.RepositoryInfoResponse;
import com.company.product.services.util.configuration.call.TransporterInfoResponse;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.ui.layout.ApplicationOsInfo;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * This facade exposes bindings to access configuration parameters or data
 */
@Service
@RemotingApiAction(ConfigurationInfoManagement.class)
public class ConfigurationInfoFacade implements ConfigurationInfoManagement {

    /**
     * Injected by Spring and used by getProductConfiguration and by both configured-state checks.
     */
    @Autowired
    private ConfigurationInfoService configurationInfoService;

    /**
     * Fetches the whole configuration in one service call and copies flags and converted
     * collections into the DTO. areAllConfigured and areMandatoryConfigured are not transferred.
     */
    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, disableBuffering = true)
    @Secured("PERMISSION_VIEW_PRODUCT_CONFIGURATION_INFO")
    public ProductConfigurationResponseDto getProductConfiguration()
            throws ConfigurationInfoManagementException {
        try {
            // A null response, or a null collection inside it, raises a NullPointerException that
            // the catch below turns into ConfigurationInfoManagementException.
            ProductConfigurationResponse response = configurationInfoService.getProductConfiguration();
            return new ProductConfigurationResponseDto()
                    .setInventoryServiceConfigured(response.isInventoryServiceConfigured())
                    .setBackupServiceConfigured(response.isBackupServiceConfigured())
                    .setTransporterServiceConfigured(response.isTransporterServiceConfigured())
                    .setTransporterInfos(toTransporterInfoDto(response.getTransporterInfos()))
                    .setHasBackups(response.isHasBackups())
                    .setHasJobs(response.isHasJobs())
                    .setDiscoveryItemInfos(toDiscoveryItemInfoDtos(response.getDiscoveryItemInfos()))
                    .setRepositoryInfos(toRepositoryInfoDto(response.getRepositoryInfos()))
                    .setHasTapeDevices(response.isHasTapeDevices());
        } catch (Exception ex) {
            // Any failure, checked or runtime, including conversion errors, leaves as this single
            // exception type, built from the original exception.
            throw new ConfigurationInfoManagementException(ex);
        }
    }

    /**
     * Combines product version metadata with the host operating system flags and reads no
     * configuration service.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_PRODUCT_CONFIGURATION_INFO")
    public ProductInstanceInfoDto getInstanceInfo()
            throws ConfigurationInfoManagementException {
        try {
            // This static lookup is not null-checked, so a null version fails on the first getter
            // and is wrapped below.
            ProductVersion version = VersionService.getProductVersion();
            ApplicationOsInfo osInfo = new ApplicationOsInfo();

            // ProductVersionResponseDto takes these values by position and most are strings, so
            // this order must match its constructor exactly. Swapping two string arguments would
            // still compile but put data in the wrong fields.
            return new ProductInstanceInfoDto(new ProductVersionResponseDto(
                    version.getWebsiteUrl(),
                    version.getSupportEmail(),
                    version.getSalesEmail(),
                    version.getProductUuid(),
                    version.getUpdateCheckUrl(),
                    version.getHelpCenterUrl(),
                    version.getSupportChatUrl(),
                    version.getPrivacyPolicyUrl(),
                    version.getProductPricingUrl(),
                    version.getPhone(),
                    version.getSupportUrl(),
                    version.getCompany(),
                    version.getProductName(),
                    version.getVersion(),
                    version.getShortVersion(),
                    version.getBuild(),
                    version.getCopyright(),
                    version.getReleaseDate(),
                    version.getKnowledgeBaseUrl(),
                    version.getProductAcronymName(),
                    version.getProductSupportPackageUploadUrl()
            ), new ApplicationOsDto(osInfo.isWindows(), osInfo.isLinux()));
        } catch (Exception ex) {
            throw new ConfigurationInfoManagementException(ex);
        }
    }

    /**
     * Delegates to the service, with no DTO mapping, and converts any failure into
     * ConfigurationInfoManagementException.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_PRODUCT_CONFIGURATION_INFO")
    public boolean isBackupConfigured() throws ConfigurationInfoManagementException {
        try {
            return configurationInfoService.isBackupServiceConfigured();
        } catch (Exception ex) {
            throw new ConfigurationInfoManagementException(ex);
        }
    }

    /**
     * Same pattern as isBackupConfigured, for the transporter service.
     */
    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_PRODUCT_CONFIGURATION_INFO")
    public boolean isTransporterConfigured() throws ConfigurationInfoManagementException {
        try {
            return configurationInfoService.isTransporterServiceConfigured();
        } catch (Exception ex) {
            throw new ConfigurationInfoManagementException(ex);
        }
    }

    /**
     * Returns a new ArrayList in input order, and empty input gives an empty list. The toDto
     * overload is chosen by the element type at compile time.
     */
    private Collection<TransporterInfoDto> toTransporterInfoDto(Collection<TransporterInfoResponse> responses) {
        Collection<TransporterInfoDto> dtos = new ArrayList<>();
        for (TransporterInfoResponse response : responses) {
            dtos.add(toDto(response));
        }
        return dtos;
    }

    private TransporterInfoDto toDto(TransporterInfoResponse response) {
        TransporterInfoDto dto = new TransporterInfoDto();
        // Builds the map from alternating key and value arguments. VMWARE_VSPHERE_SUPPORT,
        // VMWARE_VSPHERE_PRE55_SUPPORT, REPOSITORY_MANAGEMENT_SUPPORT and
        // REPOSITORY_ENCRYPTION_SUPPORT are gated by an allow flag: allow false with support true
        // reports false, and only both true reports true. Every other capability is copied
        // straight from the response.
        Map<ApiConstants.TRANSPORTER_CAPABILITY_TYPE, Boolean> transporterCaps = CollectionUtils.map(
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.VMWARE_VSPHERE_SUPPORT, response.isAllowVmwarevSphereCapability() && response.isVmwarevSphereSupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.VMWARE_VSPHERE_PRE55_SUPPORT, response.isAllowVmwarevSphereCapability() && response.isVmwarevSpherePre55Support(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.MS_HYPERV_SUPPORT, response.isMsHypervSupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.AWS_EC2_SUPPORT, response.isAwsEc2Support(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.NUTANIX_SUPPORT, response.isNutanixSupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.REPOSITORY_MANAGEMENT_SUPPORT, response.isAllowRepositoryManagementCapability() && response.isRepositoryManagementSupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.REPOSITORY_ENCRYPTION_SUPPORT, response.isAllowRepositoryManagementCapability() && response.isRepositoryEncryptionSupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.CIFS_SHARE_SUPPORT, response.isCifsShareSupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.NFS_SHARE_SUPPORT, response.isNfsShareSupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.WINDOWS_GUESTS_RECOVERY_SUPPORT, response.isWindowsGuestsRecoverySupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.LINUX_GUESTS_RECOVERY_SUPPORT, response.isLinuxGuestsRecoverySupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.FLASH_VM_BOOT_SUPPORT, response.isFlashVmBootSupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.SAAS_REPOSITORY_SUPPORT, response.isSaaSRepositorySupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.AWS_S3_SUPPORT, response.isAwsS3Support(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.HPE_STOREONCE_CATALYST_SUPPORT, response.isHpeStoreOnceCatalystSupport(),
                ApiConstants.TRANSPORTER_CAPABILITY_TYPE.DIRECT_CONNECT_SUPPORT, response.isDirectConnectSupport()
        );
        // Converts the host type into the API enum, then sets valid and the capability map on the
        // same DTO through chained setters.
        dto.setType(DtoHelperService.convertTo(ApiConstants.TRANSPORTER_HOST_TYPE.class, response.getType()))
                .setValid(response.isValid())
                .setTransporterCaps(transporterCaps);
        return dto;
    }

    /**
     * Same list conversion as for transporters, with each element mapped by the
     * DiscoveryItemInfoResponse overload of toDto.
     */
    private Collection<DiscoveryItemInfoDto> toDiscoveryItemInfoDtos(Collection<DiscoveryItemInfoResponse> responses) {
        Collection<DiscoveryItemInfoDto> dtos = new ArrayList<>();
        for (DiscoveryItemInfoResponse response : responses) {
            dtos.add(toDto(response));
        }
        return dtos;
    }

    private DiscoveryItemInfoDto toDto(DiscoveryItemInfoResponse response) {
        DiscoveryItemInfoDto dto = new DiscoveryItemInfoDto();
        // The counts pass through unchanged, and a null clusterCount stays null. jobCount is
        // rebuilt with API job types by toJobCountDto.
        dto.setBackupCount(response.getBackupCount())
                .setHvType(DtoHelperService.convertTo(ApiConstants.HvType.class, response.getHvType()))
                .setInventoryCount(response.getInventoryCount())
                .setJobCount(toJobCountDto(response.getJobCount()))
                .setReplicaCount(response.getReplicaCount())
                .setRealtimeReplicaCount(response.getRealtimeReplicaCount())
                .setClusterCount(response.getClusterCount());
        return dto;
    }

    /**
     * Returns a new HashMap, so the response's map is not shared with the DTO. A null jobCount
     * throws at entrySet, and the catch in getProductConfiguration wraps that exception.
     */
    private Map<ApiConstants.JOB_TYPE, Integer> toJobCountDto(Map<Job.TYPE, Integer> jobCount) {
        Map<ApiConstants.JOB_TYPE, Integer> dto = new HashMap<>();
        for (Map.Entry<Job.TYPE, Integer> entry : jobCount.entrySet()) {
            // put replaces an earlier value under the same key, so if two internal types convert
            // to one API type only one count remains.
            dto.put(DtoHelperService.convertTo(ApiConstants.JOB_TYPE.class, entry.getKey()), entry.getValue());
        }
        return dto;
    }

    /**
     * Same list conversion pattern, using the RepositoryInfoResponse overload of toDto.
     */
    private Collection<RepositoryInfoDto> toRepositoryInfoDto(Collection<RepositoryInfoResponse> responses) {
        Collection<RepositoryInfoDto> dtos = new ArrayList<>();
        for (RepositoryInfoResponse response : responses) {
            dtos.add(toDto(response));
        }
        return dtos;
    }

    private RepositoryInfoDto toDto(RepositoryInfoResponse response) {
        RepositoryInfoDto dto = new RepositoryInfoDto();

        // Maps each flag to its capability key without any gating, so a flag never set on the
        // response appears as false.
        Map<ApiConstants.REPOSITORY_CAPABILITY_TYPE, Boolean> repositoryCaps = CollectionUtils.map(
                ApiConstants.REPOSITORY_CAPABILITY_TYPE.GENERIC, response.isGeneric(),
                ApiConstants.REPOSITORY_CAPABILITY_TYPE.SAAS_REPOSITORY_SUPPORT, response.isSaas(),
                ApiConstants.REPOSITORY_CAPABILITY_TYPE.FEDERATED_REPOSITORY_SUPPORT, response.isSupportFederatedRepo()
        );

        // dataStorageType reaches convertTo exactly as read, including null when it was never set
        // on the response.
        dto.setDataStorageType(DtoHelperService.convertTo(ApiConstants.REPOSITORY_DATA_STORAGE_TYPE.class, response.getDataStorageType()))
                .setRepositoryCaps(repositoryCaps);
        return dto;
    }
}
