/*
 * Works out which savepoint timestamps survive a cleanup run, and for tape jobs how long each kept
 * timestamp should last. The run method first splits the sorted candidates into user-protected
 * ones and ones still subject to job retention. It always keeps the newest timestamp, then applies
 * the job's count limit and its day, week, month and year windows, and finally keeps dependant
 * savepoints. Every kept timestamp goes into a shared SurvivorsCounter under the policy that saved
 * it. When the request has incremental savepoints, each keep goes through
 * savepointService.keepSavepointChain instead of a single add. The two findLatest overloads pick
 * the timestamp that represents each calendar window.
 */
package com.company.product.services.savepoint.core.operations;

import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.savepoint.core.SavepointService;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsRequest;
import com.company.product.services.savepoint.core.call.DetermineSurvivorsResponse;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.util.RetentionPolicy;
import com.company.product.services.savepoint.util.SurvivorsCounter;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Determines which savepoints should be kept and deleted based on the provided arguments
 */
@Component
public class DetermineSurvivorsOperation {

    /**
     * Used only to reattach a repository before its immutable-lock flag is read.
     */
    @Autowired
    private GenericResolver gr;
    @Autowired
    private BackupRepositoryService backupRepositoryService;
    @Autowired
    private SavepointService savepointService;
    @Autowired
    private SystemFormatsResolver systemFormatsResolver;
    /**
     * Logs an info line whenever a savepoint cannot be removed because it is user-protected,
     * immutable, or the newest one in non-incremental mode.
     */
    @Autowired
    @Qualifier("AlerterJobs")
    private Alerter alerter;

