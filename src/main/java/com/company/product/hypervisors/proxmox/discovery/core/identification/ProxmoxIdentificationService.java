/*
 * Matches discovered Proxmox hosts and virtual machines against entities already stored, through
 * GenericResolver queries. The uuid-based findLocalVm limits the search to the discovery item's
 * hosts and then prefers a clustered VM or one on the current host. The identity-based findLocalVm
 * and findLocalHost run an OR query over the known attributes and skip candidates from other
 * discovery items. They score each remaining candidate and return a full match at once; otherwise
 * they return the only candidate, or the best one, that reaches a minimum score. getDi and getHost
 * reattach entities inside a resolver read to follow their associations, and each lookup logs its
 * progress through the discovery alerter.
 */
package com.company.product.hypervisors.proxmox.discovery.core.identification;

import static com.company.product.services.util.logging.Options.prefixedBy;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.exception.ProxmoxDiscoveryServiceException;
import com.company.product.hypervisors.proxmox.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.IdentityPointsCalculationResponse;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VmIdentityInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class ProxmoxIdentificationService {

	/**
	 * Supplies the hosts of a discovery item, which bound the uuid-based VM search.
	 */
	@Autowired
	private HostService hostService;
	
	/**
	 * Runs the attribute queries and the read closures that reattach entities.
	 */
	@Autowired
	private GenericResolver gr;
	
	/**
	 * Discovery alerter; every log call passes a message key plus arguments at l7info level.
	 */
	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;
	
	
	/**
	 * Find a VM with specified host id and vm id
	 * @param vmUuid
	 * @param di
	 * @param currentHost
	 * @param clustered
	 * @return
	 * @throws ProxmoxDiscoveryServiceException
	 */
	public VirtualMachine findLocalVm(String vmUuid, ProxmoxDiscoveryItem di, ProxmoxHost currentHost,  boolean clustered)
			throws ProxmoxDiscoveryServiceException {

		// Any Throwable, including NPEs from null associations, is rethrown wrapped in
		// ProxmoxDiscoveryServiceException.
		try {
			alerter.l7info(prefixedBy(di), "proxmox.services.identity.vm.check.start", vmUuid, clustered);

			List<ProxmoxHost> proxmoxHosts = this.hostService.getByDiscoveryItem(di);
			
			// Host list and uuid are given together as attribute pairs; unlike the identity
			// lookups, no disjunction restriction is passed.
			List<VirtualMachine> vmList = gr.getMultipleByAttribute(VirtualMachine.class, null,
					new Object[] { "host", proxmoxHosts, "uuid", vmUuid });

			alerter.l7info(prefixedBy(di), "proxmox.services.identity.vm.check.candidates", vmUuid, vmList.size());

			VirtualMachine foundVm = null;

			if (!vmList.isEmpty()) {
				// In clustered mode the first VM flagged clustered wins, whatever host it sits on.
				if (clustered) {
					// look for the hosts that have the VM attached to them that has clustered flag
					for (VirtualMachine vm : vmList) {
						if (vm.getClustered()) {
							foundVm = vm;
							break;
						}
					}
				}

				// This also runs when clustered mode found nothing: only a non-clustered VM whose
				// host id equals currentHost's id matches, and each check opens a read through
				// getHost.
				if (foundVm == null) {
					// no clustered VMs found look through the list of hosts for the current host
					for (VirtualMachine vm : vmList) {
						if (!vm.getClustered() && getHost(vm).getId().equals(currentHost.getId())) {
							foundVm = vm;
							break;
						}
					}
				}

				alerter.l7info(prefixedBy(di), "proxmox.services.identity.vm.check.found", vmUuid, foundVm == null ? null : foundVm.getId());

			} else {
				alerter.l7info(prefixedBy(di), "proxmox.services.identity.vm.check.not.found", vmUuid);
			}

			// Null when the query was empty or neither pass matched.
			return foundVm;

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Find an extant VM with the same name or UUID
	 * @param identity
	 * @param di
	 * @return
	 * @throws ProxmoxDiscoveryServiceException
	 */
	public VirtualMachine findLocalVm(VmIdentityInfo identity, ProxmoxDiscoveryItem di)
			throws ProxmoxDiscoveryServiceException {

		try {
			alerter.l7info(prefixedBy(di), "proxmox.services.identity.vm.check.start", identity.getName());

			// Alternating name/value pairs for the resolver; a null name or uuid is left out of
			// the OR query.
			List<Object> attributes = new ArrayList<>(12);

			if (identity.getName() != null) {
				attributes.add("name");
				attributes.add(identity.getName());
			}

			if (identity.getUuid() != null) {
				attributes.add("uuid");
				attributes.add(identity.getUuid());
			}

			// now make the query to the database
			List<VirtualMachine> candidates = gr.getMultipleByAttribute(VirtualMachine.class,
					Restriction.useDisjunction(), attributes.toArray());

			alerter.l7info(prefixedBy(di), "proxmox.services.identity.vm.check.candidates", identity.getName(),
					candidates.size());

			List<Pair<VirtualMachine, Integer>> candidateList = new ArrayList<>(1);

			for (VirtualMachine vm : candidates) {
				// A VM from another discovery item is skipped even if every attribute matches.
				if (!di.sharesSameDiscoveryItem(vm)) {
					// not our cloud
					continue;
				}

				int identicalAttributeCount = 0;

				if (ObjectUtils.safeEquals(identity.getName(), vm.getName())) {
					identicalAttributeCount++;
				}

				if (ObjectUtils.safeEquals(identity.getUuid(), vm.getUuid())) {
					identicalAttributeCount++;
				}

				// Two VMs that both have no MACs count as a MAC match.
				if (identity.getMacAddresses().isEmpty() && vm.getVirtualNics().isEmpty()) {
					identicalAttributeCount++;
				} else {
					List<String> vmMacs = new ArrayList<>(vm.getVirtualNics().size());

					for (VirtualNic vn : vm.getVirtualNics()) {
						vmMacs.add(vn.getMac());
					}

					// The MAC point needs the intersection to be as large as both lists: identity
					// {a,b} against VM {b,a} scores, while {a,b} against {a,c} gives an
					// intersection of 1 and does not.
					Collection<String> sameMacs = CollectionUtils.intersection(identity.getMacAddresses(), vmMacs);

					if (sameMacs.size() == vmMacs.size() && sameMacs.size() == identity.getMacAddresses().size()) {
						identicalAttributeCount++;
					}
				}

				// Returning here means later candidates are never scored, so the first full match
				// in query order wins.
				if (identicalAttributeCount == ProxmoxConstants.VM_IDENTITY_TOTAL_ATTRS) {
					alerter.l7info(prefixedBy(di), "proxmox.services.identity.vm.check.found1", identity.getName());
					return vm;
				}

				// Candidates below this minimum are dropped without any log entry.
				int targetLimit = ProxmoxConstants.VM_IDENTITY_MIN_ATTRS;

				// 3+ criteria but not all
				if (identicalAttributeCount >= targetLimit) {

					alerter.l7info(prefixedBy(di), "proxmox.services.identity.vm.check.found.candidate",
							identity.getName(), identicalAttributeCount, targetLimit);

					candidateList.add(new ImmutablePair<VirtualMachine, Integer>(vm, identicalAttributeCount));
				}
			}

			if (candidateList.isEmpty()) {
				alerter.l7info(prefixedBy(di), "proxmox.services.identity.vm.check.found2", identity.getName());
				return null;
			}

			// A lone candidate is returned whatever its score above the minimum.
			if (candidateList.size() == 1) {
				alerter.l7info(prefixedBy(di), "proxmox.services.identity.vm.check.found3", identity.getName(),
						candidateList.get(0).getTwo());
				return candidateList.get(0).getOne();
			}

			// use the one with the largest number of identical attributes to found match
			int maxEqualAttrs = -1;
			Pair<VirtualMachine, Integer> foundPair = null;
			for (Pair<VirtualMachine, Integer> pair : candidateList) {
				// Strict comparison keeps the earliest candidate on ties, e.g. scores [2,3,3] pick
				// the first 3; every score is at least the minimum, so -1 is always replaced and
				// foundPair is set.
				if (pair.getTwo() > maxEqualAttrs) {
					maxEqualAttrs = pair.getTwo();
					foundPair = pair;
				}
			}

			alerter.l7info(prefixedBy(di), "proxmox.services.identity.vm.check.found4", identity.getName(),
					candidateList.size(), foundPair == null ? 0 : foundPair.getTwo());

			return foundPair == null ? null : foundPair.getOne();

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Find an extant host with either the same name or uuid
	 * @param request
	 * @return
	 * @throws ProxmoxDiscoveryServiceException
	 */
	public ProxmoxHost findLocalHost(FindLocalHostRequest request) throws ProxmoxDiscoveryServiceException {

		try {
			HostIdentityInfo identity = request.getIdentity();
			ProxmoxDiscoveryItem di = request.getDi();
			alerter.l7info(prefixedBy(di), "proxmox.services.identity.check.start", identity.getName(),
					identity.toString());

			// Only non-null, non-empty uuid, version and hostname are queried; the name is logged
			// but never used as a search attribute.
			List<Object> attributes = new ArrayList<>(6);

			if (identity.getUuid() != null && !identity.getUuid().isEmpty()) {
				attributes.add("uuid");
				attributes.add(identity.getUuid());
			}

			if (identity.getVersion() != null && !identity.getVersion().isEmpty()) {
				attributes.add("version");
				attributes.add(identity.getVersion());
			}

			if (identity.getHostname() != null && !identity.getHostname().isEmpty()) {
				attributes.add("hostname");
				attributes.add(identity.getHostname());
			}

			// now make the query to the database
			List<ProxmoxHost> candidates = gr.getMultipleByAttribute(ProxmoxHost.class, Restriction.useDisjunction(),
					attributes.toArray());

			alerter.l7info(prefixedBy(di), "proxmox.services.identity.check.candidates", identity.getName(),
					candidates.size());
						
			Pair<ProxmoxHost, Integer> foundPair = null;
			List<Pair<ProxmoxHost, Integer>> candidateList = new ArrayList<>(1);
			
			for (ProxmoxHost proxmoxHost : candidates) {
				// The discovery-item filter applies only when a di is given and alien items are
				// not allowed; each check opens its own read through getDi.
				if (di != null && !request.getAllowAlienDi()) {
					ProxmoxDiscoveryItem alienDi = getDi(proxmoxHost);
					if (!di.sharesSameDiscoveryItem(alienDi)) {
						// not our cloud since it is part of a different di
						continue;
					}
				}

				// Scoring is delegated to the identity; its values are logged with every outcome
				// for diagnosis.
				IdentityPointsCalculationResponse ipcr = identity.getIdentityPoints(proxmoxHost);
				int points = ipcr.getPoints();
				int max = ProxmoxConstants.PROXMOX_HOST_IDENTITY_MAX_ATTRS, min = ProxmoxConstants.PROXMOX_HOST_IDENTITY_MIN_ATTRS;
				// A score equal to max returns at once; a score of at least min becomes a
				// candidate, and anything lower is only logged.
				if (points ==  max) {
					alerter.l7info(prefixedBy(di), "proxmox.services.identity.check.found1", identity.getName(),
							proxmoxHost.getName(), points, min, max, ipcr.getValues());
					return proxmoxHost;
				} else if (points >= min) {
					alerter.l7info(prefixedBy(di), "proxmox.services.identity.check.found.candidate",
							identity.getName(), proxmoxHost.getName(), points, min, max, ipcr.getValues());
					candidateList.add(new ImmutablePair<ProxmoxHost, Integer>(proxmoxHost, points));
				} else {
					alerter.l7info(prefixedBy(di), "proxmox.services.identity.check.ignoring.candidate",
							identity.getName(), proxmoxHost.getName(), points, min, max, ipcr.getValues());
				}
			
			}
			
			// With no candidates foundPair stays null, so the method returns null at the end.
			if (candidateList.isEmpty()) {
				alerter.l7info(prefixedBy(di), "proxmox.services.identity.check.found2", identity.getName());
			} else if (candidateList.size() == 1) {
				alerter.l7info(prefixedBy(di), "proxmox.services.identity.check.found3", identity.getName(),
						candidateList.get(0).getTwo());
				return candidateList.get(0).getOne();
			} else {
				// more than one candidate but we will select the one with the most identicals as the point giver
				int maxEqualAttrs = -1;
				
				// Ties keep the earliest candidate, as in the VM lookup.
				for (Pair<ProxmoxHost, Integer> pair : candidateList) {
					if (pair.getTwo() > maxEqualAttrs) {
						maxEqualAttrs = pair.getTwo();
						foundPair = pair;
					}
				}
				alerter.l7info(prefixedBy(di), "proxmox.services.identity.check.found4", identity.getName(),
						candidateList.size(), foundPair == null ? 0 : foundPair.getTwo());
			}

			return foundPair == null ? null : foundPair.getOne();

		} catch (Throwable t) {
			throw new ProxmoxDiscoveryServiceException(t);
		}
	}

	/**
	 * Get the discovery item that this host belongs to
	 * @param host
	 * @return
	 * @throws ProxmoxDiscoveryServiceException
	 */
	public ProxmoxDiscoveryItem getDi(final ProxmoxHost host)
			throws ProxmoxDiscoveryServiceException {

		try {
			// The host is reattached before its discovery item is read, and the item is reattached
			// as well, all inside one resolver read.
			return gr.readAndReturn(new ExecuteAndReturnClosure() {

				public <T> T execute() throws Exception {
					ProxmoxHost localHost = gr.reattach(host);
					return (T) gr.reattach(localHost.getDiscoveryItem());
 				}
			});
		} catch (Exception e) {
			throw new ProxmoxDiscoveryServiceException(e);
		}
	}

	/**
	 * Same reattach pattern for a VM's host, but failures propagate unwrapped; findLocalVm wraps
	 * them itself.
	 */
	public ProxmoxHost getHost(final VirtualMachine vm) throws Exception {
		return gr.readAndReturn(new ExecuteAndReturnClosure() {

			public <T> T execute() throws Exception {
				VirtualMachine innerVm = gr.reattach(vm);
				return (T) gr.reattach(innerVm.getHost());
			}
		});
	}


}
