/*
 * Holds a concrete criterion on one attribute, named as a string. Inside this class, MODE resolves
 * to the inherited SearchCriterion.MODE, not SearchCriteria.MODE. The value is an Object, so its
 * type depends on the attribute.
 */
package com.company.product.api.plugin.features.olr.call.search;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * A condition on one attribute of an item.
 */
@Getter
@Setter
@ToString(callSuper = true)
@Accessors(chain = true)
public class BasicCriterion extends SearchCriterion {

    private String attribute;
    private Object value;

    public BasicCriterion(MODE mode, boolean negated, String attribute, Object value) {
        super(mode, negated);
        this.attribute = attribute;
        this.value = value;
    }
}
