/*
 * Levels declared lowest to highest, so ordinal and compareTo follow urgency.
 */
package com.company.product.services.bandwidth.core.call;

/**
 * How soon a bandwidth allocation request is served.
 */
public enum RequestPriority {
    LOW,
    NORMAL,
    HIGH
}
