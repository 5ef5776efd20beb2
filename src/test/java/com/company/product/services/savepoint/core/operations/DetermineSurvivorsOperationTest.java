/*
 * Runs DetermineSurvivorsOperation with its collaborators set by reflection: an alerter logging to
 * a test logger, a bare SavepointService, and a formats resolver fixing Monday as the first day of
 * the week. Each test builds candidate savepoints keyed by creation time at minute offsets from
 * today's UTC midnight. It sets retention limits on a request in the UTC zone, then checks the
 * survivors in creation order and which savepoints each retention policy kept. Because the times
 * are relative to the current day, day and week boundaries fall the same way on every run.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.util.RetentionPolicy;
import com.company.product.services.util.logging.core.AlerterImpl;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DetermineSurvivorsOperationTest {

    /**
     * Midnight in UTC, matching the request's target zone, so minute offsets keep each savepoint
     * on its intended day.
     */
    private final DateTime today = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay();

    /**
     * Fails if the named field is absent, so the names passed in must match the operation's field
     * names exactly.
     */
    private static void inject(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    private static DetermineSurvivorsOperation operation() {
        DetermineSurvivorsOperation operation = new DetermineSurvivorsOperation();
        inject(operation, "alerter", new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null));
        inject(operation, "savepointService", new SavepointService());
        // Only the first day of the week is overridden; Monday fixes where week counting begins.
        inject(operation, "systemFormatsResolver", new SystemFormatsResolver() {
            @Override
            public CommonConstants.FIRST_DAY_OF_WEEK getFirstDayOfWeek() {
                return CommonConstants.FIRST_DAY_OF_WEEK.MONDAY;
            }
        });
        return operation;
    }

    /**
     * Keyed by creation time, so two savepoints with the same time collapse into one.
     */
    private static Map<DateTime, Savepoint> candidates(Savepoint... savepoints) {
        Map<DateTime, Savepoint> map = new HashMap<>();
        for (Savepoint savepoint : savepoints) {
            map.put(savepoint.getCreated(), savepoint);
        }
        return map;
    }

    private static Savepoint sp(DateTime created, Savepoint.TYPE type) {
        return new Savepoint().setCreated(created).setType(type);
    }

    private DetermineSurvivorsRequest request(Map<DateTime, Savepoint> candidates) {
        return new DetermineSurvivorsRequest().setTargetTimezoneId("UTC").setCandidates(candidates);
    }

    @Test
    void dayCountKeepsTheLatestOfEachDayAndMaxCountSkipsUserProtectedSavepoints() throws Exception {
        // Savepoints sit five, two (twice), one and zero days back. The year-old expiration date
        // on protectedOne is what the response reports under ProtectedSavePoint.
        DateTime fiveDaysAgo = today.minusDays(5).plusMinutes(1);
        DateTime twoDaysAgoEarly = today.minusDays(2).plusMinutes(1);
        DateTime twoDaysAgoLate = today.minusDays(2).plusMinutes(2);
        DateTime yesterday = today.minusDays(1).plusMinutes(1);
        DateTime todayEarly = today.plusMinutes(1);
        DateTime todayLate = today.plusMinutes(2);
        Savepoint protectedOne = sp(todayEarly, Savepoint.TYPE.FULL).setExpirationDate(today.minusYears(1));

        DetermineSurvivorsResponse response = operation().run(request(candidates(
                sp(fiveDaysAgo, Savepoint.TYPE.FULL), sp(twoDaysAgoEarly, Savepoint.TYPE.FULL), sp(twoDaysAgoLate, Savepoint.TYPE.FULL),
                sp(yesterday, Savepoint.TYPE.FULL), protectedOne, sp(todayLate, Savepoint.TYPE.FULL)))
                .setMaxSavepointCount(2).setKeepDayCount(3));

        // keepDayCount 3 keeps the latest savepoint of each of the three newest days that have
        // one: two days ago late, yesterday and today late. maxCount 2 keeps the two newest
        // unprotected savepoints, yesterday and today late, skipping todayEarly, which survives by
        // protection. Five days ago and two days ago early are dropped.
        assertEquals(Arrays.asList(twoDaysAgoLate, yesterday, todayEarly, todayLate), response.getSurvivors());
        assertEquals(new TreeSet<>(Collections.singleton(todayEarly)), response.getUsedRetentionPolicies().get(RetentionPolicy.ProtectedSavePoint));
        assertEquals(new TreeSet<>(Arrays.asList(yesterday, todayLate)), response.getUsedRetentionPolicies().get(RetentionPolicy.MaxSavepointCount));
        assertEquals(new TreeSet<>(Arrays.asList(twoDaysAgoLate, yesterday, todayLate)), response.getUsedRetentionPolicies().get(RetentionPolicy.KeepDayCount));
    }

    @Test
    void incrementalSavepointsAreKeptWithTheirChainAndADayPrefersItsFullSavepoint() throws Exception {
        // Fulls and incrementals alternate day by day from four days ago to today, and today also
        // has an incremental a minute after its full.
        DateTime full4 = today.minusDays(4).plusMinutes(1);
        DateTime inc3 = today.minusDays(3).plusMinutes(1);
        DateTime full2 = today.minusDays(2).plusMinutes(1);
        DateTime inc1 = today.minusDays(1).plusMinutes(1);
        DateTime fullToday = today.plusMinutes(1);
        DateTime incToday = today.plusMinutes(2);

        DetermineSurvivorsResponse response = operation().run(request(candidates(
                sp(full4, Savepoint.TYPE.FULL), sp(inc3, Savepoint.TYPE.INCREMENTAL), sp(full2, Savepoint.TYPE.FULL),
                sp(inc1, Savepoint.TYPE.INCREMENTAL), sp(fullToday, Savepoint.TYPE.FULL), sp(incToday, Savepoint.TYPE.INCREMENTAL)))
                .setHasIncrementalSavepointType(true).setKeepDayCount(2));

        // yesterday's incremental needs its full of two days ago; the full and incremental of four and three days ago go
        assertEquals(Arrays.asList(full2, inc1, fullToday, incToday), response.getSurvivors());
        // keepDayCount 2 keeps yesterday's incremental and, for today, the full rather than the
        // later incremental. full2 is credited to the day count too, as the start of yesterday's
        // chain. LastSavePoint keeps today's whole chain.
        assertEquals(new TreeSet<>(Arrays.asList(full2, inc1, fullToday)), response.getUsedRetentionPolicies().get(RetentionPolicy.KeepDayCount));
        assertEquals(new TreeSet<>(Arrays.asList(fullToday, incToday)), response.getUsedRetentionPolicies().get(RetentionPolicy.LastSavePoint));
    }

    @Test
    void onTapeUserProtectionIsIgnoredAndOnlySavepointsOutsideTheMaxCountExpire() throws Exception {
        // With backup to tape, KEEP_FOREVER on the older savepoint is not reported as protection.
        DateTime threeDaysAgo = today.minusDays(3).plusMinutes(1);
        DateTime todayOne = today.plusMinutes(1);

        DetermineSurvivorsResponse response = operation().run(request(candidates(
                sp(threeDaysAgo, Savepoint.TYPE.FULL).setProtectedPolicy(Savepoint.PROTECTED_POLICY.KEEP_FOREVER),
                sp(todayOne, Savepoint.TYPE.FULL)))
                .setBackupToTape(true).setMaxSavepointCount(1).setKeepDayCount(7));

        // Both survive, but only todayOne, within maxCount 1, never expires. threeDaysAgo gets an
        // expiry of its creation time plus the seven-day keep count.
        assertEquals(Arrays.asList(threeDaysAgo, todayOne), response.getSurvivors());
        assertTrue(response.getUsedRetentionPolicies().get(RetentionPolicy.ProtectedSavePoint) == null);
        assertEquals(Collections.singleton(todayOne), response.getNeverExpiredList());
        assertEquals(Collections.singletonMap(threeDaysAgo, threeDaysAgo.plusDays(7)), response.getExpiredMap());
    }

    @Test
    void weekCountStartsWithTheCurrentWeek() throws Exception {
        // Ten weeks before today's midnight lies outside a one-week window that starts with the
        // current Monday-based week, so only todayOne survives.
        DateTime old = today.minusWeeks(10);
        DateTime todayOne = today.plusMinutes(1);

        DetermineSurvivorsResponse response = operation().run(request(candidates(
                sp(old, Savepoint.TYPE.FULL), sp(todayOne, Savepoint.TYPE.FULL)))
                .setKeepWeekCount(1));

        assertEquals(Collections.singletonList(todayOne), response.getSurvivors());
        assertEquals(new TreeSet<>(Collections.singleton(todayOne)), response.getUsedRetentionPolicies().get(RetentionPolicy.KeepWeekCount));
    }
}
