/*
 * Maps a package request, given as type, OS, form and architecture, to a file under the relative
 * "packages" directory, and attaches the dependency files that package needs. Missing packages and
 * dependencies can be fetched through a DownloadTransporterPackageIntegration found by the same
 * key. At startup, init reads version strings out of selected archives and the OVA into a static
 * name-to-version map, then derives the allowed transporter min/max version from it.
 * getPackagesInformation and getPackage read that map, and an OVA download rewrites its entry. A
 * configured name that is a directory resolves to its most recently modified file.
 */
package com.company.product.services.transporter.storage;

import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.storage.PackageStorageConstants.KEY;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_ARCHITECTURE;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_FORM;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_OS;
import com.company.product.services.transporter.storage.PackageStorageConstants.PACKAGE_TYPE;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.transporter.storage.call.GetPackageResponse.Dependency;
import com.company.product.services.transporter.storage.call.PackagesInformationResponse;
import com.company.product.services.transporter.storage.call.PackagesInformationResponse.FileInfo;
import com.company.product.services.transporter.storage.model.DependencyInfo;
import com.company.product.services.transporter.storage.model.PackageInfo;
import com.company.product.services.transporter.storage.operation.DownloadTransporterPackageIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ArchiveUtils;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.OvaFileUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.sevenZip.SevenZipUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service providing access to different packages located locally in packages folder or
 * can be downloaded on demand from the update server.
 */
@Service
public class PackageStorageService {

    /** Service to locate integrations */
    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /** Alerter to use */
    @SuppressWarnings("SpringJavaAutowiredMembersInspection")
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /** Key of file with version information on archive / folder */
    private static final String VERSION_FILE = "version";

    /**
     * Resolved under "packages"; mapped to the Windows x86_64 7z transporter key and probed for a
     * version entry at startup.
     */
    private static final String NAME_WINDOWS64_TRANSPORTER = "transporter-windows.7z";

    /**
     * An OVA's version comes from its OVF descriptor through createOvaVersionEntry, not from a
     * "version" entry, and is read again after an OVA download.
     */
    private static final String NAME_LINUX64_TRANSPORTER_OVA = "transporter-vmware-linux.ova";
    /**
     * Not probed by readPackageVersions, so getPackagesInformation reports a null version for it.
     */
    private static final String NAME_LINUX64_TRANSPORTER_DISK = "transporter-nutanix-linux.vmdk";
    /**
     * Shared by the Linux TRANSPORTER and ACTIVE_TRANSPORTER installer keys; its version is the
     * Linux input to setupMinimumTransporterVersion.
     */
    private static final String NAME_LINUX64_TRANSPORTER_INSTALLER = "transporter-linux-installer.sh";
    /**
     * Used by both the x86_64 and arm64 AWS keys, which differ only in their Java dependency; one
     * version entry serves both.
     */
    private static final String NAME_AWS_LINUX_TRANSPORTER64_INSTALLER = "transporter-aws-installer.sh";
    private static final String NAME_PHYSICAL_LINUX_TRANSPORTER64_INSTALLER = "transporter-physical-linux-installer.sh";
    /**
     * The version of this physical Windows archive, not the plain Windows one, is the Windows
     * input to setupMinimumTransporterVersion.
     */
    private static final String NAME_PHYSICAL_WINDOWS_TRANSPORTER64 = "transporter-physical-windows.7z";

    /**
     * Appears only as a dependency, so it is looked up directly in "packages" and may be
     * downloaded on demand when missing.
     */
    private static final String NAME_JAVA_LINUX_TRANSPORTER = "transporter-java-linux.sh";
    private static final String NAME_JAVA_LINUX_ARM64_TRANSPORTER = "transporter-java-arm64.sh";

    public static final String NAME_WINDOWS64_TRANSPORTER_JAVA = "transporter-java-windows.7z";

    /**
     * The agent names are probed for versions at startup; the Linux installer serves both x86 and
     * x86_64 keys.
     */
    private static final String NAME_AGENT_WINDOWS32_ARCHIVE = "agent-windows32.7z";
    private static final String NAME_AGENT_LINUX3264_INSTALLER = "agent-linux.sh";

