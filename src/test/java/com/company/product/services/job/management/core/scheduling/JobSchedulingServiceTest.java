/*
 * Checks how JobSchedulingService computes trigger delays, custom retention dates, which of a
 * job's schedules takes precedence, and the start time of a rebuilt triggered run. Each test
 * builds its own service through service(), which writes private fields by reflection. It supplies
 * an in-memory ListedSchedules holding the job's schedules, and a SettingsService proxy that
 * answers only the minutes-for-days flag and throws on any other call. schedule() makes enabled
 * UTC schedules that start at 22:00 and keep savepoints for a number of weeks, so tests vary only
 * the id, position, retention type, next run and kept weeks.
 */
package com.company.product.services.job.management.core.scheduling;

import com.company.product.dto.Pair;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.management.core.JobSchedulePropertiesService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants.CustomKeepSavepointType;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants.ScheduleRetentionType;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.logging.core.AlerterImpl;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

class JobSchedulingServiceTest {

    /**
     * One UTC instant per test instance, matching the schedules' timezone; it is the next run of
     * every schedule that runs today, and tomorrow is derived from it by adding one day.
     */
    private final DateTime nowTz = DateTime.now(DateTimeZone.UTC);

    /** The schedules of the one job of a test, selected by retention type as the query does. */
    private static class ListedSchedules extends JobSchedulePropertiesService {
        /**
         * A fixed-size list view over the constructor's varargs array; get returns it unchanged
         * and in the given order.
         */
        private final List<JobScheduleProperties> schedules;

        ListedSchedules(JobScheduleProperties... schedules) {
            this.schedules = Arrays.asList(schedules);
        }

        @Override
        public List<JobScheduleProperties> get(Job job) {
            return schedules;
        }

        @Override
        public List<JobScheduleProperties> getByScheduleRetentionType(Job job, List<ScheduleRetentionType> types) {
            // Keeps only the schedules whose retention type is in the requested list, in their
            // original order; an empty types list gives an empty result.
            return schedules.stream().filter(s -> types.contains(s.getScheduleRetentionType())).collect(Collectors.toList());
        }
    }

    /**
     * Looks the field up by name on the target's runtime class and its superclasses, opens it and
     * writes the value, so private fields are wired without a Spring context.
     */
    private static void inject(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    /**
     * Only alerter, the schedule source and settings are wired here; the triggered-run test
     * injects gr and scheduleService afterwards on the returned instance.
     */
    private static JobSchedulingService service(boolean treatDaysAsMinutes, JobScheduleProperties... schedules) {
        JobSchedulingService service = new JobSchedulingService();
        inject(service, "alerter", new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null));
        inject(service, "jobSchedulePropertiesService", new ListedSchedules(schedules));
        inject(service, "settingsService", Proxy.newProxyInstance(SettingsService.class.getClassLoader(), new Class[]{SettingsService.class},
                (proxy, method, args) -> {
                    // Only this one key is answered; the flag decides whether a kept-days count is
                    // applied as minutes, as the retention test checks.
                    if (method.getName().equals("getBooleanValue") && "system.job.run.test.treat.keep.backup.days.as.minutes".equals(args[0])) {
                        return treatDaysAsMinutes;
                    }
                    // Any other call on the settings proxy fails with the method name, so a test
                    // shows it at once when the service starts reading another setting.
                    throw new UnsupportedOperationException(method.getName());
                }));
        return service;
    }

    /**
     * position orders the schedules within the job, and keepWeeks is the custom retention count in
     * weeks; all share the 22:00 start unless a test changes it.
     */
    private static JobScheduleProperties schedule(long id, int position, ScheduleRetentionType type, DateTime nextRun, int keepWeeks) {
        JobScheduleProperties schedule = new JobScheduleProperties().setEnabled(true).setTimezone("UTC").setPosition(position)
                .setScheduleName("s" + id).setScheduleRetentionType(type).setNextRun(nextRun).setStartTime(Time.valueOf("22:00:00"))
                .setCustomKeepSavepointType(CustomKeepSavepointType.WEEKS).setCustomKeepSavepointCount(keepWeeks);
        schedule.setId(id);
        return schedule;
    }

