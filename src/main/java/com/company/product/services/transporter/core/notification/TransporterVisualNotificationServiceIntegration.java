/*
 * Spring service that feeds the transporter badge of the visual notification service. It names the
 * permission a user needs to see the badge, and it reports the DAO's count of failed transporters
 * as the error count.
 */
package com.company.product.services.transporter.core.notification;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The error badge of the transporters: the number of transporters with new error alarms.
 */
@Service
public class TransporterVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {

    @Autowired
    private TransporterNotificationDao transporterNotificationDao;

    @Override
    public String getPermissionAttribute() {
        // Permission key, returned as a plain string.
        return "PERMISSION_SHOW_CONFIGURATION_TRANSPORTERS";
    }

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            return new VisualNotificationStateResponse().setErrorCount(transporterNotificationDao.countFailed());
        } catch (Throwable t) {
            throw new VisualNotificationServiceException(t);
        }
    }
}
