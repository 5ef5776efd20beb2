/*
 * Holds the event enums shared by the event code; AbstractEventService picks the log level from
 * SEVERITY and stores TYPE on each record.
 */
package com.company.product.services.event;

public final class PlatformEventConstants {

    private PlatformEventConstants() {
    }

    /**
     * Event severities, stored by ordinal, from the least to the most severe.
     */
    public enum SEVERITY {
        /**
         * Adding a value anywhere but at the end changes the meaning of stored severities.
         */
        DEBUG,
        INFO,
        WARNING,
        ERROR
    }

    /**
     * An event is a plain record; an alarm stays open until it is dismissed.
     */
    public enum TYPE {
        EVENT,
        ALARM
    }
}
