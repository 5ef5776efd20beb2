/*
 * Collects conditions in the order they are added and renders them as one FIQL string for the
 * query service. AddCondition returns the filter, so calls can be chained.
 */
package com.company.product.libs.vcloud.service.call.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.ToString;

/**
 * A filter of the vCloud query service in FIQL form, built from conditions, e.g.
 * "vc==urn:vcloud:vimserver:1,vc==urn:vcloud:vimserver:2".
 */
@ToString
public class Filter {

    private final List<Condition> conditions = new ArrayList<>();

    public Filter AddCondition(Condition condition) {
        conditions.add(condition);
        return this;
    }

    /**
     * Returns the filter's own list, so any change made through it changes the filter.
     */
    public List<Condition> getConditions() {
        return conditions;
    }

    public boolean isEmpty() {
        return conditions.isEmpty();
    }

    /**
     * The FIQL text; each condition after the first is joined with the operator of the one
     * before it. An empty filter gives null.
     */
    public String toQueryText() {
        if (conditions.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < conditions.size(); i++) {
            Condition condition = conditions.get(i);
            if (i > 0) {
                // The separator comes from the previous condition, so the last condition's
                // operator is never written. For example, (vc,==,a,",") then (vc,==,b,";") give
                // "vc==a,vc==b".
                sb.append(conditions.get(i - 1).getConditionOperator());
            }
            sb.append(condition.getField()).append(condition.getOperator()).append(condition.getValue());
        }
        return sb.toString();
    }
}
