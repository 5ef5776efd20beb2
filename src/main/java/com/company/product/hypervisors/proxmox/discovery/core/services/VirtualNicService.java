/*
 * Brings a VM's VirtualNic records into line with the network entries in a Proxmox VM config.
 * Entries are matched by uuid and created when missing; then MAC and timestamp are set and the NIC
 * is linked to a network. That network is found by bridge name on the VM's host. After the loop,
 * NICs not stamped with this run's timestamp are removed from the VM.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.Network;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.model.VirtualMachineConfig;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service("ProxmoxVirtualNicService")
public class VirtualNicService {

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private NetworkService networkService;

	/**
	 * The timestamp must be new for this run, because it is the only marker separating NICs seen
	 * now from stale ones.
	 */
	public void update(VirtualMachineConfig proxmoxVm, ProxmoxDiscoveryItem di, VirtualMachine vm, DateTime timestamp)
			throws ProxmoxException, ProxmoxDiscoveryServiceException {
		Map<String, VirtualNic> existingNics = new HashMap<>(vm.getVirtualNics().size());

		for (VirtualNic nic : vm.getVirtualNics()) {
			existingNics.put(nic.getUuid(), nic);
		}

		for (com.company.product.libs.proxmox.model.VirtualNic nic : proxmoxVm.getNetworks()) {
			String uuid = nic.getUuid();		// nic uuid
			String networkId = nic.getBridge();	// vmbr0, vmbr1, etc...

			// see if vm already has the nic
			VirtualNic existingNic = existingNics.get(uuid);

			// if it doesnt, create new one
			if (existingNic == null) {
				// Name, uuid and owning VM are set only at creation; later runs update MAC and
				// timestamp but keep the first name.
				existingNic = new VirtualNic()
					.setName(nic.getName())
					.setUuid(uuid)
					.setInstalledInVm(vm);

				vm.getVirtualNics().add(existingNic);
				existingNics.put(uuid, existingNic);
			}

			existingNic
				.setMac(nic.getMac())
				.setUpdated(timestamp);

			Network network = null;
			// Zero or two matching networks for the bridge both lead to a warning and a null
			// network, which clears any link set by an earlier run.
			List<Network> networkList = networkService.getByUuid(vm.getHost(), networkId);

			if (networkList.size() == 1) {
				network = networkList.get(0);
			} else {
				alerter.l7warn(
					Options.prefixedBy(di),
					"proxmox.services.nic.no.unique.network",
					networkId
				);
			}

			existingNic.setNetwork(network);
		}

		// remove vNICs that were not updated in this run
		Iterator<VirtualNic> iterator = vm.getVirtualNics().iterator();

		while (iterator.hasNext()) {
			VirtualNic nic = iterator.next();

			// A NIC whose uuid no longer appears in the config keeps an older timestamp and is
			// removed from the VM.
			if (!nic.getUpdated().equals(timestamp)) {
				alerter.l7info(
					Options.prefixedBy(di),
					"proxmox.services.nic.removing.nic",
					nic.getName(),
					RenderingUtils.obfuscate(nic.getMac())
				);

				iterator.remove();
			}
		}
	}
}
