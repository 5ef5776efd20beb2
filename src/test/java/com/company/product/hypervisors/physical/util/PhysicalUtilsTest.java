/*
 * Pins how PhysicalUtils sorts operating system names into supported and workstation classes and
 * checks versions against per-family ranges. It also pins how PhysicalLinuxUtils names partitions
 * that have no UUID.
 */
package com.company.product.hypervisors.physical.util;

import java.util.List;

import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PhysicalUtilsTest {

    /**
     * Windows 8.1 and Arch Linux are the names that fall outside the supported families.
     */
    @Test
    void windowsServerAndDesktops10And11AndTheListedLinuxDistributionsAreSupported() {
        assertTrue(PhysicalUtils.isSupportedOs("Microsoft Windows Server 2019 Datacenter"));
        assertTrue(PhysicalUtils.isSupportedOs("Microsoft Windows 10 Pro"));
        assertTrue(PhysicalUtils.isSupportedOs("Microsoft Windows 11 Enterprise"));
        assertFalse(PhysicalUtils.isSupportedOs("Microsoft Windows 8.1 Pro"));
        assertTrue(PhysicalUtils.isSupportedOs("Ubuntu 22.04.3 LTS"));
        assertTrue(PhysicalUtils.isSupportedOs("Debian GNU/Linux 12 (bookworm)"));
        assertTrue(PhysicalUtils.isSupportedOs("Red Hat Enterprise Linux 9.2"));
        assertFalse(PhysicalUtils.isSupportedOs("Arch Linux"));
    }

    /**
     * Ubuntu counts as a desktop unless its name says Server; CentOS and Windows Server are never
     * workstations.
     */
    @Test
    void desktopEditionsAreWorkstationsAndUbuntuIsADesktopUnlessItSaysServer() {
        assertTrue(PhysicalUtils.isPhysicalWorkstation("Microsoft Windows 11 Pro"));
        assertTrue(PhysicalUtils.isPhysicalWorkstation("Microsoft Windows 7 Professional"));
        assertTrue(PhysicalUtils.isPhysicalWorkstation("Ubuntu 22.04.3 LTS"));
        assertFalse(PhysicalUtils.isPhysicalWorkstation("Ubuntu Server 22.04 LTS"));
        assertFalse(PhysicalUtils.isPhysicalWorkstation("Microsoft Windows Server 2022 Standard"));
        assertFalse(PhysicalUtils.isPhysicalWorkstation("CentOS Linux 7 (Core)"));
    }

    /**
     * Desktop and server Ubuntu have different minimums: 16.04 is too old for the first but not
     * the second. The distribution name ignores case, so almalinux and AlmaLinux share the bound
     * between 8.6 and 8.7. Arch Linux has no range and is never above one.
     */
    @Test
    void aLinuxVersionIsCheckedAgainstTheRangeOfItsDistribution() {
        assertTrue(PhysicalUtils.isBelowMinimumSupportedOsVersion("Ubuntu 16.04.7 LTS", "16.04"));
        assertFalse(PhysicalUtils.isBelowMinimumSupportedOsVersion("Ubuntu Server 16.04.7 LTS", "16.04"));
        assertTrue(PhysicalUtils.isBelowMinimumSupportedOsVersion("Debian GNU/Linux", "10.0"));
        assertFalse(PhysicalUtils.isBelowMinimumSupportedOsVersion("almalinux", "8.7"));
        assertTrue(PhysicalUtils.isBelowMinimumSupportedOsVersion("AlmaLinux", "8.6"));
        assertTrue(PhysicalUtils.isAboveMaximumSupportedOsVersion("Debian GNU/Linux", "13.1"));
        assertFalse(PhysicalUtils.isAboveMaximumSupportedOsVersion("Debian GNU/Linux", "12.5"));
        assertTrue(PhysicalUtils.isAboveMaximumSupportedOsVersion("Ubuntu 25.04", "25.04"));
        assertFalse(PhysicalUtils.isAboveMaximumSupportedOsVersion("Arch Linux", "2024.1"));
    }

    /**
     * Windows below 6.2 is too old whatever the edition, and a null version is not judged too old.
     * Only a Server name can be too new: 11.0 is above for Server vNext but not for Windows 12
     * Pro.
     */
    @Test
    void windowsNeeds62AndOnlyServerCanBeTooNew() {
        assertTrue(PhysicalUtils.isBelowMinimumSupportedOsVersion("Microsoft Windows 7 Professional", "6.1.7601"));
        assertFalse(PhysicalUtils.isBelowMinimumSupportedOsVersion("Microsoft Windows Server 2012", "6.2.9200"));
        assertFalse(PhysicalUtils.isBelowMinimumSupportedOsVersion("Microsoft Windows 10 Pro", null));
        assertFalse(PhysicalUtils.isAboveMaximumSupportedOsVersion("Microsoft Windows Server 2025", "10.0.26100"));
        assertTrue(PhysicalUtils.isAboveMaximumSupportedOsVersion("Microsoft Windows Server vNext", "11.0"));
        assertFalse(PhysicalUtils.isAboveMaximumSupportedOsVersion("Microsoft Windows 12 Pro", "11.0"));
    }

    /**
     * Each record is a VOLUME= line of KEY=VALUE fields split by @@@. With no UUID given, the name
     * is the disk identifier without 0x, a dash and the partition number padded to two digits:
     * /dev/sda2 gives ab12cd34-02, and /dev/sda12 gives ab12cd34-12.
     */
    @Test
    void aLinuxPartitionWithoutUuidIsNamedByItsWholeNumberOnTheDisk() {
        List<CollectHostInfoResponse.Volume> volumes = PhysicalLinuxUtils.parseHostInfoResponse(
                "VOLUME=VOLUME_ID=/dev/sda2 @@@ NAME=/dev/sda2 @@@ SIZE=1024 @@@ DRIVER_TYPE=2 @@@ DISK_ID=/dev/sda @@@ DISK_IDENTIFIER=0xab12cd34\n"
                + "VOLUME=VOLUME_ID=/dev/sda12 @@@ NAME=/dev/sda12 @@@ SIZE=1024 @@@ DRIVER_TYPE=2 @@@ DISK_ID=/dev/sda @@@ DISK_IDENTIFIER=0xab12cd34\n")
                .getVolumes();
        assertEquals("ab12cd34-02", volumes.get(0).getUuid());
        assertEquals("ab12cd34-12", volumes.get(1).getUuid());
    }
}
