/*
 * Records a cluster's I/O filter, as reported by vSphere in ClusterIoFilterInfo, as an IoFilter
 * row linked to that cluster. store maps the info's name, id, vendor, release date, version and
 * operation type onto the entity and saves it, reusing the cluster's existing row only during an
 * update discovery. getByClusterId and remove both treat a cluster as holding at most one filter.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.shared.vmware.util.VimDynamicProperties;
import com.company.product.hypervisors.vmware.discovery.core.context.DiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.context.UpdateDiscoveryContext;
import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.IoFilter;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.IOFilterServiceException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.vmware.vim25.ClusterIoFilterInfo;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "IOFilterService")
public class IOFilterService {
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	@Autowired
	private GenericResolver gr;


	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public IoFilter store(DiscoveryContext context, ClusterIoFilterInfo clusterIoFilterInfo, Cluster cluster) throws IOFilterServiceException {
		try {
			String opType = clusterIoFilterInfo.getOpType();

			// Only an UpdateDiscoveryContext looks up the cluster's existing filter; any other
			// context, or null, always creates a new IoFilter.
			IoFilter ioFilter = (context != null && context instanceof UpdateDiscoveryContext) ? ObjectUtils.firstNonNull(getByClusterId(cluster), new IoFilter()) : new IoFilter();

			// vibUrl is read as a dynamic property by name instead of through a typed getter; the
			// version is the id's suffix, so an id of "x_2.1" stores "2.1".
			ioFilter.setName(clusterIoFilterInfo.getName())
					.setIoFilterId(clusterIoFilterInfo.getId())
					.setCluster(cluster)
					.setVibUrl(VimDynamicProperties.getString(clusterIoFilterInfo, "vibUrl"))
					.setVersion(getExtractFullVersion(clusterIoFilterInfo.getId()))
					.setVendor(clusterIoFilterInfo.getVendor())
					.setReleaseDate(clusterIoFilterInfo.getReleaseDate());

			// New rows get an added time from the clock; existing rows get updated, taken from the
			// context timestamp when a context is present.
			if (ioFilter.getId() == null) {
				ioFilter
						.setAdded(DatetimeUtils.getCurrentDatetime());
			} else {
				ioFilter.setUpdated(context != null ? context.getTimestamp() : DatetimeUtils.getCurrentDatetime());
			}


			// Matching is exact and case-sensitive: only "install" and "upgrade" are recognised,
			// and anything else, null included, is stored as UNINSTALL; every branch sets
			// condition NORMAL.
			if ("install".equals(opType)) {
				ioFilter
						.setOperationType(IoFilter.OPERATION_TYPE.INSTALL)
						.setCondition(Hierarchical.CONDITION.NORMAL);
			} else if ("upgrade".equals(opType)) {
				ioFilter
						.setOperationType(IoFilter.OPERATION_TYPE.UPGRADE)
						.setCondition(Hierarchical.CONDITION.NORMAL);
			} else {
				ioFilter
						.setOperationType(IoFilter.OPERATION_TYPE.UNINSTALL)
						.setCondition(Hierarchical.CONDITION.NORMAL);
			}

			alerter.l7info("vmware.services.discovery.found.iofilter", ioFilter.getName(), cluster.getMorId());

			return gr.save(ioFilter);
		} catch (Throwable t) {
			// The failure is logged by message through the discovery alerter before being wrapped
			// and rethrown.
			alerter.error(t.getMessage());
			throw new IOFilterServiceException(t);
		}
	}

	@Transactional(readOnly = true)
	public IoFilter getByClusterId(Cluster cluster) {
		// Expects at most one filter per cluster.
		return gr.getSingleByAttribute(IoFilter.class, null, "cluster", cluster);
	}

	public void remove(Cluster cluster) throws IOFilterServiceException {
		try {
			IoFilter ioFilter = getByClusterId(cluster);
			// A cluster with no stored filter makes remove a no-op.
			if (ioFilter != null) {
				gr.remove(ioFilter);
			}
		} catch (Throwable t) {
			throw new IOFilterServiceException(t);
		}
	}

	// Returns the part after the last underscore, or the id unchanged if there is none
	public String getExtractFullVersion(String id) {
		if (id == null || !id.contains("_")) {
			return id;
		}
		int lastUnderscore = id.lastIndexOf("_");
		// A trailing underscore, as in "abc_", returns the id whole instead of an empty string;
		// "a_b_1.0" yields "1.0" because only the last underscore counts.
		if (lastUnderscore == -1 || lastUnderscore == id.length() - 1) {
			return id;
		} else {
			return id.substring(lastUnderscore + 1);
		}
	}
}
