/*
 * Upgrades one non-default module to the running product version. For every default localization
 * file it derives the local path. A file the module lacks is cloned from the default. An existing
 * file is merged onto the default's content, rebuilt from the default file and rewritten with the
 * merged keys and values. The product version and update time are saved only after every file was
 * handled. A failure part-way therefore leaves the stored version at its old value, while some
 * files may already have been rewritten.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import java.io.File;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class UpgradeLocalizationModuleOperation extends AbstractLocalizationFileContentOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Brings a module to the running product version: each of its files gets the keys of the
     * current default file, keeping the module's value for every key it has; a missing file is
     * copied from the default. Then its metadata is stamped with the running version.
     */
    public void run(String identifier) throws ExpertLocalizationServiceException {
        try {
            assertNonDefaultModule(identifier);
            LocalizationModuleMetadata metadata = expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier);
            // Logged before any file changes, with the module's stored version next to the running
            // one.
            alerter.l7info("services.expert.localization.upgrade.module.start", identifier, metadata.getProductVersion(),
                    VersionService.getProductVersion().getVersion());

            for (File defaultFile : localizationFileService.listDefaultLocalizationFiles()) {
                String localPath = ExpertLocalizationFileService.findValidLocalPath(defaultFile.getPath());
                File moduleFile = localizationFileService.getLocalizationFile(identifier, metadata.getLocale(), localPath);
                if (!moduleFile.isFile()) {
                    // The cloned file comes straight from the current default, so there is nothing
                    // to merge and the loop moves on.
                    localizationFileService.cloneLocalizationFileFromDefault(identifier, metadata.getLocale(), localPath);
                    continue;
                }
                JavascriptFileContent englishContent = getJavascriptLocalizationFileContent(defaultFile);
                // The module's file is parsed before the clone below overwrites it; reading it
                // after the clone would lose the module's own values.
                JavascriptFileContent moduleContent = getJavascriptLocalizationFileContent(moduleFile);
                mergeJavascriptLocalizationFileContent(englishContent, moduleContent);
                // The module file is rebuilt from the default one, so it takes the default's keys
                // and layout with the module's values.
                localizationFileService.cloneLocalizationFileFromDefault(identifier, metadata.getLocale(), localPath);
                // Written after the clone, not before, because the clone replaces the whole file
                // and would undo this write.
                setJavascriptLocalizationFileContent(moduleFile, englishContent.getKeys(), englishContent.getValues());
            }

            metadata.setProductVersion(VersionService.getProductVersion().getVersion()).setUpdated(DateTime.now());
            expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata);
            alerter.l7info("services.expert.localization.upgrade.module.done", identifier);
        } catch (ExpertLocalizationServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }
}
