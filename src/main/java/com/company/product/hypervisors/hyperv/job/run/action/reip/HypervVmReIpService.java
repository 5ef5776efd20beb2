/*
 * Moves a Hyper-V VM's network adapters onto an isolated virtual switch and back, and reads and
 * rewrites the static IPv4 settings of its guest adapters, all through WS-Management calls in the
 * virtualization namespace. connectToIsolatedNetwork records each adapter's former switch by
 * port-settings instance id, and revertNetworkCardConnections needs that same Pair to restore
 * them. collectStaticGuestNetworkConfigurations yields GuestNetworkConfiguration values whose ids
 * configureGuestNetworkConfiguration later uses to find the adapter to rewrite. The nested classes
 * are the query result types, and the same objects are sent back with only the fields set here
 * changed.
 */
package com.company.product.hypervisors.hyperv.job.run.action.reip;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.processing.service.reip.AbstractVmReIpService;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.services.job.run.processing.service.reip.VmReipServiceException;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ManagedElement;
import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.WsmanConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Hyper-V specific re-IP service. Network adapters of a VM are moved to an isolated switch while
 * the guest is reconfigured, and the guest's IP settings are read and written through the
 * guest network adapter configurations that the Integration Services expose.
 */
@Service
public class HypervVmReIpService extends AbstractVmReIpService {

	/**
	 * Each class name serves both as the query target and as the CIM class name set on every
	 * result before it is sent back.
	 */
	private static final String PORT_SETTINGS_CLASS = "Msvm_EthernetPortAllocationSettingData";
	private static final String GUEST_NETWORK_CLASS = "Msvm_GuestNetworkAdapterConfiguration";
	private static final String SWITCH_CLASS = "Msvm_VirtualEthernetSwitch";
	/**
	 * ProtocolIFType 4096 is IPv4.
	 */
	private static final int PROTOCOL_IPV4 = 4096;

	/**
	 * Connects every network adapter of the VM to the isolated switch. The result holds the
	 * references of the changed port settings and, keyed by their instance id, the switch each
	 * one was connected to before (an empty string for an adapter that was not connected).
	 */
	public Pair<List<ManagedReference>, Map<String, String>> connectToIsolatedNetwork(Msvm_ComputerSystem hypervVm,
			Msvm_VirtualSystemManagementService vms, HypervService hypervService, String isolatedNetworkUuid) throws Exception {
		WsmanConnection connection = hypervService.getConnection();
		// The switch is addressed by its Name key, taken from the isolated network's instance id;
		// this path is what each port's HostResource is set to.
		String switchPath = ManagedReference.of(WsmanConnection.VIRTUALIZATION, SWITCH_CLASS,
				"CreationClassName", SWITCH_CLASS, "Name", InstanceId.fromInstanceId(isolatedNetworkUuid).getName()).toObjectPath();

		List<ManagedReference> changed = new ArrayList<>();
		Map<String, String> originalConnections = new HashMap<>();
		for (PortSettings port : listPortSettings(connection, hypervVm)) {
			// Only the first HostResource entry is kept; a missing or empty array is stored as an
			// empty string so revert can recognise an adapter that had no switch.
			String original = port.HostResource == null || port.HostResource.length == 0 ? "" : port.HostResource[0];
			// Keyed by instance id rather than by reference, so revert can match the ports
			// returned by a fresh query.
			originalConnections.put(port.getInstanceID(), original);
			port.HostResource = new String[] {switchPath};
			// One ModifyResourceSettings call per adapter, made before the next adapter is
			// handled.
			modify(connection, vms, port);
			changed.add(port.getReference());
		}
		// The logged count is the number of ports that were moved.
		alerter.l7info("hyperv.services.jobrunner.job.action.reip.isolated", hypervVm.getElementName(), changed.size());
		return new ImmutablePair<>(changed, originalConnections);
	}

	/**
	 * Connects every adapter changed by connectToIsolatedNetwork back to the switch it was
	 * connected to. Each adapter is restored on its own, so one failure does not keep the others
	 * isolated.
	 */
	public void revertNetworkCardConnections(Msvm_ComputerSystem hypervVm, Msvm_VirtualSystemManagementService vms,
			Pair<List<ManagedReference>, Map<String, String>> connections) {
		try {
			// The connection comes from the VM object here, not from a HypervService as in
			// connectToIsolatedNetwork.
			WsmanConnection connection = hypervVm.getConnection();
			for (PortSettings port : listPortSettings(connection, hypervVm)) {
				// Only the map half of the pair is read; ports without a recorded entry, such as
				// adapters added after isolation, are left as they are.
				if (!connections.getTwo().containsKey(port.getInstanceID())) {
					continue;
				}
				String original = connections.getTwo().get(port.getInstanceID());
				// An empty recorded value gives an empty HostResource array, which leaves the
				// adapter unconnected; otherwise the one former switch path is restored.
				port.HostResource = original.isEmpty() ? new String[0] : new String[] {original};
				try {
					modify(connection, vms, port);
				} catch (Throwable t) {
					alerter.error(t);
				}
			}
		} catch (Throwable t) {
			// A failing query is logged as well, so the method never throws.
			alerter.error(t);
		}
	}

