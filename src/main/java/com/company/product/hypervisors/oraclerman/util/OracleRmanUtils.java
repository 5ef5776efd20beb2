/*
 * Parses the text output of RMAN and SQL scripts into database state, database info, backup lists,
 * control-file rows and incarnations, and checks command results, error messages and database and
 * OS versions against supported ranges. Every method is static and keeps no state between calls;
 * they share only the constant markers and tables declared at the top. The backup parsers walk the
 * output one block at a time: a public extractor cuts the text at each backup header and passes
 * the rest to a per-block parser, which fills an OracleRmanBackupInfo through
 * collectBackupInfoLine1, collectBackupInfoLine2 and the small value mappers near the end. The
 * error helpers gather lines that start with an ORA- or RMAN- prefix and append any special OS
 * error lines. Timestamps are parsed by getDateTime, which appends the caller's timezone text to
 * the date and time.
 */
package com.company.product.hypervisors.oraclerman.util;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.rman.call.ExecuteCommandResponse;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanBackupInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanControlFileInfo;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseIncarnation;
import com.company.product.hypervisors.oraclerman.rman.dto.OracleRmanDatabaseInfo;
import com.company.product.services.settings.VersionComparator;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import static com.company.product.utils.CollectionUtils.arl;
import static org.apache.commons.lang3.StringUtils.containsIgnoreCase;
import static org.apache.commons.lang3.StringUtils.countMatches;
import static org.apache.commons.lang3.StringUtils.firstNonEmpty;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNumeric;
import static org.apache.commons.lang3.StringUtils.joinWith;
import static org.apache.commons.lang3.StringUtils.removeEnd;
import static org.apache.commons.lang3.StringUtils.replaceChars;
import static org.apache.commons.lang3.StringUtils.replaceOnce;
import static org.apache.commons.lang3.StringUtils.splitByWholeSeparator;
import static org.apache.commons.lang3.StringUtils.startsWithIgnoreCase;
import static org.apache.commons.lang3.StringUtils.substringAfter;

/**
 * Has no instance state, so calls need no setup and may be made in any order.
 */
public class OracleRmanUtils {


    /**
     * Maps each recognized failure to the list of error-code strings that mark it in script
     * output; isContainErrorCodes reports a match if any entry of the list occurs, ignoring case.
     */
    private enum ERROR_CODE {

        INVALID_CREDENTIAL(arl("ORA-01017")),
        INSUFFICIENT_PRIVILEGES(arl("ORA-01031")),
        COULD_NOT_RESOLVE_SERVICE_NAME(arl("ORA-12154"));

        private List<String> errorCode;

        ERROR_CODE(List<String> errorCode) {
            this.errorCode = errorCode;
        }

        public List<String> getErrorCode() {
            return errorCode;
        }

        /**
         * Replaces the list on the shared enum constant, so the new codes are seen by every later
         * call in the JVM.
         */
        public ERROR_CODE setErrorCode(List<String> errorCode) {
            this.errorCode = errorCode;
            return this;
        }

    }

    /**
     * Shared instances returned by getDatabaseGroup; only the id is set, 1 for the Linux group and
     * 2 for the Windows group.
     */
    private static final OracleRmanDatabaseGroup LINUX_GROUP = new OracleRmanDatabaseGroup().setId(1L);
    private static final OracleRmanDatabaseGroup WINDOWS_GROUP = new OracleRmanDatabaseGroup().setId(2L);

    private static final String KEY_VALUE_DELIMITER = "=";
    private static final String ARCHIVE_LOG_MODE = "ARCHIVELOG";

    private static final String BACKUP_TAG_PREFIX = "NBR_";
    private static final String DB_KEY = "DB Key";
    private static final String ERROR_ORA_PREFIX = "ORA-";
    private static final String ERROR_RMAN_PREFIX = "RMAN-";
    private static final String ERROR_RMAN_SPLITTER = "RMAN-00571";
    /**
     * Markers of OS-level error lines; getSpecialErrorReason looks for each one from the start of
     * the output and appends what it finds to the ORA/RMAN reason.
     */
    private static final List<String> ERROR_SPECIAL_PREFIX = arl("OSD-04008", "O/S-Error");
    private static final List<String> ERROR_CODES_ARCHIVELOG = arl("ORA-16038");
    /**
     * Every phrase in this list must appear, ignoring case, for isBackupSuccess to accept the
     * output; the list is filled in the static block below.
     */
    private static final List<String> KEY_BACKUP_SUCCESSES;
    /**
     * LINE_SEPARATOR is the separator of the JVM running this code and is used only to find where
     * an error line ends; LINE_BREAK is a regex that matches both \n and \r\n and is used to split
     * output into lines.
     */
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final String LINE_BREAK = "\\r?\\n";
    /**
     * Start of the column header that opens each backup-set block; both block extractors cut the
     * output at every occurrence of it.
     */
    private static final String BACKUP_INFO_PREFIX = "BS Key  Type LV Size";
    private static final String ORACLE_DATABASE_RELEASE_VERSION_PREFIX = "Release";
    private static final String ORACLE_DATABASE_RELEASE_VERSION_POSFIX = "- ";
    /**
     * Bounds for the database release number, compared by VersionComparator with a part count of
     * 2.
     */
    private static final String ORACLE_MIN_SUPPORTED_VERSION_PREFIX = "11.2";
    private static final String ORACLE_MAX_SUPPORTED_VERSION_PREFIX = "23.2";