    /**
     * Takes a set of timestamps and the retention arguments and determines which savepoints should be kept
     *
     * @param request
     * @return timestamps of the savepoints which should be kept
     */
    @Transactional(readOnly = true)
    public DetermineSurvivorsResponse run(DetermineSurvivorsRequest request) throws Exception {
        // A null or empty id gives a null zone, and the current datetime is then taken without a
        // target zone; an unknown id still resolves, because TimeZone.getTimeZone falls back to
        // GMT.
        String targetTimezoneId = request.getTargetTimezoneId();
        final DateTimeZone targetTimezone = (targetTimezoneId != null && !targetTimezoneId.isEmpty())
                ? DateTimeZone.forTimeZone(TimeZone.getTimeZone(targetTimezoneId)) : null;
        // This instant anchors every calendar window below, so all windows are measured in the
        // target zone when one is given.
        final DateTime nowTz = targetTimezone == null ? DatetimeUtils.getCurrentDatetime()
                : DatetimeUtils.getCurrentDatetimeInTz(targetTimezone);

        // Server time is fetched only when the repository supports immutable object lock;
        // otherwise it stays null and the immutability check is never reached.
        final DateTime repositoryServerTime;
        final boolean isSupportedImmutableLock;
        // Only BackupObject targets with a repository can have immutable savepoints; any other
        // target skips that check.
        if (request.getTargetItem() instanceof BackupObject) {
            BackupRepository br = ((BackupObject) request.getTargetItem()).getRepository();
            isSupportedImmutableLock = (br != null) && isSupportedImmutableLock(br);
            repositoryServerTime = isSupportedImmutableLock ? backupRepositoryService.getRepositoryTime(br) : null;
        } else {
            isSupportedImmutableLock = false;
            repositoryServerTime = null;
        }

        final Map<DateTime, Savepoint> timestampSavepointMap = request.getCandidates();
        // The key set is copied so that sorting the list leaves the request's map untouched.
        final List<DateTime> candidates = new ArrayList<>(timestampSavepointMap.keySet());

        // With no candidates nothing is kept, but the response still carries the current time and
        // the zone.
        if (candidates.isEmpty()) {
            return new DetermineSurvivorsResponse(Collections.emptyList(), Collections.emptyMap(), nowTz, targetTimezone, Collections.emptyMap(), Collections.emptySet());
        }

        // Ascending order puts the newest timestamp last; the last-savepoint pick and the
        // count-limit index maths both rely on it.
        Collections.sort(candidates);

        // The same timestamp may be added several times under different policies, for example as
        // the newest savepoint and also inside a day window.
        final SurvivorsCounter survivors = new SurvivorsCounter();
        final boolean hasIncrementalSavepointType = request.isHasIncrementalSavepointType();
        // Holds the timestamps that the job's own retention settings still apply to;
        // user-protected ones are left out, while immutable ones are kept here as well.
        final List<DateTime> applyJobRetentionCandidates = new ArrayList<>();

        // go through for immutable and user's protected savepoints
        candidates.forEach(candidate -> {
            final Savepoint sp = timestampSavepointMap.get(candidate);
            // For tape jobs this check always returns false, so on tape every candidate goes on to
            // the immutable or plain branch.
            if (isSavepointProtectedByUser(request.isBackupToTape(), timestampSavepointMap, candidate)) {
                if (hasIncrementalSavepointType) {
                    savepointService.keepSavepointChain(candidate, timestampSavepointMap, candidates, survivors, RetentionPolicy.ProtectedSavePoint);
                } else {
                    survivors.add(RetentionPolicy.ProtectedSavePoint, candidate);
                }
                alerter.l7info(Options.prefixedBy(new Identifiable[]{sp}), "services.savepoint.can.not.remove", candidate, RetentionPolicy.ProtectedSavePoint, sp);
                //is savepoint protected by immutable
            } else if (isSupportedImmutableLock && isSavepointProtectedByImmutable(timestampSavepointMap, candidate, repositoryServerTime)) {
                survivors.add(RetentionPolicy.KeepImmutableCount, candidate);
                alerter.l7info(Options.prefixedBy(new Identifiable[]{sp}), "services.savepoint.can.not.remove", candidate, RetentionPolicy.KeepImmutableCount, sp);
                applyJobRetentionCandidates.add(candidate);
            } else {
                applyJobRetentionCandidates.add(candidate);
            }
        });

        // The newest candidate is always kept, even when it was already kept as protected; in
        // incremental mode no alert is logged for it here.
        final DateTime lastSavepoint = candidates.get(candidates.size() - 1);
        if (hasIncrementalSavepointType) {
            savepointService.keepSavepointChain(lastSavepoint, timestampSavepointMap, candidates, survivors, RetentionPolicy.LastSavePoint);
        } else {
            survivors.add(RetentionPolicy.LastSavePoint, lastSavepoint);
            final Savepoint savepoint = timestampSavepointMap.get(lastSavepoint);
            alerter.l7info(Options.prefixedBy(new Identifiable[]{savepoint}), "services.savepoint.can.not.remove", lastSavepoint, RetentionPolicy.LastSavePoint, savepoint);
        }

        // When every candidate is user-protected, no job retention runs and no expiry data is
        // returned.
        if (applyJobRetentionCandidates.isEmpty()) {
            return new DetermineSurvivorsResponse(survivors.unique(), survivors.getUsedPolicies(), nowTz, targetTimezone, Collections.emptyMap(), Collections.emptySet());
        }

        // go through for job's arguments retention savepoints
        Collections.sort(applyJobRetentionCandidates);

        int savepointCount = applyJobRetentionCandidates.size();
        Map<DateTime, DateTime> expiredMap = new HashMap<>();
        Set<DateTime> neverExpiredList = new HashSet<>();

        // Example: with 5 retention candidates and a maximum of 3, index is 2 and subList(2, 5)
        // keeps the three newest; in incremental mode the chain is kept from index 2, the oldest
        // of those three. A maximum at or above the count keeps them all.
        if (request.getMaxSavepointCount() != null) {
            if (request.getMaxSavepointCount() >= savepointCount) {
                survivors.addAll(RetentionPolicy.MaxSavepointCount, applyJobRetentionCandidates);
            } else {
                int index = savepointCount - request.getMaxSavepointCount();
                final List<DateTime> lastSavepoints = applyJobRetentionCandidates.subList(index, savepointCount);
                survivors.addAll(RetentionPolicy.MaxSavepointCount, lastSavepoints);
                if (hasIncrementalSavepointType) {
                    savepointService.keepSavepointChain(applyJobRetentionCandidates.get(index), timestampSavepointMap, candidates, survivors, RetentionPolicy.MaxSavepointCount);
                }
            }

            // On tape the same newest timestamps also go into neverExpiredList, so the window
            // loops below skip giving them an expiry date.
            if (request.isBackupToTape()) {
                if (request.getMaxSavepointCount() >= savepointCount) {
                    neverExpiredList.addAll(applyJobRetentionCandidates);
                } else {
                    int index = savepointCount - request.getMaxSavepointCount();
                    neverExpiredList.addAll(applyJobRetentionCandidates.subList(index, savepointCount));
                }
            }
        }

        if (request.getKeepDayCount() != null) {
            // The first window runs from midnight today to midnight tomorrow in the target zone;
            // each pass steps both ends back one day, so a count of 3 covers today and the two
            // days before.
            DateTime to = nowTz.plusDays(1).withTimeAtStartOfDay();
            DateTime from = to.minusDays(1);
            for (int day = 0; day < request.getKeepDayCount(); day++) {
                // Joda intervals are half-open: a timestamp exactly at from is inside, one exactly
                // at to falls into the next window.
                final Interval interval = new Interval(from, to);
                // Skips timestamps at or before applyRetentionFrom and, for incremental
                // savepoints, prefers the latest full savepoint in the window.
                DateTime latest = findLatest(applyJobRetentionCandidates, interval, hasIncrementalSavepointType, timestampSavepointMap, request.getApplyRetentionFrom());
                if (latest != null) {
                    if (hasIncrementalSavepointType) {
                        savepointService.keepSavepointChain(latest, timestampSavepointMap, candidates, survivors, RetentionPolicy.KeepDayCount);
                    } else {
                        survivors.add(RetentionPolicy.KeepDayCount, latest);
                    }
                }

                if (request.isBackupToTape()) {
                    // The tape expiry lookup uses the plain overload, so it ignores
                    // applyRetentionFrom and the full-savepoint preference and can choose a
                    // different timestamp than the one kept above.
                    latest = findLatest(applyJobRetentionCandidates, interval);
                    if (latest != null) {
                        DateTime expired = latest.plusDays(request.getKeepDayCount());
                        if (!neverExpiredList.contains(latest)) {
                            // Because put overwrites, a timestamp matched by several policies
                            // keeps the expiry from the last block that runs: year over month over
                            // week over day.
                            expiredMap.put(latest, expired);
                        }
                    }
                }

                from = from.minusDays(1);
                to = to.minusDays(1);
            }

            // The newest timestamp is then given an expiry of exactly keepDayCount days after it,
            // replacing whatever the loop set, unless the count limit listed it as never expiring.
            if (request.isBackupToTape() && !neverExpiredList.contains(lastSavepoint)) {
                //if this is the last savepoint it expiration date must not be more than keepDayCount 
                DateTime expired = lastSavepoint.plusDays(request.getKeepDayCount());
                expiredMap.put(lastSavepoint, expired);
            }
        }

        if (request.getKeepWeekCount() != null) {
            // The week starts on the system's configured first day of week: to is the start of
            // next week and from the start of the current one, both at midnight.
            DateTime to = ScheduleUtils.calculateFirstDayOfWeek(nowTz, DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek())).plusWeeks(1).withTimeAtStartOfDay();
            DateTime from = to.minusWeeks(1);
            for (int week = 0; week < request.getKeepWeekCount(); week++) {
                final Interval interval = new Interval(from, to);
                // Same selection as the day windows, only with week-long intervals.
                DateTime latest = findLatest(applyJobRetentionCandidates, interval, hasIncrementalSavepointType, timestampSavepointMap, request.getApplyRetentionFrom());
                if (latest != null) {
                    if (hasIncrementalSavepointType) {
                        savepointService.keepSavepointChain(latest, timestampSavepointMap, candidates, survivors, RetentionPolicy.KeepWeekCount);
                    } else {
                        survivors.add(RetentionPolicy.KeepWeekCount, latest);
                    }
                }

                if (request.isBackupToTape()) {
                    latest = findLatest(applyJobRetentionCandidates, interval);
                    if (latest != null) {
                        // Expiry is measured in whole weeks from the chosen timestamp.
                        DateTime expired = latest.plusWeeks(request.getKeepWeekCount());
                        if (!neverExpiredList.contains(latest)) {
                            expiredMap.put(latest, expired);
                        }
                    }
                }

                to = to.minusWeeks(1);
                from = from.minusWeeks(1);
            }

            if (request.isBackupToTape() && !neverExpiredList.contains(lastSavepoint)) {
                //if this is the last savepoint it expiration date must not be more than getKeepWeekCount 
                DateTime expired = lastSavepoint.plusWeeks(request.getKeepWeekCount());
                // As for days, this overrides any week expiry the loop gave the newest timestamp.
                expiredMap.put(lastSavepoint, expired);
            }
        }

