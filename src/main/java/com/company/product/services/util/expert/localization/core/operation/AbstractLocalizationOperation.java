/*
 * Gives the localization operations their shared services and the checks and lookups they all
 * need: rejecting the default module, and resolving a file path or bundle entry name to the
 * module's file. getExistingLocalizationFile builds on getLocalizationFile and only adds the
 * existence check. Both throw ExpertLocalizationServiceException with a localized message.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationMetadataService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;
import com.company.product.services.util.storage.core.StorageFolderServiceException;

import java.io.File;
import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base of the localization operations: the module metadata and files they share.
 */
public abstract class AbstractLocalizationOperation {

    @Autowired
    protected ExpertLocalizationMetadataService expertLocalizationMetadataService;

    @Autowired
    protected ExpertLocalizationFileService localizationFileService;

    /**
     * Throws for the default module's identifier, compared ignoring case as isDefaultModule does.
     */
    protected void assertNonDefaultModule(String identifier) throws ExpertLocalizationServiceException {
        if (ExpertLocalizationUtils.isDefaultModule(identifier)) {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.operation"));
        }
    }

    /**
     * The module's file for the UI localization path the given path (a file path or a bundle entry
     * name) lies in. The file is not checked; a path in no UI localization path throws.
     */
    protected File getLocalizationFile(String identifier, String path) throws ExpertLocalizationServiceException, StorageFolderServiceException, IOException {
        String localPath = ExpertLocalizationFileService.findValidLocalPath(path);
        if (localPath == null) {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.path", path));
        }
        // The default module needs no locale because its file name is fixed. Any other module's
        // locale comes from its stored metadata, and loading that metadata can fail with the
        // declared storage or IO exceptions.
        String locale = ExpertLocalizationUtils.isDefaultModule(identifier) ? null
                : expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier).getLocale();
        // For example, the path js/app/localization/messages_en_US.js for module "fr" stored with
        // locale "fr_FR" gives the fr module's messages_fr_FR.js, whatever file name the path
        // itself names.
        return localizationFileService.getLocalizationFile(identifier, locale, localPath);
    }

    /**
     * As {@link #getLocalizationFile}, and the file must exist.
     */
    protected File getExistingLocalizationFile(String identifier, String path) throws ExpertLocalizationServiceException, StorageFolderServiceException, IOException {
        File file = getLocalizationFile(identifier, path);
        if (!file.isFile()) {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.no.file", path));
        }
        return file;
    }
}
