/*
 * Holds, for each job or monitor candidate id, the licensed units it uses, with one final map per
 * unit category. The eleven maps of LicensedUnitIdentifier collections are gathered in
 * mapsToInspect, while NAS entries, which wrap an identifier with per-job sizes, live apart in
 * jobToNas. getAllLicensedUnitIdentifiers(CollectClosure) walks those maps and then the NAS map
 * through a callback, and the no-argument overload uses it to flatten everything into one list.
 * copyOf duplicates an instance with fresh per-key lists, and
 * getJobToWorkloadsIgnorePhysicalWorkstations merges a subset of the maps by job id.
 */
package com.company.product.services.licensing.allocation.model;

import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Information about allocated VMs and hosts
 */
public class UsageInfo {

    /**
     * Mapping from job id to VMs
     */
    @Getter
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = new HashMap<>();

    /**
     * Mapping from job id to hosts
     */
    @Getter
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToHost = new HashMap<>();

    /**
     * Same as above, but for RTR jobs
     */
    @Getter
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToVmForRtr = new HashMap<>();

    /**
     * Same as above, but for RTR jobs
     */
    @Getter
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToHostForRtr = new HashMap<>();


    /**
     * Same as above, for AWS
     */
    @Getter
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToEc2Instance = new HashMap<>();

    /**
     * Same as above, for physical
     */
    @Getter
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToPhysicalServer = new HashMap<>();

    /**
     * Same as above, for physical
     */
    @Getter
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToPhysicalWorkstation = new HashMap<>();

    /**
     * Same as above, for Office 365
     */
    @Getter
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToOffice365User = new HashMap<>();

    /**
     * Same as above, for Oracle databases
     */
    @Getter
    private final Map<Long, Collection<LicensedUnitIdentifier>> jobToOracleDatabase = new HashMap<>();

    /**
     * Mapping from monitor candidate id to VMs
     */
    @Getter
    private final Map<Long, Collection<LicensedUnitIdentifier>> monitoringToVm = new HashMap<>();

    /**
     * Mapping from monitor candidate id to hosts
     */
    @Getter
    private final Map<Long, Collection<LicensedUnitIdentifier>> monitoringToHost = new HashMap<>();

    /**
     * Mapping from job id to Nas servers
     */
    @Getter
    private final Map<Long, Collection<UsedNasInfo>> jobToNas = new HashMap<>();

    /**
     * Passes the eleven identifier maps to the traversal; jobToNas is left out because its values
     * are UsedNasInfo rather than identifiers, and this field must stay below the maps since field
     * initializers run in declaration order.
     */
    @Getter
    private final List<Map<Long, Collection<LicensedUnitIdentifier>>> mapsToInspect = CollectionUtils
            .arl(jobToVm, jobToHost, jobToVmForRtr, jobToHostForRtr, jobToEc2Instance, jobToPhysicalServer, jobToPhysicalWorkstation, jobToOffice365User, jobToOracleDatabase, monitoringToVm, monitoringToHost);

    /**
     * Get all licensed unit identifiers, including NAS
     */
    public List<LicensedUnitIdentifier> getAllLicensedUnitIdentifiers() {
        // The capacity of 500 only presizes the list; it still grows past that as needed.
        final List<LicensedUnitIdentifier> result = new ArrayList<>(500);

        // The callback appends every unit from the identifier maps first and NAS identifiers last;
        // duplicates across maps or job ids are kept, not merged.
        getAllLicensedUnitIdentifiers(new CollectClosure() {
            @Override
            public void collect(Map<Long, Collection<LicensedUnitIdentifier>> map) {
                addAllItems(map, result);
            }

            @Override
            public void collectNas(Map<Long, Collection<UsedNasInfo>> map) {
                // A NAS entry contributes its identifier once per occurrence, so the same NAS
                // listed under two job ids appears twice in the result.
                for (Collection<UsedNasInfo> items : map.values()) {
                    for (UsedNasInfo item : items) {
                        result.add(item.getIdentifier());
                    }
                }
            }
        });

        return result;
    }

    /**
     * Hands each map in mapsToInspect to collect, then jobToNas to collectNas exactly once, so a
     * caller's closure decides how to aggregate.
     */
    public void getAllLicensedUnitIdentifiers(CollectClosure collectClosure) {
        mapsToInspect.forEach(collectClosure::collect);
        collectClosure.collectNas(jobToNas);
    }

    /**
     * A null value collection in source would make addAll throw NullPointerException.
     */
    private void addAllItems(Map<Long, Collection<LicensedUnitIdentifier>> source, List<LicensedUnitIdentifier> target) {
        for (Collection<LicensedUnitIdentifier> items : source.values()) {
            target.addAll(items);
        }
    }

