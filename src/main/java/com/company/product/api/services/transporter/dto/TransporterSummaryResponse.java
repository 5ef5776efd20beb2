/*
 * Counter bean whose counts are primitives starting at 0. issueAlarmCount is a long, while the
 * transporter counts are ints.
 */
package com.company.product.api.services.transporter.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Transporters by their state, with their total and the count of their alarms.
 */
@Data
@Accessors(chain = true)
public class TransporterSummaryResponse {

    private int inaccessibleCount;

    private int workingCount;

    private int idleCount;

    private int totalCount;

    private long issueAlarmCount;
}
