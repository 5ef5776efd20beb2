/*
 * Mutable value object that is filled field by field. Lombok generates getters, setters and
 * toString, and chained accessors make each setter return the object, so one backup can be built
 * in a single expression.
 */
package com.company.product.hypervisors.oraclerman.rman.dto;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.joda.time.DateTime;

/**
 * One backup set as RMAN lists it. The name is the backup tag, the size is in KB and the SCN is the
 * largest checkpoint SCN of its data files.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class OracleRmanBackupInfo {

    private String key;
    private OracleRmanDatabaseSavepoint.BACKUP_TYPE backupType;
    private OracleRmanDatabaseSavepoint.STATUS status;
    private OracleRmanDatabaseSavepoint.DEVICE_TYPE deviceType;
    private String name;
    private Integer level;
    private Boolean compressed;
    private Long scn;
    private DateTime scnTime;
    private Long size;
    private String backupPiece;

    /**
     * True only for status AVAILABLE. Calling equals on the constant makes a null status give
     * false instead of throwing.
     */
    public boolean isAvailable() {
        return OracleRmanDatabaseSavepoint.STATUS.AVAILABLE.equals(status);
    }
}
