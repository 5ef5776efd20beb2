/*
 * Exercises RtsUtils path handling for mounted recovery sessions. A shared resolver maps partition
 * id p-1 to "Part 1", disk id d-1 to "Disk 1", and the joined name "Disk 1Part 1" back to p-1;
 * convertPath uses it to swap names and ids segment by segment. mountedSession builds an agent
 * session whose virtual mount holds one succeeded open operation exposing that disk and partition.
 * With it, the absolute-path methods can find the partition's mount path on a Windows or a
 * non-Windows target.
 */
package com.company.product.services.rts.util;

import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.rts.rts.core.FilesystemObjectNameResolverImpl;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils.ITEM_TYPE;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RtsUtilsTest {

    /**
     * The third map is keyed by disk name directly followed by partition name, so a partition name
     * is resolved within its disk. The remaining constructor arguments are left null for these
     * tests.
     */
    private static final FilesystemObjectNameResolverImpl RESOLVER = new FilesystemObjectNameResolverImpl(
            Map.of("p-1", "Part 1"), Map.of("d-1", "Disk 1"), Map.of("Disk 1Part 1", "p-1"),
            null, null, null, null);

    private static AgentSessionContext mountedSession(boolean windows) {
        // Windows targets mount the partition at a drive letter; other targets use a relative
        // device name that ends up under the agent's directory.
        VirtualMountPartition partition = new VirtualMountPartition().setUuid("p-1").setMountPath(windows ? "E:" : "sdb1");
        VirtualMountDisk disk = new VirtualMountDisk().setUuid("d-1").setPartitions(new VirtualMountPartition[]{partition});
        // The open operation carries its request, result disks and success flag, and is then
        // registered in the mount's operations under its own id, where the conversions below find
        // the disk.
        ItemRecoveryOperation open = new ItemRecoveryOperation(true)
                .setRequest(new VirtualMountOpenRequest(false, null, null, "r-1", null))
                .setResult(new VirtualMountOpenResult(new VirtualMountDisk[]{disk}, null))
                .setSucceeded();
        VirtualMountSessionContext mount = new VirtualMountSessionContext("vm-1").setResolver(RESOLVER);
        mount.getOperations().put(open.getId(), open);
        return new AgentSessionContext("a-1").setWindows(windows).setVirtualMountSessionContext(mount);
    }

    @Test
    void aPathIsTranslatedBetweenNamesAndIdsOnlyAsFarAsTheResolverKnowsIt() {
        // false converts names to ids and true converts ids to names. A trailing slash is dropped,
        // e.g. "/Disk 1/Part 1/" gives "/d-1/p-1".
        assertEquals("/d-1/p-1/dir/f.txt", RtsUtils.convertPath("/Disk 1/Part 1/dir/f.txt", RESOLVER, false));
        assertEquals("/Disk 1/Part 1/dir/f.txt", RtsUtils.convertPath("/d-1/p-1/dir/f.txt", RESOLVER, true));
        assertEquals("/d-1/p-1", RtsUtils.convertPath("/Disk 1/Part 1/", RESOLVER, false));
        // When the partition is unknown, the result stops at the translated disk and the rest is
        // dropped. An unknown disk leaves the whole path as given, and relative paths and the root
        // pass through unchanged.
        assertEquals("/d-1", RtsUtils.convertPath("/Disk 1/Part 9/dir", RESOLVER, false));
        assertEquals("/Disk 9/Part 1/dir", RtsUtils.convertPath("/Disk 9/Part 1/dir", RESOLVER, false));
        assertEquals("dir/f.txt", RtsUtils.convertPath("dir/f.txt", RESOLVER, false));
        assertEquals("/", RtsUtils.convertPath("/", RESOLVER, false));
    }

    @Test
    void theDepthOfAPathTellsDiskPartitionOrFile() {
        // Depth counts non-empty segments: one is a disk (a trailing slash adds nothing), two is a
        // partition, more is a file, and the root has none and gives null.
        assertEquals(ITEM_TYPE.DISK, RtsUtils.getItemType("/d-1"));
        assertEquals(ITEM_TYPE.DISK, RtsUtils.getItemType("/d-1/"));
        assertEquals(ITEM_TYPE.PARTITION, RtsUtils.getItemType("/d-1/p-1"));
        assertEquals(ITEM_TYPE.FILE, RtsUtils.getItemType("/d-1/p-1/dir/f"));
        assertNull(RtsUtils.getItemType("/"));
    }

    @Test
    void aFileIsFoundUnderTheMountPathOfItsPartitionOnTheTarget() {
        // The name path is resolved to the partition's mount path and the remainder is appended.
        // That is E: on Windows, or the device name under the agent's install directory elsewhere.
        assertEquals("E:/dir/f.txt", RtsUtils.getAbsoluteFilePath("/Disk 1/Part 1/dir/f.txt", mountedSession(true)));
        assertEquals("/opt/examplevendor/agent/sdb1/dir/f.txt", RtsUtils.getAbsoluteFilePath("/Disk 1/Part 1/dir/f.txt", mountedSession(false)));
        // A leading "//./" is removed before the id path is mapped. A path that ends at the
        // partition, with no file part, yields null.
        assertEquals("E:/dir/f.txt", RtsUtils.convertPath(mountedSession(true), "//./d-1/p-1/dir/f.txt"));
        assertNull(RtsUtils.convertPath(mountedSession(true), "/d-1/p-1"));

        // convertDisk lists the mount roots of the disk's partitions, and an unknown disk gives an
        // empty list rather than null.
        assertEquals(List.of("E:/"), RtsUtils.convertDisk(mountedSession(true), "/d-1"));
        assertEquals(List.of(), RtsUtils.convertDisk(mountedSession(true), "/d-9"));
        assertEquals("/opt/examplevendor/agent/sdb1/", RtsUtils.convertPartition(mountedSession(false), "/d-1/p-1"));
    }

    @Test
    void serviceFragmentsAreStrippedFromPaths() {
        // Repeated "./" segments collapse, a leading "/./" or an escaping backslash is removed,
        // and clearStartFragments strips each leading occurrence of the fragment, so "//a/b"
        // becomes "a/b".
        assertEquals("a/b", RtsUtils.clearThisDirectorySlashPath("a/././b"));
        assertEquals("disk", RtsUtils.clearDirectoryServiceSymbols("/./disk"));
        assertEquals("/disk", RtsUtils.clearDirectoryServiceSymbols("\\/disk"));
        assertEquals("a/b", RtsUtils.clearStartFragments("//a/b", "/"));
    }

    @Test
    void windowsPathsAccountNamesAndDiskIdsAreRewritten() {
        assertEquals("C:\\dir\\f", RtsUtils.convertFileSystemPath("/C:/dir/f"));
        assertEquals("dir/f", RtsUtils.convertFileSystemPath("dir/f"));
        assertEquals("user@DOMAIN", RtsUtils.convertUsername("DOMAIN\\user"));
        assertEquals("user", RtsUtils.convertUsername("user"));
        assertEquals("C3B2A1", RtsUtils.reverseDiskId("A1B2C3"));
    }
}
