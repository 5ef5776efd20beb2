/*
 * Hooks product registration into the tenant lifecycle: when a tenant is enabled, only the master
 * tenant triggers the scheduling call on RegistrationService, and every other tenant is ignored.
 */
package com.company.product.services.registration.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Once the master tenant is enabled, puts back the periodic sending of the product registration
 * bundle; the registration service itself decides whether it is due.
 */
@Service
public class RegistrationEventHandlingService implements TenantLifecycleAware {

    @Autowired
    private RegistrationService registrationService;

    @Override
    public void tenantAfterEnable(TenantLifecycleRequest request) {
        // This check limits scheduling to one call per enable of the master, however many tenants
        // there are.
        if (request.isMasterTenant()) {
            registrationService.scheduleSendCrmBundleEvery30days();
        }
    }
}
