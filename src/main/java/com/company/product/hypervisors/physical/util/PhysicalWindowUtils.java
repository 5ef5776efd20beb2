/*
 * Turns text printed by Windows PowerShell scripts into host-inventory and file-browsing objects.
 * parseHostInfoResponse splits the output into KEY=value lines. For compound keys such as CPU,
 * DISK, VOLUME, NIC and VIDEO_ADAPTER, it passes the value to a per-device parser that splits it
 * again on the ' @@@ ' separator into KEY=value pieces, so the same extractKey and extractValue
 * helpers serve both levels. Switch-based lookup helpers turn numeric codes and bus names into
 * readable names or enum values. parseFileLevelInfoResponse reads drive and folder listings
 * according to the request's command, and a separate helper maps device ids to sizes from tabular
 * prompt output. All methods are static and keep no state between calls.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

/**
 * This object contains helper methods to parse information, which was gathered using Windows PowerShell scripts
 */
public class PhysicalWindowUtils {

    /**
     * Only the first '=' splits key from value, so a value may itself contain '='. At the top
     * level a line without any '=' is skipped by isValidKeyValue.
     */
    private static final String KEY_VALUE_DELIMITER = "="; // delimiter using to define key is value in returned script result
    /**
     * The partition type is lower-cased before this is searched for inside it, so the constant
     * must stay lower case to ever match.
     */
    private static final String DYNAMIC_PARTITION_NAME = "logical disk manager";

    // this delimiter is used, because memory and nic info can have more than one block,
    // and they are passed  like that: key=value @@@ key=value @@@ key=value etc.
    private static final String SUB_INFO_DELIMITER = " @@@ ";

    /**
     * Adds one memory module's data to the response and runs once per MEMORY line, so SIZE
     * accumulates across modules instead of replacing. Sizes arrive in bytes and are divided by
     * 1048576 to get MiB before being added: two modules of 8589934592 bytes give 8192 + 8192 =
     * 16384. Integer division drops each module's remainder. TYPE overwrites, so the last module's
     * type wins.
     */
    private static void parseMemoryInfo(final String scriptResult, final CollectHostInfoResponse hostInfoResponse) {
        final String[] subInfo = extractSubInfo(scriptResult);

        for (final String info : subInfo) {
            final String key = extractKey(info);
            final String value = extractValue(info);

            // Empty values are skipped so that parseLong and parseInt never see an empty string.
            // Keys other than SIZE and TYPE are ignored.
            if (!value.isEmpty()) {
                switch (key) {
                    case "SIZE":
                        hostInfoResponse.setMemorySize(hostInfoResponse.getMemorySize() + Long.parseLong(value) / 1048576);
                        break;
                    case "TYPE":
                        hostInfoResponse.setMemoryType(getRamType(Integer.parseInt(value)));
                        break;
                }
            }
        }
    }

    /**
     * Codes without a case, including 0, 23 and anything above 25, fall through to "Unknown".
     */
    private static String getRamType(final int ramTypeId) {
        // maps the memory type code to its name

        switch (ramTypeId) {
            case 1:
                return "Other";
            case 2:
                return "DRAM";
            case 3:
                return "Synchronous DRAM";
            case 4:
                return "Cache DRAM";
            case 5:
                return "EDO";
            case 6:
                return "EDRAM";
            case 7:
                return "VRAM";
            case 8:
                return "SRAM";
            case 9:
                return "RAM";
            case 10:
                return "ROM";
            case 11:
                return "Flash";
            case 12:
                return "EEPROM";
            case 13:
                return "FEPROM";
            case 14:
                return "EPROM";
            case 15:
                return "CDRAM";
            case 16:
                return "3DRAM";
            case 17:
                return "SDRAM";
            case 18:
                return "SGRAM";
            case 19:
                return "RDRAM";
            case 20:
                return "DDR";
            case 21:
                return "DDR2";
            case 22:
                return "DDR2 FB-DIMM";
            case 24:
                return "DDR3";
            case 25:
                return "FBD2";
        }

        return "Unknown";
    }

