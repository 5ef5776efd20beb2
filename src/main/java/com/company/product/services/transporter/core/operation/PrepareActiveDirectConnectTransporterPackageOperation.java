/*
 * Produces an active Direct Connect client installer for Windows or Linux, patched with connection
 * details, and returns a random UUID by which get later finds the file. run lets only one
 * preparation proceed at a time and rejects a concurrent call instead of waiting. It first clears
 * the remembered package for the requested OS, then fetches the x86_64 installer from package
 * storage. Next it builds a request carrying the IP address, port, Base64-encoded application
 * password, server fingerprint and tenant id, and patches the file. The newest result per OS is
 * kept in two volatile fields that get reads without taking the lock.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.UserServiceException;
import com.company.product.services.directconnect.active.socket.ActiveDirectConnectServerSocketService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.call.CreateActiveDirectConnectTransporterPackageRequest;
import com.company.product.services.transporter.core.call.PrepareActiveDirectConnectInstallerForDownloadRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageException;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Prepares packages (active Direct Connect Client installers) for download. File with installer after
 * preparation contains information which make installer ready to install.
 */
@Component
public class PrepareActiveDirectConnectTransporterPackageOperation {
    /**
     * Used only when the request carries no application password of its own.
     */
    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private ActiveDirectConnectServerSocketService activeDirectConnectServerSocketService;
    @Autowired
    private PackageStorageService packageStorageService;
    @Autowired
    private CreateActiveDirectConnectTransporterPackageOperation createActiveDirectConnectTransporterPackageOperation;
    @Autowired
    @Qualifier("AlerterTransporter")
    private Alerter alerter;

    /**
     * Belongs to this bean instance, so it serialises run calls on this component; get does not
     * use it.
     */
    private final Lock LOCK = new ReentrantLock(true);
    // it is enough to store last generated packages, old one can be removed when the new one is generated to save memory
    private volatile CreatedPackageInfo windowsPackage = null;
    /**
     * Volatile so that a path written by run becomes visible to get calls on other threads.
     */
    private volatile CreatedPackageInfo linuxPackage = null;

