/*
 * Adapts the generic transporter lifecycle to VMware. Deployment, upgrade, scheduled removal,
 * host-info refresh and SSH key injection are handed to the VMware deployment and host services.
 * Discovery hooks and power control do nothing, and key detection is unsupported. Several methods
 * catch Throwable and rethrow it as TransporterServiceIntegrationException, so callers see a
 * single exception type. Upgrade runs through runRepoAwareOperation with the UPGRADE_TRANSPORTER
 * lock reason and, on success, stores a changed key. Removal reads the VM reference from the
 * transporter's deployment info and queues the teardown as a system task.
 */
package com.company.product.hypervisors.vmware.transporter.core.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.transporter.core.VmwareTransporterHostService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentService;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.VmwareTransporterDeploymentServiceException;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.DeployVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.RemoveVmwareDeploymentInfoRequest;
import com.company.product.hypervisors.vmware.transporter.core.integration.deploy.call.UpgradeVmwareTransporterRequest;
import com.company.product.hypervisors.vmware.transporter.core.model.VmwareDeploymentInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.integration.AbstractTransporterServiceIntegration;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegrationException;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This is a Spring component, and its three collaborators below are field-injected, so it is only
 * usable when created by the Spring context.
 */
@Component
public class VmwareTransporterServiceIntegration extends AbstractTransporterServiceIntegration {
    @Autowired
    private VmwareTransporterDeploymentService vmwareTransporterDeploymentService;
    @Autowired
    private VmwareTransporterHostService vmwareTransporterHostService;
    @Autowired
    private TransporterHostService transporterHostService;

