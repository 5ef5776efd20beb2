/*
 * Result holder of a survivor calculation, read through Lombok getters; the constructor stores
 * each collection as given, without copying.
 */
package com.company.product.services.savepoint.core.call;

import com.company.product.services.savepoint.util.RetentionPolicy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import lombok.Getter;

/**
 * The creation times of the savepoints to keep, the policies that kept them, the moment and zone
 * the retention was calculated against, and the expiration dates worked out for tape copies.
 */
@Getter
public class DetermineSurvivorsResponse {

    private final List<DateTime> survivors;
    /**
     * Keyed by the policy that kept a savepoint; one creation time may appear under several
     * policies, as SurvivorsCounter builds it.
     */
    private final Map<RetentionPolicy, Set<DateTime>> usedRetentionPolicies;
    private final DateTime referencePoint;
    /**
     * Null when the request named no timezone.
     */
    private final DateTimeZone timeZone;
    /**
     * Maps creation time to expiration date, as in CalculateExpiredDateResponse.
     */
    private final Map<DateTime, DateTime> expiredMap;
    /**
     * Each creation time appears at most once, since the field is a Set.
     */
    private final Set<DateTime> neverExpiredList;

    public DetermineSurvivorsResponse(List<DateTime> survivors, Map<RetentionPolicy, Set<DateTime>> usedRetentionPolicies,
                                      DateTime referencePoint, DateTimeZone timeZone,
                                      Map<DateTime, DateTime> expiredMap, Set<DateTime> neverExpiredList) {
        this.survivors = survivors;
        this.usedRetentionPolicies = usedRetentionPolicies;
        this.referencePoint = referencePoint;
        this.timeZone = timeZone;
        this.expiredMap = expiredMap;
        this.neverExpiredList = neverExpiredList;
    }
}