        if (request.getKeepMonthCount() != null) {
            // Day one of the next month at midnight. If plusMonths lands on a shorter month it
            // clamps to that month's last day, and withDayOfMonth(1) still gives its first day.
            DateTime to = nowTz.plusMonths(1).withTimeAtStartOfDay().withDayOfMonth(1);
            DateTime from = to.minusMonths(1);
            for (int month = 0; month < request.getKeepMonthCount(); month++) {
                final Interval interval = new Interval(from, to);
                // Same selection as the day windows, only with month-long intervals.
                final DateTime latest = findLatest(applyJobRetentionCandidates, interval, hasIncrementalSavepointType, timestampSavepointMap, request.getApplyRetentionFrom());
                if (latest != null) {
                    if (hasIncrementalSavepointType) {
                        savepointService.keepSavepointChain(latest, timestampSavepointMap, candidates, survivors, RetentionPolicy.KeepMonthCount);
                    } else {
                        survivors.add(RetentionPolicy.KeepMonthCount, latest);
                    }
                }
                if (request.isBackupToTape()) {
                    // A separate variable is used here because latest is final in this block.
                    DateTime tmp = findLatest(applyJobRetentionCandidates, interval);
                    if (tmp != null) {
                        // Expiry is measured in whole months from the chosen timestamp.
                        DateTime expired = tmp.plusMonths(request.getKeepMonthCount());
                        if (!neverExpiredList.contains(tmp)) {
                            expiredMap.put(tmp, expired);
                        }
                    }
                }

                to = to.minusMonths(1);
                from = from.minusMonths(1);
            }

            if (request.isBackupToTape() && !neverExpiredList.contains(lastSavepoint)) {
                //if this is the last savepoint it expiration date must not be more than getKeepMonthCount 
                DateTime expired = lastSavepoint.plusMonths(request.getKeepMonthCount());
                // As for days, this overrides any month expiry the loop gave the newest timestamp.
                expiredMap.put(lastSavepoint, expired);
            }
        }

