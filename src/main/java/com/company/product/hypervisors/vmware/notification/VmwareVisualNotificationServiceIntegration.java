/*
 * Supplies the VMware error count for visual notifications. When no discovery items exist it
 * reports 0 without querying alarms. Otherwise it reports the number of items with unviewed error
 * alarms from VmwareNotificationDao.
 */
package com.company.product.hypervisors.vmware.notification;

import com.company.product.hypervisors.vmware.discovery.core.VmwareDiscoveryService;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class VmwareVisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {

    @Autowired
    private VmwareNotificationDao vmwareNotificationDao;

    @Autowired
    private VmwareDiscoveryService vmwareDiscoveryService;

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            long count = vmwareDiscoveryService.getDiscoveryItemCount();
            // The alarm query only runs when at least one discovery item exists.
            if (count > 0) {
                return new VisualNotificationStateResponse().setErrorCount(vmwareNotificationDao.countFailed());
            } else {
                return new VisualNotificationStateResponse().setErrorCount(0);
            }
        } catch (Throwable t) {
            throw new VisualNotificationServiceException();
        }

    }
}
