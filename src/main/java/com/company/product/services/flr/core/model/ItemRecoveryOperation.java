/*
 * Tracks one asynchronous operation of a recovery session from creation to its end. A new instance
 * gets a random id and starts in NEW. setStarted stamps the start time, and setSucceeded or
 * setFailed stamp the finish time. The result, progress, found count and failure reason are stored
 * alongside for status and result queries. Each field is volatile, so a read without the lock
 * still sees the latest write, while updates that must agree are made under the session lock.
 */
package com.company.product.services.flr.core.model;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.utils.DatetimeUtils;

import java.util.UUID;

import org.joda.time.DateTime;

/**
 * One operation of a recovery session (open, list, search, download, ...): its unique id, the
 * plugin request behind it, its state, progress, the number of items it found, and its result or
 * failure reason. A session's operations are guarded by the session's lock.
 */
public class ItemRecoveryOperation {

    /**
     * NEW until the task runs, STARTED while it runs, then SUCCEEDED or FAILED.
     */
    public enum STATE {
        NEW,
        STARTED,
        SUCCEEDED,
        FAILED
    }

    /**
     * A random UUID per instance, used as the key in the session's operation map and returned to
     * callers.
     */
    private final String id = UUID.randomUUID().toString();
    /**
     * Non-persistent operations, such as the extended-info one, are created with false.
     */
    private final boolean persistent;
    private volatile STATE state = STATE.NEW;
    private volatile Request request;
    private volatile Result result;
    private volatile Integer progress;
    private volatile Integer found;
    private volatile String reason;
    private volatile String reasonHint;
    private volatile DateTime started;
    private volatile DateTime finished;

    /**
     * @param persistent whether the operation stays in the session after its result was read
     */
    public ItemRecoveryOperation(boolean persistent) {
        this.persistent = persistent;
    }

    public String getId() {
        return id;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public STATE getState() {
        return state;
    }

    public boolean isStarted() {
        return state == STATE.STARTED;
    }

    public boolean isSucceeded() {
        return state == STATE.SUCCEEDED;
    }

    public boolean isFailed() {
        return state == STATE.FAILED;
    }

    /**
     * Stamps the current time; the overload lets a caller give a different start time.
     */
    public ItemRecoveryOperation setStarted() {
        return setStarted(DatetimeUtils.getCurrentDatetime());
    }

    /**
     * Records the time before the state, so a reader that sees STARTED also finds a start time.
     */
    public ItemRecoveryOperation setStarted(DateTime started) {
        this.started = started;
        this.state = STATE.STARTED;
        return this;
    }

    /**
     * The setters do not check the current state; the operations shown call them in the order NEW,
     * STARTED, then SUCCEEDED or FAILED.
     */
    public ItemRecoveryOperation setSucceeded() {
        this.state = STATE.SUCCEEDED;
        this.finished = DatetimeUtils.getCurrentDatetime();
        return this;
    }

    public ItemRecoveryOperation setFailed() {
        this.state = STATE.FAILED;
        this.finished = DatetimeUtils.getCurrentDatetime();
        return this;
    }

    public ItemRecoveryOperation setFailed(String reason) {
        // Marks the operation failed and stamps its finish time first, then stores the reason; a
        // null reason leaves no message for callers.
        return setFailed().setReason(reason);
    }

    public Request getRequest() {
        return request;
    }

    public ItemRecoveryOperation setRequest(Request request) {
        this.request = request;
        return this;
    }

    public Result getResult() {
        return result;
    }

    public ItemRecoveryOperation setResult(Result result) {
        this.result = result;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public ItemRecoveryOperation setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Integer getFound() {
        return found;
    }

    public ItemRecoveryOperation setFound(Integer found) {
        this.found = found;
        return this;
    }

    public String getReason() {
        return reason;
    }

    public ItemRecoveryOperation setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public String getReasonHint() {
        return reasonHint;
    }

    public ItemRecoveryOperation setReasonHint(String reasonHint) {
        this.reasonHint = reasonHint;
        return this;
    }

    public DateTime getStarted() {
        return started;
    }

    public DateTime getFinished() {
        return finished;
    }
}
