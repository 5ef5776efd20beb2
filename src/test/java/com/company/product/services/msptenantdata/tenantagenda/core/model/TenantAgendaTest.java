/*
 * Tests TenantAgenda's model methods directly, without the running program. It checks how trigger
 * events are set and read back, and how isTriggerSchedule and isPeriodicSchedule choose between
 * the retention type and the schedule type. The setters return the agenda, so each case is built
 * by chaining them.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.model;

import com.company.product.services.job.management.core.scheduling.JobScheduleConstants.ScheduleRetentionType;
import com.company.product.services.util.schedule.ScheduleConstants.ScheduleType;
import com.company.product.services.util.schedule.ScheduleConstants.TriggerEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TenantAgendaTest {

    @Test
    void triggerEventsAreStoredAsOneColumnAndReadBackInOrder() {
        // The events must come back as an equal array, in the order they were set.
        TenantAgenda agenda = new TenantAgenda().setSchTriggerEvents(new TriggerEvent[]{TriggerEvent.RUN_FAILURE, TriggerEvent.RUN_STOP});
        assertArrayEquals(new TriggerEvent[]{TriggerEvent.RUN_FAILURE, TriggerEvent.RUN_STOP}, agenda.getSchTriggerEvents());

        // An empty array and null both read back as null, not as an empty array.
        assertNull(agenda.setSchTriggerEvents(new TriggerEvent[0]).getSchTriggerEvents());
        assertNull(agenda.setSchTriggerEvents(null).getSchTriggerEvents());
    }

    @Test
    void theRetentionTypeDecidesTheKindOfScheduleBeforeTheScheduleType() {
        // A set retention type decides over the schedule type: RUN_AFTER_JOB makes a trigger
        // schedule even with PERIODICALLY, and PERIODIC makes a periodic schedule even with
        // TRIGGER.
        TenantAgenda afterJob = new TenantAgenda().setJobSchRetentionType(ScheduleRetentionType.RUN_AFTER_JOB).setSchType(ScheduleType.PERIODICALLY);
        assertTrue(afterJob.isTriggerSchedule());
        assertFalse(afterJob.isPeriodicSchedule());

        TenantAgenda periodic = new TenantAgenda().setJobSchRetentionType(ScheduleRetentionType.PERIODIC).setSchType(ScheduleType.TRIGGER);
        assertFalse(periodic.isTriggerSchedule());
        assertTrue(periodic.isPeriodicSchedule());

        // Without a retention type the schedule type decides; with neither set, both checks are
        // false.
        TenantAgenda bySchedule = new TenantAgenda().setSchType(ScheduleType.TRIGGER);
        assertTrue(bySchedule.isTriggerSchedule());
        assertFalse(bySchedule.isPeriodicSchedule());
        assertFalse(new TenantAgenda().isPeriodicSchedule());
        assertFalse(new TenantAgenda().isTriggerSchedule());
    }
}
