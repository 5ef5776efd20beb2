/*
 * Re-IPs a failed-over or failed-back Hyper-V VM. This happens only when re-IP is enabled for the
 * job and object and the source object has a target VM. The target VM is moved onto a temporary
 * network created on its host, powered on, and waited on until integration services answer. Then
 * each static guest network configuration that matches a re-IP rule is rewritten. A finally block
 * powers the VM off, restores its original NIC connections and destroys the temporary network.
 * Problems during the re-IP attempt raise an alarm and yield skipped. Errors outside it end in a
 * failed response that cannot be retried.
 */
package com.company.product.hypervisors.hyperv.job.run.action.jobObject;

import com.company.product.dto.Pair;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.hyperv.discovery.core.services.NetworkService;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.CreateNetworkRequest;
import com.company.product.hypervisors.hyperv.discovery.core.services.call.DestroyNetworkRequest;
import com.company.product.hypervisors.hyperv.job.run.action.jobObject.events.EventError111;
import com.company.product.hypervisors.hyperv.job.run.action.reip.HypervVmReIpService;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.hyperv.util.WaitForIntegrationToolsAvailableResponse;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.jobRunner.JobObjectRunContext;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.call.RunJobObjectActionRequest;
import com.company.product.services.job.run.processing.call.RunJobObjectActionResponse;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.services.job.run.processing.service.reip.VmReipServiceException;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component(ReIpTargetVm.BEAN_NAME)
@Scope("prototype")
public class ReIpTargetVm extends AbstractJobObjectAction implements SupportsMainJoRun {

    public static final String BEAN_NAME = "HypervReIpTargetVm";

    @Autowired
    private HypervVmReIpService hypervVmReIpService;

    @Autowired
    private NetworkService networkService;

    /**
     * run passes this set to assertSupportedJob. Only failover and failback jobs are accepted.
     */
    private static final Set<Job.TYPE> SUPPORTED_JOB_TYPE = CollectionUtils.set(
            Job.TYPE.REPLICA_FAILOVER,
            Job.TYPE.REPLICA_FAILBACK
    );

