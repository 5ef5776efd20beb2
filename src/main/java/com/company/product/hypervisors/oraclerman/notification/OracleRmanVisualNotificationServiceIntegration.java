/*
 * Reports the Oracle RMAN error count to the visual notification framework. It asks the discovery
 * service how many discovery items exist and queries the DAO for items with new error alarms only
 * if there is at least one item. Otherwise the count is zero.
 */
package com.company.product.hypervisors.oraclerman.notification;

import com.company.product.hypervisors.oraclerman.discovery.core.OracleRmanDiscoveryService;
import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.HypervisorVisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OracleRmanVisualNotificationServiceIntegration implements HypervisorVisualNotificationServiceIntegration {
	@Autowired
	private OracleRmanNotificationDao oracleRmanNotificationDao;

	@Autowired
	private OracleRmanDiscoveryService oracleRmanDiscoveryService;

	@Override
	public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
		try {
			long count = oracleRmanDiscoveryService.getDiscoveryItemCount();

			// A count of zero or less skips the SQL query entirely.
			if (count > 0) {
				return new VisualNotificationStateResponse()
						.setErrorCount(oracleRmanNotificationDao.countFailed());
			}

			return new VisualNotificationStateResponse()
					.setErrorCount(0);
		} catch (Throwable t) {
			throw new VisualNotificationServiceException();
		}
	}
}
