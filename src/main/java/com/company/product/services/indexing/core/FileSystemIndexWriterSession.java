/*
 * Writes, archives, clones and deletes file-index data on disk, with paths rooted in a folder
 * fixed at construction. Indexing data first goes to per-disk CSV files and a metadata.txt under
 * temp/<indexUuid>. It is then zipped into one archive per index inside a repository/object data
 * folder, and the temp files are removed afterwards. The delete methods log and swallow their
 * errors, whereas the write, archive, metadata and clone methods raise them.
 */
package com.company.product.services.indexing.core;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.services.indexing.core.call.FileIndexingArchiveCloneRequest;
import com.company.product.services.indexing.core.call.FileIndexingArchiveDataRequest;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.zip.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.io.FileUtils;

public class FileSystemIndexWriterSession implements AutoCloseable {

    /**
     * The first CSV column marks the record as added (+) or removed (-), and the last column marks
     * it as a file (1) or folder (0).
     */
    private static final char FILE_ADDED = '+';
    private static final char FILE_REMOVED = '-';
    public static final char TYPE_FILE = '1';
    private static final char TYPE_FOLDER = '0';

    private final Alerter alerter;
    private final File fileIndexingFolder;

    /**
     * Opens no resources; both fields are only stored.
     */
    public FileSystemIndexWriterSession(Alerter alerter, File fileIndexingFolder) {
        this.alerter = alerter;
        this.fileIndexingFolder = fileIndexingFolder;
    }

    /**
     * Only the temp directory is created here. The returned File handles point to CSV files that
     * do not exist until write appends to them. They come back in the same order as diskUuids, and
     * a duplicate UUID yields the same path twice.
     */
    public List<File> createEmptyFiles(String indexUuid, List<String> diskUuids) {
        List<File> csvFiles = new LinkedList<>();

        File targetDir = new File(fileIndexingFolder, generateFileIndexingTempFilePath(indexUuid));
        if (!targetDir.exists()) {
            targetDir.mkdirs();
        }

        for (String diskUuid : diskUuids) {
            File csvFile = new File(targetDir, diskUuid + ".csv");
            alerter.l7info("services.job.indexing.result.create.temp.file", csvFile.getAbsolutePath());

            csvFiles.add(csvFile);
        }

        return csvFiles;
    }

    /**
     * Opens the file in append mode, so repeated calls for one disk add rows. Each record is
     * status, full name, modified, size, type; an added file gives "+", name, modified, size, "1".
     * Closing the printer also closes the stream.
     */
    public void write(File csvFile, List<FileIndexingObject> fileIndexingData) throws IOException {
        PrintWriter out = new PrintWriter(new FileOutputStream(csvFile, true));
        try (CSVPrinter printer = new CSVPrinter(out, CSVFormat.DEFAULT)) {
            for (FileIndexingObject rec : fileIndexingData) {
                printer.printRecord(getIndexingObjectStatus(rec), rec.getFullName(), rec.getModified(), rec.getSize(), getIndexingObjectType(rec));
            }
        }
    }

