package com.company.product.services.calendar.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The calendar through the router of the running program; a new program backs itself up every day.
 */
class CalendarFacadeTest {

    private static final long DAY = 24L * 3600 * 1000;

    @Test
    void theWeekAheadListsTheSelfBackupScheduleUpToTheAskedCount() throws Exception {
        long now = System.currentTimeMillis();
        String answer = RunningProgram.get().adminSession().router("CalendarManagement", "getCalendarEvents",
                "[" + now + "," + (now + 7 * DAY) + ",0,3]");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("{\"id\":3,") && answer.contains("\"type\":\"SELF_BACKUP\""), answer);
        assertFalse(answer.contains("{\"id\":4,"), answer);
    }

    @Test
    void aRangeOfMoreThan64DaysIsRefused() throws Exception {
        long now = System.currentTimeMillis();
        String answer = RunningProgram.get().adminSession().router("CalendarManagement", "getCalendarEvents",
                "[" + now + "," + (now + 70 * DAY) + ",0,3]");
        assertTrue(answer.contains("\"type\":\"exception\""), answer);
    }
}
