/*
 * Decides which stored VM or host record a freshly discovered one corresponds to. Each public
 * method runs its private counterpart inside gr.readAndReturn. The private method builds an OR
 * query from the non-empty identity attributes, then drops records that are out of scope. It
 * scores the rest and returns a record that scores the total at once. Otherwise it passes the
 * records at or above the minimum to best. The alerter logs each stage under the discovery item
 * prefix so that a wrong match can be traced in the log.
 */
package com.company.product.hypervisors.vmware.discovery.core.identification;

import static com.company.product.services.util.logging.Options.prefixedBy;

import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.discovery.core.identification.call.FindLocalHostRequest;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachineIdentityInfo;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualNic;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.discovery.core.services.esx.EsxIdentityInfo;
import com.company.product.hypervisors.vmware.discovery.core.services.exception.VmwareDiscoveryServiceException;
import com.company.product.hypervisors.vmware.discovery.core.services.vm.VmIdentityInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.util.logging.Alerter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Matches discovered VMs and hosts against the stored ones. Each attribute that is the same on
 * both sides scores; a record that matches on everything is taken at once, otherwise the record
 * with the highest score at or above the minimum of VmwareConstants wins (the first among equal
 * scores). Every lookup wraps any Throwable in VmwareDiscoveryServiceException.
 */
@Service
public class VmwareIdentificationService {

	/**
	 * Used both for the read wrapper and for the attribute queries.
	 */
	@Autowired
	private GenericResolver gr;

	@Autowired
	@Qualifier("AlerterDiscovery")
	private Alerter alerter;

