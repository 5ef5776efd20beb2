/*
 * Tracks which licensed units each job and tenant uses, and checks jobs and tenant allocations
 * against license limits. The units are hosts with their sockets, VMs, EC2 instances, physical
 * servers and workstations, Office365 users, Oracle databases, NAS sizes and monitored items.
 * Per-tenant usage lives in a TenantLocal UsageInfo whose maps are keyed by job id, or by tenant
 * id for monitoring. Host socket details live in three maps shared by all tenants, which
 * removeMissingHosts and removeMonitoringMissingHosts keep in step with the per-tenant host lists.
 * addJobState and addMonitoringState pass requests to a hypervisor-specific integration, and the
 * add...Usage methods store per-job unit lists; the counting, resource-usage and limit-check
 * methods read them back, and allocateUnits records per-tenant allocations after validating them.
 * Most methods synchronize on the static LOCK, and the tenant lifecycle callbacks drop a tenant's
 * usage and allocation and then re-prune the shared host maps.
 */
package com.company.product.services.licensing.allocation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.licensing.LicensingUtils;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.licensing.allocation.call.AddJobStateRequest;
import com.company.product.services.licensing.allocation.call.AddMonitoringStateRequest;
import com.company.product.services.licensing.allocation.call.ResourceUsageResponse;
import com.company.product.services.licensing.allocation.integration.ResourceUsageInfoManagementIntegration;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.licensing.allocation.model.SupportData;
import com.company.product.services.licensing.allocation.model.UsageInfo;
import com.company.product.services.licensing.allocation.model.UsedHostInfo;
import com.company.product.services.licensing.allocation.model.UsedNasInfo;
import com.company.product.services.licensing.core.exception.LicenseNotEnoughUnits;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Spring service bean that implements TenantLifecycleAware, so the tenantEnable, tenantDisable and
 * tenantRemove callbacks below keep the shared maps aligned with tenant state.
 */
@Service
public class LicensedUnitsManagementService implements TenantLifecycleAware {

    /**
     * Resource kinds that getCountUsedUnitAcrossAllTenants can count. Its switch handles every
     * constant, and MONITORED_VM and VM_FOR_MONITORING both go to getUsedMonitoredVmCount, so they
     * yield the same figure.
     */
    public enum LICENSE_RESOURCE_TYPE {
        SOCKET,
        VM,
        EC2_INSTANCE,
        PHYSICAL_SERVER,
        PHYSICAL_WORKSTATION,
        OFFICE365,
        ORACLE_DB,
        MONITORED_VM,
        SOCKET_FOR_RTR,
        VM_FOR_RTR,
        SOCKET_FOR_MONITORING,
        VM_FOR_MONITORING,
    }

    /**
     * One static monitor guards the shared host maps, tenantAllocationInfo and the tenant
     * UsageInfo maps, and every instance of the class shares it. Several locked blocks call
     * helpers such as collectUsedItems that synchronize on LOCK again, which works because Java
     * monitors are reentrant for the thread that already holds them.
     */
    private final static Object LOCK = new Object();
    /**
     * Maps a host uuid to the most recent UsedHostInfo reported for it. addHostUsage writes every
     * reported host here, whatever the job type, and removeMissingHosts then keeps only uuids that
     * some tenant's jobToHost still lists. The map is shared by all tenants, so a host used by
     * several jobs or tenants has one entry and its sockets count once in getUsedSocketCountTotal.
     */
    private final Map<String, UsedHostInfo> hostToInfo = new HashMap<>(20);
    /**
     * Maps a host uuid to its latest UsedHostInfo for monitoring. addMonitoringHostUsage fills it
     * and removeMonitoringMissingHosts prunes it against every tenant's monitoringToHost; no other
     * method removes entries from it.
     */
    private final Map<String, UsedHostInfo> monitoringHostToInfo = new HashMap<>(20);
    /**
     * RTR counterpart of hostToInfo. It receives the same writes from addHostUsage but is pruned
     * separately against every tenant's jobToHostForRtr, so the two maps can hold different host
     * sets.
     */
    private final Map<String, UsedHostInfo> hostToInfoForRtr = new HashMap<>(20);
    /**
     * Maps a tenant id to the allocation that allocateUnits accepted or setAllocatedUnits stored.
     * The field is not final because tenantEnable replaces the whole map with the one held by
     * multitenancyInfoService.
     */
    private Map<String, AllocationInfo> tenantAllocationInfo = new HashMap<>(10);

    @Autowired
    @Qualifier("AlerterLicensing")
    private Alerter alerter;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    IntegrationLocatorService integrationLocatorService;

    /**
     * Holds one UsageInfo per tenant. The initialValue override gives each tenant an empty
     * UsageInfo as its starting value, so the counting methods below iterate empty maps rather
     * than meet a missing entry.
     */
    private final TenantLocal<UsageInfo> usageInfoHolder = new TenantLocal<UsageInfo>() {
        @Override
        protected UsageInfo initialValue() {
            return new UsageInfo();
        }
    };