    @Override
    public RunJobObjectActionResponse run(RunJobObjectActionRequest request) {
        try {
            JobObjectRunContext jobObjectRunContext = request.getContext();
            Job job = jobObjectRunContext.getJob();
            // Anything thrown from here down that the inner catch does not absorb reaches the
            // outer catch and becomes a non-retryable failure.
            SourceObject sourceObject = gr.reattach(jobObjectRunContext.getSourceObject());

            assertSupportedJob(job, SUPPORTED_JOB_TYPE);

            if (hypervVmReIpService.isReipEnabled(job, sourceObject)) {

                // Re-IP needs a target VM. Without a target vid the action is skipped, not failed.
                if (sourceObject.getTargetVid() == null) {
                    alerter.l7info("hyperv.services.jobrunner.job.action.reip.skip.no.target.vm");
                    return RunJobObjectActionResponse.skipped();
                }

                VirtualMachine targetVm = InventoryUtils.getExisting(gr, sourceObject.getTargetVid());
                HypervHost targetHost = getHost(targetVm);

                HypervService hypervService = HypervUtils.createHypervService(gr, targetVm);
                Msvm_VirtualSystemManagementService vms = hypervService.getVirtualSystemManagementService();

                Msvm_ComputerSystem hypervVm = HypervUtils.createVm(targetVm, hypervService);

                // Both values stay null until the isolated network is created and the NICs are
                // reconnected. The finally block cleans up only when the connection map is
                // non-null.
                Pair<List<ManagedReference>, Map<String, String>> tempNetworkCardConnectionMap = null;
                String isolatedNetworkUuid = null;

                try {

                    // create an isolated network

                    String annotation = Lang.get("hyperv.services.jobrunner.jo.action.create.isolated.network.annotation",
                            BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
                    // A UUID string is 36 characters. Removing its 4 dashes leaves 32 hex
                    // characters, and dropping the first 2 gives a 30-character network name.
                    String networkName = UUID.randomUUID().toString().replaceAll("-", "").substring(2);

                    CreateNetworkRequest createRequest = new CreateNetworkRequest()
                            .setNetworkName(networkName)
                            .setDescription(annotation)
                            .setHost(targetHost);

                    isolatedNetworkUuid = networkService.createNetwork(createRequest);
                    // The returned pair records the NICs' previous connections.
                    // revertNetworkCardConnections uses it in the finally block to put them back.
                    tempNetworkCardConnectionMap = hypervVmReIpService.connectToIsolatedNetwork(hypervVm, vms, hypervService, isolatedNetworkUuid);

                    // power on the vm

                    int result = hypervVm.requestStateChange(2);
                    // Any non-zero result from the state change request counts as a power-on
                    // failure. The exception is caught below and turned into an alarm plus
                    // skipped.
                    if (result != 0) {
                        throw new VmReipServiceException(Lang.get("hyperv.services.jobrunner.job.action.reip.failed.cannot.power.on"));
                    }

                    // the vm needs some time to start

                    WaitForIntegrationToolsAvailableResponse waitForOsLoadResponse = HypervUtils.waitForIntegrationToolsAvailable(request.getJobObjectRunListener().getProgressListener(), hypervVm);
                    // STOPPED returns stopped. A boot timeout throws, and the inner catch turns
                    // that into an alarm plus skipped. OS_BOOTED means the guest came up without
                    // integration services, so re-IP cannot continue and the action raises an
                    // alarm and skips. Only AVAILABLE goes on to reip. Each return still passes
                    // through the finally cleanup.
                    switch (waitForOsLoadResponse.getResult()) {
                        case STOPPED: {
                            return RunJobObjectActionResponse.stopped();
                        }
                        case OS_BOOT_TIMEOUT: {
                            throw new VmReipServiceException(Lang.get("hyperv.services.jobrunner.job.action.reip.failed.timeout"));
                        }
                        case OS_BOOTED: {
                            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                                    new EventError111(Lang.get("common.reip"), hypervVm.getElementName(), Lang.get("hyperv.services.jobrunner.job.action.reip.integration.not.running")));
                            return RunJobObjectActionResponse.skipped();
                        }
                        case AVAILABLE: {
                            // continue
                            break;
                        }
                        default: {
                            // This exception is also caught by the inner catch, so an unexpected
                            // wait result ends as skipped.
                            throw new FeatureNotSupportedException("unsupported result " + waitForOsLoadResponse.getResult());
                        }
                    }

                    return reip(job, targetVm);

                } catch (Throwable e) {
                    // Every Throwable from the re-IP attempt ends here, including the timeout and
                    // power-on exceptions and failures from reip. It is reported as an alarm, and
                    // the object is skipped rather than failed.
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                            new EventError105(Lang.get("common.reip"), targetVm.getName(), Utils.getDescription(e)));
                    return RunJobObjectActionResponse.skipped();
                } finally {
                    // restore the original vm's status
                    if (tempNetworkCardConnectionMap != null) {
                        // The VM is powered off before its NICs are reverted, and the network is
                        // destroyed last. An exception from powering off or reverting escapes the
                        // finally block, replaces any pending return, and reaches the outer catch
                        // as a failure.
                        HypervUtils.powerOffProperly(hypervVm);
                        hypervVmReIpService.revertNetworkCardConnections(hypervVm, vms, tempNetworkCardConnectionMap);

                        DestroyNetworkRequest destroyRequest = new DestroyNetworkRequest()
                                .setNetworkUuid(isolatedNetworkUuid)
                                .setHost(targetHost);

                        // A failure to destroy the temporary network is only logged, so the result
                        // already chosen still stands.
                        try {
                            networkService.destroyNetwork(destroyRequest);
                        } catch (Throwable e) {
                            alerter.error(e);
                        }
                    }
                }

            } else {
                return RunJobObjectActionResponse.skipped();
            }

        } catch (Throwable t) {
            alerter.error(t);
            // setCanRetry(false) marks the failure as non-retryable.
            return RunJobObjectActionResponse.failed(t).setCanRetry(false);
        }

    }

    /**
     * Walks the target VM's static guest network configurations and applies the best matching rule
     * to each one. It checks for a stop request before each configuration. A configuration with no
     * matching rule is logged and left alone. The first failure to apply a rule throws
     * VmReipServiceException, which the caller's inner catch converts into an alarm plus skipped.
     */
    private RunJobObjectActionResponse reip(Job job, VirtualMachine targetVm) throws Exception {
        List<ReIpRule> reIpRules = hypervVmReIpService.collectReipRules(job);

        final List<GuestNetworkConfiguration> targetGncs = hypervVmReIpService.collectStaticGuestNetworkConfigurations(targetVm);
        // A VM with no static IP configuration has nothing to re-IP, so an alarm is raised and the
        // action is skipped.
        if (targetGncs.isEmpty()) {
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION,
                    new EventError105(Lang.get("common.reip"), targetVm.getName(), Lang.get("services.jobrunner.job.action.reip.no.static.ip")));
            return RunJobObjectActionResponse.skipped();
        }

        alerter.l7info("hyperv.services.jobrunner.job.action.reip.starting", reIpRules.size(), targetGncs.size());

        for (GuestNetworkConfiguration targetGnc : targetGncs) {
            if (isStopped()) {
                return RunJobObjectActionResponse.stopped();
            }

            ReIpRule matchingReipRule = hypervVmReIpService.findBestMatchingReipRule(targetGnc, reIpRules);
            if (matchingReipRule != null) {
                alerter.l7info("hyperv.services.jobrunner.job.action.reip.best.rule", targetGnc.getIpAddress(), matchingReipRule.toString());

                try {
                    // The original error is logged first. The thrown message then carries the
                    // source address and the target address computed from the same rule, so the
                    // alarm shows which mapping failed.
                    hypervVmReIpService.configureGuestNetworkConfiguration(targetVm, targetGnc, matchingReipRule);
                } catch (Throwable t) {
                    alerter.error(t);

                    String sourceIpAddress = targetGnc.getIpAddress();
                    String targetIpAddress = hypervVmReIpService.createTargetIpAddress(sourceIpAddress, matchingReipRule);
                    String errorMessage = Lang.get("hyperv.services.jobrunner.job.action.reip.failed", sourceIpAddress, targetIpAddress);
                    throw new VmReipServiceException(errorMessage);
                }

            } else {
                alerter.l7info("hyperv.services.jobrunner.job.action.reip.no.rule", targetGnc.getIpAddress() + "/" + targetGnc.getSubnetMask());
            }
        }

        return RunJobObjectActionResponse.succeeded();
    }

    /**
     * Reads inside gr.readAndReturn. The VM is reattached first and then its host, so the host is
     * loaded in the same read. The result is cast unchecked to the caller's type.
     */
    private HypervHost getHost(final VirtualMachine vm) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine _vm = gr.reattach(vm);
                return (T) gr.reattach(_vm.getHost());
            }
        });
    }
}
