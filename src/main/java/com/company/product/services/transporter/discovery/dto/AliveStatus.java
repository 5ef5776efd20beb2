/*
 * Mutable, chained holder of an availability flag and a time. It is created only through dead,
 * which sets available to false; readiness depends only on the time being set.
 */
package com.company.product.services.transporter.discovery.dto;

import com.company.product.services.core.annotations.N;

import org.joda.time.DateTime;

/**
 * Whether a transporter answered when it was last asked, and when. A status that was never
 * filled is not ready. Callers synchronize on its lock while they read and refresh it.
 */
public class AliveStatus {

    /**
     * One lock per status, exposed by getLOCK, so callers serialize work on one transporter's
     * status without blocking the others.
     */
    private final Object LOCK = new Object();
    private Boolean available;
    private DateTime when;

    private AliveStatus(@N Boolean available, @N DateTime when) {
        this.available = available;
        this.when = when;
    }

    /**
     * A transporter not known to answer; without a time it is asked at the next check.
     */
    public static AliveStatus dead(@N DateTime when) {
        return new AliveStatus(false, when);
    }

    public Object getLOCK() {
        return LOCK;
    }

    /**
     * For example, dead(null) is not ready until setWhen is given a time, even though available is
     * already false.
     */
    public boolean isReady() {
        return when != null;
    }

    public Boolean getAvailable() {
        return available;
    }

    public AliveStatus setAvailable(Boolean available) {
        this.available = available;
        return this;
    }

    public DateTime getWhen() {
        return when;
    }

    public AliveStatus setWhen(DateTime when) {
        this.when = when;
        return this;
    }
}
