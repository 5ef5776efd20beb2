/*
 * Wraps the expiration map of a calculation; the map passed in is stored and returned as is, so
 * later changes to it show through.
 */
package com.company.product.services.savepoint.core.call;

import java.util.Map;

import org.joda.time.DateTime;

/**
 * Expiration date of each savepoint, keyed by its creation time. A savepoint missing from the map
 * has no expiration date.
 */
public class CalculateExpiredDateResponse {

    private final Map<DateTime, DateTime> expiredMap;

    public CalculateExpiredDateResponse(Map<DateTime, DateTime> expiredMap) {
        this.expiredMap = expiredMap;
    }

    public Map<DateTime, DateTime> getExpiredMap() {
        return expiredMap;
    }
}
