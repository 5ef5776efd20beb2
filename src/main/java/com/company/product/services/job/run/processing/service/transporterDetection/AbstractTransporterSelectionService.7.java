package com.company.product.services.job.run.processing.service.transporterDetection;

import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.action.job.createExecutionSteps.SourceObjectInfo;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex125;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex126;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex127;
import com.company.product.services.job.run.processing.action.jobObject.events.EventJoex29;
import com.company.product.services.job.run.processing.service.transporterDetection.call.ManualTransporterValidationResponse;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterFitnessResult;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotBeUsedAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotConnectToFixedTransporterAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterCannotConnectToHostAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.ManualTransporterNotAvailableWithReplacementAlarm;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.TransporterAvailableForJobsRequest;
import com.company.product.services.transporter.core.call.TransporterAvailableForResponse;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.CollectionUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Validates transporters that were chosen by hand, or configured as fixed, before a job uses them.
 * The source and target sides are checked separately, and then the path between them is checked.
 * Subclasses supply the reachability, hypervisor-support and power-state checks.
 */
public abstract class AbstractTransporterSelectionService implements TransporterSelectionService {

    @Autowired
    @Qualifier(value = "AlerterJobs")
    protected Alerter alerter;

    @Autowired
    protected TransporterService transporterService;

