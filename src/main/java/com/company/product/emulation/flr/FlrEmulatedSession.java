/*
 * Emulates a file-level recovery session over two fixed disks, answering browse, search, download
 * and share-export calls without a real backup. The constructor builds the disk and partition
 * objects once, with fresh random UUIDs. Every path handed in or out begins with a disk UUID and a
 * partition UUID from them. Listing, searching and writing content go to the EmulatedFileTree
 * field. This class picks the search roots, pages search results and builds the archive comment
 * from product metadata. No call order is needed, and close does nothing, so the session stays
 * usable after it.
 */
package com.company.product.emulation.flr;

import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.FlrSession;
import com.company.product.api.plugin.features.flr.call.FlrDownloadRequest;
import com.company.product.api.plugin.features.flr.call.FlrExportRequest;
import com.company.product.api.plugin.features.flr.call.FlrListResult;
import com.company.product.api.plugin.features.flr.call.FlrOpenRequest;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.call.FlrSearchRequest;
import com.company.product.api.plugin.features.flr.call.FlrSearchResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFsObject;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.DownloadRequest;
import com.company.product.api.plugin.features.itemrestore.call.ListRequest;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.emulation.plugin.universal.exportbackup.UniversalExportBackupServiceEmulator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Emulated file-level recovery session on a VM backup: two disks, the first with a system and a
 * data partition and the second with one partition, whose files an EmulatedFileTree makes up.
 * Paths start with the disk UUID and the partition UUID. Downloads and exports write the files'
 * generated content.
 */
public class FlrEmulatedSession implements FlrSession {

    private final ProductMetadataService pms;
    private final EmulatedFileTree tree = new EmulatedFileTree(2);
    /**
     * Built once per session and read by open, searchRoots and the database path, so paths stay
     * valid for the session's life but differ between sessions.
     */
    private final FlrDisk[] disks;

    public FlrEmulatedSession(ProductMetadataService pms) {
        this.pms = pms;
        // Sizes are byte counts built from shifts: 64L << 30 is 64 GiB and 500L << 20 is 500 MiB,
        // so the C: partition takes the rest of disk 1 and the two partitions fill it exactly;
        // only System Reserved is marked unsupported.
        this.disks = new FlrDisk[]{
                disk("Hard disk 1", 64L << 30, partition("System Reserved", "NTFS", 500L << 20, false),
                        partition("C:", "NTFS", (64L << 30) - (500L << 20), true)),
                disk("Hard disk 2", 128L << 30, partition("D:", "NTFS", 128L << 30, true))};
    }

    /**
     * The disks of the backup; an application scan also finds the database of the application
     * asked for on the first data partition.
     */
    @Override
    public FlrOpenResult open(FlrOpenRequest request) throws GenericException {
        FlrFile[] databases = new FlrFile[0];
        // Boolean.TRUE.equals keeps a null app-scan flag from unboxing; the scan runs only when
        // the flag is true and a type other than NONE is given, otherwise the database array stays
        // empty.
        if (Boolean.TRUE.equals(request.getAppScan()) && request.getTargetApplicationType() != null
                && request.getTargetApplicationType() != FlrConstants.APP_TYPE.NONE) {
            String name = databaseName(request.getTargetApplicationType());
            // 512L << 20 makes a 512 MiB file, and the time is given in seconds, not milliseconds.
            FlrFile database = new FlrFile(name, 512L << 20, System.currentTimeMillis() / 1000L);
            // Partition index 1 of the first disk is C:, so the path reads
            // /first-disk-uuid/C-partition-uuid/name and can be listed and downloaded like any
            // other file.
            database.setPath("/" + disks[0].getUuid() + "/" + disks[0].getPartitions()[1].getUuid() + "/" + name);
            databases = new FlrFile[]{database};
        }
        return new FlrOpenResult(disks, databases);
    }

    @Override
    public FlrListResult list(ListRequest request) throws GenericException {
        // The one-element array is read after the call as the total count, since the call itself
        // returns only the items.
        int[] total = new int[1];
        List<FlrFile> items = tree.list(request, total);
        return new FlrListResult(items.toArray(new FlrFile[0]), total[0]);
    }

    @Override
    public FlrSearchResult search(FlrSearchRequest request) throws GenericException {
        List<FlrFsObject> found = tree.search(searchRoots(request.getPath()), request.getToken(), request.getLimit(), request::isStop);
        // More hits than the limit means another page exists: for limit 50 and 51 hits, hasMore is
        // true and the page keeps the first 50; with exactly 50 hits hasMore is false.
        boolean hasMore = found.size() > request.getLimit();
        // subList is a view over found, and toArray below copies it into the result.
        List<FlrFsObject> page = hasMore ? found.subList(0, request.getLimit()) : found;
        if (request.getListener() != null) {
            request.getListener().report(page.size(), 10000);
        }
        return new FlrSearchResult(hasMore, page.toArray(new FlrFsObject[0]));
    }

