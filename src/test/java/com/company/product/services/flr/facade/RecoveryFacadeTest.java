/*
 * Drives several recovery routers of the running program end to end, sending and checking JSON as
 * text. The BeforeAll step registers a transporter, writes a repository metadata file describing
 * two physical backups with one savepoint and one disk each, opens the repository and stores the
 * ids it gets in static fields that every test reads. Tests then open sessions, poll until they
 * are ACTIVE, check listings by substring and close the sessions again. Asynchronous work is
 * awaited by bounded polling, at most 60 tries 500 ms apart, and AfterAll removes the repository
 * before the transporter.
 */
package com.company.product.services.flr.facade;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The recovery facades (ItemRecoveryManagement, FileLevelRecoveryManagement, Office365RecoveryManagement,
 * RtsItemRecoveryManagement, ExportBackupManagement) through the running program, on two backups of physical
 * machines in a repository that the test lays down and opens on an emulated transporter at localhost; both are
 * removed again at the end.
 */
class RecoveryFacadeTest {

    /**
     * Static because JUnit runs BeforeAll and AfterAll as static methods and the tests read the
     * same values.
     */
    private static RunningProgram.Session admin;
    private static String transporterId;
    private static String repositoryId;
    /**
     * Index i holds the server-side backup object id and savepoint id of backup bo-(i+1).
     */
    private static final String[] BACKUP = new String[2];
    private static final String[] SAVEPOINT = new String[2];

    private static String call(String action, String method, String data) throws Exception {
        return admin.router(action, method, data);
    }

    /** Asks until the answer holds the text; the answer. */
    private static String until(String action, String method, String data, String text) throws Exception {
        String answer = call(action, method, data);
        // At most 60 retries half a second apart after the first call, about 30 seconds; the
        // assertion then fails with the last answer.
        for (int i = 0; i < 60 && !answer.contains(text); i++) {
            Thread.sleep(500);
            answer = call(action, method, data);
        }
        assertTrue(answer.contains(text), answer);
        return answer;
    }

    /**
     * Returns the first capture group of the first match, and fails the test with the whole answer
     * when nothing matches.
     */
    private static String find(String regex, String answer) {
        Matcher matcher = Pattern.compile(regex).matcher(answer);
        assertTrue(matcher.find(), answer);
        return matcher.group(1);
    }

    @BeforeAll
    static void openARepositoryWithTwoBackups() throws Exception {
        admin = RunningProgram.get().adminSession();
        transporterId = RunningProgram.addTransporter("recovery-transporter", "localhost", "");
        // Waits for the transporter to report OK before a repository is opened on it.
        until("TransporterManagement", "get", "[" + transporterId + "]", "\"state\":\"OK\"");
        Path repository = Files.createTempDirectory("recovery-repository");
        StringBuilder objects = new StringBuilder();
        for (int i = 1; i <= 2; i++) {
            // Backup i gets savepoint sp-i named machine-i and one disk d-i of i*1024 KB, so the
            // disks are 1024 and 2048 KB; a comma precedes every object but the first.
            objects.append(i == 1 ? "" : ",").append("{\"hypervisor\":\"PHYSICAL\",\"uuid\":\"bo-").append(i).append("\",\"sourceType\":\"VM_BACKUP\",\"savepoints\":[{\"uuid\":\"sp-")
                    .append(i).append("\",\"name\":\"machine-").append(i).append("\",\"created\":1700000000000,\"type\":\"FULL\",\"memorySize\":1024,\"coreCount\":1,")
                    .append("\"virtualDisks\":[{\"identifier\":\"d-").append(i).append("\",\"name\":\"disk-").append(i).append("\",\"capacityKb\":").append(i * 1024).append("}]}]}");
        }
        Files.createDirectories(repository.resolve("ProductBackups"));
        // The metadata is written under ProductBackups before the open call, so the repository
        // comes up holding these two objects.
        Files.writeString(repository.resolve("ProductBackups/metadata.txt"), "{\"uuid\":\"recovery-repository\",\"objects\":[" + objects + "]}");
        // The numeric result of the open answer is taken as the repository id.
        repositoryId = find("\"result\":(\\d+)", call("BackupManagement", "open", "[{\"name\":\"recovery-repository\",\"description\":\"\",\"type\":\"LOCAL\",\"repositoryType\":\"NORMAL\","
                + "\"dataStorageType\":\"FOREVER_INCREMENTAL\",\"compression\":\"FAST\",\"transporterId\":" + transporterId + ",\"path\":\"" + repository + "\"}]"));
        for (int i = 0; i < 2; i++) {
            // Polls until the backup object is listed, then takes the id of the entry whose uuid
            // matches.
            BACKUP[i] = find("\"id\":(\\d+),\"uuid\":\"bo-" + (i + 1) + "\"", until("BackupManagement", "getBackupObjects", "[null]", "\"uuid\":\"bo-" + (i + 1) + "\""));
            // Each backup has one savepoint, so the first id in the answer is taken as its
            // savepoint id.
            SAVEPOINT[i] = find("\"id\":(\\d+)", call("BackupManagement", "getSavepoints", "[\"BACKUP_OBJECT-" + BACKUP[i] + "\"]"));
        }
    }

