/*
 * Inventory node for one RMAN backup savepoint, with enums for backup type, status and device
 * type, and no constructor besides the default.
 */
package com.company.product.api.hypervisors.oraclerman.inventory.model;

import com.company.product.api.services.inventory.model.InventoryNodeImpl;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDatabaseSavepointNodeDto extends InventoryNodeImpl {

    /**
     * UNKNOWN is declared first in each enum here, so it has ordinal 0; reordering constants
     * changes their ordinal() values.
     */
    public enum BACKUP_TYPE {
        UNKNOWN,
        FULL,
        INCREMENTAL_DIFFERENTIAL,
        INCREMENTAL_CUMULATIVE
    }

    public enum STATUS {
        UNKNOWN,
        AVAILABLE
    }

    public enum DEVICE_TYPE {
        UNKNOWN,
        DISK,
        TAPE
    }

    private Long id;

    private OracleRmanDatabaseSavepointNodeDto.BACKUP_TYPE backupType;

    private OracleRmanDatabaseSavepointNodeDto.STATUS status;

    private OracleRmanDatabaseSavepointNodeDto.DEVICE_TYPE deviceType;

    private String key;

    private Boolean compressed;

    /**
     * Every field is boxed or an object, so each stays null until set; scnTime is a Joda DateTime.
     */
    private Long scn;

    private DateTime scnTime;

    private Integer level;

    private Long size;
}
