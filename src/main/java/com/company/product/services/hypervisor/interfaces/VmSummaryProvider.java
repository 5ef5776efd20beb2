/*
 * Gives the job summaries a machine-like view of an item: its power state, its size from HasSize,
 * the names of its storages and networks, and its sub type.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.model.IdentifiableUuid;

import java.util.Collection;

/**
 * An item that the job summaries show like a virtual machine: its power state, size, storages,
 * networks and sub type.
 */
public interface VmSummaryProvider extends IdentifiableUuid, HasSize {

    /**
     * The names match ApiConstants.JOB_OBJECT_POWER_STATE, into which they are converted by name.
     */
    enum POWER_STATE {
        /**
         * These are converted to ApiConstants.JOB_OBJECT_POWER_STATE by name, so each constant
         * needs a counterpart with the same name there.
         */
        ON,
        OFF,
        SUSPENDED,
        UNKNOWN
    }

    POWER_STATE getPowerState();

    /**
     * The names of the storages that the item's disks are on.
     */
    Collection<String> getStorages();

    /**
     * The names of the networks that the item is connected to.
     */
    Collection<String> getNetworks();

    String getSubType();
}
