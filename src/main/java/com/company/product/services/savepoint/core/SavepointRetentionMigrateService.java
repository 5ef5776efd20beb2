package com.company.product.services.savepoint.core;

import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateRequest;
import com.company.product.services.savepoint.core.call.CalculateExpiredDateResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Gives savepoints expiry dates by calendar period. For each period set in the request, it keeps
 * one savepoint per bucket, from the current bucket back to the oldest savepoint's. That savepoint
 * expires at its own time plus N periods.
 */
@Service
public class SavepointRetentionMigrateService {


    @Autowired
    protected BackupObjectService backupObjectService;

    @Transactional (readOnly = true)
    public CalculateExpiredDateResponse calculateExpirationDate(CalculateExpiredDateRequest request) throws SavepointServiceException {

        try {
            // Bucket boundaries are taken in the zone of the current time.
            DateTime nowTz = DatetimeUtils.getCurrentDatetime();
            Map<DateTime, Savepoint> spMap = request.getSavepointMap();
            List<DateTime> spIdList = new ArrayList<> (spMap.keySet());
            if (spIdList.isEmpty()) {
                // No savepoints gives an empty result. A null request or map is wrapped in
                // SavepointServiceException.
                return new CalculateExpiredDateResponse(Collections.<DateTime, DateTime>emptyMap());
            }

            // SP ids shall be ascended ordered
            Collections.sort(spIdList);

            // Keyed by savepoint time, so when several blocks pick the same savepoint, the last
            // block run sets its expiry: yearly over monthly over weekly over daily.
            Map<DateTime, DateTime> expiredMap = new HashMap<>();

            ///////////////////////////////////////////////////////////////////////////////////////////
            // Daily
            if (request.getDays() != null) {
                // by default every day should not be grater then end point time
                DateTime to = nowTz.plusDays(1).withTimeAtStartOfDay();
                // every iteration decreasing range untill savepoint date is more then start range time
                DateTime from = to.minusDays(1);
                // take oldest savepoint date and make it start one at 00:00:00
                DateTime min = spIdList.get(0).withZone(nowTz.getZone()).withTimeAtStartOfDay();
                // The sort makes element 0 the oldest savepoint. Buckets are half-open [from, to),
                // so a savepoint at exactly midnight falls into the next day. E.g. days 7, now
                // Wednesday 14:00: the first bucket is Wednesday 00:00 to Thursday 00:00, and a
                // savepoint there at 09:00 expires next Wednesday 09:00.
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval interval = new Interval(from, to);
                    // Daily falls back to an incremental savepoint when a bucket has no full one.
                    // The other blocks pass fullSpOnly, so with full/incremental chains their
                    // buckets without a full savepoint are skipped.
                    DateTime latest = findLatest(interval, spIdList, spMap, request.isHasFullIncrementalSavepoint(), false);
                    if (latest != null) {
                        DateTime expired = latest.plusDays(request.getDays());
                        expiredMap.put(latest, expired);
                    }
                    from = from.minusDays(1);
                    to = to.minusDays(1);
                }
            }

            ///////////////////////////////////////////////////////////////////////////////////////////
            // Weekly
            if (request.getWeeks() != null) {
                // by default every week should not be grater then end point time but alligned to Monday
                DateTime to = nowTz.plusWeeks(1).withTimeAtStartOfDay().withDayOfWeek(1);
                // every iteration decreasing range untill savepoint date is more then start range time
                DateTime from = to.minusWeeks(1);
                // take oldest savepoint date and make it start one at 00:00:00 and alligned to Monday
                DateTime min = spIdList.get(0).withZone(nowTz.getZone()).withTimeAtStartOfDay().withDayOfWeek(1);
                // withDayOfWeek(1) moves to Monday of the same week, so weekly buckets run Monday
                // to Monday.
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval interval = new Interval(from, to);
                    DateTime latest = findLatest(interval, spIdList, spMap, request.isHasFullIncrementalSavepoint(), true);
                    if (latest != null) {
                        DateTime expired = latest.plusWeeks(request.getWeeks());
                        expiredMap.put(latest, expired);
                    }
                    from = from.minusWeeks(1);
                    to = to.minusWeeks(1);
                }
            }

