/*
 * Reads the self-backup information, state, target ids and restore limit through an administrator
 * session's router. It also checks that a backup start is refused. Each call is independent and
 * assumes that no self-backup has been made in the running program.
 */
package com.company.product.services.selfbackup.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The self-backup facade through the running program: its information and state with no self-backup yet, and a
 * self-backup start refused without a licence.
 */
class SelfBackupFacadeTest {

    @Test
    void theInformationAndStateShowNoSelfBackupAndNoTarget() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String info = admin.router("SelfBackupManagement", "getSelfBackupInfo", "[]");
        // The information answer must succeed and carry a non-null result, even though no
        // self-backup exists.
        assertTrue(info.contains("\"type\":\"rpc\"") && !info.contains("\"result\":null"), info);
        String state = admin.router("SelfBackupManagement", "getSelfBackupState", "[]");
        assertTrue(state.contains("\"state\":\"ABSENT\""), state);
        // Asking for target ids 1 and 2 gives an empty array.
        String targets = admin.router("SelfBackupManagement", "getSelfBackupTargetIds", "[[1,2]]");
        assertTrue(targets.contains("\"result\":[]"), targets);
        String limit = admin.router("SelfBackupManagement", "isRestoreLimitReached", "[]");
        assertTrue(limit.contains("\"result\":false"), limit);
    }

    @Test
    void startingASelfBackupIsRefusedByTheLicence() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String start = admin.router("SelfBackupManagement", "startBackup", "[{\"repositoryIds\":[1]}]");
        // The refusal must carry the licence message, whatever the repository id.
        assertRefused(start, "FeatureNotLicensed");
    }
}
