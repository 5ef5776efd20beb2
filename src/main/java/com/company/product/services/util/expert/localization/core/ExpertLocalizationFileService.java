/*
 * Maps localization modules to their message files under the web application folder, and creates,
 * copies, renames and deletes those files. getLocalizationFile places every file by a UI
 * localization path plus, for a non-default module, a folder from the module identifier and a file
 * name from the locale. findValidLocalPath turns any file path or bundle entry name back into its
 * UI localization path, so bundle entries can be written to the matching module files. Non-default
 * modules need their locale, which is read from the metadata service where the caller does not
 * pass it.
 */
package com.company.product.services.util.expert.localization.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.storage.core.StorageFolderServiceException;
import com.company.product.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.io.FilenameUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The files of the localization modules. The default module's files are
 * "<web application><path>/messages_en_US.js" for each of the UI localization paths; another
 * module's are "<web application><path>/<module file string>/messages_<language>_<country>.js",
 * so the pages load them the same way. A "local path" is the UI localization path a file belongs
 * to, e.g. "/js/app/localization".
 */
@Service
public class ExpertLocalizationFileService {

    @Autowired
    private ExpertLocalizationMetadataService expertLocalizationMetadataService;

    /**
     * The UI localization path that the given path (a file path or a bundle entry name, with either
     * separator) lies in; the longest when several match, null when none does.
     */
    public static String findValidLocalPath(String path) {
        if (path == null) {
            return null;
        }
        // Both separators and a missing leading slash are normalized, so
        // js\app\localization\messages_en_US.js becomes /js/app/localization/messages_en_US.js and
        // matches /js/app/localization.
        String normalized = path.replace('\\', '/');
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        String result = null;
        for (String localPath : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
            // The local path must be followed by a slash, so /js/app/localization2/x.js does not
            // match /js/app/localization. When one local path contains another, the longer one
            // wins.
            if (normalized.contains(localPath + "/") && (result == null || localPath.length() > result.length())) {
                result = localPath;
            }
        }
        return result;
    }

    /**
     * "messages_de_DE.js" for "de_DE"; a locale without a country gives "messages_de_.js".
     */
    public static String toLocalizationFileName(String locale) {
        // The locale is split at the first underscore only: "zh_Hant_TW" passes "zh" and "Hant_TW"
        // as the two format arguments. A null locale throws here.
        String[] parts = locale.split("_", 2);
        return MessageFormat.format(ExpertLocalizationConstants.LOCALIZATION_FILE_NAME, parts[0], parts.length > 1 ? parts[1] : "");
    }

    public File getDefaultLocalizationFile(String localPath) {
        return new File(CommonConstants.PATH_WEBAPP + localPath, ExpertLocalizationConstants.LOCALIZATION_FILE_NAME_DEFAULT);
    }

    /**
     * The file of the module for the local path; the default module's when the identifier is the
     * default one. The file is not checked.
     */
    public File getLocalizationFile(String identifier, String locale, String localPath) {
        // The default branch never reads the locale, so callers may pass null for the default
        // module.
        if (ExpertLocalizationUtils.isDefaultModule(identifier)) {
            return getDefaultLocalizationFile(localPath);
        }
        // For example, module "fr" with locale "fr_FR" and local path "/js/app/localization"
        // resolves to <web application>/js/app/localization/fr/messages_fr_FR.js.
        File folder = new File(CommonConstants.PATH_WEBAPP + localPath, ExpertLocalizationUtils.toFileString(identifier));
        return new File(folder, toLocalizationFileName(locale));
    }

