/*
 * Collects, for one action type and hypervisor type, the action and run counts with the lists of
 * summaries and runs. generateKey joins the same two fields the summary and run classes join, so
 * all of them can be grouped under one string.
 */
package com.company.product.api.support.productUsageBundle;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Statistics of the site recovery actions of one type (failover or failback). Filled by alias
 * from a query result, so the property names follow the query's column aliases.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryActionStatisticInfo {

    private String jobType;

    private String hvType;

    private Integer noOfActions;

    private Integer noOfSuccessfulActionRuns;

    private Integer noOfFailedActionRuns;

    private List<SiteRecoveryActionSummaryInfo> actionSummaries;

    private List<SuccessfulJobRunInfo> successfulActionRuns;

    private List<FailedJobRunInfo> failedActionRuns;

    /**
     * The key of these statistics: the action type followed by the hypervisor type, as in
     * FAILOVERNONE.
     */
    public String generateKey() {
        // Plain concatenation with no separator; a null part prints as the text null, so jobType
        // FAILOVER with hvType null gives FAILOVERnull.
        return jobType + hvType;
    }
}