    /**
     * Returns a response carrying an error message for null or empty output. Otherwise it builds a
     * response typed as Windows and fills it line by line. Single-valued keys overwrite on repeat,
     * so the last OS_NAME wins. Each CPU, DISK, VOLUME, NIC and VIDEO_ADAPTER line appends one
     * item to its list, and unknown keys are ignored. loggerWarn is used only when a disk or
     * volume line is rejected.
     */
    public static CollectHostInfoResponse parseHostInfoResponse(final String scriptOutput, final SimpleLogger loggerWarn) {

        if (scriptOutput == null || scriptOutput.isEmpty()) {
            return new CollectHostInfoResponse("Empty script output");
        }

        final CollectHostInfoResponse hostInfoResponse = new CollectHostInfoResponse()
                .setOsType(CollectHostInfoResponse.OS_TYPE.WINDOWS);

        // The optional \r lets output with Windows line endings split cleanly into one entry per
        // line.
        final String[] keysValues = scriptOutput.split("\\r?\\n");

        for (final String keyValue : keysValues) {

            // Blank lines and lines without '=' are dropped before extractKey runs. Its indexOf
            // would return -1 for them and make substring throw.
            if (!isValidKeyValue(keyValue)) {
                continue;
            }

            final String key = extractKey(keyValue);
            final String value = extractValue(keyValue);

            // Keys are matched exactly and case-sensitively after trimming.
            switch (key) {
                case "OS_NAME":
                    hostInfoResponse.setOsName(value);
                    break;
                case "OS_VERSION":
                    hostInfoResponse.setOsVersion(value);
                    break;
                case "HOST_NAME":
                    hostInfoResponse.setHostName(value);
                    break;
                case "BIOS_ID":
                    hostInfoResponse.setBiosId(value);
                    break;
                case "BIOS_TYPE":
                    hostInfoResponse.setBiosType(getBiosType(value));
                    break;
                case "CPU":
                    hostInfoResponse.getCpus().add(parseCpuInfo(value));
                    break;
                case "MEMORY":
                    // MEMORY changes the response directly instead of returning an item, because
                    // module sizes are summed across lines.
                    parseMemoryInfo(value, hostInfoResponse);
                    break;
                case "DISK":
                    // parseDisk returns null for a disk whose size is empty or zero. Such disks
                    // are logged with their raw value and not added.
                    final CollectHostInfoResponse.Disk disk = parseDisk(value);
                    if (disk == null) {
                        loggerWarn.log(Lang.get("physical.services.discovery.invalid.disk", value));
                        break;
                    }
                    hostInfoResponse.getDisks().add(disk);
                    break;
                case "VOLUME":
                    // parseVolumeInfo returns null when the device id or drive type is empty. Such
                    // volumes are logged and left out.
                    final CollectHostInfoResponse.Volume volume = parseVolumeInfo(value);
                    if (volume == null) {
                        loggerWarn.log(Lang.get("physical.services.discovery.invalid.volume", value));
                        break;
                    }
                    hostInfoResponse.getVolumes().add(volume);
                    break;
                case "NIC":
                    hostInfoResponse.getNics().add(parseNicInfo(value));
                    break;
                case "VIDEO_ADAPTER":
                    hostInfoResponse.getVideoAdapters().add(parseVideoAdapterInfo(value));
                    break;
            }
        }

        return hostInfoResponse;
    }

    /**
     * Null-tolerant check that a line holds at least one '='. It does not require a non-empty key,
     * so '=x' yields an empty key that matches no case.
     */
    private static boolean isValidKeyValue(final String keyValue) {
        return keyValue != null && keyValue.contains(KEY_VALUE_DELIMITER);
    }

    /**
     * Returns the text before the first '=', trimmed; ' CPU = a=b ' gives 'CPU'.
     */
    private static String extractKey(final String keyValue) {
        return keyValue.substring(0, keyValue.indexOf(KEY_VALUE_DELIMITER)).trim();
    }

    /**
     * Returns everything after the first '=', trimmed, so later '=' characters stay in the value:
     * ' CPU = a=b ' gives 'a=b'. trim also strips a trailing carriage return. A line ending in '='
     * gives an empty string.
     */
    private static String extractValue(final String keyValue) {
        return keyValue.substring(keyValue.indexOf(KEY_VALUE_DELIMITER) + 1, keyValue.length()).trim();
    }

    /**
     * Splits a compound value on the literal space, @@@, space, the same text as
     * SUB_INFO_DELIMITER. Unlike top-level lines, these pieces are not passed through
     * isValidKeyValue before extractKey is called on them.
     */
    private static String[] extractSubInfo(final String scriptResult) {
        return scriptResult.split(" @@@ ");
    }

