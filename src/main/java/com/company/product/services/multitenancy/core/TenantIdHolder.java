/*
 * Keeps a tenant identifier per thread in a ThreadLocal; each thread reads only the value it set
 * itself, or null if it set none.
 */
package com.company.product.services.multitenancy.core;

/**
 * Holds the identifier of the tenant that the current thread works for. The run-as closures set
 * it around the work they run and put the previous one back afterwards.
 */
final class TenantIdHolder {

    private static final ThreadLocal<String> TENANT_ID = new ThreadLocal<>();

    private TenantIdHolder() {
    }

    static String getTenantId() {
        return TENANT_ID.get();
    }

    /**
     * A null identifier clears the thread's tenant.
     */
    static void setTenantId(String tid) {
        // Removing the entry, rather than storing null, leaves nothing held on the thread.
        if (tid == null) {
            TENANT_ID.remove();
        } else {
            TENANT_ID.set(tid);
        }
    }
}
