/*
 * Finds the transporter acting as VM agent for a hostname by asking each registered
 * TransporterServiceIntegration in turn and falling back to TransporterHostService. The first
 * non-null answer wins, so integration order decides which source is used, and the result is still
 * null if no source knows the host. Any failure is wrapped in TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.integration.IntegrationHolder;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GetVmAgentOnHostOperation {

	@Autowired
	private TransporterHostService transporterHostService;
	@Autowired
	private IntegrationLocatorService integrationLocatorService;
	
	public TransporterHost run(String hostname) throws TransporterServiceException {
		try {
			TransporterHost th = null;

			IntegrationHolder<TransporterServiceIntegration> integrations = integrationLocatorService.getIntegrations(TransporterServiceIntegration.class);
			for (TransporterServiceIntegration integration: integrations.getIntegrations()) {
				th = integration.getVmAgentOnHost(hostname);
				if (th != null) {
					break;
				}
			}

			// Reached when there are no integrations or each one returned null.
			if (th == null) {
				th = transporterHostService.getVmAgentByHost(hostname);
			}
			
			return th;
		} catch (Throwable t) {
			throw new TransporterServiceException(t);
		}
	}
	
}
