/*
 * Every public method builds a new Restriction through copy, which shares the list fields with the
 * old one. This works because those lists are only ever replaced by a new unmodifiable or empty
 * list and never changed in place. Static factories start from an empty restriction and instance
 * methods add one setting at a time, so settings combine by chaining, for example
 * withAlias("a").disjunction().max(10). The package-private members give code in this package the
 * sort keys and a counting form of the same restriction.
 */
package com.company.product.services.core.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * How an attribute query of {@link GenericResolver} is narrowed: its sort order, the most items to
 * return, the associations to join under their own name, whether its attribute conditions are
 * joined by OR instead of AND, and whether text is compared ignoring case. Each method returns a
 * new restriction, so the shared constants are never changed.
 */
public final class Restriction {

    /**
     * Chaining on it, such as NAME_ASC_CI.max(10), gives a new restriction and leaves this
     * constant as it is.
     */
    public static final Restriction NAME_ASC_CI = new Restriction("name", true, true);

    /**
     * One sort key: the attribute, its direction and whether case is ignored; all fields are
     * final.
     */
    static final class Sort {
        final String attribute;
        final boolean asc;
        final boolean ignoreCase;

        Sort(String attribute, boolean asc, boolean ignoreCase) {
            this.attribute = attribute;
            this.asc = asc;
            this.ignoreCase = ignoreCase;
        }
    }

    /**
     * Never null: empty by default and only replaced by unmodifiable lists, so readers need no
     * null checks.
     */
    private List<Sort> sorts = Collections.emptyList();
    private List<String> aliases = Collections.emptyList();
    /**
     * Null means no limit; max sets it and withoutSortsAndMax clears it again.
     */
    private Integer maxResults;
    private boolean disjunction;
    private boolean ignoreCaseEq;

    /**
     * Empty restriction: no sorts, no aliases, no limit, AND-joined and case-sensitive; the
     * factories and copy start from it.
     */
    private Restriction() {
    }

    /**
     * Sorted by the attribute.
     *
     * @param ignoreCase true to sort text without regard to case
     */
    public Restriction(String attribute, boolean asc, boolean ignoreCase) {
        this.sorts = Collections.singletonList(new Sort(attribute, asc, ignoreCase));
    }

    private Restriction copy() {
        Restriction r = new Restriction();
        r.sorts = sorts;
        r.aliases = aliases;
        r.maxResults = maxResults;
        r.disjunction = disjunction;
        r.ignoreCaseEq = ignoreCaseEq;
        return r;
    }

    /**
     * Appends, so the list order is the order in which sorts were added; only asc and desc call
     * it, each on an empty restriction.
     */
    private Restriction withOrder(Sort sort) {
        Restriction r = copy();
        List<Sort> list = new ArrayList<>(sorts);
        list.add(sort);
        r.sorts = Collections.unmodifiableList(list);
        return r;
    }

    public static Restriction asc(String attribute) {
        return new Restriction().withOrder(new Sort(attribute, true, false));
    }

    public static Restriction desc(String attribute) {
        return new Restriction().withOrder(new Sort(attribute, false, false));
    }

    public static Restriction withAlias(String... aliases) {
        Restriction r = new Restriction();
        // Copying the varargs array into a new list keeps later changes to the caller's array out
        // of this restriction.
        r.aliases = Collections.unmodifiableList(new ArrayList<>(Arrays.asList(aliases)));
        return r;
    }

    /**
     * The only way to turn on ignoreCaseEq, since no instance method sets it; to combine it with
     * other settings, start from this factory and chain, because copy keeps the flag.
     */
    public static Restriction ignoreCaseEq() {
        Restriction r = new Restriction();
        r.ignoreCaseEq = true;
        return r;
    }

    public static Restriction useDisjunction() {
        return new Restriction().disjunction();
    }

    /**
     * The same restriction, also joining the association under its own name.
     */
    public Restriction setAlias(String alias) {
        Restriction r = copy();
        List<String> list = new ArrayList<>(aliases);
        list.add(alias);
        r.aliases = Collections.unmodifiableList(list);
        return r;
    }

    /**
     * Joins the attribute conditions by OR.
     */
    public Restriction disjunction() {
        Restriction r = copy();
        r.disjunction = true;
        return r;
    }

    public Restriction max(int maxResults) {
        Restriction r = copy();
        r.maxResults = maxResults;
        return r;
    }

    /**
     * The same restriction without sort order and limit, for counting.
     */
    Restriction withoutSortsAndMax() {
        // Aliases, disjunction and the case flag are kept, so a count covers the same items as the
        // query; for example, NAME_ASC_CI.max(10).withoutSortsAndMax() has no sorts and no limit.
        Restriction r = copy();
        r.sorts = Collections.emptyList();
        r.maxResults = null;
        return r;
    }

    /**
     * Package-private because Sort itself is package-private.
     */
    List<Sort> getSorts() {
        return sorts;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public Integer getMaxResults() {
        return maxResults;
    }

    public boolean isDisjunction() {
        return disjunction;
    }

    public boolean isIgnoreCaseEq() {
        return ignoreCaseEq;
    }

    boolean hasSorts() {
        return !sorts.isEmpty();
    }
}
