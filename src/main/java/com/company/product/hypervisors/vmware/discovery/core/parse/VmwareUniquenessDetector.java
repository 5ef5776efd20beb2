/*
 * isVcOrEsxUnique reads the server's about info and inventory through the vSphere API and then
 * looks up stored records. A vCenter is looked up through VirtualCenterService, and a host through
 * VmwareIdentificationService. The datacenters of the server are collected in every case and
 * returned with the result. The two getDi helpers read the item a stored record belongs to inside
 * a readAndReturn closure. Every lookup failure is rewrapped as the checked exception of the host
 * or vCenter service.
 */
package com.company.product.hypervisors.vmware.discovery.core.parse;

import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.identification.VmwareIdentificationService;
import com.company.product.hypervisors.vmware.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualCenter;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.parse.UniquenessAssessmentResult.RESULT;
import com.company.product.hypervisors.vmware.discovery.core.services.VirtualCenterService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxHostService;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.EsxHostServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VirtualCenterServiceException;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.StringUtils;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Decides whether the vCenter or ESXi host behind an item is already recorded, under this item
 * or under another one. A vCenter is known by its instance uuid, a host by its identity. Under a
 * vCenter it also finds the hosts that were added before as standalone ESXi items, so that their
 * records are merged into the vCenter instead of being stored twice.
 */
@Component
public class VmwareUniquenessDetector {

	@Autowired
	private VmwareIdentificationService identificationService;

	@Autowired
	private VirtualCenterService virtualCenterService;

	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	public UniquenessAssessmentResult isVcOrEsxUnique(ServiceInstance si, VmwareDiscoveryItem di)
			throws RemoteException, EsxHostServiceException, VirtualCenterServiceException {
		AboutInfo aboutInfo = si.getAboutInfo();
		// The server is handled as a vCenter when its lowercased full name matches
		// VmwareConstants.VC_FINGERPRINTS through StringUtils.contains. Otherwise it is handled as
		// a single ESXi host.
		boolean inVcMode = StringUtils.contains(aboutInfo.getFullName().toLowerCase(), VmwareConstants.VC_FINGERPRINTS);

		List<Datacenter> datacenters = new ArrayList<>();
		// Datacenters are gathered before any lookup and in both modes. search never returns null,
		// so an empty inventory gives an empty list.
		for (ManagedEntity me : search(si, "Datacenter")) {
			datacenters.add((Datacenter) me);
		}

		RESULT result = RESULT.NOTHING_FOUND;
		VmwareDiscoveryItem existingDi = null;
		Map<String, EsxMergeInfo> standaloneEsxToMergeMap = new HashMap<>();

		if (inVcMode) {
			VirtualCenter candidate = virtualCenterService.getByInstanceUuid(aboutInfo.getInstanceUuid());
			if (candidate != null) {
				VmwareDiscoveryItem alienDi = getDi(candidate);
				// A vCenter record with no item, or under this same item, counts as a match rather
				// than a duplicate.
				if (alienDi == null || alienDi.getId().equals(di.getId())) {
					result = RESULT.MATCH_FOUND;
				} else {
					result = RESULT.DUPLICATE_FOUND;
					existingDi = alienDi;
					alerter.l7warn(Options.prefixedBy(di), "vmware.services.uniqueness.not.unique.vc", aboutInfo.getInstanceUuid(),
							alienDi.getName());
				}
			}
			// Standalone hosts are sought only when the vCenter is not a duplicate. A
			// DUPLICATE_FOUND result therefore always carries an empty merge map.
			if (result != RESULT.DUPLICATE_FOUND) {
				for (ManagedEntity me : search(si, "HostSystem")) {
					findStandaloneToMerge(di, (HostSystem) me, standaloneEsxToMergeMap);
				}
			}
		} else {
			// In ESXi mode only the first HostSystem is checked. With none, the result stays
			// NOTHING_FOUND.
			ManagedEntity[] hosts = search(si, "HostSystem");
			if (hosts.length > 0) {
				EsxIdentityInfo identity = EsxHostService.gatherIdentityInfo((HostSystem) hosts[0]);
				// This lookup passes useUniversalOnly false, while findStandaloneToMerge passes
				// true. Both pass allowAlienDi true, so a host stored under another item can be
				// returned and compared below.
				FindLocalHostRequest request = new FindLocalHostRequest()
						.setDi(di)
						.setIdentity(identity)
						.setUseUniversalOnly(false)
						.setAllowAlienDi(true);
				EsxHost candidate = findLocalHost(request);
				if (candidate != null) {
					VmwareDiscoveryItem alienDi = getDi(candidate);
					if (alienDi.getId().equals(di.getId())) {
						result = RESULT.MATCH_FOUND;
					} else {
						result = RESULT.DUPLICATE_FOUND;
						existingDi = alienDi;
						alerter.l7warn(Options.prefixedBy(di), "vmware.services.uniqueness.not.unique.host", identity.getName(),
								alienDi.getName(), String.valueOf(identity), String.valueOf(candidate.getIdentityInfo()));
					}
				}
			}
		}

		// Logged for every server, whichever branch ran.
		alerter.l7info(Options.prefixedBy(di), "vmware.services.discovery.uniqueness.result", result);
		return new UniquenessAssessmentResult(result, existingDi, datacenters, standaloneEsxToMergeMap);
	}

