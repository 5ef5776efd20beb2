/*
 * Calls ActivityManagement through the admin session of the running program and checks two
 * refusals by their message.
 */
package com.company.product.services.activity.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The activity jobs through the router of the running program.
 */
class ActivityFacadeTest {

    @Test
    void theInfoOfAnActivityThatIsNotThereIsRefused() throws Exception {
        String answer = RunningProgram.get().adminSession().router("ActivityManagement", "getCommonInfo", "[999]");
        // Id 999 is expected to name no activity, so the lookup is refused as not found.
        assertRefused(answer, "The item is not found.");
    }

    @Test
    void withoutALicenceAnActivityCannotBeStarted() throws Exception {
        String answer = RunningProgram.get().adminSession().router("ActivityManagement", "start", "[999]");
        // The same id 999 gives a licence refusal here, so the licence check comes before any
        // lookup of the activity.
        assertRefused(answer, "FeatureNotLicensed");
    }
}
