/*
 * Re-addresses the guest network settings of a site recovery target VM on Hyper-V while the VM is
 * cut off on a temporary network. When re-IP is enabled for the job and the object has a target
 * VM, run creates an isolated network on the target host and moves the VM's network cards onto it.
 * It then powers the VM on, waits for integration tools and hands off to reip, which applies the
 * job's re-IP rules to each static guest network configuration. A finally block powers the VM off,
 * restores the original card connections and destroys the temporary network. Failures after the VM
 * handles are built end as an alarm plus a skipped response; earlier failures end as a
 * non-retryable failed response.
 */
package com.company.product.hypervisors.hyperv.job.run.action.siteRecovery;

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
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionItemResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.jobObject.events.EventError105;
import com.company.product.services.job.run.processing.action.siteRecovery.AbstractActionItemRunAction;
import com.company.product.services.job.run.processing.service.reip.GuestNetworkConfiguration;
import com.company.product.services.job.run.processing.service.reip.VmReipServiceException;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import intel.management.wsman.core.model.hyperv.Msvm_ComputerSystem;
import intel.management.wsman.core.model.hyperv.services.Msvm_VirtualSystemManagementService;
import intel.management.wsman.core.services.HypervService;
import intel.management.wsman.core.system.ManagedReference;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance for each lookup instead of sharing one.
 */
@Component("SiteRecoveryHypervReIpTargetVm")
@Scope("prototype")
public class SiteRecoveryReIpTargetVm extends AbstractActionItemRunAction implements SupportsMainSiteRecoveryActionItemRun {
    @Autowired
    protected GenericResolver gr;
    @Autowired
    @Qualifier("AlerterJobs")
    protected Alerter alerter;
    @Autowired
    private HypervVmReIpService hypervVmReIpService;
    @Autowired
    private NetworkService networkService;

