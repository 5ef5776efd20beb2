/*
 * Turns the text printed on a Linux host by a host-info script and by file-level commands into
 * response objects. parseHostInfoResponse reads the output line by line as KEY=value records and
 * passes each value to a small parser that splits it on " @@@ " into further KEY=value fields,
 * filling one CollectHostInfoResponse. Physical-volume records are kept in a local list and linked
 * to logical volumes only after every line is read, and the memory total is rescaled and rounded
 * last. parseFileLevelInfoResponse picks a branch from the request's command and reads the raw
 * result into a FileLevelResponseDto, using localized messages for empty or failing output.
 */
package com.company.product.hypervisors.physical.util;

import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelItemDto;
import com.company.product.api.hypervisors.physical.discovery.dto.FileLevelResponseDto;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Every member is static and nothing is kept between calls; each parse builds a new response
 * object.
 */
public class PhysicalLinuxUtils {

    public static final String COLLECT_HOST_INFO_SCRIPT_FILE = "scripting/collecthostinfo.sh";
    public static final String COLLECT_HOST_INFO_SCRIPT_FILE_NAME = "collecthostinfo.sh";

    /**
     * Separates the fields inside one record's value. String.split reads it as a regex, but it
     * holds no special characters, so it matches literally, spaces included.
     */
    private static final String SUB_INFO_DELIMITER = " @@@ ";
    /**
     * Only the first occurrence splits key from value, so a value may itself contain '=', as every
     * record value with sub-fields does.
     */
    private static final String KEY_VALUE_DELIMITER = "=";

