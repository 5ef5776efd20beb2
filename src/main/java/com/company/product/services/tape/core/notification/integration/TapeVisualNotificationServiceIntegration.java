/*
 * Supplies the visual notification service with the tape error badge: a fixed permission attribute
 * and an error count. The count is taken from the notification DAO only when at least one tape
 * device exists.
 */
package com.company.product.services.tape.core.notification.integration;

import com.company.product.services.notification.visual.core.VisualNotificationServiceException;
import com.company.product.services.notification.visual.core.integration.VisualNotificationServiceIntegration;
import com.company.product.services.notification.visual.core.integration.call.VisualNotificationStateResponse;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.core.notification.TapeNotificationDao;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TapeVisualNotificationServiceIntegration implements VisualNotificationServiceIntegration {

	@Autowired
	private TapeNotificationDao tapeNotificationDao;
	@Autowired
	private TapeService tapeService;
	
	
	
	@Override
	public String getPermissionAttribute() {
		return "PERMISSION_SHOW_CONFIGURATION_TAPE";
	}

	@Override
	public VisualNotificationStateResponse getNotificationState() throws VisualNotificationServiceException {
		try {
			int countTapeDevices = this.tapeService.countDevices();
			
			// With no devices the DAO is not queried and the count is 0.
			if (countTapeDevices > 0) {
				// Adds the two resource counts. For example, 2 failed devices and 3 failed
				// cartridges give 5. Each DAO call returns 0 when it fails itself.
				return new VisualNotificationStateResponse().setErrorCount(tapeNotificationDao.countFailedTapeDevices() + tapeNotificationDao.countFailedTapeCartridges());
			} else {
				return new VisualNotificationStateResponse().setErrorCount(0);
			}
			
		} catch (Throwable t) {
			// Any failure, including one from countDevices, is wrapped in the checked service
			// exception.
			throw new VisualNotificationServiceException(t);
		}
	}
}
