/*
 * Tests the mapping between inventory objects and vids, which are a type name, a dash and a
 * numeric id, such as JOB-42. Objects, ids and type uuids go in through toVid and come back
 * through fromVid and getIdFromVid. The type registry answers lookups by class, uuid, vid or name,
 * and the kind checks and sub types read the type part of a vid.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.constants.ResourceConstants.TYPE;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InventoryTypeServiceTest {

    @Test
    void anItemsVidJoinsItsTypeAndIdAndSplitsBackAtTheFirstDash() {
        Job job = new Job().setId(42L);
        assertEquals("JOB-42", InventoryTypeService.toVid(job));
        assertEquals(List.of("JOB-42"), InventoryTypeService.toVid(List.of(job)));
        // The JOB type uuid with id 42 gives the same vid as a Job object with that id.
        assertEquals("JOB-42", InventoryTypeService.toVid(TYPE.JOB.getTypeUuid(), 42L));

        assertEquals("JOB", InventoryTypeService.fromVid("JOB-42").getOne());
        assertEquals(Long.valueOf(42L), InventoryTypeService.getIdFromVid("JOB-42"));
        // A null vid gives a null id, while toVid with a null id throws a NullPointerException and
        // an object of no known type throws an IllegalArgumentException.
        assertNull(InventoryTypeService.getIdFromVid((String) null));
        assertThrows(NullPointerException.class, () -> InventoryTypeService.toVid("JOB", null));
        assertThrows(IllegalArgumentException.class, () -> InventoryTypeService.toVid(new Object()));
    }

    @Test
    void aTypeIsFoundByVidNameOrClassAndAnUnknownNameFallsBackToUnknown() {
        assertSame(Job.class, InventoryTypeService.getTypeInfoFromVid("JOB-1").getClazz());
        // Lookup by class and lookup by type uuid return the very same info object.
        assertSame(InventoryTypeService.getTypeInfo(Job.class), InventoryTypeService.getTypeInfo(TYPE.JOB.getTypeUuid()));

        // An unknown type name falls back to the UNKNOWN info with uuid -1, whereas an unknown
        // uuid gives null.
        TypeInfo unknown = InventoryTypeService.getTypeInfoFromTypeName("NO_SUCH_TYPE");
        assertEquals(TYPE.UNKNOWN.name(), unknown.getTypeName());
        assertEquals(Long.valueOf(-1L), unknown.getTypeUuid());
        assertNull(InventoryTypeService.getTypeInfo(-12345L));
    }

    @Test
    void theKindOfAVidIsJudgedByItsTypeAndAMalformedVidIsOfNoKind() {
        // Type names contain underscores, so SAVEPOINT_DISK-3 splits at the dash into
        // SAVEPOINT_DISK and 3.
        assertTrue(InventoryTypeService.isVirtualDisk("SAVEPOINT_DISK-3"));
        assertTrue(InventoryTypeService.isVirtualNic("SAVEPOINT_NIC-3"));
        assertTrue(InventoryTypeService.isStorage("BACKUP_REPOSITORY_PHY-1"));
        assertTrue(InventoryTypeService.isBackup("BACKUP_OBJECT-7"));
        // Only the exact type counts: SAVEPOINT is not a backup and JOB is not a VM.
        assertFalse(InventoryTypeService.isBackup("SAVEPOINT-7"));
        assertFalse(InventoryTypeService.isVm("JOB-1"));
        // A vid without a dash or with a non numeric id is of no kind, and null gives false rather
        // than an exception.
        assertFalse(InventoryTypeService.isVirtualDisk("SAVEPOINT_DISK"));
        assertFalse(InventoryTypeService.isVirtualDisk("SAVEPOINT_DISK-x"));
        assertFalse(InventoryTypeService.isStorage(null));
    }

    @Test
    void aJobsSubTypeIsItsTypeAndAJobObjectsIsTheTypeOfItsTarget() {
        // A job's sub type is the name of its job type; a JobObject's is the type part of its
        // target vid, or null while it has none; any other object gives null.
        assertEquals("BACKUP", InventoryTypeService.getSubType(new Job().setType(Job.TYPE.BACKUP)));
        JobObject object = new JobObject();
        assertNull(InventoryTypeService.getSubType(object));
        object.setTargetVid("BACKUP_REPOSITORY-9");
        assertEquals("BACKUP_REPOSITORY", InventoryTypeService.getSubType(object));
        assertNull(InventoryTypeService.getSubType(new Object()));
    }
}