    /**
     * Maps a lower-case OS name to its {minimum, maximum} version pair: the OS checks use the
     * first element as the lower bound and the last as the upper bound. A lookup tries the exact
     * lower-cased name first and then any key contained in the name; when a name contains several
     * keys, the first one in the map's iteration order is used.
     */
    private static final Map<String, String[]> LINUX_OS_SUPPORTED = CollectionUtils.map(
            "rhel", new String[]{"7.4", "9.4"},
            "redhat", new String[]{"7.4", "9.4"},
            "red hat", new String[]{"7.4", "9.4"},
            "ol", new String[]{"7.0", "9.4"},
            "centos", new String[]{"7.0", "7.9"},
            "centos stream", new String[]{"8.0", "9.0"},
            "sles", new String[]{"12.0", "15.4"},
            "suse", new String[]{"12.0", "15.4"}
    );

    static {
        KEY_BACKUP_SUCCESSES = new ArrayList<>();
        KEY_BACKUP_SUCCESSES.add("Finished backup at");
        KEY_BACKUP_SUCCESSES.add("Status: AVAILABLE");
    }


    public static final String AGENT_FOLDER = "/opt/examplevendor/transporter";


    /**
     * Any type other than LINUX, including a null type, gets WINDOWS_GROUP.
     */
    public static OracleRmanDatabaseGroup getDatabaseGroup(OracleRmanDiscoveryItem di) {
        return OracleRmanDiscoveryItem.TYPE.LINUX == di.getType()
                ? LINUX_GROUP
                : WINDOWS_GROUP;
    }

    /**
     * Joins the two parts with an underscore, e.g. host "db01" and SID "ORCL" give "db01_ORCL".
     */
    public static String createDatabaseUuid(String host, String databaseSid) {
        return host + "_" + databaseSid;
    }


    /**
     * Only the text after "connected to target database" is read; if that phrase is absent,
     * substringAfter returns an empty string and the state stays UNKNOWN. The checks run from
     * least to most available, so "not started" wins over the later phrases. "DBID=" with none of
     * the "not" phrases means OPENED.
     */
    public static OracleRmanDatabase.STATE extractDatabaseState(String scriptOutput) {
        OracleRmanDatabase.STATE state = OracleRmanDatabase.STATE.UNKNOWN;
        if (scriptOutput == null || scriptOutput.isEmpty()) {
            return state;
        }
        String stateLine = substringAfter(scriptOutput, "connected to target database");

        if (containsIgnoreCase(stateLine, "not started")) {
            state = OracleRmanDatabase.STATE.CLOSED;
        } else if (containsIgnoreCase(stateLine, "not mounted")) {
            state = OracleRmanDatabase.STATE.STARTED;
        } else if (containsIgnoreCase(stateLine, "not open")) {
            state = OracleRmanDatabase.STATE.MOUNTED;
        } else if (containsIgnoreCase(stateLine, "DBID=")) {
            state = OracleRmanDatabase.STATE.OPENED;
        }
        return state;
    }

    /**
     * Reads KEY=VALUE lines, e.g. "DB_SIZE = 2048" sets the size to 2048. Lines without '=' and
     * unknown keys are ignored, a repeated key keeps its last value, and a missing key leaves ""
     * or 0. Null or empty output returns a new info object on which no setter has been called. A
     * DB_SIZE value that is not numeric throws NumberFormatException out of this method.
     */
    public static OracleRmanDatabaseInfo extractDatabaseInfo(String scriptOutput) {
        String name = "";
        String version = "";
        long size = 0L;
        String logMode = "";
        String timezone = "";

        OracleRmanDatabaseInfo databaseInfo = new OracleRmanDatabaseInfo();
        if (scriptOutput == null || scriptOutput.isEmpty()) {
            return databaseInfo;
        }

        String[] lines = scriptOutput.split(LINE_BREAK);
        for (String line : lines) {
            if (isValidKeyValue(line)) {
                String key = extractKey(line);
                String value = extractValue(line);
                switch (key) {
                    case "DB_SIZE":
                        size = Long.parseLong(value);
                        break;
                    case "DB_NAME":
                        name = value;
                        break;
                    case "DB_VERSION":
                        version = value;
                        break;
                    case "DB_LOG_MODE":
                        logMode = value;
                        break;
                    case "TZ":
                        timezone = value;
                        break;
                    default:
                        break;
                }
            }
        }

        databaseInfo
                .setName(name)
                .setVersion(version)
                .setSize(size)
                .setLogMode(logMode)
                .setTimezone(timezone);

        return databaseInfo;
    }