    /**
     * Acts only in multitenancy mode for the master tenant on startup, import or switch. In that
     * case it swaps in the allocation map held by multitenancyInfoService under LOCK; in every
     * other case the current map is kept.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (MultitenancyInfoService.isMultitenancyModeEnabled() && request.isMasterTenant() && (request.isStartup() || request.isImport() || request.isSwitch())) {
            synchronized (LOCK) {
                tenantAllocationInfo = multitenancyInfoService.getTenantAllocationInfo();
            }
        }
    }

    /**
     * When a tenant is disabled, its usage and its allocation are dropped first. The shared host
     * maps are pruned only after that, because removeMissingHosts keeps every host that any
     * remaining tenant still lists; hosts used only by the disabled tenant's jobs then stop
     * counting toward socket totals.
     */
    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        synchronized (LOCK) {
            usageInfoHolder.remove(request.getTid());
            tenantAllocationInfo.remove(request.getTid());
            removeMissingHosts();
        }
    }

    /**
     * Does the same clean-up as tenantDisable for a removed tenant: its usage and allocation go
     * first, then removeMissingHosts drops host entries that no remaining tenant's jobToHost or
     * jobToHostForRtr lists.
     */
    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        synchronized (LOCK) {
            usageInfoHolder.remove(request.getTid());
            tenantAllocationInfo.remove(request.getTid());
            removeMissingHosts();
        }
    }

    /**
     * Builds a snapshot for support output. The host map and the allocation map are shallow-copied
     * only when the current tenant is the master tenant, and are passed as null otherwise. The
     * current tenant's UsageInfo is copied through UsageInfo.copyOf. All three are read under LOCK
     * so they reflect the same moment.
     */
    public SupportData getSupportData() {
        synchronized (LOCK) {
            UsageInfo usageInfo = usageInfoHolder.get();
            return new SupportData(
                    MultitenancyInfoService.isMasterTenant() ? new HashMap<>(hostToInfo) : null,
                    MultitenancyInfoService.isMasterTenant() ? new HashMap<>(tenantAllocationInfo) : null,
                    UsageInfo.copyOf(usageInfo)
            );
        }
    }

    /**
     * Drops the current tenant's whole UsageInfo and then prunes hostToInfo and hostToInfoForRtr,
     * so sockets of hosts used only by this tenant leave the totals. monitoringHostToInfo is
     * pruned only by removeMonitoringMissingHosts, which is not called here.
     */
    public void resetAllJobStates() {
        synchronized (LOCK) {
            usageInfoHolder.remove();
            removeMissingHosts();
        }
    }

    /**
     * Looks up the ResourceUsageInfoManagementIntegration registered for the request's hypervisor
     * type and passes the request to it. LOCK is held for the whole call, so everything the
     * integration does runs under it.
     */
    public void addJobState(AddJobStateRequest request) {
        synchronized (LOCK) {
            ResourceUsageInfoManagementIntegration integration = integrationLocatorService.
                    getIntegrations(ResourceUsageInfoManagementIntegration.class).get(request.getHvType());
            integration.addJobResourceUsage(request);
        }
    }

    /**
     * Returns the current tenant's UsageInfo. The closures run by eachTenantNoException call it to
     * reach the UsageInfo of the tenant being visited.
     */
    private UsageInfo getUsageInfo() {
        return usageInfoHolder.get();
    }

    /**
     * Stores the VMs a job uses and replaces any earlier list for that job id. Only
     * REAL_TIME_REPLICATION goes to the RTR map; every other job type goes to jobToVm. The two
     * maps are counted against separate limits.
     */
    public void addSharedVmUsage(Long jobId, Collection<LicensedUnitIdentifier> usedVms, Job.TYPE jobType) {
        UsageInfo usageInfo = getUsageInfo();
        if (jobType == Job.TYPE.REAL_TIME_REPLICATION) {
            usageInfo.getJobToVmForRtr().put(jobId, usedVms);
        } else {
            usageInfo.getJobToVm().put(jobId, usedVms);
        }
    }

    /**
     * Records the hosts a job uses. Each reported UsedHostInfo is written to both shared host maps
     * when no entry exists or the stored entry has an older lastUpdate; a stored entry of equal or
     * newer age is kept. The job's host id list then replaces any earlier list in jobToHostForRtr
     * or jobToHost, depending on the job type. The final prune removes hosts that no job lists any
     * more, including hosts dropped from this job's previous list.
     */
    public void addHostUsage(Long jobId, Collection<UsedHostInfo> usedHosts, Job.TYPE jobType) {
        UsageInfo usageInfo = usageInfoHolder.get();

        // The per-job maps hold identifiers, not UsedHostInfo objects. Socket counts are always
        // looked up through the shared maps by uuid.
        List<LicensedUnitIdentifier> hostIds = new ArrayList<>(usedHosts.size());
        for (UsedHostInfo uhi : usedHosts) {
            String uuid = uhi.getIdentifier().toUuid();
            hostIds.add(uhi.getIdentifier());

            UsedHostInfo storedHostInfo = hostToInfo.get(uuid);

            UsedHostInfo storedHostInfoForRtr = hostToInfoForRtr.get(uuid);

            // Example: stored at time t1 and reported at a later t2 replaces the entry; a report
            // at t1 itself or earlier keeps the stored entry.
            if (storedHostInfo == null || storedHostInfo.getLastUpdate().isBefore(uhi.getLastUpdate())) {
                hostToInfo.put(uuid, uhi); // Put if it wasn't there or if the stored one was older than the new one
            }

            if (storedHostInfoForRtr == null || storedHostInfoForRtr.getLastUpdate().isBefore(uhi.getLastUpdate())) {
                hostToInfoForRtr.put(uuid, uhi); // Put if it wasn't there or if the stored one was older than the new one
            }
        }

        // Only REAL_TIME_REPLICATION selects the RTR map. Every other Job.TYPE goes to jobToHost,
        // and so does a null jobType, since the comparison is then false.
        if (jobType == Job.TYPE.REAL_TIME_REPLICATION) {
            usageInfo.getJobToHostForRtr().put(jobId, hostIds);
        } else {
            usageInfo.getJobToHost().put(jobId, hostIds);
        }

        // Besides hosts dropped from this job's previous list, the prune also removes RTR-only
        // hosts just written into hostToInfo, because those uuids appear only in jobToHostForRtr.
        removeMissingHosts();   // Remove hosts from map which are missing in jobToHost. We keep the map in sync in order not to keep obsolete hosts involved in calculating socket usage
    }

    /**
     * Replaces the job's physical server list. No shared map is touched, so no pruning follows.
     */
    public void addPhysicalServerUsage(Long jobId, Collection<LicensedUnitIdentifier> usedPhysicalServers) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToPhysicalServer().put(jobId, usedPhysicalServers);
    }

    /**
     * Replaces the job's physical workstation list. isJobInWorkloadLimits converts these entries
     * to workloads separately from other units.
     */
    public void addPhysicalWorkstationUsage(Long jobId, Collection<LicensedUnitIdentifier> usedPhysicalWorkstations) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToPhysicalWorkstation().put(jobId, usedPhysicalWorkstations);
    }

    /**
     * Replaces the job's EC2 instance list in the current tenant's UsageInfo.
     */
    public void addEc2InstanceUsage(Long jobId, Collection<LicensedUnitIdentifier> usedEc2Instances) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToEc2Instance().put(jobId, usedEc2Instances);
    }

    /**
     * Replaces the job's Office365 user list in the current tenant's UsageInfo.
     */
    public void addOffice365UserUsage(Long jobId, Collection<LicensedUnitIdentifier> usedUsers) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToOffice365User().put(jobId, usedUsers);
    }

    /**
     * Replaces the job's Oracle database list in the current tenant's UsageInfo.
     */
    public void addOracleDatabaseUsage(Long jobId, Collection<LicensedUnitIdentifier> usedOracleDatabases) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToOracleDatabase().put(jobId, usedOracleDatabases);
    }

    /**
     * NAS entries keep whole UsedNasInfo objects. getUsedNasCount, getUsedNasCountTotal and
     * isJobInWorkloadLimits sum the values of their getJobIdsUsedSizeMap.
     */
    public void addNasUsage(Long jobId, Collection<UsedNasInfo> usedNasInfo) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getJobToNas().put(jobId, usedNasInfo);
    }

    /**
     * Removes the job from every per-job map of the current tenant, then prunes the shared host
     * maps. The monitoring maps are keyed by tenant, not by job, so they are left alone.
     */
    public void removeJobState(Long jobId) {
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            usageInfo.getJobToHost().remove(jobId);
            usageInfo.getJobToHostForRtr().remove(jobId);
            usageInfo.getJobToVm().remove(jobId);
            usageInfo.getJobToVmForRtr().remove(jobId);
            usageInfo.getJobToEc2Instance().remove(jobId);
            usageInfo.getJobToPhysicalServer().remove(jobId);
            usageInfo.getJobToPhysicalWorkstation().remove(jobId);
            usageInfo.getJobToOffice365User().remove(jobId);
            usageInfo.getJobToOracleDatabase().remove(jobId);
            usageInfo.getJobToNas().remove(jobId);
            removeMissingHosts();   // Remove hosts from map which are missing in jobToHost. We keep the map in sync in order not to keep obsolete hosts involved in calculating socket usage
        }
    }

    /**
     * Totals across all tenants for the given limit mode. In SOCKET mode the counts come from the
     * shared host maps, so a host used by several tenants counts once. In VM mode, and for the
     * EC2, server, workstation, Office365 and Oracle counts, one uuid set is filled across
     * tenants, so a unit used in two tenants also counts once. NAS sizes are summed. Any other
     * LIMIT_MODE throws FeatureNotSupportedException, and both protected-VM slots of
     * AllocationInfo are set to 0.
     */
    public AllocationInfo getUsedUnitCountTotal(LicensingConstants.LIMIT_MODE limitMode) {
        int allocated = 0;
        int allocatedForRtr = 0;
        int allocatedForMonitoring = 0;

        switch (limitMode) {
            case SOCKET:
                allocated = getUsedSocketCountTotal();
                allocatedForRtr = getUsedSocketCountTotalForRtr();
                allocatedForMonitoring = getUsedSocketCountTotalForMonitoring();
                break;
            case VM:
                allocated = getUsedVmCountTotal();
                allocatedForRtr = getUsedVmCountForRtrTotal();
                allocatedForMonitoring = getUsedVmCountForMonitoringTotal();
                break;
            default:
                throw new FeatureNotSupportedException();
        }

        int allocatedEc2Instance = getUsedEc2InstanceCountTotal();
        int allocatedPhysicalServer = getUsedPhysicalServerCountTotal();
        int allocatedPhysicalWorkstation = getUsedPhysicalWorkstationCountTotal();
        int allocatedOffice365User = getUsedOffice365UserCountTotal();
        int allocatedOracleDatabase = getUsedOracleDatabaseCountTotal();
        Long allocatedNasSize = getUsedNasCountTotal();

        return new AllocationInfo(
                allocated, 0, allocatedEc2Instance, allocatedPhysicalServer,
                allocatedPhysicalWorkstation, allocatedOffice365User, allocatedOracleDatabase, allocatedNasSize,
                allocatedForRtr, 0, allocatedForMonitoring);
    }

    /**
     * Gives the same figures as getUsedUnitCountTotal for one tenant; a null tid means the current
     * tenant. The socket methods receive a null set, so each one starts its own duplicate check.
     */
    public AllocationInfo getUsedUnitCount(@N String tid, LicensingConstants.LIMIT_MODE limitMode) {
        int allocated = 0;
        int allocatedForRtr = 0;
        int allocatedForMonitoring = 0;
        switch (limitMode) {
            case SOCKET:
                allocated = getUsedSocketCount(tid, null);
                allocatedForRtr = getUsedSocketCountForRtr(tid, null);
                allocatedForMonitoring = getUsedSocketCountForMonitoring(tid, null);
                break;
            case VM:
                allocated = getUsedVmCount(tid);
                allocatedForRtr = getUsedVmCountForRtr(tid);
                allocatedForMonitoring = getUsedVmCountForMonitoring(tid);
                break;
            default:
                throw new FeatureNotSupportedException();
        }
        int allocatedEc2Instance = getUsedEc2InstanceCount(tid);
        int allocatedPhysicalServer = getUsedPhysicalServerCount(tid);
        int allocatedPhysicalWorkstation = getUsedPhysicalWorkstationCount(tid);
        int allocatedOffice365User = getUsedOffice365UserCount(tid);
        int allocatedOracleDatabase = getUsedOracleDatabaseCount(tid);
        Long allocatedNasSize = getUsedNasCount(tid);

        return new AllocationInfo(
                allocated, 0, allocatedEc2Instance, allocatedPhysicalServer,
                allocatedPhysicalWorkstation, allocatedOffice365User,
                allocatedOracleDatabase, allocatedNasSize,
                allocatedForRtr, 0, allocatedForMonitoring);
    }

    /**
     * Sums the socket counts of the distinct hosts in the tenant's jobToHost, looking each one up
     * in hostToInfo. Hosts already in counted are skipped and each newly counted host is added to
     * it. A caller can therefore pass one set across several tenants to count a shared host once;
     * null starts a fresh set. Example: jobs 1 and 2 both list host H with 4 sockets and job 2
     * also lists G with 2, which gives 6, not 10.
     */
    public int getUsedSocketCount(@N String tid, Set<String> counted) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            counted = (counted != null) ? counted : new HashSet(5);
            int sockets = 0;
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHost().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    String hostUuid = ci.toUuid();
                    if (counted.contains(hostUuid)) {
                        continue;
                    }
                    // This lookup relies on hostToInfo holding an entry for each host uuid listed
                    // in jobToHost, which addHostUsage writes before storing the job's list.
                    UsedHostInfo hostInfo = hostToInfo.get(hostUuid);
                    sockets += hostInfo.getSocketCount();
                    counted.add(hostUuid);
                }
            }
            return sockets;
        }
    }

    /**
     * Monitoring counterpart of getUsedSocketCount. It walks the tenant's monitoringToHost, whose
     * keys are tenant ids, reads sockets from monitoringHostToInfo, and shares the counted set in
     * the same way.
     */
    public int getUsedSocketCountForMonitoring(@N String tid, Set<String> counted) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            counted = (counted != null) ? counted : new HashSet(5);
            int socketsForMonitoring = 0;
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToHost().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    String hostUuid = ci.toUuid();
                    if (counted.contains(hostUuid)) {
                        continue;
                    }
                    UsedHostInfo hostInfo = monitoringHostToInfo.get(hostUuid);
                    socketsForMonitoring += hostInfo.getSocketCount();
                    counted.add(hostUuid);
                }
            }
            return socketsForMonitoring;
        }
    }

    /**
     * Sums every entry of hostToInfo. Each host that removeMissingHosts kept counts once, however
     * many jobs or tenants use it.
     */
    public int getUsedSocketCountTotal() {
        synchronized (LOCK) {
            int sockets = 0;
            for (UsedHostInfo uhi : hostToInfo.values()) {
                sockets += uhi.getSocketCount();
            }
            return sockets;
        }
    }

    /**
     * RTR total, taken from hostToInfoForRtr in the same way.
     */
    public int getUsedSocketCountTotalForRtr() {
        synchronized (LOCK) {
            int socketsForRtr = 0;
            for (UsedHostInfo uhi : hostToInfoForRtr.values()) {
                socketsForRtr += uhi.getSocketCount();
            }
            return socketsForRtr;
        }
    }

    /**
     * Monitoring total, taken from monitoringHostToInfo in the same way.
     */
    public int getUsedSocketCountTotalForMonitoring() {
        synchronized (LOCK) {
            int socketsForMonitoring = 0;
            for (UsedHostInfo uhi : monitoringHostToInfo.values()) {
                socketsForMonitoring += uhi.getSocketCount();
            }
            return socketsForMonitoring;
        }
    }

    /**
     * Collects the uuid sets that show what is in use, optionally leaving one job out. tid
     * defaults to the current tenant and selects whose VM, EC2, server, workstation, Office365,
     * Oracle, NAS and monitored-VM data is read. The host sets labelled current tenant, and
     * usedByMonitoringCurrentTenant, are read through getUsageInfo, that is, from the thread's
     * current tenant. Everything runs under LOCK.
     */
    public ResourceUsageResponse getResourceUsage(@N String tid, @N Long excludedJobId) {
        synchronized (LOCK) {
            tid = (tid != null) ? tid : MultitenancyInfoService.getTenantIdentifier();
            UsageInfo usageInfo = usageInfoHolder.get(tid);

            Set<String> usedByOtherJobs;
            Set<String> usedByOtherJobsForRtr;
            // Without an excluded job, the keys of the shared host maps serve as the hosts used by
            // all jobs, so no per-tenant walk is needed. keySet() returns a view backed by the
            // map, not a copy.
            if (excludedJobId == null) {
                // No excluded job => simple and fast
                usedByOtherJobs = hostToInfo.keySet();
                usedByOtherJobsForRtr = hostToInfoForRtr.keySet();
            } else {
                usedByOtherJobs = collectHostsUsedByOtherJobs(tid, excludedJobId);
                usedByOtherJobsForRtr = collectHostsUsedByOtherJobsForRtr(tid, excludedJobId);
            }

            // These two sets come from the current thread tenant's job hosts and skip the excluded
            // job; a null excludedJobId skips nothing.
            Set<String> usedByOtherJobsCurrentTenant = collectHostsUsedByOtherTenantJobs(excludedJobId);
            Set<String> usedByOtherJobsCurrentTenantForRtr = collectHostsUsedByOtherTenantJobsForRtr(excludedJobId);

            Set<String> usedVms = new HashSet<>();
            // Each loop below collects the distinct uuids of one unit kind from tid's jobs,
            // skipping excludedJobId when it is given. A unit used by several jobs appears once.
            for (Long jobId : usageInfo.getJobToVm().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }
                for (LicensedUnitIdentifier ci : usageInfo.getJobToVm().get(jobId)) {
                    usedVms.add(ci.toUuid());
                }
            }

            Set<String> usedVmsForRtr = new HashSet<>();
            for (Long jobId : usageInfo.getJobToVmForRtr().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }
                for (LicensedUnitIdentifier ci : usageInfo.getJobToVmForRtr().get(jobId)) {
                    usedVmsForRtr.add(ci.toUuid());
                }
            }

            Set<String> usedEc2Instances = new HashSet<>();
            for (Long jobId : usageInfo.getJobToEc2Instance().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }
                for (LicensedUnitIdentifier ci : usageInfo.getJobToEc2Instance().get(jobId)) {
                    usedEc2Instances.add(ci.toUuid());
                }
            }

            Set<String> usedPhysicalServers = new HashSet<>();
            for (Long jobId : usageInfo.getJobToPhysicalServer().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }
                for (LicensedUnitIdentifier ci : usageInfo.getJobToPhysicalServer().get(jobId)) {
                    usedPhysicalServers.add(ci.toUuid());
                }
            }

            Set<String> usedPhysicalWorkstations = new HashSet<>();
            for (Long jobId : usageInfo.getJobToPhysicalWorkstation().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }
                for (LicensedUnitIdentifier ci : usageInfo.getJobToPhysicalWorkstation().get(jobId)) {
                    usedPhysicalWorkstations.add(ci.toUuid());
                }
            }

            Set<String> usedOffice365Users = new HashSet<>();
            for (Long jobId : usageInfo.getJobToOffice365User().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }
                for (LicensedUnitIdentifier ci : usageInfo.getJobToOffice365User().get(jobId)) {
                    usedOffice365Users.add(ci.toUuid());
                }
            }

            Set<String> usedOracleDatabases = new HashSet<>();
            for (Long jobId : usageInfo.getJobToOracleDatabase().keySet()) {
                if (excludedJobId != null && jobId.equals(excludedJobId)) {
                    continue;
                }
                for (LicensedUnitIdentifier ci : usageInfo.getJobToOracleDatabase().get(jobId)) {
                    usedOracleDatabases.add(ci.toUuid());
                }
            }

            // usedNas holds at most one element, the tenant's summed NAS size as text. A sum of
            // 2048 becomes the single element "2048". The check admits zero, so a tenant without
            // NAS usage yields "0".
            Set<String> usedNas = new HashSet<>();
            Long usedNasCount = getUsedNasCount(tid);
            if (usedNasCount >= 0) {
                usedNas.add(usedNasCount.toString());
            }

            Set<String> usedMonitoredVms = new HashSet<>();
            // Monitored VMs are stored per tenant rather than per job, so all of them are included
            // and excludedJobId does not apply.
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToVm().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    usedMonitoredVms.add(ci.toUuid());
                }
            }

            // The first set holds the monitoring hosts of the current thread tenant; the second
            // holds those of every tenant except tid.
            Set<String> usedByMonitoringCurrentTenant = collectHostsUsedByCurrentTenantMonitoring();
            Set<String> usedMonitoringHost = collectHostsUsedByMonitoring(tid);

            return new ResourceUsageResponse(
                    usedByOtherJobsCurrentTenant, usedByOtherJobs, usedVms,
                    usedEc2Instances, usedPhysicalServers, usedPhysicalWorkstations,
                    usedOffice365Users, usedOracleDatabases, usedNas,
                    usedByOtherJobsCurrentTenantForRtr, usedByOtherJobsForRtr, usedVmsForRtr,
                    usedByMonitoringCurrentTenant, usedMonitoringHost, usedMonitoredVms);
        }
    }

    /**
     * Copies hostToInfo into a map from uuid to socket count. The result is a new map that later
     * changes to hostToInfo do not reach.
     */
    public Map<String, Integer> getUsedHostsInfo() {
        synchronized (LOCK) {
            Map<String, Integer> result = new HashMap<>(hostToInfo.size());
            for (String uuid : hostToInfo.keySet()) {
                result.put(uuid, hostToInfo.get(uuid).getSocketCount());
            }
            return result;
        }
    }

    /**
     * Same copy for hostToInfoForRtr.
     */
    public Map<String, Integer> getUsedHostsInfoForRtr() {
        synchronized (LOCK) {
            Map<String, Integer> result = new HashMap<>(hostToInfoForRtr.size());
            for (String uuid : hostToInfoForRtr.keySet()) {
                result.put(uuid, hostToInfoForRtr.get(uuid).getSocketCount());
            }
            return result;
        }
    }

    /**
     * Same copy for monitoringHostToInfo.
     */
    public Map<String, Integer> getUsedHostsInfoForMonitoring() {
        synchronized (LOCK) {
            Map<String, Integer> result = new HashMap<>(hostToInfo.size());
            for (String uuid : monitoringHostToInfo.keySet()) {
                result.put(uuid, monitoringHostToInfo.get(uuid).getSocketCount());
            }
            return result;
        }
    }

    /**
     * Counts the distinct VM uuids across all of the tenant's jobs, so a VM shared by two jobs
     * counts once; a null tid means the current tenant. The count methods below follow the same
     * pattern for other unit kinds and maps.
     */
    public int getUsedVmCount(@N String tid) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVm().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct VM uuids across the tenant's jobToVmForRtr.
     */
    public int getUsedVmCountForRtr(@N String tid) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVmForRtr().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct VM uuids in the tenant's monitoringToVm, whose keys are tenant ids rather than job
     * ids.
     */
    public int getUsedVmCountForMonitoring(@N String tid) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToVm().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct EC2 instance uuids across the tenant's jobs.
     */
    public int getUsedEc2InstanceCount(@N String tid) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToEc2Instance().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct physical server uuids across the tenant's jobs.
     */
    public int getUsedPhysicalServerCount(@N String tid) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalServer().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct physical workstation uuids across the tenant's jobs, not yet converted to
     * workloads.
     */
    public int getUsedPhysicalWorkstationCount(@N String tid) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalWorkstation().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct Office365 user uuids across the tenant's jobs.
     */
    public int getUsedOffice365UserCount(@N String tid) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOffice365User().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Distinct Oracle database uuids across the tenant's jobs.
     */
    public int getUsedOracleDatabaseCount(@N String tid) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOracleDatabase().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * Computes the same count as getUsedVmCountForMonitoring from monitoringToVm.
     */
    public int getUsedMonitoredVmCount(@N String tid) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            Set<String> counted = new HashSet(5);
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToVm().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    counted.add(ci.toUuid());
                }
            }
            return counted.size();
        }
    }

    /**
     * RTR socket count. It follows the same counted-set rule as getUsedSocketCount but walks
     * jobToHostForRtr and reads hostToInfoForRtr.
     */
    public int getUsedSocketCountForRtr(@N String tid, Set<String> counted) {
        synchronized (LOCK) {
            UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
            counted = (counted != null) ? counted : new HashSet(5);
            int socketsForRtr = 0;
            for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHostForRtr().values()) {
                for (LicensedUnitIdentifier ci : ciList) {
                    String hostUuid = ci.toUuid();
                    if (counted.contains(hostUuid)) {
                        continue;
                    }
                    UsedHostInfo hostInfo = hostToInfoForRtr.get(hostUuid);
                    socketsForRtr += hostInfo.getSocketCount();
                    counted.add(hostUuid);
                }
            }
            return socketsForRtr;
        }
    }

    /**
     * Sums every size value of every UsedNasInfo in the tenant's jobs. Values are added as they
     * are, without removing duplicates: an empty tenant gives 0, and entries of 100 and 250 give
     * 350. A null tid means the current tenant.
     */
    public long getUsedNasCount(@N String tid) {
        UsageInfo usageInfo = (tid == null) ? usageInfoHolder.get() : usageInfoHolder.get(tid);
        List<Long> listNasSize = new ArrayList<>();
        for (Collection<UsedNasInfo> ciList : usageInfo.getJobToNas().values()) {
            for (UsedNasInfo ci : ciList) {
                listNasSize.addAll(ci.getJobIdsUsedSizeMap().values());
            }
        }
        return listNasSize.stream().mapToLong(Long::longValue).sum();
    }

    /**
     * Adds getUsedNasCount over the tenants that getEnabledLocalTenants returns; tenants absent
     * from that map are not counted.
     */
    public long getUsedNasCountAcrossAllTenants() {
        long usedNasSize = 0;
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
        for (String tid : tenants.keySet()) {
            usedNasSize += getUsedNasCount(tid);
        }
        return usedNasSize;
    }

    /**
     * Counts distinct VMs across all tenants. The counted set is shared by every closure run, so a
     * VM listed by jobs in two tenants counts once. getCountUsedUnitAcrossAllTenants with VM adds
     * per-tenant counts instead, so there such a VM counts twice.
     */
    private int getUsedVmCountTotal() {
        synchronized (LOCK) {
            Set<String> counted = new HashSet(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVm().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of RTR VMs, using one shared set.
     */
    private int getUsedVmCountForRtrTotal() {
        synchronized (LOCK) {
            Set<String> counted = new HashSet(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVmForRtr().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of monitored VMs, using one shared set.
     */
    private int getUsedVmCountForMonitoringTotal() {
        synchronized (LOCK) {
            Set<String> counted = new HashSet(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToVm().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of EC2 instances, using one shared set.
     */
    private int getUsedEc2InstanceCountTotal() {
        synchronized (LOCK) {
            Set<String> counted = new HashSet(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToEc2Instance().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of physical servers, using one shared set.
     */
    private int getUsedPhysicalServerCountTotal() {
        synchronized (LOCK) {
            Set<String> counted = new HashSet(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalServer().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of physical workstations, using one shared set.
     */
    private int getUsedPhysicalWorkstationCountTotal() {
        synchronized (LOCK) {
            Set<String> counted = new HashSet(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToPhysicalWorkstation().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of Office365 users. usageInfoHolder.get() here reads the tenant
     * being visited, just as getUsageInfo does.
     */
    private int getUsedOffice365UserCountTotal() {
        synchronized (LOCK) {
            Set<String> counted = new HashSet(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = usageInfoHolder.get();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOffice365User().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant distinct count of Oracle databases, using one shared set.
     */
    public int getUsedOracleDatabaseCountTotal() {
        synchronized (LOCK) {
            Set<String> counted = new HashSet(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToOracleDatabase().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Cross-tenant NAS total. Sizes from every tenant are summed without removing duplicates, and
     * the result is 0 when no tenant has NAS entries.
     */
    public Long getUsedNasCountTotal() {
        synchronized (LOCK) {
            ArrayList<Long> listNasSize = new ArrayList<>();
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Collection<UsedNasInfo> ciList : usageInfo.getJobToNas().values()) {
                        for (UsedNasInfo ci : ciList) {
                            listNasSize.addAll(ci.getJobIdsUsedSizeMap().values());
                        }
                    }
                    return null;
                }
            });
            return listNasSize.stream().mapToLong(Long::longValue).sum();
        }
    }

    /**
     * For each tenant, skips monitored VMs that the same tenant already protects through jobToVm
     * and adds the rest to one cross-tenant set. Example: a tenant protects {a,b} and monitors
     * {b,c}, so only c counts. A VM protected in one tenant but monitored in another still counts,
     * because the exclusion is per tenant.
     */
    public int getUsedMonitoredVmsCountTotal() {
        synchronized (LOCK) {
            Set<String> counted = new HashSet(5);
            usageInfoHolder.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    UsageInfo usageInfo = getUsageInfo();
                    // This set is rebuilt on each visit, so only the visited tenant's protected
                    // VMs are excluded.
                    Set<String> countedForJob = new HashSet(5);
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToVm().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            countedForJob.add(ci.toUuid());
                        }
                    }

                    // Add only monitored VMs not included in protected VMs
                    for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToVm().values()) {
                        for (LicensedUnitIdentifier ci : ciList) {
                            if (countedForJob.contains(ci.toUuid())) {
                                continue;
                            }
                            counted.add(ci.toUuid());
                        }
                    }
                    return null;
                }
            });
            return counted.size();
        }
    }

    /**
     * Checks whether a job is in socket management socket limits.
     *
     * @param tenantLimit         Tenant limit (maximum number of sockets for the particular tenant)
     * @param globalLimit         Global limit (maximum number of sockets for all tenants)
     * @param job                 Job to verify
     * @param currentlyUsed       Host information of currently used hosts
     * @return True if job is within limits. Otherwise false.
     */
    public boolean isJobInSocketLimits(@N Integer tenantLimit, @N Integer globalLimit, Job job, Collection<UsedHostInfo> currentlyUsed) {
        // Three sums are built: sockets of hosts used by other jobs in any tenant, sockets of
        // hosts used by the current tenant's other jobs, and sockets of the hosts this job
        // reports. Hosts the job reports are removed from the first two sets, so each host is
        // counted only once, in the job's own sum.
        int usedByOtherJobsSockets = 0;
        int usedByOtherJobsCurrentTenantSockets = 0;
        int usedByJobSockets = 0;

        synchronized (LOCK) {
            Long jobId = job.getId();

            Set<String> excludeHostIdSet = new HashSet<>(5);
            for (UsedHostInfo uhi : currentlyUsed) {
                excludeHostIdSet.add(uhi.getIdentifier().toUuid());
            }

            // The helper skips this job id only while visiting the current tenant, so a job with
            // the same id in another tenant still counts.
            Set<String> usedByOtherJobs = collectHostsUsedByOtherJobs(MultitenancyInfoService.getTenantIdentifier(), jobId);
            Set<String> usedByOtherJobsCurrentTenant = collectHostsUsedByOtherTenantJobs(jobId);

            // Some of the hosts used by other jobs can be parts of hosts used by the current job.
            // We exclude these hosts as they are already checked
            usedByOtherJobs.removeAll(excludeHostIdSet);
            usedByOtherJobsCurrentTenant.removeAll(excludeHostIdSet);

            // These lookups rely on hostToInfo holding an entry for each uuid listed in a
            // jobToHost.
            for (String uuid : usedByOtherJobs) {
                usedByOtherJobsSockets += hostToInfo.get(uuid).getSocketCount();
            }
            for (String uuid : usedByOtherJobsCurrentTenant) {
                usedByOtherJobsCurrentTenantSockets += hostToInfo.get(uuid).getSocketCount();
            }

            // For each reported host, the newer of the reported and stored info supplies the
            // socket count, and a tie keeps the stored one. Example: stored 2 sockets, reported 4
            // with a later lastUpdate, gives 4.
            for (UsedHostInfo uhi : currentlyUsed) {
                UsedHostInfo storedHostInfo = hostToInfo.get(uhi.getIdentifier().toUuid());

                if (storedHostInfo == null || uhi.getLastUpdate().isAfter(storedHostInfo.getLastUpdate())) {
                    usedByJobSockets += uhi.getSocketCount();
                } else {
                    usedByJobSockets += storedHostInfo.getSocketCount();
                }
            }
        }

        // Tenant limit is not applied if it is unlimited
        boolean okTenantLimit = (tenantLimit == null) ? true : (usedByOtherJobsCurrentTenantSockets + usedByJobSockets) <= tenantLimit;
        // Example: other jobs use host A with 2 sockets and host B with 4; the job reports B with
        // 4 and C with 2. Removing {B,C} leaves {A}, so others contribute 2 and the job 6. A
        // global limit of 8 passes (8 ≤ 8) and 7 fails. A null limit always passes.
        boolean okGlobalLimit = (globalLimit == null) ? true : (usedByOtherJobsSockets + usedByJobSockets) <= globalLimit;
        boolean jobIsFine = okTenantLimit && okGlobalLimit;

        // Logs the outcome with the job's prefix and every figure used, whether the job passes or
        // not.
        alerter.l7info(
                Options.prefixedBy(job),
                "services.licensing.job.socket.check.result",
                RenderingUtils.prettyBoolean(jobIsFine),
                usedByJobSockets, tenantLimit, globalLimit,
                usedByOtherJobsCurrentTenantSockets, usedByOtherJobsSockets);

        return jobIsFine;
    }

    /**
     * Checks whether a job is in socket management socket limits for real time replication.
     *
     * @param tenantLimit         Tenant limit (maximum number of sockets for real time replication) for the particular tenant
     * @param globalLimitForRtr   Global limit for real time replication (maximum number of sockets for real time replication for all tenants)
     * @param job                 Job to verify
     * @param currentlyUsed       Host information of currently used hosts
     * @return True if RTR job is within limits. Otherwise false.
     */
    public boolean isJobInSocketLimitsForRtr(@N Integer tenantLimit, @N Integer globalLimitForRtr, Job job, Collection<UsedHostInfo> currentlyUsed) {
        // RTR twin of isJobInSocketLimits. It reads jobToHostForRtr lists and hostToInfoForRtr
        // socket counts, and applies the same subtraction of the job's own hosts and the same
        // newer-info rule.
        int usedByOtherJobsSockets = 0;
        int usedByOtherJobsCurrentTenantSockets = 0;
        int usedByJobSockets = 0;

        synchronized (LOCK) {
            Long jobId = job.getId();

            Set<String> excludeHostIdSet = new HashSet<>(5);
            for (UsedHostInfo uhi : currentlyUsed) {
                excludeHostIdSet.add(uhi.getIdentifier().toUuid());
            }

            Set<String> usedByOtherJobs = collectHostsUsedByOtherJobsForRtr(MultitenancyInfoService.getTenantIdentifier(), jobId);
            Set<String> usedByOtherJobsCurrentTenant = collectHostsUsedByOtherTenantJobsForRtr(jobId);

            // Some of the hosts used by other jobs can be parts of hosts used by the current job.
            // We exclude these hosts as they are already checked
            usedByOtherJobs.removeAll(excludeHostIdSet);
            usedByOtherJobsCurrentTenant.removeAll(excludeHostIdSet);

            for (String uuid : usedByOtherJobs) {
                usedByOtherJobsSockets += hostToInfoForRtr.get(uuid).getSocketCount();
            }
            for (String uuid : usedByOtherJobsCurrentTenant) {
                usedByOtherJobsCurrentTenantSockets += hostToInfoForRtr.get(uuid).getSocketCount();
            }

            // Same newer-info rule as the non-RTR check, applied to hostToInfoForRtr.
            for (UsedHostInfo uhi : currentlyUsed) {
                UsedHostInfo storedHostInfo = hostToInfoForRtr.get(uhi.getIdentifier().toUuid());

                if (storedHostInfo == null || uhi.getLastUpdate().isAfter(storedHostInfo.getLastUpdate())) {
                    usedByJobSockets += uhi.getSocketCount();
                } else {
                    usedByJobSockets += storedHostInfo.getSocketCount();
                }
            }
        }

        // Tenant limit is not applied if it is unlimited
        boolean okTenantLimit = (tenantLimit == null) ? true : (usedByOtherJobsCurrentTenantSockets + usedByJobSockets) <= tenantLimit;

        // Global limit is not applied if it is unlimited
        boolean okGlobalLimit = (globalLimitForRtr == null) ? true : (usedByOtherJobsSockets + usedByJobSockets) <= globalLimitForRtr;
        boolean jobIsFine = okTenantLimit && okGlobalLimit;

        alerter.l7info(
                Options.prefixedBy(job),
                "services.licensing.job.socket.check.result.rtr",
                RenderingUtils.prettyBoolean(jobIsFine),
                usedByJobSockets, tenantLimit, globalLimitForRtr, usedByOtherJobsCurrentTenantSockets, usedByOtherJobsSockets);

        return jobIsFine;
    }

    /**
     * Checks whether a job is in VM limits.
     * A VM is considered in limits if it's being used by other jobs or not. If it's being used by other job it is excluded
     *
     * @param limit         Limit to verify
     * @param job           Job to verify
     * @param currentlyUsed Currently used VM infos
     * @return True if VM is within limits. Otherwise false.
     */
    public boolean isJobInVmLimits(@N Integer limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        // Uses only the current tenant's jobToVm. VMs the job itself lists are removed from the
        // other-jobs set, so a VM shared with another job counts once. Example: the job uses
        // {v1,v2} and another job {v2,v3}, so others give {v3} and the total is 1 + 2 = 3.
        Set<String> usedByOtherJobs;
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToVm();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
        }

        // A null limit passes. The job's own share is currentlyUsed.size(), so duplicate entries
        // within currentlyUsed each count.
        boolean okLimit = (limit == null) ? true : (usedByOtherJobs.size() + currentlyUsed.size()) <= limit;

        alerter.l7info(
                Options.prefixedBy(job),
                "services.licensing.job.vm.check.result",
                RenderingUtils.prettyBooleanEnglish(okLimit),
                currentlyUsed.size(), String.valueOf(limit), usedByOtherJobs.size());

        return okLimit;
    }

    /**
     * Checks whether a job is in VM limits for real time replication.
     * A VM is considered in limits if it's being used by other jobs or not. If it's being used by other job it is excluded
     *
     * @param limit         Limit to verify
     * @param job           Job to verify
     * @param currentlyUsed Currently used VM infos
     * @return True if VM is within limits. Otherwise false.
     */
    public boolean isJobInVmLimitsForRtr(@N Integer limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        // RTR counterpart of isJobInVmLimits, working from the current tenant's jobToVmForRtr.
        Set<String> usedByOtherJobs;
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVmForRtr = usageInfo.getJobToVmForRtr();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVmForRtr);
        }

        boolean okLimitForRtr = (limit == null) ? true : (usedByOtherJobs.size() + currentlyUsed.size()) <= limit;

        alerter.l7info(
                Options.prefixedBy(job),
                "services.licensing.job.vm.check.result.rtr",
                RenderingUtils.prettyBoolean(okLimitForRtr),
                currentlyUsed.size(), String.valueOf(limit), usedByOtherJobs.size());

        return okLimitForRtr;
    }

    /**
     * Checks whether a given Ec2 instance is in the Ec2 instance limits.
     * A Ec2 instance is considered in limits if it's being used by other jobs or not. If it's being used by other job it is excluded
     *
     * @param limit         Limit to verify
     * @param job           Job to verify
     * @param currentlyUsed Currently used Ec2 instances
     * @return True if Ec2 instances are within limits. Otherwise false.
     */
    public boolean isJobInEc2InstanceLimits(int limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        // limit is a primitive int, so there is no unlimited case; a limit of 0 passes only when
        // neither this job nor the others use any instance. Physical servers, workstations,
        // Office365 and Oracle below follow the same pattern.
        Set<String> usedByOtherJobs;
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToEc2Instance();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
        }
        boolean okLimit = (usedByOtherJobs.size() + currentlyUsed.size()) <= limit;

        alerter.l7info(
                Options.prefixedBy(job),
                "services.licensing.job.instance.check.result",
                RenderingUtils.prettyBoolean(okLimit),
                currentlyUsed.size(), limit, usedByOtherJobs.size());

        return okLimit;
    }

    /**
     * Checks whether a physical server in is the physical server limits.
     * A physical server is considered in limits if it's being used by other jobs or not. If it's being used by other job it is excluded
     *
     * @param limit         Limit to verify
     * @param job           Job to verify
     * @param currentlyUsed Currently used physical servers
     * @return True if physical server is within limits. Otherwise false.
     */
    public boolean isJobInPhysicalServerLimits(int limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        // Physical server check, built from the current tenant's jobToPhysicalServer.
        Set<String> usedByOtherJobs;
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToServer = usageInfo.getJobToPhysicalServer();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToServer);
        }
        boolean okLimit = (usedByOtherJobs.size() + currentlyUsed.size()) <= limit;

        alerter.l7info(
                Options.prefixedBy(job),
                "services.licensing.job.physical.server.check.result",
                RenderingUtils.prettyBoolean(okLimit),
                currentlyUsed.size(), limit, usedByOtherJobs.size());

        return okLimit;
    }

    /**
     * Checks whether a job is in physical workstation limits.
     * A physical workstation is considered in limits if it's being used by other jobs or not. If it's being used by other job it is excluded
     *
     * @param limit         Limit to verify
     * @param job           Job to verify
     * @param currentlyUsed Currently used physical workstation
     * @return True if physical workstation is within limits. Otherwise false.
     */
    public boolean isJobInPhysicalWorkstationLimits(int limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        // Physical workstation check, counting raw workstations here rather than converted
        // workloads.
        Set<String> usedByOtherJobs;
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkstations = usageInfo.getJobToPhysicalWorkstation();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToWorkstations);
        }
        boolean okLimit = (usedByOtherJobs.size() + currentlyUsed.size()) <= limit;

        alerter.l7info(
                Options.prefixedBy(job),
                "services.licensing.job.physical.workstation.check.result",
                RenderingUtils.prettyBoolean(okLimit),
                currentlyUsed.size(), limit, usedByOtherJobs.size());

        return okLimit;
    }

    /**
     * Checks whether a job is in workload limits.
     * A physical workstation is considered in limits if it's being used by other jobs or not. If it's being used by other job it is excluded
     *
     * @param limit         Limit to verify
     * @param job           Job to verify
     * @param currentlyUsedWorkloads Currently used workloads
     * @param currentlyUsedPhysicalWorkstations Currently used physical workstation
     * @return True if workloads are within limits. Otherwise false.
     */
    public boolean isJobInWorkloadLimits(int limit, Job job,
                                         Collection<LicensedUnitIdentifier> currentlyUsedWorkloads,
                                         Collection<LicensedUnitIdentifier> currentlyUsedPhysicalWorkstations) {

        // Total workloads are the distinct non-workstation workloads of other jobs, plus this
        // job's workloads, plus all workstations (other jobs' and this job's) converted by
        // LicensingUtils, plus the NAS size converted by LicensingUtils. The distinct sets come
        // from the current tenant's maps.
        Set<String> usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs;
        Set<String> usedPhysicalWorkstationsByOtherJobs;
        Map<Long, Collection<UsedNasInfo>> jobToNas;
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkloadsIgnorePhysicalWorkstations = usageInfo.getJobToWorkloadsIgnorePhysicalWorkstations();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkstations = usageInfo.getJobToPhysicalWorkstation();
            jobToNas = usageInfo.getJobToNas();

            usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs = collectUsedItems(job, currentlyUsedWorkloads, jobToWorkloadsIgnorePhysicalWorkstations);
            usedPhysicalWorkstationsByOtherJobs = collectUsedItems(job, currentlyUsedPhysicalWorkstations, jobToWorkstations);
        }

        // The NAS sum covers every job of the current tenant, this job included, since nothing is
        // excluded from it.
        long usedNasSize = 0;
        for (Collection<UsedNasInfo> ciList : jobToNas.values()) {
            for (UsedNasInfo ci : ciList) {
                for (Long size : ci.getJobIdsUsedSizeMap().values()) {
                    usedNasSize += size;
                }
            }
        }

        // Example: 3 other-job workloads plus 2 of this job's make 5, and the two LicensingUtils
        // conversions are added to that before the comparison with limit.
        int usedWorkloadsIgnorePhysicalWorkstations = usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs.size() + currentlyUsedWorkloads.size();
        int usedWorkloadsForPhysicalWorkstations = LicensingUtils.convertPhysicalWorkstationsToWorkloads(
                currentlyUsedPhysicalWorkstations.size() + usedPhysicalWorkstationsByOtherJobs.size());
        int usedWorkloadsForNas = LicensingUtils.convertNasToWorkloads(usedNasSize, true);
        int totalUsed = usedWorkloadsIgnorePhysicalWorkstations + usedWorkloadsForPhysicalWorkstations + usedWorkloadsForNas;
        boolean okLimit = totalUsed <= limit;

        alerter.l7info(
                Options.prefixedBy(job),
                "services.licensing.job.workload.check.result",
                RenderingUtils.prettyBoolean(okLimit),
                currentlyUsedWorkloads.size(),
                currentlyUsedPhysicalWorkstations.size(),
                usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs.size(),
                usedPhysicalWorkstationsByOtherJobs.size(),
                usedWorkloadsForNas,
                totalUsed,
                limit);

        return okLimit;
    }

    /**
     * Checks whether a job is in Office365 user limits.
     * An Office365 user is considered in limits if it's being used by other jobs or not. If it's being used by other job it is excluded
     *
     * @param limit         Limit to verify
     * @param job           Job to verify
     * @param currentlyUsed Currently used Office365 users
     * @return True if Office365 users are within limits. Otherwise false.
     */
    public boolean isJobInOffice365UserLimits(int limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedByOtherJobs;
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToOffice365User();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
        }
        // An empty currentlyUsed passes whatever the other jobs use; otherwise the usual
        // other-plus-own rule applies.
        boolean okLimit = (currentlyUsed.isEmpty()) || (usedByOtherJobs.size() + currentlyUsed.size()) <= limit;

        alerter.l7info(
                Options.prefixedBy(job),
                "services.licensing.job.office365.user.check.result",
                RenderingUtils.prettyBoolean(okLimit),
                currentlyUsed.size(), limit, usedByOtherJobs.size());

        return okLimit;
    }

    /**
     * Checks whether a job is in Oracle database limits.
     * An Oracle database is considered in limits if it's being used by other jobs or not. If it's being used by other job it is excluded
     *
     * @param limit         Limit to verify
     * @param job           Job to verify
     * @param currentlyUsed Currently used Oracle databases
     * @return True if Oracle databases are within limits. Otherwise false.
     */
    public boolean isJobInOracleDatabaseLimits(int limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedByOtherJobs;
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToOracleDatabase();
            usedByOtherJobs = collectUsedItems(job, currentlyUsed, jobToVm);
        }
        boolean okLimit = (usedByOtherJobs.size() + currentlyUsed.size()) <= limit;

        alerter.l7info(
                Options.prefixedBy(job),
                "services.licensing.job.oracle.database.check.result",
                RenderingUtils.prettyBoolean(okLimit),
                currentlyUsed.size(), limit, usedByOtherJobs.size());

        return okLimit;
    }

    /**
     * Checks whether a job is in NAS limits.
     *
     * @param limit         Limit to verify (in bytes)
     * @param job           Job to verify
     * @param usedBytes     NAS size used by tenant (in bytes)
     * @return True if NAS is within limits. Otherwise false.
     */
    public boolean isJobInNasLimits(Long limit, Job job, Collection<LicensedUnitIdentifier> currentlyUsed, Long usedBytes) {
        // Usage of at least 500 GiB is reduced by 500 GiB before comparing with the limit
        if(usedBytes >= 536870912000L) {
            // Example: 536870912000 plus 1024 becomes 1024; smaller values stay unchanged.
            // usedBytes is unboxed here, so it has to be non-null.
            usedBytes = usedBytes - 536870912000L;
        }

        // A null limit passes. currentlyUsed feeds only the logged count; the decision rests on
        // usedBytes alone.
        boolean okLimit = (limit == null) ? true : usedBytes <= limit;

        alerter.l7info(
                Options.prefixedBy(job),
                "services.licensing.job.nas.check.result",
                RenderingUtils.prettyBoolean(okLimit),
                currentlyUsed.size(), limit, usedBytes);

        return okLimit;
    }

    /**
     * Returns the uuids that jobs other than job list and that job itself does not list. This
     * keeps units shared between the job and others out of the other-jobs figure, so they are
     * counted once in callers' sums.
     */
    private Set<String> collectUsedItems(Job job, Collection<LicensedUnitIdentifier> currentlyUsed, Map<Long, Collection<LicensedUnitIdentifier>> jobToItem) {
        Set<String> usedByOtherJobs = new HashSet<>();
        synchronized (LOCK) {
            Long jobId = job.getId();
            Set<String> excludeSet = new HashSet(5);
            for (LicensedUnitIdentifier ci : currentlyUsed) {
                excludeSet.add(ci.toUuid());
            }

            for (Long id : jobToItem.keySet()) {
                if (id.equals(jobId)) {
                    continue;
                }

                for (LicensedUnitIdentifier ci : jobToItem.get(id)) {
                    String uuid = ci.toUuid();
                    if (excludeSet.contains(uuid)) {
                        continue;
                    }
                    usedByOtherJobs.add(uuid);
                }
            }
        }
        return usedByOtherJobs;
    }

    /**
     * Check and allocate licensing units for a tenant.
     *
     * @param tid                     Tenant ID
     * @param limitShared             Shared Limit
     * @param typeShared              Shared type
     * @param limitEc2Instance        EC2 instance Limit
     * @param limitPhysicalServer     Physical Server Limit
     * @param limitOffice365User      Office365 User Limit
     * @param limitOracleDatabase     Oracle Database Limit
     * @param limitNasSize            NAS Size Limit
     * @param isWorkloadLicense       Is workload license type
     * @param allocationInfo          Allocated unit information
     * @param limitSharedForRtr       Shared Real Time Replication limit
     */
    public void allocateUnits(String tid, @N Integer limitShared, LicensingConstants.LIMIT_MODE typeShared,
                              @N Integer limitEc2Instance, @N Integer limitPhysicalServer,
                              @N Integer limitPhysicalWorkstation, @N Integer limitOffice365User,
                              @N Integer limitOracleDatabase, @N Long limitNasSize,
                              boolean isWorkloadLicense, AllocationInfo allocationInfo, @N Integer limitSharedForRtr) throws LicenseNotEnoughUnits {
        // Checks the tenant's requested allocation against the limits, taking other tenants'
        // recorded allocations into account. On success it stores a copy of the allocation; on
        // failure it throws LicenseNotEnoughUnits naming the unit kind and leaves the map
        // unchanged. Holding LOCK keeps check and store together against concurrent allocateUnits
        // calls.
        synchronized (LOCK) {
            String unitName = null;
            boolean exceedLimit = false;

            // Workload licenses pool several limits into one workload budget. The tenant's own
            // earlier entry is skipped, so re-allocating replaces it rather than adding to it.
            if(isWorkloadLicense) {
                Integer existingCount = 0;
                Integer existingCountForRtr = 0;
                for (Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
                    if (entry.getKey().equals(tid)) {
                        continue;
                    }

                    AllocationInfo existingAllocationInfo = entry.getValue();
                    existingCount += existingAllocationInfo.getAllocatedWorkloads();
                    existingCountForRtr +=  existingAllocationInfo.getAllocatedWorkloadsForRtr();
                }

                // Only positive limits count as present. limitOffice365User is neither tested here
                // nor part of limitWorkloads.
                boolean hasLimit =(limitShared != null && limitShared > 0)
                        || (limitEc2Instance != null && limitEc2Instance > 0)
                        || (limitPhysicalServer != null && limitPhysicalServer > 0)
                        || (limitPhysicalWorkstation != null && limitPhysicalWorkstation > 0)
                        || (limitOracleDatabase != null && limitOracleDatabase > 0)
                        || (limitNasSize != null && limitNasSize > 0);

                Integer allocatedWorkload = allocationInfo.getAllocatedWorkloads();
                if (hasLimit) {
                    // Example: other tenants hold 30 workloads, the tenant asks for 25 and the
                    // pooled limit is 50; 55 > 50 fails with the workloads unit name.
                    int limitWorkloads =
                            Utils.sum(limitShared, limitEc2Instance, limitPhysicalServer, limitOracleDatabase)
                                    + LicensingUtils.convertPhysicalWorkstationsToWorkloads(limitPhysicalWorkstation)
                                    + LicensingUtils.convertNasToWorkloads(limitNasSize, false);

                    if (allocatedWorkload + existingCount > limitWorkloads) {
                        exceedLimit = true;
                        unitName = Lang.get("services.licensing.allocation.unit.workloads");
                    }
                }
                // RTR workloads are checked separately against limitSharedForRtr; when both checks
                // fail, the RTR unit name is the one reported.
                boolean hasLimitForRtr = limitSharedForRtr != null && limitSharedForRtr > 0;
                Integer allocatedWorkloadForRtr = allocationInfo.getAllocatedWorkloadsForRtr();
                if (hasLimitForRtr && allocatedWorkloadForRtr + existingCountForRtr > limitSharedForRtr) {
                    exceedLimit = true;
                    unitName = Lang.get("services.licensing.allocation.unit.workloads.rtr");
                }

            } else {
                // Non-workload licenses: SOCKET compares the tenant's own allocation with the
                // limit without adding other tenants, while VM adds other tenants' allocations
                // first. In both cases the RTR check runs last, so its unit name wins when both
                // fail.
                switch (typeShared) {
                    case SOCKET:
                        if (limitShared != null && allocationInfo.getAllocated() > limitShared) {
                            exceedLimit = true;
                            unitName = Lang.get("services.licensing.allocation.unit.sockets");
                        }
                        if (limitSharedForRtr != null && allocationInfo.getAllocatedForRtr() > limitSharedForRtr) {
                            exceedLimit = true;
                            unitName = Lang.get("services.licensing.allocation.unit.sockets.rtr");
                        }
                        break;
                    // Check if currently allocated VM + existing VM from other tenants do not exceed limit
                    case VM:
                        int existingCount = 0;
                        int existingCountForRtr = 0;

                        for (Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
                            if (entry.getKey().equals(tid)) {
                                continue;
                            }
                            existingCount += entry.getValue().getAllocated();

                            existingCountForRtr +=  entry.getValue().getAllocatedForRtr();
                        }
                        if (limitShared != null && existingCount + allocationInfo.getAllocated() > limitShared) {
                            exceedLimit = true;
                            unitName = Lang.get("services.licensing.allocation.unit.vms");
                        }

                        if (limitSharedForRtr != null && existingCountForRtr + allocationInfo.getAllocatedForRtr() > limitSharedForRtr) {
                            exceedLimit = true;
                            unitName = Lang.get("services.licensing.allocation.unit.vms.rtr");
                        }

                        break;
                    default:
                        throw new FeatureNotSupportedException();
                }

                // A socket or VM failure throws here, before the other unit kinds are checked.
                if (exceedLimit) {
                    String message = Lang.get("services.licensing.allocation.exceed.limit", unitName);
                    throw new LicenseNotEnoughUnits(message);
                }

                // Check if currently allocated units + existing units from other tenants do not exceed limits
                int ec2ExistingCount = 0;
                int physicalServerExistingCount = 0;
                int physicalWorkstationExistingCount = 0;
                int office365UserCount = 0;
                int oracleDatabaseCount = 0;
                Long maxNasSize = 0L;
                // Sums other tenants' allocations per unit kind; maxNasSize accumulates their NAS
                // sizes as a total.
                for (Map.Entry<String, AllocationInfo> entry : tenantAllocationInfo.entrySet()) {
                    if (entry.getKey().equals(tid)) {
                        continue;
                    }

                    ec2ExistingCount += entry.getValue().getAllocatedEc2Instances();
                    physicalServerExistingCount += entry.getValue().getAllocatedPhysicalServers();
                    physicalWorkstationExistingCount += entry.getValue().getAllocatedPhysicalWorkstations();
                    office365UserCount += entry.getValue().getAllocatedOffice365Users();
                    oracleDatabaseCount += entry.getValue().getAllocatedOracleDatabases();
                    maxNasSize += entry.getValue().getAllocatedTotalNasSize();
                }
                // The checks run in a fixed order and the !exceedLimit guards stop at the first
                // failure, so the reported unit is the first one exceeded: EC2, physical servers,
                // workstations, Office365, Oracle, then NAS. A null limit skips its check.
                if (limitEc2Instance != null && ec2ExistingCount + allocationInfo.getAllocatedEc2Instances() > limitEc2Instance) {
                    exceedLimit = true;
                    unitName = Lang.get("services.licensing.allocation.unit.ec2.instances");
                }
                if (!exceedLimit && limitPhysicalServer != null && physicalServerExistingCount + allocationInfo.getAllocatedPhysicalServers() > limitPhysicalServer) {
                    exceedLimit = true;
                    unitName = Lang.get("services.licensing.allocation.unit.physical.servers");
                }
                if (!exceedLimit && limitPhysicalWorkstation != null && physicalWorkstationExistingCount + allocationInfo.getAllocatedPhysicalWorkstations() > limitPhysicalWorkstation) {
                    exceedLimit = true;
                    unitName = Lang.get("services.licensing.allocation.unit.physical.workstations");
                }
                if (!exceedLimit && limitOffice365User != null && office365UserCount + allocationInfo.getAllocatedOffice365Users() > limitOffice365User) {
                    exceedLimit = true;
                    unitName = Lang.get("services.licensing.allocation.unit.office365.users");
                }
                if (!exceedLimit && limitOracleDatabase != null && oracleDatabaseCount + allocationInfo.getAllocatedOracleDatabases() > limitOracleDatabase) {
                    exceedLimit = true;
                    unitName = Lang.get("services.licensing.allocation.unit.oracle.databases");
                }
                if (!exceedLimit && limitNasSize != null && maxNasSize + allocationInfo.getAllocatedTotalNasSize() > limitNasSize) {
                    exceedLimit = true;
                    unitName = Lang.get("services.licensing.allocation.unit.file.shares");
                }
            }

            // Common exit for a failure on the workload path or in the unit-kind checks.
            if (exceedLimit) {
                String message = Lang.get("services.licensing.allocation.exceed.limit", unitName);
                throw new LicenseNotEnoughUnits(message);
            }

            // Stores a new AllocationInfo built from the argument's values, so later changes to
            // the argument object do not reach the recorded allocation.
            tenantAllocationInfo.put(tid, new AllocationInfo(allocationInfo.getAllocated(), allocationInfo.getAllocatedProtectedVms(),
                    allocationInfo.getAllocatedEc2Instances(), allocationInfo.getAllocatedPhysicalServers(),
                    allocationInfo.getAllocatedPhysicalWorkstations(), allocationInfo.getAllocatedOffice365Users(),
                    allocationInfo.getAllocatedOracleDatabases(), allocationInfo.getAllocatedTotalNasSize(),
                    allocationInfo.getAllocatedForRtr(), allocationInfo.getAllocatedProtectedVmsForRtr(),
                    allocationInfo.getAllocatedForMonitoring()));
        }

    }

    /**
     * Allocate license units to tenant.
     *
     * @param tid            Tenant ID
     * @param allocationInfo Allocation information
     */
    public void setAllocatedUnits(String tid, AllocationInfo allocationInfo) {
        // Stores the given object itself without any limit check, replacing any earlier entry for
        // tid.
        synchronized (LOCK) {
            tenantAllocationInfo.put(tid, allocationInfo);
        }
    }

    /**
     * Deallocate license units from a tenant.
     *
     * @param tid Tenant ID
     */
    public void removeAllocatedUnits(String tid) {
        synchronized (LOCK) {
            tenantAllocationInfo.remove(tid);
        }
    }

    /**
     * Returns the stored object itself, or null when tid has no entry.
     */
    public AllocationInfo getAllocatedUnits(String tid) {
        synchronized (LOCK) {
            return tenantAllocationInfo.get(tid);
        }
    }

    /**
     * Allocation totals across tenants. In SOCKET mode the main, RTR and monitoring figures are
     * the largest single-tenant value, while VM mode sums them; the other unit kinds are always
     * summed. Example: tenants with 4 and 6 give 6 in SOCKET mode and 10 in VM mode. An empty map
     * gives zeros, and other modes throw FeatureNotSupportedException.
     */
    public AllocationInfo getAllocatedUnitTotal(LicensingConstants.LIMIT_MODE type) {
        int allocated = 0;
        int allocatedForRtr = 0;
        int allocatedForMonitoring = 0;
        int allocatedEc2Instances = 0;
        int allocatedPhysicalServers = 0;
        int allocatedPhysicalWorkstations = 0;
        int allocatedOffice365Users = 0;
        int allocatedOracleDatabases = 0;
        Long allocatedTotalNasSize = 0L;

        synchronized (LOCK) {
            switch (type) {
                case SOCKET:
                    for (AllocationInfo allocationInfo : tenantAllocationInfo.values()) {
                        if (allocationInfo.getAllocated() > allocated) {
                            allocated = allocationInfo.getAllocated();
                        }
                        if (allocationInfo.getAllocatedForRtr() > allocatedForRtr) {
                            allocatedForRtr = allocationInfo.getAllocatedForRtr();
                        }

                        if (allocationInfo.getAllocatedForMonitoring() > allocatedForMonitoring) {
                            allocatedForMonitoring = allocationInfo.getAllocatedForMonitoring();
                        }
                    }

                    break;
                case VM:
                    for (AllocationInfo allocationInfo : tenantAllocationInfo.values()) {
                        allocated += allocationInfo.getAllocated();
                        allocatedForRtr += allocationInfo.getAllocatedForRtr();
                        allocatedForMonitoring += allocationInfo.getAllocatedForMonitoring();
                    }

                    break;
                default:
                    throw new FeatureNotSupportedException();
            }

            for (AllocationInfo allocationInfo : tenantAllocationInfo.values()) {
                allocatedEc2Instances += allocationInfo.getAllocatedEc2Instances();
                allocatedPhysicalServers += allocationInfo.getAllocatedPhysicalServers();
                allocatedPhysicalWorkstations += allocationInfo.getAllocatedPhysicalWorkstations();
                allocatedOffice365Users += allocationInfo.getAllocatedOffice365Users();
                allocatedOracleDatabases += allocationInfo.getAllocatedOracleDatabases();
                allocatedTotalNasSize += allocationInfo.getAllocatedTotalNasSize();
            }
        }

        return new AllocationInfo(allocated, 0, allocatedEc2Instances, allocatedPhysicalServers,
                allocatedPhysicalWorkstations, allocatedOffice365Users, allocatedOracleDatabases, allocatedTotalNasSize,
                allocatedForRtr, 0, allocatedForMonitoring);
    }

    /**
     * Collects hosts used by jobs in every tenant, skipping excludeJobId only while the visited
     * tenant equals jobTid. A null jobTid or excludeJobId skips nothing. The result is a new set,
     * so callers such as isJobInSocketLimits can remove from it.
     */
    private Set<String> collectHostsUsedByOtherJobs(String jobTid, Long excludeJobId) {
        Set<String> usedHosts = new HashSet<>(hostToInfo.keySet().size());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                UsageInfo usageInfo = getUsageInfo();
                String currentTid = MultitenancyInfoService.getTenantIdentifier();
                for (Long jobId : usageInfo.getJobToHost().keySet()) {
                    // equals with a null jobTid or excludeJobId is false, so in that case every
                    // job's hosts are collected.
                    if (currentTid.equals(jobTid) && jobId.equals(excludeJobId)) {
                        continue;   // The excluded job id is exactly the one we want to exclude
                    }
                    for (LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
                        usedHosts.add(ci.toUuid());
                    }
                }
                return null;
            }
        });
        return usedHosts;
    }

    private Set<String> collectHostsUsedByOtherJobsForRtr(String jobTid, Long excludeJobId) {
        Set<String> usedHosts = new HashSet<>(hostToInfoForRtr.keySet().size());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                UsageInfo usageInfo = getUsageInfo();
                String currentTid = MultitenancyInfoService.getTenantIdentifier();
                for (Long jobId : usageInfo.getJobToHostForRtr().keySet()) {
                    if (currentTid.equals(jobTid) && jobId.equals(excludeJobId)) {
                        continue;   // The excluded job id is exactly the one we want to exclude
                    }
                    for (LicensedUnitIdentifier ci : usageInfo.getJobToHostForRtr().get(jobId)) {
                        usedHosts.add(ci.toUuid());
                    }
                }
                return null;
            }
        });
        return usedHosts;
    }

    /**
     * Reads only the current thread tenant's jobs; a null excludeJobId keeps them all.
     */
    private Set<String> collectHostsUsedByOtherTenantJobs(Long excludeJobId) {
        UsageInfo usageInfo = getUsageInfo();

        Set<String> usedHosts = new HashSet<>(hostToInfo.keySet().size());
        for (Long jobId : usageInfo.getJobToHost().keySet()) {
            if (excludeJobId != null && jobId.equals(excludeJobId)) {
                continue;   // The excluded job id is exactly the one we want to exclude
            }

            for (LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
                usedHosts.add(ci.toUuid());
            }
        }

        return usedHosts;
    }

    /**
     * RTR counterpart, reading the current tenant's jobToHostForRtr.
     */
    private Set<String> collectHostsUsedByOtherTenantJobsForRtr(Long excludeJobId) {
        UsageInfo usageInfo = getUsageInfo();

        Set<String> usedHosts = new HashSet<>(hostToInfoForRtr.keySet().size());
        for (Long jobId : usageInfo.getJobToHostForRtr().keySet()) {
            if (excludeJobId != null && jobId.equals(excludeJobId)) {
                continue;   // The excluded job id is exactly the one we want to exclude
            }

            for (LicensedUnitIdentifier ci : usageInfo.getJobToHostForRtr().get(jobId)) {
                usedHosts.add(ci.toUuid());
            }
        }

        return usedHosts;
    }

    /**
     * Works as mark and sweep: it starts from copies of all keys, strikes any uuid still listed by
     * any tenant's job host lists, and deletes what remains from the shared maps. Example: keys
     * {H1,H2,H3} with tenants listing H1 and H3 removes H2. Copies are used because removing
     * through the keySet views would delete map entries during the marking.
     */
    private void removeMissingHosts() {
        Set<String> removalCandidates = new HashSet<>(hostToInfo.keySet());
        Set<String> removalCandidatesForRtr = new HashSet<>(hostToInfoForRtr.keySet());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                UsageInfo usageInfo = getUsageInfo();
                for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHost().values()) {
                    for (LicensedUnitIdentifier ci : ciList) {
                        removalCandidates.remove(ci.toUuid());
                    }
                }

                for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getJobToHostForRtr().values()) {
                    for (LicensedUnitIdentifier ci : ciList) {
                        removalCandidatesForRtr.remove(ci.toUuid());
                    }
                }
                return null;
            }
        });
        // keySet().removeAll on a HashMap deletes the matching entries from the map itself.
        hostToInfo.keySet().removeAll(removalCandidates);
        hostToInfoForRtr.keySet().removeAll(removalCandidatesForRtr);
    }

    /**
     * Stores the list under a tenant id rather than a job id, replacing the earlier monitored VM
     * list for that key.
     */
    public void addMonitoredVmItemsUsage(Long tenantId, Collection<LicensedUnitIdentifier> monitoredVmItems) {
        UsageInfo usageInfo = getUsageInfo();
        usageInfo.getMonitoringToVm().put(tenantId, monitoredVmItems);
    }

    /**
     * Monitoring counterpart of addJobState: it dispatches by hypervisor type to the integration
     * while holding LOCK.
     */
    public void addMonitoringState(AddMonitoringStateRequest request) {
        synchronized (LOCK) {
            ResourceUsageInfoManagementIntegration integration = integrationLocatorService.
                    getIntegrations(ResourceUsageInfoManagementIntegration.class).get(request.getHvType());
            integration.addMonitoringResourceUsage(request);
        }
    }

    /**
     * Clears the current tenant's monitoring maps. monitoringHostToInfo is pruned only by
     * removeMonitoringMissingHosts, which is not called here.
     */
    public void resetAllMonitoringStates() {
        synchronized (LOCK) {
            usageInfoHolder.get().getMonitoringToVm().clear();
            usageInfoHolder.get().getMonitoringToHost().clear();
        }
    }

    /**
     * Applies the same newer-wins rule as addHostUsage to monitoringHostToInfo. The host id list
     * then replaces the earlier one under tenantId in the current tenant's monitoringToHost, and
     * monitoring hosts that no tenant lists are pruned.
     */
    public void addMonitoringHostUsage(Long tenantId, Collection<UsedHostInfo> usedHosts) {
        List<LicensedUnitIdentifier> hostIds = new ArrayList<>(usedHosts.size());
        for (UsedHostInfo uhi : usedHosts) {
            String uuid = uhi.getIdentifier().toUuid();
            hostIds.add(uhi.getIdentifier());

            UsedHostInfo storedHostInfo = monitoringHostToInfo.get(uuid);
            if (monitoringHostToInfo.get(uuid) == null || storedHostInfo.getLastUpdate().isBefore(uhi.getLastUpdate())) {
                monitoringHostToInfo.put(uuid, uhi); // Put if it wasn't there or if the stored one was older than the new one
            }
        }

        UsageInfo usageInfo = usageInfoHolder.get();
        // Set for the current tenant
        usageInfo.getMonitoringToHost().put(tenantId, hostIds);

        removeMonitoringMissingHosts();   // Remove hosts from map which are missing in monitoringToHost. We keep the map in sync in order not to keep obsolete hosts involved in calculating socket usage
    }

    /**
     * Same mark and sweep as removeMissingHosts, applied to monitoringHostToInfo against every
     * tenant's monitoringToHost.
     */
    private void removeMonitoringMissingHosts() {
        Set<String> removalCandidates = new HashSet<>(monitoringHostToInfo.keySet());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                UsageInfo usageInfo = getUsageInfo();
                for (Collection<LicensedUnitIdentifier> ciList : usageInfo.getMonitoringToHost().values()) {
                    for (LicensedUnitIdentifier ci : ciList) {
                        removalCandidates.remove(ci.toUuid());
                    }
                }
                return null;
            }
        });
        monitoringHostToInfo.keySet().removeAll(removalCandidates);
    }

    /**
     * Counts workloads of everything the current tenant's jobs use apart from the given items:
     * distinct VMs not in currentlyUsed, plus every distinct physical workstation converted
     * through LicensingUtils. Example: jobs use VMs {a,b,c} and currentlyUsed is {c}, which gives
     * 2 plus the converted workstation count.
     */
    public int getTotalWorkloadUsedExceptMonitoring(Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs;
        Set<String> usedWorkstationsByOtherJobs;
        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToVm();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToWorkstations = usageInfo.getJobToPhysicalWorkstation();

            // VMs used by jobs, without the ones in currentlyUsed
            usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs = collectUsedItems(currentlyUsed, jobToVm);
            // The empty exclusion list makes every workstation count.
            usedWorkstationsByOtherJobs = collectUsedItems(Collections.emptyList(), jobToWorkstations);
        }
        int totalOtherUsed = usedWorkloadsIgnorePhysicalWorkstationsByOtherJobs.size() +
                LicensingUtils.convertPhysicalWorkstationsToWorkloads(usedWorkstationsByOtherJobs.size());

        return totalOtherUsed;
    }

    /**
     * Variant of collectUsedItems with no job to skip: it returns every listed uuid that is not in
     * currentlyUsed.
     */
    private Set<String> collectUsedItems(Collection<LicensedUnitIdentifier> currentlyUsed, Map<Long, Collection<LicensedUnitIdentifier>> jobToItem) {
        Set<String> usedByOtherJobs = new HashSet<>();
        synchronized (LOCK) {
            Set<String> excludeSet = new HashSet(5);
            for (LicensedUnitIdentifier ci : currentlyUsed) {
                excludeSet.add(ci.toUuid());
            }

            for (Long id : jobToItem.keySet()) {
                for (LicensedUnitIdentifier ci : jobToItem.get(id)) {
                    String uuid = ci.toUuid();
                    if (excludeSet.contains(uuid)) {
                        continue;
                    }
                    usedByOtherJobs.add(uuid);
                }
            }
        }
        return usedByOtherJobs;
    }

    /**
     * Return the total number of licensed units (sockets) that exceeds the licensed limit.
     *
     * @param tenantLimit         Tenant limit (maximum number of sockets for the particular tenant)
     * @param currentlyUsed       Host information of currently used hosts
     * @return Total number of licensed units (Sockets) that exceeds the Licensed Limit.
     * If the total negative value returned, it means it still have space for socket usage.
     */
    public int getTotalExceedMonitoringInSocketLimits(@N Integer tenantLimit, Collection<UsedHostInfo> currentlyUsed) {
        // Adds the sockets of the current tenant's job hosts outside currentlyUsed to the sockets
        // of currentlyUsed itself, using the newer-info rule, and subtracts tenantLimit. Example:
        // 6 + 4 with a limit of 8 gives 2 over; a limit of 12 gives -2, that is room for 2. A null
        // limit returns 0.
        int usedByOtherJobsCurrentTenantSockets = 0;
        int usedByMonitoringSockets = 0;

        synchronized (LOCK) {

            Set<String> excludeHostIdSet = new HashSet<>(5);
            for (UsedHostInfo uhi : currentlyUsed) {
                excludeHostIdSet.add(uhi.getIdentifier().toUuid());
            }

            Set<String> usedByOtherJobs = collectHostsUsedByJobs();
            Set<String> usedByOtherJobsCurrentTenant = collectHostsUsedByTenantJobs();

            // Some of the hosts used by jobs can be parts of the currently used hosts.
            // We exclude these hosts as they are already checked
            usedByOtherJobs.removeAll(excludeHostIdSet);
            usedByOtherJobsCurrentTenant.removeAll(excludeHostIdSet);

            // These lookups rely on hostToInfo holding an entry for each uuid listed in the
            // current tenant's jobToHost.
            for (String uuid : usedByOtherJobsCurrentTenant) {
                usedByOtherJobsCurrentTenantSockets += hostToInfo.get(uuid).getSocketCount();
            }

            for (UsedHostInfo uhi : currentlyUsed) {
                UsedHostInfo storedHostInfo = hostToInfo.get(uhi.getIdentifier().toUuid());

                if (storedHostInfo == null || uhi.getLastUpdate().isAfter(storedHostInfo.getLastUpdate())) {
                    usedByMonitoringSockets += uhi.getSocketCount();
                } else {
                    usedByMonitoringSockets += storedHostInfo.getSocketCount();
                }
            }
        }

        int totalItemExceed = (tenantLimit == null) ? 0 : (usedByOtherJobsCurrentTenantSockets + usedByMonitoringSockets - tenantLimit);
        return totalItemExceed;
    }

    /**
     * Collects the hosts of every tenant's jobs with no exclusion, into a new set the caller may
     * modify.
     */
    private Set<String> collectHostsUsedByJobs() {
        Set<String> usedHosts = new HashSet<>(hostToInfo.keySet().size());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                UsageInfo usageInfo = getUsageInfo();
                for (Long jobId : usageInfo.getJobToHost().keySet()) {
                    for (LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
                        usedHosts.add(ci.toUuid());
                    }
                }

                return null;
            }
        });
        return usedHosts;
    }

    /**
     * Collects the hosts of the current thread tenant's jobs with no exclusion.
     */
    private Set<String> collectHostsUsedByTenantJobs() {
        UsageInfo usageInfo = getUsageInfo();

        Set<String> usedHosts = new HashSet<>(hostToInfo.keySet().size());
        for (Long jobId : usageInfo.getJobToHost().keySet()) {
            for (LicensedUnitIdentifier ci : usageInfo.getJobToHost().get(jobId)) {
                usedHosts.add(ci.toUuid());
            }
        }

        return usedHosts;
    }

    /**
     * Collects hosts monitored by every tenant other than tenantId; a null tenantId includes all
     * tenants, because equals with null is false.
     */
    private Set<String> collectHostsUsedByMonitoring(String tenantId) {
        Set<String> usedHosts = new HashSet<>(hostToInfo.keySet().size());
        usageInfoHolder.eachTenantNoException(new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                if (!MultitenancyInfoService.getTenantIdentifier().equals(tenantId)) {
                    UsageInfo usageInfo = getUsageInfo();
                    for (Long tId : usageInfo.getMonitoringToHost().keySet()) {
                        for (LicensedUnitIdentifier ci : usageInfo.getMonitoringToHost().get(tId)) {
                            usedHosts.add(ci.toUuid());
                        }
                    }
                }

                return null;
            }
        });
        return usedHosts;
    }

    /**
     * Collects the monitoring hosts of the current thread tenant.
     */
    private Set<String> collectHostsUsedByCurrentTenantMonitoring() {
        UsageInfo usageInfo = getUsageInfo();

        Set<String> usedHosts = new HashSet<>(hostToInfo.keySet().size());
        for (Long tId : usageInfo.getMonitoringToHost().keySet()) {
            for (LicensedUnitIdentifier ci : usageInfo.getMonitoringToHost().get(tId)) {
                usedHosts.add(ci.toUuid());
            }
        }

        return usedHosts;
    }

    /**
     * Counts the given items that no current-tenant job protects through jobToVm. Example: {a,b,c}
     * with b in jobToVm gives 2. Duplicates within currentlyUsed count once because they pass
     * through a set.
     */
    public int getTotalWorkloadUsedOnlyMonitoring(Collection<LicensedUnitIdentifier> currentlyUsed) {
        Set<String> usedByOnlyMonitoring = new HashSet<>(5);

        synchronized (LOCK) {
            UsageInfo usageInfo = getUsageInfo();
            Map<Long, Collection<LicensedUnitIdentifier>> jobToVm = usageInfo.getJobToVm();

            // Add all monitoring VMs
            for (LicensedUnitIdentifier ci : currentlyUsed) {
                usedByOnlyMonitoring.add(ci.toUuid());
            }

            // Remove protected VMs
            for (Long id : jobToVm.keySet()) {
                for (LicensedUnitIdentifier ci : jobToVm.get(id)) {
                    String uuid = ci.toUuid();
                    if (!usedByOnlyMonitoring.contains(uuid)) {
                        continue;
                    }
                    usedByOnlyMonitoring.remove(uuid);
                }
            }
        }
        return usedByOnlyMonitoring.size();
    }

    /**
     * Sums per-tenant counts over the enabled local tenants. For the socket kinds, one counted set
     * goes to every call, so a host shared by tenants counts once. The VM and other unit counts
     * start fresh for each tenant, so a unit used in two tenants counts twice.
     */
    public int getCountUsedUnitAcrossAllTenants(LICENSE_RESOURCE_TYPE type) {
        int resultCount = 0;
        Set<String> counted = new HashSet(5);

        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenants();
        for (String tid : tenants.keySet()) {
            switch (type) {
                case SOCKET:
                    resultCount += getUsedSocketCount(tid, counted);
                    break;
                case VM:
                    resultCount += getUsedVmCount(tid);
                    break;
                case SOCKET_FOR_RTR:
                    resultCount += getUsedSocketCountForRtr(tid, counted);
                    break;
                case VM_FOR_RTR:
                    resultCount += getUsedVmCountForRtr(tid);
                    break;
                case EC2_INSTANCE:
                    resultCount += getUsedEc2InstanceCount(tid);
                    break;
                case PHYSICAL_SERVER:
                    resultCount += getUsedPhysicalServerCount(tid);
                    break;
                case PHYSICAL_WORKSTATION:
                    resultCount += getUsedPhysicalWorkstationCount(tid);
                    break;
                case OFFICE365:
                    resultCount += getUsedOffice365UserCount(tid);
                    break;
                case ORACLE_DB:
                    resultCount += getUsedOracleDatabaseCount(tid);
                    break;
                case MONITORED_VM:
                    resultCount += getUsedMonitoredVmCount(tid);
                    break;
                case SOCKET_FOR_MONITORING:
                    resultCount += getUsedSocketCountForMonitoring(tid, counted);
                    break;
                case VM_FOR_MONITORING:
                    resultCount += getUsedMonitoredVmCount(tid);
                    break;
                default:
                    throw new FeatureNotSupportedException();
            }
        }

        return resultCount;
    }

}
