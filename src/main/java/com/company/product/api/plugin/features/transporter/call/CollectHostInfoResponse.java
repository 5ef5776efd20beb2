/*
 * Holds the host info of a physical machine and, through toString, turns it back into the host
 * info script's text. toString writes the fixed top-level lines first, then one line per CPU,
 * disk, volume, NIC and video adapter, choosing the Linux or the Windows key set by osType. line
 * drops unset values, and block joins the set pairs of one line with SUB_INFO_DELIMITER.
 */
package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.TransporterConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Hardware and system of a physical machine, parsed from the output of the host info script, or
 * the reason it could not be collected. Its text form is that output: the KEY=value lines of the
 * Linux script for a Linux machine, of the Windows script otherwise, which PhysicalLinuxUtils and
 * PhysicalWindowUtils parse.
 */
@Getter
@Setter
@NoArgsConstructor
@Accessors(chain = true)
public class CollectHostInfoResponse {

    public enum OS_TYPE {WINDOWS, LINUX}

    public enum BIOS_TYPE {BIOS, UEFI}

    /**
     * Separates the KEY=value pairs inside one line, e.g. CPU=UUID=u @@@ CORES=8.
     */
    private static final String SUB_INFO_DELIMITER = " @@@ ";

    /** A response parsed from the script's output is available; the error constructor's is not. */
    private boolean available = true;
    private String errorMessage;
    private TransporterConstants.TRANSPORTER_CONNECTION_ERROR transporterError;
    private OS_TYPE osType;
    private String osName;
    private String osVersion;
    private String hostName;
    private String biosId;
    private BIOS_TYPE biosType;
    /** In MB; the parsers add each memory line of the script to it. */
    private Long memorySize = 0L;
    private String memoryType;
    /**
     * The lists start empty so that toString can loop over them; keep them non-null, because a
     * null list makes toString throw.
     */
    private List<Disk> disks = new ArrayList<>();
    private List<Volume> volumes = new ArrayList<>();
    private List<Cpu> cpus = new ArrayList<>();
    private List<Nic> nics = new ArrayList<>();
    private List<VideoAdapter> videoAdapters = new ArrayList<>();

    /**
     * A response for a machine whose info could not be collected.
     */
    public CollectHostInfoResponse(String errorMessage) {
        this.available = false;
        this.errorMessage = errorMessage;
    }

    /**
     * The host info script's output for this machine. Values the scripts give as codes (memory and
     * drive types, processor architecture, video model) are written only where a parser needs one.
     */
    @Override
    public String toString() {
        // Any value other than LINUX, null included, takes the Windows branches below.
        boolean linux = osType == OS_TYPE.LINUX;
        StringBuilder out = new StringBuilder();
        line(out, "OS_NAME", osName);
        line(out, "OS_VERSION", osVersion);
        line(out, "HOST_NAME", hostName);
        line(out, "BIOS_ID", biosId);
        line(out, "BIOS_TYPE", biosType);
        if (linux) {
            // Linux lines keep the size in MB as it is, e.g. MEMORY=16384.
            line(out, "MEMORY", memorySize);
            line(out, "MEMORY_TYPE", memoryType);
        } else {
            // Windows wants bytes inside a SIZE pair, so 16384 MB becomes MEMORY=SIZE=17179869184;
            // a null size yields an empty block, which line then skips.
            line(out, "MEMORY", block("SIZE", memorySize == null ? null : memorySize * 1048576));
        }
        for (Cpu cpu : cpus) {
            line(out, "CPU", linux
                    ? block("UUID", cpu.uuid, "MODEL", cpu.name, "CORES", cpu.coreCount)
                    : block("CPU_DEVICE_ID", cpu.deviceId, "PROCESSOR_ID", cpu.processorId, "MODEL", cpu.name, "CORES", cpu.coreCount));
        }
        for (Disk disk : disks) {
            // Lowercased once so both branches compare and print it the same way, e.g. MBR becomes
            // mbr.
            String recordType = disk.bootRecordType == null ? null : disk.bootRecordType.toLowerCase();
            // On Linux, ID takes the disk name and mbr is renamed msdos, while other record types
            // such as gpt pass through unchanged. DRIVER_TYPE is 0 for BASIC, 1 for DYNAMIC or
            // UNKNOWN, and left out when the type is null. On Windows, PARTITION_TYPE is Logical
            // Disk Manager for DYNAMIC and Basic otherwise, followed by the record type, e.g.
            // Basic gpt. The two boolean flags are always written.
            line(out, "DISK", linux
                    ? block("ID", disk.name, "SIZE", disk.size, "PARTITION_TYPE", "mbr".equals(recordType) ? "msdos" : recordType,
                            "DRIVER_TYPE", disk.type == null ? null : disk.type == Disk.TYPE.BASIC ? 0 : 1, "DISK_CONTROLLER_TYPE", disk.controllerType)
                    : block("NAME", disk.name, "SIZE", disk.size, "DISK_STATUS", disk.status,
                            "PARTITION_TYPE", (disk.type == Disk.TYPE.DYNAMIC ? "Logical Disk Manager" : "Basic") + (recordType == null ? "" : " " + recordType),
                            "IS_CSV_DISK", disk.csv, "IS_CLUSTER_DISK", disk.cluster));
        }
        for (Volume volume : volumes) {
            if (!linux) {
                // Windows volumes wrap the UUID into a volume GUID path, so abc becomes
                // \\?\Volume{abc}\, and they always carry DRIVER_TYPE=3 and IS_BOOT.
                line(out, "VOLUME", block("DEVICE_ID", volume.uuid == null ? null : "\\\\?\\Volume{" + volume.uuid + "}\\",
                        "SIZE", volume.size, "DRIVER_TYPE", 3, "FILE_SYSTEM", volume.fileSystem, "DISK_NAME", volume.diskId,
                        "DRIVE_LETTER", volume.driveLetter, "VOLUME_LABEL", volume.name, "VOLUME_LAYOUT", volume.layout,
                        "VOLUME_STATUS", volume.status, "IS_BOOT", volume.boot));
            } else if (volume.type == Volume.TYPE.LOGICAL) {
                // A logical volume becomes one LVM line with its size divided by 512, e.g.
                // 1073741824 gives 2097152. One VOLUME= pair per physical volume follows, appended
                // even when the block before it is empty.
                StringBuilder lvm = new StringBuilder(block("UUID", volume.uuid, "PATH", volume.path,
                        "SIZE", volume.size == null ? null : volume.size / 512, "FILE_SYSTEM", volume.fileSystem));
                volume.physicalVolumes.forEach(pv -> lvm.append(SUB_INFO_DELIMITER).append("VOLUME=").append(pv));
                line(out, "LVM", lvm);
            } else {
                // Every other Linux volume (PHYSICAL, UNKNOWN or with a null type) becomes a
                // VOLUME line with DRIVER_TYPE=2, and underscores in the disk ID turn into
                // slashes, e.g. dev_sda becomes dev/sda.
                line(out, "VOLUME", block("PARTITION_UUID", volume.uuid, "VOLUME_ID", volume.path, "NAME", volume.name,
                        "SIZE", volume.size, "DRIVER_TYPE", 2, "DISK_ID", volume.diskId == null ? null : volume.diskId.replace('_', '/')));
            }
        }
        for (Nic nic : nics) {
            line(out, "NIC", block("MAC", nic.mac, "IP", nic.ip, "NAME", nic.name));
        }
        for (VideoAdapter adapter : videoAdapters) {
            // Windows takes the vendor as NAME and multiplies the size by 1048576, so 256 becomes
            // 268435456; because memorySize is a primitive, SIZE is always written, as 0 when
            // unset.
            line(out, "VIDEO_ADAPTER", linux
                    ? block("VENDOR", adapter.vendor, "MODEL", adapter.model, "SIZE", adapter.memorySize)
                    : block("DEVICE_ID", adapter.deviceId, "NAME", adapter.vendor, "SIZE", adapter.memorySize * 1024L * 1024L));
        }
        return out.toString();
    }

