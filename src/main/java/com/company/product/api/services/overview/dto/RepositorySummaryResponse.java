/*
 * Int counts returned by getRepositorySummary, all starting at 0. totalCount is set on its own and
 * is not computed from the other counts here.
 */
package com.company.product.api.services.overview.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Repositories by their state, with their total and the count of their alarms.
 */
@Data
@Accessors(chain = true)
public class RepositorySummaryResponse {

    private int inaccessibleCount;

    private int lowerCapacityCount;

    private int detachedCount;

    private int goodCount;

    private int totalCount;

    private int issueAlarmCount;
}