            ///////////////////////////////////////////////////////////////////////////////////////////
            // Monthly
            if (request.getMonths() != null) {
                // by default every month should not be grater then end point time but alligned to beginning month
                DateTime to = nowTz.plusMonths(1).withTimeAtStartOfDay().withDayOfMonth(1);
                // every iteration decreasing range untill savepoint date is more then start range time
                DateTime from = to.minusMonths(1);
                // take oldest savepoint date and make it start one at 00:00:00 and alligned to beginning month
                DateTime min = spIdList.get(0).withZone(nowTz.getZone()).withTimeAtStartOfDay().withDayOfMonth(1);
                while (from.isEqual(min) || from.isAfter(min)) {
                    Interval interval = new Interval(from, to);
                    DateTime latest = findLatest(interval, spIdList, spMap, request.isHasFullIncrementalSavepoint(), true);
                    if (latest != null) {
                        DateTime expired = latest.plusMonths(request.getMonths());
                        expiredMap.put(latest, expired);
                    }
                    from = from.minusMonths(1);
                    to = to.minusMonths(1);
                }
            }

            ///////////////////////////////////////////////////////////////////////////////////////////
            // Yearly
            if (request.getYears() != null) {
                // by default every year should not be grater then end point time but alligned to beginning year
                DateTime to = nowTz.plusYears(1).withTimeAtStartOfDay().withDayOfYear(1);
                // every iteration decreasing range untill savepoint date is more then start range time
                DateTime from = to.minusYears(1);
                // take oldest savepoint date and make it start one at 00:00:00 and alligned to beginning year
                DateTime min = spIdList.get(0).withZone(nowTz.getZone()).withTimeAtStartOfDay().withDayOfYear(1);
                do {
                    if (!(from.isEqual(min) || from.isAfter(min))) {
                        break;
                    }
                    Interval interval = new Interval(from, to);
                    DateTime latest = findLatest(interval, spIdList, spMap, request.isHasFullIncrementalSavepoint(), true);
                    if (latest != null) {
                        DateTime expired = latest.plusYears(request.getYears());
                        expiredMap.put(latest, expired);
                    }
                    to = to.minusYears(1);
                    from = from.minusYears(1);
                } while (!from.isBefore(min));
            }
            return new CalculateExpiredDateResponse(expiredMap);
        } catch (Throwable t) {
            throw new SavepointServiceException(t);
        }
    }

    /**
     * Scans the whole list for every bucket. With hasFullIncSp, the latest FULL savepoint in the
     * interval wins over any later one. Adding fullSpOnly makes only FULL count, and null means
     * none. Every timestamp must map to a savepoint with a type.
     */
    private DateTime findLatest(Interval interval, List<DateTime> spIdList, Map<DateTime, Savepoint> spMap, boolean hasFullIncSp, boolean fullSpOnly) {
        DateTime latest = null;
        DateTime latestFullSavepoint = null;
        for (DateTime timestamp : spIdList) {
            if (interval.contains(timestamp)) {
                if (hasFullIncSp) {
                    Savepoint savepoint = spMap.get(timestamp);
                    if (savepoint.getType().equals(Savepoint.TYPE.FULL)) {
                        if (latestFullSavepoint == null || timestamp.isAfter(latestFullSavepoint)) {
                            latestFullSavepoint = timestamp;
                        }
                    }
                }

                if (hasFullIncSp && fullSpOnly) {
                    continue;
                }

                if (latest == null || timestamp.isAfter(latest)) {
                    latest = timestamp;
                }
            }
        }

        return latestFullSavepoint != null ? latestFullSavepoint : latest;
    }

}