    /**
     * Matches 'bios' in any case; any other text, including an empty value, is reported as UEFI.
     */
    private static CollectHostInfoResponse.BIOS_TYPE getBiosType(final String scriptResult) {
        if (scriptResult.equalsIgnoreCase("bios")) {
            return CollectHostInfoResponse.BIOS_TYPE.BIOS;
        }

        return CollectHostInfoResponse.BIOS_TYPE.UEFI;
    }

    /**
     * Builds one CPU from its sub-pairs. CORES falls back to 0 when empty, while ARCHITECTURE is
     * parsed as an integer code and mapped to a name.
     */
    private static CollectHostInfoResponse.Cpu parseCpuInfo(final String scriptResult) {
        final CollectHostInfoResponse.Cpu cpu = new CollectHostInfoResponse.Cpu();
        final String[] subInfo = extractSubInfo(scriptResult);

        for (final String info : subInfo) {
            final String key = extractKey(info);
            final String value = extractValue(info);

            switch (key) {
                case "CPU_DEVICE_ID":
                    cpu.setDeviceId(value);
                    break;
                case "ARCHITECTURE":
                    cpu.setArchitecture(getProcessorArchitecture(Integer.parseInt(value)));
                    break;
                case "CORES":
                    cpu.setCoreCount(value.isEmpty() ? 0 : Integer.parseInt(value));
                    break;
                case "MODEL":
                    cpu.setName(value);
                    break;
                case "PROCESSOR_ID":
                    cpu.setProcessorId(value);
                    break;
            }
        }

        // The uuid joins device id and processor id with a dash after all pairs are read, e.g.
        // 'CPU0' and 'P9' give 'CPU0-P9'. A key that never appeared contributes whatever its
        // getter returns.
        cpu.setUuid(cpu.getDeviceId() + "-" + cpu.getProcessorId());

        return cpu;
    }

    /**
     * Builds one disk, using NAME as both its name and its id. PARTITION_TYPE sets two fields from
     * the same text: the boot record type and whether the disk is dynamic. The CSV and cluster
     * flags are true only for 'TRUE' in any case.
     */
    private static CollectHostInfoResponse.Disk parseDisk(final String scriptResult) {
        final CollectHostInfoResponse.Disk disk = new CollectHostInfoResponse.Disk();
        final String[] subInfo = extractSubInfo(scriptResult);

        for (final String info : subInfo) {
            final String key = extractKey(info);
            final String value = extractValue(info);

            switch (key) {
                case "NAME":
                    disk.setName(value);
                    disk.setId(value);
                    break;
                case "SIZE":
                    // An empty or zero SIZE rejects the whole disk immediately, so any keys after
                    // SIZE in the same line are never read; the caller logs the rejection.
                    if (value.isEmpty() || Long.parseLong(value) == 0) {
                        return null;
                    }
                    disk.setSize(Long.valueOf(value));
                    break;
                case "DISK_STATUS":
                    disk.setStatus(value);
                    break;
                case "DISK_CONTROLLER_TYPE":
                    disk.setControllerType(getDiskControllerType(value));
                    break;
                case "PARTITION_TYPE":
                    disk.setBootRecordType(getBootRecordType(value));
                    disk.setType(getDiskType(value));
                    break;
                case "IS_CSV_DISK":
                    disk.setCsv(value.equalsIgnoreCase("TRUE"));
                    break;
                case "IS_CLUSTER_DISK":
                    disk.setCluster(value.equalsIgnoreCase("TRUE"));
                    break;
            }
        }

        return disk;
    }

    /**
     * Any partition type containing 'gpt' in any case is GPT; everything else, including empty
     * text, is MBR.
     */
    private static String getBootRecordType(final String partitionType) {
        if (partitionType.toLowerCase().indexOf("gpt") >= 0) {
            return "GPT";
        }

        return "MBR";
    }

    /**
     * Dynamic only when the lower-cased text contains the logical disk manager phrase; otherwise
     * basic.
     */
    private static CollectHostInfoResponse.Disk.TYPE getDiskType(final String partitionType) {
        if (partitionType.toLowerCase().contains(DYNAMIC_PARTITION_NAME)) {
            return CollectHostInfoResponse.Disk.TYPE.DYNAMIC;
        }

        return CollectHostInfoResponse.Disk.TYPE.BASIC;
    }

