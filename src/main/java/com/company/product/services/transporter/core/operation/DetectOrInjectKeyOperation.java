/*
 * Asks the integration chosen for the given transporter host to detect a key on it or inject one,
 * optionally through a proxy transporter host. Any failure is rethrown as
 * TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import org.springframework.stereotype.Component;

@Component
public class DetectOrInjectKeyOperation extends AbstractTransporterOperation {
  public DetectOrInjectKeyResponse run(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceException {
    try {
      // The integration is picked from th itself, and both hosts are passed on unchanged.
      return this.getIntegration(th).detectOrInjectKey(th, proxyTransporterHost);
    } catch (Throwable t) {
      throw new TransporterServiceException(t);
    }
  }
}
