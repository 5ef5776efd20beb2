package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixHost;
import com.company.product.hypervisors.nutanix.discovery.core.operations.refresh.RefreshContext;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.NetworkDiscoveryRequest;
import com.company.product.libs.nutanix.model.NetWork;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("NutanixNetworkService")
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
	public List<Network> getByUuid(final NutanixHost host, final String uuid) throws NutanixDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(Network.class, 
					null, 
					new Object[] {
							"host", host,
							"uuid", uuid});
		} catch (Throwable e) {
			throw new NutanixDiscoveryServiceException(e);
		}
	}

	@Transactional(readOnly=true)
	public List<Network> getByHost(final NutanixHost host) throws NutanixDiscoveryServiceException {
		try {
			return gr.getMultipleByAttribute(Network.class, Restriction.NAME_ASC_CI, new Object[] {"host",  host});
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}

	/**
	 * Upserts one bridge interface under the context host. Non-bridge interfaces are logged and
	 * return null, so callers must handle null. Any failure rolls back and is rewrapped.
	 */
	@Transactional(readOnly=false, rollbackFor={Throwable.class})
	public Network discover(final NetworkDiscoveryRequest request) throws NutanixDiscoveryServiceException {
		try {
			final NetWork nutanixNetwork = request.getNetwork();
			final RefreshContext context = request.getRefreshContext();
			final NutanixDiscoveryItem di = context.getDiscoveryItem();
			final String name = nutanixNetwork.getIFace();
			alerter.l7info(Options.prefixedBy(di), "nutanix.services.network.start", new Object[] {name, nutanixNetwork.toString()});
			if(!nutanixNetwork.isBridge()) {
				alerter.l7info(Options.prefixedBy(di), "nutanix.services.network.does.not.support", name, nutanixNetwork.getType());
				return null;
			}
			// The interface name serves as uuid. Renaming an interface on the node therefore
			// creates a new record instead of updating the old one.
			final String uuid = nutanixNetwork.getIFace();
			final List<Network> networkList = getByUuid(context.getHost(), uuid);
			final Network network;
			if(networkList.isEmpty()) {
				network = new Network()
					.setUuid(uuid)
					.setHost(context.getHost())
					.setAdded(context.getTimestamp());
			} else if(networkList.size() != 1) {
				throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.network.duplicate.uuid", uuid));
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
			// Save and end log run inside the resolver's write unit, so the end line is logged
			// only after the save call returns.
			gr.write(() -> {
					gr.save(network);
					alerter.l7info(Options.prefixedBy(di), "nutanix.services.network.end", new Object[] {name, network.toString()});
			});
			return network;
		} catch (Throwable t) {
			throw new NutanixDiscoveryServiceException(t);
		}
	}
	
	public String createNetwork(final CreateNetworkRequest request) throws NutanixDiscoveryServiceException {
		return "";
	}
	
	public void destroyNetwork(final DestroyNetworkRequest request) throws NutanixDiscoveryServiceException {
		
	}
}