    @Override
    public void download(FlrDownloadRequest request) throws GenericException {
        if (request.getListener() != null) {
            request.getListener().downloadStarted();
        }
        // Every output type other than FILE_RAW is passed as true, the value exportToShare passes
        // for its ZIP archive; the product line is added to any caller comment.
        tree.download(request.getPaths(), request.getOutputType() != DownloadRequest.OUTPUT_TYPE.FILE_RAW, comment(request.getComment()),
                request.getStream(), request::isStop);
    }

    /**
     * Writes the paths as a ZIP archive with the requested name into the share folder, emulated as
     * the backup export emulator emulates shares.
     */
    @Override
    public void exportToShare(FlrExportRequest request) throws GenericException {
        File folder = UniversalExportBackupServiceEmulator.shareFolder(request.getFolder());
        // An existing folder is reused; otherwise mkdirs creates it with its parents, and only
        // when that also fails does the export stop before anything is written.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new GenericException("Cannot reach the share " + request.getFolder().getPath());
        }
        // Without a requested name, a random UUID plus .zip is used, so repeated unnamed exports
        // into one folder don't overwrite each other.
        String fileName = request.getResultingFilename() != null ? request.getResultingFilename() : UUID.randomUUID() + ".zip";
        if (request.getListener() != null) {
            request.getListener().downloadStarted();
        }
        // An IOException, such as a file that cannot be created in the folder, is wrapped in
        // GenericException, the only checked exception this method declares.
        try {
            tree.download(request.getPaths(), true, comment(null), new FileOutputStream(new File(folder, fileName)), request::isStop);
        } catch (IOException e) {
            throw new GenericException(e);
        }
    }

    @Override
    public void close() {
        // nothing is mounted for an emulated session
    }

    /**
     * A path at or below a partition is searched as it is; a path above the partitions is searched
     * in each partition below it.
     */
    private List<String> searchRoots(String path) {
        // Both the prefix and each root end with a slash before comparing, so only whole path
        // segments match. Example: null gives "/" and all three partitions; "/<disk 1 uuid>" gives
        // its two partitions; a path inside a partition matches no root.
        String prefix = path == null ? "/" : path.endsWith("/") ? path : path + "/";
        List<String> roots = new ArrayList<>();
        for (FlrDisk disk : disks) {
            for (FlrPartition partition : disk.getPartitions()) {
                String root = "/" + disk.getUuid() + "/" + partition.getUuid();
                if ((root + "/").startsWith(prefix)) {
                    roots.add(root);
                }
            }
        }
        // When no partition lies at or below the path, the path itself becomes the only root,
        // which covers folders inside a partition.
        if (roots.isEmpty()) {
            roots.add(path);
        }
        return roots;
    }

    private String comment(String requestComment) {
        // Example: a request comment "Q3" gives "Q3", a newline, then the product line; a null
        // comment gives the product line alone.
        String product = "Created by " + pms.getProductMetadata().getProductName() + " v" + pms.getProductMetadata().getVersion();
        return requestComment == null ? product : requestComment + "\n" + product;
    }

    /**
     * Every disk is physical and gets a new random UUID on each call.
     */
    private static FlrDisk disk(String name, long size, FlrPartition... partitions) {
        return new FlrDisk().setUuid(UUID.randomUUID().toString()).setName(name).setType(FlrDisk.DISK_TYPE.PHY).setSize(size)
                .setPartitions(partitions);
    }

    private static FlrPartition partition(String name, String type, long size, boolean supported) {
        // The mount path uses the partition's own UUID, so each partition's is unique; the volume
        // path is the display name, such as C:.
        String uuid = UUID.randomUUID().toString();
        return new FlrPartition().setUuid(uuid).setName(name).setType(type).setSize(size).setSupported(supported)
                .setMountPath("/mnt/" + uuid).setVolumePath(name);
    }

    private static String databaseName(FlrConstants.APP_TYPE type) {
        switch (type) {
            case EXCHANGE:
                return "Mailbox Database.edb";
            case MS_AD:
                return "ntds.dit";
            case MS_SQL:
                return "master.mdf";
            // Any other type maps to its lowercased enum name plus .db.
            default:
                return type.name().toLowerCase() + ".db";
        }
    }
}