    /**
     * Returns only blocks that pass isSupportedSavepoint. Consecutive blocks with the same tag are
     * merged into the first one, which keeps the higher SCN and its time: two NBR_X blocks with
     * SCN 100 and then 150 give one entry with SCN 150. A tag that appears again after a different
     * tag starts a new entry.
     */
    public static List<OracleRmanBackupInfo> extractSavepointList(String scriptOutput, String timezone) {
        List<OracleRmanBackupInfo> savepoints = new ArrayList<>();

        OracleRmanBackupInfo previousSavepoint = null;
        String beginBackupKey = BACKUP_INFO_PREFIX;

        while (scriptOutput.contains(beginBackupKey)) {
            // Moves to the next header; extractSavepointInfo then reads from here to the end of
            // the output, not just to the next header.
            scriptOutput = scriptOutput.substring(scriptOutput.indexOf(beginBackupKey));

            OracleRmanBackupInfo savepoint = extractSavepointInfo(scriptOutput, timezone);

            if (isSupportedSavepoint(savepoint)) {
                if (previousSavepoint == null || !previousSavepoint.getName().equals(savepoint.getName())) {
                    savepoints.add(savepoint);
                    previousSavepoint = savepoint;
                } else if (previousSavepoint.getScn() < savepoint.getScn()) {
                    previousSavepoint.setScn(savepoint.getScn()).setScnTime(savepoint.getScnTime());
                }
            }
            // Drops the header's own characters, so the next contains/indexOf finds the following
            // block rather than this one again.
            scriptOutput = scriptOutput.substring(beginBackupKey.length());
        }

        return savepoints;
    }

    /**
     * Parses one block. The first line after the header goes to collectBackupInfoLine1 and the
     * second to collectBackupInfoLine2. Rows under the datafile header "File LV Type Ckp SCN"
     * supply SCNs, and the highest is kept. Lines containing "----" are skipped everywhere, and a
     * "Piece Name" line sets the backup piece, with a later one overwriting an earlier one.
     */
    private static OracleRmanBackupInfo extractSavepointInfo(String scriptOutput, String timezone) {
        OracleRmanBackupInfo savepointInfo = new OracleRmanBackupInfo();

        String[] lines = scriptOutput.split(LINE_BREAK);

        boolean beginData = false;
        boolean beginBackupFileInfo = false;
        int lineDataIndex = 0;
        for (String line : lines) {
            if (line.contains(BACKUP_INFO_PREFIX)) {
                beginData = true;
                continue;
            } else if (line.contains("File LV Type Ckp SCN")) {
                beginBackupFileInfo = true;
                continue;
            } else if (line.contains("----")) {
                continue;
            }

            if (line.contains("Piece Name")) {
                String backupPiece = substringAfter(line, "Piece Name: ");
                savepointInfo.setBackupPiece(backupPiece);
            }

            // Before the datafile header, only the first two lines after the header are parsed;
            // later lines only advance the counter.
            if (beginData && !beginBackupFileInfo) {
                switch (lineDataIndex) {
                    case 0:
                        collectBackupInfoLine1(savepointInfo, line);
                        break;
                    case 1:
                        collectBackupInfoLine2(savepointInfo, line);
                        break;
                    default:
                        break;
                }
                lineDataIndex++;
            }
            if (beginBackupFileInfo) {
                // Splitting on " " treats runs of spaces as one separator, so a blank line gives
                // an empty array. A blank line, or a first token that is not numeric, ends the
                // block; this stops parsing before the next block's lines.
                String[] data = splitByWholeSeparator(line, " ");
                if (data.length == 0 || !isNumeric(data[0])) {
                    break;
                }
                // Cuts the row after the type token, so the next three tokens are the checkpoint
                // SCN, date and time; e.g. "1 0 Incr 4711 d t ..." gives SCN 4711.
                if (line.contains("Incr")) {
                    line = substringAfter(line, "Incr");
                } else if (line.contains("Full")) {
                    line = substringAfter(line, "Full");
                }
                String[] arrData = splitByWholeSeparator(line, " ");
                Long scn = Long.parseLong(firstNonEmpty(arrData[0], ""));
                // The date and time are joined with one space so that getDateTime can parse them
                // as "Y-M-d H:m:s".
                String scnTime = firstNonEmpty(arrData[1], "") + " " + firstNonEmpty(arrData[2], "");
                // A block can list several datafiles; the savepoint takes the highest checkpoint
                // SCN among them, together with that row's time.
                if (savepointInfo.getScn() == null || scn > savepointInfo.getScn()) {
                    savepointInfo
                            .setScn(scn)
                            .setScnTime(getDateTime(scnTime, timezone));
                }
            }
        }
        return savepointInfo;
    }

