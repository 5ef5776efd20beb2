/*
 * Supplies the Hyper-V error count for visual notifications: it asks the discovery service how
 * many discovery items exist and only then queries the DAO for items with unseen error alarms.
 */
package com.company.product.hypervisors.hyperv.notification;

import com.company.product.hypervisors.hyperv.discovery.core.HypervDiscoveryService;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HypervVisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {
    @Autowired
    private HypervNotificationDao hypervNotificationDao;
    @Autowired
    private HypervDiscoveryService hypervDiscoveryService;

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            long count = hypervDiscoveryService.getDiscoveryItemCount();
            // With no discovery items there is nothing to report, so the DAO query is skipped and
            // the count is 0.
            if (count > 0) {
                return new VisualNotificationStateResponse().setErrorCount(hypervNotificationDao.countFailed());
            }
            return new VisualNotificationStateResponse().setErrorCount(0);
        } catch (Throwable t) {
            throw new VisualNotificationServiceException();
        }
    }
}
