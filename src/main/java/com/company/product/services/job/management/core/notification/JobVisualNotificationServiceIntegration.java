/*
 * Supplies the jobs badge to the visual notification framework: the count from
 * JobNotificationDao.countFailed becomes the response's error count, and the badge is tied to the
 * job access permission attribute.
 */
package com.company.product.services.job.management.core.notification;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The jobs badge: the failed jobs that ran again since they were last viewed.
 */
@Service
public class JobVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {

    @Autowired
    private JobNotificationDao jobNotificationDao;

    @Override
    public String getPermissionAttribute() {
        return "PERMISSION_ACCESS_JOB";
    }

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            return new VisualNotificationStateResponse().setErrorCount(jobNotificationDao.countFailed());
        } catch (Throwable t) {
            throw new VisualNotificationServiceException(t);
        }
    }
}
