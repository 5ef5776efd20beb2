/*
 * Checks UsageInfo, which keeps one map per kind of use from an owner id to the licensed units it
 * uses. The tests cover how the maps are flattened into one unit list, how copyOf separates the
 * maps and lists from the originals while sharing the units, and which jobs count as having
 * workloads.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UsageInfoTest {

    /**
     * Uses the identifier for two arguments and derives the last one from its length, and each
     * call builds a new object.
     */
    private static LicensedUnitIdentifier unit(String identifier) {
        return new LicensedUnitIdentifier(HvType.VMWARE, "VM", identifier, identifier, "VM-" + identifier.length());
    }

    @Test
    void everyUnitIsCollectedOncePerUseIncludingFileShares() {
        UsageInfo usage = new UsageInfo();
        LicensedUnitIdentifier vm = unit("vm-1");
        LicensedUnitIdentifier nas = unit("nas-1");
        // Wrapped in ArrayList so the copy test can add to the list.
        usage.getJobToVm().put(1L, new ArrayList<>(List.of(vm)));
        usage.getJobToVmForRtr().put(2L, new ArrayList<>(List.of(vm)));
        usage.getMonitoringToHost().put(3L, new ArrayList<>(List.of(unit("host-1"))));
        // The NAS unit sits inside a UsedNasInfo, and the flattened list must unwrap it.
        usage.getJobToNas().put(1L, new ArrayList<>(List.of(new UsedNasInfo(nas, Map.of(1L, 10L), null))));

        List<LicensedUnitIdentifier> all = usage.getAllLicensedUnitIdentifiers();
        // 4 = vm from the job, vm again from RTR, the host, and the NAS.
        assertEquals(4, all.size());
        // The identity check shows the same instance is listed twice, with no deduplication.
        assertEquals(2, all.stream().filter(u -> u == vm).count());
        assertTrue(all.contains(nas));
    }

    @Test
    void aCopyHasItsOwnListsButSharesTheUnits() {
        UsageInfo usage = new UsageInfo();
        LicensedUnitIdentifier vm = unit("vm-1");
        usage.getJobToVm().put(1L, new ArrayList<>(List.of(vm)));
        usage.getMonitoringToVm().put(2L, new ArrayList<>(List.of(vm)));

        // The maps and lists are new, so edits to the copy leave usage untouched, while the unit
        // objects are shared.
        UsageInfo copy = UsageInfo.copyOf(usage);
        copy.getJobToVm().get(1L).add(unit("vm-2"));
        copy.getMonitoringToVm().remove(2L);

        assertEquals(1, usage.getJobToVm().get(1L).size());
        assertEquals(1, usage.getMonitoringToVm().size());
        assertSame(vm, copy.getJobToVm().get(1L).iterator().next());
        assertNull(UsageInfo.copyOf(null));
    }

    @Test
    void aJobsWorkloadsAreItsVmsEc2InstancesServersOrDatabasesButNotWorkstations() {
        UsageInfo usage = new UsageInfo();
        usage.getJobToVm().put(1L, List.of(unit("vm-1")));
        usage.getJobToPhysicalServer().put(2L, List.of(unit("srv-1")));
        usage.getJobToPhysicalWorkstation().put(3L, List.of(unit("ws-1")));
        usage.getJobToEc2Instance().put(4L, List.of(unit("ec2-1"), unit("ec2-2")));

        Map<Long, ?> workloads = usage.getJobToWorkloadsIgnorePhysicalWorkstations();
        // Job 3 holds only a workstation and is left out, and job 4 keeps both of its instances.
        assertEquals(Set.of(1L, 2L, 4L), workloads.keySet());
        assertEquals(2, ((List<?>) workloads.get(4L)).size());
    }
}
