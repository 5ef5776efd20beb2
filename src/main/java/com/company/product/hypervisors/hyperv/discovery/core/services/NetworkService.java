/*
 * Handles the inventory records and live virtual switches of Hyper-V hosts. The lookup methods
 * query stored networks by host, or by host and uuid. discover upserts the record for one switch
 * found during a refresh, keyed by its instance id under the context host. createNetwork and
 * destroyNetwork act on the host itself over WS-Management: each builds a Hyper-V service for the
 * request's host, finds its virtual switch management service, invokes DefineSystem or
 * DestroySystem on it and checks the method result. The nested classes are the CIM shapes those
 * calls query and send.
 */
package com.company.product.hypervisors.hyperv.discovery.core.services;

import com.company.product.hypervisors.hyperv.discovery.core.exception.HypervDiscoveryServiceException;
import com.company.product.hypervisors.hyperv.discovery.core.model.Network;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.NetworkDiscoveryRequest;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import intel.management.wsman.core.exception.HypervException;
import intel.management.wsman.core.model.cim.CIM_ManagedElement;
import intel.management.wsman.core.model.hyperv.Msvm_VirtualEthernetSwitchSettingData;
import intel.management.wsman.core.model.types.InstanceId;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;
import intel.management.wsman.core.system.MethodResult;
import intel.management.wsman.core.system.WsmanConnection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("HypervNetworkService")
public class NetworkService {
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private GenericResolver gr;
	
	/**
	 * No ordering is applied, because discover treats more than one result as an error rather than
	 * picking one.
	 */
	public List<Network> getByUuid(final HypervHost host, final String uuid) throws HypervDiscoveryServiceException {
		// The host is part of the filter, so the same uuid on two hosts is two separate records.
		try {
			return gr.getMultipleByAttribute(Network.class, 
					null, 
					new Object[] {
							"host", host,
							"uuid", uuid});
		} catch (Throwable e) {
			throw new HypervDiscoveryServiceException(e);
		}
	}

