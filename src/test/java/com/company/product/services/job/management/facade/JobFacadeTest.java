package com.company.product.services.job.management.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JobManagement jobs through the running program's router. A job needs the items of a host, and
 * none can be reached in this start: what the facade answers without jobs, and how it refuses requests
 * for unknown jobs and items.
 */
class JobFacadeTest {

    private static String call(String method, String data) throws Exception {
        return RunningProgram.get().adminSession().router("JobManagement", method, data);
    }

    @Test
    void noJobHasAnUnknownName() throws Exception {
        String ids = call("getJobId", "[\"no-such-job\"]");
        assertTrue(ids.contains("\"result\":{\"idList\":[]}"), ids);
    }

    @Test
    void anUnknownJobIsNotShown() throws Exception {
        assertRefused(call("getJob", "[999]"), "\"result\":null");
    }

    @Test
    void theJobsNeedIds() throws Exception {
        assertRefused(call("getJobs", "[[]]"), " is empty.");
    }

    @Test
    void theJobListNeedsARequest() throws Exception {
        assertRefused(call("getListJobs", "[null]"), " is empty.");
    }

    @Test
    void noJobHasAnImmutableBackupForNoJob() throws Exception {
        assertTrue(call("hasAnyImmutableBackup", "[[]]").contains("\"result\":false"));
    }

    @Test
    void anUnknownReplicaNoLongerExists() throws Exception {
        assertRefused(call("checkReplicaPowerOn", "[\"x\"]"), "ItemNoLongerExistsException");
    }

    @Test
    void anUnknownJobIsNotRemoved() throws Exception {
        assertRefused(call("remove", "[999,false]"), "\"result\":null");
    }

    @Test
    void anUnknownJobIsNotRenamed() throws Exception {
        assertRefused(call("rename", "[999,\"other\"]"), "\"result\":null");
    }

    @Test
    void anUnknownJobUuidIsNotFound() throws Exception {
        assertRefused(call("getJobIdByJobUuid", "[\"no-such-uuid\"]"), "ItemNoLongerExistsException");
    }

    @Test
    void recoveryPointsNeedAValidVid() throws Exception {
        assertRefused(call("getSavepointCount", "[\"x\"]"), "Error valid vid");
        assertRefused(call("getSavepointList", "[{}]"), "Error valid vid");
    }

    @Test
    void replicasToDeleteMustBeNamed() throws Exception {
        assertRefused(call("canDeleteReplicas", "[[]]"), " is empty.");
        assertRefused(call("deleteReplicas", "[[]]"), " is empty.");
    }

    @Test
    void anUnknownSiteRecoveryActionIsNotRemoved() throws Exception {
        assertRefused(call("removeSiteRecoveryAction", "[999,false]"), "The item is not found.");
    }

    @Test
    void noDataConsistencyCheckIsRequiredOnANewProgram() throws Exception {
        assertTrue(call("isDataConsistencyCheckRequired", "[]").contains("\"result\":false"));
    }

    @Test
    void theExpiredJobHistoryIsCleanedUp() throws Exception {
        assertTrue(call("startExpiredJobHistoryCleanup", "[]").contains("\"type\":\"rpc\""));
    }

    @Test
    void anUnknownRecoveryPointHasNoEncryptionSetting() throws Exception {
        String setting = call("verifyEncryptionSetting", "[999]");
        assertTrue(setting.contains("\"validPassword\":false") && setting.contains("\"usedKms\":false"), setting);
    }

    @Test
    void aJobPriorityNeedsALicence() throws Exception {
        assertRefused(call("saveJobPriority", "[{}]"), "FeatureNotLicensed");
    }
}
