/*
 * Holds the counts for a tape summary; the alarm count is a long while the others are ints, and
 * all of them read 0 when unset.
 */
package com.company.product.api.services.tape.tapeStatistic.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Tape devices, cartridges and backups, with the count of their alarms.
 */
@Data
@Accessors(chain = true)
public class TapeSummaryStatisticResponse {

    private long issueAlarmCount;

    private int deviceCount;

    private int tapeCount;

    private int backupCount;
}