    /**
     * Only codes 1 to 6 have names; 0 and every other code give "Unknown". Only volume parsing
     * calls this.
     */
    private static String getDriverTypeName(final int driverTypeNameId) {
        // maps the drive type code to its name

        switch (driverTypeNameId) {
            case 1:
                return "No root directory";
            case 2:
                return "Removable drive";
            case 3:
                return "Local hard disk";
            case 4:
                return "Network disk";
            case 5:
                return "Compact disk";
            case 6:
                return "RAM disk";
            default:
                return "Unknown";
        }
    }

    // maps the processor architecture code to its name
    private static String getProcessorArchitecture(final int architectureId) {
        // Only five codes are named; anything else, including the gaps between them such as 1 to
        // 4, returns "Unknown".
        switch (architectureId) {
            case 0:
                return "x86";
            case 5:
                return "ARM";
            case 6:
                return "Intel Itanium-based";
            case 9:
                return "x64 (AMD or Intel)";
            case 12:
                return "ARM64";
            default:
                return "Unknown";
        }
    }

    /**
     * Builds one volume, returning null as soon as DEVICE_ID or DRIVER_TYPE is empty and
     * discarding any keys already read. Any non-empty DRIVER_TYPE marks the volume as physical and
     * adds a readable type name. SIZE falls back to 0 when empty, and IS_BOOT is true only for
     * 'TRUE' in any case.
     */
    private static CollectHostInfoResponse.Volume parseVolumeInfo(final String scriptResult) {
        final CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume();
        final String[] subInfo = extractSubInfo(scriptResult);

        for (final String info : subInfo) {
            final String key = extractKey(info);
            final String value = extractValue(info);

            switch (key) {
                case "DEVICE_ID":
                    if (value.isEmpty()) {
                        return null;
                    }
                    // The uuid is the text between the first '{' and the first '}'. The path is
                    // everything up to and including that '}', dropping any suffix: a device id
                    // 'X{abc}\' gives uuid 'abc' and path 'X{abc}'.
                    volume.setUuid(value.substring(value.indexOf("{") + 1, value.indexOf("}")));
                    volume.setPath(value.substring(0, value.indexOf("}") + 1));
                    break;
                case "SIZE":
                    volume.setSize(value.isEmpty() ? 0L : Long.parseLong(value));
                    break;
                case "DRIVER_TYPE":
                    if (value.isEmpty()) {
                        return null;
                    }
                    volume.setType(CollectHostInfoResponse.Volume.TYPE.PHYSICAL);
                    volume.setTypeName(getDriverTypeName(Integer.parseInt(value)));
                    break;
                case "FILE_SYSTEM":
                    volume.setFileSystem(value);
                    break;
                case "DISK_NAME":
                    volume.setDiskId(value);
                    break;
                case "DRIVE_LETTER":
                    volume.setDriveLetter(value);
                    break;
                case "VOLUME_LABEL":
                    volume.setName(value);
                    break;
                case "VOLUME_LAYOUT":
                    volume.setLayout(value);
                    break;
                case "VOLUME_STATUS":
                    volume.setStatus(value);
                    break;
                case "IS_BOOT":
                    volume.setBoot(value.equalsIgnoreCase("TRUE"));
                    break;
            }
        }

        return volume;
    }

    private static CollectHostInfoResponse.Nic parseNicInfo(final String scriptResult) {
        final CollectHostInfoResponse.Nic nic = new CollectHostInfoResponse.Nic();
        final String[] subInfo = extractSubInfo(scriptResult);

        for (final String info : subInfo) {
            final String key = extractKey(info);
            final String value = extractValue(info);

            switch (key) {
                case "MAC":
                    nic.setMac(value);
                    nic.setUuid(value);
                    break;
                case "IP":
                    final String ipV4 = value.equals("") ? value : value.split(" ")[0];
                    nic.setIp(ipV4);
                    break;
                case "NAME":
                    nic.setName(value);
                    break;
            }
        }

        return nic;
    }

