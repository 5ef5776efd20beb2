/*
 * Describes one disk's target storage and controller as a Lombok bean with getters, chained
 * setters and toString.
 */
package com.company.product.api.plugin.plugins.physical.job.recovery.backup;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Where a disk of a backed-up physical machine goes in the recovered VM: the datastore, and the
 * controller it is attached to.
 */
@Getter
@Setter
@Accessors(chain = true)
@ToString
public class DiskMappingInfo {

    private String diskIdentifier;
    private String targetStorage;
    /**
     * Null until set; nothing here picks a default controller.
     */
    private DISK_CONTROLLER_TYPE diskControllerType;

    /**
     * The controller a recovered disk is attached to.
     */
    public enum DISK_CONTROLLER_TYPE {
        /**
         * The order of the constants fixes ordinal() and the order of values(), so reordering them
         * changes both.
         */
        IDE,
        SATA,
        NVME,
        SCSI_BUSLOGIC_PARALLEL,
        SCSI_LSI_LOGIC_PARALLEL,
        SCSI_LSI_LOGIC_SAS,
        SCSI_VMWARE_PARAVIRTUAL
    }
}
