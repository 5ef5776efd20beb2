/*
 * Maps a folder name and a tenant to a directory under data, creating and checking that directory
 * on request. register stores in a shared concurrent map whether a name is per tenant and whether
 * its files are kept when the tenant is removed. Every getFolder overload ends in
 * getFolder(GetFolderRequest), which reads that map to choose the path. A folder meant to be
 * shared by all tenants must be registered before it is used, because an unknown name resolves per
 * tenant.
 */
package com.company.product.services.util.storage.core;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The folders where the services keep their files, under {@value #ROOT}. A tenant-aware folder
 * exists once per tenant ({@code data/<tid>/<name>}), any other once ({@code data/<name>}). A
 * folder that was not registered is tenant-aware. Folders are created when they are asked for.
 */
@Service
public class StorageFolderService {

    /**
     * This path is relative to the working directory, and getFolder returns its absolute form.
     */
    public static final String ROOT = "data";
    /**
     * Unless it is registered, the temp folder is tenant-aware like any other name.
     */
    public static final String TEMP = "temp";

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Registering the same name again replaces its flags.
     */
    private final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    /**
     * @param tenantAware true for a folder of each tenant
     * @param persistent  true for a folder whose files are kept when its tenant is removed
     */
    public void register(String name, boolean tenantAware, boolean persistent) throws StorageFolderServiceException {
        registrations.put(name, new Registration(tenantAware, persistent));
        // created at once, so a folder that cannot be made fails the registration; a tenant's
        // folder registered where no tenant is set (at start) is made when it is first asked for
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        if (!tenantAware || (tid != null && !tid.isEmpty())) {
            getFolder(new GetFolderRequest(name, tid, false, false));
        }
    }

    /**
     * The folder of the current tenant.
     */
    public File getFolder(String name) throws StorageFolderServiceException {
        // The current tenant id comes from MultitenancyInfoService; see
        // getFolder(GetFolderRequest) for what a null id gives.
        return getFolder(new GetFolderRequest(name, MultitenancyInfoService.getTenantIdentifier(), false, false));
    }

    public File getFolder(String name, String tid) throws StorageFolderServiceException {
        return getFolder(new GetFolderRequest(name, tid, false, false));
    }

    public File getTempFolder() throws StorageFolderServiceException {
        return getFolder(TEMP);
    }

    public boolean isPersistent(String name) {
        // An unregistered name is not persistent.
        Registration registration = registrations.get(name);
        return registration != null && registration.persistent;
    }

    /**
     * Resolves the folder and, unless validation is skipped, makes sure it exists and can be
     * written.
     */
    public File getFolder(GetFolderRequest request) throws StorageFolderServiceException {
        String name = request.getName();
        // A null or empty name, or one that holds "..", fails before any path is built.
        if (name == null || name.isEmpty() || name.contains("..")) {
            throw new StorageFolderServiceException("invalid storage folder name: " + name);
        }
        Registration registration = registrations.get(name);
        // Names that were never registered count as tenant-aware.
        boolean tenantAware = registration == null || registration.tenantAware;
        String tid = request.getTid();
        // Example: "exports" with tid "t1" gives data/t1/exports, while a null tid gives
        // data/exports even for a tenant-aware name.
        File folder = tenantAware && tid != null ? new File(new File(ROOT, tid), name) : new File(ROOT, name);
        if (!request.isSkipValidation()) {
            // isDirectory is asked again after a failed mkdirs, because another thread or process
            // may have made the folder in between.
            if (!folder.isDirectory() && !folder.mkdirs() && !folder.isDirectory()) {
                throw new StorageFolderServiceException("cannot create the storage folder " + folder.getAbsolutePath());
            }
            if (!folder.canWrite()) {
                throw new StorageFolderServiceException("cannot write to the storage folder " + folder.getAbsolutePath());
            }
        }
        if (!request.isSilent()) {
            alerter.debug("Storage folder {}: {}", name, folder.getAbsolutePath());
        }
        return folder.getAbsoluteFile();
    }

    private static final class Registration {
        private final boolean tenantAware;
        private final boolean persistent;

        private Registration(boolean tenantAware, boolean persistent) {
            this.tenantAware = tenantAware;
            this.persistent = persistent;
        }
    }
}
