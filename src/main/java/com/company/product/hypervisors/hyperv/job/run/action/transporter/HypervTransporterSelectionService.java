/*
 * Supplies the Hyper-V hooks for the abstract transporter selection flow. It maps a virtual
 * machine to its host, finds the fixed or proxy transporters placed on a Hyper-V host or VM, and
 * checks transporters that were picked by hand before a job uses them. The manual check runs cheap
 * tests first: that each transporter is reachable and supports the hypervisor type. Only then does
 * it probe data paths to host addresses or between peers. Each failed check raises an info alert
 * with a message key and returns false.
 */
package com.company.product.hypervisors.hyperv.job.run.action.transporter;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.service.transporterDetection.AbstractTransporterSelectionService;
import com.company.product.services.job.run.processing.service.transporterDetection.TransporterSelectionException;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ManualTransporterValidationResponse;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handle hyper-v transporter selection
 */
@Service
public class HypervTransporterSelectionService extends AbstractTransporterSelectionService {

	/**
	 * Spring injects this field; only the three getFixed... lookups below use it.
	 */
	@Autowired
	protected HypervTransporterHostService hypervTransporterHostService;

	@Override
	protected Identifiable[] getHostParents(VirtualHost host) {

		// Always an empty array, so Hyper-V hosts report no parent objects to the base selection
		// logic.
		return new Identifiable[0];
	}

	@Override
	protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {

		try {
			// The cast assumes the host is a HypervHost. A ClassCastException or any failure
			// inside the utility comes back as a TransporterSelectionException.
			return HypervUtils.getProxyTransporter(gr, (HypervHost) host);
		} catch (Exception e) {
			throw new TransporterSelectionException(e);
		}
	}

	@Override
	protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {

		// A source that is not a Hyper-V VirtualMachine, including null, yields a null host
		// instead of an error.
		return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
	}

	@Override
	protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {

		try {
			VirtualHost host = null;
			// Anything other than a HypervHost, including null, leaves host null. The try block
			// catches Throwable, so even an Error is rethrown wrapped.
			if (targetLuObject instanceof HypervHost) {
				host = (HypervHost) targetLuObject;
			}
			return host;
		} catch (Throwable t) {
			throw new TransporterSelectionException(t);
		}
	}

	@Override
	protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {

		try {
			// A VM maps to a one-element array holding its host. Any other source gives an empty
			// array.
			if (sourceObject instanceof VirtualMachine) {
				VirtualHost hypervHost = getHost((VirtualMachine) sourceObject);
				return new Identifiable[] { hypervHost };
			} else {
				return new Identifiable[0];
			}
		} catch (Throwable t) {
			throw new TransporterSelectionException(t);
		}
	}

	@Override
	protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {

		try {
			// Null maps to an empty array, otherwise to a one-element array holding the target
			// itself.
			return (targetLuObject == null ? new Identifiable[0] : new Identifiable[] { targetLuObject });
		} catch (Throwable t) {
			throw new TransporterSelectionException(t);
		}
	}

	@Override
	protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {

		// Unlike the host and LU lookups, exceptions from the host service here propagate
		// unwrapped. A non-Hyper-V host gives null.
		if (virtualHost instanceof HypervHost) {
			return hypervTransporterHostService.getTransporterOnHypervHost((HypervHost) virtualHost);
		}

		return null;
	}

	@Override
	protected TransporterHost getFixedProxyTransporterOnVm(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine) throws Exception {
		// The parameter is the generic hypervisor VM interface; only the imported Hyper-V
		// VirtualMachine type is looked up.
		if (virtualMachine instanceof VirtualMachine) {
			return hypervTransporterHostService.getProxyTransporterOnVirtualMachine((VirtualMachine) virtualMachine);
		}
		return null;
	}

	@Override
	protected TransporterHost getFixedProxyTransporterOnHost(VirtualHost host) throws Exception {
		if (host instanceof HypervHost) {
			return hypervTransporterHostService.getProxyTransporterOnHost((HypervHost) host);
		}

		return null;
	}

