/*
 * Holds process-wide tenant state in static fields and answers tenant lookups. The master tenant's
 * TenantInfo, a uuid-keyed map of tenant infos and the set of remote tenant uuids are seeded by
 * initialize and kept current by updateTenantInfo, with writes under LOCK. The current tenant id
 * lives in TenantIdHolder and is reached through the identifier methods, which reject null or
 * empty ids unless the EvenIfEmpty variants are used. Instance lookups read Tenant entities
 * through GenericResolver inside a RunAsClosure run as the master system, and several fall back to
 * the master tenant when multitenant mode is off.
 */
package com.company.product.services.multitenancy.core;

import static com.company.product.services.multitenancy.MultitenancyConstants.MASTER_TENANT_UUID;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.licensing.allocation.model.AllocationInfo;
import com.company.product.services.msp.msp.socket.RemoteTenantConnectionInfoService;
import com.company.product.services.multitenancy.core.exceptions.FatalMultitenancyException;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.util.version.VersionService;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MultitenancyInfoService {

    @Autowired
    private GenericResolver gr;
    @Autowired
    private RemoteTenantConnectionInfoService remoteTenantConnectionInfoService;

    /**
     * Replaced as a whole by updateTenantInfo when it receives master tenant info; several readers
     * return this shared instance directly.
     */
    private static TenantInfo masterTenant = TenantInfo.createMasterTenant(false);
    /**
     * Starts as the immutable empty map, so initialize must run before updateTenantInfo adds an
     * enabled tenant; putting into Collections.emptyMap throws UnsupportedOperationException.
     */
    private static Map<String, TenantInfo> tenants = Collections.emptyMap();
    /**
     * Only ids added by initialize or updateTenantInfo count as remote for isRemoteTenant; writes
     * happen under LOCK.
     */
    private static final Set<String> remoteTenants = new HashSet<String>(); // HashSet used to make lookups more efficient
    /**
     * Guards the static tenant map, the remote set and replacement of masterTenant.
     */
    private static final Object LOCK = new Object();

    /**
     * Both database reads run before LOCK is taken, so the lock is not held during the queries.
     */
    public void initialize() {
        Map<String, TenantInfo> currentLocalTenants = getTenantsInternal(false, false, com.company.product.services.multitenancy.tenant.model.Tenant.TYPE.LOCAL_TENANT);
        Map<String, TenantInfo> currentRemoteTenants = getTenantsInternal(false, false, com.company.product.services.multitenancy.tenant.model.Tenant.TYPE.REMOTE_TENANT);
        synchronized (LOCK) {
            // A map is created only on the first run; a later call keeps the existing map and
            // overwrites or adds entries, never removing ones now absent from the database.
            if (tenants.size() == 0) {
                tenants = new LinkedHashMap<String, TenantInfo>(currentLocalTenants.size() + currentRemoteTenants.size());
            }
            for (TenantInfo ti : currentLocalTenants.values()) {
                TenantInfo dtiEnabled = new TenantInfo(ti, false);
                tenants.put(ti.getIdentifier(), dtiEnabled);
            }
            for (TenantInfo ti : currentRemoteTenants.values()) {
                TenantInfo dtiEnabled = new TenantInfo(ti, false);
                tenants.put(ti.getIdentifier(), dtiEnabled);
                // Remote uuids are also recorded in the remote set, which is what isRemoteTenant
                // consults.
                remoteTenants.add(ti.getIdentifier());
            }
        }
    }

    public static boolean isMultitenancyModeEnabled() {
        return VersionService.isMultitenantMode();
    }

    /**
     * Master info replaces masterTenant; a disabled tenant is removed from the map and, if remote,
     * from the remote set; an enabled one is stored and, if remote, registered. Example: disabling
     * a remote tenant makes isRemoteTenant return false for its uuid afterwards.
     */
    public static void updateTenantInfo(TenantInfo ti) {
        synchronized (LOCK) {
            if (ti.isMasterTenant()) {
                masterTenant = ti;
            } else if (!ti.isEnabled()) {
                tenants.remove(ti.getIdentifier());
                if (ti.isRemoteTenant())
                {
                    remoteTenants.remove(ti.getIdentifier());
                }
            } else {
                tenants.put(ti.getIdentifier(), ti);
                if (ti.isRemoteTenant()) {
                    remoteTenants.add(ti.getIdentifier());
                }
            }
        }
    }

    /**
     * The master uuid answers from masterTenant; an unknown uuid gives false.
     */
    public static boolean isEnabled(String tid) {
        synchronized (LOCK) {
            if (MASTER_TENANT_UUID.equals(tid)) {
                return masterTenant.isEnabled();
            }
            TenantInfo tenant = tenants.get(tid);
            return tenant != null && tenant.isEnabled();
        }
    }

    public static boolean isMasterTenantEnabled() {
        synchronized (LOCK) {
            return masterTenant.isEnabled();
        }
    }

    /**
     * Loads every tenant sorted by name as the master system, skips disabled ones and maps each
     * enabled tenant's uuid to an AllocationInfo built from its license allocation fields; the
     * HashMap does not keep the name order.
     */
    public Map<String, AllocationInfo> getTenantAllocationInfo() {
        Collection<Tenant> tenants = (Collection<Tenant>) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.getAllSortedByNameInNew(Tenant.class);
            }
        }.runAsMasterSystemNoException();

        Map<String, AllocationInfo> allocationInfoPerTenant = new HashMap<String, AllocationInfo>(tenants.size());

        for (Tenant tenant : tenants) {
            if (!tenant.getStateInfo().getEnabled()) {
                continue;
            }
            AllocationInfo allocationInfo = new AllocationInfo(tenant.getLicenseAllocationInfo().getAllocated(),
                    tenant.getLicenseAllocationInfo().getAllocatedProtectedVms(),
                    tenant.getLicenseAllocationInfo().getAllocatedEc2Instances(),
                    tenant.getLicenseAllocationInfo().getAllocatedPhysicalServers(),
                    tenant.getLicenseAllocationInfo().getAllocatedPhysicalWorkstations(),
                    tenant.getLicenseAllocationInfo().getAllocatedOffice365Users(),
                    tenant.getLicenseAllocationInfo().getAllocatedOracleDatabases(),
                    tenant.getLicenseAllocationInfo().getAllocatedTotalNasSize(),
                    tenant.getLicenseAllocationInfo().getAllocatedForRtr(),
                    tenant.getLicenseAllocationInfo().getAllocatedProtectedVmsForRtr(),
                    tenant.getLicenseAllocationInfo().getAllocatedForMonitoring());
            allocationInfoPerTenant.put(tenant.getUuid(), allocationInfo);
        }
        return allocationInfoPerTenant;
    }

    /**
     * These listing variants differ only in the enabledOnly and includeMaster flags and tenant
     * types they pass to getTenantsInternal; in multitenant mode each reads the database on every
     * call rather than the static map.
     */
    public Map<String, TenantInfo> getTenants() {
        return getTenantsInternal(false, false, com.company.product.services.multitenancy.tenant.model.Tenant.TYPE.LOCAL_TENANT);
    }

    public Map<String, TenantInfo> getRemoteTenants() {
        return getTenantsInternal(false, false, com.company.product.services.multitenancy.tenant.model.Tenant.TYPE.REMOTE_TENANT);
    }

    public Map<String, TenantInfo> getEnabledLocalTenants() {
        return getTenantsInternal(true, false, com.company.product.services.multitenancy.tenant.model.Tenant.TYPE.LOCAL_TENANT);
    }

    public Map<String, TenantInfo> getEnabledRemoteTenants() {
        return getTenantsInternal(true, false, com.company.product.services.multitenancy.tenant.model.Tenant.TYPE.REMOTE_TENANT);
    }

    public Map<String, TenantInfo> getEnabledLocalAndRemoteTenants() {
        return getTenantsInternal(true, false, com.company.product.services.multitenancy.tenant.model.Tenant.TYPE.LOCAL_TENANT, com.company.product.services.multitenancy.tenant.model.Tenant.TYPE.REMOTE_TENANT);
    }

    public Map<String, TenantInfo> getEnabledLocalTenantsWithMaster() {
        return getTenantsInternal(true, true, com.company.product.services.multitenancy.tenant.model.Tenant.TYPE.LOCAL_TENANT);
    }

    public Map<String, TenantInfo> getTenantsWithMaster() {
        return getTenantsInternal(false, true, com.company.product.services.multitenancy.tenant.model.Tenant.TYPE.LOCAL_TENANT);
    }

    /**
     *
     * @return the current tenant id; throws when none is set
     */
    public static String getTenantIdentifier() {
        String tid = getTenantIdentifierEvenIfEmpty();
        if (tid == null || tid.isEmpty()) {
            throw new FatalMultitenancyException("no valid tenant identifier found");
        }

        return tid;
    }

    /**
     * Null and empty ids are rejected before reaching TenantIdHolder;
     * setTenantIdentifierEvenIfEmpty passes them through.
     */
    public static void setTenantIdentifier(String tid) {
        if (tid == null || tid.isEmpty()) {
            throw new FatalMultitenancyException("no valid tenant identifier found");
        }

        setTenantIdentifierEvenIfEmpty(tid);
    }

    /**
     * Allows empty tid. Use only when tenant is an optional parameter, otherwise use {@link #getTenantIdentifier()}
     *
     * @return the current tenant id, possibly null or empty
     */
    public static String getTenantIdentifierEvenIfEmpty() {
        return TenantIdHolder.getTenantId();
    }

    public static void setTenantIdentifierEvenIfEmpty(@N String tid) {
        TenantIdHolder.setTenantId(tid);
    }

    /**
     * Throws FatalMultitenancyException when no current tenant is set, since it goes through
     * getTenantIdentifier; the same holds for isRemoteTenant().
     */
    public static boolean isMasterTenant() {
        return isMasterTenant(getTenantIdentifier());
    }

    public static boolean isMasterTenant(String tid) {
        return MASTER_TENANT_UUID.equals(tid);
    }

    public static boolean isRemoteTenant() {
        return isRemoteTenant(getTenantIdentifier());
    }

    /**
     * Reads only the static remote set, with no database access, so a remote tenant not yet
     * registered by initialize or updateTenantInfo gives false.
     */
    public static boolean isRemoteTenant(String tid) {
        return remoteTenants.contains(tid);
    }

    public boolean isRemoteTenantConnected(String tid) {
        return remoteTenantConnectionInfoService.isConnected(tid);
    }

    /**
     * Outside multitenant mode the shared masterTenant is returned whatever the current tenant is;
     * inside it, the current id must be set or this throws.
     */
    public TenantInfo getTenantInfo() {
        if (VersionService.isMultitenantMode()) {
            String tid = getTenantIdentifier();
            return getTenantInfoInternal(tid);
        }
        return masterTenant;
    }

    public TenantInfo getTenantInfo(final String tid) {
        if (VersionService.isMultitenantMode()) {
            return getTenantInfoInternal(tid);
        }
        return masterTenant;
    }

    /**
     * In multitenant mode the master uuid uses the master's enabled flag and any other uuid is
     * read from the database; a missing tenant gives false, otherwise the answer is whether its
     * state is not inaccessible.
     */
    public boolean isAccessible(final String tid) {
        if (VersionService.isMultitenantMode()) {
            if (MASTER_TENANT_UUID.equals(tid)) {
                return masterTenant.isEnabled();
            }
            Tenant tenant = (Tenant) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) gr.getByUuidInNew(Tenant.class, tid);
                }
            }.runAsMasterSystemNoException();
            return tenant != null && !tenant.getStateInfo().getState().isInaccessible();
        }
        return masterTenant.isEnabled();
    }

    /**
     * The master uuid returns the shared masterTenant; any other uuid builds a fresh TenantInfo
     * from the database entity, or null when none exists.
     */
    private TenantInfo getTenantInfoInternal(final String tid) {
        if (MASTER_TENANT_UUID.equals(tid)) {
            return masterTenant;
        }

        Tenant tenant = (Tenant) new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.getByUuidInNew(Tenant.class, tid);
            }
        }.runAsMasterSystemNoException();
        return tenant == null ? null : new TenantInfo(tenant);
    }

    /**
     * Results keep insertion order: the master first when includeMaster is set, then tenants whose
     * type attribute matches one of tenantTypes, in the order returned for
     * Restriction.NAME_ASC_CI. Outside multitenant mode only the master is returned, and only if
     * LOCAL_TENANT is requested, so getRemoteTenants then yields an empty map.
     */
    private Map<String, TenantInfo> getTenantsInternal(boolean enabledOnly, boolean includeMaster, com.company.product.services.multitenancy.tenant.model.Tenant.TYPE... tenantTypes) {
        Map<String, TenantInfo> tenantInfoMap = new LinkedHashMap<String, TenantInfo>(10);

        if (VersionService.isMultitenantMode()) {
            if (includeMaster) {
                tenantInfoMap.put(MASTER_TENANT_UUID, new TenantInfo(masterTenant));
            }
            Collection<com.company.product.services.multitenancy.tenant.model.Tenant> tenants = (Collection<com.company.product.services.multitenancy.tenant.model.Tenant>) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) gr.getMultipleByAttribute(com.company.product.services.multitenancy.tenant.model.Tenant.class, Restriction.NAME_ASC_CI, "type", tenantTypes);
                }
            }.runAsMasterSystemNoException();

            // A null query result leaves the map with at most the master entry.
            if (tenants != null) {
                for (com.company.product.services.multitenancy.tenant.model.Tenant tenant : tenants) {
                    if (enabledOnly && !tenant.getStateInfo().getEnabled()) {
                        continue;
                    }
                    tenantInfoMap.put(tenant.getUuid(), getTenantInfo(tenant));
                }
            }
        } else if (Arrays.asList(tenantTypes).contains(com.company.product.services.multitenancy.tenant.model.Tenant.TYPE.LOCAL_TENANT)) {
            // even when multitenancy is disabled, we want a TenantInfo with TENANT0 included
            tenantInfoMap.put(MASTER_TENANT_UUID, new TenantInfo(masterTenant));
        }

        return tenantInfoMap;
    }

    /**
     * A tenant without StateInfo is reported as disabled.
     */
    private static TenantInfo getTenantInfo(com.company.product.services.multitenancy.tenant.model.Tenant tenant) {
        boolean enabled = tenant.getStateInfo() != null ? tenant.getStateInfo().getEnabled() : false;
        return new TenantInfo(tenant.getName(), tenant.getId(), tenant.getUuid(), enabled, tenant.isRemoteTenant());
    }

    /**
     * Throws when no current tenant id is set.
     */
    public Tenant getCurrentLocalTenant() {
        String tid = getTenantIdentifier();
        return getLocalTenant(tid);
    }

    /**
     * Returns null for the master uuid and outside multitenant mode; otherwise the entity is
     * looked up by uuid alone, with no check of its type.
     */
    public Tenant getLocalTenant(final String tid) {
        if (VersionService.isMultitenantMode() && !MASTER_TENANT_UUID.equals(tid)) {
            Tenant tenant = (Tenant) new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    return (T) gr.getByUuidInNew(com.company.product.services.multitenancy.tenant.model.Tenant.class, tid);
                }
            }.runAsMasterSystemNoException();
            return tenant;
        }
        return null;
    }

    /**
     * Synchronized on LOCK; reads the in-memory tenant map.
     */
    public static Set<Long> getActualEnabledTenantIds() {
        // Collects the ids of entries whose isEnabled is true into a new set, so later map changes
        // do not alter the returned set.
        synchronized (LOCK) {
            Set<Long> actualEnabledTenantIds = new HashSet<Long>();
            for (TenantInfo ti : tenants.values()) {
                if (ti.isEnabled()) {
                    actualEnabledTenantIds.add(ti.getTenantId());
                }
            }
            return actualEnabledTenantIds;
        }
    }

}
