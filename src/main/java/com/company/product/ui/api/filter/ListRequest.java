/*
 * Wraps a DataFilter and reads the values of its top-level criteria by field name. Single-value
 * getters use the first criterion with that name, preferring its single value and then the first
 * of its values. List getters gather the values of every criterion with that name and convert each
 * one. Nested AND or OR criteria are not searched.
 */
package com.company.product.ui.api.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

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
        // Matches only top-level criteria; a criterion nested inside an AND or OR is not found.
        return findCriterion(name) != null;
    }

    /**
     * The value of the criterion of the name as text, null when there is none.
     */
    public String getStringValue(String name) {
        // Only the first criterion with the name is used, even if more share it.
        DataFilterCriterion criterion = findCriterion(name);
        if (criterion == null) {
            return null;
        }
        // A single value wins over the list when both are set.
        if (criterion.getValue() != null) {
            return criterion.getValue();
        }
        // Example: values ["3", "4"] with no single value give "3"; a null or empty list gives
        // null.
        return criterion.getValues() == null || criterion.getValues().isEmpty() ? null : criterion.getValues().get(0);
    }

    /**
     * The value of the criterion of the name as a number, null when there is none.
     */
    public Integer getIntValue(String name) {
        String value = getStringValue(name);
        // A value that is not an integer makes Integer.valueOf throw NumberFormatException.
        return value == null ? null : Integer.valueOf(value);
    }

    public List<String> getListStringValue(String name) {
        return getListValue(name, Function.identity());
    }

    public List<Integer> getListIntegerValue(String name) {
        return getListValue(name, Integer::valueOf);
    }

    public List<Long> getListLongValue(String name) {
        return getListValue(name, Long::valueOf);
    }

    /**
     * The values (or the single value) of the criteria of the name, converted; an empty list when
     * there are none.
     */
    private <T> List<T> getListValue(String name, Function<String, T> converter) {
        // A new list is returned on every call, so callers can modify it.
        List<T> result = new ArrayList<>();
        if (filter == null || filter.getCriteria() == null) {
            return result;
        }
        // Unlike the single-value getters, every criterion with the name contributes, in the
        // filter's order.
        for (DataFilterCriterion criterion : filter.getCriteria()) {
            if (name.equals(criterion.getName())) {
                // A non-null values list is used even when it is empty, and the single value is
                // then ignored.
                if (criterion.getValues() != null) {
                    for (String value : criterion.getValues()) {
                        result.add(converter.apply(value));
                    }
                } else if (criterion.getValue() != null) {
                    result.add(converter.apply(criterion.getValue()));
                }
            }
        }
        return result;
    }

    private DataFilterCriterion findCriterion(String name) {
        // A null name or missing criteria give null instead of throwing.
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
