/*
 * Checks how ItemDtoFactory.create turns disks, partitions, files, folders and application items
 * into RecoverableItemDto objects. The resolver maps disk and partition uuids to display names
 * from a fixed map, the third argument decides whether a disk's partitions are added as children,
 * and the fourth whether a file's path becomes its parent path. Type and flags come back as float
 * codes, asserted here as the values the factory produces.
 */
package com.company.product.services.flr.facade;

import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.flr.model.FlrPartition;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.olr.model.BaseItem;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.dto.RecoverableItemImplDto;
import com.company.product.services.flr.FlrConstants;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ItemDtoFactoryTest {

    private final ItemDtoFactory factory = new ItemDtoFactory();

    /**
     * One map serves both disks and partitions; a uuid missing from it resolves to null.
     */
    private final FilesystemObjectNameResolver resolver = new NameResolver(Map.of("d-1", "Disk 1", "d-2", "Disk 2", "p-1", "C:", "p-2", "Recovery"));

    @Test
    void aDiskIsShownUnderItsDisplayNameWithItsPartitionsWhenAsked() {
        FlrDisk disk = new FlrDisk().setUuid("d-1").setSize(100L).setPartitions(new FlrPartition[]{
                new FlrPartition().setUuid("p-1").setSize(60L).setType("NTFS").setSupported(true),
                new FlrPartition().setUuid("p-2").setSize(40L).setType("RAW").setSupported(false)});

        // With the third argument true, the disk DTO gets one child per partition, in array order.
        RecoverableItemImplDto withPartitions = (RecoverableItemImplDto) factory.create(disk, resolver, true, false, null);
        assertEquals("Disk 1", withPartitions.getName());
        // A disk is type 1, and a disk that has partitions carries flags 0.
        assertEquals(1.0F, withPartitions.getType());
        assertEquals(0.0F, withPartitions.getFlags());
        List<RecoverableItemDto> partitions = withPartitions.getChildren();
        assertEquals(List.of("C:", "Recovery"), partitions.stream().map(RecoverableItemDto::getName).collect(Collectors.toList()));
        // The supported NTFS partition gets flags 0 and the unsupported RAW one flags 1;
        // partitions are type 2.
        assertEquals(List.of(0.0F, 1.0F), partitions.stream().map(RecoverableItemDto::getFlags).collect(Collectors.toList()));
        assertEquals(2.0F, partitions.get(0).getType());

        // With the third argument false no child list is built at all, so getChildren is null
        // rather than empty.
        assertNull(((RecoverableItemImplDto) factory.create(disk, resolver, false, false, null)).getChildren());

        // A disk without partitions gets flags 1 and, when children are asked for, an empty child
        // list.
        RecoverableItemImplDto empty = (RecoverableItemImplDto) factory.create(new FlrDisk().setUuid("d-2").setSize(10L), resolver, true, false, null);
        assertEquals(1.0F, empty.getFlags());
        assertTrue(empty.getChildren().isEmpty());
    }

    @Test
    void filesAndFoldersKeepTheirTimesAndTakeTheirPathOnlyWhenAsked() {
        // The file time is given in seconds: 1_700_000_000 becomes 1_700_000_000_000 ms in the
        // DTO's DateTime.
        FlrFile file = new FlrFile("report.pdf", 2048L, 1_700_000_000L);
        file.setPath("/Disk 1/C:/docs");
        FlrFolder folder = new FlrFolder("docs", 0L, null, new FlrFile[]{file});

        // The fourth argument true copies the file's path into parentPath; with false it stays
        // null.
        RecoverableItemDto fileDto = factory.create(file, resolver, false, true, null);
        assertEquals(FlrConstants.TYPE_FILE, fileDto.getType());
        assertEquals(new DateTime(1_700_000_000_000L), fileDto.getModified());
        assertEquals("/Disk 1/C:/docs", fileDto.getParentPath());
        assertNull(factory.create(file, resolver, false, false, null).getParentPath());

        RecoverableItemDto folderDto = factory.create(folder, resolver, false, false, null);
        assertEquals(FlrConstants.TYPE_FOLDER, folderDto.getType());
        // A null folder time gives a null modified date rather than the epoch.
        assertNull(folderDto.getModified());

        // A null item yields a null DTO instead of an exception.
        assertNull(factory.create(null, resolver, false, false, null));
    }

    @Test
    void aOneNoteItemIsTypedByItsKindFlagAndAnUnflaggedOneIsRefused() {
        // A ONE_NOTE item is typed by its flag bits: 0x1000 gives 90, 0x2000 gives 91 with the
        // extra 0x1 bit ignored, and 0x4000 gives 92.
        BaseItem notebook = new BaseItem().setIdentifier("n-1").setName("Notes").setType(BaseItem.TYPE.ONE_NOTE).setFlags(0x1000);
        assertEquals(90.0F, factory.create(notebook, resolver, false, false, null).getType());
        assertEquals(91.0F, factory.create(notebook.setFlags(0x2000 | 0x1), resolver, false, false, null).getType());
        assertEquals(92.0F, factory.create(notebook.setFlags(0x4000), resolver, false, false, null).getType());
        // Other item types map by type alone, TASK to 82 and POST to 80.
        assertEquals(82.0F, factory.create(new BaseItem().setType(BaseItem.TYPE.TASK), resolver, false, false, null).getType());
        assertEquals(80.0F, factory.create(new BaseItem().setType(BaseItem.TYPE.POST), resolver, false, false, null).getType());

        // A ONE_NOTE item with none of the three kind bits set is refused with
        // UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> factory.create(notebook.setFlags(0x1), resolver, false, false, null));
    }

    /**
     * Names disks and partitions of a session from a fixed table.
     */
    private static class NameResolver implements FilesystemObjectNameResolver {
        private final Map<String, String> names;

        NameResolver(Map<String, String> names) {
            this.names = names;
        }

        @Override
        public String diskToName(String diskUuid) {
            return names.get(diskUuid);
        }

        @Override
        public String diskFromName(String diskName) {
            return null;
        }

        @Override
        public String diskToPath(String mountPath) {
            return null;
        }

        @Override
        public String partitionToName(String partitionUuid) {
            return names.get(partitionUuid);
        }

        @Override
        public String partitionFromName(String diskName, String partitionName) {
            return null;
        }

        @Override
        public String getDiskPartNameByMountPath(String mountPath) {
            return null;
        }

        @Override
        public String getDiskPartNameByVolumePath(String volumePath) {
            return null;
        }

        @Override
        public String getDiskPartNameByDevicePath(String devicePath) {
            return null;
        }

        @Override
        public String getPatchedVolumePathByVolumePath(String volumePath) {
            return null;
        }
    }
}
