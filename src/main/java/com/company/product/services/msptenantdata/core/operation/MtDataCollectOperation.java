/*
 * Drives periodic data collection across tenants through three queues guarded by one reentrant
 * lock. run() reads settings, creates the queues, registers a periodic schedule that calls
 * prepareWaitQueue() to enqueue collectable tenants, and queues a single dispatcher task running
 * start(). The dispatcher polls the priority queue before the wait queue, blocks on the bounded
 * run queue until a slot frees, and hands each tenant to its own task, which calls startTenant()
 * and then removes the tenant from the run queue. startTenant() skips tenants that already hold a
 * collection lock or have a registered operation; otherwise it takes a shared lock, registers an
 * operation and delegates to the TenantDataCollectOperation bean. stop() sets a static flag
 * checked throughout, empties the queues, stops per-tenant operations and removes the schedule.
 */
package com.company.product.services.msptenantdata.core.operation;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.msptenantdata.core.operation.call.TenantDataCollectOperationRequest;
import com.company.product.services.msptenantdata.core.operation.dto.TenantDataCollectInfo;
import com.company.product.services.msptenantdata.tenantstatistic.core.TenantStatisticService;
import com.company.product.services.multitenancy.tenant.TenantService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.operation.OperationService;
import com.company.product.services.util.operation.model.Operation;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.SpringThreadSafeBeanFactory;
import com.company.product.utils.SystemUtils;
import com.company.product.utils.Utils;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MtDataCollectOperation {

    /**
     * Static flag read by every loop and entry point; volatile so the dispatcher thread sees a
     * stop() made on another thread without taking the lock.
     */
    private static volatile boolean IS_STOPPED = false;

    @Autowired
    protected SpringThreadSafeBeanFactory beanFactory;
    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterMtDataCollect")
    private Alerter alerter;
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    private LicensingService licensingService;
    @Autowired
    private TenantService tenantService;
    @Autowired
    private TaskExecutorService taskExecutorService;
    @Autowired
    protected OperationService operationService;
    @Autowired
    protected LockService lockService;
    @Autowired
    private TenantStatisticService tenantStatisticService;
    @Autowired
    private MtDataCollectService mtDataCollectService;

    /**
     * Guards compound check-then-act sequences across the queues and the schedule registration;
     * each queue is concurrent on its own, but contains-then-add steps need this lock to avoid
     * adding a tenant twice.
     */
    private final ReentrantLock LOCK = new ReentrantLock();

    /**
     * Capacity of the run queue, and so the number of tenants dispatched at once; replaced from
     * settings on each run() that gets past the already-scheduled check, with a default of 10.
     */
    private int MAX_THREAD = 10;

    /**
     * Identifier of the registered periodic schedule; a non-null value makes run() return early,
     * and stop() resets it to null.
     */
    private static String SCHEDULE_UUID = null;

    /**
     * Tenants with no recorded last data update, filled by preparePriorityQueue and always polled
     * before the wait queue.
     */
    private ConcurrentLinkedQueue<TenantDataCollectInfo> priorityQueue;
    /**
     * Tenants due for collection, filled by each scheduled prepareWaitQueue in the order the
     * service returns them.
     */
    private ConcurrentLinkedQueue<TenantDataCollectInfo> waitQueue;
    /**
     * Bounded to MAX_THREAD; a tenant held here counts as being collected, and put() blocks the
     * dispatcher while the queue is full.
     */
    private LinkedBlockingQueue<TenantDataCollectInfo> runQueue;

    /**
     * Starts collection once; a call while a schedule is registered returns without changes. Any
     * failure is logged and swallowed rather than propagated to the caller.
     */
    public void run() {
        // so that no one else can register during the test
        LOCK.lock();
        try {
            // if already scheduled
            if (SCHEDULE_UUID != null)
                return;

            // Clears a previous stop() so the loops started below keep running.
            IS_STOPPED = false;

            MAX_THREAD = settingsService.getIntegerValue("services.mt.data.collect.max.thread.config", 10);
            // Example: a setting of 4 lets at most four tenants sit in the run queue, so the
            // dispatcher blocks on the fifth until one task finishes.
            runQueue = new LinkedBlockingQueue<>(MAX_THREAD);

            waitQueue = new ConcurrentLinkedQueue<>();
            priorityQueue = new ConcurrentLinkedQueue<>();

            String everyMinutesStr = settingsService.getValue("services.mt.data.collect.every.minutes.config");

            String scheduleName = Lang.get("services.mt.data.collect.schedule.task.name");

            // parseInt throws for a missing or non-numeric setting; the catch below logs it and,
            // since SCHEDULE_UUID is assigned only afterwards, it stays null.
            int everyMinutes = Integer.parseInt(everyMinutesStr);
            SCHEDULE_UUID = UUID.randomUUID().toString();
            Schedule schedule = Schedule.createPeriodical(SCHEDULE_UUID, scheduleName,
                    ScheduleConstants.EveryType.MINUTE, everyMinutes, null)
                    .beSilent();

            // Each schedule tick refills the wait queue, which the dispatcher queued below
            // consumes.
            taskExecutorService.queueUnique(scheduleName, BasicAccountInfo.createMasterSystem(), schedule,
                    (TaskClosure) ctx -> prepareWaitQueue());

            // prepare system tasks that operate across all tenants
            taskExecutorService.queue("services.mt.data.collect.task.name", BasicAccountInfo.createMasterSystem(), ctx -> {
                // Runs the dispatcher loop on one task until the stop flag is set.
                start();
            });

            alerter.l7info("services.mt.data.collect.initial",
                    everyMinutesStr,
                    ScheduleConstants.EveryType.MINUTE,
                    SCHEDULE_UUID, scheduleName);
        } catch (Throwable t) {
            alerter.l7info("services.mt.data.collect.failed", Utils.getDescription(t), SystemUtils.getSystemInfo("userdata"));
            return;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Scheduled refill. Returns without work when stopped, and when the license has expired past
     * its grace period it both skips and calls stop(). Tenants already in the run or wait queue
     * are not added again, based on TenantDataCollectInfo equality.
     */
    private void prepareWaitQueue() {
        if (isStopped()) {
            return;
        }
        if (isLicenseExpired()) {
            return;
        }

        LOCK.lock();
        try {

            Set<TenantDataCollectInfo> tenantInfoSet = mtDataCollectService.getSortedTenantDataCollectable();
            // Snapshot of running tenant ids taken before the loop, used only for the log line
            // below.
            Collection<String> running = runQueue.stream().map(TenantDataCollectInfo::getVid).collect(Collectors.toSet());

            for (TenantDataCollectInfo tenant : tenantInfoSet) {
                if (!runQueue.contains(tenant)) {
                    if (!waitQueue.contains(tenant)) {
                        waitQueue.add(tenant);
                    }
                }
            }

            alerter.l7info("services.mt.data.collect.start", MAX_THREAD
                    , runQueue.size()
                    , CollectionUtils.toString(running)
                    , waitQueue.size()
                    , CollectionUtils.toString(waitQueue.stream().map(TenantDataCollectInfo::getVid).collect(Collectors.toSet())));

        } catch (Throwable t) {
            alerter.l7info("services.mt.data.collect.failed", Utils.getDescription(t), SystemUtils.getSystemInfo("userdata"));
            return;
        } finally {
            LOCK.unlock();
        }

    }

    /**
     * Moves a tenant ahead of the others, but only one with no recorded last data update. It does
     * nothing when the wait queue is null or empty, or when the tenant is already running or
     * waiting, so a tenant is prioritized only while other tenants are queued. Errors are logged
     * and swallowed.
     */
    public void preparePriorityQueue(String tid) {
        LOCK.lock();
        try {

            // non first will wait to the wait queue
            if (tenantStatisticService.getLastDataUpdated(tid) != null) {
                return;
            }

            // if empty nothing to do, to avoid rebuild queue, because will be refilled by others
            if (waitQueue == null || waitQueue.isEmpty()) {
                return;
            }

            boolean isDebugMode = mtDataCollectService.isTenantDataCollectDebugMode(tid);
            // Created with a null last-update value, matching the check above that found no
            // recorded update for this tenant.
            TenantDataCollectInfo tenant = TenantDataCollectInfo.create(tenantService.getTenantByUuid(tid),
                    null, isDebugMode);

            if (runQueue.contains(tenant)) {
                return;
            }

            if (waitQueue.contains(tenant)) {
                return;
            }

            // by its nature will be first in next selection
            priorityQueue.add(tenant);// to priorities it

            alerter.l7info("services.mt.data.collect.prioritization", tenant.getName(),
                    tenant.getId(),
                    tenant.getUuid(),
                    MAX_THREAD,
                    CollectionUtils.toString(priorityQueue.stream().map(TenantDataCollectInfo::getVid).collect(Collectors.toSet())));

        } catch (Throwable t) {
            alerter.error(t);
            return;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Dispatcher loop. Each pass takes the next tenant, waits for a run-queue slot, then queues a
     * per-tenant task. The stop flag is rechecked after each blocking step so a stop() during a
     * wait dispatches no new work. Any throwable, including interruption, logs a failure and calls
     * stop(), ending the whole collection.
     */
    private void start() {
        try {
            while (!isStopped()) {
                TenantDataCollectInfo tenantInfo = pollTenant();

                if (isStopped()) {
                    return;
                }

                if (tenantInfo == null) {
                    continue;
                }

                // will block till the slot is free
                runQueue.put(tenantInfo);

                if (isStopped()) {
                    return;
                }

                taskExecutorService.queue(Lang.get("services.mt.tenant.data.collect.task"
                                , tenantInfo.getUuid(), tenantInfo.getName(), tenantInfo.getUuid())
                        , BasicAccountInfo.createSystem(), ctx -> {
                            // startTenant failures are caught here so the run-queue slot below is
                            // still released.
                            try {
                                startTenant(tenantInfo);
                            } catch (Throwable t) {
                                alerter.error(t);
                            }

                            // Removing the entry frees a slot, unblocking the dispatcher's put()
                            // if the queue was full.
                            LOCK.lock();
                            try {
                                boolean removed = runQueue.remove(tenantInfo);

                                if (tenantInfo.isEnabledDebugMode()) {
                                    alerter.info(Options.prefixedBy(tenantInfo, tenantInfo.getName()),
                                            MessageFormat.format("Remove tenant={0} out the run queue. Result={1}",
                                                    tenantInfo.getVid(),
                                                    removed));
                                }
                            } finally {
                                LOCK.unlock();
                            }

                        });
            }
        } catch (Throwable t) {
            alerter.l7info("services.mt.data.collect.failed", Utils.getDescription(t), SystemUtils.getSystemInfo("userdata"));
            stop(t.getMessage());
            return;
        } finally {
            alerter.l7info("services.mt.data.collect.finished");
        }
    }

    /**
     * Returns the next tenant, priority queue first and then wait queue, read under LOCK so it
     * does not interleave with refills. When both are empty it sleeps one second and retries,
     * returning null only once the stop flag is set. Example: with priority [A] and wait [B, C],
     * successive calls return A, B, then C.
     */
    private TenantDataCollectInfo pollTenant() throws InterruptedException {
        while (true) {
            TenantDataCollectInfo tenantInfo;

            LOCK.lock();
            try {
                // priority tenants first
                tenantInfo = priorityQueue.poll();

                if (tenantInfo == null) {
                    // first come first serve
                    tenantInfo = waitQueue.poll();
                }
            } finally {
                LOCK.unlock();
            }

            if (tenantInfo != null)
                return tenantInfo;

            // Sleeping outside the lock lets refills and prioritization proceed during the wait.
            Thread.sleep(1000);

            if (isStopped()) {
                return tenantInfo;
            }
        }
    }

    /**
     * Collects data for one tenant. Reloads the tenant and rebuilds its info with the current
     * last-update time and debug mode, then returns without work if the tenant already holds a
     * collection lock or an operation is registered under its vid. Otherwise it takes a shared
     * lock, registers a unique operation and calls run() on the bean fetched by name; the finally
     * block releases the lock and unregisters the operation whatever the outcome.
     */
    private void startTenant(TenantDataCollectInfo tenantInfo) {
        Tenant tenant = gr.get(Tenant.class, tenantInfo.getId());

        try {
            boolean isDebugMode = mtDataCollectService.isTenantDataCollectDebugMode(tenant.getUuid());

            // Replaces the dispatched info so the request carries the latest last-update value
            // instead of the one captured when the tenant was queued.
            tenantInfo = TenantDataCollectInfo.create(tenant,
                    tenantStatisticService.getLastDataUpdated(tenant.getUuid()), isDebugMode);

        } catch (Throwable t) {
            alerter.error(t);
            return;
        }

        LockResult lockResult = null;
        Operation operation = null;

        LockResult checkLockedResult = lockService.getLockedResult(tenant);

        if (checkLockedResult != null) {
            // there is lock on locked model with reason tenant data collection
            if (checkLockedResult.getLockReason() == LockingConstants.LOCK_REASON.TENANT_DATA_COLLECTION) {
                alerter.info(Options.prefixedBy(tenant), MessageFormat.format("The tenant has been locked \"{0}\" already", checkLockedResult.getLockReason()));
                return;
            }
        }

        // The same vid is the key passed to registerUnique below, so a second run for this tenant
        // finds the first one's operation here.
        Operation checkOperation = operationService.getUnique(tenantInfo.getVid());

        if (checkOperation != null) {
            alerter.l7info(Options.prefixedBy(tenant), MessageFormat.format("An operation name {0} is registered", checkOperation.getName()));
            return;
        }

        try {
            lockResult = lockService.lock(LockRequest.shared(tenant, LockOwner.create(Lang.get("services.mt.data.collect.lock"))
                    , LockingConstants.LOCK_REASON.TENANT_DATA_COLLECTION));

            // TODO Finish progress listener
            operation = new Operation(Lang.get("services.mt.tenant.data.collect.operation"
                    , tenantInfo.getId(), tenantInfo.getName(), tenantInfo.getUuid()),
                    ProgressListener.create(0, 100, progress ->
                            new RunAsClosure() {
                                public <T> T execute() {
                                    return null;
                                }
                            }.runAsSystemNoException(BasicAccountInfo.createSystem().getTenantIdentifier())));

            // Registered before the bean runs so callers looking up this vid see the operation
            // while collection is in progress.
            operationService.registerUnique(tenantInfo.getVid(), operation);

            TenantDataCollectOperation tenantDataCollectOperation = (TenantDataCollectOperation) beanFactory.getBean("TenantDataCollectOperation");

            TenantDataCollectOperationRequest tinfo = TenantDataCollectOperationRequest.create(tenantInfo, operation);

            tenantDataCollectOperation.run(tinfo);
        } catch (Throwable t) {
            alerter.error(t);

            alerter.l7info("services.mt.tenant.data.collect.init.failed", tenantInfo.getVid(), Utils.getDescription(t));
        } finally {
            // lockResult and operation stay null if their step failed, so only what was actually
            // acquired is released.
            if (lockResult != null) {
                lockService.unlock(lockResult);

                if (tenantInfo.isEnabledDebugMode()) {
                    alerter.info(Options.prefixedBy(tenant), "Unlock tenant.");
                }
            }

            if (operation != null) {
                boolean removed = operationService.unregister(operation);

                if (tenantInfo.isEnabledDebugMode()) {
                    alerter.info(Options.prefixedBy(tenant)
                            , MessageFormat.format("Remove operation. Result={0}", removed));
                }
            }
        }
    }

    /**
     * Logs a stopped message on each check while stopped, so polling loops log once per pass.
     */
    private boolean isStopped() {
        if (IS_STOPPED) {
            alerter.l7info("services.mt.data.collect.stopped");
        }

        return IS_STOPPED;
    }

    /**
     * An expired license alone is tolerated; only when the grace period has also ended does
     * collection stop, which also removes the schedule through stop().
     */
    private boolean isLicenseExpired() {
        if (licensingService.isExpiredLicense()) {
            if (licensingService.isGracePeriodModeEnded()) {
                alerter.l7info("services.mt.data.collect.skipped.by.grace.period");
                stop(Lang.get("services.mt.data.collect.skipped.by.grace.period"));
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the flag first so the dispatcher and scheduled refills exit at their next check, then
     * clears waiting tenants, asks each running tenant's operation to stop, empties the run queue
     * and removes the schedule so a later run() can start again. Failures are logged and not
     * rethrown.
     */
    public void stop(String reason) {
        try {
            alerter.l7info("services.mt.data.collect.stop.all", reason);

            IS_STOPPED = true;

            LOCK.lock();
            try {
                if (waitQueue != null) {
                    waitQueue.clear();
                }
            } finally {
                LOCK.unlock();
            }

            if (runQueue != null && !runQueue.isEmpty()) {
                for (TenantDataCollectInfo tenantInfo : runQueue) {
                    stop(tenantInfo.getUuid(), reason);
                }

                // finally clear the queue as well
                LOCK.lock();
                try {
                    // Clearing a full LinkedBlockingQueue also releases a dispatcher blocked in
                    // put(), which then sees the stop flag.
                    runQueue.clear();
                } finally {
                    LOCK.unlock();
                }
            }

            // Resetting SCHEDULE_UUID lets the next run() pass its already-scheduled check.
            if (SCHEDULE_UUID != null) {
                taskExecutorService.removeTask(SCHEDULE_UUID);
                SCHEDULE_UUID = null;
            }
        } catch (Throwable t) {
            alerter.l7info("services.mt.data.collect.stop.all.failed");
            alerter.error(t);
        }
    }

    /**
     * If the tenant exists, stops its registered operation with the given reason and clears its
     * collection lock through the service; for an unknown uuid only the request is logged. Errors
     * are logged and not rethrown.
     */
    public void stop(String tid, String reason) {
        try {
            alerter.l7info("services.mt.data.collect.stop.tid", tid, reason);

            Tenant tenant = tenantService.getTenantByUuid(tid);

            if (tenant != null) {
                Operation operation = operationService.getUnique(InventoryTypeService.toVid(tenant));

                if (operation != null) {
                    operation.stop(reason);
                }

                mtDataCollectService.clearTenantDataCollectLock(tenant.getId());
            }
        } catch (Throwable t) {
            alerter.l7info("services.mt.data.collect.stop.tid.failed", tid, reason, Utils.getDescription(t));
        }
    }

    /**
     * Copies the local tenant's debug-mode flag into the data collection debug setting for the
     * same tenant id.
     */
    public void setDebugModeLocalTenantAfterEnable(String tid) {
        // if local tenant is being switched on and its debug mode true
        // after that will be starter and debug mode will be true for the tenant
        boolean isDebugMode = mtDataCollectService.isLocalTenantDebugModeEnabled(tid);
        mtDataCollectService.setTenantDataCollectDebugMode(tid, isDebugMode);
    }
}
