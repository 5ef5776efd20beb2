/*
 * Holds one date and one byte count; Lombok @Data makes it a value type with equals and hashCode,
 * and its setters return this.
 */
package com.company.product.services.backup.object.dto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The bytes consumed by the savepoints created during one day, from date on.
 */
@Data
@Accessors(chain = true)
public class BackupSizeInfo {
    private DateTime date;
    private long size;
}
