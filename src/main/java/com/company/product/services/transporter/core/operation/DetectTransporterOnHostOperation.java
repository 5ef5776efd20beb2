/*
 * Probes a host to see whether a transporter answers there. It builds an unsaved TransporterHost
 * from the request's host and key plus the port and data-port range in user settings, then hands
 * it to the discovery service. A successful probe is matched to a stored transporter host by the
 * UUID the probe reports. Quick detection only changes the probe's timeouts and retries. The
 * outcome is returned as a presence flag plus probe details.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.constants.CommonConstants;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterOnHostResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DetectTransporterOnHostOperation {


  @Autowired
  private TransporterDiscoveryService transporterDiscoveryService;
  @Autowired
  private UserdataSettingsService userdataSettingsService;
  @Autowired
  private TransporterHostService transporterHostService;
  @Autowired
  @Qualifier("AlerterTransporter")
  private Alerter alerter;

  /**
   * Detect if a transporter is reachable on a host
   */
  public DetectTransporterOnHostResponse run(DetectTransporterOnHostRequest request) throws TransporterServiceException {

    try {
      // Each value falls back to the common default when the user setting is absent, so the probe
      // targets the same port layout the packaged installer sets up.
      Integer port = this.userdataSettingsService.getIntegerValue("transporter.port1", CommonConstants.DEFAULT_TRANSPORTER_PORT);
      Integer rangeStart = this.userdataSettingsService.getIntegerValue("transporter.range1Start", CommonConstants.DEFAULT_TRANSPORTER_RANGE_START);
      Integer rangeEnd = this.userdataSettingsService.getIntegerValue("transporter.range1End", CommonConstants.DEFAULT_TRANSPORTER_RANGE_END);
      // The host string serves as both name and address; the key from the request travels in
      // RuntimeInfo so the probe can present it.
      TransporterHost dummyTransporter = (new TransporterHost()).setName(request.getHost()).setHost(request.getHost()).setPort(port).setDataPortRangeStart(rangeStart).setDataPortRangeEnd(rangeEnd).setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO).setRuntimeInfo((new RuntimeInfo()).setKey(request.getKey()));

      ProbeTransporterRequest.ProbeTransporterRequestBuilder requestBuilder = ProbeTransporterRequest.builder();

      // Without quick detection the builder is passed on with no timeouts set, leaving whatever
      // defaults it or the discovery service applies.
      if(request.isQuickDetection()) {
        requestBuilder.timeoutInMilliseconds(ProbeTransporterRequest.TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION).writeTimeoutInMilliseconds(ProbeTransporterRequest.WRITE_TIMEOUT_IN_MILLISECONDS_FOR_QUICK_DETECTION)
            .retryIntervalInMilliseconds(ProbeTransporterRequest.RETRY_INTERVAL_IN_MILLISECONDS_FOR_QUICK_DETECTION).retries(ProbeTransporterRequest.RETRY_FOR_QUICK_DETECTION);
      }

      // The proxy transporter from the request, if any, is given to the discovery service along
      // with the probe target.
      ProbeTransporterResponse probeResponse = this.transporterDiscoveryService.probeTransporter(dummyTransporter, request.getProxyTransporter(), requestBuilder);

      DetectTransporterOnHostResponse response;
      // The transporter counts as present only when the probe answered, reported itself available,
      // and returned a non-empty UUID. A null response or a blank UUID is treated as absent.
      if (probeResponse != null && probeResponse.isAvailable() && probeResponse.getUuid() != null && !probeResponse.getUuid().isEmpty()) {
        // The stored host record is looked up by the reported UUID; the probe's own fields are
        // copied into the response separately.
        TransporterHost transporterHost = this.transporterHostService.getByUuid(probeResponse.getUuid());
        response = (new DetectTransporterOnHostResponse()).setPresentOnHost(true).setTransporterHost(transporterHost).setUuid(probeResponse.getUuid()).setBiosSerialNumber(probeResponse.getBiosSerialNumber()).setVersion(probeResponse.getVersion()).setFingerprint(probeResponse.getFingerprint()).setCapabilityInfo(probeResponse.getCapabilityInfo());
      } else {
        // Every failed condition yields a response carrying only presentOnHost=false, with no
        // UUID, version or host.
        response = (new DetectTransporterOnHostResponse()).setPresentOnHost(false);
      }

      return response;
    } catch (Throwable t) {
      throw new TransporterServiceException(t);
    }
  }
}
