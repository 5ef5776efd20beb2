/*
 * Groups criteria and states how they combine. Its MODE is a separate enum from
 * SearchCriterion.MODE: this one joins conditions together, while that one compares a single
 * value.
 */
package com.company.product.api.plugin.features.olr.call.search;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Conditions an item must meet all of (conjunction) or any of (disjunction).
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@NoArgsConstructor
public class SearchCriteria {

    private SearchCriterion[] criteria;
    private MODE mode;

    public SearchCriteria(SearchCriterion[] criteria, MODE mode) {
        this.criteria = criteria;
        this.mode = mode;
    }

    public enum MODE {CONJUNCTION, DISJUNCTION}
}