	/**
	 * A host of this vCenter that is stored under another item, which has no vCenter of its own,
	 * is to be merged.
	 */
	private void findStandaloneToMerge(VmwareDiscoveryItem di, HostSystem hostSystem, Map<String, EsxMergeInfo> toMerge)
			throws EsxHostServiceException, VirtualCenterServiceException {
		EsxIdentityInfo identity = EsxHostService.gatherIdentityInfo(hostSystem);
		FindLocalHostRequest request = new FindLocalHostRequest()
				.setDi(di)
				.setIdentity(identity)
				.setUseUniversalOnly(true)
				.setAllowAlienDi(true);
		EsxHost candidate = findLocalHost(request);
		if (candidate == null) {
			return;
		}
		VmwareDiscoveryItem alienDi = getDi(candidate);
		// For example, while discovering item A, a host stored under item B that has no vCenter is
		// added to the map. The same host stored under item C, which has a vCenter record, is left
		// alone.
		if (alienDi == null || alienDi.getId().equals(di.getId()) || virtualCenterService.getWithDiscoveryItem(alienDi) != null) {
			return;
		}
		alerter.l7info(Options.prefixedBy(di), "vmware.services.uniqueness.standalone.merge", identity.getName(), alienDi.getName());
		// Keyed by managed object id, so a HostSystem seen twice replaces its entry instead of
		// adding a second one.
		toMerge.put(hostSystem.getMOR().getVal(), new EsxMergeInfo(candidate, hostSystem));
	}

	/**
	 * Any failure of the identification service, checked or unchecked, comes out as
	 * EsxHostServiceException.
	 */
	private EsxHost findLocalHost(FindLocalHostRequest request) throws EsxHostServiceException {
		try {
			return identificationService.findLocalHost(request);
		} catch (Exception e) {
			throw new EsxHostServiceException(e);
		}
	}

	/**
	 * A null answer from searchManagedEntities is replaced by an empty array, so callers can loop
	 * and read length without a check.
	 */
	private static ManagedEntity[] search(ServiceInstance si, String type) throws RemoteException {
		ManagedEntity[] entities = new InventoryNavigator(si.getRootFolder()).searchManagedEntities(type);
		return entities == null ? new ManagedEntity[0] : entities;
	}

	/**
	 * Reattaches the host and then whatever item it holds. The vCenter variant below instead
	 * returns null for a vCenter without an item, and isVcOrEsxUnique treats that as a match.
	 */
	private VmwareDiscoveryItem getDi(final EsxHost host) throws EsxHostServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) gr.reattach(gr.reattach(host).getDiscoveryItem());
				}
			});
		} catch (Exception e) {
			throw new EsxHostServiceException(e);
		}
	}

	private VmwareDiscoveryItem getDi(final VirtualCenter virtualCenter) throws VirtualCenterServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					VmwareDiscoveryItem di = gr.reattach(virtualCenter).getDiscoveryItem();
					return di == null ? null : (T) gr.reattach(di);
				}
			});
		} catch (Exception e) {
			throw new VirtualCenterServiceException(e);
		}
	}
}
