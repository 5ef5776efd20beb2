/*
 * Asks the integration responsible for a transporter host to refresh that host's information,
 * turning any failure, even an Error, into TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Component;

/**
 * Operation for getting various info on Transporter
 *
 */
@Component
public class RefreshTransporterInfoOperation extends AbstractTransporterOperation {
	
	public void run(TransporterHost th) throws TransporterServiceException {
		try {
			getIntegration(th).refreshTransporterInfo(th);
		} catch (Throwable t) {
			// Catching Throwable means callers only ever see this checked exception type.
			throw new TransporterServiceException(t);
		}
	}
}
