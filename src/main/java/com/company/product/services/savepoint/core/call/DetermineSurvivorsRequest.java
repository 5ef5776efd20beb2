/*
 * Fluent request for deciding which savepoints survive retention. It carries the candidate
 * savepoints keyed by date-time, a target time zone id, optional count limits, flags, the target
 * item and a date from which retention applies. Every setter returns this for chaining, and no
 * field is validated or copied.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Map;

import org.joda.time.DateTime;

public class DetermineSurvivorsRequest {

    /**
     * Kept as a plain id string; no zone parsing or checking happens here.
     */
    private String targetTimezoneId;
    /**
     * Candidates are keyed by DateTime, so each key holds at most one savepoint. The map reference
     * is stored as given.
     */
    private Map<DateTime, Savepoint> candidates;
    /**
     * Each limit is a boxed Integer, so null stands for unset and differs from an explicit zero.
     */
    private Integer maxSavepointCount;
    private Integer keepDayCount;
    private Integer keepWeekCount;
    private Integer keepMonthCount;
    private Integer keepYearCount;
    private Integer keepImmutableCount;
    /**
     * The boolean fields are primitives and default to false when their setters are never called.
     */
    private boolean hasIncrementalSavepointType;
    private Identifiable targetItem;
    private boolean backupToTape;
    /**
     * Null until it is set.
     */
    private DateTime applyRetentionFrom;

    public String getTargetTimezoneId() {
        return targetTimezoneId;
    }

    public DetermineSurvivorsRequest setTargetTimezoneId(String targetTimezoneId) {
        this.targetTimezoneId = targetTimezoneId;
        return this;
    }

    public Map<DateTime, Savepoint> getCandidates() {
        return candidates;
    }

    public DetermineSurvivorsRequest setCandidates(Map<DateTime, Savepoint> candidates) {
        this.candidates = candidates;
        return this;
    }

    public Integer getMaxSavepointCount() {
        return maxSavepointCount;
    }

    public DetermineSurvivorsRequest setMaxSavepointCount(Integer maxSavepointCount) {
        this.maxSavepointCount = maxSavepointCount;
        return this;
    }

    public Integer getKeepDayCount() {
        return keepDayCount;
    }

    public DetermineSurvivorsRequest setKeepDayCount(Integer keepDayCount) {
        this.keepDayCount = keepDayCount;
        return this;
    }

    public Integer getKeepWeekCount() {
        return keepWeekCount;
    }

    public DetermineSurvivorsRequest setKeepWeekCount(Integer keepWeekCount) {
        this.keepWeekCount = keepWeekCount;
        return this;
    }

    public Integer getKeepMonthCount() {
        return keepMonthCount;
    }

    public DetermineSurvivorsRequest setKeepMonthCount(Integer keepMonthCount) {
        this.keepMonthCount = keepMonthCount;
        return this;
    }

    public Integer getKeepYearCount() {
        return keepYearCount;
    }

    public DetermineSurvivorsRequest setKeepYearCount(Integer keepYearCount) {
        this.keepYearCount = keepYearCount;
        return this;
    }

    public boolean isHasIncrementalSavepointType() {
        return hasIncrementalSavepointType;
    }

    public DetermineSurvivorsRequest setHasIncrementalSavepointType(boolean hasIncrementalSavepointType) {
        this.hasIncrementalSavepointType = hasIncrementalSavepointType;
        return this;
    }


    public Integer getKeepImmutableCount() {
        return keepImmutableCount;
    }

    public DetermineSurvivorsRequest setKeepImmutableCount(Integer keepImmutableCount) {
        this.keepImmutableCount = keepImmutableCount;
        return this;
    }


    public Identifiable getTargetItem() {
        return targetItem;
    }

    public DetermineSurvivorsRequest setTargetItem(Identifiable targetItem) {
        this.targetItem = targetItem;
        return this;
    }

    public boolean isBackupToTape() {
        return backupToTape;
    }

    public DetermineSurvivorsRequest setBackupToTape(boolean backupToTape) {
        this.backupToTape = backupToTape;
        return this;
    }

    public DateTime getApplyRetentionFrom() {
        return applyRetentionFrom;
    }

    public DetermineSurvivorsRequest setApplyRetentionFrom(DateTime applyRetentionFrom) {
        this.applyRetentionFrom = applyRetentionFrom;
        return this;
    }
}
