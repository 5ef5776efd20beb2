/*
 * Supplies Hibernate with the current tenant identifier, read from the thread-bound value that
 * MultitenancyInfoService holds and that TenantFilter sets for web requests.
 */
package com.company.product.services.multitenancy.database;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import org.hibernate.context.spi.CurrentTenantIdentifierResolver;
import org.springframework.stereotype.Service;

/**
 * Tells Hibernate the tenant of the calling thread, whose database ApplicationDatasourceProvider
 * then connects to. A thread that works for no tenant gets the FatalMultitenancyException of
 * MultitenancyInfoService.getTenantIdentifier.
 */
@Service("currentTenantIdentifierResolver")
public class ApplicationTenantIdentifierResolver implements CurrentTenantIdentifierResolver {

    @Override
    public String resolveCurrentTenantIdentifier() {
        // Nothing is cached: each call reads the thread's value, so a session opened after the
        // identifier changes gets the new tenant.
        return MultitenancyInfoService.getTenantIdentifier();
    }

    /**
     * A current session belongs to one tenant: asking for it for another tenant fails.
     */
    @Override
    public boolean validateExistingCurrentSessions() {
        return true;
    }
}
