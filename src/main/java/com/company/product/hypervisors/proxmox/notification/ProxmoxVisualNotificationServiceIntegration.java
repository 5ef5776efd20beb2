/*
 * Supplies the Proxmox visual notification state. Its error count is the number of discovery items
 * with unread error alarms, as reported by ProxmoxNotificationDao, or 0 when there are no
 * discovery items.
 */
package com.company.product.hypervisors.proxmox.notification;

import com.company.product.hypervisors.proxmox.discovery.core.ProxmoxDiscoveryService;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProxmoxVisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {
    
    @Autowired
    private ProxmoxNotificationDao     proxmoxNotificationDao;
    
    @Autowired
    private ProxmoxDiscoveryService proxmoxDiscoveryService;
    
    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        
        VisualNotificationStateResponse response;
        try {
            // without any discovery items there are no errors to report
            long count = proxmoxDiscoveryService.getDiscoveryItemCount();
            // With zero discovery items the DAO query cannot match any row, so the count is set to
            // 0 without running it.
            if (count > 0) {
                response = new VisualNotificationStateResponse().setErrorCount(proxmoxNotificationDao.countFailed());
            }
            else {
                response = new VisualNotificationStateResponse().setErrorCount(0);
            }
        }
        catch (Throwable t) {
            throw new VisualNotificationServiceException();
        }
        
        return response;
        
    }
    
}
