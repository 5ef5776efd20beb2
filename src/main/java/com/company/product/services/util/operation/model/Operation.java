/*
 * A handle on running work: its uuid, name and creation time, a stop flag, free-form properties,
 * and the service it is registered with. stop sets the flag and forwards the request to the
 * progress listener. isStopped checks both, so a stop asked through the listener directly is seen
 * too.
 */
package com.company.product.services.util.operation.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.util.operation.OperationService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Something running that can be found by its uuid and stopped. Stopping is asked of its progress
 * listener; the work ends when it sees that and unregisters the operation.
 */
public class Operation {

    private final String uuid;
    private final String name;
    private final ProgressListener progressListener;
    /**
     * Set when the object is built, so durations count from construction.
     */
    private final DateTime createTime = DateTime.now();
    /**
     * Concurrent so properties can be read and written from several threads; it refuses null
     * values, which is why setProperty removes instead.
     */
    private final Map<String, Object> properties = new ConcurrentHashMap<>();
    /**
     * volatile so a stop asked from another thread is seen on the worker's next check.
     */
    private volatile boolean stopped;
    private OperationService operationService;

    public Operation(String name, @N ProgressListener progressListener) {
        this(UUID.randomUUID().toString(), name, progressListener);
    }

    public Operation(String uuid, String name, @N ProgressListener progressListener) {
        // A null uuid gets a random one, so every operation has a key.
        this.uuid = uuid == null ? UUID.randomUUID().toString() : uuid;
        this.name = name;
        this.progressListener = progressListener;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public ProgressListener getProgressListener() {
        return progressListener;
    }

    public DateTime getCreateTime() {
        return createTime;
    }

    /**
     * Seconds since the operation was created.
     */
    public int getDurationSeconds() {
        // Joda counts whole seconds, rounded down; e.g. 2.9 s gives 2.
        return Seconds.secondsBetween(createTime, DateTime.now()).getSeconds();
    }

    /**
     * Asks the operation to stop. It may be called more than once.
     */
    public void stop() {
        stop(null);
    }

    /**
     * Asks the operation to stop and hands the reason to its progress listener.
     */
    public void stop(String reason) {
        // The flag is set before the listener is told, so isStopped holds even if the listener
        // call throws.
        stopped = true;
        if (progressListener != null) {
            progressListener.stop(reason);
        }
    }

    public boolean isStopped() {
        // True if either this handle or the listener was stopped; with no listener only the flag
        // counts.
        return stopped || (progressListener != null && progressListener.isStopped());
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Operation setProperty(String key, @N Object value) {
        // A null value removes the key, since the concurrent map accepts no nulls.
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
        return this;
    }

    public OperationService getOperationService() {
        return operationService;
    }

    public void setOperationService(OperationService operationService) {
        this.operationService = operationService;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{uuid='" + uuid + "', name='" + name + "'}";
    }
}
