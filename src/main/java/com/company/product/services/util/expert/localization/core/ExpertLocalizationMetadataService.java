package com.company.product.services.util.expert.localization.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModule;
import com.company.product.services.util.expert.localization.core.dto.LocalizationModuleMetadata;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExpertLocalizationMetadataService {

    @Autowired
    private StorageFolderService storageFolderService;

    /**
     * Resolves the same path as constructMetadataFile, for example identifier "abc" gives
     * localization-data/abc.txt. It does not check whether the file exists.
     */
    public File getLocalizationModuleMetadataFile(String moduleIdentifier) throws StorageFolderServiceException {
        File localizationBundlesFolder = storageFolderService.getFolder("localization-data");
        return new File(localizationBundlesFolder, moduleIdentifier + ExpertLocalizationConstants.METADATA_FILE_EXTENSION);
    }

    /**
     * Any Throwable, including missing files and JSON syntax errors, is wrapped in
     * ExpertLocalizationServiceException. A file with no content makes Gson return null rather
     * than throw.
     */
    public LocalizationModuleMetadata parseLocalizationModuleMetadataFile(File metadataFile) throws ExpertLocalizationServiceException {
        try {
            Gson gson = SerializationUtils.getSharedGsonInstance();
            try (Reader reader = new InputStreamReader(Files.newInputStream(metadataFile.toPath()), CommonConstants.UTF8_CHARSET)) {
                return gson.fromJson(reader, LocalizationModuleMetadata.class);
            }
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * Neither the reader nor the stream is closed here, so the caller still owns fis and must
     * close it.
     */
    public LocalizationModuleMetadata parseLocalizationModuleMetadataFile(InputStream fis) throws ExpertLocalizationServiceException {
        try {
            Gson gson = SerializationUtils.getSharedGsonInstance();
            return gson.fromJson(new InputStreamReader(fis, CommonConstants.UTF8_CHARSET), LocalizationModuleMetadata.class);
        } catch (Throwable t) {
            throw new ExpertLocalizationServiceException(t);
        }
    }

    /**
     * A one-element array holds the result because lambdas may only capture effectively final
     * locals. Matching uses the identifier inside the JSON, not the file name. If several files
     * carry the same identifier, the last one listed wins, and listFiles gives no order guarantee.
     * No match becomes a localized IOException.
     */
    public LocalizationModuleMetadata loadLocalizationModuleMetadata(String moduleIdentifier) throws StorageFolderServiceException, IOException {
        final LocalizationModuleMetadata[] output = new LocalizationModuleMetadata[1];
        iterateLocalizationModuleMetadata(lmm -> lmm.getIdentifier().equals(moduleIdentifier), lmm -> output[0] = lmm);
        if (output[0] == null) {
            throw new IOException(Lang.get("services.expert.localization.no.metadata", moduleIdentifier));
        }
        return output[0];
    }

    /**
     * Runs the same full scan as loadLocalizationModuleMetadata but reports a match as a boolean
     * instead of throwing; every metadata file is still parsed after a hit.
     */
    public boolean exists(String moduleIdentifier) throws StorageFolderServiceException, IOException {
        final LocalizationModuleMetadata[] output = new LocalizationModuleMetadata[1];
        iterateLocalizationModuleMetadata(lmm -> lmm.getIdentifier().equals(moduleIdentifier), lmm -> output[0] = lmm);
        return output[0] != null;
    }

    /**
     * Files.newOutputStream with default options creates the file or truncates an existing one.
     * Saving therefore replaces whatever metadata the identifier's file held, and the returned
     * file is that path.
     */
    public File saveLocalizationModuleMetadata(LocalizationModuleMetadata metadata) throws StorageFolderServiceException, IOException {
        File metadataFile = constructMetadataFile(metadata.getIdentifier());
        Gson gson = SerializationUtils.getSharedGsonInstance();
        try (Writer writer = new OutputStreamWriter(Files.newOutputStream(metadataFile.toPath()), CommonConstants.UTF8_CHARSET)) {
            gson.toJson(metadata, writer);
        }
        return metadataFile;
    }

    /**
     * A null predicate accepts every metadata file. Files whose names do not end in ".txt" are
     * skipped. listFiles returns null when the folder cannot be listed, and then nothing is
     * visited. An unreadable or malformed file throws out of the loop, so the files after it are
     * not visited. Each reader is closed before the next file is opened.
     */
    public void iterateLocalizationModuleMetadata(Predicate<LocalizationModuleMetadata> predicate, Consumer<LocalizationModuleMetadata> consumer) throws StorageFolderServiceException, IOException {
        File localizationBundlesFolder = storageFolderService.getFolder("localization-data");
        File[] files = localizationBundlesFolder.listFiles();
        Gson gson = SerializationUtils.getSharedGsonInstance();
        if (files != null) {
            for (File metadataFile : files) {
                if (metadataFile.getName().endsWith(ExpertLocalizationConstants.METADATA_FILE_EXTENSION)) {
                    try (Reader reader = new InputStreamReader(Files.newInputStream(metadataFile.toPath()), CommonConstants.UTF8_CHARSET)) {
                        LocalizationModuleMetadata metadata = gson.fromJson(reader, LocalizationModuleMetadata.class);
                        if (predicate == null || predicate.test(metadata)) {
                            consumer.accept(metadata);
                        }
                    }
                }
            }
        }
    }

    /**
     * The flag is true when no identifier is given or when ExpertLocalizationUtils.isDefaultModule
     * accepts it; for example null makes this module the default. The module is builtin, cannot be
     * edited or deleted, has order 0, and takes both timestamps from the release date in UTC.
     */
    public static LocalizationModule createDefaultLocalizationModule(String defaultLocalizationModuleIdentifier) {
        ProductVersion productVersion = VersionService.getProductVersion();
        boolean defaultModule = defaultLocalizationModuleIdentifier == null || ExpertLocalizationUtils.isDefaultModule(defaultLocalizationModuleIdentifier);
        return new LocalizationModule()
                .setIdentifier(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER)
                .setLocale(ExpertLocalizationConstants.DEFAULT_LOCALE)
                .setDisplayName(ExpertLocalizationConstants.DEFAULT_DISPLAY_NAME)
                .setName(Lang.get("services.expert.localization.default.name"))
                .setDescription(Lang.get("services.expert.localization.default.description"))
                .setCopyright(productVersion.getCopyright())
                .setVersion(productVersion.getVersion())
                .setCanDelete(false)
                .setCanEdit(false)
                .setBuiltin(true)
                .setDefaultModule(defaultModule)
                .setOrder(0)
                .setAdded(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC))
                .setUpdated(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC));
    }

    /**
     * The metadata counterpart of the module factory. It sets no delete or default flags and
     * stores the product version string in productVersion.
     */
    public static LocalizationModuleMetadata createDefaultLocalizationModuleMetadata() {
        ProductVersion productVersion = VersionService.getProductVersion();
        return new LocalizationModuleMetadata()
                .setIdentifier(ExpertLocalizationConstants.DEFAULT_MODULE_IDENTIFIER)
                .setLocale(ExpertLocalizationConstants.DEFAULT_LOCALE)
                .setDisplayName(ExpertLocalizationConstants.DEFAULT_DISPLAY_NAME)
                .setName(Lang.get("services.expert.localization.default.name"))
                .setDescription(Lang.get("services.expert.localization.default.description"))
                .setCopyright(productVersion.getCopyright())
                .setAdded(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC))
                .setUpdated(new DateTime(productVersion.getReleaseDate(), DateTimeZone.UTC))
                .setProductVersion(VersionService.getProductVersion().getVersion())
                .setCanEdit(false)
                .setBuiltin(true)
                .setOrder(0);
    }

    /**
     * Computes the same path as getLocalizationModuleMetadataFile; saveLocalizationModuleMetadata
     * writes to the file it returns.
     */
    public File constructMetadataFile(String localizationModuleIdentifier) throws StorageFolderServiceException {
        File localizationBundlesFolder = storageFolderService.getFolder("localization-data");
        return new File(localizationBundlesFolder, localizationModuleIdentifier + ExpertLocalizationConstants.METADATA_FILE_EXTENSION);
    }

}
