/*
 * Callers add kept savepoints per retention policy, then read unique() for the survivors and
 * getUsedPolicies() for the per-policy sets.
 */
package com.company.product.services.savepoint.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;

/**
 * Collects the savepoints (by creation time) that survive retention, under the policy that kept
 * each. One savepoint may be kept by several policies; unique() lists it once.
 */
public class SurvivorsCounter {

    /**
     * EnumMap keeps policies in declaration order, and the TreeSets keep times sorted and store
     * each instant once.
     */
    private final Map<RetentionPolicy, Set<DateTime>> usedPolicies = new EnumMap<>(RetentionPolicy.class);

    public void add(RetentionPolicy policy, DateTime savepoint) {
        usedPolicies.computeIfAbsent(policy, key -> new TreeSet<>()).add(savepoint);
    }

    public void addAll(RetentionPolicy policy, Collection<DateTime> savepoints) {
        if (savepoints == null || savepoints.isEmpty()) {
            // Skipping null or empty input keeps a policy out of the map until it keeps something.
            return;
        }
        usedPolicies.computeIfAbsent(policy, key -> new TreeSet<>()).addAll(savepoints);
    }

    /**
     * The kept savepoints, each once, oldest first.
     */
    public List<DateTime> unique() {
        Set<DateTime> all = new TreeSet<>();
        usedPolicies.values().forEach(all::addAll);
        // For example, one policy with {1, 3} and another with {3, 5} give [1, 3, 5].
        return new ArrayList<>(all);
    }

    public Map<RetentionPolicy, Set<DateTime>> getUsedPolicies() {
        // Returns the live map.
        return usedPolicies;
    }
}
