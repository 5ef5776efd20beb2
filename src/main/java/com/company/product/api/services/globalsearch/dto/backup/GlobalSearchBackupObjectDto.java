/*
 * recPoints is a primitive count that reads zero when unset, and lastPoint is a nullable
 * timestamp.
 */
package com.company.product.api.services.globalsearch.dto.backup;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * The savepoints of a backup: how many there are and when the latest was made.
 */
@Data
@Accessors(chain = true)
public class GlobalSearchBackupObjectDto {

    private int recPoints;
    private DateTime lastPoint;
}
