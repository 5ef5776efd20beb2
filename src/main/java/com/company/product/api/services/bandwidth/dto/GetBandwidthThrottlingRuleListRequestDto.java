package com.company.product.api.services.bandwidth.dto;

import com.company.product.ui.api.filter.DataFilterCriterion;
import com.company.product.ui.api.filter.ListRequest;

import java.util.ArrayList;
import java.util.List;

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

    /**
     * The values of the criterion of the name as numbers; an empty list when there is none.
     */
    public List<Integer> getListIntegerValue(String name) {
        List<Integer> result = new ArrayList<>();
        if (getFilter() == null || getFilter().getCriteria() == null) {
            return result;
        }
        for (DataFilterCriterion criterion : getFilter().getCriteria()) {
            if (name.equals(criterion.getName())) {
                if (criterion.getValues() != null) {
                    for (Object value : criterion.getValues()) {
                        result.add(Integer.valueOf(String.valueOf(value)));
                    }
                } else if (criterion.getValue() != null) {
                    result.add(Integer.valueOf(String.valueOf(criterion.getValue())));
                }
            }
        }
        return result;
    }
}
