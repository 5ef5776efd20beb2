/*
 * Describes one filter condition sent by a page: a field name, a comparison type, and a single
 * value or a list of values. AND and OR criteria hold nested criteria, which add appends to.
 */
package com.company.product.ui.api.filter;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One condition of a list filter sent by a page: a field name, a comparison and its value (or
 * values). AND and OR group the nested criteria.
 */
@Data
@Accessors(chain = true)
public class DataFilterCriterion {

    public enum TYPE {
        AND,
        OR,
        EQ,
        IEQ,
        NEQ,
        NOT,
        INEQ,
        LIKE,
        ILIKE,
        INOTLIKE,
        ISTARTWITH,
        IENDWITH,
        IN,
        NIN,
        NOT_IN,
        GT,
        GTE,
        LT,
        LTE,
        BETWEEN,
        NULL,
        NOT_NULL,
        EMPTY
    }

    private String name;
    private TYPE type;
    /**
     * Single value for most comparisons; ListRequest returns it before the list when both are set.
     */
    private String value;
    /**
     * List of values, for types such as IN or BETWEEN; ListRequest's list getters prefer it over
     * the single value.
     */
    private List<String> values;
    private List<DataFilterCriterion> criteria;

    public static DataFilterCriterion create(Object name, TYPE type) {
        // The name is taken from toString, so an enum constant naming a field can be passed.
        return new DataFilterCriterion().setName(name == null ? null : name.toString()).setType(type);
    }

    /**
     * Adds a nested criterion (of an AND or OR).
     */
    public DataFilterCriterion add(DataFilterCriterion criterion) {
        // The nested list starts as null and is created on the first add.
        if (criteria == null) {
            criteria = new ArrayList<>();
        }
        criteria.add(criterion);
        return this;
    }
}