    /**
     * Each record type is dispatched as soon as its line is read, so the order of lines matters
     * only for LVM merging and the PV linking done after the loop. A non-numeric MEMORY, CPU
     * CORES, DISK SIZE or driver type throws NumberFormatException out of this method.
     */
    public static CollectHostInfoResponse parseHostInfoResponse(final String scriptOutput) {

        // Null or empty output gives a response built with only this message; no fields are
        // parsed.
        if (scriptOutput == null || scriptOutput.isEmpty()) {
            return new CollectHostInfoResponse("Empty script output");
        }

        CollectHostInfoResponse hostInfoResponse = new CollectHostInfoResponse()
                .setOsType(CollectHostInfoResponse.OS_TYPE.LINUX);

        // Accepts both LF and CRLF line ends.
        String[] lines = scriptOutput.split("\\r?\\n");

        // Collected apart from the response's volumes because PV lines are used only to link
        // logical volumes after the loop.
        List<CollectHostInfoResponse.Volume> pvs = new ArrayList<>();

        for (String line : lines) {

            // Password prompts printed by sudo can be glued to the front of a line, so they are
            // cut before the key is read.
            line = trimSudoPasswordText(line);

            // Lines without '=' are ignored, such as blank lines or stray messages.
            if (isValidKeyValue(line)) {
                String key = extractKey(line);
                String value = extractValue(line);

                // For example "CPU=UUID=a @@@ MODEL=b" gives key CPU and value "UUID=a @@@
                // MODEL=b", which parseCpuInfo splits again. Unknown keys fall to the default and
                // are dropped.
                switch (key) {
                    case "HOST_NAME":
                        hostInfoResponse.setHostName(value);
                        break;
                    case "BIOS_TYPE":
                        hostInfoResponse.setBiosType(getBiosType(value));
                        break;
                    case "BIOS_ID":
                        hostInfoResponse.setBiosId(value);
                        break;
                    case "OS_NAME":
                        // The first and last characters are both removed once the value starts
                        // with a quote, so "\"Ubuntu\"" becomes Ubuntu.
                        if (value.startsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        hostInfoResponse.setOsName(value);
                        break;
                    case "OS_VERSION":
                        if (value.startsWith("\"")) {
                            value = value.substring(1, value.length() - 1);
                        }
                        hostInfoResponse.setOsVersion(value);
                        break;
                    case "CPU":
                        hostInfoResponse.getCpus().add(parseCpuInfo(value));
                        break;
                    case "MEMORY":
                        // Several MEMORY lines add up into one total rather than replacing each
                        // other.
                        long memory = Long.parseLong(value);
                        hostInfoResponse.setMemorySize(hostInfoResponse.getMemorySize() + memory);
                        break;
                    case "MEMORY_TYPE":
                        hostInfoResponse.setMemoryType(value);
                        break;
                    case "DISK":
                        CollectHostInfoResponse.Disk disk = parseDisk(value);
                        // A null disk comes from an empty PARTITION_TYPE. A disk line with no
                        // DRIVER_TYPE keeps a null type, which does not equal UNKNOWN, so it is
                        // still added.
                        if (disk != null && !CollectHostInfoResponse.Disk.TYPE.UNKNOWN.equals(disk.getType())) {
                            hostInfoResponse.getDisks().add(disk);
                        }
                        break;
                    case "VOLUME":
                        CollectHostInfoResponse.Volume volume = parseVolumeInfo(value);

                        // Dropped: null results (empty DISK_ID or a PARTITION_TYPE of 0x0f or
                        // 0x5), UNKNOWN driver types, and names under /dev/loop.
                        if (volume != null
                            && !CollectHostInfoResponse.Volume.TYPE.UNKNOWN.equals(volume.getType())
                            && !volume.getName().startsWith("/dev/loop"))
                        {
                            hostInfoResponse.getVolumes().add(volume);
                        }
                        break;
                    case "PV":
                        CollectHostInfoResponse.Volume pv = parsePhysicalVolume(value);
                        // Not added to the response; only used by the linking loop below.
                        pvs.add(pv);
                        break;
                    case "LVM":
                        CollectHostInfoResponse.Volume lvm = parseLvmInfo(value);

                        // Matching is by UUID against every volume parsed so far, so two LVM lines
                        // with one UUID become one volume. If more than one earlier volume shares
                        // the UUID, each of them gets the merge.
                        boolean parsed = false;
                        for (CollectHostInfoResponse.Volume parsedVolume : hostInfoResponse.getVolumes()) {
                            if (parsedVolume.getUuid().equals(lvm.getUuid())) {
                                // a volume with this UUID was already parsed: merge in its physical volume
                                    if (lvm.getPhysicalVolumes().size() == 1
                                        && !parsedVolume.getPhysicalVolumes().contains(lvm.getPhysicalVolumes().get(0)))
                                {
                                    parsedVolume.addPhysicalVolume(lvm.getPhysicalVolumes().get(0));
                                }
                                parsed = true;
                            }
                        }
                        if (!parsed)
                            hostInfoResponse.getVolumes().add(lvm);
                        break;
                    case "NIC":
                        CollectHostInfoResponse.Nic nic = parseNicInfo(value);
                        // NICs without a MAC are skipped; the MAC also serves as their UUID.
                        if (nic.getMac() != null && !nic.getMac().isEmpty())
                            hostInfoResponse.getNics().add(nic);
                        break;
                    case "VIDEO_ADAPTER":
                        CollectHostInfoResponse.VideoAdapter videoAdapter = parseVideoAdapter(value);
                        hostInfoResponse.getVideoAdapters().add(videoAdapter);
                        break;

                    default:
                        break;
                }
            }
        }


        // Runs after all lines so PV records may come before or after the logical volumes they
        // belong to. A logical volume with no physical volumes gets the name of each PV whose
        // LOGICAL_VOLUME text contains the volume's path.
        for (CollectHostInfoResponse.Volume volume : hostInfoResponse.getVolumes()) {
            if (volume.getType().equals(CollectHostInfoResponse.Volume.TYPE.LOGICAL)
                && volume.getPhysicalVolumes().size() == 0) {
                for (CollectHostInfoResponse.Volume pv : pvs) {
                    if (pv.getPath().contains(volume.getPath())) {
                        if (!volume.getPhysicalVolumes().contains(pv.getName()))
                            volume.addPhysicalVolume(pv.getName());
                    }
                }
            }
        }

        // A total of 128 or less is multiplied by 1024, so 16 becomes 16384. A host with no MEMORY
        // line stays at 0.
        if (hostInfoResponse.getMemorySize() <= 128) {
            hostInfoResponse.setMemorySize(hostInfoResponse.getMemorySize() * 1024);
        }

        // round the memory size up to a multiple of 4
        if (hostInfoResponse.getMemorySize() % 4 > 0) {
            // For example 8190 steps up to 8192; a value already divisible by 4 skips this block.
            long memSize = hostInfoResponse.getMemorySize();

            while (!(memSize % 4 == 0)) {
                ++memSize;
            }

            hostInfoResponse.setMemorySize(memSize);
        }

        return hostInfoResponse;
    }

    private static String trimSudoPasswordText(String responseText) {
        // Drops everything up to the colon and the one character after it, repeating while prompts
        // are stacked. With no colon, indexOf gives -1 and only the first character is cut, which
        // ends the loop.
        while (responseText.startsWith("[sudo] password")) {
            responseText = responseText.substring(responseText.indexOf(":") + 2);
        }
        return responseText;
    }

    private static boolean isValidKeyValue(String keyValue) {
        return keyValue != null && keyValue.contains(KEY_VALUE_DELIMITER);
    }

    private static String extractKey(String keyValue) {
        // Both parts are trimmed, so "SIZE = 10" yields key SIZE and value 10. Every sub-field
        // passed here must contain '=', since a -1 index makes substring throw.
        return keyValue.substring(0, keyValue.indexOf(KEY_VALUE_DELIMITER)).trim();
    }

    private static String extractValue(String keyValue) {
        return keyValue.substring(keyValue.indexOf(KEY_VALUE_DELIMITER) + 1).trim();
    }

    private static CollectHostInfoResponse.BIOS_TYPE getBiosType(String value) {
        // Any value other than "bios", in any letter case and including empty text, is reported as
        // UEFI.
        if (value.equalsIgnoreCase("bios")) {
            return CollectHostInfoResponse.BIOS_TYPE.BIOS;
        } else {
            return CollectHostInfoResponse.BIOS_TYPE.UEFI;
        }
    }

    private static CollectHostInfoResponse.Cpu parseCpuInfo(String data) {
        CollectHostInfoResponse.Cpu cpu = new CollectHostInfoResponse.Cpu();

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "UUID":
                    cpu.setUuid(value);
                    break;
                case "MODEL":
                    cpu.setName(value);
                    break;
                case "CORES":
                    // A non-numeric core count throws NumberFormatException up through
                    // parseHostInfoResponse.
                    cpu.setCoreCount(Integer.parseInt(value));
                    break;
            }
        }

