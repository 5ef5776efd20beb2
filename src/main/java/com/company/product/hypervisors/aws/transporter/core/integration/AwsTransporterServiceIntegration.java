/*
 * Connects the generic transporter integration contract to transporters that run on EC2 instances,
 * handing deployment, start and stop, upgrade, security-group, key and instance-type work to the
 * AWS deployment and host services. Discovery runs in phases: canStartDiscovery can refuse
 * scheduled runs, prepareForDiscovery makes sure the instance runs and applies pending port,
 * security-group and instance-type changes, and afterwards handleSucceededDiscovery or
 * cleanupFailedDiscovery finishes the run. The poweredOn flag links prepare and cleanup, so only
 * an instance started by this prepare call is stopped again. Most public methods wrap any
 * Throwable in TransporterServiceIntegrationException, while best-effort steps only pass errors to
 * alerter.error.
 */
package com.company.product.hypervisors.aws.transporter.core.integration;

import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterHostService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterService;
import com.company.product.hypervisors.aws.transporter.core.AwsTransporterServiceException;
import com.company.product.hypervisors.aws.transporter.core.integration.call.PrepareForDiscoveryAwsResponse;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentService;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.AwsTransporterDeploymentServiceException;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.call.DeployAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.call.RemoveAwsDeploymentInfoRequest;
import com.company.product.hypervisors.aws.transporter.core.integration.deploy.call.UpgradeAwsTransporterRequest;
import com.company.product.hypervisors.aws.transporter.core.model.AwsDeploymentInfo;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.progress.DummyStopListener;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.LinuxPkiCredentials;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.ChangeTransporterPortRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.ImportOnboardAwsTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.AbstractTransporterServiceIntegration;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegrationException;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.core.operation.ChangeLinuxTransporterPortOperation;
import com.company.product.services.transporter.core.operation.RefreshTransporterInfoOperation;
import com.company.product.services.transporter.management.LinuxTransporterManagementService;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.configuration.ConfigurationInfoService;
import com.company.product.services.util.lock.LockingConstants;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Transporter service integration implementation for AWS
 */
@Component
public class AwsTransporterServiceIntegration extends AbstractTransporterServiceIntegration {

    @Autowired
    private TransporterHostService transporterHostService;

    @Autowired
    private AwsTransporterHostService awsTransporterHostService;

    @Autowired
    private RefreshTransporterInfoOperation refreshTransporterInfoOperation;

    @Autowired
    private AwsTransporterDeploymentService awsTransporterDeploymentService;

    @Autowired
    private ChangeLinuxTransporterPortOperation changeLinuxTransporterPortOperation;

    @Autowired
    private AwsTransporterService awsTransporterService;

    @Autowired
    private ConfigurationInfoService configurationInfoService;

    @Autowired
    private TransporterService transporterService;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private LinuxTransporterManagementService linuxTransporterManagementService;

