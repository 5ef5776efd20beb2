/*
 * Adds no state. It is an abstract job-event base whose nested enums give subclasses a shared
 * vocabulary for the action and the stage.
 */
package com.company.product.services.event.core.model;

/**
 * Base of the events about a job reading or writing a tape cartridge.
 */
public abstract class AbstractTapeJobEvent extends AbstractJobEvent {

    /**
     * What the job does with the cartridge.
     */
    public enum ACTION {
        READ,
        WRITE
    }

    /**
     * Where the job is with it.
     */
    public enum TYPE {
        STARTED,
        OK,
        FAILED
    }
}
