/*
 * Builds a product usage report and stores it as a single JSON entry inside a new ZIP file in the
 * temp storage folder. run first assembles a ProductUsageBundleMetadata from repository, license,
 * user, job, NAS and inventory data, then serializes it with the shared Gson instance and writes
 * the archive. Much of the data comes from ProductUsageDao queries wrapped in gr.readAndReturn
 * closures. The rest comes from each registered ProductUsageIntegration, which receives the same
 * data object in turn and fills in its own part. Many counts depend on multitenancy mode and on
 * whether this node is the master tenant, and are zero otherwise.
 */
package com.company.product.services.productusage.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.api.support.productUsageBundle.AdministrationInfo;
import com.company.product.api.support.productUsageBundle.DiscoveredIbmLpar;
import com.company.product.api.support.productUsageBundle.DiscoveredInventoryData;
import com.company.product.api.support.productUsageBundle.FailedJobRunInfo;
import com.company.product.api.support.productUsageBundle.FederatedRepositoryInfo;
import com.company.product.api.support.productUsageBundle.GeneralInfo;
import com.company.product.api.support.productUsageBundle.InventoryData;
import com.company.product.api.support.productUsageBundle.JobInfo;
import com.company.product.api.support.productUsageBundle.JobStatisticInfo;
import com.company.product.api.support.productUsageBundle.JobToDestinationInfo;
import com.company.product.api.support.productUsageBundle.JobWithEnabledOptionInfo;
import com.company.product.api.support.productUsageBundle.LicenseInfo;
import com.company.product.api.support.productUsageBundle.NasInfo;
import com.company.product.api.support.productUsageBundle.ProductDeploymentInfo;
import com.company.product.api.support.productUsageBundle.ProductUsageBundleConstants;
import com.company.product.api.support.productUsageBundle.ProductUsageBundleMetadata;
import com.company.product.api.support.productUsageBundle.RecoverySessionInfo;
import com.company.product.api.support.productUsageBundle.RepositoryInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionStatisticInfo;
import com.company.product.api.support.productUsageBundle.SiteRecoveryActionSummaryInfo;
import com.company.product.api.support.productUsageBundle.StorageDeviceData;
import com.company.product.api.support.productUsageBundle.SuccessfulJobRunInfo;
import com.company.product.api.support.productUsageBundle.TenantInventoryData;
import com.company.product.api.support.productUsageBundle.UserInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.LicenseAllocationInfo;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.productusage.core.ProductUsageServiceException;
import com.company.product.services.productusage.core.call.CreateProductUsageBundleRequest;
import com.company.product.services.productusage.core.dao.ProductUsageDao;
import com.company.product.services.productusage.core.integration.ProductUsageContext;
import com.company.product.services.productusage.core.integration.ProductUsageIntegration;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.val;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This operation collects data on product usage from DB and from other services, and
 * puts the data into a JSON-file packed into a ZIP-archive.
 */
@Component
public class CreateProductUsageBundleOperation {

    @Autowired
    private ProductUsageDao productUsageDao;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private BackupService backupService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Generic data access point used for filtered instance counts, full iteration over jobs and
     * the readAndReturn wrapper around DAO calls.
     */
    @Autowired
    private GenericResolver gr;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    private BackupObjectService backupObjectService;

    /**
     * Receives the info message after a bundle is written and the errors raised by integrations
     * while job info is gathered.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private UserdataSettingsService userdataSettingsService;

    @Autowired
    private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    private JobService jobService;

    /**
     * Written into each bundle's version field by createProductUsageMetadata.
     */
    private final static int BUNDLE_FORMAT_VERSION = 2;

    /**
     * Prefix of the key that picks the failover statistic from the map built by
     * mapActionTypeAndHvTypeToAction; getByJobTypeAndHvType appends the name of HvType.NONE to it.
     */
    private final static String FAILOVER = "FAILOVER";

    /**
     * Prefix of the failback lookup key, combined with the name of HvType.NONE the same way as
     * FAILOVER.
     */
    private final static String FAILBACK = "FAILBACK";

    /**
     * Creates a bundle from the data in DB and writes it to a file
     *
     * @return ZIP {@link File} containing the bundle metadata `*.json` file
     */
    public File run(CreateProductUsageBundleRequest createBundleRequest) throws ProductUsageServiceException {
        // Catches Throwable, so errors as well as checked and runtime exceptions from collecting
        // or writing all leave this method wrapped in ProductUsageServiceException.
        try {
            // The metadata is fully built before any file is opened, so a failure while collecting
            // data happens before the archive file is created.
            val bundleMetadata = createProductUsageMetadata(
                    createBundleRequest.getTransferType(),
                    createBundleRequest.isUninstall(),
                    createBundleRequest.getTenant());
            val cbFile = writeProductUsageBundle(bundleMetadata);

            // Logs the absolute path and the anonymized id together, so a generated file can be
            // matched to the id it carries.
            alerter.l7info("services.productusage.bundle.generated", cbFile.getAbsolutePath(), bundleMetadata.getAnonymizedUuid());

            return cbFile;
        } catch (Throwable t) {
            throw new ProductUsageServiceException(t);
        }
    }

