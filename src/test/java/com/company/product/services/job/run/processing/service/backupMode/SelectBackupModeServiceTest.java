/*
 * Checks how SelectBackupModeService.doSelectFullBackupMode decides between a full and an
 * incremental backup. The service is built by hand, and its resolver and alerter are set by
 * reflection. The resolver returns one JobExecution for every lookup, and that execution carries
 * the scheduled-run flag and the type a manual run asked for. Each test calls the method with a
 * job, the time the run was added and the time of the last full backup, and asserts isFullBackup.
 * All dates are 22:00 UTC in March 2024 and the schedule is UTC, so weekday and day-of-month rules
 * all see the same calendar day.
 */
package com.company.product.services.job.run.processing.service.backupMode;

import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobExecution.model.JobExecutionSummary;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobOptions.RUN_SETTINGS_TYPE;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.util.logging.core.AlerterImpl;

import java.lang.reflect.Field;
import java.util.Collections;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SelectBackupModeServiceTest {

    /** Serves the one job execution of the test and runs the closures in place: no database here. */
    private static class OneExecutionResolver extends GenericResolver {
        /**
         * Handed out for every id the service asks for, so the service always sees the flags the
         * test set on it.
         */
        private final JobExecution jobExecution;

        OneExecutionResolver(JobExecution jobExecution) {
            this.jobExecution = jobExecution;
        }

        /**
         * Both the class and the id are ignored, and the unchecked cast means a lookup for any
         * other type fails with ClassCastException where the result is used.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <T> T get(Class<T> clazz, Long id) {
            return (T) jobExecution;
        }

        /**
         * Returns the same instance, so anything the service sets on the execution lands on the
         * object the test built.
         */
        @Override
        @SuppressWarnings("unchecked")
        public <S, T extends S> T reattach(S item) {
            return (T) item;
        }

        /**
         * The closure runs on the calling thread, and any exception it throws reaches the test
         * unchanged.
         */
        @Override
        public <T> T readAndReturn(ExecuteAndReturnClosure closure) throws Exception {
            return closure.execute();
        }
    }

    /**
     * findField also searches superclasses, and it returns null when no field has the name, so a
     * renamed field breaks every test here at setup rather than in an assertion.
     */
    private static void inject(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    /**
     * requested is only read on manual runs in these tests, and scheduled runs pass null.
     */
    private static SelectBackupModeService service(boolean scheduledRun, JobExecution.BACKUP_TYPE requested) {
        SelectBackupModeService service = new SelectBackupModeService();
        // The scheduled flag lives on the execution's summary, not on the execution itself.
        JobExecution jobExecution = new JobExecution().setSummary(new JobExecutionSummary().setScheduledRun(scheduledRun)).setBackupType(requested);
        inject(service, "gr", new OneExecutionResolver(jobExecution));
        inject(service, "alerter", new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null));
        return service;
    }

    /**
     * One enabled UTC schedule, with runCount as the number of runs already counted in the
     * statistics, and the options carry the full-backup rule.
     */
    private static Job job(JobOptions options, int runCount) {
        JobScheduleProperties schedule = new JobScheduleProperties().setEnabled(true).setTimezone("UTC");
        return new Job().setJobOptions(options).setJobSchedules(Collections.singletonList(schedule))
                .setStatistics(new JobStatistics().setRunCount(runCount));
    }

    /**
     * Always a scheduled run with a run count of 0 and no requested type, so only the options and
     * the two dates can change the answer.
     */
    private static boolean scheduledFull(JobOptions options, DateTime added, DateTime lastFull) throws Exception {
        return service(true, null).doSelectFullBackupMode(1L, job(options, 0), added, lastFull).isFullBackup();
    }

    /**
     * march(4) is a Monday, and the tests below depend on that weekday.
     */
    private static DateTime march(int day) {
        return new DateTime(2024, 3, day, 22, 0, DateTimeZone.UTC);
    }

    @Test
    void aManualRunTakesTheRequestedTypeAndAScheduledRunWithoutFullTakesAFull() throws Exception {
        // A DAY rule on the 1st is used here to show that the requested type and a missing last
        // full override it.
        JobOptions never = new JobOptions().setFullBackupRunSettingsType(RUN_SETTINGS_TYPE.DAY).setFullBackupDayOfMonth(1);

        // A manual FULL is taken even though a full ran the day before.
        assertTrue(service(false, JobExecution.BACKUP_TYPE.FULL).doSelectFullBackupMode(1L, job(never, 0), march(4), march(3)).isFullBackup());
        // A manual INCREMENTAL stays incremental on the rule's own day and with no full ever
        // taken.
        assertFalse(service(false, JobExecution.BACKUP_TYPE.INCREMENTAL).doSelectFullBackupMode(1L, job(never, 0), march(1), null).isFullBackup());
        // With no last full at all, a scheduled run takes a full on a day the rule does not
        // select.
        assertTrue(scheduledFull(never, march(4), null));
        // ALWAYS gives a full even when the last full is the same instant.
        assertTrue(scheduledFull(new JobOptions().setFullBackupRunSettingsType(RUN_SETTINGS_TYPE.ALWAYS), march(4), march(4)));
    }

    @Test
    void everyNthRunCountsTheCurrentRun() throws Exception {
        JobOptions everyFifth = new JobOptions().setFullBackupRunSettingsType(RUN_SETTINGS_TYPE.EVERY_JOB_RUNS).setFullBackupEveryJobRuns(5);

        // The current run counts: with 9 earlier runs this is the 10th, a multiple of 5, so it is
        // full, and with 10 earlier runs it is the 11th, so it is not.
        assertTrue(service(true, null).doSelectFullBackupMode(1L, job(everyFifth, 9), march(4), march(1)).isFullBackup());
        assertFalse(service(true, null).doSelectFullBackupMode(1L, job(everyFifth, 10), march(4), march(1)).isFullBackup());
    }

    @Test
    void aWeeklyFullIsDueOnItsWeekdayUnlessOneWasAlreadyTakenThatDay() throws Exception {
        JobOptions mondays = new JobOptions().setFullBackupRunSettingsType(RUN_SETTINGS_TYPE.EVERY).setFullBackupDayOfWeek(DateTimeConstants.MONDAY);
        // Monday 4 March, with the last full on Friday 1 March, gets a full, but Tuesday 5 March
        // does not.
        assertTrue(scheduledFull(mondays, march(4), march(1)));
        assertFalse(scheduledFull(mondays, march(5), march(1)));
        // The last full was 02:00 on 4 March, the same day, so no second full is taken that
        // Monday.
        assertFalse(scheduledFull(mondays, march(4), march(4).minusHours(20)));

        // last full on Monday 26 February: the next slot two weeks on is Monday 11 March, not 4 March
        JobOptions everySecondMonday = new JobOptions().setFullBackupRunSettingsType(RUN_SETTINGS_TYPE.EVERY2ND).setFullBackupDayOfWeek(DateTimeConstants.MONDAY);
        DateTime lastFull = new DateTime(2024, 2, 26, 22, 0, DateTimeZone.UTC);
        assertFalse(scheduledFull(everySecondMonday, march(4), lastFull));
        assertTrue(scheduledFull(everySecondMonday, march(11), lastFull));
        // 25 March is four weeks after 26 February, so it is still on the two-week rhythm while no
        // newer full exists.
        assertTrue(scheduledFull(everySecondMonday, march(25), lastFull));
    }

    @Test
    void aMonthlyFullFallsOnTheNthOrLastWeekdayOrOnTheDayOfTheMonth() throws Exception {
        // March 2024 begins on a Friday and ends on a Sunday
        JobOptions firstMonday = new JobOptions().setFullBackupRunSettingsType(RUN_SETTINGS_TYPE.FIRST).setFullBackupDayOfWeek(DateTimeConstants.MONDAY);
        // The first Monday of March is the 4th, and the 11th is the second, which only the SECOND
        // rule accepts.
        assertTrue(scheduledFull(firstMonday, march(4), march(1)));
        assertFalse(scheduledFull(firstMonday, march(11), march(1)));

        JobOptions secondMonday = new JobOptions().setFullBackupRunSettingsType(RUN_SETTINGS_TYPE.SECOND).setFullBackupDayOfWeek(DateTimeConstants.MONDAY);
        assertTrue(scheduledFull(secondMonday, march(11), march(1)));

        JobOptions lastFriday = new JobOptions().setFullBackupRunSettingsType(RUN_SETTINGS_TYPE.LAST).setFullBackupDayOfWeek(DateTimeConstants.FRIDAY);
        // 29 March is the last Friday, while the 22nd has another Friday after it in the month.
        assertTrue(scheduledFull(lastFriday, march(29), march(1)));
        assertFalse(scheduledFull(lastFriday, march(22), march(1)));

        JobOptions fifteenth = new JobOptions().setFullBackupRunSettingsType(RUN_SETTINGS_TYPE.DAY).setFullBackupDayOfMonth(15);
        // The DAY rule matches only the exact day, so the 16th gets no full even though the 15th
        // passed without one.
        assertTrue(scheduledFull(fifteenth, march(15), march(1)));
        assertFalse(scheduledFull(fifteenth, march(16), march(1)));
    }
}