	/**
	 * The stored VM of this discovery item that the identity describes, or null. A VM carrying
	 * the same product uuid in its extra config is that VM whatever else differs.
	 */
	public VirtualMachine findLocalVm(VmIdentityInfo identity, VmwareDiscoveryItem di) throws VmwareDiscoveryServiceException {
		// Catching Throwable also covers Errors and the checked Exception that execute may throw,
		// so callers see only VmwareDiscoveryServiceException.
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					// Unchecked cast; the VirtualMachine return type of the caller fixes T.
					return (T) doFindLocalVm(identity, di);
				}
			});
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}

	private VirtualMachine doFindLocalVm(VmIdentityInfo identity, VmwareDiscoveryItem di) {
		alerter.l7info(prefixedBy(di), "vmware.services.identity.vm.check.start", identity.getName());

		// Attributes are flattened name/value pairs, for example "uuid", hwUuid, "name", name, so
		// the capacity of 8 fits all four pairs.
		List<Object> attributes = new ArrayList<>(8);
		addAttribute(attributes, "uuid", identity.getHwUuid());
		addAttribute(attributes, "instanceUuid", identity.getInstanceUuid());
		addAttribute(attributes, "morId", identity.getMorId());
		addAttribute(attributes, "name", identity.getName());
		// With no usable attribute no query is run and no VM is matched.
		if (attributes.isEmpty()) {
			return null;
		}

		// A disjunction returns any VM that matches even one pair, so a VM that shares only the
		// name comes back and must be filtered by the score below.
		List<VirtualMachine> candidates = gr.getMultipleByAttribute(VirtualMachine.class, Restriction.useDisjunction(),
				attributes.toArray());
		alerter.l7info(prefixedBy(di), "vmware.services.identity.vm.check.candidates", identity.getName(), candidates.size());

		List<Pair<VirtualMachine, Integer>> candidateList = new ArrayList<>(1);
		for (VirtualMachine vm : candidates) {
			// The query spans every discovery item, so VMs of other items are dropped here.
			if (!vm.isSameDiscoveryItem(di)) {
				continue;
			}

			VirtualMachineIdentityInfo stored = vm.getIdentityInfo();
			// Checked before any scoring, so a matching custom uuid wins even when every other
			// attribute differs. It needs stored identity info and a non-null discovered value.
			if (stored != null && identity.getCustomUuid() != null && identity.getCustomUuid().equals(stored.getCustomUuid())) {
				alerter.l7info(prefixedBy(di), "vmware.services.identity.vm.check.found1", identity.getName());
				return vm;
			}

			// Six base points are possible: name, morId, hardware uuid, instance uuid, guest id
			// and the MAC set. For example, a VM that matches name, morId and its MACs scores 3.
			int points = 0;
			points += same(identity.getName(), vm.getName());
			points += same(identity.getMorId(), vm.getMorId());
			points += same(identity.getHwUuid(), vm.getUuid());
			points += same(identity.getInstanceUuid(), vm.getInstanceUuid());
			points += same(identity.getGuestId(), vm.getGuestId());
			points += sameMacs(identity.getMacAddresses(), vm);

			// A VM whose stored identity info is null can score at most the six base points and is
			// held to this minimum instead.
			int minimum = VmwareConstants.VM_IDENTITY_MIN_ATTRS_NO_EXTENDED;
			if (stored != null) {
				points += same(identity.getLocationId(), stored.getLocationId());
				points += same(identity.getVmPathName(), stored.getVmPathName());
				points += same(identity.getVersion(), stored.getVersion());
				minimum = VmwareConstants.VM_IDENTITY_MIN_ATTRS;
			}

			// Compared against the total whether or not identity info was stored; any lower score
			// goes through the minimum check.
			if (points == VmwareConstants.VM_IDENTITY_TOTAL_ATTRS) {
				alerter.l7info(prefixedBy(di), "vmware.services.identity.vm.check.found1", identity.getName());
				return vm;
			}
			if (points >= minimum) {
				alerter.l7info(prefixedBy(di), "vmware.services.identity.vm.check.found.candidate", identity.getName(), points, minimum);
				candidateList.add(new ImmutablePair<>(vm, points));
			}
		}

		// Highest score wins; among equal scores the VM returned first by the query is kept.
		Pair<VirtualMachine, Integer> best = best(candidateList);
		alerter.l7info(prefixedBy(di), "vmware.services.identity.vm.check.found", identity.getName(),
				candidateList.size(), best == null ? 0 : best.getTwo());
		return best == null ? null : best.getOne();
	}

	/**
	 * The stored host the identity describes, or null.
	 */
	public EsxHost findLocalHost(FindLocalHostRequest request) throws VmwareDiscoveryServiceException {
		try {
			return gr.readAndReturn(new ExecuteAndReturnClosure() {
				@Override
				public <T> T execute() throws Exception {
					return (T) doFindLocalHost(request);
				}
			});
		} catch (Throwable t) {
			throw new VmwareDiscoveryServiceException(t);
		}
	}

	private EsxHost doFindLocalHost(FindLocalHostRequest request) {
		EsxIdentityInfo identity = request.getIdentity();
		VmwareDiscoveryItem di = request.getDi();
		boolean universalOnly = request.isUseUniversalOnly();
		alerter.l7info(prefixedBy(di), "vmware.services.identity.check.start", identity.getName(), identity.toString());

		List<Object> attributes = new ArrayList<>(6);
		addAttribute(attributes, "uuid", identity.getHwUuid());
		if (!universalOnly) {
			addAttribute(attributes, "morId", identity.getMorId());
			addAttribute(attributes, "hostname", identity.getHostname());
		}
		if (attributes.isEmpty()) {
			return null;
		}

		List<EsxHost> candidates = gr.getMultipleByAttribute(EsxHost.class, Restriction.useDisjunction(), attributes.toArray());
		alerter.l7info(prefixedBy(di), "vmware.services.identity.check.candidates", identity.getName(), candidates.size());

		// Copied into a HashSet for constant-time lookups; a null set by setSkipHosts is treated
		// as empty.
		HashSet<Long> skipHosts = new HashSet<>(request.getSkipHosts() == null ? new HashSet<>() : request.getSkipHosts());
		int max = universalOnly ? VmwareConstants.ESX_IDENTITY_MAX_ATTRS_UNIVERSAL : VmwareConstants.ESX_IDENTITY_MAX_ATTRS;
		List<Pair<EsxHost, Integer>> candidateList = new ArrayList<>(1);
		for (EsxHost esxHost : candidates) {
			if (skipHosts.contains(esxHost.getId())) {
				continue;
			}
			// A null di switches off the item filter, and so does allowAlienDi.
			if (di != null && !request.isAllowAlienDi() && !esxHost.isSameDiscoveryItem(di)) {
				continue;
			}

			// The score is the sum of the values in the matching map, and the map is also logged
			// so the log shows which attributes counted.
			Map<VmwareConstants.ESX_ATTR, Integer> matching = identity.getMatchingAttributes(esxHost, universalOnly);
			int points = matching.values().stream().mapToInt(Integer::intValue).sum();
			int min;
			// Four minimums in all: with or without stored identity info, each with or without
			// useUniversalOnly.
			if (esxHost.hasIdentityInfo()) {
				min = universalOnly ? VmwareConstants.ESX_IDENTITY_MIN_ATTRS_UNIVERSAL : VmwareConstants.ESX_IDENTITY_MIN_ATTRS;
			} else {
				min = universalOnly ? VmwareConstants.ESX_NO_IDENTITY_MIN_ATTRS_UNIVERSAL : VmwareConstants.ESX_NO_IDENTITY_MIN_ATTRS;
			}

			// Only a score exactly equal to max returns at once; a higher score is taken as an
			// ordinary candidate.
			if (points == max) {
				alerter.l7info(prefixedBy(di), "vmware.services.identity.check.found1", identity.getName(), esxHost.getName(),
						points, min, max, matching);
				return esxHost;
			} else if (points >= min) {
				alerter.l7info(prefixedBy(di), "vmware.services.identity.check.found.candidate", identity.getName(),
						esxHost.getName(), points, min, max, matching);
				candidateList.add(new ImmutablePair<>(esxHost, points));
			} else {
				alerter.l7info(prefixedBy(di), "vmware.services.identity.check.ignoring.candidate", identity.getName(),
						esxHost.getName(), points, min, max, matching);
			}
		}

		Pair<EsxHost, Integer> best = best(candidateList);
		alerter.l7info(prefixedBy(di), "vmware.services.identity.check.found", identity.getName(), candidateList.size(),
				best == null ? 0 : best.getTwo());
		return best == null ? null : best.getOne();
	}

	/**
	 * Strict greater-than keeps the first of equal scores: scores 3, 5, 5 return the first 5. An
	 * empty list gives null.
	 */
	private static <T> Pair<T, Integer> best(List<Pair<T, Integer>> candidates) {
		Pair<T, Integer> found = null;
		for (Pair<T, Integer> pair : candidates) {
			if (found == null || pair.getTwo() > found.getTwo()) {
				found = pair;
			}
		}
		return found;
	}

	/**
	 * Name and value are added together, so the list always has an even length.
	 */
	private static void addAttribute(List<Object> attributes, String name, String value) {
		if (value != null && !value.isEmpty()) {
			attributes.add(name);
			attributes.add(value);
		}
	}

	/**
	 * A null discovered value never scores, even when the stored value is also null.
	 */
	private static int same(String discovered, String stored) {
		return discovered != null && Objects.equals(discovered, stored) ? 1 : 0;
	}

	/**
	 * One point when the VM has exactly the discovered MAC addresses; a VM and an identity with no
	 * NICs at all count as the same.
	 */
	private static int sameMacs(List<String> discovered, VirtualMachine vm) {
		List<String> storedMacs = new ArrayList<>();
		if (vm.getVirtualNics() != null) {
			for (VirtualNic nic : vm.getVirtualNics()) {
				storedMacs.add(nic.getMac());
			}
		}
		// Set equality ignores order, and the size check rejects lists with a different count: [a,
		// b] against [a, a, b] scores 0, while [a, b] against [b, a] scores 1.
		return new HashSet<>(discovered).equals(new HashSet<>(storedMacs)) && discovered.size() == storedMacs.size() ? 1 : 0;
	}
}