    /**
     * Uses the same block walk as extractSavepointList, but keeps every block, with no tag filter
     * and no merging: one entry per header occurrence.
     */
    public static List<OracleRmanBackupInfo> extractBackupControlFile(String scriptOutput, String timezone) {
        List<OracleRmanBackupInfo> backupControlFileInfos = new ArrayList<>();

        String beginBackupKey = BACKUP_INFO_PREFIX;

        while (scriptOutput.contains(beginBackupKey)) {
            scriptOutput = scriptOutput.substring(scriptOutput.indexOf(beginBackupKey));
            OracleRmanBackupInfo backupInfo = extractControlFileBackupInfo(scriptOutput, timezone);
            backupControlFileInfos.add(backupInfo);
            scriptOutput = scriptOutput.substring(beginBackupKey.length());
        }

        return backupControlFileInfos;
    }

    /**
     * Unlike extractSavepointInfo, this parser takes its SCN and time from the "Control File
     * Included" line and stops at the first such line. The two lines after the header fill the
     * remaining fields through collectBackupInfoLine1 and collectBackupInfoLine2, and "----" lines
     * are skipped before any other check.
     */
    private static OracleRmanBackupInfo extractControlFileBackupInfo(String scriptOutput, String timezone) {
        OracleRmanBackupInfo backupInfo = new OracleRmanBackupInfo();

        String[] lines = scriptOutput.split(LINE_BREAK);

        boolean beginData = false;
        int lineDataIndex = 0;
        for (String line : lines) {
            if (line.contains("----")) {
                continue;
            }

            if (line.contains(BACKUP_INFO_PREFIX)) {
                beginData = true;
            } else {

                if (line.contains("Piece Name")) {
                    String backupPiece = substringAfter(line, "Piece Name: ");
                    backupInfo.setBackupPiece(backupPiece);
                }

                if (line.contains("Control File Included")) {
                    // The SCN is the text between "Ckp SCN: " and the next space; if that label is
                    // missing, substringBetween returns null and Long.parseLong throws
                    // NumberFormatException.
                    Long scn = Long.parseLong(StringUtils.substringBetween(line, "Ckp SCN: ", " "));
                    String scnTime = substringAfter(line, "Ckp time: ").trim();

                    backupInfo
                            .setScn(scn)
                            .setScnTime(getDateTime(scnTime, timezone));
                    break;
                }

                if (beginData) {
                    switch (lineDataIndex) {
                        case 0:
                            collectBackupInfoLine1(backupInfo, line);
                            break;
                        case 1:
                            collectBackupInfoLine2(backupInfo, line);
                            break;
                        default:
                            break;
                    }
                    lineDataIndex++;
                }
            }
        }
        return backupInfo;
    }

    /**
     * Splits the first data row on runs of spaces into key, type, then level only for Incr rows,
     * then size and device type. E.g. "12 Incr 0 1.5G DISK" gives level 0 and size 1572864, and
     * "13 Full 800M DISK" gives no level and size 819200. A row with fewer tokens throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void collectBackupInfoLine1(OracleRmanBackupInfo backupInfo, String data) {
        String[] arrData = splitByWholeSeparator(data, " ");
        String key = firstNonEmpty(arrData[0], "");
        String type = firstNonEmpty(arrData[1], "");
        String level, size, deviceType;
        if (type.contains("Incr")) {
            level = firstNonEmpty(arrData[2], "");
            size = firstNonEmpty(arrData[3], "");
            deviceType = firstNonEmpty(arrData[4], "");
        } else {
            level = "";
            size = firstNonEmpty(arrData[2], "");
            deviceType = firstNonEmpty(arrData[3], "");
        }
        // The key set here is replaced by the BP key when collectBackupInfoLine2 runs on the next
        // line.
        backupInfo
                .setKey(key)
                .setBackupType(getBackupType(type))
                .setDeviceType(getBackupDeviceType(deviceType))
                .setLevel(getBackupLevel(level))
                .setSize(getBackupSize(size));
    }

    /**
     * Reads labelled fields: the text between "BP Key: ", "Status: " or "Compressed: " and the
     * next space, and everything after "Tag: " as the name. If "Status: " or "Compressed: " is
     * missing, the null reaches getBackupStatus or isBackupCompressed and throws
     * NullPointerException. A missing tag gives an empty name, which isSupportedSavepoint rejects.
     */
    private static void collectBackupInfoLine2(OracleRmanBackupInfo backupInfo, String data) {
        String backupKey = StringUtils.substringBetween(data, "BP Key: ", " ");
        String status = StringUtils.substringBetween(data, "Status: ", " ");
        String compressed = StringUtils.substringBetween(data, "Compressed: ", " ");
        String tag = substringAfter(data, "Tag: ");
        backupInfo.setStatus(getBackupStatus(status))
                .setCompressed(isBackupCompressed(compressed))
                .setName(tag)
                .setKey(backupKey);
    }


