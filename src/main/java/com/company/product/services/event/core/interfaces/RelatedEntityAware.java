/*
 * The setter takes varargs, so one or many vids can be passed directly; Event.setRelatedVids drops
 * any vid past the fifth.
 */
package com.company.product.services.event.core.interfaces;

/**
 * An event related to items given by their vids (at most five are stored).
 */
public interface RelatedEntityAware {

    String[] getRelatedVids();

    void setRelatedVids(String... vidArray);
}
