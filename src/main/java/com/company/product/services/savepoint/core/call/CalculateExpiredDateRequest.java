/*
 * Mutable holder for the inputs of an expiration-date calculation: savepoints keyed by date-time,
 * optional day, week, month and year counts, and one flag. Every setter returns this, so a request
 * can be built in one chained expression. Nothing is validated, and the map is stored as the
 * reference the caller passes in.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Map;

import org.joda.time.DateTime;

public class CalculateExpiredDateRequest {

    /**
     * Keyed by DateTime, so two savepoints with an equal date-time key cannot both be held; the
     * later put replaces the earlier.
     */
    private Map<DateTime, Savepoint> savepointMap;

    /**
     * The counts are boxed Integer, so null means not set and is distinct from zero.
     */
    private Integer days;

    private Integer weeks;

    private Integer months;

    private Integer years;

    /**
     * Primitive flag, so it reads false until it is set.
     */
    private boolean hasFullIncrementalSavepoint;

    public Map<DateTime, Savepoint> getSavepointMap() {
        return savepointMap;
    }

    public CalculateExpiredDateRequest setSavepointMap(Map<DateTime, Savepoint> savepointMap) {
        this.savepointMap = savepointMap;
        return this;
    }

    public Integer getDays() {
        return days;
    }

    public CalculateExpiredDateRequest setDays(Integer days) {
        this.days = days;
        return this;
    }

    public Integer getWeeks() {
        return weeks;
    }

    public CalculateExpiredDateRequest setWeeks(Integer weeks) {
        this.weeks = weeks;
        return this;
    }

    public Integer getMonths() {
        return months;
    }

    public CalculateExpiredDateRequest setMonths(Integer months) {
        this.months = months;
        return this;
    }

    public Integer getYears() {
        return years;
    }

    public CalculateExpiredDateRequest setYears(Integer years) {
        this.years = years;
        return this;
    }

    public boolean isHasFullIncrementalSavepoint() {
        return hasFullIncrementalSavepoint;
    }

    public CalculateExpiredDateRequest setHasFullIncrementalSavepoint(boolean hasFullIncrementalSavepoint) {
        this.hasFullIncrementalSavepoint = hasFullIncrementalSavepoint;
        return this;
    }

    @Override
    public String toString() {
        // Prints the counts and the flag but leaves out the savepoint map.
        return "CalculateExpiredDateRequest" +
                "{" +
                ", days=" + days +
                ", weeks=" + weeks +
                ", months=" + months +
                ", years=" + years +
                ", hasFullIncrementalSavepoint=" + hasFullIncrementalSavepoint +
                '}';
    }
}
