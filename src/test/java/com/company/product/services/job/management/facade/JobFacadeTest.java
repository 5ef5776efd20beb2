/*
 * Sends JSON argument arrays to the JobManagement service through RunningProgram.call and checks
 * the JSON text that comes back. A test either looks for a fragment in the response or, through
 * assertRefused, expects a refusal carrying the given text. No job or item exists, so every call
 * with an id or vid exercises the path for something that is not there.
 */
package com.company.product.services.job.management.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The JobManagement jobs through the running program's router. A job needs the items of a host, and
 * none can be reached in this start: what the facade answers without jobs, and how it refuses requests
 * for unknown jobs and items.
 */
class JobFacadeTest {

    @Test
    void noJobHasAnUnknownName() throws Exception {
        // The arguments go as a JSON array matching the method's parameters, here a single name.
        String ids = call("JobManagement", "getJobId", "[\"no-such-job\"]");
        // An unknown name gives an empty idList rather than an error; the whole response is the
        // failure message.
        assertTrue(ids.contains("\"result\":{\"idList\":[]}"), ids);
    }

    @Test
    void anUnknownJobIsNotShown() throws Exception {
        // 999 is used as an id that no job has; the refusal text contains a null result.
        assertRefused(call("JobManagement", "getJob", "[999]"), "\"result\":null");
    }

    @Test
    void theJobsNeedIds() throws Exception {
        // [[]] passes one empty list as the only argument.
        assertRefused(call("JobManagement", "getJobs", "[[]]"), " is empty.");
    }

    @Test
    void theJobListNeedsARequest() throws Exception {
        // A null request is refused with the same empty-argument message as an empty list.
        assertRefused(call("JobManagement", "getListJobs", "[null]"), " is empty.");
    }

    @Test
    void noJobHasAnImmutableBackupForNoJob() throws Exception {
        // An empty id list is answered with false, whereas getJobs refuses it.
        assertTrue(call("JobManagement", "hasAnyImmutableBackup", "[[]]").contains("\"result\":false"));
    }

    @Test
    void anUnknownReplicaNoLongerExists() throws Exception {
        assertRefused(call("JobManagement", "checkReplicaPowerOn", "[\"x\"]"), "ItemNoLongerExistsException");
    }

    @Test
    void anUnknownJobIsNotRemoved() throws Exception {
        assertRefused(call("JobManagement", "remove", "[999,false]"), "\"result\":null");
    }

    @Test
    void anUnknownJobIsNotRenamed() throws Exception {
        assertRefused(call("JobManagement", "rename", "[999,\"other\"]"), "\"result\":null");
    }

    @Test
    void anUnknownJobUuidIsNotFound() throws Exception {
        assertRefused(call("JobManagement", "getJobIdByJobUuid", "[\"no-such-uuid\"]"), "ItemNoLongerExistsException");
    }

    @Test
    void recoveryPointsNeedAValidVid() throws Exception {
        assertRefused(call("JobManagement", "getSavepointCount", "[\"x\"]"), "Error valid vid");
        // An empty object is refused with the same vid message as a string that is not a vid.
        assertRefused(call("JobManagement", "getSavepointList", "[{}]"), "Error valid vid");
    }

    @Test
    void replicasToDeleteMustBeNamed() throws Exception {
        assertRefused(call("JobManagement", "canDeleteReplicas", "[[]]"), " is empty.");
        // Both the check and the deletion refuse an empty replica list.
        assertRefused(call("JobManagement", "deleteReplicas", "[[]]"), " is empty.");
    }

    @Test
    void anUnknownSiteRecoveryActionIsNotRemoved() throws Exception {
        assertRefused(call("JobManagement", "removeSiteRecoveryAction", "[999,false]"), "The item is not found.");
    }

    @Test
    void noDataConsistencyCheckIsRequiredOnANewProgram() throws Exception {
        // Takes no arguments, hence the empty array.
        assertTrue(call("JobManagement", "isDataConsistencyCheckRequired", "[]").contains("\"result\":false"));
    }

    @Test
    void theExpiredJobHistoryIsCleanedUp() throws Exception {
        // Only checks that an rpc-typed response came back, not what the cleanup removed.
        assertTrue(call("JobManagement", "startExpiredJobHistoryCleanup", "[]").contains("\"type\":\"rpc\""));
    }

    @Test
    void anUnknownRecoveryPointHasNoEncryptionSetting() throws Exception {
        String setting = call("JobManagement", "verifyEncryptionSetting", "[999]");
        // Both flags are false for an unknown id; the full response is the failure message.
        assertTrue(setting.contains("\"validPassword\":false") && setting.contains("\"usedKms\":false"), setting);
    }

    @Test
    void aJobPriorityNeedsALicence() throws Exception {
        // The licence check refuses even an empty priority object.
        assertRefused(call("JobManagement", "saveJobPriority", "[{}]"), "FeatureNotLicensed");
    }
}