    /**
     * Assembles the metadata object from every collector in this class. Repository data is fetched
     * once and reused for both the per-repository lists and the derived counts. The tenant, when
     * given, narrows the user counts and supplies the license allocation. The chained setters
     * evaluate their arguments in order, so the construct methods run in the order listed and the
     * first one that throws aborts the whole bundle.
     */
    private ProductUsageBundleMetadata createProductUsageMetadata(ProductUsageBundleConstants.TRANSFER_TYPE transferType, boolean isUninstall, @N Tenant tenant) throws Exception {
        val repositoryUsageInfo = getUsageRepositoryInfo();

        // getOne holds the plain repositories and getTwo the federated ones, as built by
        // getUsageRepositoryInfo.
        List<RepositoryInfo> repositoryInfoList = repositoryUsageInfo.getOne();
        // Each count walks the plain repository list once, and emptyIfNull makes a null list count
        // as zero.
        int noOfStoragesEnabledDeduplication = (int) CollectionUtils.emptyIfNull(repositoryInfoList).stream().filter(RepositoryInfo::getDeduplication).count();
        int noOfStoragesEnabledEncryption = (int) CollectionUtils.emptyIfNull(repositoryInfoList).stream().filter(RepositoryInfo::getEncryption).count();
        // Storage type is compared by enum name because RepositoryInfo holds it as a string. For
        // example, a repository whose type string is "FOREVER_INCREMENTAL" adds one to the next
        // count and none to this one.
        int noOfBackupRepoIncrementalWithFull = (int) CollectionUtils.emptyIfNull(repositoryInfoList).stream().filter(repositoryInfo -> BackupRepository.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS.name().equals(repositoryInfo.getRepositoryDataStorageType())).count();
        int noOfBackupRepoForeverIncremental = (int) CollectionUtils.emptyIfNull(repositoryInfoList).stream().filter(repositoryInfo -> BackupRepository.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL.name().equals(repositoryInfo.getRepositoryDataStorageType())).count();

        List<FederatedRepositoryInfo> federatedRepositoryInfoList = repositoryUsageInfo.getTwo();
        // Node and repository counts are zero outside multitenancy mode. Assigned nodes and
        // assigned repositories are also zero on a tenant that is not the master, while the
        // direct-connect count is taken whenever multitenancy is on. Assigned repositories add
        // both lists, so 3 plain and 1 federated repositories give 4, while noOfRepositories
        // reports only the 3.
        return new ProductUsageBundleMetadata()
                .setAnonymizedUuid(configurationInfoService.getUsageAnonymizedId())
                .setTransferType(transferType)
                .setVersion(BUNDLE_FORMAT_VERSION)
                .setGeneralInfo(constructGeneralInfo())
                .setProductDeploymentInfo(constructProductDeploymentInfo(tenant == null ? null : tenant.getLicenseAllocationInfo()))
                .setUserInfo(constructUserInfo(tenant)).setDiscoveredInventoryData(constructDiscoveredInventoryData())
                .setTenantInventoryData(constructTenantInventoryData())
                .setJobInfo(constructJobInfo())
                .setNasInfo(constructNasInfo())
                .setNoOfAssignedNodes(!MultitenancyInfoService.isMultitenancyModeEnabled() ? 0 : MultitenancyInfoService.isMasterTenant() ? getAssignedTransporters().size() : 0)
                .setNoOfAssignedDirectConnectNodes(!MultitenancyInfoService.isMultitenancyModeEnabled() ? 0 : getAssignedDirectConnectTransportersCount())
                .setNoOfAssignedRepositories(!MultitenancyInfoService.isMultitenancyModeEnabled() ? 0 : MultitenancyInfoService.isMasterTenant() ? repositoryInfoList.size() + federatedRepositoryInfoList.size() : 0)
                .setNoOfRepositories(repositoryInfoList.size()).setNoOfBackupRepoIncrementalWithFull(noOfBackupRepoIncrementalWithFull)
                .setNoOfBackupRepoForeverIncremental(noOfBackupRepoForeverIncremental)
                .setNoOfStoragesEnabledDeduplication(noOfStoragesEnabledDeduplication)
                .setNoOfStoragesEnabledEncryption(noOfStoragesEnabledEncryption)
                .setRepositoryInfo(repositoryInfoList).setNoOfFederatedRepositories(federatedRepositoryInfoList.size()).setFederatedRepositoryInfo(federatedRepositoryInfoList)
                .setInventoryData(constructInventoryData())
                .setUninstall(isUninstall)
                .setStorageDeviceData(constructStorageDeviceData())
                .setRecoverySessionInfo(constructRecoverySessionInfo())
                .setAdministrationInfo(constructAdministrationInfo());
    }

    /**
     * Collects installation-wide facts: the tenant role, dates, versions, languages and OS
     * details. The role string has three cases: not multitenant, master tenant, or any other
     * tenant. Both tenant maps are read up front, but their sizes are reported only on the master
     * tenant in multitenancy mode and are 0 otherwise.
     */
    private GeneralInfo constructGeneralInfo() {
        // The default JVM locale gives the OS language, whereas the product language comes from
        // the "system.lang" user setting.
        Locale locale = Locale.getDefault();
        int noOfLocalTenant = multitenancyInfoService.getTenants().values().size();
        int noOfRemoteTenant = multitenancyInfoService.getRemoteTenants().values().size();

        // MSP records matter only outside multitenancy mode: mspAdded is true when multitenancy is
        // off and at least one MSPInfo exists, and false in every multitenant case.
        List<MSPInfo> mspInfos = gr.getAll(MSPInfo.class);
        return new GeneralInfo()
                .setTenantType(!MultitenancyInfoService.isMultitenancyModeEnabled() ? "ST Installation" : MultitenancyInfoService.isMasterTenant() ? "MT Master Tenant" : "MT Tenant")
                .setRegistrationDate(configurationInfoService.getInstallationDate())
                .setBundleDate(DateTime.now())
                .setProductVersion(VersionService.getProductVersion().getVersion())
                .setProductLanguage(userdataSettingsService.getValue("system.lang"))
                .setNoOfLocalTenants(!MultitenancyInfoService.isMultitenancyModeEnabled() ? 0 : MultitenancyInfoService.isMasterTenant() ? noOfLocalTenant : 0)
                .setNoOfRemoteTenants(!MultitenancyInfoService.isMultitenancyModeEnabled() ? 0 : MultitenancyInfoService.isMasterTenant() ? noOfRemoteTenant : 0)
                .setMspAdded(!MultitenancyInfoService.isMultitenancyModeEnabled() && !mspInfos.isEmpty())
                .setPlatform(OsUtils.detectLocalHostType().toString())
                .setOsName(OsUtils.getOsName())
                .setOsVersion(OsUtils.getOsVersion())
                .setOsLanguage(locale.getLanguage());
    }

