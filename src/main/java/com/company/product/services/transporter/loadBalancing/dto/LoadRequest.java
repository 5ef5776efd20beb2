/*
 * Per-request state machine and handoff between the thread asking for load and the code granting
 * it. The constructor records CREATED; initialize stores the requested load per transporter id;
 * the granting side then calls setWaiting, setWaitingOthers, allocateLoad, advance or
 * closeAndWake, while the requesting thread blocks in waitOn until SATISFIED or CLOSED. State,
 * loads and flags are guarded by the object's monitor, and every move is appended to flow for
 * dumpFlow.
 */
package com.company.product.services.transporter.loadBalancing.dto;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.utils.DatetimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;

/**
 * A request for transporter load, from a job, a site recovery action or other work. It is
 * registered (CREATED), then initialized with the load it asks for; it is satisfied at once or
 * waits (for free capacity, or behind requests queued before it) until it is satisfied or
 * closed. A thread may wait on it; every change of state wakes that thread.
 */
public class LoadRequest {

    public enum CLOSE_REASON {
        DONE,
        CANCEL,
        STOP,
        REQUEST_TIMEOUT,
        GLOBAL_TIMEOUT
    }

    /**
     * moveTo accepts any state after any other, so the documented order is kept only by the
     * callers.
     */
    private enum STATE {
        CREATED,
        INITIALIZED,
        WAITING,
        WAITING_OTHERS,
        SATISFIED,
        CLOSED
    }

    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * Unique within the JVM, counting up from 1 in construction order.
     */
    private final long id = SEQUENCE.incrementAndGet();
    private final Long jobIdentifier;
    private final Long actionIdentifier;
    private final RequestDescription requestDescription;
    private final DateTime createdTimestamp = DatetimeUtils.getCurrentDatetime();
    /**
     * One entry per state move, such as CLOSED(CANCEL)@ followed by the time; read through
     * dumpFlow.
     */
    private final List<String> flow = new ArrayList<>();

    /**
     * This and stopListener are not final because initialize replaces both.
     */
    private Integer waitingTimeoutSeconds;
    private StopListener stopListener;
    private final Integer limitedTransporterLoad;
    /**
     * After construction it can only be switched on, by initialize.
     */
    private boolean highPriorityLoad;
    private int jobPriority;

    private STATE state = STATE.CREATED;
    private CLOSE_REASON closeReason;
    /**
     * Both maps start as immutable empty maps, so before initialize or allocateLoad they read as
     * empty and reject changes.
     */
    private Map<Long, LoadDetailsHolder> requestedLoad = Collections.emptyMap();
    private Map<Long, LoadDetailsHolder> allocatedLoad = Collections.emptyMap();
    /**
     * Null until setWaiting; the array is stored as given, not copied.
     */
    private Long[] busyTransporters;
    private boolean limited;
    private boolean waitingStateReported;

    public LoadRequest(@N Long jobIdentifier, @N Long actionIdentifier, RequestDescription requestDescription, @N Integer waitingTimeoutSeconds,
                       @N StopListener stopListener, @N Integer limitedTransporterLoad, boolean highPriorityLoad, @N Integer jobPriority) {
        this.jobIdentifier = jobIdentifier;
        this.actionIdentifier = actionIdentifier;
        this.requestDescription = requestDescription;
        this.waitingTimeoutSeconds = waitingTimeoutSeconds;
        this.stopListener = stopListener;
        this.limitedTransporterLoad = limitedTransporterLoad;
        this.highPriorityLoad = highPriorityLoad;
        setJobPriority(jobPriority);
        // record, not moveTo, because the field initializer already set CREATED; this adds the
        // first flow entry.
        record(STATE.CREATED);
    }

    /**
     * Gives the registered request the load it asks for.
     */
    public synchronized LoadRequest initialize(@N Integer waitingTimeoutSeconds, @N StopListener stopListener,
                                               Map<Long, LoadDetailsHolder> requestedLoad, boolean highPriorityLoad) {
        this.waitingTimeoutSeconds = waitingTimeoutSeconds;
        this.stopListener = stopListener;
        // Shallow copy: later changes to the caller's map do not show here, but the
        // LoadDetailsHolder values are shared.
        this.requestedLoad = new HashMap<>(requestedLoad);
        // The OR keeps a request high priority once marked so, e.g. true at construction and false
        // here stays true.
        this.highPriorityLoad = this.highPriorityLoad || highPriorityLoad;
        moveTo(STATE.INITIALIZED);
        return this;
    }

    /**
     * Waits for capacity; busy names the transporters that had none, limited that a job's limit
     * stopped it.
     */
    public synchronized LoadRequest setWaiting(@N Long[] busyTransporters, boolean limited) {
        this.busyTransporters = busyTransporters;
        this.limited = limited;
        moveTo(STATE.WAITING);
        return this;
    }

    /**
     * Waits until the requests queued before it are served.
     */
    public synchronized LoadRequest setWaitingOthers() {
        moveTo(STATE.WAITING_OTHERS);
        return this;
    }

    public synchronized void setSatisfied() {
        moveTo(STATE.SATISFIED);
    }