	/**
	 * Any of the four transporters and both hosts may be null. The checks run in a fixed order and
	 * stop at the first failure, which means later probes never run against a transporter already
	 * known to be unusable.
	 */
	@Override
	protected boolean validateManualTransporters(
			Job job,
			CommonConstants.HvType hvType,
			Identifiable sourceObject,
			@N TransporterHost sTransporterHost,
			@N TransporterHost tTransporterHost,
			@N TransporterHost proxyTransporterHost,
			@N TransporterHost proxyTargetTransporterHost,
			@N Identifiable sourceHost,
			@N Identifiable targetHost,
			SourceObject sourceObjectConfig,
			boolean useRemoteHostnameResolution) throws Exception {
		boolean hasSourceTransporter = sTransporterHost != null;
		boolean hasTargetTransporter = tTransporterHost != null;
		boolean hasProxyTransporter = proxyTransporterHost != null;
		boolean hasTargetProxyTransporter = proxyTargetTransporterHost != null;

		// Identity is compared by id, not by reference. For example, source and target both with
		// id X make isSameTransporter true, so every target-only check below is skipped.
		boolean isSameTransporter = hasSourceTransporter && hasTargetTransporter && sTransporterHost.getId().equals(tTransporterHost.getId());
		boolean isSourceSameWithProxy = hasSourceTransporter && hasProxyTransporter && sTransporterHost.getId().equals(proxyTransporterHost.getId());
		boolean isTargetSameWithProxy = hasTargetTransporter && hasTargetProxyTransporter && tTransporterHost.getId().equals(proxyTargetTransporterHost.getId());
		// When the source transporter is also its proxy, null goes in as the proxy, so liveness is
		// not checked through the transporter itself.
		if (hasSourceTransporter && (!sTransporterHost.isAccessible() || !isTransporterAlive(sTransporterHost, isSourceSameWithProxy ? null : proxyTransporterHost))) {
			alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.source.not.accessible", sTransporterHost.getName(), sTransporterHost.isOutdated());
			return false;
		}

		// Skipped for a single shared transporter, because the source check above already covered
		// it.
		if (!isSameTransporter && hasTargetTransporter && (!tTransporterHost.isAccessible() || !isTransporterAlive(tTransporterHost, isTargetSameWithProxy ? null : proxyTargetTransporterHost))) {
			alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.target.not.accessible", tTransporterHost.getName(), tTransporterHost.isOutdated());
			return false;
		}

		// Hypervisor type support is enforced only when a source host is known. The target check
		// below mirrors this with the target host.
		if (hasSourceTransporter && sourceHost != null && !isTransporterSupportsHvType(sTransporterHost, hvType)) {
			alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.source.not.support", sTransporterHost.getName(), hvType);
			return false;
		}

		if (!isSameTransporter && hasTargetTransporter && targetHost != null && !isTransporterSupportsHvType(tTransporterHost, hvType)) {
			alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.target.not.support", tTransporterHost.getName(), hvType);
			return false;
		}

		// A single transporter with no hosts leaves no data path to probe.
		if (isSameTransporter && sourceHost == null && targetHost == null) {
			return true;
		}

		// The base class hook can turn off all of the data path probing that follows.
		if (shouldSkipManualTransporterDataPathValidation()) {
			return true;
		}

		if (isSameTransporter) { // validate single transporter
			// An auto powered off transporter is accepted without probing, presumably because it
			// cannot answer while off.
			if (isAutoPoweredOff(sTransporterHost)) {
				return true;
			}

			// Both hosts must be VirtualHost instances; the casts throw otherwise.
			String[] sourceHostAddresses = sourceHost != null ? getHostAddresses((VirtualHost) sourceHost) : null;
			String[] targetHostAddresses = targetHost != null ? getHostAddresses((VirtualHost) targetHost) : null;
			List<HostInfo> hostsToCheck = new ArrayList<>(3);
			Integer port;

			if (sourceHostAddresses != null) {
				port = getConnectionPort((VirtualHost) sourceHost);
				for (String address : sourceHostAddresses) {
					// One HostInfo is added per address, and the host's proxy is resolved again
					// for each one. For example, a source host with 2 addresses and a target host
					// with 1 give 3 entries.
					hostsToCheck.add(new HostInfo(sourceHost.getName(), address, port, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) sourceHost))));
				}
			}
			if (targetHostAddresses != null) {
				port = getConnectionPort((VirtualHost) targetHost);
				for (String address : targetHostAddresses) {
					hostsToCheck.add(new HostInfo(targetHost.getName(), address, port, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) targetHost))));
				}
			}

			// The list is empty when neither host is given or when both address arrays are empty.
			if (hostsToCheck.isEmpty()) {
				alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.no.host.address");
				return false;
			}

			// The request carries the possibly null source proxy along with the transporter and
			// all addresses.
			TransporterAvailableForJobsRequest checkRequest = new TransporterAvailableForJobsRequest(sTransporterHost, proxyTransporterHost, hostsToCheck);
			TransporterAvailableForResponse transporterAvailableForResponse = transporterService.isTransporterAvailableFor(checkRequest);
			// First the transporter itself must answer, before any per-address result is read.
			if (!transporterAvailableForResponse.isTransporterAvailable()) {
				alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.not.available", sTransporterHost.getName());
				return false;
			}

			// A single reachable address is enough for success, whether it belongs to the source
			// or the target host.
			for (AvailabilityInfo availabilityInfo : transporterAvailableForResponse.getAvailabilityInfo().values()) {
				if (availabilityInfo.isAvailable()) {
					return true;
				}
			}

			// The transporter answered, but none of the addresses was reachable.
			alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.no.host.available", sTransporterHost.getName());
			return false;
		} else {
			// Either side being auto powered off accepts the pair with no path checks. The
			// argument here may be null.
			if (isAutoPoweredOff(sTransporterHost) || isAutoPoweredOff(tTransporterHost)) {
				return true;
			}
			// With only one transporter, or none, the method falls through to true after the
			// accessibility and type checks alone.
			if (hasSourceTransporter && hasTargetTransporter) {
				// Validates from the source endpoint (its proxy if set, else the transporter)
				// toward the target endpoint and the source host. The proxy argument is null when
				// the source is its own proxy.
				ManualTransporterValidationResponse sourceTransporterResponse = validateManualTransporter(
						Objects.isNull(proxyTransporterHost) ? sTransporterHost : proxyTransporterHost,
						Objects.isNull(proxyTargetTransporterHost) ? tTransporterHost : proxyTargetTransporterHost,
						isSourceSameWithProxy ? null : proxyTransporterHost, (VirtualHost) sourceHost,
						useRemoteHostnameResolution);
				boolean sourceTransporterAccessAvailable = sourceTransporterResponse.isFromTransporterAvailable();
				boolean sourceHostAccessAvailable = sourceTransporterResponse.isHostAccessAvailable();
				// The transporter is reachable but the host is not, so hot add is tried as a
				// fallback. Only the boolean half of the returned pair is used.
				if (sourceTransporterAccessAvailable && !sourceHostAccessAvailable) {
					// try hot add before failing
					Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(sTransporterHost, (VirtualHost) sourceHost, CollectionUtils.arl(sourceObjectConfig));
					sourceHostAccessAvailable = checkResult.getOne();
				}
				if (!sourceTransporterAccessAvailable || !sourceHostAccessAvailable) {
					alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.path.invalid", sTransporterHost.getName(), sourceTransporterResponse.toString());
					return false;
				}

				// Mirrors the source check with the roles swapped: the target endpoint is checked
				// toward the source endpoint and the target host.
				ManualTransporterValidationResponse targetTransporterResponse = validateManualTransporter(
						Objects.isNull(proxyTargetTransporterHost) ? tTransporterHost : proxyTargetTransporterHost,
						Objects.isNull(proxyTransporterHost) ? sTransporterHost : proxyTransporterHost,
						isTargetSameWithProxy ? null : proxyTargetTransporterHost, (VirtualHost) targetHost,
						useRemoteHostnameResolution);

				boolean targetTransporterAccessAvailable = targetTransporterResponse.isFromTransporterAvailable();
				boolean targetHostAccessAvailable = targetTransporterResponse.isHostAccessAvailable();

				if (targetTransporterAccessAvailable && !targetHostAccessAvailable) {
					// try hot add before failing
					Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(tTransporterHost, (VirtualHost) targetHost, CollectionUtils.arl(sourceObjectConfig));
					targetHostAccessAvailable = checkResult.getOne();
				}

				if (!targetTransporterAccessAvailable || !targetHostAccessAvailable) {
					alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.path.invalid", tTransporterHost.getName(), targetTransporterResponse.toString());
					return false;
				}

				// Peer connectivity fails only when neither direction reaches the other
				// transporter; one working direction is enough.
				if (!sourceTransporterResponse.isToTransporterAccessAvailable() && !targetTransporterResponse.isToTransporterAccessAvailable()) {
					alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.peer.invalid", sTransporterHost.getName(), tTransporterHost.getName());
					return false;
				}
			}
			return true;
		}
	}

	@Override
	protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
		// VMs and Hyper-V hosts count as fixed. A TransporterHost counts only when it came from
		// deployment, and any other item, including null, gives false.
		boolean result = sourceItem instanceof VirtualMachine || sourceItem instanceof HypervHost;
		if (sourceItem instanceof TransporterHost) {
			result = ((TransporterHost) sourceItem).isFromDeployment();
		}
		return result;
	}

}
