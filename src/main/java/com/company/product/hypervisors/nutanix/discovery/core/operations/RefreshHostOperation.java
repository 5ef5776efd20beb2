/*
 * Refreshes one host. It reattaches the host and its discovery item, builds an ApiClient2, reads
 * the node through NutanixUtils.getHost, and passes the node to hostService.discover with a
 * RefreshContext stamped with the time taken at the start. If reading the node fails, the host
 * gets the condition resolveVmCondition gives for that failure, is stamped and saved, and run
 * returns normally. Any later failure marks the host inaccessible and is rethrown wrapped.
 */
package com.company.product.hypervisors.nutanix.discovery.core.operations;

import com.company.product.hypervisors.nutanix.discovery.core.call.RefreshHostRequest;
import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DiscoverHostRequest;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.utils.DatetimeUtils;

import io.swagger.client.model.GetDtoApplianceConfigurationNodeDTO;

import nutanix.v2.ApiClient2;

import org.joda.time.DateTime;
import org.springframework.stereotype.Component;

/**
 * Refreshes one Nutanix host: reads its node from Prism and stores what it reports. A node Prism
 * no longer answers for gets the condition that failure means.
 */
@Component("NutanixRefreshHostOperation")
public class RefreshHostOperation extends AbstractNutanixDiscoveryOperation {

    public void run(RefreshHostRequest request) throws NutanixDiscoveryServiceException {
        // Declared outside the try so the outer catch can tell whether the host was reached. A
        // failure while reattaching leaves it null, and then nothing is marked.
        NutanixHost host = null;
        // Taken before any call, so the failure paths and discovery all record the same time.
        DateTime timestamp = DatetimeUtils.getCurrentDatetime();
        try {
            host = gr.reattach(request.getNutanixHost());
            NutanixDiscoveryItem di = gr.reattach(host.getDiscoveryItem());
            ApiClient2 apiClient = NutanixUtils.createApiClient(di);

            GetDtoApplianceConfigurationNodeDTO node;
            try {
                node = NutanixUtils.getHost(apiClient, host);
            } catch (Throwable t) {
                alerter.error(t);
                Hierarchical.CONDITION condition = NutanixUtils.resolveVmCondition(t);
                host.setCondition(condition);
                host.setUpdated(timestamp);
                gr.save(host);
                // The lookup failure is reported and recorded on the host rather than thrown, so
                // the caller sees a normal return.
                return;
            }

            hostService.discover(new DiscoverHostRequest(new RefreshContext(di, apiClient, timestamp), node));
        } catch (Throwable t) {
            if (host != null) {
                hostService.markInaccessible(host, timestamp);
            }
            throw new NutanixDiscoveryServiceException(t);
        }
    }
}
