/*
 * Builds the shared task thread pool from settings when the master tenant starts up, then queues a
 * silent watchdog that logs the pool's counters every ten minutes. The executor stays null until
 * that startup step, so shutdown and the watchdog both check it before use. queue without an
 * account delegates with a BasicAccountInfo.create() account. The two log hooks send failures to
 * the main alerter.
 */
package com.company.product.services.util.task;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.TaskClosure;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TaskExecutorServiceImpl extends AbstractTaskExecutorService implements TenantLifecycleAware {

    @Autowired @Qualifier("SettingsService")
    private SettingsService settingsService;
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @PreDestroy
    private void destroyMe() {
        // The executor is null when the master tenant never started up. shutdownNow tries to
        // interrupt running tasks and returns the queued ones unrun; that list is discarded here.
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public TaskFuture queue(String name, TaskClosure closure) {
        return queue(name, BasicAccountInfo.create(), closure);
    }

    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            // The pool is built only at startup; later master enables only queue the watchdog
            // again.
            if (request.isStartup()) {
                Integer min = settingsService.getIntegerValue("system.task.pool.thread.min");
                Integer max = settingsService.getIntegerValue("system.task.pool.thread.max");
                Integer idle = settingsService.getIntegerValue("system.task.pool.idle.seconds");
                Integer queueLength = settingsService.getIntegerValue("system.task.pool.queue.length");
                alerter.l7info("services.task.info", queueLength, min, max, idle);

                // Core size is min, the pool grows to at most max threads, threads above core stop
                // after idle seconds, and the queue holds at most queueLength tasks. Extra threads
                // start only once the queue is full. With min 2, max 8 and queue 100, tasks 1-2
                // start threads, tasks 3-102 wait, tasks 103-108 add threads, and task 109 is
                // rejected while all threads are busy.
                executor = new ThreadPoolExecutor(min, max, idle, TimeUnit.SECONDS, new ArrayBlockingQueue<>(queueLength));
            }

            String watchdogTaskName = Lang.get("services.task.watchdog.task.name");
            Schedule watchdogSchedule = Schedule.createPeriodical(UUID.randomUUID(), watchdogTaskName,
                ScheduleConstants.EveryType.MINUTE, 10, null).beSilent();
            // Runs every 10 minutes as the master system account; the lambda ignores its factory
            // argument.
            queueUnique(watchdogTaskName, BasicAccountInfo.createMasterSystem(),
                    watchdogSchedule, factory -> runPeriodicWatchdog());
        }
    }

    void runPeriodicWatchdog() {
        ExecutorService taskExecutor = getExecutor();
        // Skips the report when the executor is null or is not a ThreadPoolExecutor.
        if (taskExecutor instanceof ThreadPoolExecutor) {
            int activeCount = getRunningCount();
            int rejectedCount = getRejectedCount();
            int poolSize = ((ThreadPoolExecutor) taskExecutor).getPoolSize();
            int maxPoolSize = ((ThreadPoolExecutor) taskExecutor).getMaximumPoolSize();
            int largestPoolSize = ((ThreadPoolExecutor) taskExecutor).getLargestPoolSize();
            int queueSize = ((ThreadPoolExecutor) taskExecutor).getQueue().size();
            int queueRemainingSize = ((ThreadPoolExecutor) taskExecutor).getQueue().remainingCapacity();
            // getCompletedTaskCount and getTaskCount are approximate totals since the pool was
            // created, so their difference only roughly equals active plus queued work.
            long completedCount = ((ThreadPoolExecutor) taskExecutor).getCompletedTaskCount();
            long scheduledCount = ((ThreadPoolExecutor) taskExecutor).getTaskCount();
            alerter.l7info("services.task.dump.line", poolSize, maxPoolSize, activeCount, scheduledCount, completedCount, rejectedCount, queueSize, queueRemainingSize, largestPoolSize);
        }
    }

    /**
     * Both hooks send to the main alerter at error level.
     */
    protected void logException(Throwable throwable) {
        alerter.error(throwable);
    }

    protected void logError(String message) {
        alerter.error(message);
    }
}