    @Test
    void aTriggeredRunWaitsOnlyWhenDelayed() {
        JobSchedulingService service = service(false);
        JobScheduleProperties delayed = new JobScheduleProperties().setTriggerRunType(ScheduleConstants.TriggerRunType.DELAYED)
                .setEveryType(ScheduleConstants.EveryType.HOUR).setEvery(3);
        // DELAYED every 3 hours gives 3 × 3600 × 1000 = 10,800,000 ms.
        assertEquals(3 * 3600 * 1000L, service.getDelayMillis(delayed));
        // 30 days is 2,592,000,000 ms, above the int maximum of 2,147,483,647; the long literal
        // 30L keeps the expected product from overflowing.
        assertEquals(30L * 24 * 3600 * 1000, service.getDelayMillis(delayed.setEveryType(ScheduleConstants.EveryType.DAY).setEvery(30)));
        // The same object switched to IMMEDIATELY gets zero delay even though its every type and
        // count are still set.
        assertEquals(0, service.getDelayMillis(delayed.setTriggerRunType(ScheduleConstants.TriggerRunType.IMMEDIATELY)));
    }

    @Test
    void aCustomRetentionIsCountedFromTheSavepointAndDaysMayBeShortenedToMinutesForTests() {
        // 31 January is used so that adding one month cannot keep the day of month.
        DateTime created = new DateTime(2024, 1, 31, 10, 0, DateTimeZone.UTC);
        assertEquals(created.plusDays(7), service(false).calcRetentionDateBaseOnCustomRetentionInfo(created, CustomKeepSavepointType.DAYS, 7));
        // With the flag on, the count of 7 DAYS is added as 7 minutes.
        assertEquals(created.plusMinutes(7), service(true).calcRetentionDateBaseOnCustomRetentionInfo(created, CustomKeepSavepointType.DAYS, 7));
        // 2024 is a leap year, so Joda clamps 31 January plus one month to 29 February.
        assertEquals(new DateTime(2024, 2, 29, 10, 0, DateTimeZone.UTC),
                service(false).calcRetentionDateBaseOnCustomRetentionInfo(created, CustomKeepSavepointType.MONTHS, 1));
        // A null retention type yields no date rather than an exception.
        assertEquals(null, service(false).calcRetentionDateBaseOnCustomRetentionInfo(created, null, 1));
    }

    @Test
    void withPriorityOnAHigherRankedScheduleOrALongerKeptOneOfTheSameRankRunningTodayWins() throws Exception {
        DateTime tomorrow = nowTz.plusDays(1);
        // weekly is the schedule asking to run: position 0, kept 4 weeks, due now.
        JobScheduleProperties weekly = schedule(1, 0, ScheduleRetentionType.WEEKLY, nowTz, 4);
        JobScheduleProperties periodicToday = schedule(2, 1, ScheduleRetentionType.PERIODIC, nowTz, 52);
        JobScheduleProperties monthlyTomorrow = schedule(3, 2, ScheduleRetentionType.MONTHLY, tomorrow, 12);
        JobScheduleProperties longerWeekly = schedule(4, 3, ScheduleRetentionType.WEEKLY, nowTz, 8);
        Job job = new Job().setPrioritySchedule(true);

        // periodicToday ranks below weekly, and monthlyTomorrow ranks above it but is not due
        // today. longerWeekly has weekly's type and is kept 8 weeks against 4, so only it
        // outranks.
        Pair<Boolean, JobScheduleProperties> result = service(false, weekly, periodicToday, monthlyTomorrow, longerWeekly)
                .getHigherPrioritySchedule(job, weekly, nowTz);
        // getOne reports that some schedule outranks the asking one, and getTwo is that schedule.
        assertEquals(Boolean.TRUE, result.getOne());
        assertSame(longerWeekly, result.getTwo());

        // Same id and position as monthlyTomorrow but due now, so a higher retention type running
        // today wins.
        JobScheduleProperties monthlyToday = schedule(3, 2, ScheduleRetentionType.MONTHLY, nowTz, 12);
        assertSame(monthlyToday, service(false, weekly, monthlyToday).getHigherPrioritySchedule(job, weekly, nowTz).getTwo());

        // a lower rank never outranks, and an equally kept schedule of the same rank does not either
        JobScheduleProperties sameWeekly = schedule(4, 3, ScheduleRetentionType.WEEKLY, nowTz, 4);
        // With periodicToday lower, monthlyTomorrow not due and sameWeekly equal, nothing outranks
        // weekly.
        assertFalse(service(false, weekly, periodicToday, monthlyTomorrow, sameWeekly).getHigherPrioritySchedule(job, weekly, nowTz).getOne());
    }

