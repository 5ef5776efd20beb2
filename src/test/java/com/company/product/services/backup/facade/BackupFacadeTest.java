/*
 * Sends BackupManagement jobs through call, each with a JSON argument array. Each test checks
 * either the paged list shape of the answer or, with assertRefused, the text of the refusal. Id
 * 999 serves throughout as an id that matches no stored repository, backup or recovery point.
 */
package com.company.product.services.backup.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The BackupManagement jobs through the running program's router. A repository lives on a transporter,
 * and none can be reached in this start: the lists are empty and the jobs on an unknown repository,
 * backup or recovery point are refused.
 */
class BackupFacadeTest {

    @Test
    void noRepositoryIsListedOnANewProgram() throws Exception {
        // The single argument is null, and the expected empty page must have its data array
        // directly before a total of 0, matched as one text.
        String list = call("BackupManagement", "getBackupRepositories", "[null]");
        assertTrue(list.contains("\"result\":{\"data\":[],\"total\":0}"), list);
    }

    @Test
    void noBackupIsListedOnANewProgram() throws Exception {
        String list = call("BackupManagement", "getBackupObjects", "[null]");
        assertTrue(list.contains("\"result\":{\"data\":[],\"total\":0}"), list);
    }

    @Test
    void noRecoveryPointIsListedOnANewProgram() throws Exception {
        String list = call("BackupManagement", "listSavepoints", "[null]");
        assertTrue(list.contains("\"result\":{\"data\":[],\"total\":0}"), list);
    }

    @Test
    void anUnknownRepositoryIsNotFound() throws Exception {
        assertRefused(call("BackupManagement", "getBackupRepository", "[999]"), "The item is not found.");
    }

    @Test
    void anUnknownBackupIsNotFound() throws Exception {
        assertRefused(call("BackupManagement", "getBackupObject", "[999]"), "The item is not found.");
    }

    @Test
    void anUnknownRepositoryIsNotRemoved() throws Exception {
        assertRefused(call("BackupManagement", "remove", "[999,false]"), "The item is not found.");
    }

    @Test
    void anUnknownRepositoryIsNotDetached() throws Exception {
        assertRefused(call("BackupManagement", "detach", "[999]"), "The item is not found.");
    }

    @Test
    void anUnknownRepositoryIsNotAttached() throws Exception {
        assertRefused(call("BackupManagement", "attach", "[999]"), "The item is not found.");
    }

    @Test
    void anUnknownRepositoryIsNotRefreshed() throws Exception {
        assertRefused(call("BackupManagement", "refresh", "[999]"), "The item is not found.");
    }

    /**
     * With nothing listed, only the reply type is checked here, not any refresh outcome.
     */
    @Test
    void allRepositoriesAreRefreshed() throws Exception {
        assertTrue(call("BackupManagement", "refreshAll", "[]").contains("\"type\":\"rpc\""));
    }

    @Test
    void anUnknownBackupIsNotRemoved() throws Exception {
        // Both the removal check and the removal itself refuse the unknown backup with the same
        // not-found text.
        assertRefused(call("BackupManagement", "canRemoveBackupObject", "[999]"), "The item is not found.");
        assertRefused(call("BackupManagement", "removeBackupObject", "[999]"), "The item is not found.");
    }

    @Test
    void aRecoveryPointOfAnUnknownBackupIsNotRemoved() throws Exception {
        // Both the backup id and the recovery point id are unknown, so this shows only that the
        // request is refused, not which id failed.
        assertRefused(call("BackupManagement", "removeBackupObjectSavepoint", "[999,999]"), "The item is not found.");
    }

    @Test
    void anUnknownBackupIsNotVerified() throws Exception {
        assertRefused(call("BackupManagement", "canStartBackupObjectVerification", "[999]"), "The item is not found.");
    }

    @Test
    void theRecoveryPointsNeedAValidVid() throws Exception {
        // getSavepoints takes a vid string, not a number, and "x" is refused with the vid error
        // instead of a not-found refusal.
        assertRefused(call("BackupManagement", "getSavepoints", "[\"x\"]"), "Error valid vid");
    }

    @Test
    void theRemoveListNeedsTheBackups() throws Exception {
        // An empty object here and an empty array in the next test both fail the emptiness check.
        // Only the shared " is empty." ending of the message is matched.
        assertRefused(call("BackupManagement", "collectBackupObjectRemoveList", "[{}]"), " is empty.");
    }

    @Test
    void theAffectedJobsNeedRepositories() throws Exception {
        assertRefused(call("BackupManagement", "getAffectedJobs", "[[]]"), " is empty.");
    }

    @Test
    void startingMaintenanceNeedsALicence() throws Exception {
        // The licence refusal comes back even for the unknown id 999, so the licence is checked
        // before the repository is looked up.
        assertRefused(call("BackupManagement", "startMaintenance", "[{\"id\":999}]"), "FeatureNotLicensed");
    }
}
