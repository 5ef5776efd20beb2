/*
 * Lets a composite item expose, first then second, the two items whose versions are checked in its
 * place.
 */
package com.company.product.services.alarmTracking.model;

/**
 * An item whose version support is decided by the items it holds (a machine by its host and its
 * guest, say): the first and the second item to check.
 */
public interface UnsupportedChildVersionTrackingAware {

    UnsupportedVersionTrackingAware getFirstItemCheck();

    UnsupportedVersionTrackingAware getSecondItemCheck();
}