    /** One KEY=value line of the script's output, for a value that is set. */
    private static void line(StringBuilder out, String key, Object value) {
        // A null or empty value drops the whole line, so a block whose values are all null writes
        // nothing.
        if (value != null && !value.toString().isEmpty()) {
            out.append(key).append('=').append(value).append('\n');
        }
    }

    /** The "KEY=value @@@ KEY=value" value of a line, of the pairs whose value is set. */
    private static String block(Object... keysAndValues) {
        StringJoiner block = new StringJoiner(SUB_INFO_DELIMITER);
        // Arguments alternate key and value, so callers must pass an even count; with an odd
        // count, keysAndValues[i + 1] runs past the end.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Only null values are dropped here; empty strings and false stay, e.g. IS_BOOT=false.
            if (keysAndValues[i + 1] != null) {
                block.add(keysAndValues[i] + "=" + keysAndValues[i + 1]);
            }
        }
        return block.toString();
    }

    /**
     * One disk; toString prints its name as the Linux ID and its enums by name, e.g.
     * DISK_CONTROLLER_TYPE=NVME.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class Disk {

        public enum TYPE {BASIC, DYNAMIC, UNKNOWN}

        public enum CONTROLLER_TYPE {IDE, SATA, SCSI, NVME, UNKNOWN}

        private String id;
        private String name;
        private Long size;
        private TYPE type;
        private CONTROLLER_TYPE controllerType;
        private String bootRecordType;
        private String status;
        private boolean csv;
        private boolean cluster;
    }

    /**
     * One partition or logical volume; on Linux, its type decides which kind of line toString
     * writes.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class Volume {

        public enum TYPE {PHYSICAL, LOGICAL, UNKNOWN}

        private String uuid;
        private String name;
        private String path;
        private Long size;
        private TYPE type;
        private String typeName;
        private boolean boot;
        private String fileSystem;
        private String fileSystemVersion;
        private String diskId;
        private String diskIdentifier;
        private String status;
        private String layout;
        private String driveLetter;
        /**
         * The physical volumes of a logical volume, each printed as a VOLUME= pair of the LVM
         * line.
         */
        private List<String> physicalVolumes = new ArrayList<>();

        /**
         * Returns the volume so that calls chain like the setters do.
         */
        public Volume addPhysicalVolume(String physicalVolume) {
            physicalVolumes.add(physicalVolume);
            return this;
        }
    }

    /**
     * Linux lines use uuid, Windows lines use deviceId and processorId, and both use name and
     * coreCount.
     */
    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class Cpu {

        private String uuid;
        private String processorId;
        private String deviceId;
        private String name;
        private String architecture;
        private Integer coreCount;
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class Nic {

        private String uuid;
        private String name;
        private String mac;
        private String ip;
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    @Accessors(chain = true)
    public static class VideoAdapter {

        private String deviceId;
        private String name;
        private String vendor;
        private String model;
        /**
         * A primitive, so it defaults to 0 and is never dropped from the output.
         */
        private long memorySize;
    }
}