    /**
     * Builds one video adapter. NAME is stored as the vendor, and MODEL is parsed as an integer
     * code and mapped to an architecture name. SIZE arrives in bytes and is turned into MiB by
     * dividing twice by 1024, so 4294967296 gives 4096; an empty size gives 0.
     */
    private static CollectHostInfoResponse.VideoAdapter parseVideoAdapterInfo(final String scriptResult) {
        final CollectHostInfoResponse.VideoAdapter videoAdapter = new CollectHostInfoResponse.VideoAdapter();
        final String[] subInfo = extractSubInfo(scriptResult);

        for (final String info : subInfo) {
            final String key = extractKey(info);
            final String value = extractValue(info);

            switch (key) {
                case "DEVICE_ID":
                    videoAdapter.setDeviceId(value);
                    break;
                case "NAME":
                    videoAdapter.setVendor(value);
                    break;
                case "SIZE":
                    videoAdapter.setMemorySize(value.isEmpty() ? 0L : (Long.parseLong(value) / 1024L / 1024L));
                    break;
                case "MODEL":
                    videoAdapter.setModel(getVideoArchitectureTypeName(Integer.parseInt(value)));
                    break;
            }
        }

        return videoAdapter;

    }

    /**
     * Codes 1 to 12 and 160 have names. Code 2 itself maps to "Unknown", and every other code
     * returns "Non".
     */
    private static String getVideoArchitectureTypeName(final int archtitectureTypeId) {
        // maps the video architecture code to its name

        switch (archtitectureTypeId) {
            case 1:
                return "Other";
            case 2:
                return "Unknown";
            case 3:
                return "CGA";
            case 4:
                return "EGA";
            case 5:
                return "VGA";
            case 6:
                return "SVGA";
            case 7:
                return "MDA";
            case 8:
                return "HGC";
            case 9:
                return "MCGA";
            case 10:
                return "8514A";
            case 11:
                return "XGA";
            case 12:
                return "Linear Frame Buffer";
            case 160:
                return "PC-98";
            default:
                return "Non";
        }
    }

    /**
     * Matches the bus type text exactly and case-sensitively. SAS, SCSI and iSCSI all count as
     * SCSI, ATA and ATAPI count as IDE, and "BusTypeMax" is the only value reported as NVMe.
     * Anything else, including an empty string, is UNKNOWN.
     */
    private static CollectHostInfoResponse.Disk.CONTROLLER_TYPE getDiskControllerType(final String controllerType) {
        // maps the storage bus type name to a controller type
        switch (controllerType) {
            case "BusTypeAta":
            case "BusTypeAtapi":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.IDE;
            case "BusTypeSata":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SATA;
            case "BusTypeSas":
            case "BusTypeScsi":
            case "BusTypeiScsi":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SCSI;
            case "BusTypeMax":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.NVME;
            default:
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.UNKNOWN;
        }
    }

    // Maps each device id (including its trailing colon) to the size that follows it.
    public static HashMap<String, String> BmrGetFlashDrivesFromPromptOutput(final String output) {
        final HashMap<String, String> outputs = new HashMap<>();
        String deviceId, deviceSize;
        // Splits on each CR or LF separately, so CRLF output yields empty strings between rows,
        // which the check below skips along with header rows containing 'DeviceID' and separator
        // rows containing '--'.
        final String[] scriptOutputs = output.toString().split("\\r|\\n");
        for (final String singleOutput : scriptOutputs) {
            if (singleOutput.contains("DeviceID") || singleOutput.equals("") || singleOutput.contains("--")) {
                continue;
            }
            // Removing all spaces drops the column padding and joins the id and size around the
            // first colon. 'E:      15987638272' becomes 'E:15987638272', giving key 'E:' and
            // value '15987638272'. A row without a colon gets an empty key with the whole row as
            // size, and a repeated id keeps the last size.
            final String deviceInfo = singleOutput.replace("\\r", "").replace(" ", "");
            deviceId = deviceInfo.substring(0, deviceInfo.indexOf(":") + 1);
            deviceSize = deviceInfo.substring(deviceInfo.indexOf(":") + 1);
            outputs.put(deviceId, deviceSize);
        }
        return outputs;
    }

