/*
 * Keeps a discovered VM's network adapters in step with the Hyper-V host, and builds a single NIC
 * record for a snapshot. update makes one pass over the VM's Ethernet settings. Type 10 entries
 * create or refresh NICs keyed by instance ID and stamp them with the scan timestamp. Type 33
 * entries link an already known NIC to a network found through NetworkService. Afterwards every
 * NIC without the current stamp is removed. dumpNicInfo logs each adapter entry without letting a
 * logging failure interrupt the scan.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualNic;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.string.ToStringRecursiveStyle;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.Msvm_EthernetPortAllocationSettingData;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualSystemSettingData;
import intel.management.wsman.core.model.types.InstanceId;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service to retrieve virtual NIC information
 */
@Service("HypervVirtualNicService")
public class VirtualNicService {

	/**
	 * Discovery alerter used for skip, removal and error messages.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * Resolves a switch's instance ID to the networks known for the VM's host.
	 */
	@Autowired
	private NetworkService networkService;

	/**
	 * Collects NIC information
	 */
	public void update(Msvm_ComputerSystem hypervVm, HypervDiscoveryItem di, VirtualMachine vm, DateTime timestamp) throws HypervException, HypervDiscoveryServiceException {


		// Cache nics to simplify searching in loop below
		Map<String, VirtualNic> existingNics = new HashMap<>(vm.getVirtualNics().size());
		for (VirtualNic nic : vm.getVirtualNics()) {
			existingNics.put(nic.getUuid(), nic);
		}
		List<? extends CIM_EthernetPortAllocationSettingData> nicMappings = hypervVm.getEthernetPortSettingData();

		for (CIM_EthernetPortAllocationSettingData mapping : nicMappings) {
			// Type 33 entries carry the switch connection for an adapter. They only set its
			// network and never stamp or create NICs.
			if (mapping.getResourceType() == 33) {

				Network network = null;

				boolean mappingDisabled = false;
				if (mapping instanceof Msvm_EthernetPortAllocationSettingData) {
					Msvm_EthernetPortAllocationSettingData ethMapping = (Msvm_EthernetPortAllocationSettingData) mapping;

					// Disabled nic mapping is not linked to any network.
					mappingDisabled = ethMapping.getEnabledState() == 3;
				}

				// A disabled connection leaves network null, which clears any network the NIC had
				// before.
				if (!mappingDisabled) {
					String[] hostResources = mapping.getHostResource();

					if (hostResources != null && hostResources.length >= 1) {
						String hostResource = hostResources[0];

						// hostResource is in format like this <Dependency><Antecedent>\\\\ROOT\\virtualization\\v2:Msvm_VirtualEthernetSwitch.CreationClassName=\"Msvm_VirtualEthernetSwitch\",Name=\"bef99ec3-b6e7-4576-938d-7019c9d400bc\"</Antecedent></Dependency>
						// we need to extract network name string and generate InstanceId.nameOnly from it to search network

						int networkStart = hostResource.toLowerCase().indexOf(",name=");
						if (networkStart != -1) {
							// The start offset skips the 7 characters of ,name=" to land on the
							// value, and the end is the next quote. For example, Name="bef99..."
							// yields bef99....
							String networkName = hostResource.substring(networkStart + 7, hostResource.indexOf("\"", networkStart + 8));
							String networkInstanceId = InstanceId.fromName(networkName).getInstanceId();

							List<Network> networkList = networkService.getByUuid(vm.getHost(), networkInstanceId);

							// Zero or several matches both leave network null and log a warning.
							if (networkList.size() == 1) {
								network = networkList.get(0);

							} else {
								alerter.l7warn(Options.prefixedBy(di), "hyperv.services.nic.no.unique.network", networkInstanceId);
							}
						}
					}
				}


				String mappingInstanceId = mapping.getInstanceID();
				// Dropping the last two characters turns the connection's instance ID into its
				// adapter's ID. A connection only reaches a NIC already in the cache, either from
				// earlier scans or from an adapter entry earlier in this same list.
				String nicInstanceId = mappingInstanceId.substring(0, mappingInstanceId.length() - 2);
				VirtualNic nic = existingNics.get(nicInstanceId);

				if (nic != null) {
					// An inaccessible network is stored as null, like an unresolved one.
					nic.setNetwork(network != null && network.isAccessible() ? network : null);
				}

				continue;
			}

			if (mapping.getResourceType() != 10) {
				alerter.l7warn(Options.prefixedBy(di), "hyperv.services.nic.skip", mapping.getCaption());
				continue;
			}
			dumpNicInfo(mapping);

			String uuid = mapping.getInstanceID();

			// Try to find already detected nic in list
			VirtualNic existingNic = existingNics.get(uuid);

			if (existingNic == null) {
				existingNic = new VirtualNic().setName(mapping.getElementName()).setUuid(uuid).setInstalledInVm(vm);
				vm.getVirtualNics().add(existingNic);
				// The new NIC is added to the cache so that a later type 33 entry for it in this
				// list can find it.
				existingNics.put(uuid, existingNic);
			}
			existingNic.setMac(mapping.getAddress()).setUpdated(timestamp);

		}


		for (Iterator<VirtualNic> iterator = vm.getVirtualNics().iterator(); iterator.hasNext(); ) {
			VirtualNic nic = iterator.next();
			// Remove nics that were not updated
			if (!nic.getUpdated().equals(timestamp)) {
				alerter.l7info(Options.prefixedBy(di), "hyperv.services.nic.removing.nic", nic.getName(), RenderingUtils.obfuscate(nic.getMac()));
				iterator.remove();
			}
		}
	}

	/**
	 * Builds a snapshot NIC whose identifier is the MAC address. Anything other than type 10
	 * returns null.
	 */
	public Nic getNicInfo(Msvm_VirtualSystemSettingData snapshot, CIM_EthernetPortAllocationSettingData mapping) {
		if (mapping.getResourceType() != 10) {
			alerter.l7info("hyperv.services.nic.skip", mapping.getCaption());
			return null;
		}
		dumpNicInfo(mapping);

		Nic nic = new Nic()
				.setName(mapping.getElementName())
				.setNetworkVid(null)
				.setIdentifier(mapping.getAddress());

		return nic;
	}

	private void dumpNicInfo(CIM_EthernetPortAllocationSettingData mapping) {
		try {
			// The style is given the Address field, which holds the MAC.
			ToStringRecursiveStyle style = new ToStringRecursiveStyle().setObfuscatedFields(CollectionUtils.set("Address"));
			alerter.l7info("hyperv.services.nic.start1", ReflectionToStringBuilder.toString(mapping, style));
		} catch (Throwable t) {
			alerter.error(t);
		}
	}


}
