/*
 * Both methods reattach the discovery item inside gr.write, change its state info in place, then
 * save and flush it. Any failure is rethrown as a HypervisorDiscoveryServiceException.
 */
package com.company.product.services.hypervisor.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sets the alert and the refresh progress of a discovery item's state.
 */
@Component
public class ManageStateOperation {

    @Autowired
    private GenericResolver gr;

    /**
     * Sets the alert of the item's state; an alert that is already there takes the new texts and
     * error code.
     */
    public void attachAlert(DiscoveryItem discoveryItem, Alert alert) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                DiscoveryItemStateInfo stateInfo = gr.reattach(discoveryItem).getStateInfo();
                // Replaces the alert when none is stored yet, and a null argument clears a stored
                // one. For example, a stored alert with a null argument leaves no alert; a stored
                // alert with a new one keeps the old object and gives it the new texts.
                if (stateInfo.getAlert() == null || alert == null) {
                    stateInfo.setAlert(alert);
                } else {
                    // Only the title, description and error code are copied; every other field of
                    // the stored alert stays as it was.
                    stateInfo.getAlert()
                            .setTitle(alert.getTitle())
                            .setDescription(alert.getDescription())
                            .setErrorCode(alert.getErrorCode());
                }
                gr.saveAndFlush(stateInfo);
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }

    /**
     * Progress is an Integer, so null is accepted and stored as is. No range is checked here.
     */
    public void setProgress(DiscoveryItem discoveryItem, Integer progress) throws HypervisorDiscoveryServiceException {
        try {
            gr.write(() -> {
                DiscoveryItemStateInfo stateInfo = gr.reattach(discoveryItem).getStateInfo();
                stateInfo.setProgress(progress);
                gr.saveAndFlush(stateInfo);
            });
        } catch (Throwable t) {
            throw new HypervisorDiscoveryServiceException(t);
        }
    }
}
