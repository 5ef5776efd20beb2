/*
 * A mutable request whose Lombok setters return the instance, so a caller can fill it in one
 * chain.
 */
package com.company.product.services.savepoint.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The job's retention options applied to the savepoints of one target object. The counts are
 * boxed, so an unset count stays null.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class ApplySavepointPolicyRequest {

    private String targetObjectVid;
    /**
     * Held as the raw id string; it is not checked here.
     */
    private String targetTimezoneId;
    private Integer maxSavepointCount;
    private Integer keepDayCount;
    private Integer keepWeekCount;
    private Integer keepMonthCount;
    private Integer keepYearCount;
    private Integer keepImmutableSavepointCount;
}
