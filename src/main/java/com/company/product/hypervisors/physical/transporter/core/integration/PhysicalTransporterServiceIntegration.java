/*
 * Plugs transporters on physical machines into the generic transporter integration: deployment,
 * upgrade, removal and key detection all pick the Linux or the Windows deployment service from the
 * type of a discovery item. Connection data comes from the PhysicalDiscoveryItem when the host has
 * physical deployment info, and otherwise from the first OracleRmanDiscoveryItem of the host;
 * deploy, upgrade and both private request builders repeat this choice. Upgrade takes exclusive
 * locks on every linked discovery item before any remote work and releases them in a finally
 * block. Removal is queued as a background task, and an updated physical discovery item triggers
 * asynchronous rediscovery of the transporters linked to it. Power management is not supported,
 * and most failures reach the caller wrapped in TransporterServiceIntegrationException.
 */
package com.company.product.hypervisors.physical.transporter.core.integration;

import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.PhysicalLinuxTransporterDeploymentService;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.PhysicalTransporterDeploymentServiceException;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.PhysicalWindowsTransporterDeploymentService;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DeployPhysicalTransporterRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DetectOrInjectPhysicalTransporterKeyRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.RemovePhysicalDeploymentInfoRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.deploy.core.dto.EntranceCredentials;
import com.company.product.services.deploy.core.dto.UsernamePasswordCredentials;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.CanRemoveTransporterRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostRequest;
import com.company.product.services.transporter.core.call.DetectTransporterKeyOnHostResponse;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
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
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean so the generic transporter code can reach it through the
 * AbstractTransporterServiceIntegration contract; every collaborator below is injected by field.
 */
@Component
public class PhysicalTransporterServiceIntegration extends AbstractTransporterServiceIntegration {

    /**
     * Used for every host whose discovery item type is anything other than LINUX, which includes a
     * null type.
     */
    @Autowired
    private PhysicalWindowsTransporterDeploymentService physicalWindowsTransporterDeploymentService;

    /**
     * Used only when the discovery item type equals LINUX.
     */
    @Autowired
    private PhysicalLinuxTransporterDeploymentService physicalLinuxTransporterDeploymentService;

    /**
     * Used only by refreshLinkedPhysicalTransporter, to start rediscovery of linked transporters.
     */
    @Autowired
    private TransporterService transporterService;

    /**
     * Resolves the PhysicalDiscoveryItem of a host and, in the other direction, the transporters
     * linked to an item or a hostname.
     */
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;

    /**
     * Used only by upgrade, to lock the discovery items of the host for the length of the upgrade.
     */
    @Autowired
    private LockService lockService;

    /**
     * Source of the stored credentials that getEntranceCredentials converts.
     */
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;

    /**
     * Persists a new key when an upgrade reports one that differs from the stored key.
     */
    @Autowired
    private TransporterHostService transporterHostService;

    /**
     * Supplies OracleRmanDiscoveryItem data for hosts that have no physical deployment info.
     */
    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;

