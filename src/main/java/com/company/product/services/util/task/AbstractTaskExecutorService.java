/*
 * Runs closures on the subclass's executor as a given account and drives scheduled tasks through
 * ScheduleService. Both queue and each due schedule go through submit, which wraps the closure in
 * runAs, tracks it while it runs and reports its failures to logException. queueUnique registers a
 * ScheduleService callback keyed by the schedule's uuid. scheduledRunning keeps at most one run in
 * flight per schedule, and submit's onFinish hook clears that mark whether the run ends, fails or
 * is refused. The maps and counters feed collectSupportData.
 */
package com.company.product.services.util.task;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.ScheduleService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.DeadlineTaskClosure;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.task.model.TaskExecutorSupportData;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The thread pool of the tasks. The subclass creates {@link #executor}; a task queued before that
 * is refused. A task's failure is logged by the subclass.
 */
public abstract class AbstractTaskExecutorService implements TaskExecutorService {

    @Autowired
    protected BeanFactory beanFactory;
    @Autowired
    protected RunAsService runAsService;
    @Autowired
    protected ScheduleService scheduleService;

    /**
     * Volatile so that a pool set by the subclass is seen by every thread; null means the executor
     * is not started.
     */
    protected volatile ExecutorService executor;

    /**
     * Counts tasks while their body runs, not while they wait in the queue.
     */
    private final AtomicInteger runningCount = new AtomicInteger();
    /**
     * Counts refusals both from a missing executor and from RejectedExecutionException.
     */
    private final AtomicInteger rejectedCount = new AtomicInteger();
    /**
     * Running tasks: uuid to name.
     */
    private final Map<String, String> running = new ConcurrentHashMap<>();
    /**
     * The uuids of the scheduled tasks, and the names.
     */
    private final Map<String, String> scheduled = new ConcurrentHashMap<>();
    /**
     * The scheduled tasks that run now.
     */
    private final Set<String> scheduledRunning = ConcurrentHashMap.newKeySet();

    /**
     * Receives a task's failure, with a checked exception already unwrapped.
     */
    protected abstract void logException(Throwable throwable);

    /**
     * Receives the messages for refused and skipped runs.
     */
    protected abstract void logError(String message);

    protected ExecutorService getExecutor() {
        return executor;
    }

    protected int getRunningCount() {
        return runningCount.get();
    }

    protected int getRejectedCount() {
        return rejectedCount.get();
    }

    @Override
    public TaskFuture queue(final String name, @N AccountInfo accountInfo, final TaskClosure closure) {
        return submit(UUID.randomUUID().toString(), name, accountInfo, closure, null);
    }

    private TaskFuture submit(final String uuid, final String name, @N AccountInfo accountInfo, final TaskClosure closure, @N final Runnable onFinish) {
        // A null account becomes BasicAccountInfo.create().
        final AccountInfo account = accountInfo == null ? BasicAccountInfo.create() : accountInfo;
        // The volatile field is read once, so the null check and the submit use the same pool.
        ExecutorService pool = executor;
        // Without a pool the task is dropped. It is counted and logged, onFinish runs to free a
        // schedule's mark, and the caller gets a future that is already done with null, with no
        // exception.
        if (pool == null) {
            rejectedCount.incrementAndGet();
            logError("Task refused, the executor is not started: " + name);
            if (onFinish != null) {
                onFinish.run();
            }
            return new TaskFuture(uuid, name, java.util.concurrent.CompletableFuture.completedFuture(null));
        }
        try {
            Future<?> future = pool.submit(() -> {
                runningCount.incrementAndGet();
                running.put(uuid, name);
                try {
                    // runAs takes a body without checked exceptions, so a checked one is wrapped
                    // in UndeclaredThrowableException here and unwrapped again below for logging.
                    runAsService.runAs(() -> {
                        try {
                            closure.execute(beanFactory);
                        } catch (RuntimeException e) {
                            throw e;
                        } catch (Exception e) {
                            throw new UndeclaredThrowableException(e);
                        }
                    }, account);
                } catch (UndeclaredThrowableException t) {
                    logException(t.getUndeclaredThrowable());
                } catch (Throwable t) {
                    // Any other failure, errors included, is logged and not rethrown, so it does
                    // not reach the future.
                    logException(t);
                } finally {
                    // The finally block clears the tracking and runs onFinish whatever the
                    // outcome.
                    running.remove(uuid);
                    runningCount.decrementAndGet();
                    if (onFinish != null) {
                        onFinish.run();
                    }
                }
            });
            return new TaskFuture(uuid, name, future);
        } catch (RejectedExecutionException e) {
            // On a full queue the refusal is counted and logged and onFinish runs, then the
            // exception goes on to the caller.
            rejectedCount.incrementAndGet();
            logError("Task refused, the queue is full: " + name);
            if (onFinish != null) {
                onFinish.run();
            }
            throw e;
        }
    }

    @Override
    public void queueUnique(final String name, @N final AccountInfo accountInfo, final Schedule schedule, final TaskClosure closure) {
        // The deadline is dropped for a closure that does not take one.
        queueUnique(name, accountInfo, schedule, (DeadlineTaskClosure) (factory, deadline) -> closure.execute(factory));
    }

    @Override
    public void queueUnique(final String name, @N final AccountInfo accountInfo, final Schedule schedule, final DeadlineTaskClosure closure) {
        // The uuid is written back into the schedule, so ScheduleService, removeTask and
        // getTaskSchedule all know the task by the same key.
        final String uuid = schedule.getUuid() == null ? UUID.randomUUID().toString() : schedule.getUuid();
        schedule.setUuid(uuid);
        if (schedule.getName() == null) {
            schedule.setName(name);
        }
        // The same uuid overwrites the earlier name.
        scheduled.put(uuid, name);
        scheduleService.add(schedule, accountInfo, deadline -> {
            // add returns false while the previous run's mark is still set, so an overlapping run
            // is skipped, not queued.
            if (!scheduledRunning.add(uuid)) {
                logError("Task skipped, its previous run has not finished: " + name);
                return;
            }
            try {
                // onFinish removes the mark after the run ends, and also on failure or refusal.
                submit(uuid, name, accountInfo, factory -> closure.execute(factory, deadline), () -> scheduledRunning.remove(uuid));
            } catch (RejectedExecutionException e) {
                // already counted and logged
            }
            // A run-once schedule leaves the support list once its first run has been handed on.
            if (schedule.isRunOnce()) {
                scheduled.remove(uuid);
            }
        });
    }

    @Override
    public void removeTask(String uuid) {
        scheduled.remove(uuid);
        scheduleService.remove(uuid);
    }

    @Override
    public void removeTasks(Collection<String> uuids) {
        for (String uuid : uuids) {
            removeTask(uuid);
        }
    }

    @Override
    public Schedule getTaskSchedule(String uuid) {
        return scheduleService.get(uuid);
    }

    @Override
    public List<Schedule> getTaskSchedules(Collection<String> uuids) {
        // Uuids without a schedule are left out, and the result follows the input order.
        List<Schedule> result = new ArrayList<>();
        for (String uuid : uuids) {
            Schedule schedule = getTaskSchedule(uuid);
            if (schedule != null) {
                result.add(schedule);
            }
        }
        return result;
    }

    @Override
    public TaskExecutorSupportData collectSupportData() {
        // The lists are copied, so later changes to the maps do not show in the data.
        TaskExecutorSupportData data = new TaskExecutorSupportData()
                .setRunningCount(getRunningCount())
                .setRejectedCount(getRejectedCount())
                .setRunningTasks(new ArrayList<>(running.values()))
                .setScheduledTasks(new ArrayList<>(scheduled.values()));
        ExecutorService pool = executor;
        // Pool figures are filled only for a ThreadPoolExecutor and stay zero otherwise.
        if (pool instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor tpe = (ThreadPoolExecutor) pool;
            data.setPoolSize(tpe.getPoolSize())
                    .setMaximumPoolSize(tpe.getMaximumPoolSize())
                    .setLargestPoolSize(tpe.getLargestPoolSize())
                    .setScheduledCount(tpe.getTaskCount())
                    .setCompletedCount(tpe.getCompletedTaskCount())
                    .setQueueSize(tpe.getQueue().size())
                    .setQueueRemainingCapacity(tpe.getQueue().remainingCapacity());
        }
        return data;
    }
}
