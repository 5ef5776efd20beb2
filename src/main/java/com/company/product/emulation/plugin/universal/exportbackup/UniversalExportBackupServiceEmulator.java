/*
 * Exports one savepoint of an emulated repository into a folder. The three export calls differ
 * only in how they pick the folder. They then share one routine that checks, in order, the
 * repository, the backup, the savepoint and the folder, then filters the disks and reserves a
 * distinct file per disk. Only after all that does it write the files while reporting progress up
 * to 10000. The repository is read through the service's own repository emulator, so detachment
 * and metadata come from that emulator.
 */
package com.company.product.emulation.plugin.universal.exportbackup;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.exportbackup.ExportBackupConstants;
import com.company.product.api.plugin.features.exportbackup.ExportBackupException;
import com.company.product.api.plugin.features.exportbackup.ExportBackupException.ExportBackupFailureReason;
import com.company.product.api.plugin.features.exportbackup.ExportBackupService;
import com.company.product.api.plugin.features.exportbackup.call.CommonExportRequest;
import com.company.product.api.plugin.features.exportbackup.call.ExportToCifsRequest;
import com.company.product.api.plugin.features.exportbackup.call.ExportToLocalRequest;
import com.company.product.api.plugin.features.exportbackup.call.ExportToNfsRequest;
import com.company.product.api.plugin.features.exportbackup.model.ExportSource;
import com.company.product.api.plugin.features.repository.call.RepositoryQueryResponse;
import com.company.product.api.plugin.features.repository.model.AbstractPluginBackupObject;
import com.company.product.api.plugin.features.repository.model.AbstractPluginSavepoint;
import com.company.product.api.plugin.features.repository.model.PboDisk;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.repository.model.PluginFolder;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.dto.Triplet;
import com.company.product.emulation.plugin.universal.repository.BackupEmulatorMetadata;
import com.company.product.emulation.plugin.universal.repository.UniversalRepositoryServiceEmulator;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * Backup export emulated on this machine. The disks of a savepoint in an emulated repository are
 * exported as one file per disk, named after the backup and the disk, with the extension of the
 * chosen format, into the target folder. A CIFS or NFS share is emulated by a folder in the
 * temporary directory named after the share path, as the repository emulator does for object
 * storage. As the emulated repository keeps no disk data, each file holds a descriptor of the
 * exported disk.
 */
public class UniversalExportBackupServiceEmulator implements ExportBackupService {

    /**
     * Parent folder, under the JVM temporary directory, of every share folder.
     */
    private static final String SHARE_FOLDER = "ProductExportShares";
    /**
     * Pause after each disk file, passed to Utils.sleepPeacefully, so an export takes time in
     * proportion to its disk count.
     */
    private static final long DISK_WAIT = 500L;

    /**
     * Built from the same services. Export only reads through it and never locks the repository.
     */
    private final UniversalRepositoryServiceEmulator repositoryService;
    private final Logger log;

    public UniversalExportBackupServiceEmulator(LogService ls, ProductMetadataService pms, LocalizationService locs) {
        this.repositoryService = new UniversalRepositoryServiceEmulator(ls, pms, locs);
        this.log = ls.getDefaultLogger();
    }

    @Override
    public void exportToLocal(ExportToLocalRequest request) throws GenericException {
        // The path is used as given and must already be a writable directory, since export never
        // creates it.
        export(request, new File(request.getPath()));
    }

    @Override
    public void exportToCifs(ExportToCifsRequest request) throws GenericException {
        // CIFS and NFS map a share path to the same folder, so both protocols land in one place.
        export(request, shareFolder(request.getFolder()));
    }

    @Override
    public void exportToNfs(ExportToNfsRequest request) throws GenericException {
        export(request, shareFolder(request.getFolder()));
    }

    /**
     * The share is reachable when its folder can be made and written to.
     */
    @Override
    public void testShareConnection(TransporterHostInfo transporter, PluginFolder folder) throws GenericException {
        File shareFolder = shareFolder(folder);
        // Unlike an export, the test creates a missing share folder, so a passing test prepares
        // the folder a later share export needs.
        if (!shareFolder.isDirectory() && !shareFolder.mkdirs()) {
            throw new GenericException("Cannot reach the share " + folder.getPath());
        }
        if (!shareFolder.canWrite()) {
            throw new GenericException("Cannot write to the share " + folder.getPath());
        }
    }

    /**
     * The folder that stands in for the share.
     */
    public static File shareFolder(PluginFolder folder) {
        // Colons and both kinds of slash each become an underscore, so //host/share gives the
        // folder name __host_share. Paths differing only in those characters share a folder.
        return new File(System.getProperty("java.io.tmpdir") + File.separatorChar + SHARE_FOLDER,
                folder.getPath().replaceAll("[:/\\\\]", "_"));
    }