    /**
     * Builds one deploy request from the discovery item of the host and hands it to the
     * OS-specific service, returning that service's response unchanged; the proxy host is passed
     * through as given.
     */
    @Override
    public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            EntranceCredentials entranceCredentials;
            Integer sshPort;
            boolean isLinux;
            // Physical deployment info takes priority; a host that has both physical and
            // OracleRman info is deployed with the physical item's data.
            if (transporterHost.getPhysicalDeploymentInfo() != null) {
                PhysicalDiscoveryItem di = physicalTransporterHostService.getDiscoveryItem(transporterHost);
                entranceCredentials = getEntranceCredentials(di);
                sshPort = di.getSshPort();
                // Example: a type of WINDOWS, or a null type, yields false here and sends the
                // request to the Windows service.
                isLinux = PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType());

            } else {
                // Only the first OracleRman item is used, so when several items share the host,
                // the OS credentials, port and type of that first item decide the deployment.
                OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(transporterHost);
                entranceCredentials = new UsernamePasswordCredentials(di.getOsUsername(), di.getOsPassword());
                sshPort = di.getSshPort();
                isLinux = OracleRmanDiscoveryItem.TYPE.LINUX.equals(di.getType());
            }

            DeployPhysicalTransporterRequest deployRequest = new DeployPhysicalTransporterRequest()
                    .setTransporterHost(transporterHost)
                    .setProgressListener(progressListener)
                    .setEntranceCredentials(entranceCredentials)
                    .setProxyTransporterHost(proxyTransporterHost)
                    .setSshPort(sshPort);

            if (isLinux) {
                return physicalLinuxTransporterDeploymentService.deploy(deployRequest);
            } else {
                return physicalWindowsTransporterDeploymentService.deploy(deployRequest);
            }

        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Returns transporters of type PHYSICAL as upgrade candidates, whatever their version; any
     * failure of the lookup is wrapped.
     */
    @Override
    public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
        try {
            return gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.PHYSICAL);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Physical transporters impose no precondition of their own on discovery.
     */
    @Override
    public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        return true;
    }

    /**
     * Nothing has to be prepared before discovering a physical transporter, so an empty response
     * is returned.
     */
    @Override
    public PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request) throws TransporterServiceIntegrationException {
        // do nothing
        return new PrepareForDiscoveryResponse();
    }

    /**
     * Refuses upgrade when the host's physical discovery item is set to use an existing agent; in
     * every other case the superclass decides.
     */
    @Override
    public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        try {
            // OracleRman-only hosts skip the existing-agent check and go straight to the
            // superclass.
            if (request.getTransporterHost().getPhysicalDeploymentInfo() != null) {
                PhysicalDiscoveryItem di = physicalTransporterHostService.getDiscoveryItem(request.getTransporterHost());
                if (di.getUseExistingAgent()) {
                    // cannot upgrade existing agent
                    return false;
                }
            }
            return super.canStartUpgrade(request);
        } catch (Exception t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Locks the discovery items, runs the OS-specific upgrade inside runRepoAwareOperation, saves
     * a changed key and unlocks. In TRY_UPGRADE_OUTDATED mode a failing deployment call is alerted
     * and the method returns whatever response was stored, possibly null.
     */
    @Override
    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws TransporterServiceIntegrationException {
        // Stays null until the lock call returns, which tells the finally block whether there is
        // anything to release.
        final LockContainer[] lockContainer = {null};
        try {
            TransporterHost th = gr.reattach(request.getTransporterHost());
            ProgressListener pl = request.getProgressListener();
            // A one-element array lets the lambda below hand its result back out, since a captured
            // local must be effectively final.
            UpgradeTransporterResponse[] response = {null};

            // Items from both sources are collected, so a host with physical and OracleRman
            // deployment info has all of its items locked together.
            List<DiscoveryItem> discoveryItemsToLock = new ArrayList<>();
            if (th.getPhysicalDeploymentInfo() != null) {
                discoveryItemsToLock.add(physicalTransporterHostService.getDiscoveryItem(th));
            }
            if (th.getOracleRmanDeploymentInfo() != null) {
                discoveryItemsToLock.addAll(oracleRmanTransporterHostService.getDiscoveryItems(th));
            }

            // All lock requests share this one owner, so the whole set is taken and released as a
            // unit.
            LockOwner owner = LockOwner.create(Lang.get("services.transporter.lock.upgrade"));
            List<LockRequest> lockRequests = new ArrayList<>();
            for (DiscoveryItem discoveryItemToLock : discoveryItemsToLock) {
                LockRequest lockRequest = LockRequest.exclusive(discoveryItemToLock, owner, true, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER);
                lockRequests.add(lockRequest);
            }
            // All items are requested in a single call and the result is asserted before any
            // remote work starts, so the upgrade never runs against an item it does not hold.
            lockContainer[0] = lockService.lock(lockRequests, null);
            LockUtils.assertLocked(lockContainer[0]);

            runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
                try {
                    EntranceCredentials entranceCredentials;
                    Integer sshPort;
                    boolean isLinux;
                    // The same source choice as in deploy is repeated here on the reattached host.
                    if (th.getPhysicalDeploymentInfo() != null) {
                        PhysicalDiscoveryItem di = physicalTransporterHostService.getDiscoveryItem(th);
                        entranceCredentials = getEntranceCredentials(di);
                        sshPort = di.getSshPort();
                        isLinux = PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType());

                    } else {
                        OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(th);
                        entranceCredentials = new UsernamePasswordCredentials(di.getOsUsername(), di.getOsPassword());
                        sshPort = di.getSshPort();
                        isLinux = OracleRmanDiscoveryItem.TYPE.LINUX.equals(di.getType());
                    }

                    UpgradePhysicalTransporterRequest upgradeRequest = new UpgradePhysicalTransporterRequest()
                            .setTransporterHost(th)
                            .setProgressListener(pl)
                            .setEntranceCredentials(entranceCredentials)
                            .setSshPort(sshPort)
                            .setProxyTransporterHost(request.getProxyTransporterHost());

                    if (isLinux) {
                        response[0] = physicalLinuxTransporterDeploymentService.upgrade(upgradeRequest);
                    } else {
                        response[0] = physicalWindowsTransporterDeploymentService.upgrade(upgradeRequest);
                    }

                    // Only a SUCCEEDED result can change the stored key.
                    if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                        // save key if it differs from the known one
                        String key = response[0].getKeyAsString();
                        // Example: stored key "k1" and reported key "k2" leads to updateKey; a
                        // reported null or "k1" leaves the host unchanged.
                        if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                            transporterHostService.updateKey(th, key);
                        }
                    }
                } catch (PhysicalTransporterDeploymentServiceException e) {
                    // Example: if the Linux service throws here in TRY_UPGRADE_OUTDATED mode,
                    // response[0] is never assigned, the failure goes to the alerter and upgrade
                    // returns null; in any other mode the exception is rethrown and wrapped below.
                    if (request.getUpgradeMode() == DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED) {
                        // log as alert and continue
                        alerter.error(e);
                    } else {
                        throw e;
                    }
                }

            });

            return response[0];
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        } finally {
            // Runs on success and on failure; when locking itself threw, the container is still
            // null and nothing is unlocked.
            if (lockContainer[0] != null) {
                lockService.unlock(lockContainer[0]);
            }
        }
    }

    @Override
    public void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException {

    }

    @Override
    public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException {

    }

    /**
     * Reacts only to physical discovery items; events for any other item type are ignored.
     */
    @Override
    public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {
        if (event.getDi() instanceof PhysicalDiscoveryItem) {
            refreshLinkedPhysicalTransporter((PhysicalDiscoveryItem) event.getDi());
        }
    }

    /**
     * An empty list means no physical transporter is ever treated as powered on.
     */
    @Override
    public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
        // no power management is available for physical transporters
        return Collections.emptyList();
    }

    /**
     * Throws on every call; physical transporters have no power control.
     */
    @Override
    public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
        // no power management is available for physical transporters
        throw new FeatureNotSupportedException("Physical transporter cannot be powered on");
    }

    /**
     * Throws on every call, matching powerOn.
     */
    @Override
    public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
        // no power management is available for physical transporters
        throw new FeatureNotSupportedException("Physical transporter cannot be powered off");
    }

    /**
     * Collects the items that still depend on the transporter host, leaves out those whose vid is
     * in the skipped list, and allows removal only when none remain. Example: OracleRman items
     * with vids A and B and a skipped list of [B] leave [A] blocking, so the response reports
     * false.
     */
    @Override
    public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException {
        try {
            List<Identifiable> blockingItems = new ArrayList<>();
            if (request.getTransporterHost().getPhysicalDeploymentInfo() != null) {
                final PhysicalMachine physicalMachine = request.getTransporterHost().getPhysicalDeploymentInfo().getPhysicalMachine();
                // A host with physical deployment info but no machine contributes no blocking
                // item.
                if (physicalMachine != null) {
                    final String physicalMachineVid = InventoryTypeService.toVid(physicalMachine);

                    // The physical machine blocks the removal unless it is in the skipped list
                    if ((request.getSkippedVidList() == null || !request.getSkippedVidList().contains(physicalMachineVid))) {
                        blockingItems.add(physicalMachine);
                    }
                }
            }
            if (request.getTransporterHost().getOracleRmanDeploymentInfo() != null) {
                final List<OracleRmanDiscoveryItem> discoveryItems = oracleRmanTransporterHostService.getDiscoveryItems(request.getTransporterHost());
                // Maps each vid back to its item so that a skipped vid can be removed from the
                // item list by object.
                Map<String, OracleRmanDiscoveryItem> discoveryItemVidDiscoveryItemMap = new HashMap<>();
                // A set, so a vid shared by two items is checked only once.
                Set<String> discoveryItemVidList = new HashSet<>();
                for (OracleRmanDiscoveryItem discoveryItem : discoveryItems) {
                    final String discoveryItemVid = InventoryTypeService.toVid(discoveryItem);
                    discoveryItemVidDiscoveryItemMap.put(discoveryItemVid, discoveryItem);
                    discoveryItemVidList.add(discoveryItemVid);
                }
                // The hosts block the removal unless they are in the skipped list
                if (request.getSkippedVidList() != null && !request.getSkippedVidList().isEmpty()) {
                    // check which hosts are on the request and remove them from the blocking items
                    for (String hostVid : discoveryItemVidList) {
                        if (request.getSkippedVidList().contains(hostVid)) {
                            discoveryItems.remove(discoveryItemVidDiscoveryItemMap.get(hostVid));
                        }
                    }
                }
                blockingItems.addAll(discoveryItems);
            }
            // The final flag is true exactly when no blocking item is left.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Reads all connection data now, on the caller's thread, and queues the actual uninstall; the
     * task later works only from that prepared request. A failure while preparing is wrapped and
     * thrown, while a failure inside the task only reaches the alerter.
     */
    @Override
    public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            final RemovePhysicalDeploymentInfoRequest removeRequest = createRemovePhysicalDeploymentInfoRequest(th);
            // schedule removal of the physical transporter
            String taskName = Lang.get("services.transporter.deployment.task.uninstall");
            // The task runs under the system account, not under the account of the caller.
            taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), (factory) -> {
                try {
                    // The OS flag was fixed when the request was built, so a later change to the
                    // discovery item does not change which service removes the transporter.
                    if (removeRequest.isLinux()) {
                        physicalLinuxTransporterDeploymentService.remove(removeRequest);
                    } else {
                        physicalWindowsTransporterDeploymentService.remove(removeRequest);
                    }
                } catch (Throwable t) {
                    alerter.error(t);
                }
            });
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {

    }

    /**
     * Builds the key request from the stored host data, adds the proxy given by the caller and
     * lets the OS-specific service detect the key or install one.
     */
    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            DetectOrInjectPhysicalTransporterKeyRequest injectRequest = createDetectOrInjectPhysicalTransporterKeyRequest(th);
            // The builder does not set a proxy, so it must be set here before the call.
            injectRequest.setProxyTransporterHost(proxyTransporterHost);
            if (injectRequest.isLinux()) {
                return physicalLinuxTransporterDeploymentService.detectOrInjectKey(injectRequest);
            } else {
                return physicalWindowsTransporterDeploymentService.detectOrInjectKey(injectRequest);
            }
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        return null;
    }

    /**
     * Works from raw host, credentials and port in the request rather than from a stored
     * transporter host, and only detects a key because detectOnly is set.
     */
    @Override
    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException {
        try {
            final DetectOrInjectPhysicalTransporterKeyRequest injectRequest = new DetectOrInjectPhysicalTransporterKeyRequest()
                    .setHost(request.getHost())
                    .setEntranceCredentials(request.getEntranceCredentials())
                    .setSshPort(request.getSshPort())
                    .setProxyTransporterHost(request.getProxyTransporterHost())
                    .setDetectOnly(true);
            final DetectOrInjectKeyResponse injectKeyResponse;
            switch (request.getTargetOs()) {
                case LINUX:
                    injectKeyResponse = physicalLinuxTransporterDeploymentService.detectOrInjectKey(injectRequest);
                    break;
                case WINDOWS:
                    injectKeyResponse = physicalWindowsTransporterDeploymentService.detectOrInjectKey(injectRequest);
                    break;
                // Target OS values other than LINUX and WINDOWS reach the caller as a wrapped
                // FeatureNotSupportedException.
                default:
                    throw new FeatureNotSupportedException();
            }

            // Only ALREADY_EXIST counts as present; every other result is reported as absent and
            // no key is set on the response.
            if (injectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.ALREADY_EXIST)) {
                return new DetectTransporterKeyOnHostResponse().setPresentOnHost(true).setKey(injectKeyResponse.getKey());
            }
            return new DetectTransporterKeyOnHostResponse().setPresentOnHost(false);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Delegates the hostname lookup; a failure there is not wrapped in this method.
     */
    @Override
    public TransporterHost getVmAgentOnHost(String hostname) throws TransporterServiceIntegrationException {
        return physicalTransporterHostService.getPhysicalTransporterByHost(hostname);
    }

    /**
     * For each transporter linked to the item, queues an asynchronous discovery that must upgrade
     * an outdated transporter and is skipped if locks cannot be taken. The proxy is resolved once
     * from the item and shared by all of those requests.
     */
    private void refreshLinkedPhysicalTransporter(PhysicalDiscoveryItem di) {
        try {
            List<TransporterHost> transporters = physicalTransporterHostService.getTransportersByDi(di);
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            for (TransporterHost transporter : transporters) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest()
                        .setTransporterHost(transporter)
                        .setProxyTransporterHost(proxyTransporter)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                // Async and skip-on-lock-fail mean the event handler neither waits for discovery
                // nor fails when an upgrade already holds the locks.
                request.setAsync(true).setSkipOnLockFail(true);
                transporterService.discover(request);
            }
        } catch (TransporterServiceException | PhysicalTransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Fills the request inside the callback passed to gr.read and returns it once that call has
     * finished; a failure inside the callback reaches the caller as an exception.
     */
    private RemovePhysicalDeploymentInfoRequest createRemovePhysicalDeploymentInfoRequest(TransporterHost th) throws Exception {
        RemovePhysicalDeploymentInfoRequest request = new RemovePhysicalDeploymentInfoRequest();
        gr.read(() -> {
            TransporterHost localTh = gr.reattach(th);
            String host;
            EntranceCredentials entranceCredentials;
            Integer sshPort;
            boolean isLinux;
            // Stays null on the OracleRman branch, so only physical hosts are removed through a
            // proxy.
            TransporterHost proxyTransporter = null;
            if (localTh.getPhysicalDeploymentInfo() != null) {
                PhysicalMachine pm = localTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                // The physical branch reaches the item through the machine in the deployment info
                // rather than through physicalTransporterHostService, and takes the host name or
                // IP from that machine.
                PhysicalDiscoveryItem di = pm.getDiscoveryItem();
                host = pm.getHostnameOrIp();
                entranceCredentials = getEntranceCredentials(di);
                sshPort = di.getSshPort();
                isLinux = PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType());
                proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);

            } else {
                OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(localTh);
                // For OracleRman hosts the address comes from the first discovery item.
                host = di.getHost();
                entranceCredentials = new UsernamePasswordCredentials(di.getOsUsername(), di.getOsPassword());
                sshPort = di.getSshPort();
                isLinux = OracleRmanDiscoveryItem.TYPE.LINUX.equals(di.getType());
            }
            request.setHost(host)
                    .setEntranceCredentials(entranceCredentials)
                    .setSshPort(sshPort)
                    .setProxyTransporterHost(proxyTransporter)
                    .setLinux(isLinux);
        });
        return request;
    }

    /**
     * Mirrors the removal builder without the proxy lookup; detectOrInjectKey sets the proxy after
     * this returns.
     */
    private DetectOrInjectPhysicalTransporterKeyRequest createDetectOrInjectPhysicalTransporterKeyRequest(TransporterHost th) throws Exception {
        DetectOrInjectPhysicalTransporterKeyRequest request = new DetectOrInjectPhysicalTransporterKeyRequest();
        gr.read(() -> {
            TransporterHost localTh = gr.reattach(th);
            String host;
            EntranceCredentials entranceCredentials;
            Integer sshPort;
            boolean isLinux;
            if (localTh.getPhysicalDeploymentInfo() != null) {
                PhysicalMachine pm = localTh.getPhysicalDeploymentInfo().getPhysicalMachine();
                PhysicalDiscoveryItem di = pm.getDiscoveryItem();
                host = pm.getHostnameOrIp();
                entranceCredentials = getEntranceCredentials(di);
                sshPort = di.getSshPort();
                isLinux = PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType());

            } else {
                OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(localTh);
                host = di.getHost();
                entranceCredentials = new UsernamePasswordCredentials(di.getOsUsername(), di.getOsPassword());
                sshPort = di.getSshPort();
                isLinux = OracleRmanDiscoveryItem.TYPE.LINUX.equals(di.getType());
            }

            request.setHost(host)
                    .setEntranceCredentials(entranceCredentials)
                    .setSshPort(sshPort)
                    .setLinux(isLinux);
        });
        return request;
    }

    /**
     * Converts the stored credentials of the item into the EntranceCredentials form the deployment
     * requests expect.
     */
    private EntranceCredentials getEntranceCredentials(PhysicalDiscoveryItem di) {
        return CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di));
    }
}
