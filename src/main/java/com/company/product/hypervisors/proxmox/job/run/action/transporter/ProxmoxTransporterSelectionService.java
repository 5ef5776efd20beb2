/*
 * Supplies the Proxmox-specific hooks that the inherited transporter selection flow calls. Source
 * virtual machines resolve to their Proxmox host through getHost, and targets are accepted only
 * when they already are a ProxmoxHost. Fixed and proxy transporters are looked up through
 * ProxmoxTransporterHostService. validateManualTransporters checks user-chosen transporters in a
 * fixed order: accessibility, then hypervisor support, then data paths. It stops at the first
 * failure, reports it as an info alert and returns false.
 */
package com.company.product.hypervisors.proxmox.job.run.action.transporter;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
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
 * Most overrides return null or an empty array for objects that are not Proxmox model types,
 * rather than throwing.
 */
@Service
public class ProxmoxTransporterSelectionService extends AbstractTransporterSelectionService {

  /**
   * Used only by the three fixed-transporter lookups, each after an instanceof check on its
   * argument.
   */
  @Autowired
  protected ProxmoxTransporterHostService proxmoxTransporterHostService;

  @Override
  protected Identifiable[] getHostParents(VirtualHost host) {
    // Returns an empty array for every host, so no parent objects are considered for Proxmox.
    return new Identifiable[0];
  }

  @Override
  protected TransporterHost resolveProxyTransporter(VirtualHost host) throws TransporterSelectionException {
    // Resolves no proxy for any host, so the HostInfo entries built in validateManualTransporters
    // carry toPluginType(null) as their proxy.
    return null;
  }

  @Override
  protected VirtualHost getSourceHost(Identifiable sourceObject) throws TransporterSelectionException {
    // Only a Proxmox model VirtualMachine has a source host; any other object yields null instead
    // of an error.
    return sourceObject instanceof VirtualMachine ? getHost((VirtualMachine) sourceObject) : null;
  }

  @Override
  protected VirtualHost getTargetHost(Identifiable targetLuObject) throws TransporterSelectionException {
    // Any Throwable is rethrown wrapped in TransporterSelectionException, so callers handle a
    // single checked type.
    try {
      VirtualHost host = null;
      // Only a ProxmoxHost is accepted as a target; passing a VM, for example, returns null.
      if (targetLuObject instanceof ProxmoxHost) {
        host = (ProxmoxHost) targetLuObject;
      }
      return host;
    } catch (Throwable t) {
      throw new TransporterSelectionException(t);
    }
  }

  @Override
  protected Identifiable[] getSourceLuObjects(Identifiable sourceObject) throws TransporterSelectionException {
    try {
      if (sourceObject instanceof VirtualMachine) {
        // A VM's only LU object is its own host; a failure inside getHost is wrapped by the catch
        // below.
        VirtualHost proxmoxHost = getHost((VirtualMachine) sourceObject);
        return new Identifiable[] { proxmoxHost };
      }

      return new Identifiable[0];
    } catch (Throwable t) {
      throw new TransporterSelectionException(t);
    }
  }

  @Override
  protected Identifiable[] getTargetLuObjects(@N Identifiable targetLuObject) throws TransporterSelectionException {
    try {
      // A null target gives an empty array, and any other object gives a one-element array holding
      // the object itself.
      return targetLuObject == null ? new Identifiable[0] : new Identifiable[] { targetLuObject };
    } catch (Throwable t) {
      throw new TransporterSelectionException(t);
    }
  }

  @Override
  protected TransporterHost getFixedTransporterOnHost(VirtualHost virtualHost) throws Exception {
    // A host that is not a Proxmox host has no fixed transporter, so null is returned.
    if (virtualHost instanceof ProxmoxHost) {
      return proxmoxTransporterHostService.getTransporterOnProxmoxHost((ProxmoxHost) virtualHost);
    }
    return null;
  }

  @Override
  protected boolean isFixedProxyTransporter(Identifiable sourceItem) {
    // VMs and Proxmox hosts always count as fixed-proxy items. For a TransporterHost, the result
    // is replaced by its isFromDeployment flag, and every other type gives false.
    boolean result = (sourceItem instanceof VirtualMachine) || (sourceItem instanceof ProxmoxHost);
    if (sourceItem instanceof TransporterHost) {
      result = ((TransporterHost) sourceItem).isFromDeployment();
    }
    return result;
  }

  @Override
  protected TransporterHost getFixedProxyTransporterOnVm(com.company.product.services.hypervisor.interfaces.VirtualMachine virtualMachine)
          throws Exception {
    // The parameter uses the generic hypervisor interface type, so only the Proxmox model VM is
    // looked up; other implementations get null.
    if (virtualMachine instanceof VirtualMachine) {
      return proxmoxTransporterHostService.getProxyTransporterOnVirtualMachine((VirtualMachine) virtualMachine);
    }
    return null;
  }

