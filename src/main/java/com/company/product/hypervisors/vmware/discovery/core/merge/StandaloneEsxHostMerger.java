/*
 * Moves a host record in two steps. First, a write block reattaches the stored host and repoints
 * it at the datacenter, cluster, folder and vCenter taken from the context and arguments. Then
 * esxHostService.store refreshes it from the host system data in mergeInfo. The context supplies
 * the datacenter and vCenter, and it collects the result in its host map and found-host set, so
 * the merged host is treated like any other host found in the pass.
 */
package com.company.product.hypervisors.vmware.discovery.core.merge;

import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Folder;
import com.company.product.hypervisors.vmware.discovery.core.model.ResourcePool;
import com.company.product.hypervisors.vmware.discovery.core.parse.EsxMergeInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Moves the record of a host that was added as a standalone ESXi item under the vCenter that now
 * manages it: the same record, with its id and everything that points to it, gets the datacenter,
 * cluster, folder, vCenter and managed object id it has there, and so do its resource pools. The
 * host is then refreshed from the vCenter like any host found in the pass.
 */
@Component
public class StandaloneEsxHostMerger {

	@Autowired
	private GenericResolver gr;

	@Autowired
	private EsxHostService esxHostService;

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	public EsxHost merge(EsxMergeInfo mergeInfo, @N Cluster cluster, @N Folder folder, DiscoveryContext context)
			throws EsxHostServiceException {
		try {
			alerter.l7info(Options.prefixedBy(context.getDi()), "vmware.services.discovery.standalone.merge", mergeInfo);
			// The host and all its pools are changed and saved inside this one gr.write block.
			gr.write(() -> {
				// Entities from mergeInfo and the context are passed through gr.reattach before
				// they are linked; the host returned by reattach is the one that is changed.
				EsxHost host = gr.reattach(mergeInfo.getEsxHost());
				// The datacenter is reattached with no null check, so the context must carry one,
				// while cluster, folder and vCenter may each be null.
				host.setDatacenter(gr.reattach(context.getDatacenter()))
						.setCluster(cluster == null ? null : gr.reattach(cluster))
						.setFolder(folder == null ? null : gr.reattach(folder))
						.setVirtualCenter(context.getVirtualCenter() == null ? null : gr.reattach(context.getVirtualCenter()))
						.setMorId(mergeInfo.getMorId());
				// Only pools of this host are touched; their datacenter follows the one just set
				// on the host.
				List<ResourcePool> pools = gr.getMultipleByAttribute(ResourcePool.class, null, "esxHost", host);
				for (ResourcePool pool : pools) {
					pool.setDatacenter(host.getDatacenter());
					gr.save(pool);
				}
				gr.save(host);
			});

			// Runs after the write block returns, so store works on the record that now sits under
			// the vCenter.
			EsxHost esxHost = esxHostService.store(context, cluster, folder, mergeInfo.getHostSystem());
			// A null result leaves the context unchanged; otherwise the host is keyed by its new
			// morId and its id is marked as found.
			if (esxHost != null) {
				context.getEsxHosts().put(mergeInfo.getMorId(), esxHost);
				context.getFoundEsxHosts().add(esxHost.getId());
			}
			return esxHost;
		} catch (EsxHostServiceException e) {
			throw e;
		} catch (Throwable t) {
			throw new EsxHostServiceException(t);
		}
	}
}
