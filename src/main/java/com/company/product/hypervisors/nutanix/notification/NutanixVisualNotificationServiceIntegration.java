package com.company.product.hypervisors.nutanix.notification;

import com.company.product.hypervisors.nutanix.discovery.core.NutanixDiscoveryService;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NutanixVisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {

    @Autowired
    private NutanixNotificationDao nutanixNotificationDao;


    @Autowired
    private NutanixDiscoveryService nutanixDiscoveryService;


    /**
     * Gives the error count for the visual notification. With no discovery items the DAO query is
     * skipped and the count is 0. Any failure becomes a VisualNotificationServiceException without
     * its cause.
     */
    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            long count = nutanixDiscoveryService.getDiscoveryItemCount();
            if (count > 0) {
                return new VisualNotificationStateResponse().setErrorCount(nutanixNotificationDao.countFailed());
            } else {
                return new VisualNotificationStateResponse().setErrorCount(0);
            }
        } catch (Throwable t) {
            throw new VisualNotificationServiceException();
        }

    }
}
