/*
 * Builds a support bundle for registration by gathering local host, operating system, hardware,
 * user, product version, license, job allocation and inventory data into one CrmBundleMetadata
 * object. It then serializes that object as JSON into a single zip entry inside a file in the temp
 * storage folder, logs the result and returns the file. Control runs from run to
 * createCrmMetadata, which calls the collectors for job allocation, hypervisor hosts and backup
 * repositories, and then to writeCrmBundle, which uses createOutputFile and addMetadataToBundle.
 * The only shared state is the injected services; every counter map is local to a single call.
 * Failures from any step reach the caller of run as RegistrationServiceException.
 */
package com.company.product.services.registration.core.operations;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.model.ProductLicense;
import com.company.product.api.support.crmBundle.CrmBundleConstants;
import com.company.product.api.support.crmBundle.CrmBundleMetadata;
import com.company.product.api.support.crmBundle.DiscoveredBackupRepositoryInfo;
import com.company.product.api.support.crmBundle.DiscoveredHostInfo;
import com.company.product.api.support.crmBundle.HardwareInfo;
import com.company.product.api.support.crmBundle.InventoryInfo;
import com.company.product.api.support.crmBundle.JobAllocationInfo;
import com.company.product.api.support.crmBundle.LicenseInfo;
import com.company.product.api.support.crmBundle.LocalHostInfo;
import com.company.product.api.support.crmBundle.OsInfo;
import com.company.product.api.support.crmBundle.ProductDeploymentInfo;
import com.company.product.api.support.crmBundle.UserInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.CollectSupportInformationForBackupRepositoriesResponse;
import com.company.product.services.backup.core.dto.BackupRepositoryInfo;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.CollectSupportInformationForHypervisorHostsResponse;
import com.company.product.services.hypervisor.core.dto.HostInfo;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.call.JobObjectSourceInfoResponse;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobHostInfo;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.licensing.core.integration.LicensingIntegration;
import com.company.product.services.licensing.license.LicenseService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.registration.core.RegistrationServiceException;
import com.company.product.services.registration.core.call.CreateCrmBundleRequest;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.OsUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.stream.JsonWriter;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Operation that creates CRM bundle
 */
@Component
public class CreateCrmBundleOperation {

    /**
     * Supplies the license type, purpose and vendor written into LicenseInfo.
     */
    @Autowired
    private LicensingService licensingService;

    /**
     * Supplies the active product license, whose UUID, owner name and properties map fill
     * LicenseInfo; it may be absent.
     */
    @Autowired
    private LicenseService licenseService;

    /**
     * Reports the discovered hypervisor hosts, grouped by hypervisor type, for the inventory
     * section.
     */
    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Reports backup repository capacity, free space and type for the inventory section.
     */
    @Autowired
    private BackupService backupService;

    /**
     * Source of the replication, backup and real-time replication jobs whose sources are counted
     * for job allocation.
     */
    @Autowired
    private JobService jobService;

    /**
     * Provides the local EC2 instance id, used only as a presence flag, and the product
     * installation UUID.
     */
    @Autowired
    private ConfigurationInfoService configurationInfoService;


    /**
     * Resolves the temp folder in which the bundle file is created.
     */
    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Looks up the LicensingIntegration for each hypervisor type, which resolves a job's source
     * hosts and items.
     */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Logs a message carrying the bundle path, its UUID and the seconds taken.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    //format version of the bundle content, written into the metadata
    private static final int BUNDLE_FORMAT_VERSION = 1;

