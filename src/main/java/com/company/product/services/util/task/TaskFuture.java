/*
 * Pairs a task's uuid and name with the Future of its run. The uuid is random for queue and the
 * schedule's uuid for scheduled runs, and a task refused for want of an executor gets an already
 * completed future.
 */
package com.company.product.services.util.task;

import java.util.concurrent.Future;

/**
 * A queued task: its name and the future of its run.
 */
public class TaskFuture {

    private final String uuid;
    private final String name;
    private final Future<?> future;

    public TaskFuture(String uuid, String name, Future<?> future) {
        this.uuid = uuid;
        this.name = name;
        this.future = future;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Future<?> getFuture() {
        return future;
    }
}
