/*
 * Imports a zipped localization module and returns its identifier. The archive is read once to
 * find and parse its metadata entry. The import is refused if the identifier fails
 * assertNonDefaultModule or if a stored module with the same identifier has a newer product
 * version. The archive is then read a second time. Its entries are either written out unchanged or
 * merged against the default module's files, with default files the archive lacks cloned in. Every
 * file written goes into one shared list so that a failure can delete them all.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.i18n.Lang;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.call.ImportLocalizationModuleRequest;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.FileUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ImportLocalizationModuleOperation extends AbstractLocalizationFileContentOperation {

    @Autowired
    private ExpertLocalizationFileService expertLocalizationFileService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * AUTO mode takes the copy path only when the archive's product version equals the running
     * one; any other mode or version is merged. Any Throwable, including errors, first deletes the
     * files recorded in createdFiles and is then wrapped, so a failed import leaves none of the
     * files it wrote.
     */
    public String run(ImportLocalizationModuleRequest request) throws ExpertLocalizationServiceException {
        File file = null;
        // Shared with the helper methods, which append each file they create; the catch block
        // relies on it being complete to undo a partial import.
        List<File> createdFiles = new ArrayList<>();
        try {
            DateTime startDate = DateTime.now();

            file = request.getFile();
            alerter.l7info("services.expert.localization.import.module.start", file);

            LocalizationModuleMetadata metadata = getLocalizationModuleMetadata(file);
            alerter.l7info("services.expert.localization.import.module.metadata", metadata);
            assertCanImport(metadata);

            if (ImportLocalizationModuleRequest.IMPORT_MODE.AUTO == request.getImportMode() && VersionService.getProductVersion().getVersion().equals(metadata.getProductVersion())) {
                copyFilesAsIs(file, metadata, createdFiles);
            } else {
                mergeFiles(file, metadata, createdFiles);
            }

            alerter.l7info("services.expert.localization.import.module.done", DatetimeUtils.getDateDifferenceMs(startDate, DateTime.now()), file);
            return metadata.getIdentifier();
        } catch (Throwable t) {
            FileUtils.deleteFiles(createdFiles);
            throw new ExpertLocalizationServiceException(t);
        } finally {
            // Runs after both success and failure, so with ALWAYS_DELETE the source archive is
            // removed even when the import throws.
            if (request.getSourceFileDeleteMode() == ImportLocalizationModuleRequest.DELETE_MODE.ALWAYS_DELETE) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * Throws when any stored module with the same identifier compares as a greater product version
     * than the archive's. For example, stored 5.2 against archive 5.1 is rejected, while stored
     * 5.1 against archive 5.1 passes, so re-importing the same or a newer version is allowed.
     */
    private void assertCanImport(LocalizationModuleMetadata metadata) throws ExpertLocalizationServiceException, StorageFolderServiceException, IOException {
        // One-element array so the lambda can record a match; captured locals must be effectively
        // final.
        final LocalizationModuleMetadata[] result = new LocalizationModuleMetadata[1];

        assertNonDefaultModule(metadata.getIdentifier());

        // The first lambda matches on identifier plus a strictly newer stored version. The second
        // stores the metadata it receives, so result[0] becomes non-null once any call reaches it.
        expertLocalizationMetadataService.iterateLocalizationModuleMetadata(localizationModuleMetadata ->
            localizationModuleMetadata.getIdentifier().equals(metadata.getIdentifier()) &&
                VersionComparator.compare(localizationModuleMetadata.getProductVersion(), metadata.getProductVersion()) > 0,
        localizationModuleMetadata -> result[0] = localizationModuleMetadata
        );

        if (result[0] != null) {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.import.module.exists", metadata.getIdentifier()));
        }
    }

    /**
     * The metadata entry is saved from the already parsed object, keeping the archive's product
     * version. Any other entry that the file service declines (null) aborts the whole import with
     * an invalid-file message.
     */
    private void copyFilesAsIs(File file, LocalizationModuleMetadata metadata, List<File> createdFiles) throws ExpertLocalizationServiceException {
        try {
            ZipUtils.processAllEntries(file, (stream, entry) -> {
                String name = FilenameUtils.getName(entry.getName());
                File createdFile;
                if (isExportMetadataFile(name)) {
                    createdFile = expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata);
                } else {
                    createdFile = expertLocalizationFileService.createLocalizationModuleFile(metadata.getIdentifier(), metadata.getLocale(),
                        entry.getName(), stream);
                    if (createdFile == null) {
                        throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.import.module.invalid.file", name));
                    }
                }
                // Recorded so the rollback in run can delete it.
                createdFiles.add(createdFile);
            });
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * The bundle must be processed first, because createMissingFiles clones only the default paths
     * not already present in createdFiles.
     */
    private void mergeFiles(File file, LocalizationModuleMetadata metadata, List<File> createdFiles) throws ExpertLocalizationServiceException {
        try {
            mergeFromLocalizationBundle(file, metadata, createdFiles);
            createMissingFiles(metadata, createdFiles);
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * Directory entries are skipped. For each other entry, a path the file service declines is
     * only logged, not fatal. An accepted file is written, then merged with the default module's
     * file at the same path, and the merged keys and values overwrite what was just written.
     */
    private void mergeFromLocalizationBundle(File file, LocalizationModuleMetadata metadata, List<File> createdFiles) throws Exception {
        ZipUtils.processAllEntries(file, (stream, entry) -> {
            if (entry.isDirectory()) {
                return; // Skip directories
            }
            String path = entry.getName();
            String name = FilenameUtils.getName(path);

            if (isExportMetadataFile(name)) {
                // Mutates the shared metadata to carry the running product version and the current
                // time before it is saved.
                metadata.setProductVersion(VersionService.getProductVersion().getVersion()).setUpdated(DateTime.now());
                File createdFile = expertLocalizationMetadataService.saveLocalizationModuleMetadata(metadata);
                createdFiles.add(createdFile);
            } else {
                File createdFile = expertLocalizationFileService.createLocalizationModuleFile(metadata.getIdentifier(), metadata.getLocale(),
                    path, stream);
                if (createdFile == null) {
                    alerter.l7info("services.expert.localization.import.module.redundant.file", path);
                } else {
                    createdFiles.add(createdFile);

                    // The default module's file at the same archive path is the merge base.
                    File englishFile = getLocalizationFile(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER, path);

                    JavascriptFileContent englishContent = getJavascriptLocalizationFileContent(englishFile);
                    JavascriptFileContent incomingContent = getJavascriptLocalizationFileContent(createdFile);
                    mergeJavascriptLocalizationFileContent(englishContent, incomingContent);
                    // The written file takes its keys and values from englishContent after the
                    // merge call, so the merged result is read from that object.
                    setJavascriptLocalizationFileContent(createdFile, englishContent.getKeys(), englishContent.getValues());
                }
            }
        });
    }

    /**
     * For each default file, its local path is compared with the local path of every created file,
     * and unmatched ones are cloned from the default into this module. For example, defaults a.js
     * and b.js with only a.js in the archive leads to b.js being cloned.
     */
    private void createMissingFiles(LocalizationModuleMetadata metadata, List<File> createdFiles) throws StorageFolderServiceException, IOException, ExpertLocalizationServiceException {

        List<File> defaultFiles = expertLocalizationFileService.listDefaultLocalizationFiles();

        for (File defaultFile : defaultFiles) {
            String localPath = ExpertLocalizationFileService.findValidLocalPath(defaultFile.getPath());

            boolean found = false;
            for (File createdFile : createdFiles) {
                String createdFilePath = ExpertLocalizationFileService.findValidLocalPath(createdFile.getPath());

                if (localPath.equals(createdFilePath)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                File clonedFile = expertLocalizationFileService.cloneLocalizationFileFromDefault(metadata.getIdentifier(), metadata.getLocale(),
                    localPath);
                // Added so rollback also removes clones.
                createdFiles.add(clonedFile);
            }
        }
    }

    /**
     * Parses every entry whose base name matches the metadata file name. If several match, the
     * last one parsed wins, and none found throws with the expected file name.
     */
    private LocalizationModuleMetadata getLocalizationModuleMetadata(File file) throws Exception {
        final LocalizationModuleMetadata[] metadata = new LocalizationModuleMetadata[1];
        ZipUtils.processAllEntries(file, (stream, entry) -> {
            String name = FilenameUtils.getName(entry.getName());
            if (isExportMetadataFile(name)) {
                metadata[0] = expertLocalizationMetadataService.parseLocalizationModuleMetadataFile(stream);
            }
        });
        if (metadata[0] == null) {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.import.module.no.md", ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT));
        }
        return metadata[0];
    }

    /**
     * Compares only the base name and ignores case, so a metadata file in any folder of the
     * archive matches.
     */
    private static boolean isExportMetadataFile(String name) {
        return name.equalsIgnoreCase(ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT);
    }

}
