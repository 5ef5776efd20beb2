package com.company.product.services.selfbackup.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.await;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The self-backup facade through the running program: its information and state with no self-backup yet, a
 * self-backup start refused without a licence, and the last self-backup date of a repository that the test lays
 * down with two self-backups and removes again.
 */
class SelfBackupFacadeTest {

    @Test
    void theInformationAndStateShowNoSelfBackupAndNoTarget() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String info = admin.router("SelfBackupManagement", "getSelfBackupInfo", "[]");
        assertTrue(info.contains("\"type\":\"rpc\"") && !info.contains("\"result\":null"), info);
        String state = admin.router("SelfBackupManagement", "getSelfBackupState", "[]");
        assertTrue(state.contains("\"state\":\"ABSENT\""), state);
        String targets = admin.router("SelfBackupManagement", "getSelfBackupTargetIds", "[[1,2]]");
        assertTrue(targets.contains("\"result\":[]"), targets);
        String limit = admin.router("SelfBackupManagement", "isRestoreLimitReached", "[]");
        assertTrue(limit.contains("\"result\":false"), limit);
    }

    @Test
    void startingASelfBackupIsRefusedByTheLicence() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String start = admin.router("SelfBackupManagement", "startBackup", "[{\"repositoryIds\":[1]}]");
        assertRefused(start, "FeatureNotLicensed");
    }

    @Test
    void theLastSelfBackupDateOfARepositoryIsTheNewestTimeAlsoWhenASelfBackupHasNone() throws Exception {
        String repositoryId = RunningProgram.openRepository("self-backup-repository",
                "{\"hypervisor\":\"NONE\",\"uuid\":\"self-backup-1\",\"sourceType\":\"SELF_BACKUP\",\"lastUpdated\":1700000000000,"
                + "\"savepoints\":[{\"uuid\":\"sp-1\",\"name\":\"bundle-1.zip\",\"created\":1700000000000,\"type\":\"FULL\"}]},"
                + "{\"hypervisor\":\"NONE\",\"uuid\":\"self-backup-2\",\"sourceType\":\"SELF_BACKUP\","
                + "\"savepoints\":[{\"uuid\":\"sp-2\",\"name\":\"bundle-2.zip\",\"created\":1600000000000,\"type\":\"FULL\"}]}");
        try {
            String backups = await("BackupManagement", "getBackupObjects", "[null]", a -> a.contains("\"uuid\":\"self-backup-1\"") && a.contains("\"uuid\":\"self-backup-2\""));
            assertTrue(backups.contains("\"uuid\":\"self-backup-2\""), backups);
            String dates = call("SelfBackupManagement", "getDateLastSelfBackupRepository", "[[" + repositoryId + "]]");
            assertTrue(dates.contains("\"result\":{\"" + repositoryId + "\":1700000000000}"), dates);
        } finally {
            RunningProgram.removeRepository(repositoryId);
        }
    }
}