  @Override
  protected TransporterHost getFixedProxyTransporterOnHost(VirtualHost host) throws Exception {
    if (host instanceof ProxmoxHost) {
      // Like the VM lookup, this returns null for any host that is not a ProxmoxHost.
      return proxmoxTransporterHostService.getProxyTransporterOnHost((ProxmoxHost) host);
    }
    return null;
  }

  /**
   * Any of the four transporters and both hosts may be null. A null transporter simply drops out
   * of the checks that concern it, and the method returns true once every applicable check passes.
   */
  @Override
  protected boolean validateManualTransporters(Job job,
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

    // Transporters are compared by id, so two different instances with equal ids count as the
    // same. When they are the same, every target-side check below is skipped because the
    // source-side check already covered it.
    boolean isSameTransporter = hasSourceTransporter && hasTargetTransporter && sTransporterHost.getId().equals(tTransporterHost.getId());

    // When a transporter is also its own proxy, null is passed as the proxy to isTransporterAlive
    // and validateManualTransporter, so the transporter is not routed through itself.
    boolean isSourceSameWithProxy = hasSourceTransporter && hasProxyTransporter && sTransporterHost.getId().equals(proxyTransporterHost.getId());
    boolean isTargetSameWithProxy = hasTargetTransporter && hasTargetProxyTransporter && tTransporterHost.getId().equals(proxyTargetTransporterHost.getId());

    // If transporters are not accessible, they are not valid
    if (hasSourceTransporter && (!sTransporterHost.isAccessible() || !this.isTransporterAlive(sTransporterHost, isSourceSameWithProxy ? null : proxyTransporterHost))) {
      // The alert includes the outdated flag, because an outdated transporter may be the reason it
      // failed the liveness check.
      alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.source.not.accessible", sTransporterHost.getName(), sTransporterHost.isOutdated());
      return false;
    }
    // If transporters are not accessible, they are not valid
    if (!isSameTransporter && hasTargetTransporter && (!tTransporterHost.isAccessible() || !this.isTransporterAlive(tTransporterHost, isTargetSameWithProxy ? null : proxyTargetTransporterHost))) {
      // Reached only for a distinct target transporter, which is checked through the target proxy
      // unless it is that proxy itself.
      alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.target.not.accessible", tTransporterHost.getName(), tTransporterHost.isOutdated());
      return false;
    }

    // If transporters does not support hv, they are not valid
    if (hasSourceTransporter && sourceHost != null && !isTransporterSupportsHvType(sTransporterHost, hvType)) {
      // Hypervisor support is checked only when the matching host is given; a transporter with no
      // host on its side passes this step.
      alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.source.not.support", sTransporterHost.getName(), hvType);
      return false;
    }
    if (!isSameTransporter && hasTargetTransporter && targetHost != null && !isTransporterSupportsHvType(tTransporterHost, hvType)) {
      alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.target.not.support", tTransporterHost.getName(), hvType);
      return false;
    }

    // If we have the same transporter - we can use one single validation as single
    // host operation. Otherwise - check data path from source to target
    if (isSameTransporter && sourceHost == null && targetHost == null) {
      // If neither source nor target host is set - nothing to validate
      return true;
    } else if (shouldSkipManualTransporterDataPathValidation()) {
      // Takes effect only after the accessibility and hypervisor checks have passed, so disabling
      // data-path checks never skips those.
      return true;
    } else if (isSameTransporter) {
      // If transporter is auto powered off - no need for validation
      if (isAutoPoweredOff(sTransporterHost)) {
        // An auto powered-off transporter cannot be probed, so it is accepted without a path
        // check.
        return true;
      }

      // At least one host is non-null in this branch, because the case with both hosts null
      // returned earlier.
      String[] sourceHostAddresses = sourceHost != null ? getHostAddresses((VirtualHost) sourceHost) : null;
      String[] targetHostAddresses = targetHost != null ? getHostAddresses((VirtualHost) targetHost) : null;

      // The capacity of 3 is only an initial size; the list grows with the number of addresses.
      List<HostInfo> hostsToCheck = new ArrayList<>(3);
      if (sourceHostAddresses != null) {
        // One HostInfo is added per address, and each one shares the host name and port. For
        // example, a source host with two addresses and a target with one give three entries.
        Integer port = getConnectionPort((VirtualHost) sourceHost);
        for (String address : sourceHostAddresses) {
          hostsToCheck.add(new HostInfo(sourceHost.getName(), address, port, useRemoteHostnameResolution,
                  PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) sourceHost))));
        }
      }
      if (targetHostAddresses != null) {
        Integer port = getConnectionPort((VirtualHost) targetHost);
        for (String address : targetHostAddresses) {
          hostsToCheck.add(new HostInfo(targetHost.getName(), address, port, useRemoteHostnameResolution,
                  PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) targetHost))));
        }
      }
      // If no address is found - it is an error
      if (hostsToCheck.isEmpty()) {
        // Reached when getHostAddresses yields null or no entries for every given host.
        alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.no.host.address");
        return false;
      }
      // A single request covers both hosts, sent to the shared transporter through the source
      // proxy.
      TransporterAvailableForJobsRequest checkRequest = new TransporterAvailableForJobsRequest(sTransporterHost, proxyTransporterHost, hostsToCheck);
      TransporterAvailableForResponse transporterAvailableForResponse = transporterService.isTransporterAvailableFor(checkRequest);
      if (!transporterAvailableForResponse.isTransporterAvailable()) {
        alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.not.available", sTransporterHost.getName());
        return false;
      } else {
        // One reachable address is enough. For example, if the source addresses fail but a target
        // address is available, the result is true.
        for (AvailabilityInfo availabilityInfo : transporterAvailableForResponse.getAvailabilityInfo().values()) {
          if (availabilityInfo.isAvailable()) {
            return true;
          }
        }
        // The transporter answered but could reach none of the listed addresses.
        alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.no.host.available", sTransporterHost.getName());
        return false;
      }
    }
    // If at least one of the transporters is auto powered off - no need for validation
    else if (isAutoPoweredOff(sTransporterHost) || isAutoPoweredOff(tTransporterHost)) {
      // If either side is auto powered off, the cross-path checks are skipped entirely.
      return true;
    }
    // Otherwise, check source transporter data path to target transporter and target transporter data path to source transporter
    else {
      // When only one transporter is given, no path is validated and the method falls through to
      // true.
      if (hasSourceTransporter && hasTargetTransporter) {
        // check from access source transporter and target proxy transporter to source host
        ManualTransporterValidationResponse sourceTransporterResponse = this.validateManualTransporter(Objects.isNull(proxyTransporterHost) ? sTransporterHost : proxyTransporterHost,
                Objects.isNull(proxyTargetTransporterHost) ? tTransporterHost : proxyTargetTransporterHost, isSourceSameWithProxy ? null : proxyTransporterHost, (VirtualHost) sourceHost,
                useRemoteHostnameResolution);
        // The check starts at the source proxy, if there is one, and otherwise at the source
        // transporter. It uses the target proxy or target transporter as the peer and probes the
        // source host.
        boolean sourceTransporterAccessAvailable = sourceTransporterResponse.isFromTransporterAvailable();
        boolean sourceHostAccessAvailable = sourceTransporterResponse.isHostAccessAvailable();

        if (sourceTransporterAccessAvailable && !sourceHostAccessAvailable) {
          // If the transporter is reachable but the host is not, hot-add for this source object
          // can still make the path usable. Only the Boolean of the returned pair is used, and the
          // Float is ignored.
          Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(sTransporterHost, (VirtualHost) sourceHost, CollectionUtils.arl(sourceObjectConfig));
          sourceHostAccessAvailable = checkResult.getOne();

        }
        // If from access is not working - voice it and stop
        if (!sourceTransporterAccessAvailable || !sourceHostAccessAvailable) {
          // The full response text is included in the alert, so the failing leg (transporter or
          // host access) can be seen.
          alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.path.invalid", sTransporterHost.getName(), sourceTransporterResponse.toString());

          return false;
        }

        // check from access target transporter and source proxy transporter to target host
        ManualTransporterValidationResponse targetTransporterResponse = this.validateManualTransporter(Objects.isNull(proxyTargetTransporterHost) ? tTransporterHost : proxyTargetTransporterHost,
                Objects.isNull(proxyTransporterHost) ? sTransporterHost : proxyTransporterHost, isTargetSameWithProxy ? null : proxyTargetTransporterHost, (VirtualHost) targetHost,
                useRemoteHostnameResolution);

        // Mirrors the source leg with the roles swapped: the check starts at the target proxy or
        // target transporter, uses the source side as the peer, and probes the target host.
        boolean targetTransporterAccessAvailable = targetTransporterResponse.isFromTransporterAvailable();
        boolean targetHostAccessAvailable = targetTransporterResponse.isHostAccessAvailable();

        if (targetTransporterAccessAvailable && !targetHostAccessAvailable) {
          // The same hot-add fallback applies, using the target transporter and target host with
          // the same source object config.
          Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(tTransporterHost, (VirtualHost) targetHost, CollectionUtils.arl(sourceObjectConfig));
          targetHostAccessAvailable = checkResult.getOne();

        }
        // If from access is not working - voice it and stop
        if (!targetTransporterAccessAvailable || !targetHostAccessAvailable) {
          alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.path.invalid", tTransporterHost.getName(), targetTransporterResponse.toString());
          return false;
        }

        // if from-to transporter access is not working and target-to transporter access is not working - voice it and stop
        if (!sourceTransporterResponse.isToTransporterAccessAvailable() && !targetTransporterResponse.isToTransporterAccessAvailable()) {
          // Peer connectivity needs only one direction to work; the path fails only when neither
          // side can reach the other.
          alerter.l7info(Options.prefixedBy(job, sourceObject), "services.transporter.selection.vm.ahdoc.peer.invalid", sTransporterHost.getName(), tTransporterHost.getName());
          return false;
        }
      }
    }

    // Everything is valid
    return true;
  }
}
