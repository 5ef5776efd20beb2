/*
 * Stores one value per tenant identifier in a concurrent map. The no-argument methods resolve the
 * calling thread's tenant through MultitenancyInfoService, while the String overloads take the
 * tenant explicitly. A value from initialValue is added on first read.
 */
package com.company.product.services.multitenancy.util;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Like a ThreadLocal, but keyed by tenant: each tenant has its own value, whatever thread works
 * for it. The current tenant is the one of the calling thread. A subclass may override
 * initialValue to give each tenant a value of its own on first use.
 */
public class TenantLocal<T> {

    /**
     * ConcurrentHashMap accepts no null key or value, which is why set removes on null and why get
     * with a null identifier throws NullPointerException.
     */
    private final Map<String, T> values = new ConcurrentHashMap<>();

    /**
     * The value a tenant gets when it has none yet; null unless a subclass says otherwise.
     */
    protected T initialValue() {
        return null;
    }

    /**
     * The value of the current tenant. Without multitenancy, a thread that works for no tenant,
     * such as the one that stops the program, gets the master tenant's.
     */
    public T get() {
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        // The master fallback is taken only when multitenancy is off and the thread has no tenant;
        // in multitenancy mode such a thread goes on to getTenantIdentifier.
        if ((tid == null || tid.isEmpty()) && !MultitenancyInfoService.isMultitenancyModeEnabled()) {
            return getMaster();
        }
        return get(MultitenancyInfoService.getTenantIdentifier());
    }

    public T get(String tid) {
        T value = values.get(tid);
        if (value == null) {
            T initial = initialValue();
            if (initial != null) {
                // putIfAbsent settles a race: if two threads both build an initial value, only the
                // first is stored and both return it, though initialValue may run twice.
                T previous = values.putIfAbsent(tid, initial);
                value = previous != null ? previous : initial;
            }
        }
        return value;
    }

    public T getMaster() {
        return get(MultitenancyConstants.MASTER_TENANT_UUID);
    }

    public void set(T value) {
        set(MultitenancyInfoService.getTenantIdentifier(), value);
    }

    /**
     * A null value removes the tenant's value.
     */
    public void set(String tid, T value) {
        if (value == null) {
            values.remove(tid);
        } else {
            values.put(tid, value);
        }
    }

    public T remove() {
        return remove(MultitenancyInfoService.getTenantIdentifier());
    }

    public T remove(String tid) {
        return values.remove(tid);
    }

    /**
     * Drops the values of the tenants not listed.
     */
    public void removeAllExcept(Set<String> tids) {
        // retainAll on the key view removes the matching entries from the map itself; an empty set
        // clears every tenant.
        values.keySet().retainAll(tids);
    }

    /**
     * A copy of the values by tenant identifier; later changes don't show in it.
     */
    public HashMap<String, T> getCopy() {
        return new HashMap<>(values);
    }

    /**
     * Runs the closure as each tenant that has a value, as that tenant's system account. A
     * failure for one tenant is left out and the others still run.
     */
    public void eachTenantNoException(RunAsClosure closure) {
        // The keys are copied first, so a closure that adds or removes values does not change
        // which tenants are visited.
        List<String> tids = new ArrayList<>(values.keySet());
        for (String tid : tids) {
            closure.runAsSystemNoException(tid);
        }
    }
}