    /**
     * Reads the target folder and the raw script text, then fills a DTO according to the request's
     * command. LIST_FOLDER lists drives when there is no target folder and subfolders when there
     * is one. CHECK_FOLDER only reports whether the folder exists. Any other command sets an error
     * message without setting the exist flag.
     */
    public static FileLevelResponseDto parseFileLevelInfoResponse(final CollectFileLevelInfoResponse response,
                                                      final CollectFileLevelInfoRequest request) {
        final String path = request.getTargetFolder();
        final String scriptOutput = response.getRawDataResult();
        final FileLevelResponseDto dto = new FileLevelResponseDto();

        switch (request.getCommand()) {
            case LIST_FOLDER:
                // Null output and the not-found markers stop here with exist false. The
                // access-denied marker sets its error and exist true but falls through to parsing,
                // so any listed items are still returned.
                if (scriptOutput == null) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception")).setExist(false);
                    break;
                } else if (scriptOutput.contains("UnauthorizedAccess")) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.windows.error.folder.permission.access.exception")).setExist(true);
                } else if (scriptOutput.contains("ItemNotFound") || scriptOutput.contains("ObjectNotFound")) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.windows.error.file.not.found.exception")).setExist(false);
                    break;
                }

                final String[] rawLines = scriptOutput.split("\\r?\\n");
                final List<String> lines = new ArrayList<>();
                for (final String line : rawLines) {
                    // Strips stray CR/LF and characters from U+FEFF to U+FFFF, such as a
                    // byte-order mark at the start of the output, so the first line parses like
                    // the others.
                    final String newLine = line.replaceAll("(\\r|\\n)", "").replaceAll("[\uFEFF-\uFFFF]", "");
                    lines.add(newLine);
                }

                final List<FileLevelItemDto> folders = new ArrayList<>();
                // entry point.
                if (path == null) {
                    for (final String line : lines) {
                        // e.g. 0            3   disk1
                        final String[] parts = line.split(" +", 32);
                        // A row counts as a drive only if its second column is exactly '3'. The
                        // name is cut from the original line, starting at the first occurrence of
                        // the third column's text, so names containing spaces survive. For the
                        // sample row the drive id is '0' and the name 'disk1'.
                        if (parts.length > 2 && parts[1].equals("3")) {
                            final FileLevelItemDto folder = new FileLevelItemDto();
                            final String diskName = line.substring(line.indexOf(parts[2])).trim();
                            // The split limit keeps trailing empty strings, so a trailing space
                            // after the '3' column leaves the third column empty. In that case, or
                            // when the name is blank, the localized default disk name is used.
                            if (diskName.length() == 0 || parts[2].length() == 0) {
                                folder.setFolderName(Lang.get("physical.filelevel.windows.default.disk.name"));
                            } else {
                                folder.setFolderName(diskName);
                            }
                            folder.setDriveId(parts[0]);
                            folders.add(folder);
                        }
                    }
                } else {
                    // Folder listings arrive as records of three lines: a type line, a
                    // modification time in seconds, and the name. Only records whose type line
                    // starts with 'd' become items, so files are skipped. The time is multiplied
                    // by 1000 to get milliseconds, e.g. 1600000000 becomes 1600000000000, then
                    // shown as a localized date and a short time.
                    for (int i = 0; i < lines.size(); i += 3) {
                        if (lines.get(i).startsWith("d")) {// folder
                            final FileLevelItemDto folder = new FileLevelItemDto();
                            final String folderName = lines.get(i + 2);
                            folder.setFolderName(folderName.trim());
                            final DateTime dateTime = new DateTime(Long.parseLong(lines.get(i + 1)) * 1000L);
                            folder.setModifiedDate(RenderingUtils.prettyDate(dateTime, LocaleUtils.getTimestampFormat11()));
                            folder.setModifiedTime(dateTime.toString(LocaleUtils.getShortTimeFormat()));
                            folders.add(folder);
                        }
                    }
                }
                // Drive and folder listings both end here with exist true, even when no row
                // matched and the list is empty.
                dto.setItems(folders).setExist(true);
                break;
            case CHECK_FOLDER:
                if (scriptOutput == null) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception")).setExist(false);
                } else {
                    // The folder exists when the output contains 'true' in any case; any other
                    // text, including empty output, means false.
                    dto.setExist(scriptOutput.toLowerCase().contains("true"));
                }
                break;
            default:
                // The exist flag is not set for an unrecognised command.
                dto.setErrorMessage(Lang.get("physical.filelevel.wrong.command.exception"));
                break;
        }

        return dto;

    }
}
