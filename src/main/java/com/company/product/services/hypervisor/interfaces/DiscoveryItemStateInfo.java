/*
 * Describes a discovery item's health state, the alert behind it and its refresh progress. The
 * setters return a DiscoveryItemStateInfo, so calls can be written as a chain.
 */
package com.company.product.services.hypervisor.interfaces;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;

/**
 * The state of a discovery item: its health, the alert that explains it and the progress of its
 * refresh.
 */
public interface DiscoveryItemStateInfo {

    Stateful.STATE getState();

    Alert getAlert();

    DiscoveryItemStateInfo setAlert(Alert alert);

    /**
     * Progress is a boxed Integer, so it may be null.
     */
    Integer getProgress();

    DiscoveryItemStateInfo setProgress(Integer progress);
}
