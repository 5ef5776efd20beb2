/*
 * Checks that the NAS licensing check answers null when it is given an empty request to pass on.
 */
package com.company.product.hypervisors.nas.licensing;

import com.company.product.services.monitoring.metric.core.call.CheckLimitedMonitoringItemUsageRequest;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNull;

class NasLicensingIntegrationTest {

    @Test
    void withoutMonitoringTheLicenceCheckGetsNoMonitoringAnswerToPassOver() throws Exception {
        // Null here means there is no monitoring answer, not an empty one.
        assertNull(new NasLicensingIntegration().checkValidLimitedMonitoringItemUsages(new CheckLimitedMonitoringItemUsageRequest()));
    }
}
