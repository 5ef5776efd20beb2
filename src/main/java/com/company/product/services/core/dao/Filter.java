/*
 * Describes a list query in a mutable, chainable form that GenericResolver turns into a Hibernate
 * Criteria. Conditions are added in order. sorts and sortsAsc are read in parallel by index, and
 * start and count page the result only when they are above zero. The list setters copy their input
 * and turn null into an empty list, while the getters hand out the live lists.
 */
package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * What a list query asks for: its conditions (all of which must hold), its sort order, the page
 * (start and count, a count of 0 meaning all) and the associations to join under their own name.
 */
public class Filter {

    private List<FilterCriterion> criteria = new ArrayList<>();
    private List<String> sorts = new ArrayList<>();
    /**
     * Parallel to sorts by index; a missing or null entry counts as ascending in GenericResolver's
     * sort loop.
     */
    private List<Boolean> sortsAsc = new ArrayList<>();
    /**
     * Each alias is left-outer-joined under its own name before any condition is added, so
     * criteria can name paths such as alias.attribute.
     */
    private List<String> aliases = new ArrayList<>();
    private int start = 0;
    /**
     * GenericResolver applies the count only when it is positive, so a negative count also leaves
     * the result unlimited.
     */
    private int count = 0;
    /**
     * When set, GenericResolver counts distinct ids and returns each root entity once, so joins
     * over collections don't repeat items.
     */
    private boolean uniqueResults = false;

    public static Filter create() {
        return new Filter();
    }

    public static Filter create(FilterCriterion... criteria) {
        return new Filter().setCriteria(criteria);
    }

    public static Filter create(List<FilterCriterion> criteria) {
        return new Filter().setCriteria(criteria);
    }

    /**
     * A null or empty value list creates a criterion with no values, as NULL and NOT_NULL need.
     * Otherwise the values go through the collection unwrapping in FilterCriterion.create.
     */
    public static Filter create(String name, FilterCriterion.TYPE type, Object... values) {
        return create(values == null || values.length == 0 ? FilterCriterion.create(name, type)
                : FilterCriterion.create(name, type, values));
    }

    public List<FilterCriterion> getCriteria() {
        return criteria;
    }

    public Filter setCriteria(List<FilterCriterion> criteria) {
        this.criteria = criteria == null ? new ArrayList<>() : new ArrayList<>(criteria);
        return this;
    }

    public Filter setCriteria(FilterCriterion... criteria) {
        this.criteria = criteria == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(criteria));
        return this;
    }

    public Filter add(FilterCriterion criterion) {
        criteria.add(criterion);
        return this;
    }

    /**
     * Adds an equality condition for each entry of the map: attribute name to value.
     */
    public Filter withEqAndCriteria(Map<?, ?> attributeValues) {
        if (attributeValues != null) {
            for (Map.Entry<?, ?> entry : attributeValues.entrySet()) {
                // The key names the attribute through String.valueOf. A null value gives a
                // criterion whose value is null, which GenericResolver turns into an IS NULL test
                // instead of an equality.
                criteria.add(FilterCriterion.create(String.valueOf(entry.getKey()), FilterCriterion.TYPE.EQ, entry.getValue()));
            }
        }
        return this;
    }

    /**
     * Adds one condition that holds when any of the map's attributes holds its text, ignoring case.
     */
    public Filter continueWithILikeOrCriteria(Map<?, ?> attributeTexts) {
        if (attributeTexts != null && !attributeTexts.isEmpty()) {
            List<FilterCriterion> any = new ArrayList<>();
            for (Map.Entry<?, ?> entry : attributeTexts.entrySet()) {
                any.add(FilterCriterion.create(String.valueOf(entry.getKey()), FilterCriterion.TYPE.ILIKE, entry.getValue()));
            }
            // One OR node holds all the text matches, so together they count as a single condition
            // beside the others. With {name: "ab", description: "ab"}, an item matches when either
            // attribute contains "ab", ignoring case.
            criteria.add(new FilterCriterion().setType(FilterCriterion.TYPE.OR).setCriteria(any));
        }
        return this;
    }

    /**
     * Adds the condition that the attribute lies between the two times, both included; with no
     * end time, that it is at or after the start.
     */
    public Filter continueWithBetweenCriteria(String attribute, DateTime from, DateTime to) {
        if (from != null && to != null) {
            criteria.add(FilterCriterion.create(attribute, FilterCriterion.TYPE.BETWEEN, from, to));
        } else if (from != null) {
            criteria.add(FilterCriterion.create(attribute, FilterCriterion.TYPE.GTE, from));
        } else if (to != null) {
            // With only an end time the condition is at or before it; with neither time, nothing
            // is added.
            criteria.add(FilterCriterion.create(attribute, FilterCriterion.TYPE.LTE, to));
        }
        return this;
    }

    /**
     * Asks for all the matches, whatever count was set.
     */
    public Filter setUseUnlimitedCount(boolean useUnlimitedCount) {
        // Passing false leaves count as it is and does not restore an earlier limit.
        if (useUnlimitedCount) {
            this.count = 0;
        }
        return this;
    }

    /**
     * Appends to both parallel lists together, which keeps their indices aligned.
     */
    public Filter withSort(String attribute, boolean asc) {
        sorts.add(attribute);
        sortsAsc.add(asc);
        return this;
    }

    public Filter withRange(int start, int count) {
        this.start = start;
        this.count = count;
        return this;
    }

    public List<String> getSorts() {
        return sorts;
    }

    public Filter setSorts(List<String> sorts) {
        this.sorts = sorts == null ? new ArrayList<>() : new ArrayList<>(sorts);
        return this;
    }

    public List<Boolean> getSortsAsc() {
        return sortsAsc;
    }

    public Filter setSortsAsc(List<Boolean> sortsAsc) {
        this.sortsAsc = sortsAsc == null ? new ArrayList<>() : new ArrayList<>(sortsAsc);
        return this;
    }

    public String getFirstSortAttribute() {
        return sorts.isEmpty() ? null : sorts.get(0);
    }

    /**
     * Ascending unless the first sort says otherwise.
     */
    public boolean getFirstSortAscAttribute() {
        return sortsAsc.isEmpty() || sortsAsc.get(0) == null || sortsAsc.get(0);
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Filter setAliases(Collection<String> aliases) {
        this.aliases = aliases == null ? new ArrayList<>() : new ArrayList<>(aliases);
        return this;
    }

    public int getStart() {
        return start;
    }

    public Filter setStart(int start) {
        this.start = start;
        return this;
    }

    public int getCount() {
        return count;
    }

    public Filter setCount(int count) {
        this.count = count;
        return this;
    }

    public boolean isUniqueResults() {
        return uniqueResults;
    }

    public Filter setUniqueResults(boolean uniqueResults) {
        this.uniqueResults = uniqueResults;
        return this;
    }

    @Override
    public String toString() {
        return "Filter{criteria=" + criteria + ", sorts=" + sorts + ", sortsAsc=" + sortsAsc + ", aliases=" + aliases
                + ", start=" + start + ", count=" + count + "}";
    }
}
