/*
 * Uses an administrator session's router directly rather than RunningProgram.call. It lists the
 * tenants, tries to save one, and lists them again, all without a licence.
 */
package com.company.product.services.multitenancy.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The multitenancy facade through the running program: without a licence no tenant is listed and saving a
 * tenant is refused by the licence.
 */
class MultitenancyFacadeTest {

    @Test
    void noTenantIsListedAndSavingATenantIsRefusedByTheLicence() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String tenants = admin.router("MultitenancyManagement", "getTenantsShort", "[null]");
        assertTrue(tenants.contains("\"result\":{\"data\":[],\"total\":0}"), tenants);
        String save = admin.router("MultitenancyManagement", "save",
                "[{\"tenantInfoDto\":{\"name\":\"tenant-a\"},\"remoteTenant\":false}]");
        // The save must be refused with FeatureNotLicensed, and the list afterwards must still
        // count no tenant, so a refused save adds nothing.
        assertRefused(save, "FeatureNotLicensed");
        String after = admin.router("MultitenancyManagement", "getTenantsShort", "[null]");
        assertTrue(after.contains("\"total\":0"), after);
    }
}