        if (request.getKeepYearCount() != null) {
            // The first day of the next year at midnight; each pass then covers one calendar year
            // going back.
            DateTime to = nowTz.plusYears(1).withTimeAtStartOfDay().withDayOfYear(1);
            DateTime from = to.minusYears(1);
            for (int year = 0; year < request.getKeepYearCount(); year++) {
                final Interval interval = new Interval(from, to);
                // Same selection as the day windows, only with year-long intervals.
                final DateTime latest = findLatest(applyJobRetentionCandidates, interval, hasIncrementalSavepointType, timestampSavepointMap, request.getApplyRetentionFrom());
                if (latest != null) {
                    if (hasIncrementalSavepointType) {
                        savepointService.keepSavepointChain(latest, timestampSavepointMap, candidates, survivors, RetentionPolicy.KeepYearCount);
                    } else {
                        survivors.add(RetentionPolicy.KeepYearCount, latest);
                    }
                }
                if (request.isBackupToTape()) {
                    DateTime tmp = findLatest(applyJobRetentionCandidates, interval);
                    if (tmp != null) {
                        // Expiry is measured in whole years from the chosen timestamp.
                        DateTime expired = tmp.plusYears(request.getKeepYearCount());
                        if (!neverExpiredList.contains(tmp)) {
                            expiredMap.put(tmp, expired);
                        }
                    }
                }

                to = to.minusYears(1);
                from = from.minusYears(1);
            }

            if (request.isBackupToTape() && !neverExpiredList.contains(lastSavepoint)) {
                //if this is the last savepoint it expiration date must not be more than getKeepYearCount 
                DateTime expired = lastSavepoint.plusYears(request.getKeepYearCount());
                // As for days, this overrides any year expiry the loop gave the newest timestamp,
                // so with all four counts set the year count decides it.
                expiredMap.put(lastSavepoint, expired);
            }
        }

        if (request.getTargetItem() != null) {
            // Dependant savepoints come from the service and are kept whether or not they were
            // among the candidates; this runs for tape jobs too.
            List<DateTime> dependantSavepoints = savepointService.getDependantSavepoints(request.getTargetItem());
            for (DateTime dependantSavepoint : dependantSavepoints) {
                if (hasIncrementalSavepointType) {
                    savepointService.keepSavepointChain(dependantSavepoint, timestampSavepointMap, candidates, survivors, RetentionPolicy.AdditionalSavePoint);
                } else {
                    survivors.add(RetentionPolicy.AdditionalSavePoint, dependantSavepoint);
                }
            }
        }

