package com.company.product.api.plugin.features.transporter.call;

import com.company.product.api.plugin.features.transporter.TransporterConstants;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Hardware and system of a physical machine, parsed from the output of the host info script, or
 * the reason it could not be collected.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@Accessors(chain = true)
public class CollectHostInfoResponse {

    public enum OS_TYPE {WINDOWS, LINUX}

    public enum BIOS_TYPE {BIOS, UEFI}

    private boolean available;
    private String errorMessage;
    private TransporterConstants.TRANSPORTER_CONNECTION_ERROR transporterError;
    private OS_TYPE osType;
    private String osName;
    private String osVersion;
    private String hostName;
    private String biosId;
    private BIOS_TYPE biosType;
    private Long memorySize;
    private String memoryType;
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
        private List<String> physicalVolumes = new ArrayList<>();

        public Volume addPhysicalVolume(String physicalVolume) {
            physicalVolumes.add(physicalVolume);
            return this;
        }
    }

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
        private long memorySize;
    }
}
