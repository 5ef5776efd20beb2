/*
 * Is the contract for running a closure once in a thread pool, or on every due run of a schedule,
 * as a chosen account. A scheduled task is addressed by its schedule's uuid, which is what
 * removeTask, removeTasks, getTaskSchedule and getTaskSchedules take.
 */
package com.company.product.services.util.task;

import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.core.annotations.N;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.model.DeadlineTaskClosure;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.services.util.task.model.TaskExecutorSupportData;

import java.util.Collection;
import java.util.List;

/**
 * Runs tasks in a thread pool, at once or on a schedule, each as the account it was queued for.
 */
public interface TaskExecutorService {

    /**
     * Queues the task for the current account.
     */
    TaskFuture queue(String name, TaskClosure closure);

    /**
     * With a null account the task runs as a basic account.
     */
    TaskFuture queue(String name, @N AccountInfo accountInfo, TaskClosure closure);

    /**
     * Runs the task whenever the schedule is due; the task is known by the schedule's uuid, which
     * replaces an earlier task of the same uuid. A run that is due while the previous one still
     * runs is skipped.
     */
    void queueUnique(String name, @N AccountInfo accountInfo, Schedule schedule, TaskClosure closure);

    /**
     * As {@link #queueUnique(String, AccountInfo, Schedule, TaskClosure)}; the task also gets the
     * deadline of each run.
     */
    void queueUnique(String name, @N AccountInfo accountInfo, Schedule schedule, DeadlineTaskClosure closure);

    /**
     * Stops future runs of a scheduled task; a run that has already started goes on.
     */
    void removeTask(String uuid);

    void removeTasks(Collection<String> uuids);

    /**
     * The schedule of the task, null when there is no such task.
     */
    Schedule getTaskSchedule(String uuid);

    /**
     * Uuids without a task are left out of the list.
     */
    List<Schedule> getTaskSchedules(Collection<String> uuids);

    TaskExecutorSupportData collectSupportData();
}