	@Transactional(readOnly=true)
	public List<Network> getByHost(final HypervHost host) throws HypervDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, new Object[] {"host",  host});
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Upserts one virtual switch under the context host; its uuid is the switch settings'
	 * instance id, e.g. "Microsoft:<GUID>". Any failure rolls back and is rewrapped.
	 */
	@Transactional(readOnly=false, rollbackFor={Throwable.class})
	public Network discover(final NetworkDiscoveryRequest request) throws HypervDiscoveryServiceException {
		try {
			final Msvm_VirtualEthernetSwitchSettingData hypervNetwork = request.getNetwork();
			final RefreshContext context = request.getRefreshContext();
			final HypervDiscoveryItem di = context.getDiscoveryItem();
			final String name = hypervNetwork.getElementName();
			alerter.l7info(Options.prefixedBy(di), "hyperv.services.network.start", new Object[] {name, hypervNetwork.toString()});
			final String uuid = hypervNetwork.getInstanceID();
			// Looked up under the context host, so the host must be set on the context before
			// discover is called.
			final List<Network> networkList = getByUuid(context.getHost(), uuid);
			final Network network;
			// e.g. zero hits creates a new record, one hit updates it, and two or more throws with
			// the duplicate-uuid message, which rolls the transaction back.
			if(networkList.isEmpty()) {
				network = new Network()
					.setUuid(uuid)
					.setHost(context.getHost())
					.setAdded(context.getTimestamp());
			} else if(networkList.size() != 1) {
				throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.network.duplicate.uuid", uuid));
			} else {
				network = networkList.get(0);
			}
			// Existing records keep their added time. updated is set to this refresh's timestamp,
			// which marks every network seen in this pass.
			network
			.setName(name)
			.setUpdated(context.getTimestamp())
			.setCondition(Hierarchical.CONDITION.NORMAL)
			;
			gr.write(() -> {
					gr.save(network);
					alerter.l7info(Options.prefixedBy(di), "hyperv.services.network.end", new Object[] {name, network.toString()});
			});
			return network;
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Creates a private virtual switch (one that no physical adapter backs) on the host and
	 * returns its uuid in the form the discovered networks use, "Microsoft:<GUID>".
	 */
	public String createNetwork(final CreateNetworkRequest request) throws HypervDiscoveryServiceException {
		try {
			// A new service and connection are built from the request's host on every call;
			// nothing is cached between calls.
			HypervService hypervService = HypervUtils.createHypervService(gr, request.getHost());
			WsmanConnection connection = hypervService.getConnection();
			// With a description, Notes becomes a one-element array; a null description leaves
			// Notes null.
			SwitchSettings settings = new SwitchSettings(request.getNetworkName(), request.getDescription());
			// DefineSystem takes the new switch's settings as SystemSettings and reports the
			// switch it created as ResultingSystem.
			MethodResult result = connection.invoke(findSwitchManagementService(connection).getReference(), "DefineSystem",
					"SystemSettings", settings);
			connection.check(result, "DefineSystem");
			ManagedReference resultingSystem = result.getReference("ResultingSystem");
			// A missing reference or a missing Name selector counts as failure, even after check
			// accepted the result.
			if (resultingSystem == null || resultingSystem.getSelectors().get("Name") == null) {
				throw new HypervDiscoveryServiceException(Lang.get("hyperv.services.network.create.failed", request.getNetworkName()));
			}
			// The Name selector holds the switch GUID; it is converted to instance-id form so that
			// it matches the uuids discover stores.
			String uuid = InstanceId.fromName(resultingSystem.getSelectors().get("Name")).getInstanceId();
			alerter.l7info("hyperv.services.network.created", request.getNetworkName(), uuid);
			return uuid;
		} catch (HypervDiscoveryServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Removes the virtual switch with the given uuid from the host.
	 */
	public void destroyNetwork(final DestroyNetworkRequest request) throws HypervDiscoveryServiceException {
		try {
			HypervService hypervService = HypervUtils.createHypervService(gr, request.getHost());
			WsmanConnection connection = hypervService.getConnection();
			// The reverse of createNetwork: the stored instance id is turned back into the
			// switch's Name GUID, which the reference selects on together with CreationClassName.
			String guid = InstanceId.fromInstanceId(request.getNetworkUuid()).getName();
			ManagedReference affectedSystem = ManagedReference.of(WsmanConnection.VIRTUALIZATION, "Msvm_VirtualEthernetSwitch",
					"CreationClassName", "Msvm_VirtualEthernetSwitch", "Name", guid);
			// check rejects a failed DestroySystem, and the success log below is then skipped.
			connection.check(connection.invoke(findSwitchManagementService(connection).getReference(), "DestroySystem",
					"AffectedSystem", affectedSystem), "DestroySystem");
			alerter.l7info("hyperv.services.network.destroyed", request.getNetworkUuid());
		} catch (Throwable t) {
			throw new HypervDiscoveryServiceException(t);
		}
	}

	/**
	 * Takes the first service the query returns; an empty result raises HypervException, which
	 * both callers wrap.
	 */
	private static SwitchManagementService findSwitchManagementService(WsmanConnection connection) throws HypervException {
		List<SwitchManagementService> services = connection.query(WsmanConnection.VIRTUALIZATION,
				"SELECT * FROM Msvm_VirtualEthernetSwitchManagementService", SwitchManagementService.class);
		if (services.isEmpty()) {
			throw new HypervException("the host offers no virtual switch management service");
		}
		return services.get(0);
	}

	/**
	 * The Msvm_VirtualEthernetSwitchManagementService instance that switches are created and
	 * removed through.
	 */
	public static class SwitchManagementService extends CIM_ManagedElement {
		private String Name;
	}

	/**
	 * The settings of a new switch, sent as an embedded Msvm_VirtualEthernetSwitchSettingData.
	 */
	public static class SwitchSettings extends CIM_ManagedElement {
		private String[] Notes;

		/**
		 * The public no-argument constructor sets the CIM class name. The two-argument constructor
		 * calls it first, so every instance is tagged Msvm_VirtualEthernetSwitchSettingData.
		 */
		public SwitchSettings() {
			setCimClassName("Msvm_VirtualEthernetSwitchSettingData");
		}

		/**
		 * The name becomes ElementName, which discover later reads back as the network's name.
		 */
		SwitchSettings(String name, String description) {
			this();
			setElementName(name);
			this.Notes = description == null ? null : new String[] {description};
		}
	}
}