    /**
     * Callback for the traversal, split into two methods because the NAS map's value type differs
     * from the other maps.
     */
    public interface CollectClosure {
        void collect(Map<Long, Collection<LicensedUnitIdentifier>> map);

        void collectNas(Map<Long, Collection<UsedNasInfo>> map);
    }

    /**
     * Returns null for null input. Otherwise it copies every map key by key, wrapping each value
     * collection in a new ArrayList, so adding or removing units in the copy leaves the source
     * collections untouched; the identifier and UsedNasInfo objects themselves are shared. A null
     * value collection would throw NullPointerException in the ArrayList constructor.
     */
    public static UsageInfo copyOf(final UsageInfo someUi) {
        if (someUi == null) {
            return null;
        }
        UsageInfo ui = new UsageInfo();
        for (Long jobId : someUi.jobToVm.keySet()) {
            ui.jobToVm.put(jobId, new ArrayList<>(someUi.jobToVm.get(jobId)));
        }
        for (Long jobId : someUi.jobToHost.keySet()) {
            ui.jobToHost.put(jobId, new ArrayList<>(someUi.jobToHost.get(jobId)));
        }
        for (Long jobId : someUi.jobToVmForRtr.keySet()) {
            ui.jobToVmForRtr.put(jobId, new ArrayList<>(someUi.jobToVmForRtr.get(jobId)));
        }
        for (Long jobId : someUi.jobToHostForRtr.keySet()) {
            ui.jobToHostForRtr.put(jobId, new ArrayList<>(someUi.jobToHostForRtr.get(jobId)));
        }
        for (Long jobId : someUi.jobToEc2Instance.keySet()) {
            ui.jobToEc2Instance.put(jobId, new ArrayList<>(someUi.jobToEc2Instance.get(jobId)));
        }
        for (Long jobId : someUi.jobToPhysicalServer.keySet()) {
            ui.jobToPhysicalServer.put(jobId, new ArrayList<>(someUi.jobToPhysicalServer.get(jobId)));
        }
        for (Long jobId : someUi.jobToPhysicalWorkstation.keySet()) {
            ui.jobToPhysicalWorkstation.put(jobId, new ArrayList<>(someUi.jobToPhysicalWorkstation.get(jobId)));
        }
        for (Long jobId : someUi.jobToOffice365User.keySet()) {
            ui.jobToOffice365User.put(jobId, new ArrayList<>(someUi.jobToOffice365User.get(jobId)));
        }
        for (Long jobId : someUi.jobToOracleDatabase.keySet()) {
            ui.jobToOracleDatabase.put(jobId, new ArrayList<>(someUi.jobToOracleDatabase.get(jobId)));
        }
        for (Long id : someUi.monitoringToHost.keySet()) {
            ui.monitoringToHost.put(id, new ArrayList<>(someUi.monitoringToHost.get(id)));
        }
        for (Long id : someUi.monitoringToVm.keySet()) {
            ui.monitoringToVm.put(id, new ArrayList<>(someUi.monitoringToVm.get(id)));
        }
        for (Long jobId : someUi.jobToNas.keySet()) {
            ui.jobToNas.put(jobId, new ArrayList<>(someUi.jobToNas.get(jobId)));
        }
        return ui;
    }

    /**
     * Merges only the VM, EC2, physical server and Oracle database maps, leaving out hosts, RTR,
     * Office 365, monitoring, workstation and NAS entries. Because put replaces rather than
     * appends, a job id present in several maps keeps only the last one applied: job 7 with two
     * VMs and one physical server ends up with just the server.
     */
    public Map<Long, Collection<LicensedUnitIdentifier>> getJobToWorkloadsIgnorePhysicalWorkstations() {
        Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkloads = new HashMap<>();
        for (Long jobId : jobToVm.keySet()) {
            jobToWorkloads.put(jobId, new ArrayList<>(jobToVm.get(jobId)));
        }
        for (Long jobId : jobToEc2Instance.keySet()) {
            jobToWorkloads.put(jobId, new ArrayList<>(jobToEc2Instance.get(jobId)));
        }
        for (Long jobId : jobToPhysicalServer.keySet()) {
            jobToWorkloads.put(jobId, new ArrayList<>(jobToPhysicalServer.get(jobId)));
        }
        for (Long jobId : jobToOracleDatabase.keySet()) {
            jobToWorkloads.put(jobId, new ArrayList<>(jobToOracleDatabase.get(jobId)));
        }
        return jobToWorkloads;
    }
}
