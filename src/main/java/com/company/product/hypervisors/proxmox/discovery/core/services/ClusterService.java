/*
 * Reads and writes stored Proxmox clusters. Clusters are found either by owning discovery item or
 * by that item's host string; discover uses the host-string lookup to reuse an existing record,
 * then overwrites its fields from the live cluster and saves it. Every method wraps any Throwable
 * in ProxmoxDiscoveryServiceException, and descendant counting is passed on to the host service.
 */
package com.company.product.hypervisors.proxmox.discovery.core.services;

import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxCluster;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.services.call.ClusterDiscoveryRequest;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.libs.proxmox.model.Cluster;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("ProxmoxClusterService")
public class ClusterService {
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private GenericResolver gr;
	@Autowired
	private HostService hostService;
	
	@Transactional(readOnly=true)
	public ProxmoxCluster getByDiscoveryItem(final ProxmoxDiscoveryItem di) throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getSingleByAttribute(ProxmoxCluster.class, Restriction.NAME_ASC_CI , new Object[] {"discoveryItem",  di});
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
	
	/**
	 * Joins through the discoveryItem alias so the match can be made on discoveryItem.host, the
	 * address the item was configured with, rather than on the item itself.
	 */
	public ProxmoxCluster getByDiscoveryHost(final String host) throws ProxmoxDiscoveryServiceException {
		try {
			return gr.getSingleByAttribute(ProxmoxCluster.class,  
					Restriction.withAlias(new String[] {"discoveryItem"}), 
					new Object[] {
							"discoveryItem.host", host
					});
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
	
	/**
	 * The cluster record is keyed by the discovery host, so a rediscovery of the same address
	 * updates the same row.
	 */
	public ProxmoxCluster discover(final ClusterDiscoveryRequest request) throws ProxmoxDiscoveryServiceException {
		try {
			final Cluster proxmoxCluster = request.getCluster().getCluster();
			final ProxmoxDiscoveryItem di = request.getDi();
			final String name = proxmoxCluster.getName();
			alerter.l7info(Options.prefixedBy(di), "proxmox.services.cluster.start", name, proxmoxCluster.toString());
			final String uuid = proxmoxCluster.getId();
			// Uuid and added timestamp are set only when no cluster exists for this host, so later
			// runs keep the first uuid and added time even if the live cluster id changes.
			ProxmoxCluster cluster = getByDiscoveryHost(di.getHost());
			if(cluster == null) {
				cluster = new ProxmoxCluster()
				.setUuid(uuid)
				.setAdded(request.getTimestamp());
			}
			// Discovery item, version, name, updated time and a NORMAL condition are overwritten
			// on every run, both for new and existing records.
			cluster.setDiscoveryItem(di)
			.setVersion(request.getVersion())
			.setName(name)
			.setUpdated(request.getTimestamp())
			.setCondition(Hierarchical.CONDITION.NORMAL)
			;
			gr.save(cluster);
			alerter.l7info(Options.prefixedBy(di), "proxmox.services.cluster.end", name);
			return cluster;
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
	
	/**
	 * The cluster must not be null; the count itself comes from the host service.
	 */
	public int countDescendants(@NN ProxmoxCluster cluster) throws ProxmoxDiscoveryServiceException {
		try {
			return hostService.countDescendantsByCluster(cluster);
		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}
}
