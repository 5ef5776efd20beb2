/*
 * Keeps one counter per event id for the run; every access goes through the synchronized
 * limitReached, so threads sharing one instance count correctly.
 */
package com.company.product.services.job.run.processing.action.job.events;

import com.company.product.api.plugin.factory.services.notification.NotificationService;

import java.util.HashMap;
import java.util.Map;

/**
 * Run state that limits how many plugin events of each kind one job run posts: once an event id
 * was posted the given number of times, further events of that id are dropped.
 */
public class JobEventRestriction {

    private final int maxEventsPerId;

    /**
     * Counts only events that were let through; dropped events do not raise the count.
     */
    private final Map<NotificationService.ID, Integer> postedEvents = new HashMap<>();

    public JobEventRestriction(int maxEventsPerId) {
        this.maxEventsPerId = maxEventsPerId;
    }

    /**
     * Counts an event of the id about to be posted; true when the limit was already reached, so
     * the event must be dropped. With a limit of 2, the third call for an id returns true.
     */
    public synchronized boolean limitReached(NotificationService.ID id) {
        int posted = postedEvents.getOrDefault(id, 0);
        // A limit of zero or less drops every event, even the first one.
        if (posted >= maxEventsPerId) {
            return true;
        }
        postedEvents.put(id, posted + 1);
        return false;
    }
}
