/*
 * Holds activity constants; STOP_REASON is the reason passed along when running activities are
 * told to stop.
 */
package com.company.product.services.activity.core;

public class ActivityConstants {

    public enum STOP_REASON {
        MANUAL, SWITCH, MAINTENANCE
    }

}