    /** {@inheritDoc} */
    @Override
    public DeployTransporterResponse deploy(final TransporterHost host, final ProgressListener progressListener, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        // The request carries only the host and the progress listener; any failure, errors
        // included, is rethrown wrapped around the original throwable.
        try {
            DeployAwsTransporterRequest deployRequest = new DeployAwsTransporterRequest().setTransporterHost(host).setProgressListener(progressListener);
            return awsTransporterDeploymentService.deploy(deployRequest);
        } catch (final Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
        try {
            // Every AWS transporter the host service returns is a candidate; this method does no
            // version filtering of its own.
            return awsTransporterHostService.getAwsTransporters();
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean canStartDiscovery(final DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        try {
            TransporterHost th = gr.reattach(request.getTransporterHost());
            boolean canStart = true;
            // Only scheduled runs are refused, and only when the operation mode reports
            // running-while-required. For example, that mode with initiator SCHEDULE gives false,
            // and the same mode with any other initiator gives true. A null initiator makes equals
            // throw, and the exception comes back wrapped.
            if (th.getAwsDeploymentInfo().getOperationMode().isRunningWhileRequired() && request.getInitiator().equals(AbstractRequest.INITIATOR.SCHEDULE)) {
                canStart = false;
            }

            return canStart;
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request) throws TransporterServiceIntegrationException {
        // Holds the result of checkAndStartIfNeeded for new transporters and stays false
        // otherwise. It goes into the response and is checked in the catch block, where a true
        // value stops the instance again.
        boolean poweredOn = false;
        // Assigned before the try block so the catch block can still reach the host to stop it; a
        // failure in this line is not wrapped.
        TransporterHost th = gr.reattach(request.getTransporterHost());
        try {
            ProgressListener pl = request.getProgressListener();
            // A new transporter must be running, must have security-group rules covering its
            // control port and data range, and must accept SSH with the stored key before
            // discovery may go on.
            if (request.isNew()) {
                poweredOn = awsTransporterDeploymentService.checkAndStartIfNeeded(th);
                if (!awsTransporterDeploymentService.isRunning(th)) {
                    throw new TransporterServiceIntegrationException(Lang.get("aws.services.transporter.cannot.start"));
                }

                // After each refresh, th is replaced with the result of gr.reattach, and the later
                // steps read ports and state from that replaced object.
                refreshTransporterInfoOperation.run(th);
                th = gr.reattach(th);

                List<Integer[]> requiredPortRanges = new ArrayList<>();
                // The control port is given as a one-port range, so port 6162 becomes {6162,
                // 6162}, next to the data range {start, end}.
                requiredPortRanges.add(new Integer[] { th.getPort() , th.getPort()});
                requiredPortRanges.add(new Integer[] { th.getDataPortRangeStart(), th.getDataPortRangeEnd() });

                boolean isSecurityGroupRulesValid = awsTransporterDeploymentService.checkSecurityGroupRules(th, requiredPortRanges);
                if (!isSecurityGroupRulesValid) {
                    throw new TransporterServiceException(Lang.get("aws.services.transporter.invalid.security.group.rules"));
                }

                // With no stored key material the SSH check is skipped entirely.
                if (th.getAwsDeploymentInfo().getKeyMaterial() != null) {
                    boolean isKeyValid = awsTransporterDeploymentService.isOsAccessibleViaSsh(th);
                    if (!isKeyValid) {
                        throw new TransporterServiceException(Lang.get("aws.services.transporter.invalid.key"));
                    }
                }
            }

            // An existing transporter that was automatically powered off is powered on and
            // refreshed again. A TransporterServiceException here is only reported, so preparation
            // continues, and poweredOn stays false on this path.
            if (!request.isNew()) {
                try {
                    refreshTransporterInfoOperation.run(th);
                    th = gr.reattach(th);
                    if (th.getStateInfo().getWasAutoPoweredOff()) {
                        transporterService.powerOnTransporter(th);
                        refreshTransporterInfoOperation.run(th);
                        th = gr.reattach(th);
                    }
                } catch (TransporterServiceException t) {
                    alerter.error(t);
                }
            }

            if (request.isChangeIsPending()) {
                // Computed before the port block, so the decision uses the host state before
                // setPort runs. An inbound-filter change alone is enough to rewrite the data-range
                // rules.
                final boolean needToChangeSecurityGroupRules = th.isDataPortChanged() || th.getAwsDeploymentInfo().isInboundFilterChanged();
                if (th.isPortChanged()) {
                    // Progress values 10, 15, 20 and 25 mark the port, data-range, instance-type
                    // and post-change refresh steps.
                    pl.report(10);

                    final Integer newPort = th.getPort();
                    // The stored port goes back to its previous value before the change runs; the
                    // requested port lives on only in newPort, which the change request receives.
                    transporterHostService.setPort(th, th.getPortPrevious());

                    // A one-element array lets the lambda set the flag, because lambdas may
                    // capture only effectively final locals. It becomes true right after the port
                    // operation returns, so a later security-group failure does not write newPort
                    // back.
                    final Boolean[] portChanged = new Boolean[] { Boolean.FALSE };

                    // th is reassigned elsewhere in this method, so the lambda gets this
                    // effectively final copy.
                    final TransporterHost finalTh = th;
                    try {
                        // The port change and its security-group update run together under the
                        // CHANGE_TRANSPORTER_PORT lock reason.
                        runRepoAwareOperation(th, LockingConstants.LOCK_REASON.CHANGE_TRANSPORTER_PORT, () -> {
                                // Change port
                                ChangeTransporterPortRequest changeTransporterPortRequest = new ChangeTransporterPortRequest().setTransporter(finalTh)
                                                                                                                .setNewPort(newPort)
                                                                                                                .setConnectionInfo(awsTransporterDeploymentService.getSshConnectionInfo(finalTh));

                                changeLinuxTransporterPortOperation.run(changeTransporterPortRequest);
                                portChanged[0] = Boolean.TRUE;

                                // Change Security group rules
                                String[] ipRanges = finalTh.getAwsDeploymentInfo().getInboundFilter().split(";");

                                List<Integer[]> openPortRanges = new ArrayList<>();
                                openPortRanges.add(new Integer[] { newPort, newPort });

                                List<Integer[]> removePortRanges = new ArrayList<>();
                                removePortRanges.add(new Integer[] { finalTh.getPortPrevious(), finalTh.getPortPrevious() });

                                awsTransporterDeploymentService.updateSecurityGroupRules(finalTh, openPortRanges, ipRanges, removePortRanges);
                        });
                    } catch (Throwable t) {
                        // if port change operation failed, restore current TH instance's port and persist it
                        if (!portChanged[0]) {
                            // Runs only when the port operation did not finish. A failure while
                            // storing newPort is reported, and the original throwable is still the
                            // one rethrown.
                            try {
                                // persist to DB
                                transporterHostService.setPortNoApply(th, newPort);
                            } catch (Throwable t2) {
                                alerter.error(t2);
                            }
                        }

                        // Rethrown to the outer catch, which stops the instance when this call
                        // powered it on and then wraps the failure.
                        throw t;
                    }
                }

                // The current data range is opened and the previous one removed. For example, a
                // move from 2500-3000 to 2600-3100 opens {2600, 3100} and removes {2500, 3000}.
                // When only the inbound filter changed, both ranges can be equal and only the IP
                // list differs.
                if (needToChangeSecurityGroupRules) {
                    pl.report(15);

                    String[] ipRanges = th.getAwsDeploymentInfo().getInboundFilter().split(";");

                    List<Integer[]> openPortRanges = new ArrayList<>();
                    openPortRanges.add(new Integer[] { th.getDataPortRangeStart(), th.getDataPortRangeEnd() });

                    List<Integer[]> removePortRanges = new ArrayList<>();
                    Integer[] range = { th.getDataPortRangeStartPrevious(), th.getDataPortRangeEndPrevious() };
                    removePortRanges.add(range);

                    awsTransporterDeploymentService.updateSecurityGroupRules(th, openPortRanges, ipRanges, removePortRanges);
                }

                if (th.getAwsDeploymentInfo().isInstanceTypeChanged()) {
                    pl.report(20);

                    // The stored instance type is updated only when the deployment service reports
                    // the change. A failed refresh afterwards is reported but does not fail the
                    // preparation.
                    boolean instanceTypeChanged = awsTransporterDeploymentService.changeInstanceType(th, th.getAwsDeploymentInfo().getInstanceType());
                    if (instanceTypeChanged) {
                        awsTransporterHostService.setInstanceType(th, th.getAwsDeploymentInfo().getInstanceType());
                    }
                    pl.report(25);
                    try {
                        refreshTransporterInfoOperation.run(th);
                    } catch (TransporterServiceException t) {
                        alerter.error(t);
                    }
                }
            }

            // The AWS-specific response carries poweredOn so cleanupFailedDiscovery can later
            // decide whether to stop the instance.
            return new PrepareForDiscoveryAwsResponse().setPoweredOn(poweredOn);
        } catch (final Throwable t) {
            // A failure to stop is only reported, so the throwable that ended preparation is the
            // one that gets wrapped.
            if (poweredOn) {
                try {
                    awsTransporterDeploymentService.stop(th);
                } catch (AwsTransporterDeploymentServiceException e) {
                    alerter.error(e);
                }
            }
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        // Upgrades are never refused at this level.
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public UpgradeTransporterResponse upgrade(final UpgradeTransporterRequest request) throws TransporterServiceIntegrationException {
        try {
            TransporterHost th = gr.reattach(request.getTransporterHost());
            final ProgressListener pl = request.getProgressListener();

            // A one-element holder so the lambda can hand back its result. It stays null when
            // there is no key material or when a swallowed deployment failure ends the upgrade,
            // and then the method returns null.
            final UpgradeTransporterResponse[] response = new UpgradeTransporterResponse[] { null };

            if (th.getAwsDeploymentInfo().getKeyMaterial() != null) {
                // Upgrade only if key material is available
                final TransporterHost finalTh = th;
                // The upgrade runs under the UPGRADE_TRANSPORTER lock reason.
                runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
                        try {
                            UpgradeAwsTransporterRequest upgradeRequest = new UpgradeAwsTransporterRequest().setTransporterHost(finalTh).setProgressListener(pl);
                            response[0] = awsTransporterDeploymentService.upgrade(upgradeRequest);
                            if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                                // If key changed - update it
                                String key = response[0].getKeyAsString();
                                // The host key is written only after a successful upgrade and only
                                // when the returned key is non-null and differs from the runtime
                                // key.
                                if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                                    transporterHostService.updateKey(th, key);
                                }
                            }
                        } catch (AwsTransporterDeploymentServiceException e) {
                            // In TRY_UPGRADE_OUTDATED mode a deployment failure is only reported
                            // and the method returns null. In every other mode it is rethrown and
                            // wrapped by the outer catch.
                            if (request.getUpgradeMode() != DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED) {
                                throw e;
                            } else {
                                alerter.error(e);
                            }
                        }
                });
            }
            return response[0];
        } catch (final Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException {
        // Failures here are reported and never thrown, so a successful discovery is not turned
        // into a failed one.
        try {
            // Update 'support64BitAmazonEbsRepository' flag if it differs from the detected value
            boolean support64BitAmazonEbsRepository = awsTransporterDeploymentService.isTransporterSupport64BitAmazonEbsRepository(transporterHost);

            // The flag is written only when the detected value differs from the stored one.
            if (transporterHost.getAwsDeploymentInfo().getSupport64BitAmazonEbsRepository() != support64BitAmazonEbsRepository) {
                awsTransporterHostService.setSupport64BitAmazonEbsRepository(transporterHost, support64BitAmazonEbsRepository);
            }
        } catch (final Throwable t) {
            alerter.error(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException {
        try {
            TransporterHost th = gr.reattach(request.getTransporterHost());
            // The cast expects the response that prepareForDiscovery produced. Any other type, or
            // a null response, raises an exception that comes back wrapped.
            PrepareForDiscoveryAwsResponse prepareResponse = (PrepareForDiscoveryAwsResponse) request.getResponse();
            // The instance is stopped only when the prepare step started it, and a failure to stop
            // is reported rather than thrown.
            if (prepareResponse.isPoweredOn()) {
                try {
                    awsTransporterDeploymentService.stop(th);
                } catch (AwsTransporterDeploymentServiceException e) {
                    alerter.error(e);
                }
            }
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {
        // Events for other discovery item types are ignored. For AWS items, onboard import runs
        // before the address update.
        if (event.getDi() instanceof AwsDiscoveryItem) {
            importOnboardAwsTransporter(event);
            updateAwsTransporterAddresses(event);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
        try {
            return awsTransporterHostService.getPoweredOnTransporters();
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    private void importOnboardAwsTransporter(DiscoveryItemUpdatedEvent event) {
        // Import happens only outside multitenancy mode, only for newly created items, and only
        // when the configuration reports an EC2 install. Only AwsTransporterServiceException is
        // caught; other exceptions reach the event caller.
        if (!MultitenancyInfoService.isMultitenancyModeEnabled() && event.isNew() && configurationInfoService.isAwsEc2Install()) {
            try {
                DiscoveryItem di = gr.reattach(event.getDi());
                if (di.isAccessible()) {
                    ImportOnboardAwsTransporterRequest request = new ImportOnboardAwsTransporterRequest();
                    // The import is requested asynchronously, so it runs without blocking the
                    // event handler.
                    request.setAsync(true);
                    awsTransporterService.importOnboardAwsTransporter(request);
                }
            } catch (AwsTransporterServiceException e) {
                alerter.error(e);
            }
        }
    }

    private void updateAwsTransporterAddresses(DiscoveryItemUpdatedEvent event) {
        try {
            DiscoveryItem di = gr.reattach(event.getDi());
            if (di.isAccessible()) {
                // The cast relies on handleDiscoveryItemUpdatedEvent having checked that the event
                // item is an AwsDiscoveryItem. An exception for one transporter leaves the loop,
                // so the transporters after it are not updated in this call.
                List<TransporterHost> transporters = awsTransporterHostService.getTransportersByDi((AwsDiscoveryItem)di);
                for (TransporterHost transporterHost : transporters) {
                    awsTransporterHostService.updateTransporterInfo(transporterHost);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // The boolean result is not used here; isRunning alone decides whether start
            // succeeded.
            awsTransporterDeploymentService.checkAndStartIfNeeded(th);

            if (!awsTransporterDeploymentService.isRunning(th)) {
                throw new TransporterServiceIntegrationException(Lang.get("aws.services.transporter.cannot.start"));
            }

            // Transporter info is refreshed before repositories are attached under the
            // START_TRANSPORTER lock reason; a false result becomes an error naming the host.
            transporterService.refreshTransporterInfo(th);
            boolean attached = attachRepositoriesOnTransporter(th, LockingConstants.LOCK_REASON.START_TRANSPORTER);
            if (!attached) {
                throw new TransporterServiceIntegrationException(Lang.get("aws.services.transporter.repo.cannot.attach", th.getName()));
            }
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // Repositories are detached first, under the STOP_TRANSPORTER lock reason, and the
            // instance is stopped only after that succeeds.
            boolean detached = detachRepositoriesOnTransporter(th, LockingConstants.LOCK_REASON.STOP_TRANSPORTER);
            if (!detached) {
                throw new TransporterServiceIntegrationException(Lang.get("aws.services.transporter.repo.cannot.detach", th.getName()));
            }

            // The boot configuration change over SSH runs only while the instance is running and
            // is skipped otherwise.
            if (awsTransporterDeploymentService.isRunning(th)) {
                linuxTransporterManagementService.changeBootConfigByLabel(awsTransporterDeploymentService.getSshConnectionInfo(th));
            }

            // A false result from stop becomes an error, which the catch then wraps again.
            boolean stopped = awsTransporterDeploymentService.stop(th);
            if (!stopped) {
                throw new TransporterServiceIntegrationException(Lang.get("aws.services.transporter.cannot.stop"));
            }
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // The removal request is built at once, so problems reading deployment info fail this
            // call. The removal itself runs later in a queued task under the system account, and
            // its failures are only reported.
            RemoveAwsDeploymentInfoRequest removeRequest = createRemoveAwsDeploymentInfoRequest(th);
            String taskName = Lang.get("services.transporter.deployment.task.terminate");
            taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), factory -> {
                try {
                    awsTransporterDeploymentService.remove(removeRequest);
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    private RemoveAwsDeploymentInfoRequest createRemoveAwsDeploymentInfoRequest(TransporterHost th) throws Exception {
        RemoveAwsDeploymentInfoRequest request = new RemoveAwsDeploymentInfoRequest();
        AwsDeploymentInfo deploymentInfo = th.getAwsDeploymentInfo();
        Ec2Instance ec2Instance = deploymentInfo.getEc2Instance();
        // Without an EC2 instance the request is returned with no fields set.
        if (ec2Instance != null) {
            Region region = ec2Instance.getRegion();
            AwsDiscoveryItem di = gr.reattach(region.getDiscoveryItem());
            request
                .setDi(di)
                .setRegionId(region.getUuid())
                .setInstanceId(ec2Instance.getInstanceId())
                .setKeyPairName(deploymentInfo.getKeypairName())
                .setSecurityGroupName(deploymentInfo.getSecurityGroupName())
                .setSecurityGroupId(deploymentInfo.getSecurityGroupId());
        }

        return request;
    }

    /** {@inheritDoc} */
    @Override
    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // When the host has an EC2 instance, its discovery record is refreshed first so the
            // following transporter info update works from current instance data.
            Ec2Instance sourceEc2Instance = getEc2Instance(th);
            if (sourceEc2Instance != null) {
                hypervisorDiscoveryService.refresh(sourceEc2Instance, DummyStopListener.INSTANCE);
            }

            awsTransporterHostService.updateTransporterInfo(th);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(final TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        // Not supported for AWS; always throws FeatureNotSupportedException, without wrapping it.
        throw new FeatureNotSupportedException();
    }

    /** {@inheritDoc} */
    @Override
    public DetectOrInjectKeyResponse injectKey(final TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            // Credentials come from the stored key material and user name, and the SSH port from
            // the deployment info. Only PackageDeploymentServiceException is wrapped; other
            // exceptions propagate unchanged.
            EntranceCredentials credentials = new LinuxPkiCredentials(th.getAwsDeploymentInfo().getKeyMaterial(), th.getAwsDeploymentInfo().getUserName());
            return awsTransporterDeploymentService.injectKey(th, th.getHost(), credentials, false, th.getAwsDeploymentInfo().getSshPort(), proxyTransporterHost);
        } catch (PackageDeploymentServiceException t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /** {@inheritDoc} */
    @Override
    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException {
        // Not supported for AWS; always throws FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    /**
     * The deployment service's answer is returned unchanged, and any failure comes back wrapped.
     */
    @Override
    public boolean isTerminated(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            return awsTransporterDeploymentService.isTerminated(th);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Reads the EC2 instance from the host's deployment info inside gr.readAndReturn. The result
     * is an unchecked cast to the generic type and is null when no instance is recorded.
     */
    private Ec2Instance getEc2Instance(final TransporterHost transporterHost) throws Exception {
        return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                return (T) gr.reattach(transporterHost).getAwsDeploymentInfo().getEc2Instance();
            }
        });
    }
}
