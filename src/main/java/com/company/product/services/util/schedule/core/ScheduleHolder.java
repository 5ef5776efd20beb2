/*
 * Pairs one schedule service with its schedules in a LinkedHashMap, so iteration follows insertion
 * order; the getter hands out the live map itself, and callers add and remove entries through it.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.util.schedule.model.ScheduleMetadata;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The schedules of one tenant, by uuid. Used under the lock of the schedule service.
 */
public class ScheduleHolder {

    private final AbstractScheduleService service;
    private final Map<String, ScheduleMetadata> uuidToSchedule = new LinkedHashMap<>();

    public ScheduleHolder(AbstractScheduleService service) {
        this.service = service;
    }

    public AbstractScheduleService getService() {
        return service;
    }

    public Map<String, ScheduleMetadata> getUuidToSchedule() {
        return uuidToSchedule;
    }
}
