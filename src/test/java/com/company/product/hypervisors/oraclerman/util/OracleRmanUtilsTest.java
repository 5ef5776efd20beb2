/*
 * Pins how OracleRmanUtils turns raw RMAN and SQL output into models and verdicts: the database
 * state after connecting, key=value database info, backup sets and control file backups as
 * savepoints, control file rows, incarnations, backup success and error reasons, plus the checks
 * on Oracle and operating system releases. Most inputs are built with lines and backupSet, so
 * every line break is the platform separator; the database info input uses CRLF instead. Times
 * parsed with the offset "+0000" are compared as UTC milliseconds, so that argument decides the
 * instant.
 */
package com.company.product.hypervisors.oraclerman.util;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanControlFileInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseIncarnation;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseInfo;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OracleRmanUtilsTest {

    /**
     * Taken from the platform, so the parsers are exercised with the separator of whatever system
     * runs them.
     */
    private static final String NL = System.lineSeparator();

    /**
     * Adds no trailing separator, so the last given line also ends the text.
     */
    private static String lines(String... lines) {
        return String.join(NL, lines);
    }

    /**
     * Builds one block in the layout of an RMAN backup set listing: the column header and dashes,
     * then a summary row with key, type and level, size, DISK device and a fixed completion time.
     * After that come the BP Key line with status, Compressed: NO and tag, the piece name
     * /u01/backup/<key>.bkp, and the datafile table header. typeAndLevel fills the Type and LV
     * columns together, e.g. "Incr 0", or "Full  " padded so the size stays in its column, and the
     * BP Key is set equal to the BS Key.
     */
    private static String backupSet(String key, String typeAndLevel, String size, String status, String tag, String... dataFiles) {
        StringBuilder sb = new StringBuilder(lines(
                "BS Key  Type LV Size       Device Type Elapsed Time Completion Time",
                "------- ---- -- ---------- ----------- ------------ ---------------",
                key + "       " + typeAndLevel + "  " + size + "       DISK        00:00:10     2024-01-02 10:00:00",
                "        BP Key: " + key + "   Status: " + status + "  Compressed: NO  Tag: " + tag,
                "        Piece Name: /u01/backup/" + key + ".bkp",
                "  List of Datafiles in backup set " + key,
                "  File LV Type Ckp SCN    Ckp Time            Abs Fuz SCN Sparse Name",
                "  ---- -- ---- ---------- ------------------- ----------- ------ ----"));
        // Each data file row carries the Ckp SCN and Ckp Time that a savepoint's SCN and SCN time
        // are read from.
        for (String dataFile : dataFiles) {
            sb.append(NL).append(dataFile);
        }
        // The block ends with a blank line, so concatenated sets stay apart as in real output.
        return sb.append(NL).append(NL).toString();
    }

    /**
     * The state comes from the note in parentheses after "connected to target database": a DBID
     * alone means OPENED, "not open" MOUNTED, "not mounted" STARTED and "not started" CLOSED. The
     * last input has parentheses but no connection text and must give UNKNOWN, so a stray
     * "(DBID=...)" is not taken as an open database.
     */
    @Test
    void theDatabaseStateIsReadFromTheTextAfterTheTargetConnection() {
        assertEquals(OracleRmanDatabase.STATE.OPENED,
                OracleRmanUtils.extractDatabaseState("Recovery Manager" + NL + "connected to target database: ORCL (DBID=1234567890)"));
        assertEquals(OracleRmanDatabase.STATE.MOUNTED,
                OracleRmanUtils.extractDatabaseState("connected to target database: ORCL (DBID=1234567890, not open)"));
        assertEquals(OracleRmanDatabase.STATE.STARTED,
                OracleRmanUtils.extractDatabaseState("connected to target database: ORCL (not mounted)"));
        assertEquals(OracleRmanDatabase.STATE.CLOSED,
                OracleRmanUtils.extractDatabaseState("connected to target database (not started)"));
        assertEquals(OracleRmanDatabase.STATE.UNKNOWN,
                OracleRmanUtils.extractDatabaseState("RMAN-00554: initialization of internal recovery manager package failed (DBID=1)"));
    }

    /**
     * The values must come back trimmed despite CRLF ends and spaces around one "=": the version
     * has no leading space, DB_SIZE becomes the long 2048, and the noise line is ignored.
     * ARCHIVELOG must not count as NOARCHIVELOG, although it is the tail of that word.
     */
    @Test
    void theDatabaseInfoIsReadFromKeyValueLines() {
        OracleRmanDatabaseInfo info = OracleRmanUtils.extractDatabaseInfo(
                "DB_NAME=ORCL\r\nDB_VERSION = Oracle Database 19c Release 19.0.0.0.0 - Production\r\n"
                + "DB_SIZE=2048\r\nDB_LOG_MODE=ARCHIVELOG\r\nsome noise\r\nTZ=+02:00\r\n");
        assertEquals("ORCL", info.getName());
        assertEquals("Oracle Database 19c Release 19.0.0.0.0 - Production", info.getVersion());
        assertEquals(2048L, info.getSize());
        assertEquals("+02:00", info.getTimezone());
        assertFalse(OracleRmanUtils.isNoArchiveLogMode(info.getLogMode()));
        assertTrue(OracleRmanUtils.isNoArchiveLogMode("NOARCHIVELOG"));
    }

    /**
     * Only two savepoints may come back. Set 9, tagged MANUAL_TAG, is dropped, as is the EXPIRED
     * set 10, while set 11 is kept with its lower-case tag nbr_job2. Sets 7 and 8 follow each
     * other with one tag and merge.
     */
    @Test
    void savepointsAreTheAvailableProductBackupSetsWithConsecutiveSetsOfOneTagMerged() {
        String output = "List of Backup Sets" + NL + "===================" + NL + NL
                + backupSet("7", "Incr 0", "1.5G", "AVAILABLE", "NBR_JOB1",
                        "  1    0  Incr 12345      2024-01-02 10:00:00              NO     /u01/system01.dbf",
                        "  2    0  Incr 12350      2024-01-02 10:00:05              NO     /u01/sysaux01.dbf")
                + backupSet("8", "Incr 0", "512M", "AVAILABLE", "NBR_JOB1",
                        "  3    0  Incr 12400      2024-01-02 10:01:00              NO     /u01/users01.dbf")
                + backupSet("9", "Full  ", "100K", "AVAILABLE", "MANUAL_TAG",
                        "  1       Full 13000      2024-01-02 11:00:00              NO     /u01/system01.dbf")
                + backupSet("10", "Incr 1", "2.0M", "EXPIRED", "NBR_JOB2",
                        "  1    1  Incr 14000      2024-01-02 12:00:00              NO     /u01/system01.dbf")
                + backupSet("11", "Incr 1", "2.0M", "AVAILABLE", "nbr_job2",
                        "  1    1  Incr 15000      2024-01-02 13:00:00              NO     /u01/system01.dbf");

        List<OracleRmanBackupInfo> savepoints = OracleRmanUtils.extractSavepointList(output, "+0000");

        assertEquals(2, savepoints.size());
        // The merged savepoint keeps set 7's key and piece and only set 7's size, in kilobytes:
        // 1.5G is 1.5 × 1024 × 1024 = 1572864, so set 8's 512M is not added.
        OracleRmanBackupInfo first = savepoints.get(0);
        assertEquals("NBR_JOB1", first.getName());
        assertEquals("7", first.getKey());
        assertEquals(OracleRmanDatabaseSavepoint.BACKUP_TYPE.INCREMENTAL_DIFFERENTIAL, first.getBackupType());
        assertEquals(OracleRmanDatabaseSavepoint.DEVICE_TYPE.DISK, first.getDeviceType());
        assertEquals(0, first.getLevel());
        assertEquals(1572864L, first.getSize());
        assertFalse(first.getCompressed());
        assertEquals("/u01/backup/7.bkp", first.getBackupPiece());
        // SCN and time come from set 8's users01 row (12400 at 10:01:00), the latest checkpoint of
        // the group, not from set 7's rows.
        assertEquals(12400L, first.getScn());
        assertEquals(new DateTime(2024, 1, 2, 10, 1, 0, DateTimeZone.UTC).getMillis(), first.getScnTime().getMillis());

        // Set 11 alone: "Incr 1" gives level 1, and 2.0M gives 2 × 1024 = 2048 kilobytes.
        OracleRmanBackupInfo second = savepoints.get(1);
        assertEquals("nbr_job2", second.getName());
        assertEquals(1, second.getLevel());
        assertEquals(2048L, second.getSize());
        assertEquals(15000L, second.getScn());
    }

    /**
     * An empty LV column with type Full must give FULL and a null level; a size in K passes
     * through unscaled, so 100K reads as 100.
     */
    @Test
    void aFullBackupSetHasNoLevelAndItsSizeAndScnAreStillRead() {
        String output = backupSet("12", "Full  ", "100K", "AVAILABLE", "NBR_FULL",
                "  1       Full 13000      2024-01-02 11:00:00              NO     /u01/system01.dbf");

        OracleRmanBackupInfo savepoint = OracleRmanUtils.extractSavepointList(output, "+0000").get(0);

        assertEquals(OracleRmanDatabaseSavepoint.BACKUP_TYPE.FULL, savepoint.getBackupType());
        assertNull(savepoint.getLevel());
        assertEquals(100L, savepoint.getSize());
        assertEquals(13000L, savepoint.getScn());
    }

    /**
     * Two control file backups with one tag stay separate entries, each keyed by its BP Key (21,
     * not BS Key 20). Each takes its SCN from its own block's "Control File Included" line, so the
     * second gets 22360, not 12360. 10.2M is 10.2 × 1024 = 10444.8 kilobytes, kept as 10444;
     * Compressed: YES reads true.
     */
    @Test
    void eachControlFileBackupTakesTheScnOfItsOwnControlFileLine() {
        String output = lines(
                "BS Key  Type LV Size       Device Type Elapsed Time Completion Time",
                "------- ---- -- ---------- ----------- ------------ ---------------",
                "20      Full    10.2M      DISK        00:00:01     2024-01-02 10:00:20",
                "        BP Key: 21   Status: AVAILABLE  Compressed: YES  Tag: NBR_JOB1",
                "        Piece Name: /u01/backup/ctl1.bkp",
                "  Control File Included: Ckp SCN: 12360        Ckp time: 2024-01-02 10:00:15",
                "",
                "BS Key  Type LV Size       Device Type Elapsed Time Completion Time",
                "------- ---- -- ---------- ----------- ------------ ---------------",
                "30      Full    10.3M      DISK        00:00:01     2024-01-03 10:00:20",
                "        BP Key: 31   Status: AVAILABLE  Compressed: NO  Tag: NBR_JOB1",
                "        Piece Name: /u01/backup/ctl2.bkp",
                "  Control File Included: Ckp SCN: 22360        Ckp time: 2024-01-03 10:00:15");

        List<OracleRmanBackupInfo> controlFiles = OracleRmanUtils.extractBackupControlFile(output, "+0000");

        assertEquals(2, controlFiles.size());
        assertEquals("21", controlFiles.get(0).getKey());
        assertTrue(controlFiles.get(0).getCompressed());
        assertEquals(10444L, controlFiles.get(0).getSize());
        assertEquals("/u01/backup/ctl1.bkp", controlFiles.get(0).getBackupPiece());
        assertEquals(12360L, controlFiles.get(0).getScn());
        assertEquals("/u01/backup/ctl2.bkp", controlFiles.get(1).getBackupPiece());
        assertEquals(22360L, controlFiles.get(1).getScn());
    }

    /**
     * Only rows 1 and 2 survive: the header, the dashes, file 0, the row with a fifth word and "4
     * rows selected." are rejected. A DATAFILE_SCN of n/a reads as 0 instead of rejecting the row.
     */
    @Test
    void controlFileRowsNeedFourColumnsAndAPositiveFileNumber() {
        List<OracleRmanControlFileInfo> rows = OracleRmanUtils.extractControlFileInfo(lines(
                "FILE STATUS  CONTROLFILE_SCN DATAFILE_SCN",
                "---- ------- --------------- ------------",
                "1    ONLINE  12360           12360",
                "2    ONLINE  12360           n/a",
                "0    ONLINE  12360           12360",
                "3    ONLINE  12360           12360  extra",
                "4 rows selected."));

        assertEquals(2, rows.size());
        assertEquals(1L, rows.get(0).getFile());
        assertEquals("ONLINE", rows.get(0).getStatus());
        assertEquals(12360L, rows.get(0).getControlFileScn());
        assertEquals(2L, rows.get(1).getFile());
        assertEquals(0L, rows.get(1).getDataFileScn());
    }

    /**
     * An unknown status word such as STRANGE maps to UNKNOWN instead of dropping the row, so all
     * three incarnations return.
     */
    @Test
    void incarnationsAreReadFromTheRowsUnderTheHeader() {
        List<OracleRmanDatabaseIncarnation> incarnations = OracleRmanUtils.extractIncarnation(lines(
                "List of Database Incarnations",
                "DB Key  Inc Key DB Name  DB ID            STATUS  Reset SCN  Reset Time",
                "------- ------- -------- ---------------- --- ---------- ----------",
                "1       1       ORCL     1234567890       PARENT  1          2023-01-01 00:00:00",
                "2       2       ORCL     1234567890       CURRENT 1920977    2023-06-01 12:00:00",
                "3       3       ORCL     1234567890       STRANGE 1920999    2023-06-02 12:00:00"), "+0000");

        assertEquals(3, incarnations.size());
        assertEquals(OracleRmanDatabaseIncarnation.STATUS.PARENT, incarnations.get(0).getStatus());
        assertEquals(2L, incarnations.get(1).getIncKey());
        assertEquals(1920977L, incarnations.get(1).getResetScn());
        assertEquals(OracleRmanDatabaseIncarnation.STATUS.CURRENT, incarnations.get(1).getStatus());
        assertEquals(new DateTime(2023, 6, 1, 12, 0, 0, DateTimeZone.UTC).getMillis(), incarnations.get(1).getResetTime().getMillis());
        assertEquals(OracleRmanDatabaseIncarnation.STATUS.UNKNOWN, incarnations.get(2).getStatus());
    }

    /**
     * Success needs the given tag, an AVAILABLE status and a "Finished backup" line together. The
     * same output fails for another tag, tag and status without the finish line fail, and a null
     * output fails rather than throwing.
     */
    @Test
    void aBackupFailsUnlessItFinishedAvailableWithItsOwnTag() {
        String finished = lines("Starting backup at 02-JAN-24", "Tag: NBR_JOB1_7", "Status: AVAILABLE", "Finished backup at 02-JAN-24");

        assertTrue(OracleRmanUtils.analyzeBackupResponse(ExecuteCommandResponse.success(finished), "NBR_JOB1_7").isSuccess());
        assertTrue(OracleRmanUtils.analyzeBackupResponse(ExecuteCommandResponse.success(finished), "NBR_JOB1_8").isFailed());
        assertTrue(OracleRmanUtils.analyzeBackupResponse(
                ExecuteCommandResponse.success(lines("Tag: NBR_JOB1_7", "Status: AVAILABLE")), "NBR_JOB1_7").isFailed());
        assertTrue(OracleRmanUtils.analyzeBackupResponse(ExecuteCommandResponse.success(null), "NBR_JOB1_7").isFailed());
    }

    /**
     * Below the RMAN-00569 stack banner only the ORA- lines are joined with spaces: RMAN-03009 and
     * the OS line are left out, and the ORA-00000 before the banner is ignored. Without a banner,
     * lines with RMAN-, ORA- or OSD- codes are joined and a line without a code is skipped. Text
     * with no code at all yields the empty string.
     */
    @Test
    void theErrorReasonListsTheErrorsAfterTheRmanErrorStack() {
        String output = lines(
                "RMAN-03002: failure of backup command at 01/02/2024 10:00:00 ORA-00000 before the stack",
                "RMAN-00571: ===========================================================",
                "RMAN-00569: =============== ERROR MESSAGE STACK FOLLOWS ===============",
                "RMAN-00571: ===========================================================",
                "RMAN-03009: failure of backup command on ORA_DISK_1 channel",
                "ORA-19504: failed to create file \"/u01/x\".",
                "ORA-27040: file create error, unable to create file",
                "Linux-x86_64 Error: 13: Permission denied");

        assertEquals("ORA-19504: failed to create file \"/u01/x\". ORA-27040: file create error, unable to create file",
                OracleRmanUtils.getErrorReason(output));
        assertEquals("RMAN-06003: ORACLE error from target database. RMAN-06097: text of failing SQL statement",
                OracleRmanUtils.getErrorReason(lines(
                        "RMAN-06003: ORACLE error from target database.",
                        "RMAN-06097: text of failing SQL statement")));
        assertEquals("ORA-19502: write error on file. OSD-04008: WriteFile() failure, unable to write to file",
                OracleRmanUtils.getErrorReason(lines(
                        "ORA-19502: write error on file.",
                        "OSD-04008: WriteFile() failure, unable to write to file")));
        assertEquals("OSD-04008: WriteFile() failure, unable to write to file",
                OracleRmanUtils.getErrorReason(lines("channel failed", "OSD-04008: WriteFile() failure, unable to write to file")));
        assertEquals("", OracleRmanUtils.getErrorReason("Finished backup at 02-JAN-24"));
        assertTrue(OracleRmanUtils.isBackupArchiveLogFailedReason("ORA-16038: log 1 sequence# 42 cannot be archived"));
    }

    /**
     * Matching is by Oracle code and ignores case, as the lower-case ora-01031 shows; another code
     * does not match, so ORA-01031 is no invalid credential.
     */
    @Test
    void loginAndPrivilegeFailuresAreRecognizedByTheirOracleCodes() {
        assertTrue(OracleRmanUtils.isInvalidCredential("ORA-01017: invalid username/password; logon denied"));
        assertTrue(OracleRmanUtils.isInsufficientPrivileges("ora-01031: insufficient privileges"));
        assertTrue(OracleRmanUtils.isCouldResolveServiceName("ORA-12154: TNS:could not resolve the connect identifier"));
        assertFalse(OracleRmanUtils.isInvalidCredential("ORA-01031: insufficient privileges"));
    }

    /**
     * The release is read after "Release": 11.1 is below the minimum, 11.2 and 19 are in range,
     * 23.4 is above. Text with no release number fails both checks, so a caller using either one
     * rejects it.
     */
    @Test
    void theDatabaseReleaseMustLieBetween112And232() {
        assertFalse(OracleRmanUtils.isDatabaseBelowMinimumSupportedVersion("Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production"));
        assertFalse(OracleRmanUtils.isAboveMaximumSupportedDatabaseVersion("Oracle Database 19c Enterprise Edition Release 19.0.0.0.0 - Production"));
        assertTrue(OracleRmanUtils.isDatabaseBelowMinimumSupportedVersion("Oracle Database 11g Release 11.1.0.7.0 - 64bit Production"));
        assertFalse(OracleRmanUtils.isDatabaseBelowMinimumSupportedVersion("Oracle Database 11g Release 11.2.0.4.0 - 64bit Production"));
        assertTrue(OracleRmanUtils.isAboveMaximumSupportedDatabaseVersion("Oracle Database 23ai Release 23.4.0.24.05 - Production"));
        assertTrue(OracleRmanUtils.isDatabaseBelowMinimumSupportedVersion("Oracle Database 19c"));
        assertTrue(OracleRmanUtils.isAboveMaximumSupportedDatabaseVersion("Oracle Database 19c"));
    }

    /**
     * Windows Server and Red Hat are accepted by name, desktop Windows 10 and Ubuntu are not. The
     * version cases pin the bounds: rhel 7.3 is below while 7.4.2 is not, and 9.5 is above while
     * 9.4.9 is not. SUSE 15.5 is above, Windows Server 2008 R2 at 6.1 is below, and Windows 10.1
     * is above while 10.0.20348 is within.
     */
    @Test
    void onlyWindowsServerAndListedLinuxDistributionsWithinTheirRangesAreSupported() {
        assertTrue(OracleRmanUtils.isSupportedOs("Windows Server 2019 Standard"));
        assertFalse(OracleRmanUtils.isSupportedOs("Windows 10 Pro"));
        assertTrue(OracleRmanUtils.isSupportedOs("Red Hat Enterprise Linux"));
        assertFalse(OracleRmanUtils.isSupportedOs("Ubuntu"));

        assertTrue(OracleRmanUtils.isBelowMinimumSupportedOsVersion("rhel", "7.3"));
        assertFalse(OracleRmanUtils.isBelowMinimumSupportedOsVersion("rhel", "7.4.2"));
        assertTrue(OracleRmanUtils.isAboveMaximumSupportedOsVersion("rhel", "9.5"));
        assertFalse(OracleRmanUtils.isAboveMaximumSupportedOsVersion("rhel", "9.4.9"));
        assertTrue(OracleRmanUtils.isAboveMaximumSupportedOsVersion("SUSE Linux Enterprise Server", "15.5"));
        assertTrue(OracleRmanUtils.isBelowMinimumSupportedOsVersion("Windows Server 2008 R2", "6.1.7601"));
        assertTrue(OracleRmanUtils.isAboveMaximumSupportedOsVersion("Windows Server 2025", "10.1"));
        assertFalse(OracleRmanUtils.isAboveMaximumSupportedOsVersion("Windows Server 2022", "10.0.20348"));
    }
}
