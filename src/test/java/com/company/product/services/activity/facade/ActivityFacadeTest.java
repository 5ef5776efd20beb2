package com.company.product.services.activity.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The activity jobs through the router of the running program.
 */
class ActivityFacadeTest {

    @Test
    void theInfoOfAnActivityThatIsNotThereIsRefused() throws Exception {
        String answer = RunningProgram.get().adminSession().router("ActivityManagement", "getCommonInfo", "[999]");
        assertTrue(answer.contains("\"type\":\"exception\"") && answer.contains("The item is not found."), answer);
    }

    @Test
    void withoutALicenceAnActivityCannotBeStarted() throws Exception {
        String answer = RunningProgram.get().adminSession().router("ActivityManagement", "start", "[999]");
        assertTrue(answer.contains("\"type\":\"exception\"") && answer.contains("FeatureNotLicensed"), answer);
    }
}
