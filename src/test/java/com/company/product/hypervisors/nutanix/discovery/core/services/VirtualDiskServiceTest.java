/*
 * Feeds VirtualDiskService.getDiskInfo an empty CD-ROM disk descriptor parsed from JSON and checks
 * the Disk it returns.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.services.savepoint.core.model.Disk;

import com.google.gson.Gson;

import io.swagger.client.model.GetDtoUhuraVmDiskInfoDTO;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VirtualDiskServiceTest {

    @Test
    void anEmptyCdromOfASnapshotBecomesADiskWithoutCapacity() {
        // The descriptor has only the CD-ROM flag and a label and no size, so the label becomes
        // the identifier and the capacity falls to 0.
        GetDtoUhuraVmDiskInfoDTO cdrom = new Gson().fromJson(
                "{\"isCdrom\":true,\"diskAddress\":{\"diskLabel\":\"ide.0\"}}", GetDtoUhuraVmDiskInfoDTO.class);
        Disk disk = new VirtualDiskService().getDiskInfo(cdrom);
        assertEquals("ide.0", disk.getIdentifier());
        assertEquals(0L, disk.getCapacityInKb());
    }
}
