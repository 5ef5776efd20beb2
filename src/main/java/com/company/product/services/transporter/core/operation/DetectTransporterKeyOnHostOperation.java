/*
 * Detects whether a transporter key is present on a host. It delegates to the integration selected
 * by the request's type and passes the request unchanged. Any failure is rethrown as
 * TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;

import org.springframework.stereotype.Component;

@Component
public class DetectTransporterKeyOnHostOperation extends AbstractTransporterOperation {


  public DetectTransporterKeyOnHostResponse run(DetectTransporterKeyOnHostRequest request) throws TransporterServiceException {
    try {
      // The request's type only selects the integration; the whole request is still passed
      // through.
      return this.getIntegration(request.getType()).detectTransporterKeyOnHost(request);
    } catch (Throwable t) {
      throw new TransporterServiceException(t);
    }
  }
}