    /**
     * Describes the license and the installed version. On a non-master tenant in multitenancy mode
     * (isLocalTenant), the purchased counts are reported as 0 and the amounts allocated to the
     * tenant from info are reported instead. Everywhere else the purchased counts come from the
     * active license properties and every assigned value is 0. info is read only when
     * isLocalTenant is true.
     */
    private ProductDeploymentInfo constructProductDeploymentInfo(@N LicenseAllocationInfo info) throws Exception {
        boolean isLocalTenant = MultitenancyInfoService.isMultitenancyModeEnabled() && !MultitenancyInfoService.isMasterTenant();
        ProductDeploymentInfo productDeploymentInfo = new ProductDeploymentInfo();
        LicenseInfoResponse licenseInfoResponse = licensingService.getLicenseInfo();
        ProductLicense activeLicense = licenseService.getActiveProductLicense();
        // Without an active license the property map is empty, so every NumberUtils lookup below
        // falls back to its default of 0.
        val properties = activeLicense != null ? activeLicense.getProperties() : Collections.<String, String>emptyMap();
        val limitMode = LicensingConstants.LIMIT_MODE.valueOf(String.valueOf(properties.get(LicensingConstants.PROPERTY.TARGET_LIMIT_MODE.toString())));

        // The limit mode decides which counts take the allocation: SOCKET fills the socket counts
        // from getAllocated and getAllocatedForRtr, VM fills the workload counts, and any other
        // mode leaves both at 0.
        int noOfAssignedSocket = isLocalTenant ? limitMode.equals(LicensingConstants.LIMIT_MODE.SOCKET) ? info.getAllocated().intValue() : 0 : 0;
        int noOfAssignedWorkload = isLocalTenant ? limitMode.equals(LicensingConstants.LIMIT_MODE.VM) ? info.getAllocated().intValue() : 0 : 0;

        int noOfAssignedSocketForRtr = isLocalTenant ? limitMode.equals(LicensingConstants.LIMIT_MODE.SOCKET) ? info.getAllocatedForRtr().intValue() : 0 : 0;
        int noOfAssignedWorkloadForRtr = isLocalTenant ? limitMode.equals(LicensingConstants.LIMIT_MODE.VM) ? info.getAllocatedForRtr().intValue() : 0 : 0;

        int noOfAssignedEc2Instance = isLocalTenant ? info.getAllocatedEc2Instances().intValue() : 0;
        int noOfAssignedPhysicalServer = isLocalTenant ? info.getAllocatedPhysicalServers().intValue() : 0;
        int noOfAssignedPhysicalWorkstation = isLocalTenant ? info.getAllocatedPhysicalWorkstations().intValue() : 0;
        int noOfAssignedOffice365User = isLocalTenant ? info.getAllocatedOffice365Users().intValue() : 0;
        int noOfAssignedOracleDatabase = isLocalTenant ? info.getAllocatedOracleDatabases().intValue() : 0;

        // Byte sizes become whole GiB by integer division by 1024^3, so 5368709120 bytes give 5
        // and 1610612736 bytes (1.5 GiB) give 1. The licensed file share size below uses the same
        // conversion.
        long assignedFileShareSize = isLocalTenant ? info.getAllocatedTotalNasSize().longValue() / (1024 * 1024 * 1024) : 0;


        val productVersion = VersionService.getProductVersion();
        final String description = Lang.get("services.productusage.bundle.description", productVersion.getProductName(), productVersion.getVersion());
        // getExpiresIn is treated as milliseconds: it is divided by 1000 and added as seconds to
        // the current time, so 86400000 gives a date one day ahead. A value of 0 yields no
        // expiration date at all.
        val licenseExpirationDate = licenseInfoResponse.getExpiresIn() == 0 ? null : DatetimeUtils.getCurrentDatetime().plusSeconds((int) (licenseInfoResponse.getExpiresIn() / 1000));
        // Maintenance counts as active only when isLocalTenant is false and the maintenance mode
        // differs from NONE. The licensed counts use NumberUtils.toInt and toLong with default 0,
        // so a missing or non-numeric property reports 0 instead of failing.
        LicenseInfo licenseInfo = new LicenseInfo()
                .setType(licenseInfoResponse.getType().toString())
                .setUuid(licenseInfoResponse.getSerial())
                .setMaintenanceActive(!isLocalTenant && !licenseInfoResponse.getMaintenanceMode().equals(LicensingConstants.MAINTENANCE_MODE.NONE))
                .setLicenseExpirationDate(licenseExpirationDate)
                .setNoOfWorkload(isLocalTenant ? 0 : NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.VM_COUNT.toString()), 0))
                .setNoOfSocket(isLocalTenant ? 0 : NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT.toString()), 0))
                .setNoOfWorkloadForRtr(isLocalTenant ? 0 : NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR.toString()), 0))
                .setNoOfSocketForRtr(isLocalTenant ? 0 : NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR.toString()), 0))
                .setNoOfEc2Instance(isLocalTenant ? 0 : NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT.toString()), 0))
                .setNoOfPhysicalServer(isLocalTenant ? 0 : NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT.toString()), 0))
                .setNoOfPhysicalWorkstation(isLocalTenant ? 0 : NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.PHYSICAL_WORKSTATION_COUNT.toString()), 0))
                .setNoOfOffice365User(isLocalTenant ? 0 : NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT.toString()), 0))
                .setNoOfOracleDatabase(isLocalTenant ? 0 : NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT.toString()), 0))
                .setFileShareSize(isLocalTenant ? 0 : NumberUtils.toLong(properties.get(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE.toString()), 0) / (1024 * 1024 * 1024))
                .setNoOfWorkloadForMonitoring(isLocalTenant ? 0 : NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.VM_COUNT_FOR_MONITORING.toString()), 0))
                .setNoOfAssignedSocket(noOfAssignedSocket)
                .setNoOfAssignedec2Instance(noOfAssignedEc2Instance)
                .setNoOfAssignedOffice365User(noOfAssignedOffice365User)
                .setNoOfAssignedOracleDatabase(noOfAssignedOracleDatabase)
                .setNoOfAssignedPhysicalServer(noOfAssignedPhysicalServer)
                .setNoOfAssignedPhysicalWorkstation(noOfAssignedPhysicalWorkstation)
                .setNoOfAssignedWorkload(noOfAssignedWorkload)
                .setAssignedFileShareSize(assignedFileShareSize)
                .setNoOfAssignedSocketForRtr(noOfAssignedSocketForRtr)
                .setNoOfAssignedWorkloadForRtr(noOfAssignedWorkloadForRtr);
        productDeploymentInfo.setLicenseInfo(licenseInfo);
        productDeploymentInfo.setVersion(productVersion.getVersion());
        productDeploymentInfo.setBuild(productVersion.getBuild());
        // The installation UUID identifies the deployment and is kept apart from the anonymized
        // usage id set on the metadata.
        String deploymentUuid = configurationInfoService.getProductInstallationUuid();
        productDeploymentInfo.setDeploymentUuid(deploymentUuid);
        productDeploymentInfo.setDescription(description);
        return productDeploymentInfo;
    }

    /**
     * Counts the users and roles that belong to the given tenant. The queries run inside a
     * RunAsClosureNoReturn executed as the master system. The one-element arrays carry results out
     * of the anonymous class, which can only capture effectively final locals.
     */
    private UserInfo constructUserInfo(@N Tenant tenant) {
        val userInfo = new UserInfo();

        int[] noOfLocalCreatedUser = {0};
        int[] noOfLoggedInAdUser = {0};
        int[] noOfCustomCreatedRole = {0};

        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                // Local users are those not in DELETED state, of type ADMIN or NORMAL, and
                // belonging to this tenant.
                noOfLocalCreatedUser[0] = gr.getInstanceCount(User.class,
                        Filter.create(
                                FilterCriterion.create("state", FilterCriterion.TYPE.NEQ, User.STATE.DELETED),
                                FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant),
                                FilterCriterion.create("type", FilterCriterion.TYPE.IN, Arrays.asList(User.TYPE.ADMIN, User.TYPE.NORMAL))
                        )
                );

                // AD users are identified only by a non-null sid within the tenant, without the
                // state and type criteria used for local users.
                noOfLoggedInAdUser[0] = gr.getInstanceCount(User.class,
                        Filter.create(
                                FilterCriterion.create("sid", FilterCriterion.TYPE.NOT_NULL),
                                FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant)
                        )
                );

                // Custom roles are those with a null isBuiltin, a type other than REMOTE_TENANT,
                // and this tenant; an explicit AND criterion joins the three conditions.
                FilterCriterion criterion = new FilterCriterion()
                        .setType(FilterCriterion.TYPE.AND)
                        .setCriteria(FilterCriterion.create("isBuiltin", FilterCriterion.TYPE.NULL),
                                FilterCriterion.create("type", FilterCriterion.TYPE.NEQ, Role.TYPE.REMOTE_TENANT),
                                FilterCriterion.create("tenant", FilterCriterion.TYPE.EQ, tenant));
                noOfCustomCreatedRole[0] = gr.getInstanceCount(Role.class,
                        Filter.create(criterion)
                );
            }
        }.runAsMasterSystemNoException();

        userInfo.setNoOfLoggedInAdUser(noOfLoggedInAdUser[0])
                .setNoOfLocalCreatedUser(noOfLocalCreatedUser[0])
                .setNoOfCustomCreatedRole(noOfCustomCreatedRole[0]);

        return userInfo;
    }

    /**
     * Passes one InventoryData to every ProductUsageIntegration in the order the holder returns
     * them. Each integration fills in its own fields, and a later one can overwrite a field an
     * earlier one set. The first exception from an integration ends the loop and propagates.
     */
    private InventoryData constructInventoryData() throws Exception {
        InventoryData inventoryData = new InventoryData();
        IntegrationHolder<ProductUsageIntegration> integrations = integrationLocatorService.getIntegrations(ProductUsageIntegration.class);
        for (ProductUsageIntegration integration : integrations.getIntegrations()) {
            integration.updateInventoryData(inventoryData);
        }

        return inventoryData;
    }

    /**
     * Uses the same fill-in-turn pattern for storage device data; this method declares only
     * ProductUsageServiceException.
     */
    private StorageDeviceData constructStorageDeviceData() throws ProductUsageServiceException {
        StorageDeviceData storageDeviceData = new StorageDeviceData();
        IntegrationHolder<ProductUsageIntegration> integrations = integrationLocatorService.getIntegrations(ProductUsageIntegration.class);
        for (ProductUsageIntegration integration : integrations.getIntegrations()) {
            integration.updateStorageDeviceData(storageDeviceData);
        }

        return storageDeviceData;
    }

    /**
     * Runs the DAO query through gr.readAndReturn; the closure's result comes back untyped and is
     * cast to RecoverySessionInfo here.
     */
    private RecoverySessionInfo constructRecoverySessionInfo() throws Exception {
        return (RecoverySessionInfo) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public RecoverySessionInfo execute() throws Exception {
                RecoverySessionInfo recoverySessionInfo = productUsageDao.collectRecoverySessionInfo();

                return recoverySessionInfo;
            }
        });
    }

    /**
     * Uses the same readAndReturn-and-cast pattern as the recovery session info, here for the
     * administration info.
     */
    private AdministrationInfo constructAdministrationInfo() throws Exception {
        return (AdministrationInfo) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public AdministrationInfo execute() throws Exception {
                AdministrationInfo administrationInfo = productUsageDao.collectAdministrationInfo();

                return administrationInfo;
            }
        });
    }

    /**
     * Integrations fill the object first. After that, the tape device and cartridge counts are set
     * from instance counts and the LPAR fields are set to false, 0 and an empty list. These fields
     * therefore end with these values whatever an integration wrote to them.
     */
    private DiscoveredInventoryData constructDiscoveredInventoryData() throws Exception {
        DiscoveredInventoryData discoveredInventoryData = new DiscoveredInventoryData();

        List<DiscoveredIbmLpar> discoveredIbmLparList = new ArrayList<>();
        DiscoveredIbmLpar discoveredIbmLparObj = new DiscoveredIbmLpar();

        IntegrationHolder<ProductUsageIntegration> integrations = integrationLocatorService.getIntegrations(ProductUsageIntegration.class);
        for (ProductUsageIntegration integration : integrations.getIntegrations()) {
            integration.updateDiscoveredInventoryData(discoveredInventoryData);
        }

        discoveredInventoryData.setNoOfAddedTapeDevices(gr.getInstanceCount(TapeDevice.class))
                .setNoOfAddedTapeCartridges(gr.getInstanceCount(TapeCartridge.class))
                .setIbmLpar(false)
                .setNoOfDiscoveredIbmLpars(0)
                .setDiscoveredIbmLparList(discoveredIbmLparList);
        return discoveredInventoryData;
    }

    /**
     * Detects the host type and, for each NAS type in the switch, records a flag plus model and
     * version read from shell command output via OsUtils.execReadToString. On any other host type
     * nothing is set and the returned NasInfo keeps its defaults.
     */
    private NasInfo constructNasInfo() throws Exception {
        NasInfo nasInfo = new NasInfo();
        OsUtils.LOCAL_HOST_TYPE localHostType = OsUtils.detectLocalHostType();
        switch (localHostType) {
            case WD_NAS:
                nasInfo.setWesternDigital(true);
                String resultModel = OsUtils.execReadToString("cat /etc/system.conf", true);
                String model = null;
                // The dot does not match line breaks, so the group takes the rest of the modelName
                // line. One leading and one trailing double quote are then stripped, so
                // modelName="ABC100" gives ABC100.
                Pattern pattern = Pattern.compile("modelName=(.*)");
                Matcher matcher = pattern.matcher(resultModel);
                if (matcher.find()) {
                    model = matcher.group(1).replaceAll("^\"|\"$", "");
                }
                // Every CR and LF in the version output is removed, not just trailing ones.
                String wdVersion = OsUtils.execReadToString("cat /etc/version", true);
                nasInfo.setWesternDigitalModel(model);
                nasInfo.setWesternDigitalVersion(wdVersion.replace("\n", "").replace("\r", ""));
                break;
            case QNAP_NAS:
                nasInfo.setQnap(true);
                nasInfo.setQnapModel(OsUtils.execReadToString("getsysinfo model", true));
                // The two outputs are joined before line breaks are removed, so "5.1\n" followed
                // by "2000\n" becomes "5.12000".
                String qnapVersion = OsUtils.execReadToString("getcfg system version", true) +
                        OsUtils.execReadToString("getcfg system 'Number'", true);
                nasInfo.setQnapVersion(qnapVersion.replace("\n", "").replace("\r", ""));
                break;
            case SYNOLOGY_NAS:
                nasInfo.setSynology(true);
                // The model is the host name from uname -n with CR and LF removed.
                nasInfo.setSynologyModel(OsUtils.execReadToString("uname -n", true).replace("\n", "").replace("\r", ""));
                String resultVersion = OsUtils.execReadToString("cat /etc/VERSION", true);
                String synologyVersion = null;
                // Reuses the pattern and matcher variables declared in the first case, since all
                // switch cases share one scope. The capture-and-unquote rule is the same as for
                // the model line above, applied to the productversion line.
                pattern = Pattern.compile("productversion=(.*)");
                matcher = pattern.matcher(resultVersion);
                if (matcher.find()) {
                    synologyVersion = matcher.group(1).replaceAll("^\"|\"$", "");
                }
                nasInfo.setSynologyVersion(synologyVersion.replace("\n", "").replace("\r", ""));
                break;
            case ASUSTOR_NAS:
                nasInfo.setAustor(true);
                nasInfo.setAsustorModel(OsUtils.execReadToString("uname -n", true).replace("\n", "").replace("\r", ""));
                String resultAsustorVersion = OsUtils.execReadToString("cat /etc/nas.conf", true);
                String version = null;
                // The capture starts after "Baseversion = ", with exactly one space on each side
                // of the equals sign. Unlike the other branches, the captured value is not
                // unquoted.
                pattern = Pattern.compile("Baseversion = (.*)");
                matcher = pattern.matcher(resultAsustorVersion);
                if (matcher.find()) {
                    version = matcher.group(1);
                }
                nasInfo.setAsustorVersion(version.replace("\n", "").replace("\r", ""));
                break;
            case NETGEAR_NAS:
                nasInfo.setNetgear(true);
                String modelString = OsUtils.execReadToString("cat /proc/readynas/model", true);
                String netgearModel = null;
                // Without MULTILINE, ^ and $ anchor to the whole output, and $ may also match
                // before a final line break. The output must therefore be a single line such as
                // "Ready Unit 12": "Ready", non-digit characters, one space, then digits.
                pattern = Pattern.compile("^Ready\\D* [0-9]*$");
                matcher = pattern.matcher(modelString);
                if (matcher.find()) {
                    // the pattern has no capturing group, so the whole match is the model
                    netgearModel = matcher.group();
                }
                nasInfo.setNetgearModel(netgearModel);
                String versionString = OsUtils.execReadToString("cat /etc/os_version", true);
                // The version is the text between the first "=" and the first ",", so "ver=6.10,x"
                // gives "6.10".
                nasInfo.setNetgearVersion(versionString.substring(versionString.indexOf("=") + 1, versionString.indexOf(",")));
                break;
            case FREENAS:
            // Both host types share one flag and one version field, and the version output is
            // stored as is, line breaks included.
            case TRUENAS:
                nasInfo.setFreeNas(true);
                nasInfo.setFreeNasVersion(OsUtils.execReadToString("cat /etc/version", true));
                break;
        }
        return nasInfo;
    }

    /**
     * Counts jobs by type and lets each integration add hypervisor-specific job statistics. It
     * then adds DAO-based statistics for tape copy, replication from backup, site recovery
     * actions, destinations, enabled options and immutability. Any exception raised inside the try
     * block ends up wrapped in ProductUsageServiceException.
     */
    private JobInfo constructJobInfo() throws Exception {
        val jobInfo = new JobInfo();

        // One-element arrays serve as mutable counters because the iterateAll lambda can only
        // capture effectively final locals.
        int[] noOfBackupJobs = {0};
        int[] noOfReplicationJobs = {0};
        int[] noOfReplicationFromBackupJobs = {0};
        int[] noOfVmsInReplicationFromBackupJobs = {0};
        int[] noOfBackupCopyJobs = {0};
        int[] noOfSiteRecoveryJobs = {0};

        IntegrationHolder<ProductUsageIntegration> integrations = integrationLocatorService.getIntegrations(ProductUsageIntegration.class);
        try {
            // Holds the first ProductUsageServiceException raised by an integration. Once it is
            // set, later jobs are still counted by type but no longer passed to integrations, and
            // it is rethrown after the iteration.
            Exception[] exception = new Exception[1];

            // Holds a per-hypervisor context that is threaded through updateJobInfo calls. The
            // first job of a hypervisor type receives null, and each later job receives whatever
            // the previous call returned for that type.
            Map<CommonConstants.HvType, ProductUsageContext> contexts = new HashMap<>();

            // Collects the keys of integrations that support replication from backup, computed
            // once before the jobs are iterated.
            val supportReplicationFromBackup = integrations.getIntegrationKeys()
                    .stream()
                    .filter(it -> integrations.get(it).supportsReplicationFromBackup())
                    .collect(Collectors.toSet());

            // Visits every Job. The switch updates the type counters, and job types it does not
            // list go straight on to the integration step.
            gr.iterateAll(Job.class, (item) -> {
                switch (item.getType()) {
                    case BACKUP:
                        noOfBackupJobs[0]++;
                        break;
                    case REPLICATION:
                        noOfReplicationJobs[0]++;
                        if (item.getFromBackup()) {
                            List<JobObject> jobObjects;
                            // collectJobObjectsByJob throws checked exceptions, which the lambda
                            // cannot rethrow, so they are wrapped in a RuntimeException. That
                            // exception bypasses the exception[0] mechanism, which only catches
                            // ProductUsageServiceException.
                            try {
                                jobObjects = jobService.collectJobObjectsByJob(item);
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                            noOfReplicationFromBackupJobs[0]++;
                            // Counts job objects that have a source VID, but only when the job's
                            // own hypervisor type is in supportReplicationFromBackup. For example,
                            // a job with 3 objects, 2 of them with a VID, adds 2 for a supported
                            // type and 0 otherwise. The job itself is counted in
                            // noOfReplicationFromBackupJobs either way.
                            long vmsInJobCount = jobObjects.stream().filter(jo -> jo.getSourceVid() != null && supportReplicationFromBackup.contains(item.getHvType())).count();
                            noOfVmsInReplicationFromBackupJobs[0] += (int) vmsInJobCount;
                        }
                        break;
                    case SITE_RECOVERY:
                        // counted without a hypervisor-specific integration
                        item.setHvType(CommonConstants.HvType.NONE);
                        noOfSiteRecoveryJobs[0]++;
                        break;
                    case BACKUP_COPY:
                        // Like site recovery jobs, backup copy jobs are handed to the integration
                        // registered under HvType.NONE, if one exists, instead of one for their
                        // own hypervisor.
                        item.setHvType(CommonConstants.HvType.NONE);
                        noOfBackupCopyJobs[0]++;
                        break;
                }
                // if there was an exception on a previous job iteration, no more calculation
                if (exception[0] == null) {
                    CommonConstants.HvType hvType = item.getHvType();

                    // Jobs whose hypervisor type has no integration are still counted by type
                    // above but add no integration statistics.
                    if (integrations.exists(hvType)) {
                        try {
                            ProductUsageContext updatedContext = integrations
                                    .get(hvType)
                                    .updateJobInfo(jobInfo, item, contexts.get(hvType));
                            contexts.put(hvType, updatedContext);
                        } catch (ProductUsageServiceException e) {
                            // The error is logged at once and stored rather than thrown, because
                            // the checked exception from updateJobInfo cannot leave the lambda.
                            alerter.error(e);
                            exception[0] = e;
                        }
                    }

                }
            });
            if (exception[0] != null) {
                throw exception[0];
            }
            // Runs only after every job has gone through the integrations, so it acts on job info
            // already updated by all of them.
            for (ProductUsageIntegration integration : integrations.getIntegrations()) {
                integration.setDefaultStatisticInfo(jobInfo);
            }

            // Built once here and looked up twice below, for FAILOVER and FAILBACK.
            val jobTypeAndHvTypeToAction = mapActionTypeAndHvTypeToAction();

            // Each statistic getter in this chain runs its own DAO query as the chain is
            // evaluated, and a failure in any of them aborts the whole job info.
            jobInfo.setNoOfBackupJobs(noOfBackupJobs[0])
                    .setNoOfReplicationJobs(noOfReplicationJobs[0])
                    .setNoOfSiteRecoveryJobs(noOfSiteRecoveryJobs[0])
                    .setNoOfBackupCopyJobs(noOfBackupCopyJobs[0])
                    .setBackupCopyToTapeJobStatisticInfo(getBackupCopyToTapeJobStatisticInfo())
                    .setBackupCopyToTapeRecoveryJobStatisticInfo(getBackupCopyToTapeRecoveryJobStatisticInfo())
                    .setNoOfReplicationFromBackupJobs(noOfReplicationFromBackupJobs[0])
                    .setNoOfVmsInReplicationFromBackupJobs(noOfVmsInReplicationFromBackupJobs[0])
                    .setReplicationFromBackupJobStatisticInfo(getReplicationFromBackupJobStatisticInfo())
                    .setFailoverActionStatisticInfo(getByJobTypeAndHvType(jobTypeAndHvTypeToAction, FAILOVER))
                    .setFailbackActionStatisticInfo(getByJobTypeAndHvType(jobTypeAndHvTypeToAction, FAILBACK))
                    .setJobToDestinationInfo(getJobToDestinationInfo())
                    .setJobWithEnabledOptionInfo(getJobWithEnabledOptionInfo())
                    .setNoOfBackupObjectsWithImmutableRps(getNumberBackupObjectsWithImmutability());
        } catch (Exception e) {
            throw new ProductUsageServiceException(e);
        }

        return jobInfo;
    }

    /**
     * Every integration in turn fills the same TenantInventoryData, following the same pattern as
     * the other inventory collectors.
     */
    private TenantInventoryData constructTenantInventoryData() throws Exception {
        val tenantInventoryData = new TenantInventoryData();
        boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
        IntegrationHolder<ProductUsageIntegration> integrations = integrationLocatorService.getIntegrations(ProductUsageIntegration.class);
        for (ProductUsageIntegration integration : integrations.getIntegrations()) {
            integration.updateTenantInventoryData(tenantInventoryData);
        }

        return tenantInventoryData;
    }

    /**
     * Summarizes each repository. Members of a federated repository are skipped, federated
     * repositories go to the second list with their member count, and all others go to the first
     * list. For each kept repository, the recovery point and encrypted recovery point counts are
     * summed over its backup objects.
     */
    private Pair<List<RepositoryInfo>, List<FederatedRepositoryInfo>> getUsageRepositoryInfo() throws Exception {

        List<RepositoryInfo> repositoryInfoList = new ArrayList<>();
        List<FederatedRepositoryInfo> federatedRepositoryInfoList = new ArrayList<>();
        List<BackupRepository> backupRepositoryList = backupService.getAllRepositories();
        for (BackupRepository backupRepository : backupRepositoryList) {
            if (backupRepository.isFederatedRepositoryMember()) {
                continue;
            }
            int noOfSavepoint = 0;
            int noOfEncryptedSavepoint = 0;
            // Makes two service calls per backup object, so the cost of this loop grows with the
            // number of backup objects in the repository.
            for (BackupObject backupObject : backupObjectService.getByRepository(backupRepository)) {
                noOfSavepoint += backupObjectService.getSavepointCount(backupObject).intValue();
                noOfEncryptedSavepoint += savepointEncryptionOptionsService.checkEncryptedSavepointsState(backupObject.getId()).getEncryptedCount();
            }
            // Converts bytes to GiB by three divisions by 1024 as doubles, so 1610612736 bytes
            // give 1.5, then passes the result to CommonUtils.roundDecimal with 1. Total space is
            // the sum of used and free after that step, so 1.5 free and 2.0 used give 3.5.
            double freeSpace = CommonUtils.roundDecimal(backupRepository.getFreeSpace() / 1024.0 / 1024.0 / 1024.0, 1);
            double usedSpace = CommonUtils.roundDecimal(backupRepository.getConsumedSpace() / 1024.0 / 1024.0 / 1024.0, 1);
            // Federated entries carry no encrypted count, deduplication, encryption, vendor or
            // storage type; only the plain entries set these.
            if (backupRepository.isFederatedRepository()) {
                int noOfMembers = backupService.getAllFederatedRepositoryMember(backupRepository).size();
                var federatedRepositoryInfo = new FederatedRepositoryInfo()
                        .setRepositoryType(backupRepository.getLocationName())
                        .setRepositoryFreeSpace(freeSpace)
                        .setRepositorySpace(usedSpace + freeSpace)
                        .setRepositoryUsedSpace(usedSpace)
                        .setNoOfBackups(backupRepository.getStats().getBackupCount().intValue())
                        .setNoOfRecoveryPoints(noOfSavepoint)
                        .setNoOfMembers(noOfMembers);
                federatedRepositoryInfoList.add(federatedRepositoryInfo);
            } else {
                var repositoryInfo = new RepositoryInfo()
                        .setRepositoryType(backupRepository.getLocationName())
                        .setRepositoryFreeSpace(freeSpace)
                        .setRepositorySpace(usedSpace + freeSpace)
                        .setRepositoryUsedSpace(usedSpace)
                        .setNoOfBackups(backupRepository.getStats().getBackupCount().intValue())
                        .setNoOfRecoveryPoints(noOfSavepoint)
                        .setNoOfEncryptedRecoveryPoints(noOfEncryptedSavepoint)
                        .setDeduplication(backupRepository.getDeduplication())
                        .setEncryption(backupRepository.getEncryption())
                        .setRepositoryVendor(getRepositoryVendorByType(backupRepository.getType()))
                        .setRepositoryDataStorageType(backupRepository.getDataStorageType().name());
                repositoryInfoList.add(repositoryInfo);
            }

        }

        // The plain list comes first and the federated list second; createProductUsageMetadata
        // reads them with getOne and getTwo.
        return new ImmutablePair<>(repositoryInfoList, federatedRepositoryInfoList);
    }

    /**
     * Maps each of the six repository types in the switch to a vendor label and returns null for
     * every other type.
     */
    private String getRepositoryVendorByType(BackupRepository.TYPE type) {
        switch (type) {
            case AMAZON_S3:
                return "Amazon S3";
            case AZURE_BLOB:
                return "Microsoft Azure";
            case WASABI:
                return "Wasabi";
            case BACKBLAZE:
                return "Backblaze";
            case AMAZON_EBS:
                return "Amazon EC2";
            case S3_COMPATIBLE:
                return "Generic S3-compatible Storage";
        }
        return null;
    }


    /**
     * Copies all transporters into a list. createProductUsageMetadata uses only its size, and only
     * on the master tenant in multitenancy mode.
     */
    private List<TransporterHost> getAssignedTransporters() throws Exception {
        Collection<TransporterHost> transporterHostList = transporterService.getAllTransporters();
        return new ArrayList<>(transporterHostList);
    }

    private int getAssignedDirectConnectTransportersCount() throws Exception {
        return transporterService.getDirectConnectTransportersCount();
    }


    /**
     * Writes the ZIP to a new file in the temp folder. On success the entry is closed, finish
     * writes the remaining archive data, and the stream is closed. On any Throwable the stream is
     * finished and closed if it was opened, the partial file is deleted, and null is returned; the
     * failure is not rethrown from here.
     */
    private File writeProductUsageBundle(ProductUsageBundleMetadata metadata) throws IOException {
        File cbFile = null;
        ZipOutputStream zos = null;
        try {
            cbFile = createOutputFile();
            // A buffer sits between the zip stream and the file stream, and closing the zip stream
            // closes both.
            zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(cbFile.toPath())));

            addMetadataToBundle(metadata, zos);

            // Ends the single JSON entry opened in addMetadataToBundle before finish writes the
            // rest of the archive.
            zos.closeEntry();
            zos.finish();
            zos.close();
        } catch (Throwable t) {
            if (zos != null) {
                zos.finish();
                zos.close();
            }
            FileUtils.deleteQuietly(cbFile);
            cbFile = null;
        }
        return cbFile;
    }

    /**
     * Opens the one entry named ProductUsageBundleMetadata.TARGET_FILE and streams the metadata
     * into it as JSON through the shared Gson instance. The writer is flushed rather than closed,
     * leaving the entry and the zip stream for the caller to close.
     */
    private void addMetadataToBundle(ProductUsageBundleMetadata metadata, ZipOutputStream zos) throws IOException {
        zos.putNextEntry(new ZipEntry(ProductUsageBundleMetadata.TARGET_FILE));
        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        SerializationUtils.getSharedGsonInstance().toJson(metadata, ProductUsageBundleMetadata.class, writer);
        writer.flush();
    }

    /**
     * Builds the name from a localized template filled with a formatted current timestamp and a
     * random UUID, so two bundles created at the same timestamp still get distinct names. ".zip"
     * is appended before renderFilename, which receives "-" as its second argument. The path
     * points into the "temp" storage folder, and the writer creates the file afterwards.
     */
    private File createOutputFile() throws StorageFolderServiceException {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        String fileName = Lang.get("services.productusage.bundle.default.fname", RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat4()), UUID.randomUUID().toString());
        fileName = RenderingUtils.renderFilename(fileName + ".zip", "-");
        return new File(storageFolderService.getFolder("temp"), fileName);
    }

    /**
     * Reads the replication-from-backup statistics and attaches their successful and failed run
     * lists, all within one readAndReturn call.
     */
    private JobStatisticInfo getReplicationFromBackupJobStatisticInfo() throws Exception {
        return (JobStatisticInfo) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public JobStatisticInfo execute() throws Exception {
                JobStatisticInfo replicationFromBackup;
                replicationFromBackup = productUsageDao.collectReplicationFromBackupJobStatisticInfo();
                replicationFromBackup.setSuccessfulJobRuns(productUsageDao.collectSuccessfulReplicationFromBackupJobRunInfo())
                        .setFailedJobRuns(productUsageDao.collectFailedReplicationFromBackupJobRunInfo());
                return replicationFromBackup;
            }
        });
    }

    /**
     * Builds a map from each statistic's generateKey() to that statistic, filled in with its
     * action count and with the summaries and runs that share its key. Summaries and runs are
     * grouped by their own generateKey(), so they attach only where the key strings are equal.
     */
    private Map<String, SiteRecoveryActionStatisticInfo> mapActionTypeAndHvTypeToAction() throws Exception {
        return (Map<String, SiteRecoveryActionStatisticInfo>) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public Map<String, SiteRecoveryActionStatisticInfo> execute() throws Exception {
                List<SiteRecoveryActionStatisticInfo> actionStatisticInfos = productUsageDao.collectActionStatisticInfos();
                Map<String, Integer> noOfActionsByType = productUsageDao.collectNoOfActionsByType();
                Map<String, List<SiteRecoveryActionSummaryInfo>> jobTypeAndHvTypeToActionSummaries =
                        productUsageDao.collectSiteRecoveryActionSummaryInfos().stream().collect(Collectors.groupingBy(SiteRecoveryActionSummaryInfo::generateKey));
                Map<String, List<SuccessfulJobRunInfo>> jobTypeAndHvTypeToSuccessfulActionRuns =
                        productUsageDao.collectSuccessfulSrActionRunInfo().stream().collect(Collectors.groupingBy(SuccessfulJobRunInfo::generateKey));
                Map<String, List<FailedJobRunInfo>> jobTypeAndHvTypeToFailedActionRuns =
                        productUsageDao.collectFailedSrActionRunInfo().stream().collect(Collectors.groupingBy(FailedJobRunInfo::generateKey));

                // Statistics with an empty job type are dropped. The action count is looked up by
                // job type with default 0, and the three lists stay null when no group has the
                // key. On duplicate keys, toMap keeps the first statistic.
                return CollectionUtils.emptyIfNull(actionStatisticInfos)
                        .stream()
                        .filter(a -> !StringUtils.isEmpty(a.getJobType()))
                        .map(a -> a
                                .setNoOfActions(noOfActionsByType.getOrDefault(a.getJobType(), 0))
                                .setActionSummaries(jobTypeAndHvTypeToActionSummaries.get(a.generateKey()))
                                .setSuccessfulActionRuns(jobTypeAndHvTypeToSuccessfulActionRuns.get(a.generateKey()))
                                .setFailedActionRuns(jobTypeAndHvTypeToFailedActionRuns.get(a.generateKey()))
                        )
                        .collect(Collectors.toMap(SiteRecoveryActionStatisticInfo::generateKey, a -> a, (a1, a2) -> a1));
            }
        });
    }

    /**
     * Picks the statistic for a site recovery type under hypervisor type NONE. The key is the type
     * string followed by HvType.NONE.name(), so "FAILOVER" gives "FAILOVERNONE" and matches only
     * an entry whose generateKey() produced that exact string. A null map or a missing key yields
     * a new, empty SiteRecoveryActionStatisticInfo.
     */
    private SiteRecoveryActionStatisticInfo getByJobTypeAndHvType(Map<String, SiteRecoveryActionStatisticInfo> map, String siteRecoveryType) {
        if (map == null) {
            return new SiteRecoveryActionStatisticInfo();
        }
        return map.getOrDefault(siteRecoveryType + CommonConstants.HvType.NONE.name(), new SiteRecoveryActionStatisticInfo());
    }

    /**
     * Collects destinations only for BACKUP and BACKUP_COPY jobs.
     */
    private JobToDestinationInfo getJobToDestinationInfo() throws Exception {
        return (JobToDestinationInfo) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public JobToDestinationInfo execute() {
                List<Job.TYPE> jobTypes = Arrays.asList(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY);
                return productUsageDao.collectJobToDestinationInfo(jobTypes);
            }
        });
    }

    /**
     * Returns the DAO result unchanged, read through readAndReturn.
     */
    private JobWithEnabledOptionInfo getJobWithEnabledOptionInfo() throws Exception {
        return (JobWithEnabledOptionInfo) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public JobWithEnabledOptionInfo execute() {
                return productUsageDao.collectJobWithEnabledOptionInfo();
            }
        });
    }

    /**
     * The generic execute returns the count boxed as an Integer, and the cast to int unboxes it.
     */
    private int getNumberBackupObjectsWithImmutability() throws Exception {
        return (int) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) Integer.valueOf(productUsageDao.countBackupObjectsWithImmutableRps());
            }
        });
    }

    /**
     * Reads the tape copy statistics and attaches their successful and failed run lists, all
     * inside one readAndReturn call.
     */
    private JobStatisticInfo getBackupCopyToTapeJobStatisticInfo() throws Exception {
        return (JobStatisticInfo) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public JobStatisticInfo execute() throws Exception {
                JobStatisticInfo backupCopyToTape = productUsageDao.collectBackupCopyToTapeJobStatisticInfo();
                backupCopyToTape.setSuccessfulJobRuns(productUsageDao.collectSuccessfulBackupCopyToTapeJobRunInfo());
                backupCopyToTape.setFailedJobRuns(productUsageDao.collectFailedBackupCopyToTapeJobRunInfo());
                return backupCopyToTape;
            }
        });
    }

    /**
     * Has the same shape as the tape copy statistics, but draws on the recovery-side DAO queries.
     */
    private JobStatisticInfo getBackupCopyToTapeRecoveryJobStatisticInfo() throws Exception {
        return (JobStatisticInfo) gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public JobStatisticInfo execute() throws Exception {
                JobStatisticInfo backupCopyToTape = productUsageDao.collectBackupCopyToTapeRecoveryJobStatisticInfo();
                backupCopyToTape.setSuccessfulJobRuns(productUsageDao.collectSuccessfulBackupCopyToTapeRecoveryJobRunInfo());
                backupCopyToTape.setFailedJobRuns(productUsageDao.collectFailedBackupCopyToTapeRecoveryJobRunInfo());
                return backupCopyToTape;
            }
        });
    }

}
