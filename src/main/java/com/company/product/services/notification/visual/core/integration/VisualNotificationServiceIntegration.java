/*
 * Contract for each product area to report its error count, together with the permission that
 * gates who sees the badge.
 */
package com.company.product.services.notification.visual.core.integration;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

/**
 * Counts the items in error of one area of the product, for its error badge.
 */
public interface VisualNotificationServiceIntegration {

    /**
     * The areas that can report error counts.
     */
    enum TYPE {
        JOB,
        ACTIVITY,
        TRANSPORTER,
        REPOSITORY,
        TAPE,
        LICENSE,
        MONITORING
    }

    /**
     * The permission that a user needs to see the area's badge.
     */
    String getPermissionAttribute();

    /**
     * Failures are reported as VisualNotificationServiceException.
     */
    VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException;
}
