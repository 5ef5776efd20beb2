/*
 * Collects filter, sort and paging parameters for listing bandwidth throttling rules, with Lombok
 * getters and chained setters.
 */
package com.company.product.services.bandwidth.core.call;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;

import java.sql.Time;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetBandwidthThrottlingRuleListRequest {
    private String name;
    private String ruleName;
    private String jobName;
    /**
     * Both limit bounds default to -1 rather than null when never set.
     */
    private Integer limitFrom = -1;
    private Integer limitTo = -1;
    private Time startTime;
    private Time endTime;
    private BandwidthThrottlingRule.LIMIT_UNIT limitUnit;
    private List<BandwidthThrottlingRule.TYPE> types;
    private List<BandwidthThrottlingRule.STATE> states;
    /**
     * count, start and sortAsc are primitives, so unset they read as 0, 0 and false.
     */
    private int count;
    private String sortColumnName;
    private boolean sortAsc;
    private int start;
}
