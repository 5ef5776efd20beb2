/*
 * measureDifference keeps the last wall-clock and monotonic readings and compares the elapsed time
 * of both since the previous call. markChanged writes the flag, and systemTimeChanged reads it,
 * treating an unset value as false. Callers must use measureDifference as a stream of intervals:
 * each call starts the next interval.
 */
package com.company.product.services.timecounter.core;

import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Tells whether the system clock was moved. The clock is compared with the time measured by the
 * JVM's monotonic timer; a move beyond {@value #MAX_DIFFERENCE_MILLIS} ms is kept in the setting
 * "system.time.changed" until it is accepted (the setting is set back to false). While it is kept,
 * the work that removes data by age waits.
 */
@Service
public class TimeCounterService {

    public static final String SETTING = "system.time.changed";
    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    public static final long MAX_DIFFERENCE_MILLIS = 5 * 60 * 1000L;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * The first baseline is taken when the bean is built.
     */
    private long lastWallMillis = System.currentTimeMillis();
    private long lastNanos = System.nanoTime();

    /**
     * True while a move of the clock is not accepted.
     */
    public boolean systemTimeChanged() {
        return settingsService.getBooleanValue(SETTING, false);
    }

    /**
     * How far the clock moved since the last call, beside the time that passed; 0 for a move
     * within the limit.
     */
    public synchronized long measureDifference() {
        long wall = System.currentTimeMillis();
        long nanos = System.nanoTime();
        // Example: 60 s pass on the monotonic timer (60000 ms) while the wall clock advances
        // 660000 ms, giving 600000; a clock set back 10 minutes in that minute gives -540000.
        long difference = (wall - lastWallMillis) - (nanos - lastNanos) / 1_000_000L;
        lastWallMillis = wall;
        lastNanos = nanos;
        // A drift within the limit returns 0, yet the baseline has still moved, so small drifts
        // never add up across calls; exactly 300000 counts as within.
        return Math.abs(difference) > MAX_DIFFERENCE_MILLIS ? difference : 0;
    }

    void markChanged() throws SettingServiceException {
        // Writes the string "true"; SettingServiceException from the settings store reaches the
        // caller.
        settingsService.setValue(SETTING, Boolean.TRUE.toString());
    }
}
