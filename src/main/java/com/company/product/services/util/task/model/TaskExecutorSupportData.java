/*
 * Is a plain holder with Lombok getters and chained setters, filled by collectSupportData. The
 * pool figures stay zero when the executor is not a ThreadPoolExecutor, and toShortString puts all
 * the counters on one line for logs.
 */
package com.company.product.services.util.task.model;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The state of the task executor, for a support bundle.
 */
@Data
@Accessors(chain = true)
public class TaskExecutorSupportData {

    private int poolSize;
    private int maximumPoolSize;
    private int largestPoolSize;
    private int runningCount;
    private int rejectedCount;
    /**
     * Holds the pool's total task count, finished runs included, not the number of schedules,
     * which is the size of scheduledTasks.
     */
    private long scheduledCount;
    private long completedCount;
    private int queueSize;
    private int queueRemainingCapacity;
    /**
     * Names of the tasks running now.
     */
    private List<String> runningTasks;
    /**
     * Names of the scheduled tasks.
     */
    private List<String> scheduledTasks;

    /**
     * The counters on one line.
     */
    public String toShortString() {
        return "pool=" + poolSize + "/" + maximumPoolSize + " (largest " + largestPoolSize + ")"
                + ", running=" + runningCount
                + ", queued=" + queueSize + " (free " + queueRemainingCapacity + ")"
                + ", scheduled=" + scheduledCount
                + ", completed=" + completedCount
                + ", rejected=" + rejectedCount
                + ", schedules=" + (scheduledTasks == null ? 0 : scheduledTasks.size());
    }
}
