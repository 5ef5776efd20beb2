/*
 * Sends one access list entry, a network and its mask, through the admin session's router and
 * expects the answer to be a refusal that names FeatureNotLicensed.
 */
package com.company.product.services.ipac.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The IP access control jobs through the router of the running program: they need a licence, and none ships.
 */
class IpAccessControlFacadeTest {

    @Test
    void withoutALicenceTheAccessListIsRefused() throws Exception {
        String answer = RunningProgram.get().adminSession().router("IpAccessControlManagement", "createOrUpdateIpAccessControl",
                "[{\"ipAddress\":\"10.0.0.0\",\"subnetMask\":\"255.0.0.0\"}]");
        assertRefused(answer, "FeatureNotLicensed");
    }
}