    /**
     * Runs the operation
     *
     * @return the created bundle file
     * @throws RegistrationServiceException if the bundle could not be created
     */
    public File run(CreateCrmBundleRequest request) throws RegistrationServiceException {
        // Catching Throwable, not just Exception, means errors as well as checked and runtime
        // exceptions reach the caller only as RegistrationServiceException.
        try {
            // Start time for the duration reported in the log message.
            DateTime started = DateTime.now();

            //create final metadata and final file
            CrmBundleMetadata metadata = createCrmMetadata(request.getUser(), request.getTransferType(), request.getOrderType());
            // The metadata is fully collected before the file exists, so a collection failure
            // never leaves a file behind.
            File cbFile = writeCrmBundle(metadata);

            // Seconds.secondsBetween counts whole seconds only, so a run of 2.9 s is logged as 2.
            alerter.l7info(
                    "services.registration.crm.bundle.generated",
                    new Object[] {
                            cbFile.getAbsolutePath(),
                            metadata.getUuid(),
                            Seconds.secondsBetween(started, DateTime.now()).getSeconds()
                    }
            );

            return cbFile;
        } catch (Throwable t) {
            throw new RegistrationServiceException(t);
        }
    }

    /**
     * Writes the bundle to output
     *
     * @param metadata Metadata
     * @return the bundle file, or null if writing failed
     * @throws IOException
     */
    private File writeCrmBundle(CrmBundleMetadata metadata) throws IOException {
        // Both start as null so the catch block can tell how far setup got: zos stays null when
        // the file path or the stream could not be created.
        File cbFile = null;
        ZipOutputStream zos = null;

        try {
            cbFile = createOutputFile();

            // Files.newOutputStream with no options creates the file or truncates an existing one;
            // buffering groups the many small writes from the JSON writer.
            zos = new ZipOutputStream(new BufferedOutputStream(Files.newOutputStream(cbFile.toPath())));

            //add metadata
            addMetadataToBundle(metadata, zos);

            // closeEntry ends metadata.txt, finish writes the zip central directory, and close
            // flushes the buffer and releases the file handle; without finish and close the
            // archive would be unreadable.
            zos.closeEntry();
            zos.finish();
            zos.close();
        } catch (Throwable t) {
            // Only a stream that was opened is finished and closed here; an IOException from these
            // calls leaves the method instead of the null return.
            if (zos != null) {
                zos.finish();
                zos.close();
            }

            // deleteQuietly accepts a null file and ignores delete failures, so a partly written
            // zip is removed whenever possible.
            FileUtils.deleteQuietly(cbFile);

            // A null return reports failure; the caught throwable itself is not rethrown.
            cbFile = null;
        }

        return cbFile;
    }

