package com.company.product.services.authentication.core;

import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;

import org.springframework.stereotype.Service;

/**
 * Takes part in the tenant lifecycle plans for the authentication service. Users, roles and their defaults live in the tenant's database, so no step needs more than the defaults.
 */
@Service
public class AuthenticationServiceDefaults implements TenantLifecycleAware {
}
