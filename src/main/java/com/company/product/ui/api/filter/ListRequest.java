package com.company.product.ui.api.filter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A request for a list with a filter.
 */
@Data
@Accessors(chain = true)
public class ListRequest {

    /**
     * Name of the filter field.
     */
    public static final String FILTER = "filter";

    private DataFilter filter;

    /**
     * True when the filter has a criterion of the name.
     */
    public boolean containsCriterion(String name) {
        return findCriterion(name) != null;
    }

    /**
     * The value of the criterion of the name as text, null when there is none.
     */
    public String getStringValue(String name) {
        DataFilterCriterion criterion = findCriterion(name);
        if (criterion == null) {
            return null;
        }
        if (criterion.getValue() != null) {
            return String.valueOf(criterion.getValue());
        }
        return criterion.getValues() == null || criterion.getValues().isEmpty() ? null : String.valueOf(criterion.getValues().get(0));
    }

    private DataFilterCriterion findCriterion(String name) {
        if (filter == null || filter.getCriteria() == null || name == null) {
            return null;
        }
        for (DataFilterCriterion criterion : filter.getCriteria()) {
            if (name.equals(criterion.getName())) {
                return criterion;
            }
        }
        return null;
    }
}
