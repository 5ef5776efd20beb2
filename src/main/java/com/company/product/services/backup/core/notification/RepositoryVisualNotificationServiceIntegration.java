/*
 * Supplies the visual notification service with the error count for the backup repositories badge,
 * taken from RepositoryNotificationDao.countFailed, and names the permission attribute tied to
 * that badge.
 */
package com.company.product.services.backup.core.notification;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The backup repositories badge: the repositories in a failed state.
 */
@Service
public class RepositoryVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {

    @Autowired
    private RepositoryNotificationDao repositoryNotificationDao;

    @Override
    public String getPermissionAttribute() {
        return "PERMISSION_SHOW_CONFIGURATION_REPOSITORIES";
    }

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            // Every failure, even an Error, is caught as Throwable and wrapped in
            // VisualNotificationServiceException, the only exception this method declares.
            return new VisualNotificationStateResponse().setErrorCount(repositoryNotificationDao.countFailed());
        } catch (Throwable t) {
            throw new VisualNotificationServiceException(t);
        }
    }
}