    /**
     * Records the load granted; the request is satisfied.
     */
    public synchronized LoadRequest allocateLoad(Map<Long, LoadDetailsHolder> allocatedLoad) {
        // Replaces any earlier allocation rather than merging into it, with the same shallow copy
        // as initialize.
        this.allocatedLoad = new HashMap<>(allocatedLoad);
        // Skips the move when setSatisfied already ran, so flow does not show SATISFIED twice.
        if (state != STATE.SATISFIED) {
            moveTo(STATE.SATISFIED);
        }
        return this;
    }

    /**
     * Moves a waiting request on: a granted load satisfies it; either way the waiting thread
     * wakes to look again.
     */
    public synchronized LoadRequest advance(Map<Long, LoadDetailsHolder> allocatedLoad) {
        // An empty map leaves the state as it is; the woken thread then re-checks its loop in
        // waitOn and waits again.
        if (!allocatedLoad.isEmpty()) {
            allocateLoad(allocatedLoad);
        }
        notifyAll();
        return this;
    }

    public synchronized void closeAndWake(CLOSE_REASON reason) {
        // Set before moveTo so the CLOSED flow entry carries the reason, e.g. CLOSED(STOP).
        this.closeReason = reason;
        moveTo(STATE.CLOSED);
        notifyAll();
    }

    /**
     * Blocks until the request is satisfied or closed.
     */
    public synchronized void waitOn() throws InterruptedException {
        // The loop re-checks after every wake, so spurious wakeups and advance calls without load
        // put the thread back to waiting; it returns at once if already satisfied or closed, and
        // an interrupt ends it with InterruptedException.
        while (state != STATE.SATISFIED && state != STATE.CLOSED) {
            wait();
        }
    }

    /**
     * Not synchronized: the identifiers are final.
     */
    public boolean isJobRequest() {
        return jobIdentifier != null;
    }

    public boolean isActionRequest() {
        return actionIdentifier != null;
    }

    public synchronized boolean isCreated() {
        return state == STATE.CREATED;
    }

    public synchronized boolean isWaiting() {
        return state == STATE.WAITING;
    }

    public synchronized boolean isWaitingOthers() {
        return state == STATE.WAITING_OTHERS;
    }

    public synchronized boolean isSatisfied() {
        return state == STATE.SATISFIED;
    }

    public synchronized boolean isClosed() {
        return state == STATE.CLOSED;
    }

    public long getId() {
        return id;
    }

    public Long getJobIdentifier() {
        return jobIdentifier;
    }

    public Long getActionIdentifier() {
        return actionIdentifier;
    }

    public RequestDescription getRequestDescription() {
        return requestDescription;
    }

    public DateTime getCreatedTimestamp() {
        return createdTimestamp;
    }

    public Integer getWaitingTimeoutSeconds() {
        return waitingTimeoutSeconds;
    }

    public StopListener getStopListener() {
        return stopListener;
    }

    public Integer getLimitedTransporterLoad() {
        return limitedTransporterLoad;
    }

    public boolean isHighPriorityLoad() {
        return highPriorityLoad;
    }

    /**
     * Lower numbers are served first; a request without a priority comes after every prioritized
     * one.
     */
    public int getJobPriority() {
        return jobPriority;
    }

    public void setJobPriority(@N Integer jobPriority) {
        // Null becomes Integer.MAX_VALUE, so in an ascending order priority 5 comes before a
        // request given none.
        this.jobPriority = jobPriority == null ? Integer.MAX_VALUE : jobPriority;
    }

    /**
     * Returns the held map itself, not a copy.
     */
    public synchronized Map<Long, LoadDetailsHolder> getRequestedLoad() {
        return requestedLoad;
    }

    public synchronized Map<Long, LoadDetailsHolder> getAllocatedLoad() {
        return allocatedLoad;
    }

    public synchronized Long[] getBusyTransporters() {
        return busyTransporters;
    }

    public synchronized boolean isLimited() {
        return limited;
    }

    public synchronized CLOSE_REASON getCloseReason() {
        return closeReason;
    }

    public synchronized boolean isWaitingStateReported() {
        return waitingStateReported;
    }

    public synchronized void setWaitingStateReported(boolean waitingStateReported) {
        this.waitingStateReported = waitingStateReported;
    }

    /**
     * The states the request went through, with their times.
     */
    public synchronized String dumpFlow() {
        return String.join(" -> ", flow);
    }

    private void moveTo(STATE next) {
        state = next;
        record(next);
    }

    private void record(STATE next) {
        // The CLOSE_REASON is appended only for CLOSED and only when it is already set.
        flow.add(next + (next == STATE.CLOSED && closeReason != null ? "(" + closeReason + ")" : "") + "@" + DatetimeUtils.getCurrentDatetime());
    }

    @Override
    public synchronized String toString() {
        // Synchronized so state and both loads are read as one consistent snapshot.
        return "LoadRequest{id=" + id + ", job=" + jobIdentifier + ", action=" + actionIdentifier + ", " + requestDescription
                + ", state=" + state + ", priority=" + jobPriority + ", requested=" + requestedLoad + ", allocated=" + allocatedLoad + '}';
    }
}