    @Override
    public DeployTransporterResponse deploy(final TransporterHost transporterHost, final ProgressListener progressListener, final TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            // The generic host, listener and proxy host are copied into the VMware deploy request,
            // and the service's response is returned unchanged. Because the catch is on Throwable,
            // errors and runtime exceptions also reach the caller wrapped.
            final DeployVmwareTransporterRequest deployRequest = new DeployVmwareTransporterRequest()
                    .setTransporterHost(transporterHost)
                    .setProgressListener(progressListener)
                    .setProxyTransporterHost(proxyTransporterHost);

            return vmwareTransporterDeploymentService.deploy(deployRequest);
        }
        catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
        try {
            // Every VMware transporter the host service returns is offered as a candidate; this
            // method does no version filtering itself.
            return vmwareTransporterHostService.getVmwareTransporters();
        }
        catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        // Every discovery request is accepted without being inspected.
        return true;
    }

    @Override
    public void checkTransporterVm(TransporterHost th) throws Exception {
        // Unlike most methods here, this one lets exceptions from the check propagate unwrapped,
        // as its throws Exception signature allows.
        vmwareTransporterDeploymentService.checkTransporterVm(th);
    }

    @Override
    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws TransporterServiceIntegrationException {
        try {
            TransporterHost th = gr.reattach(request.getTransporterHost());
            ProgressListener pl = request.getProgressListener();
            // holder so the locked operation can hand back its result
            UpgradeTransporterResponse[] response = new UpgradeTransporterResponse[] { null };

            // The lambda can't assign to an enclosing local variable, so the result leaves it only
            // through the one-element response array.
            runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
                try {
                    final UpgradeVmwareTransporterRequest  upgradeRequest = new UpgradeVmwareTransporterRequest()
                            .setTransporterHost(th)
                            .setProgressListener(pl)
                            .setProxyTransporterHost(request.getProxyTransporterHost());

                    response[0] = vmwareTransporterDeploymentService.upgrade(upgradeRequest);

                    // The key is compared only when the result is SUCCEEDED. A null key, or one
                    // equal to the stored runtime key, is left alone, so updateKey is called only
                    // when the upgrade reports a different key.
                    if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                        final String key = response[0].getKeyAsString();
                        if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                            transporterHostService.updateKey(th, key);
                        }
                    }
                }
                catch (VmwareTransporterDeploymentServiceException e) {
                    // In TRY_UPGRADE_OUTDATED mode a deployment-service failure is only reported
                    // to the alerter, and the lambda ends normally. If the upgrade call itself
                    // threw, response[0] stays null. In every other mode the exception is
                    // rethrown.
                    if (request.getUpgradeMode() != DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED) {
                        throw e;
                    }
                    else {
                        alerter.error(e);
                    }
                }
            });
            // This can be null, for example after an upgrade failure in outdated mode that was
            // only alerted.
            return response[0];
        }
        catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * VMware needs no extra work after a discovery succeeds, after it fails, or when a discovery
     * item changes.
     */
    @Override
    public void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException {
        //NOP
    }

    @Override
    public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException {
        //NOP
    }

    @Override
    public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {
        //NOP
    }

    @Override
    public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
        // No transporter is reported as powered on, which matches powerOn and powerOff doing
        // nothing.
        return Collections.emptyList();
    }

    @Override
    public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
        //NOP
    }

    @Override
    public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
        //NOP
    }

    @Override
    public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException {
        // No check response is produced; the caller receives null instead of a removal verdict.
        return null;
    }

    @Override
    public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            final RemoveVmwareDeploymentInfoRequest removeRequest = createRemoveVmwareDeploymentInfoRequest(th);
            // Without a VM reference in the deployment info there is nothing to tear down, so the
            // method returns without queuing a task.
            if (removeRequest.getVmMorId() == null) {
                return;
            }

            final String taskName = Lang.get("services.transporter.deployment.task.terminate");

            // The remove request is built before queuing, so the task uses the VM reference
            // captured at scheduling time. Failures inside the task go to the alerter and never
            // reach this method's caller.
            taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), (taskFactory) -> {
                try {
                    vmwareTransporterDeploymentService.remove(removeRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        }
        catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * di and vmMorId are left unset when the deployment info has no VM, and scheduleDestroy takes
     * that as nothing to remove.
     */
    private RemoveVmwareDeploymentInfoRequest createRemoveVmwareDeploymentInfoRequest(TransporterHost th) throws Exception {
        final RemoveVmwareDeploymentInfoRequest request = new RemoveVmwareDeploymentInfoRequest();
        final VmwareDeploymentInfo deploymentInfo = th.getVmwareDeploymentInfo();

        final VirtualMachine vm = deploymentInfo.getVm();
        if (vm != null) {
            final VmwareDiscoveryItem di = gr.reattach(vm.getDiscoveryItem());
            request.setDi(di)
                    .setVmMorId(vm.getMorId());
        }

        return request;
    }

    @Override
    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // The refresh is delegated to the VMware host service, and any failure is wrapped.
            vmwareTransporterHostService.updateHostInfo(th);
        }
        catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        // Key detection is unsupported for VMware, both here and in detectTransporterKeyOnHost;
        // only injection with stored credentials is implemented.
        throw new FeatureNotSupportedException();
    }

    @Override
    public DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            // The credentials are the username and password stored in the transporter's deployment
            // info.
            final EntranceCredentials credentials = new UsernamePasswordCredentials(th.getVmwareDeploymentInfo().getUsername(), th.getVmwareDeploymentInfo().getPassword());
            // A null stored port falls back to the default: null gives
            // CommonConstants.DEFAULT_VA_SSH_PORT, while a stored 2222 is used as is.
            final Integer sshPort = th.getVmwareDeploymentInfo().getSshPort() == null ? CommonConstants.DEFAULT_VA_SSH_PORT : th.getVmwareDeploymentInfo().getSshPort();
            return vmwareTransporterDeploymentService.injectKey(th, th.getHost(), credentials, false, sshPort, proxyTransporterHost);
        }
        catch (PackageDeploymentServiceException t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException();
    }

    @Override
    public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        // Like canStartDiscovery, this accepts every upgrade request without inspecting it.
        return true;
    }
}
