/*
 * Reports the error count for physical discovery to the visual notification service. The database
 * count is queried only when discovery has at least one item; with none, the count is 0 and
 * PhysicalNotificationDao is not called.
 */
package com.company.product.hypervisors.physical.notification;

import com.company.product.hypervisors.physical.discovery.core.PhysicalDiscoveryService;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhysicalVisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {
    
    @Autowired
    private PhysicalNotificationDao physicalNotificationDao;
    
    @Autowired
    private PhysicalDiscoveryService physicalDiscoveryService;

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
             long count = physicalDiscoveryService.getDiscoveryItemCount();
             // A zero or negative item count skips the query.
             if (count > 0L) {
                 return new VisualNotificationStateResponse().setErrorCount(physicalNotificationDao.countFailed());
             } else {
                 return new VisualNotificationStateResponse().setErrorCount(0);
             }
        } catch (Throwable t) {
            throw new VisualNotificationServiceException();
        }
    }
}
