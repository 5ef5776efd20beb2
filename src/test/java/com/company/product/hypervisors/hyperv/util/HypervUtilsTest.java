/*
 * Pins the static helpers of HypervUtils against fixed inputs. These cover host build strings
 * mapped to configuration versions and feature support, VM enabled-state codes mapped to power
 * states, exceptions mapped to conditions, the parsing of WMI object paths, and the naming of
 * cluster nodes. Every case is a direct call with a literal argument, and no state is shared.
 */
package com.company.product.hypervisors.hyperv.util;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import intel.management.wsman.core.system.WsmanException;
import intel.management.wsman.core.system.WsmanFault;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class HypervUtilsTest {

    @Test
    void theHighestVmConfigurationVersionFollowsTheHostBuild() {
        // The ceiling steps up with the build: 26100 gives 120, 20348 gives 100, 19041 and 17763
        // both give 90, 14393 gives 80, 6.3 gives 50 and 6.2 gives 40.
        assertEquals(120L, HypervUtils.getMaxSupportedHwVersion("10.0.26100"));
        assertEquals(100L, HypervUtils.getMaxSupportedHwVersion("10.0.20348"));
        assertEquals(90L, HypervUtils.getMaxSupportedHwVersion("10.0.19041"));
        assertEquals(90L, HypervUtils.getMaxSupportedHwVersion("10.0.17763"));
        assertEquals(80L, HypervUtils.getMaxSupportedHwVersion("10.0.14393"));
        assertEquals(50L, HypervUtils.getMaxSupportedHwVersion("6.3.9600"));
        assertEquals(40L, HypervUtils.getMaxSupportedHwVersion("6.2.9200"));
        // A null build falls to the lowest value, 40, the same as 6.2.
        assertEquals(40L, HypervUtils.getMaxSupportedHwVersion(null));

        // The text must be in major.minor form. "9.0" becomes 90, while "90" with no dot and the
        // non-numeric "a.b" give null instead of an exception.
        assertEquals(90L, HypervUtils.extractHwVersion("9.0"));
        assertNull(HypervUtils.extractHwVersion("90"));
        assertNull(HypervUtils.extractHwVersion("a.b"));
    }

    @Test
    void hostsFrom2012To10AreSupportedAndRctAndAppAwarenessNeed2016() {
        // A null build counts as below the minimum. 6.2 is the lowest accepted and 6.1 is refused.
        assertTrue(HypervUtils.isBelowMinimumSupportedHypervVersion("6.1.7601"));
        assertTrue(HypervUtils.isBelowMinimumSupportedHypervVersion(null));
        assertFalse(HypervUtils.isBelowMinimumSupportedHypervVersion("6.2.9200"));
        assertFalse(HypervUtils.isAboveMaximumSupportHypervVersion("10.0.26100"));
        // 10.0.26100 is still within range and 10.1.1 is not, so the minor part counts as well as
        // the major.
        assertTrue(HypervUtils.isAboveMaximumSupportHypervVersion("10.1.1"));

        // RCT is refused on 6.3 and granted on 10.0.14393.
        assertTrue(HypervUtils.isRTCSupport("10.0.14393"));
        assertFalse(HypervUtils.isRTCSupport("6.3.9600"));
        assertTrue(HypervUtils.canIgnorePhysicalDisk("10.0.20348"));
        // The second argument decides even on a new enough host: 2 passes on 10.0.17763 and 100
        // does not, while 6.3 fails even with 2.
        assertTrue(HypervUtils.isNativeAppAwareModeSupport("10.0.17763", 2L));
        assertFalse(HypervUtils.isNativeAppAwareModeSupport("10.0.17763", 100L));
        assertFalse(HypervUtils.isNativeAppAwareModeSupport("6.3.9600", 2L));
    }

    @Test
    void theEnabledStateOfAVmMapsToItsPowerState() {
        // 2 maps to ON; 3 and 6 map to OFF; 9 and 32769 map to SUSPENDED; 32770 falls to UNKNOWN.
        assertEquals(VmSummaryProvider.POWER_STATE.ON, HypervUtils.resolvePowerState(2));
        assertEquals(VmSummaryProvider.POWER_STATE.OFF, HypervUtils.resolvePowerState(3));
        assertEquals(VmSummaryProvider.POWER_STATE.OFF, HypervUtils.resolvePowerState(6));
        assertEquals(VmSummaryProvider.POWER_STATE.SUSPENDED, HypervUtils.resolvePowerState(9));
        assertEquals(VmSummaryProvider.POWER_STATE.SUSPENDED, HypervUtils.resolvePowerState(32769));
        assertEquals(VmSummaryProvider.POWER_STATE.UNKNOWN, HypervUtils.resolvePowerState(32770));
    }

    @Test
    void onlyTheWsmanNotFoundFaultMakesAnItemNotFound() {
        // The fault code is the decimal text of 0x80338000. It is found even when wrapped as the
        // cause of a RuntimeException, so the cause chain is searched.
        WsmanException notFound = new WsmanException(new WsmanFault(String.valueOf(0x80338000L), "The resource was not found"));
        assertEquals(Hierarchical.CONDITION.NOT_FOUND, HypervUtils.resolveCondition(new RuntimeException("read failed", notFound)));
        assertEquals(Hierarchical.CONDITION.INACCESSIBLE,
                HypervUtils.resolveCondition(new WsmanException(new WsmanFault("2150858770", "The client cannot connect"))));
        // Another fault code, a fault with a null code and a non-WS-Management exception all map
        // to INACCESSIBLE.
        assertEquals(Hierarchical.CONDITION.INACCESSIBLE, HypervUtils.resolveCondition(new WsmanException(new WsmanFault(null, "fault"))));
        assertEquals(Hierarchical.CONDITION.INACCESSIBLE, HypervUtils.resolveCondition(new IllegalStateException("timeout")));
    }

    @Test
    void aClusterResourcePathIsParsedIntoItsQuotedProperties() {
        // Each Key="value" pair after the class name is collected. A doubled backslash inside a
        // quoted value is unescaped, so Path ends up with single backslashes.
        Map<String, String> properties = HypervUtils.parseWmiObjectPath(
                "\\\\*\\root\\mscluster:MSCluster_ClusterResource.Id=\"5a8528dc-8a19-40b4-8935-e07bd20cdc89\",Name=\"Cluster Disk 5\",Path=\"C:\\\\ClusterStorage\\\\Volume1\"");
        assertEquals(3, properties.size());
        assertEquals("5a8528dc-8a19-40b4-8935-e07bd20cdc89", properties.get("Id"));
        assertEquals("Cluster Disk 5", properties.get("Name"));
        assertEquals("C:\\ClusterStorage\\Volume1", properties.get("Path"));

        // With a repeated key the first value wins: the map keeps "a" and has size 1.
        assertEquals(1, HypervUtils.parseWmiObjectPath("Res.Id=\"a\",Id=\"b\"").size());
        assertEquals("a", HypervUtils.parseWmiObjectPath("Res.Id=\"a\",Id=\"b\"").get("Id"));
        assertTrue(HypervUtils.parseWmiObjectPath("no properties").isEmpty());
        // A path without pairs, and a null path, both give an empty map rather than null.
        assertTrue(HypervUtils.parseWmiObjectPath(null).isEmpty());
    }

    @Test
    void aClusterNodeNameTakesTheDomainOfTheCluster() {
        // A short node name takes everything after the cluster name's first dot. A node name that
        // already has a domain is kept, and a cluster name without a dot adds nothing.
        assertEquals("node1.corp.local", HypervUtils.resolveHostName("cluster1.corp.local", "node1"));
        assertEquals("node1.other.local", HypervUtils.resolveHostName("cluster1.corp.local", "node1.other.local"));
        assertEquals("node1", HypervUtils.resolveHostName("cluster1", "node1"));

        // The upper-case .VHDS extension is recognised as shared and .vhdx is not.
        assertTrue(HypervUtils.isSharedDisk("C:\\ClusterStorage\\disk.VHDS"));
        assertFalse(HypervUtils.isSharedDisk("C:\\VMs\\disk.vhdx"));
    }
}