        // Expiry data is filled only for tape jobs; for other jobs expiredMap and neverExpiredList
        // stay empty.
        return new DetermineSurvivorsResponse(survivors.unique(), survivors.getUsedPolicies(), nowTz, targetTimezone, expiredMap, neverExpiredList);
    }

    /**
     * is repository support immutable object lock
     *
     * @param repository repository object
     * @return true if repository support immutable object lock
     */
    private boolean isSupportedImmutableLock(BackupRepository repository) {
        // The repository is reattached before its flag is read; this runs inside run's read-only
        // transaction.
        repository = gr.reattach(repository);
        return repository.isImmutableObjectLockSupported();
    }

    /**
     * is savepoint protected by an immutable policy
     *
     * @param timestampSavepointMap savepoint map
     * @param candidate savepoint candidate
     * @param serverTime (Optional) server time
     * @return true if savepoint protected by an immutable policy
     */
    private boolean isSavepointProtectedByImmutable(Map<DateTime, Savepoint> timestampSavepointMap, DateTime candidate, DateTime serverTime) {
        // A timestamp with no savepoint in the map counts as not immutable.
        final Savepoint sp = timestampSavepointMap.get(candidate);
        if (sp != null) {
            // Immutable means the service returns an immutable expiry date for this savepoint,
            // given the repository server time.
            return savepointService.getImmutableExpiredDate(sp, serverTime) != null;
        } else {
            return false;
        }
    }

    /**
     * is savepoint protected by user policy
     *
     * @param isBackupFromTape is tape job
     * @param timestampSavepointMap savepoint map
     * @param candidate savepoint candidate
     * @return true if savepoint protected by user policy
     */
    private boolean isSavepointProtectedByUser(boolean isBackupFromTape, Map<DateTime, Savepoint> timestampSavepointMap, DateTime candidate) {
        // for tape jobs the user protection of savepoints is not taken into account
        if (isBackupFromTape) {
            return false;
        }
        // A timestamp with no savepoint in the map counts as unprotected.
        final Savepoint sp = timestampSavepointMap.get(candidate);
        if (sp != null) {
            // A savepoint is protected when it is marked to keep forever or has any expiration
            // date set; the date's value is never compared with the current time.
            return Savepoint.PROTECTED_POLICY.KEEP_FOREVER == sp.getProtectedPolicy() || sp.getExpirationDate() != null;
        } else {
            return false;
        }
    }

    /**
     * Finds latest savepoint within the given time interval, if savepoints are incremental and there are full savepoint within the time interval,
     * the latest full savepoint timestamp returned else latest savepoints returned
     */
    private DateTime findLatest(List<DateTime> timestamps, Interval interval, boolean hasIncrementalSavepointType,
            final Map<DateTime, Savepoint> timestampSavepointMap, @N DateTime minDateTime) {
        // Two trackers are needed: the newest timestamp of any type and the newest full savepoint,
        // where the full one wins if found.
        DateTime latest = null; 
        DateTime latestFullSavepoint = null; 
        for (DateTime timestamp : timestamps) {
            // The bound is exclusive, so a timestamp equal to minDateTime is skipped as well.
            if (minDateTime != null && timestamp.getMillis() <= minDateTime.getMillis())
                continue;

            if (interval.contains(timestamp)) {
                if (hasIncrementalSavepointType) {
                    // Every timestamp passed in comes from the keys of this map, so the lookup
                    // finds its savepoint.
                    final Savepoint savepoint = timestampSavepointMap.get(timestamp);
                    if (savepoint.getType().equals(Savepoint.TYPE.FULL)) {
                        if (latestFullSavepoint == null || timestamp.isAfter(latestFullSavepoint)) {
                            latestFullSavepoint = timestamp;
                        }
                    }
                }
                if (latest == null || timestamp.isAfter(latest)) {
                    latest = timestamp;
                }
            }
        }
        // Example: a window holding a full savepoint at 10:00 and an incremental one at 12:00
        // returns 10:00 in incremental mode; with no full savepoint in the window it returns
        // 12:00. An empty window gives null.
        return latestFullSavepoint != null ? latestFullSavepoint : latest;
    }

    /**
     * Finds latest savepoint within the given time interval
     */
    private DateTime findLatest(List<DateTime> timestamps, Interval interval) {
        // Takes the newest timestamp inside the interval, with no type preference and no lower
        // bound; returns null when none fall inside.
        DateTime latest = null;
        for (DateTime timestamp : timestamps) {
            if (interval.contains(timestamp)) {
                if (latest == null || timestamp.isAfter(latest)) {
                    latest = timestamp;
                }
            }
        }
        return latest;
    }

}
