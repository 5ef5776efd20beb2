/*
 * Keeps one schedule holder per tenant and drives it. On master-tenant startup it initializes the
 * inherited scheduler, and on every master enable it queues a silent watchdog that reports every
 * tenant's schedules. doNextRuns walks all tenants and runs their due schedules against one shared
 * instant. Disabling or removing a tenant drops that tenant's holder. Every pass over the holders
 * and every removal happens under the inherited LOCK, so a tenant cannot disappear mid-iteration.
 * The closures look up the holder and tenant id without passing one, so they rely on
 * eachTenantNoException making each visited tenant current.
 */
package com.company.product.services.util.schedule.core;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.event.core.EventService;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.model.ScheduleCallback;
import com.company.product.services.util.schedule.model.ScheduleMetadata;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ScheduleServiceImpl extends AbstractScheduleService implements TenantLifecycleAware {

    @Autowired
    protected EventService eventService;
    @Autowired
    protected TaskExecutorService taskExecutorService;

    /**
     * Per-tenant store of holders. initialValue builds the holder a tenant receives when it has
     * none yet, passing this service so the holder can call back into it.
     */
    private final TenantLocal<ScheduleHolder> schedules = new TenantLocal<ScheduleHolder>() {
        @Override
        protected ScheduleHolder initialValue() {
            return new ScheduleHolder(ScheduleServiceImpl.this);
        }
    };

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        // Only the master tenant sets up the scheduler and the watchdog; for any other tenant this
        // method does nothing.
        if (request.isMasterTenant()) {
            // initialize runs only at startup, while the watchdog is queued on every master
            // enable, with its localized name as the task name given to queueUnique.
            if (request.isStartup()) {
                initialize();
            }

            final String watchdogTaskName = LangPlatform.get("services.schedule.watchdog.task.name");
            // Repeats every 2 hours and gets a fresh random UUID each time this method runs.
            Schedule watchdogSchedule = Schedule.createPeriodical(UUID.randomUUID(), watchdogTaskName,
                    ScheduleConstants.EveryType.HOUR, 2, null).beSilent();
            // Runs as the master system account; the lambda ignores its factory argument and only
            // calls runPeriodicWatchdog.
            taskExecutorService.queueUnique(watchdogTaskName, BasicAccountInfo.createMasterSystem(),
                watchdogSchedule, factory -> runPeriodicWatchdog());
        }
    }

    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        removeAllTenantData(request.getTid());
    }

    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        removeAllTenantData(request.getTid());
    }

    private void removeAllTenantData(String tid) {
        // Holding the lock keeps removal from interleaving with doNextRuns or the watchdog while
        // they iterate over tenants.
        synchronized (LOCK) {
            schedules.remove(tid);
        }
    }

    @Override
    public void add(Schedule schedule, @N AccountInfo accountInfo, ScheduleCallback callback) {
        // A null account is replaced with BasicAccountInfo.create() before the inherited add sees
        // it.
        AccountInfo targetAccount = accountInfo == null ? BasicAccountInfo.create() : accountInfo;
        super.add(schedule, targetAccount, callback);
    }

    public void doNextRuns() {
        synchronized (LOCK) {
            // Read once before the loop, so every tenant is checked against the same instant even
            // if the pass takes a while.
            DateTime now = DatetimeUtils.getCurrentDatetime();
            schedules.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() throws Exception {
                    runSchedules(now);
                    return null;
                }
            });
        }
    }

    /**
     * Looks up the holder for an explicit tenant id, whereas the overload below uses the current
     * tenant.
     */
    protected ScheduleHolder getScheduleHolder(String tid) {
        return schedules.get(tid);
    }

    protected ScheduleHolder getScheduleHolder() {
        return schedules.get();
    }

    /**
     * Runs periodically. Make sure to not spend much time here.
     * Run by TaskExecutorServiceImpl which has own error handling.
     */
    void runPeriodicWatchdog() {
        // A one-element array is used because the anonymous closure cannot reassign a captured
        // local; each tenant appends its section to element 0.
        String[] scheduleInfo = {""};
        synchronized (LOCK) {
            schedules.eachTenantNoException(new RunAsClosure() {
                @Override
                public <T> T execute() {
                    ScheduleHolder scheduleHolder = schedules.get();
                    Map<String, ScheduleMetadata> uuidToSchedule = scheduleHolder.getUuidToSchedule();
                    // Orders entries by schedule name, so names "b" and "a" come out as a, b. When
                    // either entry has no schedule, the comparator returns 0 and treats the pair
                    // as equal.
                    List<ScheduleMetadata> scheduleMetadataList = uuidToSchedule.keySet().stream()
                            .map(uuidToSchedule::get)
                            .sorted((o1, o2) -> (o1.getSchedule() != null && o2.getSchedule() != null) ?
                                    o1.getSchedule().getName().compareTo(o2.getSchedule().getName()) : 0)
                            .collect(Collectors.toList());
                    String scheduleText = "";
                    for (ScheduleMetadata schedule : scheduleMetadataList) {
                        // Entries without a schedule are left out of the dump text.
                        if (schedule.getSchedule() != null) {
                            scheduleText += LangPlatform.get("services.schedule.dump.schedule", schedule.getSchedule().getName(),
                                    schedule.getNextRunTz(), schedule.getRunCount(), schedule.getSkipCount());
                        }
                    }
                    // Read from the current context, which eachTenantNoException has set to the
                    // tenant being visited.
                    String tid = MultitenancyInfoService.getTenantIdentifier();
                    scheduleInfo[0] += LangPlatform.get("services.schedule.dump.tenant", tid, scheduleText);
                    return null;
                }
            });
        }
        // Logged after the lock is released, as one line holding every tenant's section.
        alerter.info(LangPlatform.get("services.schedule.dump.line", scheduleInfo[0]));
    }
}
