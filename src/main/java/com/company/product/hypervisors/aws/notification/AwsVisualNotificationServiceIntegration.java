/*
 * Reports the AWS error count to the visual notification framework. It asks the discovery service
 * how many discovery items exist and only then runs the error-count query; with none it answers
 * zero.
 */
package com.company.product.hypervisors.aws.notification;

import com.company.product.hypervisors.aws.discovery.core.AwsDiscoveryService;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AwsVisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {

    @Autowired private AwsNotificationDao awsNotificationDao;
    @Autowired private AwsDiscoveryService awsDiscoveryService;

    // ------------------------------------------------------------------------
    // interface implementations
    // ------------------------------------------------------------------------

    @Override
    public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
        try {
            long count = awsDiscoveryService.getDiscoveryItemCount();
            // Skips the database query entirely when no discovery item exists.
            if (count > 0) {
                // countFailed itself never throws; it returns 0 on any error.
                return new VisualNotificationStateResponse().setErrorCount(awsNotificationDao.countFailed());
            } else {
                return new VisualNotificationStateResponse().setErrorCount(0);
            }
        } catch (Throwable t) {
            // Any failure from either service is rethrown as a VisualNotificationServiceException
            // without the original cause attached.
            throw new VisualNotificationServiceException();
        }
    }
}