    @AfterAll
    static void removeTheRepositoryAndTheTransporter() throws Exception {
        // The repository is removed before the transporter it was opened on.
        removeUntilGone("BackupManagement", "getBackupRepositories", repositoryId);
        removeUntilGone("TransporterManagement", "list", transporterId);
    }

    /**
     * Removes the item until the list no longer holds it (other tests may keep items of their own there): a removal
     * waits for the sessions that are still closing.
     */
    private static void removeUntilGone(String action, String list, String id) throws Exception {
        // The id is matched together with the following vid key, so that id 1 does not also match
        // an entry with id 12.
        String item = "{\"id\":" + id + ",\"vid\":";
        for (int i = 0; i < 60 && call(action, list, "[null]").contains(item); i++) {
            call(action, "remove", "[" + id + ",false]");
            Thread.sleep(500);
        }
        String left = call(action, list, "[null]");
        // The list is read once more so that a failure shows what was left.
        assertFalse(left.contains(item), left);
    }

    private static String source(int i) {
        // Identifies backup i and its savepoint as the recovery source, with appScan false.
        return "{\"hvType\":\"PHYSICAL\",\"type\":\"BACKUP_OBJECT\",\"id\":" + BACKUP[i] + ",\"spId\":" + SAVEPOINT[i] + ",\"appScan\":false}";
    }

    /**
     * ROOT and DISKS complete a list call after the session uuid; they differ only in the view,
     * NORMAL or FS_ROOT.
     */
    private static final String ROOT = ",null,\"NORMAL\",\"NORMAL\",null,null]";
    private static final String DISKS = ",null,\"NORMAL\",\"FS_ROOT\",null,null]";

    @Test
    void aFileRecoverySessionBrowsesTheDisksOfABackup() throws Exception {
        String session = find("\"sessionUuid\":\"([^\"]+)\"", call("ItemRecoveryManagement", "createFlrSession", "[" + source(0) + "]"));
        until("ItemRecoveryManagement", "getState", "[\"" + session + "\"]", "\"state\":\"ACTIVE\"");
        // The new session must be listed as an FLR session on sp-1, the savepoint of the first
        // backup.
        assertTrue(call("ItemRecoveryManagement", "listSessions", "[]").contains("\"uuid\":\"" + session + "\",\"type\":\"FLR\",\"savepointUuid\":\"sp-1\""));
        String disks = call("ItemRecoveryManagement", "list", "[\"" + session + "\"" + DISKS);
        assertTrue(disks.contains("\"name\":\"Hard disk 1\"") && disks.contains("\"name\":\"Hard disk 2\"") && disks.contains("\"total\":2"), disks);
        call("ItemRecoveryManagement", "closeSession", "[\"" + session + "\",true]");
        // Waits until no session is left, so other tests and the removal in AfterAll do not meet
        // this one.
        until("ItemRecoveryManagement", "listSessions", "[]", "\"result\":[]");
    }

    @Test
    void aFileLevelRecoverySessionOpensOnABackupAndLists() throws Exception {
        // Uses the second backup, while the FLR session test above uses the first.
        String session = find("\"sessionUuid\":\"([^\"]+)\"", call("FileLevelRecoveryManagement", "createSession", "[" + source(1) + "]"));
        until("FileLevelRecoveryManagement", "getState", "[\"" + session + "\"]", "\"state\":\"ACTIVE\"");
        String list = call("FileLevelRecoveryManagement", "list", "[\"" + session + "\"" + ROOT);
        assertTrue(list.contains("\"status\":\"OK\""), list);
        call("FileLevelRecoveryManagement", "closeSession", "[\"" + session + "\",true]");
    }