    /**
     * Overwrites any earlier metadata.txt for the same index UUID.
     */
    public File createFileIndexingMetadataFile(String indexUuid, String metadataString) throws FileIndexingServiceException {
        try {
            File targetDir = new File(fileIndexingFolder, generateFileIndexingTempFilePath(indexUuid));
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            File metadataFile = new File(targetDir, "metadata.txt");
            FileUtils.writeStringToFile(metadataFile, metadataString, StandardCharsets.UTF_8);

            return  metadataFile;
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * The target folder is built from the folder in the request, not the session's own folder. The
     * return value is the archive size in bytes.
     */
    public long moveFileIndexingDataToArchive(FileIndexingArchiveDataRequest request) throws FileIndexingServiceException {
        try {
            File targetDir = FileIndexingUtils.getDataFolderForBackupObject(request.getFileIndexingFolder(), request.getBackupRepositoryUuid(), request.getBackupObjectUuid());
            if (!targetDir.exists()) {
                targetDir.mkdirs();
            }

            return putToArchiveFileIndexingFile(targetDir, request.getFiles(), request.getIndexUuid());
        } catch (Throwable t) {
            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * Deletes one index's archive. If the directory that held it is then empty, the whole
     * backup-object folder is removed.
     */
    public void deleteFileIndexingArchiveFiles(File fileIndexingFolder, String indexUuid, String backupRepositoryUuid, String backupObjectUuid) {
        try {
            File indexDir = FileIndexingUtils.getDataFolderForBackupObject(fileIndexingFolder, backupRepositoryUuid, backupObjectUuid);
            if (indexDir.exists()) {
                alerter.l7info("services.job.indexing.delete.folder", indexDir.getAbsolutePath());

                File archiveFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(indexDir, indexUuid);
                if (archiveFile.exists()) {
                    File parent = archiveFile.getParentFile();
                    FileUtils.delete(archiveFile);

                    File[] itemContent = parent.listFiles();
                    if (itemContent != null && itemContent.length == 0) {
                        FileUtils.deleteDirectory(indexDir);
                    }
                }
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Recursively deletes the repository's whole data folder, which holds every backup object's
     * archives.
     */
    public void deleteFileIndexingArchiveFiles(File fileIndexingFolder, String backupRepositoryUuid){
        try {
            File indexDir = FileIndexingUtils.getDataFolderForBackupRepository(fileIndexingFolder, backupRepositoryUuid);
            if (indexDir.exists()) {
                alerter.l7info("services.job.indexing.delete.repository.folder", indexDir.getAbsolutePath());
                FileUtils.deleteDirectory(indexDir);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * parent serves only as a flag. The temp directory is deleted only if at least one CSV file
     * was listed or metadata.txt existed, so an empty list with no metadata deletes nothing.
     */
    public void deleteFileIndexingTempFiles(String indexUuid, List<File> csvFiles) {
        try {
            String fileIndexingFilePath = generateFileIndexingTempFilePath(indexUuid);
            File tempFileIndexingDir = new File(fileIndexingFolder, fileIndexingFilePath);

            File parent = null;
            // Delete csv File
            for (File csvFile : csvFiles) {
                if (parent == null) {
                    parent = csvFile.getParentFile();
                }

                if (csvFile.exists()) {
                    csvFile.delete();
                }
            }

            File metadataFile = new File(tempFileIndexingDir, "metadata.txt");
            if (metadataFile.exists()) {
                parent = metadataFile.getParentFile();
                metadataFile.delete();
            }

            if(parent != null){
                FileUtils.deleteDirectory(tempFileIndexingDir);
            }
        } catch (Throwable e) {
            alerter.error(e);
        }
    }

    /**
     * Removes the whole temp directory, which means the temp files of every index at once.
     */
    public void deleteFileIndexingTempFolder() {
        try {
            File tempDir = new File(fileIndexingFolder, "temp");
            FileUtils.deleteDirectory(tempDir);
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Zip errors are logged and rethrown. The returned size is whatever is on disk, and 0 if no
     * file exists.
     */
    private long putToArchiveFileIndexingFile(File indexDir, List<File> files, String indexUuid) {
        File targetZipFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(indexDir, indexUuid);

        // Create a new zip file
        try (ZipOutputStream zos = ZipUtils.create(targetZipFile)) {
            ZipUtils.addFilesToZip(zos, files, "", null, true, false);
            zos.finish();
        } catch (Throwable t) {
            alerter.error(t);
            throw new RuntimeException(t);
        }

        return targetZipFile.length();
    }

    /**
     * Copies the source archive byte for byte, then opens the copy as a zip file system and
     * replaces /metadata.txt so the clone describes the target savepoint. Closing the zip file
     * system writes the change into the archive.
     */
    public void cloneFileIndexingArchive(FileIndexingArchiveCloneRequest request) throws FileIndexingServiceException {
        File targetIndexFile = null;
        try {
            File targetFileIndexingDataFolder = request.getTargetFileIndexingDataFolder();

            if(!targetFileIndexingDataFolder.exists()) {
                targetFileIndexingDataFolder.mkdirs();
            }

            File sourceIndexFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(request.getSourceFileIndexingDataFolder(), request.getSourceIndexUuid());
            targetIndexFile = FileIndexingUtils.generateFileIndexingIndexArchiveFile(targetFileIndexingDataFolder, request.getTargetIndexUuid());

            FileUtils.copyFile(sourceIndexFile, targetIndexFile);

            Path newMetadataFilePath = Paths.get(request.getMetadata().getPath());
            Path targetZipFilePath = Paths.get(targetIndexFile.getPath());

            // The null ClassLoader cast selects the newFileSystem(Path, ClassLoader) overload over
            // the Map overload.
            try (FileSystem fs = FileSystems.newFileSystem(targetZipFilePath, (ClassLoader) null)) {
                Path metadataFileInsideZipPath = fs.getPath("/metadata.txt");
                Files.copy(newMetadataFilePath, metadataFileInsideZipPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Throwable t) {
            // Deleting the partial copy means a failed clone leaves no target archive behind.
            if(targetIndexFile != null) {
                targetIndexFile.delete();
            }

            throw new FileIndexingServiceException(t);
        }
    }

    /**
     * Gives a path relative to the indexing folder; for example, index "abc" maps to "temp/abc".
     */
    private static String generateFileIndexingTempFilePath(String indexUuid) {
        return "temp/" + indexUuid;
    }

    private char getIndexingObjectStatus(FileIndexingObject object) {
        return object.isAdded() ? FILE_ADDED : FILE_REMOVED;
    }

    private char getIndexingObjectType(FileIndexingObject object) {
        return object.isFile() ? TYPE_FILE : TYPE_FOLDER;
    }

    /**
     * Does nothing; it exists so sessions can be used in try-with-resources.
     */
    @Override
    public void close() throws Exception {

    }
}
