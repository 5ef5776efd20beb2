/*
 * Keeps one VirtualCenter record per discovery item, filled from the AboutInfo of a live
 * ServiceInstance, and finds it again by item or by the instance uuid that vCenter reported. store
 * relies on getWithDiscoveryItem to find the existing record when it updates, and counting what
 * lies below a vCenter is handed to DatacenterService. store runs in a writing transaction that
 * rolls back on any Throwable. The lookups run read-only, so they can be called inside or outside
 * discovery.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualCenterServiceException;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.mo.ServiceInstance;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Persists the vCenter Server behind a discovery item and answers queries about it. Every method
 * wraps any Throwable from its body in VirtualCenterServiceException.
 */
@Service
public class VirtualCenterService {

	/**
	 * Receives the found message that store logs, prefixed by the discovery item.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	@Autowired
	private GenericResolver gr;

	@Autowired
	private DatacenterService datacenterService;

	/**
	 * Stores what the connected vCenter reports about itself under the item. An item being
	 * updated keeps its vCenter record, found by the item; a new item gets a new record.
	 */
	@Transactional(readOnly = false, rollbackFor = Throwable.class)
	public VirtualCenter store(ServiceInstance si, VmwareDiscoveryItem di, boolean isUpdate) throws VirtualCenterServiceException {
		try {
			AboutInfo aboutInfo = si.getAboutInfo();
			// When isUpdate is false the lookup is skipped, so storing a new item always builds a
			// new record, even if one is already saved for that item.
			VirtualCenter virtualCenter = isUpdate ? getWithDiscoveryItem(di) : null;
			// One timestamp serves both fields, so a freshly created record has added equal to
			// updated.
			DateTime now = DatetimeUtils.getCurrentDatetime();
			if (virtualCenter == null) {
				// added is set only here, so an updated record keeps the time it was first stored.
				virtualCenter = new VirtualCenter().setAdded(now);
			}

			// The name comes from the discovery item, not from vCenter; the uuid and versions are
			// overwritten from AboutInfo on every store, so a vCenter upgrade shows up at the next
			// discovery.
			virtualCenter.setName(di.getName())
					.setInstanceUuid(aboutInfo.getInstanceUuid())
					.setVersion(aboutInfo.getVersion())
					.setApiVersion(aboutInfo.getApiVersion())
					.setDiscoveryItem(di)
					.setUpdated(now);

			// Logged before the save, so the message appears even when the save then fails and the
			// transaction rolls back.
			alerter.l7info(Options.prefixedBy(di), "vmware.services.discovery.found.vc", virtualCenter.getName(),
					virtualCenter.getInstanceUuid(), virtualCenter.getVersion(), virtualCenter.getApiVersion());

			// Returns what gr.save hands back, so callers should keep using that rather than the
			// object built above.
			return gr.save(virtualCenter);
		} catch (Throwable t) {
			// The wrapper still leaves the method as a Throwable, which rollbackFor covers, so
			// nothing from this call is committed.
			throw new VirtualCenterServiceException(t);
		}
	}

	/**
	 * The vCenter of the item, or null when the item is a standalone ESXi host or was not
	 * discovered yet.
	 */
	@Transactional(readOnly = true)
	public VirtualCenter getWithDiscoveryItem(VmwareDiscoveryItem di) throws VirtualCenterServiceException {
		try {
			// An item that was never saved has no id, so no record can refer to it; returning
			// early also keeps a transient entity out of the query.
			if (di == null || di.getId() == null) {
				return null;
			}
			// Expects at most one record per item, the one store keeps up to date.
			return gr.getSingleByAttribute(VirtualCenter.class, null, VirtualCenter.FIELD_DISCOVERYITEM, di);
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		}
	}

	/**
	 * Finds the record by the uuid that store copied from AboutInfo. The attribute is named by a
	 * literal here, unlike the constant used for the item lookup, so renaming the field breaks
	 * this query only when it runs.
	 */
	@Transactional(readOnly = true)
	public VirtualCenter getByInstanceUuid(String instanceUuid) throws VirtualCenterServiceException {
		try {
			return gr.getSingleByAttribute(VirtualCenter.class, null, "instanceUuid", instanceUuid);
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		}
	}

	/**
	 * Everything under the vCenter: its datacenters and what they hold. The vCenter itself is not
	 * counted.
	 */
	@Transactional(readOnly = true)
	public int countDescendants(@NN VirtualCenter virtualCenter) throws VirtualCenterServiceException {
		try {
			// Any DatacenterServiceException thrown here is wrapped once more, so callers see only
			// VirtualCenterServiceException.
			return datacenterService.countDescendantsByVirtualCenter(virtualCenter);
		} catch (Throwable t) {
			throw new VirtualCenterServiceException(t);
		}
	}
}