    /**
     * Creates the metadata for CRM bundle
     */
    private CrmBundleMetadata createCrmMetadata(User user, CrmBundleConstants.TRANSFER_TYPE transferType, CrmBundleConstants.ORDER_TYPE orderType) throws RegistrationServiceException {
        try {
            // Each bundle gets a fresh random UUID, which also appears in the log message, and the
            // constant format version.
            CrmBundleMetadata metadata = new CrmBundleMetadata()
                .setUuid(UUID.randomUUID().toString())
                .setVersion(BUNDLE_FORMAT_VERSION)
                .setOrderType(orderType)
                .setTransferType(transferType);
            // The cast to the com.sun.management interface gives access to
            // getTotalPhysicalMemorySize, which the standard java.lang.management interface does
            // not declare.
            OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            String localHostType = OsUtils.detectLocalHostType().toString();

            /*
             * 1) LocalHostInfo
             */
            OsInfo osInfo = new OsInfo()
                .setName(OsUtils.getOsName())
                .setArch(os.getArch())
                .setVersion(os.getVersion());

            LocalHostInfo localHostInfo = new LocalHostInfo();
            metadata.setLocalHostInfo(localHostInfo);

            // Only the presence of an instance id is recorded; a null id means the host is not
            // flagged as EC2.
            boolean isAwsEc2Flag = configurationInfoService.getLocalEc2InstanceId() != null;

            localHostInfo
                .setHostType(localHostType)
                .setOsInfo(osInfo)
                .setAwsEc2Instance(isAwsEc2Flag);

            /*
             * 2) UserInfo
             */
            UserInfo userInfo = new UserInfo(user.getFullName(),user.getEmail());
            metadata.setUserInfo(userInfo);

            /*
             * 3) ProductDeploymentInfo
             */
            ProductDeploymentInfo productDeploymentInfo = new ProductDeploymentInfo();

            ProductVersion productVersion = VersionService.getProductVersion();
            // The description is the localized text for this key, filled with the product name and
            // version.
            String description =  Lang.get("services.registration.crm.bundle.description", new Object[] {
               productVersion.getProductName(),
               productVersion.getVersion()
            });
            metadata
                .setProductDeploymentInfo(productDeploymentInfo)
                .setDescription(description);

            productDeploymentInfo
                .setVersion(productVersion.getVersion())
                .setBuild(productVersion.getBuild());

            // The installation UUID and multitenancy mode identify this deployment in the bundle.
            String deploymentUuid = configurationInfoService.getProductInstallationUuid();
            productDeploymentInfo.setDeploymentUuid(deploymentUuid);
            boolean isMtEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
            productDeploymentInfo.setMultitenancyEnabled(isMtEnabled);

            LicenseInfo licenseInfo = new LicenseInfo();
            productDeploymentInfo.setLicenseInfo(licenseInfo);

            LicenseInfoResponse licenseInfoResponse = licensingService.getLicenseInfo();
            // With no active license the properties map is empty, so every count below becomes its
            // default of 0 and the UUID and owner name stay null.
            ProductLicense activeLicense = licenseService.getActiveProductLicense();
            Map<String, String> properties = activeLicense != null ?
                    activeLicense.getProperties() :
                    Collections.<String, String>emptyMap();

            // NumberUtils returns the default for a missing or unparsable value: "25" gives 25, an
            // absent key gives 0 and "n/a" gives 0. Total NAS size is parsed as a long, every
            // other count as an int.
            licenseInfo
                .setType(licenseInfoResponse.getType())
                .setPurpose(licenseInfoResponse.getPurpose())
                .setVendor(licenseInfoResponse.getVendor())
                .setUuid(activeLicense != null ? activeLicense.getUuid() : null)
                .setOwnerName(activeLicense != null ? activeLicense.getOwnerName() : null)
                .setEc2InstanceCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.EC2_INSTANCE_COUNT.toString()), 0))
                .setPhysicalServerCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.PHYSICAL_SERVER_COUNT.toString()), 0))
                .setOffice365UserCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.OFFICE365_USER_COUNT.toString()), 0))
                .setVmCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.VM_COUNT.toString()), 0))
                .setSocketCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT.toString()), 0))
                .setSocketCountForRtr(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_RTR.toString()), 0))
                .setVmCountForRtr(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.VM_COUNT_FOR_RTR.toString()), 0))
                .setOracleDatabaseCount(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.ORACLE_DATABASE_COUNT.toString()), 0))
                .setTotalNasSize(NumberUtils.toLong(properties.get(LicensingConstants.PROPERTY.TOTAL_NAS_SIZE.toString()), 0L))
                .setVmCountForMonitoring(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.VM_COUNT_FOR_MONITORING.toString()), 0))
                .setSocketCountForMonitoring(NumberUtils.toInt(properties.get(LicensingConstants.PROPERTY.SOCKET_COUNT_FOR_MONITORING.toString()), 0));

            // Any exception from job or integration lookup propagates and is wrapped by the catch
            // at the end of this method.
            Map<CrmBundleConstants.HV_TYPE, JobAllocationInfo> jobAllocationInfoMap = collectJobAllocationInfo();
            productDeploymentInfo.setJobAllocationInfoMap(jobAllocationInfoMap);

            HardwareInfo hardwareInfo = new HardwareInfo();
            localHostInfo.setHardwareInfo(hardwareInfo);

            // CPU count is the number of processors available to the JVM, and memory is the total
            // physical size in bytes as reported by the MXBean.
            hardwareInfo
                .setCpuCount(os.getAvailableProcessors())
                .setPhysicalMemorySize(os.getTotalPhysicalMemorySize());

            InventoryInfo inventoryInfo = new InventoryInfo();
            productDeploymentInfo.setInventoryInfo(inventoryInfo);

            // Keyed by hypervisor type; a type appears whenever the discovery response lists it,
            // even with no hosts.
            Map<CrmBundleConstants.HV_TYPE, List<DiscoveredHostInfo>> hostInfoMap = collectHostInventoryInfo();
            inventoryInfo.setHostInfoMap(hostInfoMap);

            // A failure from the backup service leaves this method as a BackupServiceException and
            // is wrapped below.
            List<DiscoveredBackupRepositoryInfo> backupRepositoryInfoList = collectBackupRepositoryInventoryInfo();
            inventoryInfo.setBackupRepositoryInfoList(backupRepositoryInfoList);

            return metadata;
        } catch (Exception e) {
            // Wrapping here means run receives a RegistrationServiceException whose cause is the
            // original exception.
            throw new RegistrationServiceException(e);
        }
    }

    /**
     * Collects backup repositories info
     */
    private List<DiscoveredBackupRepositoryInfo> collectBackupRepositoryInventoryInfo() throws BackupServiceException {
        // Each repository reported by the backup service becomes one entry, in the order the
        // response lists them.
        CollectSupportInformationForBackupRepositoriesResponse repositoriesResponse = backupService.collectSupportInformationForBackupRepositories();

        List<DiscoveredBackupRepositoryInfo> backupRepositoryInfoList = new ArrayList<>();
        for (BackupRepositoryInfo backupRepositoryInfo : repositoriesResponse.getRepositoryInfoList()) {
            // getType is stored as the location and getDataStorageType as the type; String.valueOf
            // turns a null value into the text "null".
            DiscoveredBackupRepositoryInfo discoveredBackupRepositoryInfo = new DiscoveredBackupRepositoryInfo()
                .setCapacity(backupRepositoryInfo.getCapacity())
                .setFree(backupRepositoryInfo.getFree())
                .setLocation(String.valueOf(backupRepositoryInfo.getType()))
                .setType(String.valueOf(backupRepositoryInfo.getDataStorageType()));

            backupRepositoryInfoList.add(discoveredBackupRepositoryInfo);
        }

        return backupRepositoryInfoList;
    }

    /**
     * Collects hypervisor hosts info
     */
    private Map<CrmBundleConstants.HV_TYPE, List<DiscoveredHostInfo>> collectHostInventoryInfo() {
        CollectSupportInformationForHypervisorHostsResponse hypervisorInfoResponse = hypervisorDiscoveryService.collectSupportInformationForHypervisorHosts();

        // Hypervisor types are converted from the service enum to the bundle enum through
        // DtoHelperService.
        Map<CrmBundleConstants.HV_TYPE, List<DiscoveredHostInfo>> hostInfoMap = new HashMap<>();
        for (CommonConstants.HvType hvType : hypervisorInfoResponse.getHostInfo().keySet()) {
            ArrayList<DiscoveredHostInfo> hostInfoList = new ArrayList<>();

            // The list goes into the map before it is filled, so the hosts added below are reached
            // through the map entry.
            hostInfoMap.put(DtoHelperService.convertTo(CrmBundleConstants.HV_TYPE.class, hvType), hostInfoList);

            for (HostInfo hostInfo : hypervisorInfoResponse.getHostInfo().get(hvType)) {
                DiscoveredHostInfo discoveredHostInfo = new DiscoveredHostInfo()
                    .setHwVersion(hostInfo.getHwVersion())
                    .setSocketCount(hostInfo.getSocketCount())
                    .setVmCount(hostInfo.getVmCount())
                    .setSocketCountForRtr(hostInfo.getSocketCountForRtr())
                    .setVmCountForRtr(hostInfo.getVmCountForRtr())
                    .setVmTemplateCount(hostInfo.getVmTemplateCount());

                hostInfoList.add(discoveredHostInfo);
            }
        }

        return hostInfoMap;
    }

    /**
     * Collects allocation info of replication, backup and real-time replication jobs
     *
     * @throws Exception
     */
    public Map<CrmBundleConstants.HV_TYPE, JobAllocationInfo> collectJobAllocationInfo() throws Exception {
        // For each hypervisor type the maps hold the distinct VM UUIDs, the host UUIDs already
        // counted and a one-element socket total, with a separate set of three maps for real-time
        // replication.
        Map<CrmBundleConstants.HV_TYPE, JobAllocationInfo> jobAllocationInfoMap = new HashMap<>();

        Map<CrmBundleConstants.HV_TYPE, Set<String>> vmCountedMap = new HashMap<>();
        Map<CrmBundleConstants.HV_TYPE, Set<String>> hostCountedMap = new HashMap<>();
        Map<CrmBundleConstants.HV_TYPE, int[]> socketCountedMap = new HashMap<>();


        Map<CrmBundleConstants.HV_TYPE, Set<String>> realtimeReplicationVmCountedMap = new HashMap<>();
        Map<CrmBundleConstants.HV_TYPE, Set<String>> realtimeReplicationHostCountedMap = new HashMap<>();
        Map<CrmBundleConstants.HV_TYPE, int[]> realtimeReplicationSocketCountedMap = new HashMap<>();

        // A single query fetches all three job types, which are then routed to their counters by
        // type.
        List<Job> jobs = jobService.getJobWithType(Job.TYPE.REPLICATION, Job.TYPE.BACKUP, Job.TYPE.REAL_TIME_REPLICATION);
        for (Job job : jobs) {
            // Replication and backup jobs share counters, so a VM or host protected by both kinds
            // of job is counted once per hypervisor type.
            if (job.getType() == Job.TYPE.REPLICATION || job.getType() == Job.TYPE.BACKUP) {
                collectAllocationInfo(job, vmCountedMap, hostCountedMap, socketCountedMap);
            } else if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION) {
                collectAllocationInfo(job, realtimeReplicationVmCountedMap, realtimeReplicationHostCountedMap, realtimeReplicationSocketCountedMap);
            }
        }

        // socketCountedMap always has the same keys as vmCountedMap, because collectAllocationInfo
        // creates all three entries for a type together, so the array lookup never returns null
        // here.
        for (CrmBundleConstants.HV_TYPE hvType : vmCountedMap.keySet()) {
            JobAllocationInfo jobAllocationInfo = new JobAllocationInfo()
                .setAllocatedSocketCount(socketCountedMap.get(hvType)[0])
                .setAllocatedVmCount(vmCountedMap.get(hvType).size());

            jobAllocationInfoMap.put(hvType, jobAllocationInfo);
        }

        // Real-time counts are merged into the entry for the same hypervisor type when one exists;
        // a type with only real-time jobs gets a new entry on which only the real-time fields are
        // set.
        for (CrmBundleConstants.HV_TYPE hvType : realtimeReplicationVmCountedMap.keySet()) {
            JobAllocationInfo jobAllocationInfo;
            if (jobAllocationInfoMap.containsKey(hvType)) {
                jobAllocationInfo = jobAllocationInfoMap.get(hvType);
            } else {
                jobAllocationInfo = new JobAllocationInfo();
                jobAllocationInfoMap.put(hvType, jobAllocationInfo);
            }

            jobAllocationInfo
                .setAllocatedRealtimeReplicationSocketCount(realtimeReplicationSocketCountedMap.get(hvType)[0])
                .setAllocatedRealtimeReplicationVmCount(realtimeReplicationVmCountedMap.get(hvType).size());
        }

        return jobAllocationInfoMap;
    }

    /**
     * Collects info about allocated licensing units
     *
     * @param job Job
     * @param vmCountedMap VM counter
     * @param hostCountedMap Host counter
     * @param socketCountedMap Socket counter
     * @throws Exception
     */
    private void collectAllocationInfo(
            Job job,
            Map<CrmBundleConstants.HV_TYPE, Set<String>> vmCountedMap,
            Map<CrmBundleConstants.HV_TYPE, Set<String>> hostCountedMap,
            Map<CrmBundleConstants.HV_TYPE, int[]> socketCountedMap)
    throws Exception {
        // The integration is chosen by the job's hypervisor type and resolves that job's source
        // hosts and licensed items.
        LicensingIntegration integration = integrationLocatorService.getIntegrations(
            LicensingIntegration.class
        ).get(job.getHvType());

        JobObjectSourceInfoResponse jobSources = integration.getJobObjectSourceInfo(job);
        Collection<JobHostInfo> jobHostSources = jobSources.getSourceHosts();
        List<LicensedUnitIdentifier> jobVmSources = jobSources.getSourceItems();

        CrmBundleConstants.HV_TYPE hvType = DtoHelperService.convertTo(CrmBundleConstants.HV_TYPE.class, job.getHvType());
        // computeIfAbsent creates the counters when the first job of a type is seen; later jobs of
        // that type add to the same objects, which are shared with the caller.
        Set<String> vmCounted = vmCountedMap.computeIfAbsent(hvType, k -> new HashSet<>());
        Set<String> hostCounted = hostCountedMap.computeIfAbsent(hvType, k -> new HashSet<>());
        // A one-element array serves as a mutable counter, since the lambda below cannot assign to
        // a local variable.
        int[] socketCounted = socketCountedMap.computeIfAbsent(hvType, k-> new int[]{0});

        // The set keeps each VM UUID once, so a VM that is a source of several jobs counts once.
        jobVmSources.forEach(vm -> vmCounted.add(vm.toUuid()));

        // sockets of each host are counted only once
        jobHostSources
            .stream()
            .filter(h -> !hostCounted.contains(h.getIdentifier().toUuid()))
            .forEach(h -> {
                // Example: job A has hosts h1 with 2 sockets and h2 with 4, and job B has h2 and
                // h3 with 1; the total becomes 2 + 4 + 1 = 7, because h2 is skipped the second
                // time.
                hostCounted.add(h.getIdentifier().toUuid());
                socketCounted[0] += h.getSocketCount();
            });
    }

    /**
     * Adds metadata to bundle
     *
     * @param metadata Metadata
     * @param zos Stream
     * @throws IOException
     */
    private void addMetadataToBundle(CrmBundleMetadata metadata, ZipOutputStream zos)
            throws IOException {
        // The bundle holds one entry, metadata.txt, whose content is the JSON form of the
        // metadata.
        zos.putNextEntry(new ZipEntry("metadata.txt"));

        // The writer is flushed but not closed, so the zip stream stays open for writeCrmBundle to
        // close the entry and finish the archive.
        JsonWriter writer = SerializationUtils.createJsonWriter(zos);
        SerializationUtils.getSharedGsonInstance().toJson(metadata, CrmBundleMetadata.class, writer);
        writer.flush();
    }

    /**
     * Builds the path of the bundle file in the temp folder
     *
     * @throws StorageFolderServiceException
     */
    private File createOutputFile() throws StorageFolderServiceException {
        // The file name comes from a localized template filled with the current time formatted by
        // the timestamp pattern; ".zip" is appended before the name is passed to renderFilename.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        String fileName = Lang.get("services.registration.crm.bundle.default.fname", new Object[] { RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat4()) });
        String fullFileName = RenderingUtils.renderFilename(fileName + ".zip", "-");

        // The file is only named here; writeCrmBundle creates it when it opens the output stream.
        return new File(storageFolderService.getFolder("temp"), fullFileName);
    }
}
