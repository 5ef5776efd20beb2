/*
 * Resolves one backup zip path per localization module inside the storage folder that
 * StorageFolderService gives for the localization module path; nothing is read or written here.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Where the backup bundle of each localization module is kept: beside the module metadata, in the
 * persistent "localization-data" folder, so a module whose files are lost (the web application
 * folder is replaced by an update) can be restored from it.
 */
@Service
public class ExpertLocalizationHiveService {

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * The backup bundle of the module, "localization-bundle-<identifier>.zip"; the file is neither
     * created nor checked.
     */
    public File createLocalizationBundleBackupFile(String identifier) throws StorageFolderServiceException {
        File folder = storageFolderService.getFolder(CommonConstants.PATH_LOCALIZATION_MODULE);
        // The identifier goes through toFileString, so "My.Module" and "mymodule" give the same
        // file name, and the default module gives an empty part before ".zip".
        return new File(folder, ExpertLocalizationConstants.IMPORT_LOCALIZATION_BUNDLE_PREFIX + "-"
                + ExpertLocalizationUtils.toFileString(identifier) + ".zip");
    }
}
