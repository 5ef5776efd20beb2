/*
 * Contract for each hypervisor type to report its error count. Unlike the general integration, it
 * asks for no permission attribute.
 */
package com.company.product.services.notification.visual.core.integration;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

/**
 * Counts the inventory items in error of one hypervisor type, for the inventory's error badge.
 */
public interface HypervisorVisualNotificationServiceIntegration {

    VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException;
}
