/*
 * Answers the visual notification state for Office 365 with an error count. The count is zero when
 * no discovery items exist, and otherwise it is the number of items that countFailed reports. Any
 * Throwable raised while computing it becomes a VisualNotificationServiceException.
 */
package com.company.product.hypervisors.office365.notification;

import com.company.product.hypervisors.office365.discovery.core.Office365DiscoveryService;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class Office365VisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {

    @Autowired
    private Office365NotificationDao office365NotificationDao;

    @Autowired
    private Office365DiscoveryService office365DiscoveryService;

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            long count = office365DiscoveryService.getDiscoveryItemCount();
            // Checking the item count first avoids running the alarm query when no discovery items
            // exist; any positive long count leads to the query.
            if (count > 0) {
                return new VisualNotificationStateResponse().setErrorCount(office365NotificationDao.countFailed());
            } else {
                return new VisualNotificationStateResponse().setErrorCount(0);
            }
        } catch (Throwable t) {
            throw new VisualNotificationServiceException();
        }
    }
}