    /**
     * Dependencies of both Windows transporter archives; each is declared with the same list of
     * accepted result codes and as not optional.
     */
    public static final String NAME_VC_REDIST_V90_X64 = "vcredist_v90_x64.exe";
    public static final String NAME_VC_REDIST_V120_X64 = "vcredist_v120_x64.exe";
    public static final String NAME_VC_REDIST_V170_X64 = "vcredist_v170_x64.exe";

    /**
     * Windows agent installer; no version is read for it.
     */
    private static final String NAME_VM_AGENT_WINDOWS32_INSTALLER = "agent-windows32.exe";

    /**
     * No version is probed for the ISO, and it can be downloaded because BARE_METAL_RECOVERY_IMAGE
     * is among the downloadable types.
     */
    private static final String NAME_BMR_BOOTABLE_MEDIA_ISO = "bmr-bootable-media.iso";

    /**
     * Not part of the package map; it is only exposed through getBootableMediaPatchFile.
     */
    private static final String NAME_BMR_BOOTABLE_MEDIA_PATCH_FILE = "bmr-bootable-media-patch.txt";

    /**
     * A folder name, resolved to the newest file inside; these IO filter types are not in the
     * downloadable set of collectPackageFile.
     */
    public static final String NAME_IO_FILTER_FOLDER_VAIO7 = "iofilter-vaio7";

    public static final String NAME_IO_FILTER_FOLDER_VAIO8 = "iofilter-vaio8";

    /**
     * Also a folder, yet probed for a version, so createVersionEntry reads the entry from the
     * newest file in it.
     */
    private static final String NAME_JOURNAL_SERVICE_FOLDER = "journalservice";

    /**
     * Downloadable because ACTIVE_TRANSPORTER with WINDOWS or LINUX is allowed in
     * collectPackageFile.
     */
    private static final String NAME_ACTIVE_TRANSPORTER_WINDOWS32_INSTALLER = "direct-connect-transporter-windows-installer.exe";
    public static final String NAME_ACTIVE_TRANSPORTER_LINUX_INSTALLER = "direct-connect-transporter-linux-installer.sh";

    /** Map holding versions of packages where key is the package name, and value holds version as string */
    private static final Map<String, String> PACKAGE_NAME_TO_VERSION = new HashMap<>();

