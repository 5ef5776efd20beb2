/*
 * Lombok generates only getters here. Every setter is written by hand to assign its field and
 * return self(), so a chain on JobObjectComponentMappingDto stays typed as that class without
 * casts.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Getter;

/**
 * Where a component of a source item, such as a disk or a network interface, goes on the target.
 * The setters return the concrete mapping type, so a chain of them yields the subclass.
 */
@Getter
public class ComponentMappingDto<T extends ComponentMappingDto<T>> {

    private String sourceVid;
    private String sourceIdentifier;
    private String targetVid;
    private String target;
    /**
     * securityGroupVids is a single String, not an array like JobContainerDto.targetVid.
     */
    private String securityGroupVids;
    private String availabilityZoneVid;
    private String primaryIp;
    private MAPPING_TYPE type;
    private DISK_CONTROLLER_TYPE diskControllerType;

    public enum MAPPING_TYPE {
        NORMAL,
        SKIP
    }

    /**
     * KEEP_SOURCE_CONFIGURATION is the only value that names no controller kind.
     */
    public enum DISK_CONTROLLER_TYPE {
        KEEP_SOURCE_CONFIGURATION,
        IDE,
        SATA,
        NVME,
        SCSI_BUSLOGIC_PARALLEL,
        SCSI_LSI_LOGIC_PARALLEL,
        SCSI_LSI_LOGIC_SAS,
        SCSI_VMWARE_PARAVIRTUAL
    }

    /**
     * The unchecked cast holds only when each subclass passes itself as T, as both mapping
     * subclasses do. A class declared as A extends ComponentMappingDto<B> would have this A
     * returned as a B, and a ClassCastException would be thrown at the caller.
     */
    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    public T setSourceVid(String sourceVid) {
        this.sourceVid = sourceVid;
        return self();
    }

    public T setSourceIdentifier(String sourceIdentifier) {
        this.sourceIdentifier = sourceIdentifier;
        return self();
    }

    public T setTargetVid(String targetVid) {
        this.targetVid = targetVid;
        return self();
    }

    public T setTarget(String target) {
        this.target = target;
        return self();
    }

    public T setSecurityGroupVids(String securityGroupVids) {
        this.securityGroupVids = securityGroupVids;
        return self();
    }

    public T setAvailabilityZoneVid(String availabilityZoneVid) {
        this.availabilityZoneVid = availabilityZoneVid;
        return self();
    }

    public T setPrimaryIp(String primaryIp) {
        this.primaryIp = primaryIp;
        return self();
    }

    public T setType(MAPPING_TYPE type) {
        this.type = type;
        return self();
    }

    public T setDiskControllerType(DISK_CONTROLLER_TYPE diskControllerType) {
        this.diskControllerType = diskControllerType;
        return self();
    }
}
