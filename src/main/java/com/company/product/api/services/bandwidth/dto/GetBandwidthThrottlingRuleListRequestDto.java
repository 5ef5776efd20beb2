/*
 * Extends ListRequest with an optional limit range. Because of callSuper, equals, hashCode and
 * toString include the inherited fields, and both bounds are boxed, so either may be null.
 */
package com.company.product.api.services.bandwidth.dto;

import com.company.product.ui.api.filter.ListRequest;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Page, filter and sort of the bandwidth limits, with a range of the limit.
 */
@Data
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
@Accessors(chain = true)
public class GetBandwidthThrottlingRuleListRequestDto extends ListRequest {

    private Integer limitFrom;
    private Integer limitTo;
}