    /**
     * Prepares package (installer file) for download. Only one operation is running at a time. Throws exception if
     * another operation of this kind is done at the same time.
     *
     * @param request for creation of prepared package. It contains IP address of the VA (active Direct Connect Server), port
     *                on which active Direct Connect Server is listening for active Direct Connect Clients, and operating system
     *                of final client
     * @return UUID which identify installer file in the cache
     * @throws TransporterServiceException if another preparation is in progress or the preparation fails
     */
    public String run(PrepareActiveDirectConnectInstallerForDownloadRequest request) throws TransporterServiceException {
        // this operation is resourceful and allowed only once at time
        if (!LOCK.tryLock()) {
            // tryLock does not wait, so a second caller gets this exception immediately while a
            // preparation is running.
            throw new TransporterServiceException(Lang.get("services.transporter.active.dc.installer.generation.in.progress"));
        }
        try {
            // Cleared before patching, so while the new file is being built, and after a failed
            // attempt, the previous UUID for this OS resolves to null in get.
            invalidateOldPackage(request.isWindowsOs());

            File installerFile = getInstallerFile(request.isWindowsOs());

            CreateActiveDirectConnectTransporterPackageRequest createRequest = prepareCreateRequest(request);

            File finalInstallerFile = null;
            try {
                // The Windows installer is patched in place, so the file returned by package
                // storage is itself modified.
                if (request.isWindowsOs()) {
                    /* WINDOWS INSTALLER PATCHING */
                    createRequest.setFile(installerFile);
                    createActiveDirectConnectTransporterPackageOperation.patchWindowInstallerFile(createRequest);
                    finalInstallerFile = installerFile;
                } else {
                    /* LINUX INSTALLER PATCHING */
                    File copiedFile = new File(installerFile.getParent(), "direct-connect-transporter-linux-installer.sh");
                    createRequest.setFile(copiedFile);
                    // do not change original installer file - create copy before modifying it
                    Files.copy(installerFile.toPath(), copiedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    createActiveDirectConnectTransporterPackageOperation.patchLinuxInstallerFile(createRequest);
                    finalInstallerFile = copiedFile;
                }
            } catch (Throwable e) {
                // Logged here, then wrapped by the outer catch; an Error is not an Exception, so
                // it leaves run unwrapped, though the lock is still released.
                alerter.error(e);
                throw e;
            }

            if (finalInstallerFile == null) {
                return null;
            }

            // A fresh UUID per run, so earlier UUIDs for this OS stop resolving once this one is
            // stored.
            return accountNewPackage(request.isWindowsOs(), finalInstallerFile.getAbsolutePath());
        } catch (Exception t) {
            throw new TransporterServiceException(t);
        } finally {
            LOCK.unlock();
        }
    }

    private CreateActiveDirectConnectTransporterPackageRequest prepareCreateRequest(PrepareActiveDirectConnectInstallerForDownloadRequest request)
            throws Exception {
        String appPassword = collectAppPassword(request);
        String fingerprint = activeDirectConnectServerSocketService.getFingerprint();
        String tenantUuid = MultitenancyInfoService.getTenantIdentifier();
        // The password is sent as Base64 of its UTF-8 bytes, e.g. "abc" becomes "YWJj".
        String encodedPassword = Base64.getEncoder().encodeToString(appPassword.getBytes(StandardCharsets.UTF_8));

        return new CreateActiveDirectConnectTransporterPackageRequest()
                .setIpAddress(request.getIpAddress())
                .setPort(request.getPort())
                .setActiveDcAppPassword(encodedPassword)
                .setFingerprint(fingerprint)
                .setTenantUuid(tenantUuid);
    }

    private void invalidateOldPackage(boolean isWindows) {
        if (isWindows) {
            windowsPackage = null;
        } else {
            linuxPackage = null;
        }
    }

    private String accountNewPackage(boolean isWindows, String path) {
        // Chained setters generated by Lombok return the object, letting construction and filling
        // happen in one expression.
        CreatedPackageInfo packageInfo = new CreatedPackageInfo().setUuid(UUID.randomUUID().toString()).setPath(path);
        if (isWindows) {
            windowsPackage = packageInfo;
        } else {
            linuxPackage = packageInfo;
        }
        return packageInfo.getUuid();
    }

    /**
     * Both branches choose the same package type; only the operating system differs.
     */
    private File getInstallerFile(boolean isWindows) throws PackageStorageException {
        GetPackageRequest packageRequest = new GetPackageRequest()
                .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
                .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
                .setDownload(true);

        if (isWindows) {
            packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.WINDOWS);
            packageRequest.setPackageType(PackageStorageConstants.PACKAGE_TYPE.ACTIVE_TRANSPORTER);
        } else {
            packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.LINUX);
            packageRequest.setPackageType(PackageStorageConstants.PACKAGE_TYPE.ACTIVE_TRANSPORTER);
        }

        GetPackageResponse response = packageStorageService.getPackage(packageRequest);
        return response.getPackageFile();
    }

    private String collectAppPassword(PrepareActiveDirectConnectInstallerForDownloadRequest request)
            throws UserServiceException {
        // A null password in the request falls back to the stored application password of the
        // requesting user.
        if (request.getActiveDcAppPassword() == null) {
            return authenticationService.getApplicationPassword(request.getUserId());
        }
        return request.getActiveDcAppPassword();
    }

    @Data
    @Accessors(chain = true)
    private static class CreatedPackageInfo {
        private String uuid;
        private String path;
    }

    public File get(String uuid) throws TransporterServiceException {
        try {
            // Each field is read once into a local, so the null check, UUID comparison and path
            // all use the same object even if run replaces it meanwhile.
            CreatedPackageInfo localWindowsPackage = windowsPackage;
            CreatedPackageInfo localLinuxPackage = linuxPackage;

            String path = null;
            // The Windows entry is compared first, and a UUID matches only while it is the newest
            // one for its OS.
            if (localWindowsPackage != null && localWindowsPackage.getUuid().equals(uuid)) {
                path = localWindowsPackage.path;
            } else if (localLinuxPackage != null && localLinuxPackage.getUuid().equals(uuid)) {
                path = localLinuxPackage.path;
            }

            // An unknown or invalidated UUID yields null rather than an exception.
            if (path == null) {
                return null;
            }

            File file = new File(path);
            // Also null when the file was removed or cannot be read since it was recorded.
            if (file.exists() && file.canRead()) {
                return file;
            }
            return null;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
