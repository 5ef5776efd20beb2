/*
 * Repairs stored non-default modules whose files are incomplete. For each module it derives a
 * local path from every default file and checks whether the module has that file; a module with
 * nothing missing is skipped. A module with gaps is imported again from its backup bundle when
 * that bundle exists as a file. Otherwise each missing file is cloned from the default. Failures
 * are logged per module, so one broken module does not stop the others, and the first failure is
 * rethrown once all were tried.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationHiveService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class RestoreLocalizationFilesFromBackupOperation extends AbstractLocalizationOperation {

    @Autowired
    private ExpertLocalizationHiveService expertLocalizationHiveService;

    @Autowired
    private ImportLocalizationModuleOperation importLocalizationModuleOperation;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * A stored module lacking any of its files (one for each default file) is corrupted: it is
     * imported again from its backup bundle, or, with no backup, its missing files are copied from
     * the default module. Each module is restored on its own; the first failure is thrown after
     * all were tried.
     */
    public void run() throws ExpertLocalizationServiceException {
        List<LocalizationModuleMetadata> modules = new ArrayList<>();
        try {
            // All modules are collected into a list first, so the restore loop runs over a fixed
            // set. A failure while listing ends the whole run before anything is restored.
            expertLocalizationMetadataService.iterateLocalizationModuleMetadata(
                    metadata -> !ExpertLocalizationUtils.isDefaultModule(metadata.getIdentifier()), modules::add);
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }

        Throwable failure = null;
        for (LocalizationModuleMetadata metadata : modules) {
            try {
                List<String> missing = findMissingLocalPaths(metadata);
                if (missing.isEmpty()) {
                    continue;
                }
                File backup = expertLocalizationHiveService.createLocalizationBundleBackupFile(metadata.getIdentifier());
                // The backup file's path is obtained whether or not the file exists. isFile
                // decides which repair is taken, and a directory at that path counts as no backup.
                if (backup.isFile()) {
                    alerter.l7info("services.expert.localization.restore.module.backup", metadata.getIdentifier(), backup.getAbsolutePath());
                    // The whole bundle is imported, not only the missing files. The backup is
                    // passed as the source file, with the delete mode ALWAYS_KEEP.
                    importLocalizationModuleOperation.run(new ImportLocalizationModuleRequest()
                            .setFile(backup)
                            .setImportMode(ImportLocalizationModuleRequest.IMPORT_MODE.AUTO)
                            .setSourceFileDeleteMode(ImportLocalizationModuleRequest.DELETE_MODE.ALWAYS_KEEP));
                } else {
                    alerter.l7warn("services.expert.localization.restore.module.no.backup", metadata.getIdentifier());
                    for (String localPath : missing) {
                        localizationFileService.cloneLocalizationFileFromDefault(metadata.getIdentifier(), metadata.getLocale(), localPath);
                    }
                }
            } catch (Throwable t) {
                alerter.error(t);
                // Only the first failure is kept for the final exception; later ones are only
                // logged.
                if (failure == null) {
                    failure = t;
                }
            }
        }
        if (failure != null) {
            throw new ExpertLocalizationServiceException(failure);
        }
    }

    private List<String> findMissingLocalPaths(LocalizationModuleMetadata metadata) {
        List<String> missing = new ArrayList<>();
        for (File defaultFile : localizationFileService.listDefaultLocalizationFiles()) {
            // Each default file's path is turned into the local path under which the module's copy
            // is looked up, in the module's own locale.
            String localPath = ExpertLocalizationFileService.findValidLocalPath(defaultFile.getPath());
            if (!localizationFileService.getLocalizationFile(metadata.getIdentifier(), metadata.getLocale(), localPath).isFile()) {
                missing.add(localPath);
            }
        }
        return missing;
    }
}