        return cpu;
    }

    private static String[] extractSubInfo(String data) {
        return data.split(SUB_INFO_DELIMITER);
    }

    private static CollectHostInfoResponse.Disk parseDisk(String data) {
        CollectHostInfoResponse.Disk disk = new CollectHostInfoResponse.Disk();

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "ID":
                    disk.setName(value);
                    // The raw device path is kept as the name, while the id replaces every slash,
                    // so /dev/sda gives id _dev_sda.
                    disk.setId(value.replaceAll("/", "_"));
                    break;
                case "SIZE":
                    disk.setSize(Long.valueOf(value));
                    break;
                case "PARTITION_TYPE":
                    // An empty partition table makes the whole disk null, and the caller skips it;
                    // fields after this one are not read.
                    if (value.isEmpty())
                        return null;
                    disk.setBootRecordType(getPartitionType(value));
                    break;
                case "DRIVER_TYPE":
                    int driverType = Integer.parseInt(value);
                    disk.setType(getDiskType(driverType));
                    break;
                case "DISK_CONTROLLER_TYPE":
                    disk.setControllerType(getDiskControllerType(value));
                    break;
            }
        }

        return disk;
    }

    private static CollectHostInfoResponse.Disk.TYPE getDiskType(int driverType) {
        // Only codes 0 and 2 count as basic disks; any other code makes the caller drop the disk.
        if (driverType == 0 || driverType == 2) {
            return CollectHostInfoResponse.Disk.TYPE.BASIC;
        }

        return CollectHostInfoResponse.Disk.TYPE.UNKNOWN;
    }

    /**
     * Fields are read in the order they appear, so BOOT_VOLUME_NUMBER only sees VOLUME_ID and
     * DISK_ID that came before it in the same line.
     */
    private static CollectHostInfoResponse.Volume parseVolumeInfo(String data) {
        CollectHostInfoResponse.Volume volume = new CollectHostInfoResponse.Volume();

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "PARTITION_UUID":
                    volume.setUuid(value);
                    break;
                case "VOLUME_ID":
                    volume.setPath(value);
                    break;
                case "NAME":
                    volume.setName(value);
                    break;
                case "SIZE":
                    volume.setSize(Long.valueOf(value));
                    break;
                case "DRIVER_TYPE":
                    // An empty driver type marks the volume UNKNOWN, so the caller drops it.
                    if (value != null && !value.isEmpty()) {
                        int driverType = Integer.parseInt(value);
                        volume.setTypeName(getDriverTypeName(driverType));
                        volume.setType(getVolumeType(driverType));
                    } else {
                        volume.setType(CollectHostInfoResponse.Volume.TYPE.UNKNOWN);
                    }
                    break;
                case "DISK_ID":
                    // An empty disk id makes the whole volume null and stops parsing of this
                    // record.
                    if (value.isEmpty())
                        return null;
                    volume.setDiskId(value.replaceAll("/", "_"));
                    break;
                case "BOOT_VOLUME_NUMBER":
                    if (value != null && volume.getDiskId() != null && volume.getPath() != null) {
                        try {
                            int volNum = Integer.parseInt(value);
                            // The disk id is turned back into a path and the number appended: disk
                            // _dev_sda with number 1 gives /dev/sda1, so only the volume at that
                            // path is the boot volume. A non-numeric number, or a missing disk id
                            // or path, leaves boot false.
                            if (volume.getPath().equals(volume.getDiskId().replaceAll("_", "/") + volNum)) {
                                volume.setBoot(true);
                            } else {
                                volume.setBoot(false);
                            }
                        } catch (Exception ex) {
                            volume.setBoot(false);
                        }
                    } else {
                        volume.setBoot(false);
                    }
                    break;
                case "PARTITION_TYPE":
                    // Volumes with these two partition types are returned as null and dropped by
                    // the caller.
                    if ("0x0f".equalsIgnoreCase(value) || "0x5".equalsIgnoreCase(value))
                        return null;
                    break;
                case "DISK_IDENTIFIER":
                    // A leading 0x is removed so the identifier can prefix a built UUID.
                    if (value.startsWith("0x")) {
                        value = value.substring(2);
                    }
                    volume.setDiskIdentifier(value);
                    break;
            }
        }

        // When the line carries no PARTITION_UUID, an id is built from the disk identifier and the
        // last number in the path, padded to two places. For example, path /dev/sda1 with
        // identifier ab12cd34 gives ab12cd34-01. If the path holds no digit, the UUID stays unset.
        if (volume.getUuid() == null || volume.getUuid().isEmpty()) {
            // The lazy first group and the trailing non-digit group make group 2 the last run of
            // digits, so /dev/nvme0n1p12 gives 12.
            String pattern = "(.*?)(\\d+)(\\D*)$";
            Pattern r = Pattern.compile(pattern);
            Matcher m = r.matcher(volume.getPath());
            if (m.find()) {
                String partitionNo = m.group(2);
                if (partitionNo.length() == 1) {
                    // One-digit numbers are padded to two places; two or more digits are used as
                    // they are.
                    volume.setUuid(volume.getDiskIdentifier() + "-0" + partitionNo);
                } else {
                    volume.setUuid(volume.getDiskIdentifier() + "-" + partitionNo);
                }
            }
        }

        return volume;
    }

    private static CollectHostInfoResponse.Volume.TYPE getVolumeType(Integer driverType) {
        // Codes 0 and 2 give physical volumes and 9 gives logical ones; every other code,
        // including the named codes 1, 3, 4 and 5, gives UNKNOWN.
        if (driverType == 0 || driverType == 2) {
            return CollectHostInfoResponse.Volume.TYPE.PHYSICAL;
        } else if (driverType == 9) {
            return CollectHostInfoResponse.Volume.TYPE.LOGICAL;
        }

        return CollectHostInfoResponse.Volume.TYPE.UNKNOWN;
    }

    /**
     * Built for the linking step in parseHostInfoResponse: the PATH becomes the name that logical
     * volumes list, and LOGICAL_VOLUME becomes the path searched there.
     */
    private static CollectHostInfoResponse.Volume parsePhysicalVolume(String data) {
        CollectHostInfoResponse.Volume volume =
                new CollectHostInfoResponse.Volume().setType(CollectHostInfoResponse.Volume.TYPE.PHYSICAL);

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "UUID":
                    volume.setUuid(value);
                    break;
                case "PATH":
                    volume.setName(value);
                    break;
                case "SIZE":
                    // The reported size is multiplied by 512, so 2048 gives 1048576.
                    volume.setSize(Long.parseLong(value) * 512);
                    break;
                // The volume group name is read but not stored.
                case "VG_NAME":
                    break;
                case "LOGICAL_VOLUME":
                    volume.setPath(value);
                    break;
            }
        }

        return volume;
    }

    private static CollectHostInfoResponse.Volume parseLvmInfo(String data) {
        CollectHostInfoResponse.Volume volume =
                new CollectHostInfoResponse.Volume().setType(CollectHostInfoResponse.Volume.TYPE.LOGICAL);

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "UUID":
                    volume.setUuid(value);
                    break;
                case "PATH":
                    // PATH fills both path and name, so the PV linking step matches on this same
                    // text.
                    volume.setPath(value);
                    volume.setName(value);
                    break;
                case "SIZE":
                    volume.setSize(Long.parseLong(value) * 512);
                    break;
                case "VOLUME":
                    // Each VOLUME field adds one entry, so one line can list several physical
                    // volumes; the merge in parseHostInfoResponse only takes lines with exactly
                    // one.
                    volume.addPhysicalVolume(value);
                    break;
                case "FILE_SYSTEM":
                    volume.setFileSystem(value);
                    break;
                case "FILE_SYSTEM_VERSION":
                    volume.setFileSystemVersion(value);
                    break;
            }
        }

        if (volume.getFileSystemVersion() != null && !volume.getFileSystemVersion().isEmpty()) {
            // For vfat, a non-empty version replaces the file-system name; other file systems keep
            // their own name.
            if (volume.getFileSystem().equalsIgnoreCase("vfat")) {
                volume.setFileSystem(volume.getFileSystemVersion());
            }
        }

        return volume;
    }

    private static CollectHostInfoResponse.Nic parseNicInfo(String data) {
        CollectHostInfoResponse.Nic nic = new CollectHostInfoResponse.Nic();

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "MAC":
                    nic.setMac(value);
                    nic.setUuid(value);
                    break;
                case "IP":
                    nic.setIp(value);
                    break;
                case "NAME":
                    nic.setName(value);
                    break;
            }
        }

        return nic;
    }

    private static CollectHostInfoResponse.VideoAdapter parseVideoAdapter(String data) {
        CollectHostInfoResponse.VideoAdapter videoAdapter = new CollectHostInfoResponse.VideoAdapter();

        String[] subInfoArray = extractSubInfo(data);
        for (String subInfo : subInfoArray) {
            String key = extractKey(subInfo);
            String value = extractValue(subInfo);

            switch (key) {
                case "VENDOR":
                    videoAdapter.setVendor(value);
                    break;
                case "MODEL":
                    videoAdapter.setModel(value);
                    break;
                case "SIZE":
                    // Empty or non-numeric sizes, including any with a decimal point or sign,
                    // become 0 instead of throwing.
                    videoAdapter.setMemorySize(!value.isEmpty() && StringUtils.isNumeric(value) ? Long.parseLong(value) : 0);
                    break;
            }
        }

        return videoAdapter;
    }

    /**
     * MBR - msdos;
     * GPT - gpt or gpt_sync_mbr
     */
    private static String getPartitionType(String partitionTable) {
        // Upper-cased first, so matching ignores letter case; a table of loop is reported as raw
        // disk access, and any other text gives Unknown.
        switch (partitionTable.toUpperCase()) {
            case "MSDOS":
                return "MBR";
            case "GPT":
            case "GPT_SYNC_MBR":
                return "GPT";
            case "LOOP":
                return "Raw disk access";
            default:
                return "Unknown";
        }
    }


    private static CollectHostInfoResponse.Disk.CONTROLLER_TYPE getDiskControllerType(String type) {
        // Matching ignores case; several bus names fold into one controller type, such as SAS and
        // iSCSI into SCSI, and unlisted names give UNKNOWN.
        switch (type.toUpperCase()) {
            case "SPI":
            case "SCSI":
            case "ISCSI":
            case "SAS":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SCSI;
            case "SATA":
            case "AHCI":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.SATA;
            case "IDE":
            case "ATA":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.IDE;
            case "NVME":
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.NVME;
            default:
                return CollectHostInfoResponse.Disk.CONTROLLER_TYPE.UNKNOWN;
        }
    }


    /**
     * Gives the readable label stored as the volume's type name; codes not listed, including 6 to
     * 8, give Unknown.
     */
    private static String getDriverTypeName(int typeId) {
        switch (typeId) {
            case 0:
                return "No root directory";
            case 1:
                return "Removable drive";
            case 2:
                return "Local hard disk";
            case 3:
                return "Network disk";
            case 4:
                return "Compact disk";
            case 5:
                return "RAM disk";
            case 9:
                return "LVM";
            default:
                return "Unknown";
        }
    }



    /**
     * The request's command chooses how the raw result is read; the target folder is used only
     * when listing a folder.
     */
    public static FileLevelResponseDto parseFileLevelInfoResponse(CollectFileLevelInfoResponse response, CollectFileLevelInfoRequest request) {

        FileLevelResponseDto dto = new FileLevelResponseDto();

        String scriptOutput = response.getRawDataResult();

        String path = request.getTargetFolder();

        switch (request.getCommand()) {

            case LIST_FOLDER:

                // Either error path breaks out of the switch at once, so no item list is set on
                // the DTO.
                if (scriptOutput == null || scriptOutput.isEmpty()) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception"))
                            .setExist(false);
                    break;
                }
                else if (scriptOutput.startsWith("ls:")) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.linux.wrong.path.exception"))
                            .setExist(false);
                    break;
                }

                String[] lines = scriptOutput.split("\\r?\\n");

                List<FileLevelItemDto> folders = new ArrayList<>();

                // the first line is skipped; the others are "<epoch seconds> <absolute path>"
                for(int i = 1;i < lines.length;i++) {
                    String line = lines[i].replaceAll("(\\r|\\n)", "");
                    FileLevelItemDto folder = new FileLevelItemDto();

                    String time = line.substring(0, line.indexOf(" "));

                    if (time.matches("[0-9]+")) {

                        String absolutePath = line.substring(line.indexOf(" ") + 1);

                        // The folder prefix and a slash are removed, so folder /home and path
                        // /home/docs give docs. For the root folder only "/" is removed, so /etc
                        // gives etc.
                        String name = absolutePath.replace(path + (path.equals("/") ? "" : "/"), "");

                        folder.setFolderName(name);

                        // Seconds are turned into milliseconds for DateTime; for example 1000
                        // gives 1000000 ms.
                        DateTime dateTime = new DateTime(Long.parseLong(time) * 1000);

                        folder.setModifiedDate(RenderingUtils.prettyDate(dateTime, LocaleUtils.getTimestampFormat11()));
                        folder.setModifiedTime(dateTime.toString(LocaleUtils.getShortTimeFormat()));

                        folders.add(folder);
                    }
                }
                // Reached even when every line was skipped, giving an empty list that still counts
                // as existing.
                dto.setItems(folders).setExist(true);
                break;

            case CHECK_FOLDER:

                if (scriptOutput == null || scriptOutput.isEmpty()) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.error.null.script.output.found.exception"))
                            .setExist(false);
                }
                else if (scriptOutput.startsWith("df:")) {
                    dto.setErrorMessage(Lang.get("physical.filelevel.linux.wrong.path.exception"))
                            .setExist(false);
                } else {
                    dto.setExist(true);
                }
                break;

            case GET_MOUNTED_ON:

                // Exactly one line is needed. split drops trailing empty strings, so one line with
                // a closing newline still passes, while two lines fail.
                if (scriptOutput == null || scriptOutput.isEmpty() || scriptOutput.startsWith("df:")
                    || (scriptOutput.split("\\r?\\n")).length > 1)
                {
                    dto.setErrorMessage(Lang.get("physical.filelevel.linux.wrong.path.volume.exception"))
                            .setMountedOn("");
                }
                else {
                    // Surrounding whitespace and the closing newline are trimmed from the mount
                    // point.
                    dto.setMountedOn(scriptOutput.trim());
                }
                break;

            default:
                // Only the message is set here; exist and the other fields keep what the DTO
                // starts with.
                dto.setErrorMessage(Lang.get("physical.filelevel.wrong.command.exception"));
                break;
        }

        return dto;
    }
}
