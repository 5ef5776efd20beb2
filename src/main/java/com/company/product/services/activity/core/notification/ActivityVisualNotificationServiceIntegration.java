/*
 * Answers the visual notification service for the activities badge. It reads the last-viewed
 * setting as epoch milliseconds, turns it into a time, and asks ActivityService to count the
 * failed activities. A missing time is passed on as null. The permission attribute is returned as
 * a plain string.
 */
package com.company.product.services.activity.core.notification;

import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;
import com.company.product.services.settings.core.SettingsConstants;
import com.company.product.services.settings.core.SettingsService;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The activities badge: the activities that failed since the user last viewed the activity list
 * (every failed activity when it was never viewed).
 */
@Service
public class ActivityVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {

    @Autowired
    private ActivityService activityService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Override
    public String getPermissionAttribute() {
        // A bare string with no shared constant, so it must match the permission name exactly.
        return "PERMISSION_SHOW_ACTIVITIES_ICON";
    }

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            // updateLastViewed stores the time as epoch milliseconds
            String lastViewed = settingsService.getValue(SettingsConstants.SYSTEM_ACTIVITIES_LAST_VIEWED_TIME);
            // A null, empty or blank setting gives a null time. The trim lets surrounding spaces
            // through: " 1500 " parses to 1500 milliseconds. Text that is not a number throws
            // NumberFormatException, which the catch below handles.
            DateTime viewedTime = StringUtils.isBlank(lastViewed) ? null : new DateTime(Long.parseLong(lastViewed.trim()));
            return new VisualNotificationStateResponse().setErrorCount(activityService.countActivitiesFailed(viewedTime));
        } catch (Throwable t) {
            // Every failure, from the settings lookup, the parse or the count, is reported as
            // VisualNotificationServiceException with the original as its cause.
            throw new VisualNotificationServiceException(t);
        }
    }
}