    @Override
    public RunSiteRecoveryActionItemResponse run(RunSiteRecoveryActionItemRequest request) {
        try {
            Job job = request.getJobRunContext().getJob();
            SourceObject actionObject = gr.reattach(request.getSiteRecoveryObject());
            // If re-IP is not enabled, nothing is created or powered on, and control falls through
            // to the skipped response after the if.
            if (hypervVmReIpService.isReipEnabled(job, actionObject)) {
                // Without a target VM there is nothing to re-address, so the item is skipped
                // before any network or VM call is made.
                if (actionObject.getTargetVid() == null) {
                    alerter.l7info(Options
                            .prefixedBy(job), "hyperv.services.jobrunner.job.action.reip.skip.no.target.vm");
                    return RunSiteRecoveryActionItemResponse.skipped();
                }
                // re-ip
                VirtualMachine targetVm = InventoryUtils.getExisting(gr, actionObject.getTargetVid());
                HypervHost targetHost = getHost(targetVm);
                HypervService hypervService = HypervUtils.createHypervService(gr, targetVm);
                Msvm_VirtualSystemManagementService vms = hypervService.getVirtualSystemManagementService();
                Msvm_ComputerSystem hypervVm = HypervUtils.createVm(targetVm, hypervService);
                // Both values are declared outside the inner try so the finally block can see
                // them. A null connection map means the cards were never moved, and cleanup is
                // then skipped.
                Pair<List<ManagedReference>, Map<String, String>> tempNetworkCardConnectionMap = null;
                String isolatedNetworkUuid = null;
                try {
                    // connect to isolated network
                    String annotation = Lang.get("hyperv.services.jobrunner.jo.action.create.isolated.network.annotation", BrandingResolver.getApplicationName(), RenderingUtils.prettyDate(null, LocaleUtils.getTimestampFormat10()));
                    // A random UUID without its four dashes has 32 hex characters; dropping the
                    // first two leaves a 30-character network name.
                    String networkName = UUID.randomUUID().toString().replaceAll("-", "").substring(2);
                    CreateNetworkRequest createRequest = new CreateNetworkRequest()
                        .setNetworkName(networkName)
                        .setDescription(annotation)
                        .setHost(targetHost);
                    isolatedNetworkUuid = networkService.createNetwork(createRequest);
                    // The returned pair keeps the cards' original connections, which the finally
                    // block needs to put them back.
                    tempNetworkCardConnectionMap = hypervVmReIpService.connectToIsolatedNetwork(hypervVm, vms, hypervService, isolatedNetworkUuid);
                    // start vm (requested state 2 = enabled, result 0 = success)
                    int result = hypervVm.requestStateChange(2);
                    // A non-zero result is turned into a VmReipServiceException, which the catch
                    // below reports as an alarm and a skipped item.
                    if (result != 0) {
                        throw new VmReipServiceException(Lang.get("hyperv.services.jobrunner.job.action.reip.failed.cannot.power.on"));
                    }
                    // The progress listener from the action item context is passed in so the wait
                    // can report progress or end with STOPPED.
                    WaitForIntegrationToolsAvailableResponse waitForOsLoadResponse = HypervUtils.waitForIntegrationToolsAvailable(request.getActionItemContext().getProgressListener(), hypervVm);
                    switch (waitForOsLoadResponse.getResult()) {
                        // Returning here still runs the finally block, so the VM is powered off
                        // and the network removed even when the job is stopped.
                        case STOPPED: {
                            return RunSiteRecoveryActionItemResponse.stopped();
                        }
                        case OS_BOOT_TIMEOUT: {
                            throw new VmReipServiceException(Lang.get("hyperv.services.jobrunner.job.action.reip.failed.timeout"));
                        }
                        // The guest OS came up but integration tools are not running, so the guest
                        // can't be re-addressed; this is alarmed and the item is skipped rather
                        // than failed.
                        case OS_BOOTED: {
                            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError111(Lang.get("common.reip"), hypervVm.getElementName(), Lang.get("hyperv.services.jobrunner.job.action.reip.integration.not.running")));
                            return RunSiteRecoveryActionItemResponse.skipped();
                        }
                        case AVAILABLE: {
                            // Anything thrown by reip, including a failed rule, is handled by the
                            // catch below.
                            return reip(request.getJobRunContext(), job, targetVm);
                        }
                        default: {
                            throw new FeatureNotSupportedException("unsupported result " + waitForOsLoadResponse.getResult());
                        }
                    }
                } catch (Throwable t) {
                    // Every throwable inside the inner try, including boot timeout and re-IP
                    // errors, is reported against the target VM name and ends as skipped. Only
                    // errors from resolving the VM, host or Hyper-V service before this try reach
                    // the outer catch.
                    alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(Lang.get("common.reip"), targetVm.getName(), Utils.getDescription(t)));
                    return RunSiteRecoveryActionItemResponse.skipped();
                } finally {
                    // power off, restore the original connections and drop the isolated network
                    if (tempNetworkCardConnectionMap != null) {
                        // The VM is powered off before its cards are reconnected, so the
                        // re-addressed guest doesn't come up live on the original networks.
                        HypervUtils.powerOffProperly(hypervVm);
                        hypervVmReIpService.revertNetworkCardConnections(hypervVm, vms, tempNetworkCardConnectionMap);
                        DestroyNetworkRequest destroyRequest = new DestroyNetworkRequest()
                            .setNetworkUuid(isolatedNetworkUuid)
                            .setHost(targetHost);
                        // A failure to destroy the network is only logged, so it cannot replace
                        // the response already chosen above.
                        try {
                            networkService.destroyNetwork(destroyRequest);
                        } catch (Throwable t) {
                            alerter.error(t);
                        }
                    }
                }
            }
            // Reached only when re-IP is disabled, because every path inside the enabled branch
            // returns.
            return RunSiteRecoveryActionItemResponse.skipped();
        } catch (Throwable t) {
            alerter.error(t);
            // Marked not retryable, so a failure here is final for this item.
            return RunSiteRecoveryActionItemResponse
                .failed(t)
                .setCanRetry(false);
        }
    }

    /**
     * Reads the job's re-IP rules and the VM's static guest network configurations, then applies
     * the best-matching rule to each configuration in turn. The first configuration that fails to
     * apply aborts the rest. Changes already made to earlier configurations are not undone.
     */
    private RunSiteRecoveryActionItemResponse reip(JobRunContext jobRunContext, Job job, VirtualMachine targetVm) throws Exception {
        List<ReIpRule> reIpRules = hypervVmReIpService.collectReipRules(job);
        List<GuestNetworkConfiguration> targetGncs = hypervVmReIpService.collectStaticGuestNetworkConfigurations(targetVm);
        // A VM with only dynamic addressing has no static configuration to rewrite, so this is
        // alarmed and skipped, not failed.
        if (targetGncs.isEmpty()) {
            alerter.alarmError(EventConstants.SOURCE.JOB_EXECUTION, new EventError105(Lang.get("common.reip"), targetVm.getName(), Lang.get("services.jobrunner.job.action.reip.no.static.ip")));
            return RunSiteRecoveryActionItemResponse.skipped();
        }
        alerter.l7info("hyperv.services.jobrunner.job.action.reip.starting", reIpRules.size(), targetGncs.size());
        for (GuestNetworkConfiguration targetGnc : targetGncs) {
            // Checked before each configuration, so a stop request leaves earlier configurations
            // re-addressed and later ones untouched.
            if (jobRunContext.isStopped()) {
                return RunSiteRecoveryActionItemResponse.stopped();
            }
            ReIpRule matchingReipRule = hypervVmReIpService.findBestMatchingReipRule(targetGnc, reIpRules);
            if (matchingReipRule != null) {
                alerter.l7info("hyperv.services.jobrunner.job.action.reip.best.rule", targetGnc.getIpAddress(), matchingReipRule.toString());
                try {
                    hypervVmReIpService.configureGuestNetworkConfiguration(targetVm, targetGnc, matchingReipRule);
                } catch (Throwable t) {
                    alerter.error(t);
                    String sourceIpAddress = targetGnc.getIpAddress();
                    // The target address is worked out again here only to name both addresses in
                    // the error message.
                    String targetIpAddress = hypervVmReIpService.createTargetIpAddress(sourceIpAddress, matchingReipRule);
                    String errorMessage = Lang.get("hyperv.services.jobrunner.job.action.reip.failed", sourceIpAddress, targetIpAddress);
                    throw new VmReipServiceException(errorMessage);
                }
            } else {
                alerter.l7info("hyperv.services.jobrunner.job.action.reip.no.rule", targetGnc.getIpAddress() + "/" + targetGnc.getSubnetMask());
            }
        }
        // Succeeded is returned even when no configuration matched a rule, as long as nothing
        // threw and the job was not stopped.
        return RunSiteRecoveryActionItemResponse.succeeded();
    }

    /**
     * Runs inside gr.readAndReturn, passes the VM through gr.reattach, and returns that VM's host,
     * itself passed through gr.reattach.
     */
    private HypervHost getHost(final VirtualMachine vm) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                VirtualMachine innerVm = gr.reattach(vm);
                return gr.reattach(innerVm.getHost());
            }
        });
    }
}
