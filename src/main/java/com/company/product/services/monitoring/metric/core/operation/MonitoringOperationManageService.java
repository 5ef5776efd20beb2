/*
 * Starts monitoring operations as periodic tasks of the current tenant and remembers their
 * schedule uuids per tenant, so they can be counted and stopped later. A schedule uuid is derived
 * from the tenant and the operation's class, so the same class in the same tenant always maps to
 * the same schedule. The tenant is always read from the calling thread, so start,
 * hasRunningOperations and stopAll act on the tenant of the caller.
 */
package com.company.product.services.monitoring.metric.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Runs the periodic data collection operations of monitoring, per tenant.
 */
@Service
public class MonitoringOperationManageService {

    /**
     * How often, in minutes, a started operation runs.
     */
    private static final int PERIOD_MINUTES = 5;

    /**
     * Queues the periodic schedules and removes them on stop.
     */
    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * The schedules started in each tenant.
     */
    private final Map<String, Set<String>> schedules = new ConcurrentHashMap<>();

    /**
     * Runs the operation every few minutes in the current tenant, as its system account. An
     * operation already started there is not started twice.
     */
    public void start(TaskClosure operation) {
        String tid = MultitenancyInfoService.getTenantIdentifier();
        // The uuid depends only on the tenant and the operation's class, so two instances of one
        // class share it, and the set below keeps it once.
        String uuid = DigestUtils.md5Hex(tid + ":" + operation.getClass().getName()).toUpperCase();
        String name = Lang.get("monitoring.service.data.collection.task", operation.getClass().getSimpleName());
        // Runs as the tenant's system account, not the caller's, on a silent schedule every
        // PERIOD_MINUTES minutes.
        taskExecutorService.queueUnique(name, BasicAccountInfo.createSystem(tid),
                Schedule.createPeriodical(uuid, name, ScheduleConstants.EveryType.MINUTE, PERIOD_MINUTES, null).beSilent(),
                operation);
        // Recorded only after queueing succeeded; the concurrent key set lets start and stopAll on
        // other threads touch it without locking.
        schedules.computeIfAbsent(tid, key -> ConcurrentHashMap.newKeySet()).add(uuid);
    }

    /**
     * Whether an operation runs in the current tenant.
     */
    public boolean hasRunningOperations() {
        // Null until an operation has been started in this tenant, and again after stopAll.
        Set<String> uuids = schedules.get(MultitenancyInfoService.getTenantIdentifier());
        return uuids != null && !uuids.isEmpty();
    }

    /**
     * Stops the operations of the current tenant.
     */
    public void stopAll() {
        // Removing the entry first means a start after this point gets a fresh set instead of
        // adding to the one being stopped.
        Set<String> uuids = schedules.remove(MultitenancyInfoService.getTenantIdentifier());
        if (uuids != null) {
            taskExecutorService.removeTasks(uuids);
        }
    }
}