    @Test
    void withoutPrioritySchedulesStartingTogetherAreRankedByTypeThenRetentionThenPosition() throws Exception {
        Job job = new Job().setPrioritySchedule(false);
        JobScheduleProperties periodic = schedule(1, 0, ScheduleRetentionType.PERIODIC, nowTz, 4);
        JobScheduleProperties weekly = schedule(2, 1, ScheduleRetentionType.WEEKLY, nowTz, 4);
        // Both start at 22:00, so the retention type decides and weekly outranks periodic.
        assertSame(weekly, service(false, periodic, weekly).getHigherPrioritySchedule(job, periodic, nowTz).getTwo());
        // Asked from weekly's side, the lower-typed periodic does not outrank it.
        assertFalse(service(false, periodic, weekly).getHigherPrioritySchedule(job, weekly, nowTz).getOne());

        JobScheduleProperties first = schedule(3, 0, ScheduleRetentionType.WEEKLY, nowTz, 4);
        JobScheduleProperties second = schedule(4, 1, ScheduleRetentionType.WEEKLY, nowTz, 4);
        // With type and retention equal, the lower position 0 wins over position 1.
        assertSame(first, service(false, first, second).getHigherPrioritySchedule(job, second, nowTz).getTwo());
        // The check is one-directional: first is not outranked by second.
        assertFalse(service(false, first, second).getHigherPrioritySchedule(job, first, nowTz).getOne());

        // YEARLY kept 52 weeks would win on type and retention, but it starts at 23:00 rather than
        // 22:00, so it is not ranked against second.
        JobScheduleProperties laterStart = schedule(5, 0, ScheduleRetentionType.YEARLY, nowTz, 52).setStartTime(Time.valueOf("23:00:00"));
        assertFalse(service(false, laterStart, second).getHigherPrioritySchedule(job, second, nowTz).getOne());
    }

    @Test
    void aRebuiltTriggeredRunStartsAtItsTimeOfDayInTheScheduleZone() throws Exception {
        // Tomorrow at 07:30 local time in Asia/Kolkata; the queued schedule must keep 07:30 as its
        // start, not the same instant shown in UTC.
        DateTime nextRun = DateTime.now(DateTimeZone.forID("Asia/Kolkata")).plusDays(1).withTime(7, 30, 0, 0);
        JobScheduleProperties schedule = new JobScheduleProperties().setTimezone("Asia/Kolkata").setPosition(0).setNextTriggeredRun(nextRun);
        Job job = new Job().setName("j").setScheduleRetention(false);
        job.setId(1L);
        List<Schedule> queued = new ArrayList<>();
        JobSchedulingService service = service(false);
        // reattach hands the item back unchanged, with no session to attach it to.
        inject(service, "gr", new GenericResolver() {
            @Override
            @SuppressWarnings("unchecked")
            public <S, T extends S> T reattach(S item) {
                return (T) item;
            }
        });
        // The ScheduleService proxy records every Schedule passed to add and returns null for
        // every call, including add itself.
        inject(service, "scheduleService", Proxy.newProxyInstance(ScheduleService.class.getClassLoader(), new Class[]{ScheduleService.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("add")) {
                        queued.add((Schedule) args[0]);
                    }
                    return null;
                }));

        // A tenant is set only for the duration of the call and cleared in finally, so it does not
        // carry over to later tests on the same thread.
        MultitenancyInfoService.setTenantIdentifier(MultitenancyConstants.MASTER_TENANT_UUID);
        try {
            service.rescheduleTriggerRun(job, schedule);
        } finally {
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
        }
        // Only the first queued schedule's start time is checked, as the text java.sql.Time
        // prints.
        assertEquals("07:30:00", queued.get(0).getStartTime().toString());
    }
}
