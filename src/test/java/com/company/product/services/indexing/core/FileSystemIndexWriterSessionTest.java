/*
 * Tests the file system side of file indexing inside a temporary folder. A session creates one
 * empty CSV per disk under temp/<index>, appends batches of added and removed entries to it and
 * writes a metadata file. Those files are then zipped into <repository>/<object>/<index>.zip,
 * which can be cloned to another index with new metadata and deleted again. The tests check file
 * locations, CSV lines, zip entries and that cleanup removes the emptied folders.
 */
package com.company.product.services.indexing.core;

import com.company.product.api.plugin.features.indexing.model.FileIndexingObject;
import com.company.product.services.indexing.core.call.FileIndexingArchiveCloneRequest;
import com.company.product.services.indexing.core.call.FileIndexingArchiveDataRequest;
import com.company.product.services.util.logging.core.AlerterImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileSystemIndexWriterSessionTest {

    @TempDir
    File folder;

    /**
     * The session logs through a test logger and has the temp folder as its root, so every path
     * below is resolved against that folder.
     */
    private FileSystemIndexWriterSession session() {
        return new FileSystemIndexWriterSession(new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null), folder);
    }

    /**
     * Reads one zip entry in full as UTF-8 text; the entry must exist.
     */
    private static String read(ZipFile zip, String entry) throws Exception {
        return new String(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void eachDiskGetsACsvOfAddedAndRemovedItemsThatBatchesAppendTo() throws Exception {
        FileSystemIndexWriterSession session = session();
        List<File> csvFiles = session.createEmptyFiles("ix-1", List.of("d-1"));
        // Each disk id gives one file named <disk>.csv under temp/<index uuid>.
        assertEquals(new File(folder, "temp/ix-1/d-1.csv"), csvFiles.get(0));

        session.write(csvFiles.get(0), List.of(new FileIndexingObject().setFullName("/a/f.txt").setModified(100L).setSize(5L).setAdded(true).setFile(true)));
        session.write(csvFiles.get(0), List.of(new FileIndexingObject().setFullName("/a/dir").setModified(200L).setSize(0L).setAdded(false).setFile(false)));

        // Each line is + or - for added or removed, the full name, the modified time, the size,
        // then 1 for a file or 0 for a folder; the second batch follows the first instead of
        // overwriting it.
        assertEquals(List.of("+,/a/f.txt,100,5,1", "-,/a/dir,200,0,0"), Files.readAllLines(csvFiles.get(0).toPath()));

        session.createFileIndexingMetadataFile("ix-1", "meta");
        // Deleting the temp files removes the whole temp/ix-1 folder, including the metadata file
        // that was not in the list.
        session.deleteFileIndexingTempFiles("ix-1", csvFiles);
        assertFalse(new File(folder, "temp/ix-1").exists());
    }

    @Test
    void anIndexIsArchivedPerBackupObjectClonedWithNewMetadataAndItsEmptyFolderRemovedWithIt() throws Exception {
        FileSystemIndexWriterSession session = session();
        File csv = session.createEmptyFiles("ix-1", List.of("d-1")).get(0);
        session.write(csv, List.of(new FileIndexingObject().setFullName("/f").setModified(1L).setSize(1L).setAdded(true).setFile(true)));
        // The metadata written here, old, turns up as the metadata.txt entry of the archive below.
        List<File> files = new ArrayList<>(List.of(csv, session.createFileIndexingMetadataFile("ix-1", "old")));

        long size = session.moveFileIndexingDataToArchive(new FileIndexingArchiveDataRequest().setFileIndexingFolder(folder)
                .setBackupRepositoryUuid("repo").setBackupObjectUuid("obj").setIndexUuid("ix-1").setFiles(files));
        File archive = new File(folder, "repo/obj/ix-1.zip");
        // The returned size is the byte length of the zip written at repo/obj/ix-1.zip.
        assertEquals(archive.length(), size);
        assertTrue(size > 0);

        File newMetadata = new File(folder, "new-metadata.txt");
        Files.writeString(newMetadata.toPath(), "new");
        // The clone copies the source archive to repo/obj2/ix-2.zip and replaces only its metadata
        // entry, so the disk CSV reads the same in both zips.
        session.cloneFileIndexingArchive(new FileIndexingArchiveCloneRequest().setMetadata(newMetadata)
                .setSourceFileIndexingDataFolder(new File(folder, "repo/obj")).setSourceIndexUuid("ix-1")
                .setTargetFileIndexingDataFolder(new File(folder, "repo/obj2")).setTargetIndexUuid("ix-2"));
        try (ZipFile source = new ZipFile(archive); ZipFile clone = new ZipFile(new File(folder, "repo/obj2/ix-2.zip"))) {
            assertEquals("old", read(source, "metadata.txt"));
            assertEquals("new", read(clone, "metadata.txt"));
            assertEquals(read(source, "d-1.csv"), read(clone, "d-1.csv"));
        }

        // Deleting the archive of ix-1 also removes the repo/obj folder it leaves empty, while the
        // clone in repo/obj2 stays.
        session.deleteFileIndexingArchiveFiles(folder, "ix-1", "repo", "obj");
        assertFalse(new File(folder, "repo/obj").exists());
        assertTrue(new File(folder, "repo/obj2/ix-2.zip").exists());
    }

    @Test
    void aFailedCloneLeavesNoPartialArchive() throws Exception {
        FileSystemIndexWriterSession session = session();
        // An archive that holds only the metadata file is enough as a clone source.
        File metadata = session.createFileIndexingMetadataFile("ix-1", "old");
        session.moveFileIndexingDataToArchive(new FileIndexingArchiveDataRequest().setFileIndexingFolder(folder)
                .setBackupRepositoryUuid("repo").setBackupObjectUuid("obj").setIndexUuid("ix-1").setFiles(List.of(metadata)));

        File target = new File(folder, "repo/obj2");
        // A metadata file that does not exist makes the clone throw a
        // FileIndexingServiceException, and no target zip is left behind.
        assertThrows(FileIndexingServiceException.class, () -> session.cloneFileIndexingArchive(new FileIndexingArchiveCloneRequest()
                .setMetadata(new File(folder, "missing.txt")).setSourceFileIndexingDataFolder(new File(folder, "repo/obj"))
                .setSourceIndexUuid("ix-1").setTargetFileIndexingDataFolder(target).setTargetIndexUuid("ix-2")));
        assertFalse(new File(target, "ix-2.zip").exists());
    }
}
