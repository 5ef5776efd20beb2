/*
 * Pairs a list of throttling rules with an int total; the generated all-args constructor takes
 * them in field order, data then total.
 */
package com.company.product.services.bandwidth.core.call;

import com.company.product.services.bandwidth.core.model.BandwidthThrottlingRule;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class GetBandwidthThrottlingRuleListResponse {
    private List<BandwidthThrottlingRule> data;
    private int total;
}