    /** Map from Package id as defined by operating system, architecture and type to the package name that needs to be used */
    private static final Map<String, PackageInfo> PACKAGE_ID_TO_NAME = CollectionUtils.map(
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_LINUX64_TRANSPORTER_INSTALLER, DependencyInfo.dependsOn(NAME_JAVA_LINUX_TRANSPORTER, new int[]{0}, false)),
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.AWS_LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_AWS_LINUX_TRANSPORTER64_INSTALLER, DependencyInfo.dependsOn(NAME_JAVA_LINUX_TRANSPORTER, new int[]{0}, false)),
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.AWS_LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.arm64),
            PackageInfo.describe(NAME_AWS_LINUX_TRANSPORTER64_INSTALLER, DependencyInfo.dependsOn(NAME_JAVA_LINUX_ARM64_TRANSPORTER, new int[]{0}, false)),
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.LINUX, PACKAGE_FORM.OVA, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_LINUX64_TRANSPORTER_OVA),
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.LINUX, PACKAGE_FORM.DISK, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_LINUX64_TRANSPORTER_DISK),
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.PHYSICAL_LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_PHYSICAL_LINUX_TRANSPORTER64_INSTALLER),
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.WINDOWS, PACKAGE_FORM.ARCHIVE_7Z, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(
                    NAME_WINDOWS64_TRANSPORTER,
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V90_X64, new int[]{0, 1603, 1638, 3010, 5100}, false),
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V120_X64, new int[]{0, 1603, 1638, 3010, 5100}, false),
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V170_X64, new int[]{0, 1603, 1638, 3010, 5100}, false)),
            createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.PHYSICAL_WINDOWS, PACKAGE_FORM.ARCHIVE_7Z, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(
                    NAME_PHYSICAL_WINDOWS_TRANSPORTER64,
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V90_X64, new int[]{0, 1603, 1638, 3010, 5100}, false),
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V120_X64, new int[]{0, 1603, 1638, 3010, 5100}, false),
                    DependencyInfo.dependsOn(NAME_VC_REDIST_V170_X64, new int[]{0, 1603, 1638, 3010, 5100}, false)),
            createKey(PACKAGE_TYPE.TRANSPORTER_JAVA, PACKAGE_OS.WINDOWS, PACKAGE_FORM.ARCHIVE_7Z, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_WINDOWS64_TRANSPORTER_JAVA),
            createKey(PACKAGE_TYPE.AGENT, PACKAGE_OS.WINDOWS, PACKAGE_FORM.ARCHIVE_7Z, PACKAGE_ARCHITECTURE.x86),
            PackageInfo.describe(NAME_AGENT_WINDOWS32_ARCHIVE),
            createKey(PACKAGE_TYPE.AGENT, PACKAGE_OS.LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_AGENT_LINUX3264_INSTALLER),
            createKey(PACKAGE_TYPE.AGENT, PACKAGE_OS.LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86),
            PackageInfo.describe(NAME_AGENT_LINUX3264_INSTALLER),
            createKey(PACKAGE_TYPE.AGENT, PACKAGE_OS.WINDOWS, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86),
            PackageInfo.describe(NAME_VM_AGENT_WINDOWS32_INSTALLER),
            createKey(PACKAGE_TYPE.BARE_METAL_RECOVERY_IMAGE, PACKAGE_OS.LINUX, PACKAGE_FORM.ISO, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_BMR_BOOTABLE_MEDIA_ISO),
            createKey(PACKAGE_TYPE.REAL_TIME_REPLICATION_IO_FILTER_VAIO7, PACKAGE_OS.LINUX, PACKAGE_FORM.ARCHIVE_ZIP, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_IO_FILTER_FOLDER_VAIO7),
            createKey(PACKAGE_TYPE.REAL_TIME_REPLICATION_IO_FILTER_VAIO8, PACKAGE_OS.LINUX, PACKAGE_FORM.ARCHIVE_ZIP, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_IO_FILTER_FOLDER_VAIO8),
            createKey(PACKAGE_TYPE.REAL_TIME_REPLICATION_JOURNAL_SERVICE, PACKAGE_OS.LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_JOURNAL_SERVICE_FOLDER),
            createKey(PACKAGE_TYPE.AGENT, PACKAGE_OS.WINDOWS, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86),
            PackageInfo.describe(NAME_VM_AGENT_WINDOWS32_INSTALLER),
            createKey(PACKAGE_TYPE.ACTIVE_TRANSPORTER, PACKAGE_OS.WINDOWS, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_ACTIVE_TRANSPORTER_WINDOWS32_INSTALLER),
            createKey(PACKAGE_TYPE.ACTIVE_TRANSPORTER, PACKAGE_OS.LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64),
            PackageInfo.describe(NAME_LINUX64_TRANSPORTER_INSTALLER)
    );

    /** Initialize service on startup gathering information about versions of packages */
    @PostConstruct
    public void init() {
        // Failures while reading versions are only logged so startup continues with whatever
        // entries were stored before the failure.
        try {
            readPackageVersions();
        } catch (Throwable t) {
            alerter.error(t);
        }

        // Must run after readPackageVersions because it reads the map; with an empty map both
        // bounds become the product version.
        setupMinimumTransporterVersion();
    }

    /**
     * Every mapped key appears in the id-to-name result even when its file is missing, while file
     * info is added only for files that exist, keyed by the actual file name, which for folders is
     * the newest file, not the folder.
     */
    public PackagesInformationResponse getPackagesInformation() throws PackageStorageException {
        try {
            Map<String, String> packageIdToName = new HashMap<>();
            Map<String, FileInfo> packageNameToInfo = new HashMap<>();

            for (String key : PACKAGE_ID_TO_NAME.keySet()) {
                String fileName = PACKAGE_ID_TO_NAME.get(key).getFileName();

                packageIdToName.put(key, fileName);

                // A relative File resolves against the process working directory, so the service
                // depends on where it was started.
                File packageFile = new File("packages", fileName);

                //Get file newest folder for some types, mainly iofilters
                if (packageFile.exists() && packageFile.isDirectory()) {
                    // May return null for an empty folder, which the next check handles by
                    // skipping the entry.
                    packageFile = getNewestInFolder(packageFile);
                }

                if (packageFile != null && packageFile.exists()) {
                    // Looked up by the configured name, so a folder's file gets the version stored
                    // for the folder.
                    String version = PACKAGE_NAME_TO_VERSION.get(fileName);
                    Long size = packageFile.exists() ? packageFile.length() : 0L;
                    // Keys sharing a file name, such as the two AWS installer keys, collapse into
                    // one entry here.
                    packageNameToInfo.put(packageFile.getName(), new FileInfo(version, size));
                }
            }

            // Any failure, including unchecked ones, is rethrown wrapped as
            // PackageStorageException.
            return new PackagesInformationResponse("packages", packageNameToInfo, packageIdToName);
        } catch (Throwable t) {
            throw new PackageStorageException(t);
        }
    }

    /**
     * Retrieve details for package of given type.
     * @param request Request specifying package to analyze
     * @return Details about related package
     * @throws PackageStorageException in case of any need for package in given format is not supported or can not be presented
     */
    public GetPackageResponse getPackage(GetPackageRequest request) throws PackageStorageException {
        try {
            // The four request values joined with underscores in this fixed order; must match the
            // keys PACKAGE_ID_TO_NAME was built with.
            String key = createKey(request.getPackageType(), request.getPackageOs(), request.getPackageForm(), request.getPackageArchitecture());
            PackageInfo packageInfo = PACKAGE_ID_TO_NAME.get(key);
            // Unknown combinations fail before any file access or download.
            if (packageInfo == null) {
                throw new PackageStorageException(Lang.get("services.transporter.storage.no.such.package"));
            }

            // The main file is resolved first, so a missing or non-downloadable package fails
            // before any dependency is downloaded.
            File packageFile = collectPackageFile(request, packageInfo);
            List<Dependency> dependencyFiles = collectPackageDependencies(request, packageInfo);

            return new GetPackageResponse(packageFile, dependencyFiles);
        } catch (Throwable t) {
            // PackageStorageExceptions thrown above are wrapped again as the cause of a new one.
            throw new PackageStorageException(t);
        }
    }

    /**
     * Find versions of all known packages if exists.
     */
    private void readPackageVersions() {
        // Only the nine names below are probed; disk image, ISO, IO filters, Java scripts and
        // installers not listed keep no entry.
        alerter.l7info("services.transporter.storage.detecting", "packages");

        long start = System.currentTimeMillis();
        createVersionEntry(NAME_WINDOWS64_TRANSPORTER, VERSION_FILE);
        createVersionEntry(NAME_LINUX64_TRANSPORTER_INSTALLER, VERSION_FILE);
        createVersionEntry(NAME_AWS_LINUX_TRANSPORTER64_INSTALLER, VERSION_FILE);
        createVersionEntry(NAME_AGENT_WINDOWS32_ARCHIVE, VERSION_FILE);
        createVersionEntry(NAME_AGENT_LINUX3264_INSTALLER, VERSION_FILE);
        createVersionEntry(NAME_PHYSICAL_WINDOWS_TRANSPORTER64, VERSION_FILE);
        createVersionEntry(NAME_PHYSICAL_LINUX_TRANSPORTER64_INSTALLER, VERSION_FILE);
        createVersionEntry(NAME_JOURNAL_SERVICE_FOLDER, VERSION_FILE);
        createOvaVersionEntry(NAME_LINUX64_TRANSPORTER_OVA);

        // Logs the elapsed milliseconds and the whole version map after probing.
        alerter.l7info("services.transporter.storage.detected", "packages", (System.currentTimeMillis() - start), new SerializationUtils.PrettyPrintingMap(PACKAGE_NAME_TO_VERSION).toString());
    }

    /**
     * Sets the transporter min/max from the physical Windows archive, the Linux installer and the
     * product version together.
     */
    private void setupMinimumTransporterVersion(){
        PackageInfo windowsPackageInfo = PACKAGE_ID_TO_NAME.get(createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.PHYSICAL_WINDOWS, PACKAGE_FORM.ARCHIVE_7Z, PACKAGE_ARCHITECTURE.x86_64));
        PackageInfo linuxPackageInfo = PACKAGE_ID_TO_NAME.get(createKey(PACKAGE_TYPE.TRANSPORTER, PACKAGE_OS.LINUX, PACKAGE_FORM.INSTALLER, PACKAGE_ARCHITECTURE.x86_64));

        // A lookup gives null when no version entry was stored for that file.
        String windowsTransporterVersion = PACKAGE_NAME_TO_VERSION.get(windowsPackageInfo.getFileName());
        String linuxTransporterVersion = PACKAGE_NAME_TO_VERSION.get(linuxPackageInfo.getFileName());
        String productVersion = VersionService.getProductVersion().getVersion();

        // With neither transporter version known, min and max are both the product version.
        if (windowsTransporterVersion == null && linuxTransporterVersion == null){
            TransporterVersionService.setTransporterMinMaxVersion(productVersion, productVersion);
            alerter.l7info("services.transporter.storage.min.max.version1", productVersion);
        } else {
            // A missing side is filled with the other side's version, so with one of them known
            // all three slots hold a string. Example: Windows null, Linux "5.1", product "5.2"
            // gives {"5.1", "5.1", "5.2"}.
            String[] versionArray = new String[] {windowsTransporterVersion == null ? linuxTransporterVersion : windowsTransporterVersion,
                    linuxTransporterVersion == null ? windowsTransporterVersion : linuxTransporterVersion,
                    productVersion};

            // Sorted ascending by VersionComparator, so the first slot is lowest and the last
            // highest; in the example min is "5.1" and max "5.2".
            Arrays.sort(versionArray, (o1, o2) -> VersionComparator.compare(o1, o2, 4));

            // The product version is one of the sorted values, so it always lies within the stored
            // range.
            TransporterVersionService.setTransporterMinMaxVersion(versionArray[0], versionArray[2]);
            // Logs the raw Windows version, which may be null, together with the sorted array.
            alerter.l7info("services.transporter.storage.min.max.version2", windowsTransporterVersion, productVersion, Arrays.toString(versionArray));
        }
    }

    /**
     * Collect package file to be used by request
     * @param request Request to be used
     * @param packageInfo PackageInfo for given request, same as request.PACKAGE_TYPE
     * @return File in which package can be accessed
     * @throws PackageStorageException in case package is not available or does not exists
     */
    private File collectPackageFile(GetPackageRequest request, PackageInfo packageInfo) throws PackageStorageException {
        // A folder name yields its newest file; an empty folder yields null, which skips any
        // download and ends in the not-present error below.
        File packageFile = new File("packages", packageInfo.getFileName());
        if (packageFile.exists() && packageFile.isDirectory()) {
            packageFile = getNewestInFolder(packageFile);
        }
        // When download is requested the integration runs whether or not the file is already
        // present.
        if (packageFile != null && request.isDownload()) {
            // Only these types may be downloaded; ACTIVE_TRANSPORTER only for WINDOWS or LINUX,
            // and every other type throws download.impossible.
            if (request.getPackageType() == PACKAGE_TYPE.TRANSPORTER || request.getPackageType() == PACKAGE_TYPE.AGENT || request.getPackageType() == PACKAGE_TYPE.TRANSPORTER_JAVA
                    || request.getPackageType() == PACKAGE_TYPE.BARE_METAL_RECOVERY_IMAGE
                    || (request.getPackageType() == PACKAGE_TYPE.ACTIVE_TRANSPORTER && (request.getPackageOs() == PACKAGE_OS.WINDOWS || request.getPackageOs() == PACKAGE_OS.LINUX))) {

                // The same key string is converted to a KEY constant with valueOf, which throws
                // IllegalArgumentException when no constant has that exact name.
                DownloadTransporterPackageIntegration integration = integrationLocatorService.getIntegrations(DownloadTransporterPackageIntegration.class).get(KEY.valueOf(createKey(request.getPackageType(), request.getPackageOs(), request.getPackageForm(), request.getPackageArchitecture())));
                // The false flag marks a main package; collectPackageDependencies passes true for
                // dependency files.
                integration.run(packageFile, request.getPackageOs(), false, request.getProgressListener());

                if (request.getPackageForm() == PACKAGE_FORM.OVA) {
                    // A new OVA may carry a different OVF version, so its map entry is refreshed;
                    // other forms keep the version read at startup.
                    createOvaVersionEntry(NAME_LINUX64_TRANSPORTER_OVA);
                }

            } else {
                throw new PackageStorageException(Lang.get("services.transporter.storage.download.impossible"));
            }
        }

        // Existence is checked only after any download, so a successful download satisfies the
        // request.
        if (packageFile != null && packageFile.exists()) {
            return packageFile;
        } else {
            // The message names the configured file or folder, not the newest file tried.
            throw new PackageStorageException(Lang.get("services.transporter.storage.not.present", new File("packages", packageInfo.getFileName()).getName()));
        }
    }

    /**
     * Collect dependencies needed by requested package, in case any of dependencies are missing they will be downloaded
     * if possible.
     * @param request Request to be used
     * @param packageInfo PackageInfo for given request, same as request.PACKAGE_TYPE
     * @return Dependencies of the requested package
     * @throws PackageStorageException in case a missing dependency can not be downloaded
     */
    private List<Dependency> collectPackageDependencies(GetPackageRequest request, PackageInfo packageInfo) throws PackageStorageException {
        // Dependency files are taken by plain name from "packages", with no newest-in-folder
        // resolution.
        List<Dependency> dependencies;
        if (packageInfo.getDependencies().isEmpty()) {
            // The empty list returned here is immutable, so callers must not add to it.
            dependencies = Collections.emptyList();
        } else {
            //Get download integration only for case when it is going to be needed
            dependencies = new ArrayList<>();

            // A failed lookup is swallowed and leaves integration null; it only matters when a
            // dependency is missing.
            DownloadTransporterPackageIntegration integration = null;
            try {
                integration = integrationLocatorService.getIntegrations(DownloadTransporterPackageIntegration.class)
                        .get(KEY.valueOf(createKey(request.getPackageType(),
                                request.getPackageOs(),
                                request.getPackageForm(),
                                request.getPackageArchitecture())));
            } catch (Exception ignore) {
                // This integration is not available
            }

            // Dependencies are returned in the order declared in PackageInfo.
            for (DependencyInfo dependencyInfo : packageInfo.getDependencies()) {
                // For each dependency, first check if it is present
                File dependencyFile = new File("packages", dependencyInfo.getFileName());
                // A missing dependency is logged, then downloaded if the integration supports that
                // file name; otherwise the request fails, and dependencies downloaded earlier in
                // this loop stay on disk.
                if (!dependencyFile.exists()) {
                    // Dependency is not present, log warning about this
                    alerter.warn(Lang.get("services.transporter.storage.dependency.not.present", dependencyFile.getName()));

                    // Check if integration is available
                    if (integration != null && integration.isDependencyDownloadSupported(dependencyFile.getName())) {
                        // Download of dependency is supported
                        integration.run(dependencyFile, request.getPackageOs(), true, request.getProgressListener());
                    } else {
                        // Download of dependency is not supported, this is failure
                        throw new PackageStorageException(Lang.get("services.transporter.storage.dependency.not.supported.download", dependencyFile.getName()));
                    }
                }

                // Dependency is present
                Dependency dependency = new Dependency(dependencyFile, dependencyInfo.getSuccessOn(), dependencyInfo.isOptional());
                // Carries the accepted result codes and optional flag declared for the dependency,
                // as given in PACKAGE_ID_TO_NAME.
                dependencies.add(dependency);
            }
        }
        // Also reached when every dependency was already present and no integration was used.
        return dependencies;
    }

    /**
     * Create mapping of transporter file version
     * @param fileName Name of archive or folder in which version can be found
     * @param versionFile Version file in which version is stored
     */
    private void createVersionEntry(String fileName, String versionFile) {
        // Version probing failures are logged here so one bad package does not stop the others
        // from being read.
        try {
            alerter.l7info("services.transporter.storage.detecting2", "packages/" + fileName);

            File targetFile = new File("packages", fileName);

            String version = null;
            if (targetFile.exists() && targetFile.isDirectory()) {
                // Folders resolve to their newest file; null from an empty folder leaves the
                // version null.
                targetFile = getNewestInFolder(targetFile);
            }
            if (targetFile != null && targetFile.exists()) {
                // 7z archives are read with SevenZipUtils; anything else is treated as tar.gz.
                if (SevenZipUtils.is7Zip(targetFile)) {
                    version = SevenZipUtils.extractEntryContentAsString(targetFile, versionFile);
                } else {
                    version = ArchiveUtils.extractTarGzEntryContentAsString(targetFile, versionFile, true);
                }
            }
            // A missing or empty version removes the entry, so a stale value from an earlier probe
            // is dropped.
            if (version != null && !version.isEmpty()) {
                PACKAGE_NAME_TO_VERSION.put(fileName, version);
            } else {
                PACKAGE_NAME_TO_VERSION.remove(fileName);
            }
        } catch (Throwable t) {
            // On an exception neither put nor remove runs, so a previous entry for this name is
            // kept.
            alerter.error(t);
        }
    }

    /**
     * Create version entry for OVA file.
     * @param fileName Name of OVA file of which version should be retrieved.
     */
    private void createOvaVersionEntry(String fileName) {
        // Same flow as createVersionEntry, but the version comes from the OVF inside the OVA.
        try {
            alerter.l7info("services.transporter.storage.detecting3", "packages/" + fileName);

            File targetFile = new File("packages", fileName);

            String version = null;
            // No directory handling here; the name must be a single file.
            if (targetFile.exists()) {
                version = OvaFileUtils.readOvfVersion(targetFile);
            }
            // A missing file or empty version removes any earlier entry, matching
            // createVersionEntry.
            if (version != null && !version.isEmpty()) {
                PACKAGE_NAME_TO_VERSION.put(fileName, version);
            } else {
                PACKAGE_NAME_TO_VERSION.remove(fileName);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Create standardised key for mapping to files
     * @param packageType Type of package to map
     * @param packageOs OS of package to map
     * @param packageForm Form of package to map
     * @param packageArchitecture Architecture of package to map
     * @return Standardised key to use for given combination of package options
     */
    private static String createKey(PACKAGE_TYPE packageType, PACKAGE_OS packageOs, PACKAGE_FORM packageForm, PACKAGE_ARCHITECTURE packageArchitecture) {
        // Example: TRANSPORTER, LINUX, INSTALLER, x86_64 become their string forms joined as
        // type_os_form_architecture.
        return packageType + "_" + packageOs + "_" + packageForm + "_" + packageArchitecture;
    }

    /**
     * Getting newest file in given folder. Returns null in case folder empty
     * @param folder Folder in which file should be located
     * @return Newest file in given folder
     */
    @Nullable
    private File getNewestInFolder(File folder) {
        // listFiles returns null when the path is not a directory or cannot be read.
        File[] listFiles = folder.listFiles();
        if (listFiles != null && listFiles.length >= 1) {
            // Ascending by modification time, so the last element is the newest; Arrays.sort on
            // objects is stable, so among equal times the one listed last wins.
            Arrays.sort(listFiles, Comparator.comparingLong(File::lastModified));
            return listFiles[listFiles.length - 1];
        }

        // Logged as an error before null is returned, which every caller checks.
        alerter.l7error("services.transporter.storage.no.newest.file", folder);
        return null;
    }

    /**
     * Returns the path without checking that the file exists.
     */
    public File getBootableMediaPatchFile() {
        return new File("packages", NAME_BMR_BOOTABLE_MEDIA_PATCH_FILE);
    }
}