    /**
     * The default module's files that exist, in the order of the UI localization paths.
     */
    public List<File> listDefaultLocalizationFiles() {
        List<File> result = new ArrayList<>();
        for (String localPath : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
            File file = getDefaultLocalizationFile(localPath);
            if (file.isFile()) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * Gives each default file to the consumer (default module), or each file of the module that
     * exists; the module's locale is read from its metadata.
     */
    public void iterateExistingLocalizationFiles(String identifier, Consumer<File> consumer) throws StorageFolderServiceException, IOException {
        if (ExpertLocalizationUtils.isDefaultModule(identifier)) {
            listDefaultLocalizationFiles().forEach(consumer);
            return;
        }
        // The locale is read once for all paths, because every file of a module shares it.
        String locale = expertLocalizationMetadataService.loadLocalizationModuleMetadata(identifier).getLocale();
        for (String localPath : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
            File file = getLocalizationFile(identifier, locale, localPath);
            if (file.isFile()) {
                consumer.accept(file);
            }
        }
    }

    /**
     * A new module gets a copy of every default file.
     */
    public List<File> createLocalizationModuleFiles(String identifier, String locale) throws IOException {
        List<File> result = new ArrayList<>();
        try {
            for (File defaultFile : listDefaultLocalizationFiles()) {
                // The local path is recovered from the default file's own path, so each copy lands
                // under the same local path as the default file it came from.
                result.add(cloneLocalizationFileFromDefault(identifier, locale, findValidLocalPath(defaultFile.getPath())));
            }
            return result;
        } catch (IOException | RuntimeException e) {
            // Files already copied before the failure are deleted, so no half-built set of module
            // files remains.
            FileUtils.deleteFiles(result);
            throw e;
        }
    }

    /**
     * Copies the default file of the local path to the module's file, replacing it.
     */
    public File cloneLocalizationFileFromDefault(String identifier, String locale, String localPath) throws IOException {
        File source = getDefaultLocalizationFile(localPath);
        File target = getLocalizationFile(identifier, locale, localPath);
        // The check is needed because this public method can be called with any local path, not
        // only those listDefaultLocalizationFiles found.
        if (!source.isFile()) {
            throw new IOException(Lang.get("services.expert.localization.no.default.file", source.getPath()));
        }
        FileUtils.forceMkdirParent(target);
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Writes a file of a bundle, read from the stream (left open), as the module's file of the
     * local path the entry lies in. Returns null, writing nothing, for an entry that is no UI
     * localization file ("messages*.js" in a UI localization path).
     */
    public File createLocalizationModuleFile(String identifier, String locale, String path, InputStream stream) throws IOException {
        String localPath = findValidLocalPath(path);
        String name = FilenameUtils.getName(path.replace('\\', '/'));
        if (localPath == null || ExpertLocalizationUtils.isDefaultModule(identifier)
                || !name.startsWith(ExpertLocalizationConstants.UI_LOCALIZATION_FILE_NAME) || !name.endsWith(".js")) {
            return null;
        }
        // The target name comes from the locale, not from the entry: an entry
        // js/app/localization/messages_fr_FR.js written with locale "de_DE" becomes
        // messages_de_DE.js.
        File target = getLocalizationFile(identifier, locale, localPath);
        FileUtils.forceMkdirParent(target);
        Files.copy(stream, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Renames the module's files from the old locale's names to the new one's.
     */
    public void renameLocalizationFiles(String identifier, String oldLocale, String newLocale) throws IOException {
        for (String localPath : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
            File source = getLocalizationFile(identifier, oldLocale, localPath);
            if (source.isFile()) {
                File target = getLocalizationFile(identifier, newLocale, localPath);
                // The old and new names lie in the same module folder. A missing source file is
                // skipped, and an existing file with the new name is replaced.
                Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Deletes the module's files and their folders, and its metadata file. The default module's
     * files are never deleted.
     */
    public void deleteLocalizationFiles(String identifier, String locale) throws StorageFolderServiceException {
        if (ExpertLocalizationUtils.isDefaultModule(identifier)) {
            return;
        }
        for (String localPath : ExpertLocalizationConstants.UI_LOCALIZATION_PATHS) {
            File file = getLocalizationFile(identifier, locale, localPath);
            FileUtils.deleteQuietly(file);
            File folder = file.getParentFile();
            String[] left = folder.list();
            // list returns null when the folder does not exist, and a folder that still holds
            // other files is kept.
            if (left != null && left.length == 0) {
                FileUtils.deleteQuietly(folder);
            }
        }
        // The metadata file is deleted after the module files, whatever happened to them.
        FileUtils.deleteQuietly(expertLocalizationMetadataService.constructMetadataFile(identifier));
    }
}
