/*
 * Connects the generic transporter lifecycle to Nutanix by overriding the hooks of
 * AbstractTransporterServiceIntegration. Deploy, upgrade, key injection, VM checks and removal go
 * to NutanixTransporterDeploymentService. Host lists and host info come from
 * NutanixTransporterHostService. Discovery alarms are reset through the alerter and
 * NutanixDiscoveryItemService. Upgrade runs inside the base class's runRepoAwareOperation, and
 * removal is queued as a background task instead of running inline. Power control, discovery
 * cleanup and item-update events do nothing here.
 */
package com.company.product.hypervisors.nutanix.transporter.core.integration;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.discovery.core.event.EventError220;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.nutanix.discovery.core.services.NutanixDiscoveryItemService;
import com.company.product.hypervisors.nutanix.transporter.core.NutanixTransporterHostService;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.NutanixTransporterDeploymentService;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.NutanixTransporterDeploymentServiceException;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.DeployNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.RemoveNutanixDeploymentInfoRequest;
import com.company.product.hypervisors.nutanix.transporter.core.integration.deploy.call.UpgradeNutanixTransporterRequest;
import com.company.product.hypervisors.nutanix.transporter.core.model.NutanixDeploymentInfo;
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

@Component
public class NutanixTransporterServiceIntegration extends AbstractTransporterServiceIntegration {

    /**
     * Performs the VM-level work: deploy, upgrade, remove, key injection and VM checks.
     */
    @Autowired
    private NutanixTransporterDeploymentService nutanixTransporterDeploymentService;
    @Autowired
    private NutanixTransporterHostService       nutanixTransporterHostService;
    /**
     * Used only to reset the no-transporter alarm flag on a cluster's discovery item after a
     * successful discovery.
     */
    @Autowired
    private NutanixDiscoveryItemService         nutanixDiscoveryItemService;
    /**
     * Used only to store a new key that a successful upgrade reports.
     */
    @Autowired
    private TransporterHostService              transporterHostService;

