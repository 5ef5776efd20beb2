/*
 * Reconciles a virtual machine's stored VirtualNic records with the Ethernet cards vSphere
 * reports, using the MAC address as the key. update maps the existing records by MAC and runs
 * discoverNic on each reported card. discoverNic stamps a matched or new record with a timestamp
 * that is shared by the whole pass, and update then drops every record carrying any other
 * timestamp. getNetworkMor turns a card's backing into a network key, which NetworkService
 * resolves within the datacenter. getNicInfo reuses that key to build a standalone Nic
 * description, and getByNetwork queries records by network.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.NetworkServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualNicServiceException;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualController;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardLegacyNetworkBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("VmwareVirtualNicService")
public class VirtualNicService {
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;
    @Autowired
    private NetworkService networkService;
    @Autowired
    private GenericResolver gr;
    /**
     * Returns true only when a record was added or removed. Refreshing the name, network or
     * timestamp of an existing record does not count. Changes are made in vm's own collection and
     * are not saved here.
     */
    public boolean update(Datacenter dc, VirtualMachine vm, List<VirtualEthernetCard> nics, Map<Integer, VirtualController> controllers)
            throws VirtualNicServiceException {
        try {
            // One timestamp serves the whole pass and is compared later with equals. Every card
            // handled here therefore carries exactly this value, and a record holding any other
            // value is treated as gone.
            DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
            // structural changes result true
            boolean hasStructuralChanges = false;
            // If two stored records share a MAC, the later one replaces the earlier in the map.
            // The earlier one is never stamped, so the loop below removes it.
            Map<String, VirtualNic> existingNics = new HashMap<>(3);
            for (VirtualNic nic : vm.getVirtualNics()) {
                existingNics.put(nic.getMac(), nic);
            }
            // Cards without a MAC are skipped inside discoverNic and produce no record.
            for (VirtualEthernetCard nic : nics) {
                if (discoverNic(existingNics, vm, dc, nic, controllers, currentDatetime)) {
                    hasStructuralChanges = true;
                }
            }
            // remove nics that were not seen in this pass
            for (Iterator<VirtualNic> iterator = vm.getVirtualNics().iterator(); iterator.hasNext(); ) {
                VirtualNic nic = iterator.next();
                // Example: a record stamped at T0 by an earlier run whose MAC is missing from nics
                // still holds T0. T0 differs from currentDatetime, so it is removed. Records added
                // in this pass carry currentDatetime and stay.
                if (!nic.getUpdated().equals(currentDatetime)) {
                    alerter.l7info("vmware.services.discovery.removing.nic", new Object[]{nic.getName(), RenderingUtils.obfuscate(nic.getMac())});
                    // Removal goes through the iterator because the loop walks vm's own
                    // collection. Removing through the collection itself would throw
                    // ConcurrentModificationException.
                    iterator.remove();        // not flushed
                    hasStructuralChanges = true;
                }
            }
            return hasStructuralChanges;
        } catch (Throwable t) {
            throw new VirtualNicServiceException(t);
        }
    }
    public List<VirtualNic> getByNetwork(Network network)
            throws VirtualNicServiceException {
        try {
            return gr.getMultipleByAttribute(VirtualNic.class, null, new Object[]{"network", network});
        } catch (Throwable t) {
            throw new VirtualNicServiceException(t);
        }
    }
    /**
     * Describes one card without touching any stored VirtualNic: the MAC becomes the identifier,
     * the unescaped label the name, and the network's vid the network. Returns null when the card
     * has no MAC.
     */
    public Nic getNicInfo(Datacenter dc, VirtualEthernetCard vnic)
            throws VirtualNicServiceException {
        try {
            Nic nic = new Nic();
            String macAddress = vnic.getMacAddress();
            if (macAddress == null || macAddress.isEmpty()) {
                return null;
            }
            String netMor = getNetworkMor(vnic);
            // If the backing yields no key, or the lookup returns null, the network vid is null
            // and no error is raised.
            Network net = netMor != null ? networkService.getByUuidAndDatacenter(netMor, dc) : null;
            nic.setIdentifier(macAddress)
                    .setName(StringUtils.unescapeVmwareUrlChars(vnic.getDeviceInfo().getLabel()))
                    .setNetworkVid(net == null ? null : InventoryTypeService.toVid(net));
            return nic;
        } catch (Throwable t) {
            throw new VirtualNicServiceException(t);
        }
    }
    // ---------------
    // UTILS
    // --------------
    private boolean discoverNic(Map<String, VirtualNic> existingNics, VirtualMachine vm, Datacenter dc, VirtualDevice device, Map<Integer, VirtualController> controllers, DateTime timestamp)
            throws NetworkServiceException {
        VirtualEthernetCard nic = (VirtualEthernetCard) device;
        String macAddress = nic.getMacAddress();
        if (macAddress == null || macAddress.isEmpty()) {
            alerter.l7warn("vmware.services.discovery.vm.nic.skipped", new Object[]{device.getDeviceInfo().getLabel()});
            return false;
        }
        String netMor = getNetworkMor(nic);
        // Either the stored record for this MAC or a fresh one, and both get the same field
        // updates below.
        VirtualNic vnic = ObjectUtils.firstNonNull(existingNics.get(macAddress), new VirtualNic());
        Network network = (netMor == null) ? null : networkService.getByUuidAndDatacenter(netMor, dc);
        // Setting updated to the pass timestamp is what protects this record from removal in
        // update.
        vnic.setName(StringUtils.unescapeVmwareUrlChars(device.getDeviceInfo().getLabel()))
                .setMac(macAddress)
                .setNetwork(network)
                .setUpdated(timestamp);
        // A null id marks the fresh object from above. It is linked to vm and added to its
        // collection, which counts as a structural change. A matched record is only logged,
        // together with its controller and network.
        if (vnic.getId() == null) {
            vnic.setInstalledInVm(vm);
            vm.getVirtualNics().add(vnic);        // not flushed
            return true;
        } else {
            String controllerName = VmwareUtils.detectControllerName(device.getControllerKey(), controllers);
            String networkName = (network == null) ? Lang.get("common.na") : network.getName();
            alerter.l7info("vmware.services.discovery.found.nic", new Object[]{vnic.getName(), RenderingUtils.obfuscate(macAddress), controllerName, networkName, netMor});
            return false;
        }
    }
    /**
     * Returns the network reference value for standard network backing and the portgroup key for
     * distributed port backing. Legacy and other backings return null and log a warning. A null
     * backing fails every instanceof test, so it reaches the last branch.
     */
    private String getNetworkMor(VirtualEthernetCard vnic) {
        String netMor = null;
        VirtualDeviceBackingInfo backingInfo = vnic.getBacking();
        if (backingInfo instanceof VirtualEthernetCardNetworkBackingInfo) {
            ManagedObjectReference targetNet = ((VirtualEthernetCardNetworkBackingInfo) backingInfo).getNetwork();
            // A network backing with no reference yields null, which callers treat as no network.
            netMor = (targetNet == null) ? null : targetNet.getVal();
        } else if (backingInfo instanceof VirtualEthernetCardDistributedVirtualPortBackingInfo) {
            VirtualEthernetCardDistributedVirtualPortBackingInfo biVirtualPort = (VirtualEthernetCardDistributedVirtualPortBackingInfo) backingInfo;
            netMor = biVirtualPort.getPort().getPortgroupKey();
        } else if (backingInfo instanceof VirtualEthernetCardLegacyNetworkBackingInfo) {
            VirtualEthernetCardLegacyNetworkBackingInfo bi = (VirtualEthernetCardLegacyNetworkBackingInfo) backingInfo;
            netMor = null;
            alerter.l7warn("vmware.services.discovery.vm.nic.unknown2", new Object[]{(backingInfo != null) ? backingInfo.getClass() : "null", RenderingUtils.obfuscate(vnic.getMacAddress()), bi.getDeviceName()});
        } else {
            alerter.l7warn("vmware.services.discovery.vm.nic.unknown", new Object[]{(backingInfo != null) ? backingInfo.getClass() : "null", RenderingUtils.obfuscate(vnic.getMacAddress())});
        }
        return netMor;
    }
}
