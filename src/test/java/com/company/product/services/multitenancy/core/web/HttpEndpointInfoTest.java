/*
 * Tests the paths that HttpEndpointInfo.create builds for a tenant id.
 */
package com.company.product.services.multitenancy.core.web;

import com.company.product.services.multitenancy.MultitenancyConstants;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class HttpEndpointInfoTest {

    @Test
    void aTenantsApiLiesUnderItsOwnPrefixWhileEveryoneEntersTheMainViewOutsideMultitenancy() {
        // A tenant's id goes into the API path as /t/42 in front of /c/api, while the entry, bmr
        // and login points stay under /c.
        HttpEndpointInfo tenant = HttpEndpointInfo.create("42");
        assertEquals("/t/42/c/api", tenant.getApi());
        assertEquals("/c/main", tenant.getEntryPoint());
        assertEquals("/c/bmr", tenant.getBmrPoint());
        assertEquals("/c/login", tenant.getLoginPoint());

        // The master tenant's API path has no tenant prefix.
        HttpEndpointInfo master = HttpEndpointInfo.create(MultitenancyConstants.MASTER_TENANT_UUID);
        assertEquals("/c/api", master.getApi());
        assertEquals("/c/main", master.getEntryPoint());
    }
}
