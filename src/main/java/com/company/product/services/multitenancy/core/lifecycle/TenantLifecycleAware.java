/*
 * Every step has an empty default body, so an implementing class compiles with no methods and
 * takes part only in the steps it overrides.
 */
package com.company.product.services.multitenancy.core.lifecycle;

/**
 * A service that takes part in a tenant's lifecycle. TenantInitializationService calls its
 * listeners in the order of its plans when a tenant is enabled, disabled or removed; each phase
 * has a second step that runs once every listener has done the first. A service overrides the
 * steps it needs; the others do nothing.
 */
public interface TenantLifecycleAware {

    /**
     * The first step of each phase may throw a checked Exception; the after-steps declare none.
     */
    default void tenantEnable(TenantLifecycleRequest request) throws Exception {
    }

    default void tenantAfterEnable(TenantLifecycleRequest request) {
    }

    default void tenantDisable(TenantLifecycleRequest request) throws Exception {
    }

    default void tenantAfterDisable(TenantLifecycleRequest request) {
    }

    default void tenantRemove(TenantRemoveLifecycleRequest request) throws Exception {
    }

    default void tenantAfterRemove(TenantRemoveLifecycleRequest request) {
    }
}
