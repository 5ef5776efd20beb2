/*
 * Calls LicensingManagement through an admin session of the running program. Each test checks
 * fragments of the JSON reply or the refusal text.
 */
package com.company.product.services.licensing.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The licensing facade through the running program, which ships no licence: it reports the unlicensed state and
 * refuses to install a licence that is not there.
 */
class LicensingFacadeTest {

    @Test
    void withoutALicenceTheStateIsUnlicensedAndLimitedAndLicensedFeaturesAreRefused() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String state = admin.router("LicensingManagement", "getStateSnapshot", "[]");
        assertTrue(state.contains("\"installed\":false") && state.contains("\"limitedMode\":true"), state);
        String info = admin.router("LicensingManagement", "getLicenseInfo", "[]");
        assertTrue(info.contains("\"installed\":false") && info.contains("\"serial\":null"), info);
        // The arguments are the property name and true.
        String canCreateTenant = admin.router("LicensingManagement", "canDo", "[\"TENANT_CAN_CREATE\",true]");
        assertTrue(canCreateTenant.contains("\"result\":false"), canCreateTenant);
        String trial = admin.router("LicensingManagement", "isTryAllFeaturesActivated", "[]");
        assertTrue(trial.contains("\"result\":false"), trial);
    }

    @Test
    void aLicenceInstallWithoutALicenceFileIsRefused() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        // false is the only argument, and the refusal text ends with " is empty.".
        String install = admin.router("LicensingManagement", "installLicense", "[false]");
        assertRefused(install, " is empty.");
        // The state read after the refused install still shows no licence.
        String state = admin.router("LicensingManagement", "getStateSnapshot", "[]");
        assertTrue(state.contains("\"installed\":false"), state);
    }
}
