/*
 * Reports the monitoring's error badge to the visual notification framework. The count of failed
 * notifications from the DAO becomes the error count of the state response. The permission name it
 * returns says which permission the badge belongs to.
 */
package com.company.product.services.monitoring.notification.core;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The error badge of the monitoring: the number of undismissed error alarms of the monitoring.
 */
@Service
public class MonitoringVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {

    @Autowired
    private MonitoringNotificationDao monitoringNotificationDao;

    @Override
    public String getPermissionAttribute() {
        return "PERMISSION_ACCESS_MONITORING_ALERT";
    }

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            // The response's setter chains, so the count goes straight into the object that is
            // returned.
            return new VisualNotificationStateResponse().setErrorCount(monitoringNotificationDao.countFailed());
        } catch (Throwable t) {
            // Any failure, runtime errors included, reaches callers only as the declared
            // VisualNotificationServiceException, with the original cause kept.
            throw new VisualNotificationServiceException(t);
        }
    }
}
