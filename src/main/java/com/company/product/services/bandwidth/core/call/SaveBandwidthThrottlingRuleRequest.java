/*
 * Carries the fields for saving a bandwidth throttling rule, including its schedule and target
 * vids, via Lombok chained setters.
 */
package com.company.product.services.bandwidth.core.call;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;
import com.company.product.services.util.schedule.model.Schedule;

import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class SaveBandwidthThrottlingRuleRequest {
    /**
     * Boxed Long, so the id can be left null.
     */
    private Long id;
    private BandwidthThrottlingRule.TYPE type;
    private String name;
    private Long limitNumber;
    private BandwidthThrottlingRule.LIMIT_UNIT limitUnit;
    private BandwidthThrottlingRule.STATE state;
    private Schedule schedule;
    /**
     * Held as a Set, so duplicate target vids collapse into one entry.
     */
    private Set<String> targetVids;
}
