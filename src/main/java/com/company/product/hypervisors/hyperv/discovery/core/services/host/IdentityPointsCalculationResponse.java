/*
 * Holds the result of an identity scoring: a total and the map of matched attribute names to
 * weights. The constructor keeps the caller's map reference and getValues returns that same
 * reference, so later changes to the map are visible through this object. There are no setters.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services.host;

import java.util.Map;

/**
 * Result of identity scoring: the total points, and the matched attribute names mapped to their
 * weights.
 */
public class IdentityPointsCalculationResponse {

    private int points;
    private Map<String, Integer> values;

    public IdentityPointsCalculationResponse(int points, Map<String, Integer> values) {
        this.points = points;
        this.values = values;
    }

    public int getPoints() {
        return points;
    }

    public Map<String, Integer> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "IdentityPointsCalculationResponse{" +
                "points=" + points +
                ", values=" + values +
                '}';
    }
}
