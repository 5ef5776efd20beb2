/*
 * Builds the index store's paths as fileIndexingFolder, then backupRepositoryUuid, then
 * backupObjectUuid, with each index archived as indexUuid.zip. Only File objects are made; nothing
 * is created or checked on disk.
 */
package com.company.product.services.indexing.core;

import java.io.File;

/**
 * Where file indexes are kept on disk.
 */
public final class FileIndexingUtils {

    private static final String ARCHIVE_EXTENSION = ".zip";

    /**
     * The constructor is private because the class holds only static helpers.
     */
    private FileIndexingUtils() {
    }

    /**
     * The folder the file indexes of a backup repository are kept in: one folder per repository
     * under the file indexing folder.
     */
    public static File getDataFolderForBackupRepository(File fileIndexingFolder, String backupRepositoryUuid) {
        return new File(fileIndexingFolder, backupRepositoryUuid);
    }

    /**
     * The folder the file indexes of a backup object are kept in, inside its repository's folder.
     */
    public static File getDataFolderForBackupObject(File fileIndexingFolder, String backupRepositoryUuid, String backupObjectUuid) {
        // Nests inside the repository folder, so deleting the repository's folder also removes
        // every backup object's index folder.
        return new File(getDataFolderForBackupRepository(fileIndexingFolder, backupRepositoryUuid), backupObjectUuid);
    }

    /**
     * The archive of one index in its backup object's folder, named by the index.
     */
    public static File generateFileIndexingIndexArchiveFile(File indexDir, String indexUuid) {
        // For example, an index "abc" in folder d gives the file abc.zip inside d.
        return new File(indexDir, indexUuid + ARCHIVE_EXTENSION);
    }
}