    /**
     * Every check that can refuse the export runs before the first file is written, so a refused
     * export leaves the folder untouched. Only an I/O failure while writing can leave some disk
     * files behind.
     */
    private void export(CommonExportRequest request, File folder) throws GenericException {
        ExportSource source = request.getExportSource();
        PluginBackupRepository br = source.getBr();
        log.info("Emulator: exporting savepoint " + source.getSavepointUuid() + " of " + source.getBackupUuid() + " to " + folder);
        // Detachment is checked before the metadata is read, so a detached repository fails with
        // the I/O reason even when its files are readable.
        if (repositoryService.isDetached(br.getUuid())) {
            throw new ExportBackupException("Repository " + br.getName() + " is detached", ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_IO);
        }
        Triplet<BackupEmulatorMetadata, File, RepositoryQueryResponse> metadata = repositoryService.getMetadata(br);
        // A null file means the repository could not be read; the query response then carries the
        // error text.
        if (metadata.getTwo() == null) {
            throw new ExportBackupException("Cannot read repository " + br.getName() + ": " + metadata.getThree().getError(),
                    ExportBackupFailureReason.TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING);
        }
        AbstractPluginBackupObject bo = metadata.getOne().getMap().get(source.getBackupUuid());
        if (bo == null) {
            throw new ExportBackupException("No backup " + source.getBackupUuid(), ExportBackupFailureReason.TRANSPORTER_BACKUP_OBJECT_MISSING);
        }
        AbstractPluginSavepoint sp = null;
        // The loop does not stop at a match, so if two savepoints share the UUID the last one is
        // exported.
        for (AbstractPluginSavepoint savepoint : bo.getSavepoints()) {
            if (savepoint.getUuid().equals(source.getSavepointUuid())) {
                sp = savepoint;
            }
        }
        if (sp == null) {
            throw new ExportBackupException("No recovery point " + source.getSavepointUuid() + " in backup " + source.getBackupUuid(),
                    ExportBackupFailureReason.TRANSPORTER_BACKUP_OBJECT_RP_MISSING);
        }
        // Checked after the source, so a wrong source is reported before a wrong target.
        if (!folder.isDirectory() || !folder.canWrite()) {
            throw new ExportBackupException("Cannot write to " + folder, ExportBackupFailureReason.TRANSPORTER_DISK_TARGET_GENERIC);
        }

        List<PboDisk> disks = new ArrayList<>();
        if (sp.getVirtualDisks() != null) {
            for (PboDisk disk : sp.getVirtualDisks()) {
                // A null or empty identifier list selects every disk. Otherwise only listed disks
                // are exported, and listed identifiers that match no disk are ignored.
                if (source.getDiskIdentifiers() == null || source.getDiskIdentifiers().isEmpty()
                        || source.getDiskIdentifiers().contains(disk.getIdentifier())) {
                    disks.add(disk);
                }
            }
        }
        // The file prefix falls back from the backup name to the savepoint name, then to the
        // backup UUID.
        String backupName = bo.getName() != null ? bo.getName() : sp.getName() != null ? sp.getName() : bo.getUuid();
        List<File> files = new ArrayList<>(disks.size());
        for (PboDisk disk : disks) {
            File file = new File(folder, fileName(backupName + "_" + disk.getName()) + "." + extension(request.getFormat()));
            // Checking the list too catches two disks whose sanitized names collide, such as "disk
            // 1" and "disk:1", which both become disk_1 and would otherwise overwrite each other.
            if (file.exists() || files.contains(file)) {
                throw new ExportBackupException("File " + file + " already exists", ExportBackupFailureReason.TRANSPORTER_TARGET_ALREADY_EXIST);
            }
            files.add(file);
        }

        // The listener is optional, and the start is reported only once every file name is
        // reserved.
        if (request.getListener() != null) {
            request.getListener().exportStarted();
        }
        for (int i = 0; i < disks.size(); i++) {
            PboDisk disk = disks.get(i);
            // Null fields, such as an unset capacity or creation time, appear as the word null
            // through string concatenation.
            String descriptor = "Exported disk: " + disk.getName() + "\n"
                    + "Identifier: " + disk.getIdentifier() + "\n"
                    + "Capacity (KB): " + disk.getCapacityKb() + "\n"
                    + "Format: " + request.getFormat() + "\n"
                    + "Backup: " + bo.getUuid() + "\n"
                    + "Recovery point: " + sp.getUuid() + " of " + sp.getCreated() + "\n";
            try {
                FileUtils.writeStringToFile(files.get(i), descriptor, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new ExportBackupException(e, ExportBackupFailureReason.TRANSPORTER_DISK_TARGET_GENERIC);
            }
            Utils.sleepPeacefully(DISK_WAIT);
            if (request.getListener() != null) {
                // Progress is the share of disks written, out of 10000. With 3 disks the reports
                // are 3333, 6666 and 10000, and integer division always ends exactly at 10000.
                request.getListener().report(10000 * (i + 1) / disks.size());
            }
        }
        // With no disks the loop reports nothing, so completion is reported here to still reach
        // 10000.
        if (disks.isEmpty() && request.getListener() != null) {
            request.getListener().report(10000);
        }
        log.info("Emulator: exported " + disks.size() + " disk(s) of " + bo.getUuid() + " to " + folder);
    }

    private String fileName(String name) {
        // Each run of backslash, slash, colon, asterisk, question mark, quote, angle bracket, pipe
        // or whitespace becomes one underscore: "VM 01: web" gives VM_01_web.
        return name.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
    }

    private String extension(ExportBackupConstants.EXPORT_FORMAT format) {
        // A null format gives vmdk. Otherwise the enum constant's name in lower case is the
        // extension.
        return format == null ? "vmdk" : format.name().toLowerCase();
    }
}
