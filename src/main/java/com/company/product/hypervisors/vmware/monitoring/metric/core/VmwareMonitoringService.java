/*
 * Resolves vids through InventoryUtils and keeps MonitoringMetricSummary rows in step with the
 * monitored ESX hosts. Each method runs in its own transaction and rethrows any failure as
 * VmwareMonitoringServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.metric.core;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.monitoring.metric.core.exception.VmwareMonitoringServiceException;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringContainer;
import com.company.product.hypervisors.vmware.monitoring.metric.core.model.MonitoringMetricSummary;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * What the VMware monitoring parts share about the inventory: the discovery item an item belongs
 * to, and the summaries of the discovery items.
 */
@Service
public class VmwareMonitoringService {

    @Autowired
    private GenericResolver gr;

    /**
     * The discovery item of the inventory item with the vid (the item itself when it is one), null
     * when the item is not found or belongs to none.
     */
    @Transactional(readOnly = true, rollbackFor = Throwable.class)
    public VmwareDiscoveryItem getVmwareDiscoveryItem(String vid) throws VmwareMonitoringServiceException {
        try {
            // An unknown vid yields null here, and null fails both instanceof tests, so the method
            // ends by returning null.
            Object item = InventoryUtils.get(gr, vid);
            if (item instanceof VmwareDiscoveryItem) {
                return (VmwareDiscoveryItem) item;
            }
            if (item instanceof DiscoveryItemAware) {
                Object discoveryItem = ((DiscoveryItemAware<?>) item).getDiscoveryItem();
                // The related discovery item goes through gr.reattach before the cast. A discovery
                // item of another class would fail the cast and surface as the wrapped exception.
                return discoveryItem == null ? null : (VmwareDiscoveryItem) gr.reattach(discoveryItem);
            }
            return null;
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }

    /**
     * Removes the summaries of discovery items that no longer have a monitored host; the others
     * are rewritten by the next collection.
     */
    @Transactional(rollbackFor = Throwable.class)
    public void resetMonitoringSummary() throws VmwareMonitoringServiceException {
        try {
            List<MonitoringContainer> hosts = gr.getMultipleByAttribute(MonitoringContainer.class, null,
                    "sourceType", VmwareConstants.TYPE.VMWARE_ESX.getValue(), "isMonitored", true);
            Set<String> monitoredDiVids = new HashSet<>();
            for (MonitoringContainer host : hosts) {
                // A container without a discovery item id keeps no summary from removal.
                if (host.getDiscoveryItemId() != null) {
                    // A throwaway VmwareDiscoveryItem that carries only the id is enough to build
                    // the vid, so the set can be compared with the summaries' discovery item vids.
                    monitoredDiVids.add(InventoryTypeService.toVid(new VmwareDiscoveryItem().setId(host.getDiscoveryItemId())));
                }
            }
            for (MonitoringMetricSummary summary : gr.getAll(MonitoringMetricSummary.class)) {
                // With monitored hosts under discovery items 3 and 5, summaries for the vids of 3,
                // 5 and 7 lose only the one for 7.
                if (!monitoredDiVids.contains(summary.getDiscoveryItemVid())) {
                    gr.remove(summary);
                }
            }
        } catch (Throwable t) {
            throw new VmwareMonitoringServiceException(t);
        }
    }
}
