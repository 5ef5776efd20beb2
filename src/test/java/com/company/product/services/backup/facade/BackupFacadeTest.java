package com.company.product.services.backup.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The BackupManagement jobs through the running program's router. A repository lives on a transporter,
 * and none can be reached in this start: the lists are empty and the jobs on an unknown repository,
 * backup or recovery point are refused.
 */
class BackupFacadeTest {

    private static String call(String method, String data) throws Exception {
        return RunningProgram.get().adminSession().router("BackupManagement", method, data);
    }

    @Test
    void noRepositoryIsListedOnANewProgram() throws Exception {
        String list = call("getBackupRepositories", "[null]");
        assertTrue(list.contains("\"result\":{\"data\":[],\"total\":0}"), list);
    }

    @Test
    void noBackupIsListedOnANewProgram() throws Exception {
        String list = call("getBackupObjects", "[null]");
        assertTrue(list.contains("\"result\":{\"data\":[],\"total\":0}"), list);
    }

    @Test
    void noRecoveryPointIsListedOnANewProgram() throws Exception {
        String list = call("listSavepoints", "[null]");
        assertTrue(list.contains("\"result\":{\"data\":[],\"total\":0}"), list);
    }

    @Test
    void anUnknownRepositoryIsNotFound() throws Exception {
        assertRefused(call("getBackupRepository", "[999]"), "The item is not found.");
    }

    @Test
    void anUnknownBackupIsNotFound() throws Exception {
        assertRefused(call("getBackupObject", "[999]"), "The item is not found.");
    }

    @Test
    void anUnknownRepositoryIsNotRemoved() throws Exception {
        assertRefused(call("remove", "[999,false]"), "The item is not found.");
    }

    @Test
    void anUnknownRepositoryIsNotDetached() throws Exception {
        assertRefused(call("detach", "[999]"), "The item is not found.");
    }

    @Test
    void anUnknownRepositoryIsNotAttached() throws Exception {
        assertRefused(call("attach", "[999]"), "The item is not found.");
    }

    @Test
    void anUnknownRepositoryIsNotRefreshed() throws Exception {
        assertRefused(call("refresh", "[999]"), "The item is not found.");
    }

    @Test
    void allRepositoriesAreRefreshed() throws Exception {
        assertTrue(call("refreshAll", "[]").contains("\"type\":\"rpc\""));
    }

    @Test
    void anUnknownBackupIsNotRemoved() throws Exception {
        assertRefused(call("canRemoveBackupObject", "[999]"), "The item is not found.");
        assertRefused(call("removeBackupObject", "[999]"), "The item is not found.");
    }

    @Test
    void aRecoveryPointOfAnUnknownBackupIsNotRemoved() throws Exception {
        assertRefused(call("removeBackupObjectSavepoint", "[999,999]"), "The item is not found.");
    }

    @Test
    void anUnknownBackupIsNotVerified() throws Exception {
        assertRefused(call("canStartBackupObjectVerification", "[999]"), "The item is not found.");
    }

    @Test
    void theRecoveryPointsNeedAValidVid() throws Exception {
        assertRefused(call("getSavepoints", "[\"x\"]"), "Error valid vid");
    }

    @Test
    void theRemoveListNeedsTheBackups() throws Exception {
        assertRefused(call("collectBackupObjectRemoveList", "[{}]"), " is empty.");
    }

    @Test
    void theAffectedJobsNeedRepositories() throws Exception {
        assertRefused(call("getAffectedJobs", "[[]]"), " is empty.");
    }

    @Test
    void startingMaintenanceNeedsALicence() throws Exception {
        assertRefused(call("startMaintenance", "[{\"id\":999}]"), "FeatureNotLicensed");
    }
}