    /**
     * Every line after the first "----" line is a data row. Tabs are deleted, not turned into
     * spaces, and only rows with exactly four tokens are kept: file, status, control-file SCN and
     * datafile SCN. The numbers go through the lenient parseLong, so a bad field becomes 0 and a
     * row with file number 0 is dropped; e.g. "3 ONLINE 100 95" gives file 3 with SCNs 100 and 95.
     */
    public static List<OracleRmanControlFileInfo> extractControlFileInfo(String scriptOutput) {
        List<OracleRmanControlFileInfo> controlFileInfos = new ArrayList<>();

        String[] lines = scriptOutput.split(LINE_BREAK);

        boolean beginData = false;
        for (String line : lines) {
            if (line.contains("----")) {
                beginData = true;
            } else if (beginData) {
                line = replaceChars(line, "\t", "");
                String[] arrData = splitByWholeSeparator(line, " ");
                if (arrData == null || arrData.length != 4) {
                    continue;
                }

                Long file = parseLong(firstNonEmpty(arrData[0], ""));
                String status = firstNonEmpty(arrData[1], "");
                Long controlFileScn = parseLong(firstNonEmpty(arrData[2], ""));
                Long dataFileScn = parseLong(firstNonEmpty(arrData[3], ""));

                if (file == null || file <= 0) {
                    continue;
                }

                OracleRmanControlFileInfo controlFileInfo = new OracleRmanControlFileInfo();
                controlFileInfo
                        .setFile(file)
                        .setStatus(status)
                        .setControlFileScn(controlFileScn)
                        .setDataFileScn(dataFileScn);

                controlFileInfos.add(controlFileInfo);
            }
        }
        return controlFileInfos;
    }

    /**
     * Data rows begin after a line that starts with "DB Key"; lines starting with "----" are
     * skipped and rows with fewer than eight tokens are ignored. Token 1 is the incarnation key, 4
     * the status, 5 the reset SCN, and 6 and 7 the reset date and time. A non-numeric token 1 or 5
     * throws NumberFormatException.
     */
    public static List<OracleRmanDatabaseIncarnation> extractIncarnation(String scriptOutput, String timezone) {

        List<OracleRmanDatabaseIncarnation> incarnations = new ArrayList<>();

        String[] lines = scriptOutput.split(LINE_BREAK);

        boolean beginData = false;
        for (String line : lines) {
            if (line.startsWith(DB_KEY)) {
                beginData = true;
            } else if (line.startsWith("----")) {
                continue;
            } else if (beginData) {
                String[] arrData = splitByWholeSeparator(line, " ");
                if (arrData == null || arrData.length < 8) {
                    continue;
                }

                Long incKey = Long.parseLong(arrData[1]);
                Long resetScn = Long.parseLong(arrData[5]);
                OracleRmanDatabaseIncarnation.STATUS status = getIncarnationStatus(arrData[4]);
                String resetScnTime = firstNonEmpty(arrData[6], "") + " " + firstNonEmpty(arrData[7], "");

                DateTime resetTime = getDateTime(resetScnTime, timezone);
                OracleRmanDatabaseIncarnation incarnation = new OracleRmanDatabaseIncarnation()
                        .setIncKey(incKey)
                        .setResetScn(resetScn)
                        .setResetTime(resetTime)
                        .setStatus(status);

                incarnations.add(incarnation);
            }
        }
        return incarnations;
    }


    /**
     * Can only mark the response failed, in place; it never sets it back to success. It returns
     * the same object it was given.
     */
    public static ExecuteCommandResponse analyzeBackupResponse(ExecuteCommandResponse commandResponse,
                                                               String backupTag) {
        if (isBackupSuccess(commandResponse.getOutput(), backupTag) == false) {
            commandResponse.setFailed();
        }
        return commandResponse;
    }

    /**
     * Requires both success phrases and the text "Tag: " followed by the tag, all ignoring case.
     * The tag is matched as a substring, so the check passes if the output contains "Tag: " plus
     * the tag anywhere. Null output means failure.
     */
    private static boolean isBackupSuccess(String output, String backupTag) {
        if (output == null) {
            return false;
        }
        for (String checkKey : KEY_BACKUP_SUCCESSES) {
            if (StringUtils.containsIgnoreCase(output, checkKey) == false) {
                return false;
            }
        }
        return StringUtils.containsIgnoreCase(output, "Tag: " + backupTag);
    }


    /**
     * True for any value other than ARCHIVELOG, ignoring case, including an empty string; a null
     * mode throws NullPointerException.
     */
    public static boolean isNoArchiveLogMode(String logMode) {
        return !logMode.equalsIgnoreCase(ARCHIVE_LOG_MODE);
    }


    private static boolean isValidKeyValue(String keyValue) {
        return keyValue != null && keyValue.contains(KEY_VALUE_DELIMITER);
    }