    @Test
    void anOffice365RecoverySessionListsTheMailboxesOfABackup() throws Exception {
        // Reuses the first backup's source with the hypervisor swapped to OFFICE365; replace
        // changes every PHYSICAL in the string.
        String session = find("\"sessionUuid\":\"([^\"]+)\"", call("Office365RecoveryManagement", "createSession", "[" + source(0).replace("PHYSICAL", "OFFICE365") + "]"));
        until("Office365RecoveryManagement", "getState", "[\"" + session + "\"]", "\"state\":\"ACTIVE\"");
        String mailboxes = call("Office365RecoveryManagement", "list", "[\"" + session + "\"" + ROOT);
        assertTrue(mailboxes.contains("\"name\":\"Doe Jane\"") && mailboxes.contains("\"name\":\"Richard Roe\""), mailboxes);
        call("Office365RecoveryManagement", "closeSession", "[\"" + session + "\",true]");
    }

    @Test
    void aBackupIsMountedToARecoveryTargetAndBrowsed() throws Exception {
        String agent = find("\"sessionUuid\":\"([^\"]+)\"", call("RtsItemRecoveryManagement", "createAgentSession",
                "[{\"ipAddress\":\"127.0.0.1\",\"credential\":{\"type\":\"PASSWORD\",\"username\":\"user\",\"password\":\"secret\"},\"isSourceWindows\":false}]"));
        until("RtsItemRecoveryManagement", "getAgentState", "[\"" + agent + "\"]", "\"state\":\"ACTIVE\"");
        String mount = find("\"sessionUuid\":\"([^\"]+)\"", call("RtsItemRecoveryManagement", "createVirtualMountSession", "[\"" + agent + "\"," + source(1) + "]"));
        until("RtsItemRecoveryManagement", "getState", "[\"" + mount + "\"]", "\"state\":\"ACTIVE\"");
        String disks = call("RtsItemRecoveryManagement", "list", "[\"" + mount + "\"" + ROOT);
        assertTrue(disks.contains("\"name\":\"Hard disk 1\"") && disks.contains("\"name\":\"Hard disk 2\""), disks);
        // The mount session is closed before the agent session it was created on.
        call("RtsItemRecoveryManagement", "closeVirtualMountSession", "[\"" + mount + "\",true]");
        call("RtsItemRecoveryManagement", "closeAgentSession", "[\"" + agent + "\",true,false]");
        until("RtsItemRecoveryManagement", "listSessions", "[]", "\"result\":[]");
    }

    @Test
    void bothBackupsAreExportedToAFolder() throws Exception {
        Path folder = Files.createTempDirectory("export");
        StringBuilder sources = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            // Takes the first savepoint disk vid among the inventory nodes of each savepoint.
            String disk = find("\"vid\":\"(SAVEPOINT_DISK-\\d+)\"", call("InventoryManagement", "getNodes", "[true,[\"SAVEPOINT-" + SAVEPOINT[i] + "\"]]"));
            sources.append(i == 0 ? "" : ",").append("{\"boVid\":\"BACKUP_OBJECT-").append(BACKUP[i]).append("\",\"spVid\":\"SAVEPOINT-").append(SAVEPOINT[i])
                    .append("\",\"spDiskVids\":[\"").append(disk).append("\"]}");
        }
        // The answer is not checked; the exported files are awaited below instead.
        call("ExportBackupManagement", "exportToLocal", "[{\"exportSources\":[" + sources + "],\"format\":\"VMDK\",\"path\":\"" + folder + "\"}]");
        // File names join the savepoint name and the disk name from the metadata written in
        // BeforeAll.
        Path first = folder.resolve("machine-1_disk-1.vmdk");
        Path second = folder.resolve("machine-2_disk-2.vmdk");
        for (int i = 0; i < 60 && !(Files.exists(first) && Files.exists(second)); i++) {
            Thread.sleep(500);
        }
        // Each descriptor must carry its disk's capacity from the metadata, 1024 and 2048 KB; the
        // wait loop does not assert, so a missing file fails here when it is read.
        assertTrue(Files.readString(first).contains("Capacity (KB): 1024") && Files.readString(second).contains("Capacity (KB): 2048"));
    }
}
