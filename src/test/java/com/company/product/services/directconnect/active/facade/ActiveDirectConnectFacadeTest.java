package com.company.product.services.directconnect.active.facade;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;

/**
 * The active direct connect through the running program's router: its installer and its server stand behind
 * the licence, which this program doesn't hold.
 */
class ActiveDirectConnectFacadeTest {

    @Test
    void theInstallerNeedsALicence() throws Exception {
        assertRefused(call("ActiveDirectConnectManagement", "prepareDownload", "[{\"enable\":true,\"ipAddress\":\"127.0.0.1\",\"port\":9443},true]"),
                "FeatureNotLicensed");
    }
}