    /**
     * Key and value are split at the first '=' only and trimmed, so "A = b=c" gives key "A" and
     * value "b=c".
     */
    private static String extractKey(String keyValue) {
        return keyValue.substring(0, keyValue.indexOf(KEY_VALUE_DELIMITER)).trim();
    }

    private static String extractValue(String keyValue) {
        return keyValue.substring(keyValue.indexOf(KEY_VALUE_DELIMITER) + 1).trim();
    }

    /**
     * These three public checks are thin wrappers over isContainErrorCodes, each with its own enum
     * constant.
     */
    public static boolean isInvalidCredential(String output) {
        return isContainErrorCodes(output, ERROR_CODE.INVALID_CREDENTIAL);
    }

    public static boolean isInsufficientPrivileges(String output) {
        return isContainErrorCodes(output, ERROR_CODE.INSUFFICIENT_PRIVILEGES);
    }

    public static boolean isCouldResolveServiceName(String output) {
        return isContainErrorCodes(output, ERROR_CODE.COULD_NOT_RESOLVE_SERVICE_NAME);
    }

    /**
     * containsIgnoreCase returns false for null output, so a null output matches no code.
     */
    private static boolean isContainErrorCodes(String output, ERROR_CODE errorCode) {
        for (String code : errorCode.getErrorCode()) {
            if (StringUtils.containsIgnoreCase(output, code)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the text between "Release" and the first "- " after it, e.g. "... Release 19.0.0.0.0 -
     * Production" gives "19.0.0.0.0". Returns null if either marker is missing.
     */
    private static String extractDatabaseReleaseVersion(String version) {
        if (version == null) {
            return null;
        }

        String releaseVersion = StringUtils.substringBetween(version,
                ORACLE_DATABASE_RELEASE_VERSION_PREFIX,
                ORACLE_DATABASE_RELEASE_VERSION_POSFIX);

        if (releaseVersion == null) {
            return null;
        }

        return releaseVersion.trim();
    }

    /**
     * A version with no readable release number counts as below the minimum here and as above the
     * maximum in the next method, so both checks reject it.
     */
    public static boolean isDatabaseBelowMinimumSupportedVersion(String version) {
        String releaseVersion = extractDatabaseReleaseVersion(version);
        return isEmpty(releaseVersion) || VersionComparator.compare(releaseVersion,
                ORACLE_MIN_SUPPORTED_VERSION_PREFIX,
                2) < 0;
    }

    public static boolean isAboveMaximumSupportedDatabaseVersion(String version) {
        String releaseVersion = extractDatabaseReleaseVersion(version);
        return isEmpty(releaseVersion) || VersionComparator.compare(releaseVersion,
                ORACLE_MAX_SUPPORTED_VERSION_PREFIX,
                2) > 0;
    }

    /**
     * Tries ORA- lines first and falls back to RMAN- lines only when that result is empty.
     */
    public static String getErrorReason(String output) {
        String error = getErrorReason(output, ERROR_ORA_PREFIX);
        if (isEmpty(error)) {
            error = getErrorReason(output, ERROR_RMAN_PREFIX);
        }
        return error;
    }

    /**
     * Starts searching just after the last occurrence of the splitter code if there is one,
     * otherwise at the first occurrence of the prefix. It then collects up to five reasons that
     * start with the prefix, joined with ". ". Any special OS reason is appended after them, or
     * returned alone when no prefixed reason was found. Empty output gives "" unless a special
     * line is present.
     */
    private static String getErrorReason(String output, String errorPrefix) {
        String reason = "";
        if (!isEmpty(output)) {
            int errorMessageStackFinish = StringUtils.lastIndexOf(output, ERROR_RMAN_SPLITTER);
            if (errorMessageStackFinish != -1) {
                errorMessageStackFinish += ERROR_RMAN_SPLITTER.length();
            } else {
                errorMessageStackFinish = output.indexOf(errorPrefix);
            }
            int currentIndex = output.indexOf(errorPrefix, errorMessageStackFinish);

            List<String> errorList = new ArrayList<>();
            // Stops at five reasons, or earlier when extractSingleError finds no further prefix.
            for (int i = 0; i < 5; i++) {
                String singleReason = extractSingleError(errorPrefix, output, currentIndex);
                if (singleReason == null) {
                    break;
                }
                currentIndex += singleReason.length();
                errorList.add(singleReason.trim());
            }
            reason = String.join(". ", errorList);
        }
        String specialErrorReason = getSpecialErrorReason(output);
        if (!isEmpty(reason) && specialErrorReason != null) {
            return joinWith(". ", reason, specialErrorReason);
        }
        return isEmpty(reason) && specialErrorReason != null ? specialErrorReason : reason;
    }

    /**
     * Takes at most one line per special marker, in list order, always searching from the start of
     * the output. It returns null rather than "" when nothing is found, which lets the caller tell
     * the two cases apart.
     */
    private static String getSpecialErrorReason(String output) {
        List<String> errorList = new ArrayList<>();
        if (output == null) {
            return null;
        }
        int currentIndex;
        for (String prefix : ERROR_SPECIAL_PREFIX) {
            currentIndex = output.indexOf(prefix);
            if (currentIndex == -1) {
                continue;
            }
            String singleReason = extractSingleError(prefix, output, currentIndex);
            if (singleReason != null) {
                errorList.add(singleReason.trim());
            }
        }
        return errorList.isEmpty() ? null : String.join(". ", errorList);
    }

    /**
     * Returns the text from the prefix to the next platform line separator, or to the end of the
     * text, with one trailing period removed; e.g. "ORA-xxxxx: text." followed by a newline gives
     * "ORA-xxxxx: text". Returns null if the prefix does not occur at or after the start index.
     */
    private static String extractSingleError(String errorPrefix, String text, int startSearchIndex) {
        int errorStart = text.indexOf(errorPrefix, startSearchIndex);

        if (errorStart == -1) {
            return null;
        }

        int errorFinish = text.indexOf(LINE_SEPARATOR, errorStart);
        if (errorFinish == -1) {
            errorFinish = text.length();
        }
        String error = text.substring(errorStart, errorFinish);
        return removeEnd(error, ".");
    }

    /**
     * Wraps the value in backslash-escaped double quotes, e.g. abc becomes \"abc\" with the
     * backslashes kept in the string; the value itself is inserted unchanged.
     */
    public static String formatConnectionValue(String value) {
        return "\\\"" + value + "\\\"";
    }

    /**
     * Any value other than "NO", ignoring case, counts as compressed.
     */
    private static boolean isBackupCompressed(String compressInfo) {
        return !compressInfo.equalsIgnoreCase("NO");
    }

    /**
     * The three mappers below match exact, case-sensitive strings; any other value maps to
     * UNKNOWN, and a null value throws NullPointerException from the switch.
     */
    private static OracleRmanDatabaseSavepoint.STATUS getBackupStatus(String status) {
        switch (status) {
            case "AVAILABLE":
                return OracleRmanDatabaseSavepoint.STATUS.AVAILABLE;
            default:
                return OracleRmanDatabaseSavepoint.STATUS.UNKNOWN;
        }
    }

    private static OracleRmanDatabaseSavepoint.DEVICE_TYPE getBackupDeviceType(String deviceType) {
        switch (deviceType) {
            case "DISK":
                return OracleRmanDatabaseSavepoint.DEVICE_TYPE.DISK;
            default:
                return OracleRmanDatabaseSavepoint.DEVICE_TYPE.UNKNOWN;
        }
    }

    private static OracleRmanDatabaseSavepoint.BACKUP_TYPE getBackupType(String type) {
        switch (type) {
            case "Full":
                return OracleRmanDatabaseSavepoint.BACKUP_TYPE.FULL;
            case "Incr":
                return OracleRmanDatabaseSavepoint.BACKUP_TYPE.INCREMENTAL_DIFFERENTIAL;
            default:
                return OracleRmanDatabaseSavepoint.BACKUP_TYPE.UNKNOWN;
        }
    }

    /**
     * Full rows pass "", so their level is null; any non-numeric text also gives null.
     */
    private static Integer getBackupLevel(String level) {
        try {
            return Integer.valueOf(level);
        } catch (Exception e) {
            return null;
        }
    }

    // Converts an RMAN size such as "1.5G" to kilobytes
    private static Long getBackupSize(String sizeInString) {
        // Returns 0 when there is no unit letter or the number cannot be parsed. Units are tested
        // in the order G, M, K, and only the first one found is removed. E.g. "1.5G" gives 1.5 ×
        // 1048576 = 1572864, and "512M" gives 524288; the cast truncates any fraction toward zero.
        Long size = 0L;
        try {
            int rate;
            if (sizeInString.contains("G")) {
                sizeInString = replaceOnce(sizeInString, "G", "");
                rate = 1048576;
            } else if (sizeInString.contains("M")) {
                sizeInString = replaceOnce(sizeInString, "M", "");
                rate = 1024;
            } else if (sizeInString.contains("K")) {
                sizeInString = replaceOnce(sizeInString, "K", "");
                rate = 1;
            } else {
                return size;
            }
            size = (long) (Double.parseDouble(sizeInString) * rate);
        } catch (Exception e) {
        }
        return size;
    }

    private static DateTime getDateTime(String time, String timezone) {
        // The timezone is appended directly after the seconds, so it must be an offset that the Z
        // field parses, such as +0200. The time must be a date and a time separated by one space.
        // Text that does not match makes Joda throw IllegalArgumentException.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("Y-M-d H:m:sZ");
        return formatter.parseDateTime(time + timezone);
    }

    /**
     * Matches enum names ignoring case; a null or unmatched status gives UNKNOWN.
     */
    private static OracleRmanDatabaseIncarnation.STATUS getIncarnationStatus(String status) {
        for (OracleRmanDatabaseIncarnation.STATUS s : OracleRmanDatabaseIncarnation.STATUS.values()) {
            if (s.name().equalsIgnoreCase(status)) {
                return s;
            }
        }
        return OracleRmanDatabaseIncarnation.STATUS.UNKNOWN;
    }

    /**
     * A savepoint is kept only if it has a tag, passes isAvailable(), and its tag starts with the
     * NBR_ prefix, ignoring case.
     */
    private static boolean isSupportedSavepoint(OracleRmanBackupInfo savepoint) {
        return savepoint != null
                && savepoint.getName() != null
                && savepoint.isAvailable()
                && startsWithIgnoreCase(savepoint.getName(), BACKUP_TAG_PREFIX);
    }

    /**
     * A null reason matches nothing and returns false.
     */
    public static boolean isBackupArchiveLogFailedReason(String reason) {
        for (String errorCode : ERROR_CODES_ARCHIVELOG) {
            if (containsIgnoreCase(reason, errorCode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lenient: returns 0, never null, for null, empty or non-numeric text, because any parse
     * exception is caught.
     */
    private static Long parseLong(String scn) {
        Long result = 0L;
        try {
            result = Long.parseLong(scn);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Accepts a name equal to, or containing, any key after lower-casing; e.g. "CentOS Linux"
     * contains "centos". Version bounds are not checked here.
     */
    private static boolean isSupportedLinuxOs(String osName) {
        if (osName == null) {
            return false;
        }
        String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
        if (versions != null) {
            return true;
        }

        for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
            if (osName.toLowerCase().contains(entry.getKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any name containing "windows" goes to the Windows check; a null name falls to the Linux
     * check, which returns false.
     */
    public static boolean isSupportedOs(String osName) {
        return isWindowsPlatform(osName) ? isSupportedWindowsOs(osName) : isSupportedLinuxOs(osName);
    }

    private static boolean isWindowsServer(String osName) {
        return osName != null && osName.toLowerCase().contains("windows")
                && osName.toLowerCase().contains("server");
    }

    private static boolean isSupportedWindowsOs(String osName) {
        return isWindowsServer(osName);
    }

    public static boolean isWindowsPlatform(String osName) {
        return osName != null && osName.toLowerCase().contains("windows");
    }

    /**
     * On Windows, only server names can be above the maximum: their version is compared with
     * "10.0" at part count 2. On Linux, the bounds come from the same exact-then-contains lookup
     * as isSupportedLinuxOs, and the last element is the maximum. Names with no matching key
     * return false.
     */
    public static boolean isAboveMaximumSupportedOsVersion(String osName, String osVersion) {
        if (isWindowsPlatform(osName)) {
            return isWindowsServer(osName) && osVersion != null
                    && VersionComparator.compare(osVersion, "10.0", 2) > 0;
        }
        if (osName == null) {
            return false;
        }
        String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
        if (versions == null) {
            for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
                if (osName.toLowerCase().contains(entry.getKey())) {
                    versions = entry.getValue();
                    break;
                }
            }
        }
        if (versions != null) {
            // Part count is the number of dot-separated parts in osVersion, capped at 2: "9.2.1"
            // gives 2 and "8" gives 1.
            int partCount = countMatches(osVersion, ".") + 1;
            if (partCount > 2) {
                partCount = 2;
            }
            return VersionComparator.compare(osVersion, versions[versions.length - 1], partCount) > 0;
        }

        return false;
    }

    /**
     * On Windows, both server and non-server names are compared with "6.2" at part count 2, and a
     * null version is never below. On Linux, the first element of the bounds is the minimum and is
     * found the same way as in the maximum check; e.g. "rhel" with "7.3" is compared with "7.4" at
     * part count 2.
     */
    public static boolean isBelowMinimumSupportedOsVersion(String osName, String osVersion) {
        if (isWindowsPlatform(osName)) {
            if (osVersion == null) {
                return false;
            }
            if (isWindowsServer(osName)) {
                return VersionComparator.compare(osVersion, "6.2", 2) < 0;
            }
            return VersionComparator.compare(osVersion, "6.2", 2) < 0;
        }
        if (osName == null) {
            return false;
        }
        String[] versions = LINUX_OS_SUPPORTED.get(osName.toLowerCase());
        if (versions == null) {
            for (Map.Entry<String, String[]> entry : LINUX_OS_SUPPORTED.entrySet()) {
                if (osName.toLowerCase().contains(entry.getKey())) {
                    versions = entry.getValue();
                    break;
                }
            }
        }
        if (versions != null) {
            int partCount = countMatches(osVersion, ".") + 1;
            if (partCount > 2) {
                partCount = 2;
            }
            return VersionComparator.compare(osVersion, versions[0], partCount) < 0;
        }
        return false;
    }
}
