/*
 * Holds either a leaf condition (name, type, value or values) or, for AND and OR, a group of
 * sub-criteria. GenericResolver.toCriterion reads the type first. It looks at criteria only for
 * AND and OR, and at name, value and values otherwise. Single-operand comparisons use value; IN,
 * NIN and BETWEEN use values.
 */
package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * One condition of a {@link Filter}: an attribute, a comparison and its value or values, or, for
 * AND and OR, a group of conditions.
 */
public class FilterCriterion {

    public enum TYPE {
        AND,
        OR,
        EQ,
        IEQ,
        NEQ,
        INEQ,
        LIKE,
        ILIKE,
        INOTLIKE,
        ISTARTWITH,
        IENDWITH,
        IN,
        NIN,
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
     * The main operand. create sets it from the arguments, so EQ, LIKE and the range comparisons
     * never need to read values.
     */
    private Object value;
    /**
     * All operands for IN, NIN and BETWEEN. The list is empty by default, and setValues keeps it
     * from ever being null.
     */
    private List<Object> values = new ArrayList<>();
    private List<FilterCriterion> criteria = new ArrayList<>();

    public static FilterCriterion create(String name, TYPE type) {
        return new FilterCriterion().setName(name).setType(type);
    }

    /**
     * A single collection or array is taken as the list of values (for IN, NIN, BETWEEN); the first
     * value is also the criterion's value.
     */
    public static FilterCriterion create(String name, TYPE type, Object... values) {
        FilterCriterion criterion = create(name, type);
        // An explicit null array, such as (Object[]) null, leaves both value and values empty.
        if (values == null) {
            return criterion;
        }
        // Unwrapping lets a caller pass a list as the one argument: create("id", IN,
        // Arrays.asList(1L, 2L)) and create("id", IN, 1L, 2L) both give values [1, 2].
        if (values.length == 1 && values[0] instanceof Collection) {
            criterion.setValues(new ArrayList<>((Collection<?>) values[0]));
        } else if (values.length == 1 && values[0] instanceof Object[]) {
            criterion.setValues(Arrays.asList((Object[]) values[0]));
        } else {
            criterion.setValues(Arrays.asList(values));
        }
        // With one argument, value is that argument itself, even a collection, whose elements then
        // fill values. With several arguments value is the first of them, and with none it is
        // null.
        criterion.value = values.length == 1 ? values[0] : (criterion.values.isEmpty() ? null : criterion.values.get(0));
        return criterion;
    }

    /**
     * The path of an attribute below an alias, such as "repository.id".
     */
    public static String alias(String aliasName, String attribute) {
        return aliasName + "." + attribute;
    }

    public String getName() {
        return name;
    }

    public FilterCriterion setName(String name) {
        this.name = name;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public FilterCriterion setType(TYPE type) {
        this.type = type;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public FilterCriterion setValue(Object value) {
        this.value = value;
        return this;
    }

    public List<Object> getValues() {
        return values;
    }

    public FilterCriterion setValues(List<?> values) {
        this.values = values == null ? new ArrayList<>() : new ArrayList<>(values);
        return this;
    }

    public List<FilterCriterion> getCriteria() {
        return criteria;
    }

    public FilterCriterion setCriteria(FilterCriterion... criteria) {
        this.criteria = criteria == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(criteria));
        return this;
    }

    public FilterCriterion setCriteria(List<FilterCriterion> criteria) {
        this.criteria = criteria == null ? new ArrayList<>() : new ArrayList<>(criteria);
        return this;
    }

    @Override
    public String toString() {
        if (type == TYPE.AND || type == TYPE.OR) {
            return type + criteria.toString();
        }
        // Prints the list when there are several operands and the single value otherwise, for
        // example "id IN [1, 2]" or "name EQ abc".
        return name + " " + type + " " + (values.size() > 1 ? values : value);
    }
}
