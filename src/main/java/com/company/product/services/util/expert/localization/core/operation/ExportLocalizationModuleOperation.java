/*
 * Packs one localization module into a zip bundle: its metadata as JSON, then each existing module
 * file under its UI localization path. run builds the metadata for the default module and loads it
 * for any other, chooses the target, gathers the files through the file service and writes the
 * zip. Any failure deletes the target and is rethrown wrapped.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationConstants;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationFileService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationMetadataService;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationUtils;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.FileUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExportLocalizationModuleOperation extends AbstractLocalizationOperation {

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Writes the module's bundle: its metadata as "metadata.txt" and each of its files under the UI
     * localization path it belongs to. A null target gives a new file in the temporary folder,
     * named "localization bundle <display name> for <product> (<version>).zip". A partly written
     * bundle is deleted.
     */
    public File run(String identifier, File target) throws ExpertLocalizationServiceException {
        File result = target;
        try {
            LocalizationModuleMetadata metadata = ExpertLocalizationUtils.isDefaultModule(identifier)
                    ? ExpertLocalizationMetadataService.createDefaultLocalizationModuleMetadata()
                    : expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier);

            if (result == null) {
                ProductVersion productVersion = VersionService.getProductVersion();
                String name = MessageFormat.format(ExpertLocalizationConstants.LOCALIZATION_BUNDLE_EXPORT_NAME,
                        metadata.getDisplayName(), productVersion.getProductName(), productVersion.getVersion());
                // Characters that many file systems reject become underscores, so a display name
                // "Deutsch/Schweiz" gives "Deutsch_Schweiz" in the bundle name.
                result = new File(storageFolderService.getTempFolder(), name.replaceAll("[\\\\/:*?\"<>|]", "_") + ".zip");
            }
            FileUtils.forceMkdirParent(result);

            List<File> files = new ArrayList<>();
            // The files are gathered before the zip is opened, so the zip is only created once the
            // file list is known.
            localizationFileService.iterateExistingLocalizationFiles(identifier, files::add);

            try (ZipOutputStream zos = ZipUtils.create(result)) {
                ZipUtils.addFileToZip(zos, SerializationUtils.getSharedGsonInstance().toJson(metadata), null,
                        ExpertLocalizationConstants.METADATA_FILE_NAME_FOR_EXPORT, null);
                for (File file : files) {
                    String localPath = ExpertLocalizationFileService.findValidLocalPath(file.getPath());
                    // Every file from iterateExistingLocalizationFiles lies in a UI localization
                    // path, so localPath is not null here. Dropping its leading slash stores
                    // /js/app/localization as the relative folder js/app/localization in the zip.
                    ZipUtils.addFileToZip(zos, file, localPath.substring(1), null, null, false);
                }
            }
            // The try block closes the zip before the file is returned, so the caller gets a
            // complete bundle.
            return result;
        } catch (Throwable t) {
            if (result != null) {
                // A target passed in by the caller is deleted too, even if it existed before, and
                // Errors are wrapped like any other failure.
                FileUtils.deleteQuietly(result);
            }
            throw new ExpertLocalizationServiceException(t);
        }
    }
}
