/*
 * Gives the visual notification framework the licensing page's badge. The framework asks which
 * permission attribute gates the badge, then asks for the state. The state is the DAO's count of
 * failed notifications, placed in errorCount.
 */
package com.company.product.services.licensing.core.notification;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The error badge of the licensing page: 1 while an error alarm of the licensing is new since the
 * page was last viewed, else 0.
 */
@Service
public class LicenseVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {

    @Autowired
    private LicenseNotificationDao licenseNotificationDao;

    @Override
    public String getPermissionAttribute() {
        // Returned as a fixed string. This service does not check the permission itself.
        return "PERMISSION_SHOW_CONFIGURATION_LICENSING";
    }

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        // Builds a new response on every call, so the count reflects the DAO at the time of the
        // call.
        try {
            return new VisualNotificationStateResponse().setErrorCount(licenseNotificationDao.countFailed());
        } catch (Throwable t) {
            throw new VisualNotificationServiceException(t);
        }
    }
}