	/**
	 * The IPv4 settings of the guest's adapters that have static addresses. Each address of an
	 * adapter gives its own configuration, identified by the adapter's instance id.
	 */
	public List<GuestNetworkConfiguration> collectStaticGuestNetworkConfigurations(VirtualMachine vm) throws Exception {
		Msvm_ComputerSystem hypervVm = HypervUtils.createVm(gr, vm);
		List<GuestNetworkConfiguration> result = new ArrayList<>();
		// Counts across all adapters: an adapter with two static IPv4 addresses gets indices 0 and
		// 1, and the next adapter's first one gets 2.
		int index = 0;
		for (GuestNetworkAdapterConfiguration configuration : listGuestConfigurations(hypervVm.getConnection(), hypervVm)) {
			// A null DHCPEnabled counts as static; an adapter without an address array is skipped.
			if (Boolean.TRUE.equals(configuration.DHCPEnabled) || configuration.IPAddresses == null) {
				continue;
			}
			// Address i takes Subnets[i] when that entry exists; gateway and DNS come from the
			// adapter and are the same for every address on it.
			for (int i = 0; i < configuration.IPAddresses.length; i++) {
				String ipAddress = configuration.IPAddresses[i];
				// Skipped non-IPv4 entries still advance i, so the position shared with Subnets
				// stays aligned.
				if (!isIpv4(ipAddress)) {
					continue;
				}
				result.add(new GuestNetworkConfiguration()
						.setId(configuration.getInstanceID())
						.setIndex(index++)
						.setIpAddress(ipAddress)
						.setSubnetMask(configuration.Subnets != null && configuration.Subnets.length > i ? configuration.Subnets[i] : null)
						.setDefaultGateway(first(configuration.DefaultGateways))
						.setPrimaryDns(first(configuration.DNSServers))
						.setSecondaryDns(configuration.DNSServers != null && configuration.DNSServers.length > 1 ? configuration.DNSServers[1] : null)
						.setDhcpEnabled(false));
			}
		}
		return result;
	}

