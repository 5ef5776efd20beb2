/*
 * Tracks how many runners are live, both in total and per parent id, so callers can block until
 * those runners finish. Every read and write of the counters happens under LOCK. The waiting
 * methods sleep outside the lock, so other threads can add and remove runners between polls.
 */
package com.company.product.utils;

import java.util.HashMap;
import java.util.Map;

public class RunnerThreadManager {
    private static final long DEFAULT_CHECK_STATE_WAIT = 5000L;

    private final long checkStateWait;
    private final Object LOCK = new Object();
    private int liveRunners = 0;
    /**
     * Holds a count for each parent id. An entry stays in the map after it reaches zero and is
     * removed only when resetRunner replaces the whole map.
     */
    private Map<String, Integer> liveRunnersMap = new HashMap<>();


    public RunnerThreadManager() {
        this(DEFAULT_CHECK_STATE_WAIT);
    }

    public RunnerThreadManager(long checkStateWait) {
        this.checkStateWait = checkStateWait;
    }

    public void resetRunner() {
        synchronized (this.LOCK) {
            this.liveRunners = 0;
            liveRunnersMap = new HashMap<>();
        }
    }

    public int getRunner() {
        synchronized (this.LOCK) {
            return this.liveRunners;
        }
    }

    public int getRunner(String parentId) {
        synchronized (this.LOCK) {
            if (liveRunnersMap.containsKey(parentId)) {
                return liveRunnersMap.get(parentId);
            }
            return 0;
        }
    }

    public void addRunner() {
        synchronized (this.LOCK) {
            this.liveRunners++;
        }
    }

    /**
     * Increments both the parent's count and the total, so the total counts runners added with or
     * without a parent id.
     */
    public void addRunner(String parentId) {
        synchronized (this.LOCK) {
            if (liveRunnersMap.containsKey(parentId)) {
                liveRunnersMap.put(parentId, liveRunnersMap.get(parentId) + 1);
            } else {
                liveRunnersMap.put(parentId, 1);
            }
            this.liveRunners++;
        }
    }

    public void removeRunner() {
        synchronized (this.LOCK) {
            this.liveRunners--;
        }
    }

    public void removeRunner(String parentId) {
        synchronized (this.LOCK) {
            // An unknown parentId leaves the map unchanged but still decrements the total.
            if (liveRunnersMap.containsKey(parentId)) {
                liveRunnersMap.put(parentId, liveRunnersMap.get(parentId) - 1);
            }
            this.liveRunners--;
        }
    }

    /**
     * Polls every checkStateWait milliseconds, 5000 by default, until the total is exactly zero.
     * An interrupt during sleep ends the wait early and the method returns normally.
     */
    public void waitForRunners() {
        if (getRunner() > 0) {
            while (getRunner() != 0) {
                try {
                    Thread.sleep(this.checkStateWait);
                } catch (InterruptedException ignore) {
                    break;
                }
            }
        }
    }

    public void waitForRunners(String parentId) {
        if (getRunner(parentId) > 0) {
            while (getRunner(parentId) != 0) {
                try {
                    Thread.sleep(this.checkStateWait);
                } catch (InterruptedException ignore) {
                    break;
                }
            }
        }
    }
}