    /**
     * Builds the deployment-layer request from the host and the progress listener, and returns the
     * deployment service's response. That request is a different class from the core.call request
     * of the same name. Any throwable, including errors, is wrapped.
     */
    @Override
    public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener,
            TransporterHost proxyTransporterHost)
            throws TransporterServiceIntegrationException {
        try {
            DeployNutanixTransporterRequest deployRequest = new DeployNutanixTransporterRequest()
                    .setTransporterHost(transporterHost)
                    .setProgressListener(progressListener);

            return nutanixTransporterDeploymentService.deploy(deployRequest);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Returns the host service's Nutanix transporter list unfiltered as upgrade candidates; any
     * failure ends up wrapped in TransporterServiceIntegrationException.
     */
    @Override
    public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
        try {
            try {
                return nutanixTransporterHostService.getNutanixTransporters();
            } catch (Throwable t) {
                throw new TransporterServiceIntegrationException(t);
            }
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Discovery is never blocked for Nutanix; the request is not inspected.
     */
    @Override
    public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        return true;
    }

    /**
     * Clears EventError220 alarms on the cluster's discovery item and sets its no-transporter flag
     * to false. Each link (deployment info, cluster, item) is null-checked, so a host missing one
     * is skipped silently. Any exception is reported to the alerter and swallowed, so this never
     * fails the discovery.
     */
    @Override
    public void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException {
        try {
            if (transporterHost.getNutanixDeploymentInfo() != null && transporterHost.getNutanixDeploymentInfo().getCluster() != null
                    && transporterHost.getNutanixDeploymentInfo().getCluster().getDiscoveryItem() != null) {
                NutanixDiscoveryItem di = gr.reattach(transporterHost.getNutanixDeploymentInfo().getCluster().getDiscoveryItem());
                alerter.clearAlarmsForItem(di, EventError220.class);

                nutanixDiscoveryItemService.setHasNoTransporterAlarmShowed(di, false);
            }
        } catch (Exception e) {
            alerter.error(e);
        }

    }

    /**
     * Runs the upgrade under the UPGRADE_TRANSPORTER lock reason. The reattached host is used for
     * both the request and any key update. Anything escaping the lambda or the setup is wrapped in
     * TransporterServiceIntegrationException.
     */
    @Override
    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws TransporterServiceIntegrationException {
        try {
            // Reattach!
            TransporterHost th = gr.reattach(request.getTransporterHost());
            ProgressListener pl = request.getProgressListener();
            // A one-element array lets the lambda hand its result out, since a captured local must
            // be effectively final.
            UpgradeTransporterResponse[] response = { null };

            runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
                try {
                    UpgradeNutanixTransporterRequest upgradeRequest = new UpgradeNutanixTransporterRequest()
                            .setTransporterHost(th)
                            .setProgressListener(pl);
                    response[0] = nutanixTransporterDeploymentService.upgrade(upgradeRequest);

                    // Only a SUCCEEDED result can change the stored key. The response and its
                    // result must both be non-null at this point.
                    if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {

                        String key = response[0].getKeyAsString();
                        // Stores the key only when one was reported and it differs from the
                        // runtime key. A null key, or one equal to the current key, leaves the
                        // host untouched. getRuntimeInfo() must be non-null.
                        if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                            transporterHostService.updateKey(th, key);
                        }
                    }
                } catch (NutanixTransporterDeploymentServiceException e) {

                    // In TRY_UPGRADE_OUTDATED mode, a deployment failure is only reported and the
                    // lambda completes normally. If the upgrade call itself threw, response[0]
                    // stays null and upgrade returns null. Any other mode rethrows the failure out
                    // of the lambda.
                    if (request.getUpgradeMode() != DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED) {
                        throw e;
                    }

                    alerter.error(e);
                }
            });

            return response[0];
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Does nothing; a failed discovery triggers no Nutanix-side cleanup from here.
     */
    @Override
    public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException {}

    @Override
    public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {}

    /**
     * Always an empty immutable list, so no Nutanix transporter is reported as powered on.
     */
    @Override
    public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
        return Collections.emptyList();
    }

    /**
     * Power on and power off return without acting on any VM.
     */
    @Override
    public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {}

    @Override
    public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {}

    /**
     * Returns null instead of a check response.
     */
    @Override
    public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException {
        return null;
    }

    /**
     * Builds the removal request now, then queues the VM removal as a system-account task. If
     * there is no VM, nothing is queued and the call returns normally. Errors while building or
     * queuing are wrapped and thrown. Errors inside the task happen later and only reach the
     * alerter.
     */
    @Override
    public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            RemoveNutanixDeploymentInfoRequest removeRequest = createRemoveNutanixDeploymentInfoRequest(th);

            if (removeRequest.getVm() == null) {
                return;
            }

            String taskName = Lang.get("services.transporter.deployment.task.terminate");

            // The lambda captures removeRequest, so the discovery item and VM resolved now are the
            // ones removed when the task runs.
            taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), factory -> {
                try {
                    nutanixTransporterDeploymentService.remove(removeRequest);
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            });

        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Sets the discovery item and VM only when the deployment info holds a VM; scheduleDestroy
     * reads an unset VM as nothing to remove. The host must have deployment info, or this throws
     * NullPointerException.
     */
    private RemoveNutanixDeploymentInfoRequest createRemoveNutanixDeploymentInfoRequest(TransporterHost th) throws Exception {
        RemoveNutanixDeploymentInfoRequest request = new RemoveNutanixDeploymentInfoRequest();
        NutanixDeploymentInfo deploymentInfo = th.getNutanixDeploymentInfo();
        VirtualMachine vm = deploymentInfo.getVm();

        if (vm != null) {
            // reattach to vm discovery item
            NutanixDiscoveryItem di = gr.reattach(vm.getDiscoveryItem());
            request.setDi(di)
                    .setVm(vm);
        }

        return request;
    }

    @Override
    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            nutanixTransporterHostService.updateHostInfo(th);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Not supported for Nutanix: always throws FeatureNotSupportedException. Key injection goes
     * through injectKey instead.
     */
    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost)
            throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Authenticates with the username and password stored in the host's deployment info, then
     * injects the key on th.getHost(), passing the proxy host along.
     */
    @Override
    public DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost)
            throws TransporterServiceIntegrationException {
        try {
            EntranceCredentials credentials = new UsernamePasswordCredentials(th.getNutanixDeploymentInfo().getUsername(),
                    th.getNutanixDeploymentInfo().getPassword());

            // A stored port is used as is, for example 2222. A null port falls back to
            // CommonConstants.DEFAULT_VA_SSH_PORT.
            Integer sshPort = th.getNutanixDeploymentInfo().getSshPort() == null ? CommonConstants.DEFAULT_VA_SSH_PORT : th.getNutanixDeploymentInfo().getSshPort();
            return nutanixTransporterDeploymentService.injectKey(th, th.getHost(), credentials, true, sshPort, proxyTransporterHost);
        } catch (PackageDeploymentServiceException t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request)
            throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException();
    }

    /**
     * Passes the VM check straight through without wrapping, so its exceptions reach the caller as
     * thrown.
     */
    @Override
    public void checkTransporterVm(TransporterHost th) throws Exception {
        nutanixTransporterDeploymentService.checkTransporterVm(th);
    }

    /**
     * Upgrades are never blocked for Nutanix; the request is not inspected.
     */
    @Override
    public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        return true;
    }

}
