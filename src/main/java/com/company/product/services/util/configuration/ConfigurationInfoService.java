/*
 * Collects a snapshot of how the installation is set up: transporter capabilities, per-hypervisor
 * discovery, backup, replica and job counts, repository kinds and whether tape devices exist. It
 * returns all of these as one ProductConfigurationResponse. Transporter and repository summaries
 * come from private collectors that map each host or repository to a response object. Single
 * values such as the EC2 instance id, installation UUID and anonymized id are read from settings.
 * When reading one of these values fails, the error goes to the alerter and null is returned.
 */
package com.company.product.services.util.configuration;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.instrumentation.RunAsMasterTenant;
import com.company.product.services.authentication.user.UserService;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.call.DiscoveryItemInfoResponse;
import com.company.product.services.util.configuration.call.ProductConfigurationResponse;
import com.company.product.services.util.configuration.call.RepositoryInfoResponse;
import com.company.product.services.util.configuration.call.TransporterInfoResponse;
import com.company.product.services.util.configuration.integration.ConfigurationInfoIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.OsUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service that provides general information regarding configuration of product installation
 */
@Service
public class ConfigurationInfoService {

    @Autowired
    private BackupService backupService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private JobService jobService;

    @Autowired
    private UserService userService;

    @Autowired
    private TapeService tapeService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Derives the summary flags while building the lists, so a single pass over the integrations
     * gives both the counts and the booleans.
     */
    public ProductConfigurationResponse getProductConfiguration() {

        try {

            Collection<TransporterInfoResponse> transporterInfos = collectTransporterInfos();
            // Stays false when there are no transporters or none has valid runtime info; the loop
            // stops at the first valid one.
            boolean hasAnyValidTransporter = false;
            for (TransporterInfoResponse transporterInfo : transporterInfos) {

                if (transporterInfo.isValid()) {
                    hasAnyValidTransporter = true;
                    break;
                }
            }

            boolean hasAnyHypervisorConfigured = false;
            boolean hasBackups = false;
            boolean hasJobs = false;

            IntegrationHolder<ConfigurationInfoIntegration> integrationHolder = integrationLocatorService.getIntegrations(ConfigurationInfoIntegration.class);
            // Sized for one entry per integration plus the extra NONE entry added after the loop.
            Collection<DiscoveryItemInfoResponse> discoveryItemInfos = new ArrayList<>(integrationHolder.getIntegrations().size() + 1);
            // Fetched once and looked up per hypervisor type, keyed first by hypervisor type and
            // then by job type.
            final Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> jobCountHolder = jobService.getJobCount();
            for (Enum enumKey : integrationHolder.getIntegrationKeys()) {
                final ConfigurationInfoIntegration integration = integrationHolder.get(enumKey);
                // The cast requires every integration key to be a CommonConstants.HvType; any
                // other enum throws ClassCastException, which the outer catch wraps.
                final CommonConstants.HvType hvType = (CommonConstants.HvType) enumKey;
                final long discoveryItemCount = integration.getDiscoveryItemCount();
                final long backupCount = integration.getBackupCount();
                final long replicaCount = integration.getReplicaCount();
                final long realtimeReplicaCount = integration.getRealtimeReplicaCount();
                final Integer clusterCount = integration.getClusterCount();
                Map<Job.TYPE, Integer> jobCount = jobCountHolder.get(hvType);
                // A hypervisor with no jobs gets an empty map, so the response never holds null
                // and the isEmpty check below cannot fail.
                if (Objects.isNull(jobCount)) {
                    jobCount = Collections.emptyMap();
                }

                discoveryItemInfos.add(new DiscoveryItemInfoResponse(hvType, discoveryItemCount, backupCount, jobCount, replicaCount, realtimeReplicaCount, clusterCount));

                // Each flag becomes true if any integration reports a positive count; for example,
                // discovery counts 0 and 3 give true.
                if (discoveryItemCount > 0) {
                    hasAnyHypervisorConfigured = true;
                }
                if (backupCount > 0) {
                    hasBackups = true;
                }

                // Depends only on whether entries exist, so a map whose counts are all zero still
                // sets hasJobs.
                if (!jobCount.isEmpty()) {
                    hasJobs = true;
                }
            }
            // Jobs tied to no hypervisor are reported as an extra NONE entry with zero item
            // counts, and they do not affect hasJobs.
            final Map<Job.TYPE, Integer> jobCount = jobCountHolder.get(CommonConstants.HvType.NONE);
            discoveryItemInfos.add(new DiscoveryItemInfoResponse(CommonConstants.HvType.NONE, 0, 0, jobCount == null ? Collections.emptyMap() : jobCount, 0, 0, 0));

            Collection<RepositoryInfoResponse> repositoryInfos = collectRepositoryInfos();

            boolean hasTapeDevices = tapeService.countDevices() > 0;

            return new ProductConfigurationResponse(hasAnyHypervisorConfigured, isBackupServiceConfigured(), hasAnyValidTransporter, hasBackups, hasJobs, hasTapeDevices, transporterInfos, discoveryItemInfos, repositoryInfos);

        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public boolean isBackupServiceConfigured() {

        return backupService.isConfigured();
    }

    public boolean isTransporterServiceConfigured() {

        return transporterService.isConfigured();
    }

    /**
     * Returns true at the first transporter whose info reports pre-5.5 support; this flag is
     * copied from runtime info only when that info is valid.
     */
    public boolean hasVmwareVspherePre55Transporter() throws TransporterServiceException {

        Collection<TransporterInfoResponse> transporterInfos = collectTransporterInfos();

        for (TransporterInfoResponse transporterInfo : transporterInfos) {

            if (transporterInfo.isVmwarevSpherePre55Support()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every response gets the host type, but the capability fields are filled only for hosts whose
     * runtime info passes validation.
     */
    private Collection<TransporterInfoResponse> collectTransporterInfos() throws TransporterServiceException {

        Collection<TransporterHost> transporterHosts = transporterService.getAllTransporters();
        Collection<TransporterInfoResponse> transporterInfos = new ArrayList<>(transporterHosts.size());
        for (TransporterHost transporterHost : transporterHosts) {

            TransporterInfoResponse transporterInfo = new TransporterInfoResponse().setType(transporterHost.getType());
            updateTransporterInfo(transporterInfo, transporterHost);
            transporterInfos.add(transporterInfo);
        }

        return transporterInfos;
    }

    private void updateTransporterInfo(TransporterInfoResponse transporterInfo, TransporterHost transporterHost) {

        final RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();
        // When runtime info is not valid, the response is left as built by the caller, with only
        // its type set here.
        if (transporterHostService.isValidRuntimeInfo(runtimeInfo)) {

            transporterInfo
                    .setValid(true)
                    .setVmwarevSphereSupport(runtimeInfo.isVmwarevSphereSupport())
                    .setVmwarevSpherePre55Support(runtimeInfo.isVmwarevSpherePre55Support())
                    .setAwsEc2Support(runtimeInfo.isAwsEc2Support())
                    .setMsHypervSupport(runtimeInfo.isMsHypervSupport())
                    .setNutanixSupport(runtimeInfo.isNutanixSupport())
                    .setRepositoryManagementSupport(runtimeInfo.isRepositoryManagementSupport())
                    .setRepositoryEncryptionSupport(runtimeInfo.isRepositoryEncryptionSupport())
                    .setCifsShareSupport(runtimeInfo.isCifsShareSupport())
                    .setNfsShareSupport(runtimeInfo.isNfsShareSupport())
                    .setAwsS3Support(runtimeInfo.isAwsS3Support())
                    .setHpeStoreOnceCatalystSupport(runtimeInfo.isHpeStoreOnceCatalystSupport())
                    .setFlashVmBootSupport(runtimeInfo.isFlashVmBootSupport())
                    .setLinuxGuestsRecoverySupport(runtimeInfo.isLinuxGuestsRecoverySupport())
                    .setWindowsGuestsRecoverySupport(runtimeInfo.isWindowsGuestsRecoverySupport())
                    .setSaaSRepositorySupport(runtimeInfo.isSaaSRepositorySupport())
                    .setOlrSupport(runtimeInfo.isOlrSupport())
                    .setAzureBlobupport(runtimeInfo.isAzureBlobSupport())
                    .setDirectConnectSupport(runtimeInfo.isDirectConnectSupport())
                    .setAllowRepositoryManagementCapability(transporterHost.getAllowRepositoryManagementCapability() == null ||transporterHost.getAllowRepositoryManagementCapability() )
                    .setAllowVmwarevSphereCapability(transporterHost.getAllowVmwarevSphereCapability() == null || transporterHost.getAllowVmwarevSphereCapability());
        }
    }

    /**
     * The setting holding the instance id is written at startup by
     * ConfigurationInfoServiceDefaults; a failed read returns null after the alert.
     */
    public String getLocalEc2InstanceId() {

        try {

            return settingsService.getValue("system.metadata.ec2.instance.id");
        } catch (SettingServiceException e) {

            alerter.error(e);
            return null;
        }
    }

    public String getProductInstallationUuid() {

        try {

            return settingsService.getValue("system.product.instance.uuid");
        } catch (SettingServiceException e) {

            alerter.error(e);
            return null;
        }
    }

    @RunAsMasterTenant
    public String getUsageAnonymizedId() {

        try {

            return settingsService.getValue("system.product.anonymized.id");
        } catch (SettingServiceException e) {

            alerter.error(e);
            return null;
        }
    }

    /**
     * True only on a non-Windows host whose instance id setting could be read as non-null.
     */
    public boolean isAwsEc2Install() {

        return !OsUtils.isWindows() && getLocalEc2InstanceId() != null;
    }


    /**
     * Requires a non-null data storage type on every repository, since equals is called on it.
     */
    private Collection<RepositoryInfoResponse> collectRepositoryInfos() throws BackupServiceException {

        Collection<BackupRepository> repositories = backupService.getAllRepositories();
        Collection<RepositoryInfoResponse> repositoryInfos = new ArrayList<>(repositories.size());
        for (BackupRepository repository : repositories) {

            final BackupRepository.DATA_STORAGE_TYPE dataStorageType = repository.getDataStorageType();
            // Generic means FOREVER_INCREMENTAL or INCREMENTAL_WITH_FULL_BACKUPS; SaaS is flagged
            // separately for SAAS_REPOSITORY.
            final boolean isGeneric = dataStorageType.equals(BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL) || dataStorageType.equals(BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS);

            final RepositoryInfoResponse repositoryInfo = new RepositoryInfoResponse()
                    .setDataStorageType(dataStorageType)
                    .setGeneric(isGeneric)
                    .setSaas(dataStorageType.equals(BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY))
                    .setSupportFederatedRepo(repository.isSupportFederatedRepository());

            repositoryInfos.add(repositoryInfo);
        }

        return repositoryInfos;
    }

    @RunAsMasterTenant
    public DateTime getInstallationDate() {

        try {

            // Uses the added timestamp of the first SYSTEM user as the installation date, so at
            // least one such user must exist.
            User systemUser = userService.getByType(User.TYPE.SYSTEM).get(0);
            return systemUser.getAdded();
        } catch (UserServiceException e) {

            alerter.error(e);
            return null;
        }
    }
}
