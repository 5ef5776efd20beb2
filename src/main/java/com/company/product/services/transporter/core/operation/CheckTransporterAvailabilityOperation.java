/*
 * Answers two availability questions about a transporter host, optionally reached through a proxy
 * transporter, by delegating to the transporter discovery service. Any failure is wrapped in
 * TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.dto.Pair;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CheckTransporterAvailabilityOperation extends AbstractTransporterOperation {
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Checks whether the transporter is alive.
     */
    public boolean isTransporterAvailable(TransporterHost th, TransporterHost thProxy) throws TransporterServiceException {
        try {
            // Liveness is decided entirely by the discovery service. Anything it throws becomes a
            // TransporterServiceException rather than a false result.
            return transporterDiscoveryService.isTransporterAlive(th, thProxy);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
    /**
     * Checks whether the transporter is available for the given hosts.
     * 
     * @param request the transporter, the optional proxy transporter and the hosts to check
     * @return result of check
     * @throws TransporterServiceException
     */
    public TransporterAvailableForResponse isTransporterAvailableFor(TransporterAvailableForJobsRequest request) throws TransporterServiceException {
        try {
            TransporterHost th = request.getTransporter();
            TransporterHost thProxy = request.getProxyTransporter();
            // The discovery result pairs an overall flag with per-host availability details keyed
            // by string. Both parts are passed unchanged into the response.
            Pair<Boolean, Map<String, AvailabilityInfo>> result = transporterDiscoveryService.isTransporterAvailableFor(th, thProxy, request.getHosts());
            return new TransporterAvailableForResponse(result.getOne(), result.getTwo());
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        }
    }
}
