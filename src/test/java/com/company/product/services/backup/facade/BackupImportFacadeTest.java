package com.company.product.services.backup.facade;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.await;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The import of a repository through the running program's router: a repository that the test lays down with one
 * backup of each hypervisor below, opened on the kept emulated transporter and removed again at the end.
 */
class BackupImportFacadeTest {

    private static final String[] HYPERVISORS = {"HYPERV", "VMWARE", "AWS", "OFFICE365", "NAS"};
    private static String repositoryId;

    private static String find(String regex, String answer) {
        Matcher matcher = Pattern.compile(regex).matcher(answer);
        assertTrue(matcher.find(), answer);
        return matcher.group(1);
    }

    @Test
    void theBackupsOfEachHypervisorAreListedWithTheirHypervisorAndRecoveryPoint() throws Exception {
        StringBuilder objects = new StringBuilder();
        for (String hv : HYPERVISORS) {
            objects.append(objects.length() == 0 ? "" : ",").append("{\"hypervisor\":\"").append(hv).append("\",\"uuid\":\"bo-").append(hv)
                    .append("\",\"sourceType\":\"VM_BACKUP\",\"savepoints\":[{\"uuid\":\"sp-").append(hv).append("\",\"name\":\"machine-").append(hv)
                    .append("\",\"created\":1700000000000,\"type\":\"FULL\",\"memorySize\":1048576,\"coreCount\":1}]}");
        }
        repositoryId = RunningProgram.openRepository("import-repository", objects.toString());
        String backups = await("BackupManagement", "getBackupObjects", "[null]", a -> Arrays.stream(HYPERVISORS).allMatch(hv -> a.contains("\"uuid\":\"bo-" + hv + "\"")));
        for (String hv : HYPERVISORS) {
            String id = find("\"id\":(\\d+),\"uuid\":\"bo-" + hv + "\"[^}]*\"hvType\":\"" + hv + "\"", backups);
            String savepoints = call("BackupManagement", "getSavepoints", "[\"BACKUP_OBJECT-" + id + "\"]");
            assertTrue(savepoints.contains("\"uuid\":\"sp-" + hv + "\""), savepoints);
        }
    }

    @AfterAll
    static void removeTheRepository() throws Exception {
        RunningProgram.removeRepository(repositoryId);
    }
}