	/**
	 * Writes the rule's target address into the guest adapter the configuration was read from.
	 * The rule's gateway and DNS servers replace the adapter's when the rule gives them.
	 */
	public void configureGuestNetworkConfiguration(VirtualMachine vm, GuestNetworkConfiguration gnc, ReIpRule reIpRule) throws Exception {
		Msvm_ComputerSystem hypervVm = HypervUtils.createVm(gr, vm);
		WsmanConnection connection = hypervVm.getConnection();
		GuestNetworkAdapterConfiguration configuration = null;
		for (GuestNetworkAdapterConfiguration candidate : listGuestConfigurations(connection, hypervVm)) {
			// Matches the id stored by collectStaticGuestNetworkConfigurations; the first adapter
			// with that instance id is used.
			if (candidate.getInstanceID().equals(gnc.getId())) {
				configuration = candidate;
				break;
			}
		}
		if (configuration == null) {
			throw new VmReipServiceException("guest network adapter " + gnc.getId() + " not found");
		}

		// The new address is derived from the old one the configuration recorded, through the
		// rule.
		String targetIpAddress = createTargetIpAddress(gnc.getIpAddress(), reIpRule);
		String[] addresses = configuration.IPAddresses;
		String[] subnets = configuration.Subnets;
		// Every entry equal to the old address is replaced, so duplicates all change; the arrays
		// are edited in place on the queried object, which is the one sent below.
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i].equals(gnc.getIpAddress())) {
				addresses[i] = targetIpAddress;
				// The mask changes only at a replaced position that has a subnet entry, and only
				// when the rule gives a mask.
				if (subnets != null && subnets.length > i && reIpRule.getTargetSubnetMask() != null) {
					subnets[i] = reIpRule.getTargetSubnetMask();
				}
			}
		}
		// A null or empty gateway in the rule leaves the adapter's gateways as read; a given one
		// replaces all of them with a single entry.
		if (reIpRule.getDefaultGateway() != null && !reIpRule.getDefaultGateway().isEmpty()) {
			configuration.DefaultGateways = new String[] {reIpRule.getDefaultGateway()};
		}
		// DNS is replaced as a whole: a rule with only a primary server drops the adapter's former
		// secondary.
		List<String> dnsServers = new ArrayList<>();
		if (reIpRule.getPrimaryDns() != null && !reIpRule.getPrimaryDns().isEmpty()) {
			dnsServers.add(reIpRule.getPrimaryDns());
		}
		if (reIpRule.getSecondaryDns() != null && !reIpRule.getSecondaryDns().isEmpty()) {
			dnsServers.add(reIpRule.getSecondaryDns());
		}
		if (!dnsServers.isEmpty()) {
			configuration.DNSServers = dnsServers.toArray(new String[0]);
		}
		// DHCP is always switched off and the protocol set to IPv4, whatever the adapter had
		// before.
		configuration.DHCPEnabled = false;
		configuration.ProtocolIFType = PROTOCOL_IPV4;

		alerter.l7info("hyperv.services.jobrunner.job.action.reip.configure", gnc.getIpAddress(), targetIpAddress);
		// The management service is looked up on this connection rather than passed in.
		Msvm_VirtualSystemManagementService vms = Msvm_VirtualSystemManagementService.find(connection);
		connection.check(connection.invoke(vms.getReference(), "SetGuestNetworkAdapterConfiguration",
				"ComputerSystem", Msvm_ComputerSystem.referenceTo(hypervVm.getInstanceId()),
				"NetworkConfiguration", new Object[] {configuration}), "SetGuestNetworkAdapterConfiguration");
	}

	/**
	 * Writes the port object's current fields back; shared by isolating and reverting.
	 */
	private void modify(WsmanConnection connection, Msvm_VirtualSystemManagementService vms, PortSettings port) throws HypervException {
		connection.check(connection.invoke(vms.getReference(), "ModifyResourceSettings",
				"ResourceSettings", new Object[] {port}), "ModifyResourceSettings");
	}

	/**
	 * The switch port settings of the VM's current configuration; their instance ids start with
	 * "Microsoft:<vm guid>".
	 */
	private static List<PortSettings> listPortSettings(WsmanConnection connection, Msvm_ComputerSystem hypervVm) throws HypervException {
		// The trailing % in the LIKE pattern matches every port setting whose instance id starts
		// with this prefix.
		String prefix = InstanceId.fromName(hypervVm.getName()).getInstanceId();
		List<PortSettings> ports = connection.query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM " + PORT_SETTINGS_CLASS + " WHERE InstanceID LIKE " + WsmanConnection.quote(prefix + "%"), PortSettings.class);
		for (PortSettings port : ports) {
			// Each result gets its CIM class name before any is passed back to
			// ModifyResourceSettings.
			port.setCimClassName(PORT_SETTINGS_CLASS);
		}
		return ports;
	}

	private static List<GuestNetworkAdapterConfiguration> listGuestConfigurations(WsmanConnection connection, Msvm_ComputerSystem hypervVm)
			throws HypervException {
		// Guest adapter ids are matched by this prefix followed by anything; the doubled backslash
		// is only Java escaping for one backslash.
		String prefix = "Microsoft:GuestNetwork\\" + hypervVm.getName();
		List<GuestNetworkAdapterConfiguration> configurations = connection.query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM " + GUEST_NETWORK_CLASS + " WHERE InstanceID LIKE " + WsmanConnection.quote(prefix + "%"),
				GuestNetworkAdapterConfiguration.class);
		for (GuestNetworkAdapterConfiguration configuration : configurations) {
			configuration.setCimClassName(GUEST_NETWORK_CLASS);
		}
		return configurations;
	}

	/**
	 * A null or empty array gives null, so a missing gateway or DNS server leaves the field unset
	 * instead of failing.
	 */
	private static String first(String[] values) {
		return values == null || values.length == 0 ? null : values[0];
	}

	/**
	 * The Msvm_EthernetPortAllocationSettingData properties read and written here.
	 */
	public static class PortSettings extends CIM_ManagedElement {
		/**
		 * Its first entry is the switch path read by connectToIsolatedNetwork and written by both
		 * the isolate and revert methods.
		 */
		private String[] HostResource;
		private Integer EnabledState;
		private String Parent;
	}

	/**
	 * The Msvm_GuestNetworkAdapterConfiguration properties read and written here.
	 */
	public static class GuestNetworkAdapterConfiguration extends CIM_ManagedElement {
		/**
		 * Read as parallel arrays: IPAddresses[i] and Subnets[i] belong to the same address.
		 */
		private String[] IPAddresses;
		private String[] Subnets;
		private String[] DefaultGateways;
		private String[] DNSServers;
		private Boolean DHCPEnabled;
		private Integer ProtocolIFType;
	}
}
