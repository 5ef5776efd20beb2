/*
 * Runs upkeep for the event subsystem on the master tenant. On tenant enable it queues a periodic
 * cleanup of expired events and a periodic digest email build. At startup it also registers itself
 * as an event listener and loads the list of event names that must not be recorded. That list is
 * kept in a volatile set, replaced whenever the matching setting changes, and read by
 * EventService.isSaveAllowed before each save. Support data collection is delegated to its own
 * operation.
 */
package com.company.product.services.event.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.event.core.model.EventSupportData;
import com.company.product.services.event.core.operations.CollectEventSupportDataOperation;
import com.company.product.services.event.core.operations.CreateDigestEmailOperation;
import com.company.product.services.event.core.operations.KillExpiredEventsOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class EventMaintenanceService implements TenantLifecycleAware {

    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    private CreateDigestEmailOperation createDigestEmailOperation;
    @Autowired
    private CollectEventSupportDataOperation collectEventSupportDataOperation;
    @Autowired
    private KillExpiredEventsOperation killExpiredEventsOperation;
    @Autowired
    private EventService eventService;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /** set of event names that should be skipped on recording */
    private volatile Set<String> skippedEvents;

    /**
     * Registers listeners and schedules the periodic event tasks for the master tenant.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only on startup of the master tenant, so the listener is registered and the setting is
        // read once; later enables of the master tenant only requeue the tasks below.
        if (request.isStartup() && request.isMasterTenant()) {
            eventService.addListenersForInstance(this);

            initializeSkippedEvents();
        }

        if (request.isMasterTenant()) {
            // event cleanup job
            final String name = Lang.get("service.event.task.name");
            // Runs killExpiredEventsOperation every 6 hours as the master system account,
            // silently; the task name doubles as the schedule name and as the name passed to
            // queueUnique.
            taskExecutorService.queueUnique(
                    name,
                    BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(UUID.randomUUID(), name, ScheduleConstants.EveryType.HOUR, 6, null).beSilent(),
                    (TaskClosure) factory -> killExpiredEventsOperation.run());
        }

        if (request.isMasterTenant()) {
            // create digest email notification
            final String digestEmailTaskName = Lang.get("services.event.task.create.digest.emails");
            // Same pattern as the cleanup task, but the period is
            // CommonConstants.DIGEST_EMAIL_CREATION_TASK_SCAN_INTERVAL counted in seconds.
            taskExecutorService.queueUnique(
                    digestEmailTaskName,
                    BasicAccountInfo.createMasterSystem(),
                    Schedule.createPeriodical(UUID.randomUUID(), digestEmailTaskName, ScheduleConstants.EveryType.SECOND, CommonConstants.DIGEST_EMAIL_CREATION_TASK_SCAN_INTERVAL, null).beSilent(),
                    (TaskClosure) factory -> createDigestEmailOperation.run());
        }
    }

    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        // Reached through the listener registration in tenantEnable. Changes on other tenants or
        // to other settings are ignored, and the new value replaces the old set outright.
        if ("system.event.skip.creating.event.list".equals(event.getName()) && MultitenancyInfoService.isMasterTenant()) {
            final String newValue = event.getNewValue();
            applySkippedEvents(newValue);
        }
    }

    private void initializeSkippedEvents() {
        try {
            final String list = settingsService.getValue("system.event.skip.creating.event.list");
            applySkippedEvents(list);
        } catch (Exception e) {
            // A failed read is only logged and leaves skippedEvents null, which EventService
            // treats as nothing to skip.
            alerter.error(e);
        }
    }

    private void applySkippedEvents(String newValue) {
        // Splits on runs of whitespace, semicolons and commas, so "A, B;;C" gives {A, B, C}; a
        // null or empty value yields null instead of an empty set.
        final Set<String> temp = newValue != null && !newValue.isEmpty()
                ? new HashSet<>(Arrays.asList(newValue.split("[\\s;,]+")))
                : null;
        // The set is fully built before this single write to the volatile field, so readers on
        // other threads see either the old set or the complete new one.
        skippedEvents = temp;
    }

    /**
     * May return null, and the returned set is the same instance handed to every caller.
     */
    public Set<String> getSkippedEvents() {
        return skippedEvents;
    }

    public EventSupportData collectSupportData() throws EventServiceException {
        return collectEventSupportDataOperation.run();
    }
}
