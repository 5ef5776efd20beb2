/*
 * Adapts DatastoreService to the hypervisor storage-reader contract, returning datastores either
 * all at once or for one discovery item. Each lookup turns a DatastoreServiceException into a
 * discovery alert plus an empty list. Callers therefore never see the exception and cannot tell a
 * failure apart from having no storage.
 */
package com.company.product.hypervisors.vmware.discovery.core.integration;

import com.company.product.hypervisors.vmware.discovery.core.services.DatastoreService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.DatastoreServiceException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.core.integration.HypervisorStorageReaderIntegration;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.util.logging.Alerter;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class VmwareStorageReaderIntegration implements HypervisorStorageReaderIntegration {

    @Autowired
    private DatastoreService datastoreService;
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    @Override
    public List<Storage> getAllStorage() {
        try {
            // The identity map only retypes each datastore as Storage so the stream collects into
            // a List<Storage>.
            return datastoreService.getAll().stream().map(h -> h).collect(Collectors.toList());
        } catch (DatastoreServiceException e) {
            // The alert carries only the message key, with no details from the caught exception.
            alerter.l7error("vmware.services.discovery.snapshot.cannot.get.all");
            return Collections.emptyList();
        }
    }

    @Override
    public List<Storage> getStorageByDi(DiscoveryItem discoveryItem) {

        try {
            return datastoreService.getByDi(discoveryItem).stream().map(h -> h).collect(Collectors.toList());
        } catch (DatastoreServiceException exception) {
            // The discovery item that failed is passed as an argument to the alert message.
            alerter.l7error("vmware.services.discovery.snapshot.cannot.get.for.di",
                    discoveryItem);
            return Collections.emptyList();
        }
    }
}
