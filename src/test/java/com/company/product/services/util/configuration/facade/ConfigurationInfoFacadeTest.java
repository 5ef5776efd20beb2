/*
 * Calls ConfigurationInfoManagement through the running program's router and checks fragments of
 * its JSON answers for a program with no repositories or jobs.
 */
package com.company.product.services.util.configuration.facade;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The ConfigurationInfoManagement jobs through the running program's router (the transporters: TransporterFacadeTest).
 */
class ConfigurationInfoFacadeTest {

    @Test
    void aProgramWithoutRepositoriesAndJobsHasNoBackupConfigured() throws Exception {
        // The configuration must report no backup service, no jobs and a VCLOUD hypervisor type.
        String configuration = call("ConfigurationInfoManagement", "getProductConfiguration", "[]");
        assertTrue(configuration.contains("\"backupServiceConfigured\":false") && configuration.contains("\"hasJobs\":false")
                && configuration.contains("\"hvType\":\"VCLOUD\""), configuration);
    }

    @Test
    void theInstanceInfoNamesTheProductAndItsVersion() throws Exception {
        // The instance info must carry the expected product name and version string.
        String info = call("ConfigurationInfoManagement", "getInstanceInfo", "[]");
        assertTrue(info.contains("\"productName\":\"Director\"") && info.contains("\"version\":\"11.1.0\""), info);
    }

    @Test
    void noBackupIsConfiguredOnANewProgram() throws Exception {
        // isBackupConfigured must answer false on the same empty setup.
        assertTrue(call("ConfigurationInfoManagement", "isBackupConfigured", "[]").contains("\"result\":false"));
    }
}
