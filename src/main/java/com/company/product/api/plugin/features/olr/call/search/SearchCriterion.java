/*
 * Serves as the abstract base of search conditions, each keeping how its value is compared and
 * whether the match is negated. The only constructor is protected, so a concrete subclass such as
 * BasicCriterion must supply both values.
 */
package com.company.product.api.plugin.features.olr.call.search;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * One condition of an application item search.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public abstract class SearchCriterion {

    private MODE mode;
    private boolean negated;

    protected SearchCriterion(MODE mode, boolean negated) {
        this.mode = mode;
        this.negated = negated;
    }

    /**
     * How the attribute value is compared: equal to the value, or containing it.
     */
    public enum MODE {EQUALS, LIKE}
}