    /**
     * Returns false on the first failed check and reports the reason through the alerter. Every
     * non-null virtual host must be a VirtualHost, because it is cast on the data path checks. If
     * only one of the two transporters is set, only its liveness and hypervisor support are
     * checked, and the method then returns true.
     */
    protected boolean validateManualTransporters(Job job, CommonConstants.HvType virtualHostType, Identifiable
            vm, @N TransporterHost sTransporterHost, @N TransporterHost tTransporterHost, @N TransporterHost proxyTransporterHost, @N TransporterHost proxyTargetTransporterHost, @N Identifiable sVirtualHost, @N
                                                 Identifiable tVirtualHost, SourceObject sourceObjectConfig, boolean useRemoteHostnameResolution) throws Exception {
        boolean hasSourceTransporter = sTransporterHost != null;
        boolean hasTargetTransporter = tTransporterHost != null;
        // Both sides are compared by id, so two TransporterHost instances of the same transporter
        // count as one. The checks on the target side are skipped in that case, because the source
        // checks already covered it.
        boolean isSameTransporter = hasSourceTransporter && hasTargetTransporter && sTransporterHost.getId().equals(tTransporterHost.getId());

        // The liveness probe goes through the source proxy transporter, which may be null.
        if (hasSourceTransporter && (!sTransporterHost.isAccessible() || !isTransporterAlive(sTransporterHost, proxyTransporterHost))) {
            alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.source.not.accessible", sTransporterHost.getName(), sTransporterHost.isOutdated());
            return false;
        }
        if (!isSameTransporter && hasTargetTransporter && (!tTransporterHost.isAccessible() || !isTransporterAlive(tTransporterHost, proxyTargetTransporterHost))) {
            alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.target.not.accessible", tTransporterHost.getName(), tTransporterHost.isOutdated());
            return false;
        }
        // Hypervisor support is only required when there is a virtual host on that side to work
        // with.
        if (hasSourceTransporter && sVirtualHost != null && !isTransporterSupportsHvType(sTransporterHost, virtualHostType)) {
            alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.source.not.support", sTransporterHost.getName(), virtualHostType);
            return false;
        }
        if (!isSameTransporter && hasTargetTransporter && tVirtualHost != null && !isTransporterSupportsHvType(tTransporterHost, virtualHostType)) {
            alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.target.not.support", tTransporterHost.getName(), virtualHostType);
            return false;
        }
        // With one transporter and no virtual hosts there is no data path to probe.
        if (isSameTransporter && sVirtualHost == null && tVirtualHost == null) {
            return true;
        }
        if (shouldSkipManualTransporterDataPathValidation()) {
            return true;
        }
        if (isSameTransporter) {
            // A transporter that is auto powered off cannot be probed now, so it is accepted
            // without a reachability check.
            if (isAutoPoweredOff(sTransporterHost)) {
                return true;
            }
            // Either side may have no virtual host. The list below then holds only the other
            // side's addresses.
            String[] sourceHostAddresses = sVirtualHost != null ? getHostAddresses((VirtualHost) sVirtualHost) : null;
            String[] targetHostAddresses = tVirtualHost != null ? getHostAddresses((VirtualHost) tVirtualHost) : null;

            // The initial capacity of 3 only sizes the list. Each host may add any number of
            // addresses.
            List<HostInfo> hostsToCheck = new ArrayList<>(3);
            if (sourceHostAddresses != null) {
                Integer port = getConnectionPort((VirtualHost) sVirtualHost);
                for (String address : sourceHostAddresses) {
                    hostsToCheck.add(new HostInfo(sVirtualHost.getName(), address, port, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) sVirtualHost))));
                }
            }
            if (targetHostAddresses != null) {
                Integer port = getConnectionPort((VirtualHost) tVirtualHost);
                for (String address : targetHostAddresses) {
                    hostsToCheck.add(new HostInfo(tVirtualHost.getName(), address, port, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter((VirtualHost) tVirtualHost))));
                }
            }

            // Neither virtual host produced an address. There is nothing to reach, so the
            // transporter is rejected rather than accepted blindly.
            if (hostsToCheck.isEmpty()) {
                alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.no.host.address");
                return false;
            }
            TransporterAvailableForJobsRequest checkRequest = new TransporterAvailableForJobsRequest(sTransporterHost, proxyTransporterHost, hostsToCheck);
            TransporterAvailableForResponse transporterAvailableForResponse = transporterService.isTransporterAvailableFor(checkRequest);
            // This covers the case where the transporter itself did not answer. It is checked
            // before the per-address results are read.
            if (!transporterAvailableForResponse.isTransporterAvailable()) {
                alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.not.available", sTransporterHost.getName());
                return false;
            }
            // One reachable address on either host is enough. For example, if the source host has
            // two addresses and the target host has one, a single reachable entry among the three
            // accepts the transporter.
            for (AvailabilityInfo availabilityInfo : transporterAvailableForResponse.getAvailabilityInfo().values()) {
                if (availabilityInfo.isAvailable()) {
                    return true;
                }
            }
            alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.no.host.available", sTransporterHost.getName());
            return false;
        } else {
            // Source or target transporter is auto powered off, skip validation
            if (isAutoPoweredOff(sTransporterHost) || isAutoPoweredOff(tTransporterHost)) {
                return true;
            }
            // The path between the two transporters is only checked when both are set.
            if (hasSourceTransporter && hasTargetTransporter) {
                ManualTransporterValidationResponse sourceTransporterResponse = validateManualTransporter(sTransporterHost, tTransporterHost, proxyTransporterHost, (VirtualHost) sVirtualHost, useRemoteHostnameResolution);
                boolean sourceTransporterAccessAvailable = sourceTransporterResponse.isFromTransporterAvailable();
                boolean sourceHostAccessAvailable = sourceTransporterResponse.isHostAccessAvailable();
                // The source transporter answered but cannot reach the host over the network. Hot
                // add may still give it access through the hypervisor. The hot-add result then
                // replaces the network result.
                if (sourceTransporterAccessAvailable && !sourceHostAccessAvailable) {
                    Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(sTransporterHost, (VirtualHost) sVirtualHost, CollectionUtils.arl(sourceObjectConfig));
                    alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.hotadd.checked.result", sTransporterHost.getName(), checkResult.getOne().toString());
                    sourceHostAccessAvailable = checkResult.getOne();
                }
                // The source transporter must answer, and it must reach its host either over the
                // network or through hot add.
                if (!sourceTransporterAccessAvailable || !sourceHostAccessAvailable) {
                    alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.path.invalid", sTransporterHost.getName(), sourceTransporterResponse.toString());
                    return false;
                }

                // The arguments are in the reverse order of the source call. The target
                // transporter probes its own host and tries to reach the source transporter, so
                // the peer path is tested from both ends.
                ManualTransporterValidationResponse targetTransporterResponse = validateManualTransporter(tTransporterHost, sTransporterHost, proxyTargetTransporterHost, (VirtualHost) tVirtualHost, useRemoteHostnameResolution);
                boolean targetTransporterAccessAvailable = targetTransporterResponse.isFromTransporterAvailable();
                boolean targetHostAccessAvailable = targetTransporterResponse.isHostAccessAvailable();
                if (targetTransporterAccessAvailable && !targetHostAccessAvailable) {
                    Pair<Boolean, Float> checkResult = canUseHotAddForAtLeastOneSourceObject(tTransporterHost, (VirtualHost) tVirtualHost, CollectionUtils.arl(sourceObjectConfig));
                    alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.hotadd.checked.result", tTransporterHost.getName(), checkResult.getOne().toString());
                    targetHostAccessAvailable = checkResult.getOne();
                }
                if (!targetTransporterAccessAvailable || !targetHostAccessAvailable) {
                    alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.path.invalid", tTransporterHost.getName(), targetTransporterResponse.toString());
                    return false;
                }
                // Accessibility between the two transporters is checked in both directions;
                // one reachable direction is enough
                if (!(sourceTransporterResponse.isToTransporterAccessAvailable() || targetTransporterResponse.isToTransporterAccessAvailable())) {
                    alerter.l7info(Options.prefixedBy(job, vm), "services.transporter.selection.vm.ahdoc.peer.invalid", sTransporterHost.getName(), tTransporterHost.getName());
                    return false;
                }
            }
            // Different transporters that passed every check, or only one transporter that passed
            // liveness and support.
            return true;
        }
    }

    /**
     * Asks fromTransporter to probe every address of targetHost and every address of toTransporter
     * in one request. The answers are then split by address. The three response flags are, in
     * order: fromTransporter answered, host reachable, toTransporter reachable. A null targetHost
     * makes only the transporter-to-transporter check meaningful.
     */
    protected ManualTransporterValidationResponse validateManualTransporter(TransporterHost fromTransporter, TransporterHost toTransporter, TransporterHost proxyTransporter, @N VirtualHost targetHost, boolean useRemoteHostnameResolution) throws TransporterServiceException, TransporterSelectionException {
        List<HostInfo> hostsToCheck = new ArrayList<>();
        if (targetHost != null) {
            Integer port = getConnectionPort(targetHost);
            for (String address :
                    getHostAddresses(targetHost)) {
                hostsToCheck.add(new HostInfo(targetHost.getName(), address, port, useRemoteHostnameResolution, PluginDtoHelperService.toPluginType(resolveProxyTransporter(targetHost))));
            }
        }
        // Holds exactly the addresses that were added for toTransporter. Any available answer
        // whose address is not in this set is counted as host access.
        Set<String> targetTransporterIpSet = new HashSet<>(2);
        // When remote hostname resolution is on, toTransporter is probed by its host name. The set
        // then holds that name, so it matches only answers that report the same string. Otherwise
        // each resolved IP is probed and recorded separately.
        if (getUseRemoteHostnameResolutionForTransporters()) {
            hostsToCheck.add(new HostInfo(toTransporter.getName(), toTransporter.getHost(), null, true, null)
                    .setProxyTransporter(toTransporter.getIsProxyTransporter()));
            targetTransporterIpSet.add(toTransporter.getHost());
        } else {
            for (InetAddress address : toTransporter.getIpAddresses()) {
                hostsToCheck.add(new HostInfo(toTransporter.getName(), address.getHostAddress(), null, true, null)
                        .setProxyTransporter(toTransporter.getIsProxyTransporter()));
                targetTransporterIpSet.add(address.getHostAddress());
            }
        }

        TransporterAvailableForJobsRequest request = new TransporterAvailableForJobsRequest(fromTransporter, proxyTransporter, hostsToCheck);
        TransporterAvailableForResponse response = transporterService.isTransporterAvailableFor(request);
        // If fromTransporter did not answer, all three flags are false, and the caller reports the
        // path as invalid.
        if (!response.isTransporterAvailable()) {
            return new ManualTransporterValidationResponse(false, false, false);
        }
        boolean isTargetTransporterAccessAvailable = false;
        // Without a target host there is nothing to reach, so host access counts as available
        boolean isHostAccessAvailable = targetHost == null;
        // We need to distinguish between host and transporter available IPs. Also, there can be IP duplicates between
        // host and transporter, but we still need to claim that transporter access is available, but host access is not
        for (AvailabilityInfo availabilityInfo : response.getAvailabilityInfo().values()) {
            if (availabilityInfo.isAvailable()) {
                if (targetTransporterIpSet.contains(availabilityInfo.getAddress())) {
                    // The from transporter can reach the to transporter
                    isTargetTransporterAccessAvailable = true;
                } else {
                    // The from transporter can reach the workload or its hypervisor
                    isHostAccessAvailable = true;
                }
            }
        }
        // Flag order matches the accessors used by the callers: from-transporter available, host
        // access, to-transporter access.
        return new ManualTransporterValidationResponse(true, isHostAccessAvailable, isTargetTransporterAccessAvailable);
    }

    /**
     * Checks a transporter on the source side against the fitness results collected for the source
     * host, the target host and transporter pairs. Returns true only when it can be used. On
     * failure, exactly one alarm is raised and false is returned. Which alarm is raised depends on
     * the replacement mode: primary-only, manual selection with a replacement, or neither.
     */
    private boolean validateSourceTransporter(TransporterHost transporterHost, @N TransporterHost replacementTransporterHost, CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode, Job job,
                                              @N SiteRecoveryAction siteRecoveryAction, EventConstants.ACTIVITY activity, Identifiable sVirtualHost, Identifiable vm, Map<Long, TransporterFitnessResult> transporterToSourceHost, Map<Long,
            TransporterFitnessResult> transporterToTargetHost, Map<Long, List<TransporterFitnessResult>> transporterToTransporter, boolean isTargetTransporterSame, boolean tTransporterFixed, TransporterHost tTransporterHost,
                                              SourceObjectInfo srcInfo, CommonConstants.HvType hvType) {
        // An auto powered off transporter cannot be probed, so it is accepted as is.
        if (isAutoPoweredOff(transporterHost)) {
            return true;
        }
        // Checked before host access, so a transporter that is down is reported as unavailable
        // rather than as unable to reach the host.
        if (!isTransporterAlive(transporterHost, null)) {
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, transporterHost, replacementTransporterHost));
            } else {
                alarm(new ManualTransporterNotAvailableAlarm(job, siteRecoveryAction, transporterHost));
            }
        } else if (!canAccessHost(transporterHost, transporterToSourceHost.values())) {
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                alarm(new EventJoex125(job, siteRecoveryAction, transporterHost, replacementTransporterHost, sVirtualHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
            } else {
                alarm(new ManualTransporterCannotConnectToHostAlarm(job, siteRecoveryAction, transporterHost, sVirtualHost, srcInfo, describe(activity, hvType)));
            }
        } else if (isTargetTransporterSame) {
            // Source and target use the same transporter, so no transporter-to-transporter path is
            // needed once the source host is reachable.
            return true;
        } else if (tTransporterFixed) {
            // The target transporter is fixed, so only the path from this transporter to that one
            // counts.
            if (canAccessTransporter(transporterHost, tTransporterHost, transporterToTransporter)) {
                return true;
            } else {
                if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
                } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex126(job, siteRecoveryAction, transporterHost, replacementTransporterHost, tTransporterHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
                } else {
                    alarm(new ManualTransporterCannotConnectToFixedTransporterAlarm(job, siteRecoveryAction, transporterHost, tTransporterHost, srcInfo, describe(activity, hvType)));
                }
            }
        } else {
            // The target transporter is not fixed. Reaching any of the candidate transporters for
            // the target host is enough.
            if (canAccessTransporters(transporterToTargetHost, transporterToTransporter, transporterHost)) {
                return true;
            } else {
                // The transporter is also a candidate for the target host. It can serve both sides
                // itself, so no peer path is needed.
                boolean transporterSameHost = transporterToTargetHost.containsKey(transporterHost.getId());
                if (transporterSameHost) {
                    return true;
                }
                if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
                } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex127(job, siteRecoveryAction, transporterHost, replacementTransporterHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
                } else {
                    alarm(new ManualTransporterCannotBeUsedAlarm(job, siteRecoveryAction, transporterHost, srcInfo, describe(activity, hvType)));
                }
            }
        }
        return false;
    }

    /**
     * The mirror of the source-side check for a transporter on the target side, with the same
     * alarm choice by replacement mode. There is no same-transporter shortcut here.
     */
    protected boolean validateTargetTransporter(TransporterHost transporterHost, @N TransporterHost replacementTransporterHost, CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterMode, Job job,
                                                @N SiteRecoveryAction siteRecoveryAction, EventConstants.ACTIVITY activity, Identifiable tVirtualHost, Identifiable vm, Map<Long, TransporterFitnessResult> transporterToSourceHost,
                                                Map<Long, TransporterFitnessResult> transporterToTargetHost, Map<Long, List<TransporterFitnessResult>> transporterToTransporter, boolean sTransporterFixed, TransporterHost sTransporterHost,
                                                SourceObjectInfo srcInfo, CommonConstants.HvType hvType) {
        // An auto powered off transporter is accepted without probing, as on the source side.
        if (isAutoPoweredOff(transporterHost)) {
            return true;
        }
        if (!isTransporterAlive(transporterHost, null)) {
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                alarm(new ManualTransporterNotAvailableWithReplacementAlarm(job, siteRecoveryAction, transporterHost, replacementTransporterHost));
            } else {
                alarm(new ManualTransporterNotAvailableAlarm(job, siteRecoveryAction, transporterHost));
            }
        } else if (!canAccessHost(transporterHost, transporterToTargetHost.values())) {
            if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
            } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                alarm(new EventJoex125(job, siteRecoveryAction, transporterHost, replacementTransporterHost, tVirtualHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
            } else {
                alarm(new ManualTransporterCannotConnectToHostAlarm(job, siteRecoveryAction, transporterHost, tVirtualHost, srcInfo, describe(activity, hvType)));
            }
        } else if (sTransporterFixed) {
            // The direction stays from source to target. The fixed source transporter must reach
            // this transporter, not the other way round.
            if (canAccessTransporter(sTransporterHost, transporterHost, transporterToTransporter)) {
                return true;
            } else {
                if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
                } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex126(job, siteRecoveryAction, transporterHost, replacementTransporterHost, sTransporterHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
                } else {
                    alarm(new ManualTransporterCannotConnectToFixedTransporterAlarm(job, siteRecoveryAction, transporterHost, sTransporterHost, srcInfo, describe(activity, hvType)));
                }
            }
        } else {
            // The source transporter is not fixed. This transporter is checked against every
            // candidate transporter for the source host.
            if (canAccessTransporters(transporterToSourceHost, transporterToTransporter, transporterHost)) {
                return true;
            } else {
                // The transporter is also a candidate for the source host. It can serve both
                // sides, so no peer path is needed.
                boolean transporterSameHost = transporterToSourceHost.containsKey(transporterHost.getId());
                if (transporterSameHost) {
                    return true;
                }

                if (useOnlyPrimaryTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex29(job, siteRecoveryAction, transporterHost, vm, describe(activity, hvType, InventoryTypeService.toVid(vm))));
                } else if (manualSelectReplacementTransporter(replacementTransporterMode)) {
                    alarm(new EventJoex127(job, siteRecoveryAction, transporterHost, replacementTransporterHost, srcInfo, describe(activity, hvType, srcInfo.getVid())));
                } else {
                    alarm(new ManualTransporterCannotBeUsedAlarm(job, siteRecoveryAction, transporterHost, srcInfo, describe(activity, hvType)));
                }
            }
        }
        return false;
    }

}
