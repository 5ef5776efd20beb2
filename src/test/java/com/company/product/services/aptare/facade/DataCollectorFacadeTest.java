/*
 * Sends DataCollectorManagement getDataProtectionServer with an empty JSON argument array through
 * call. It then uses assertRefused to expect a refusal naming FeatureNotLicensed.
 */
package com.company.product.services.aptare.facade;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;

/**
 * The DataCollectorManagement jobs through the running program's router: the report data collection stands
 * behind the licence.
 */
class DataCollectorFacadeTest {

    @Test
    void collectingReportDataNeedsALicence() throws Exception {
        assertRefused(call("DataCollectorManagement", "getDataProtectionServer", "[]"), "FeatureNotLicensed");
    }
}
