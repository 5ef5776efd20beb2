/*
 * Carries out the transporter lifecycle (deploy, upgrade, key injection, removal checks and
 * scheduled uninstall) for universal transporter hosts. Each host is routed by whichever
 * deployment info it carries: Hyper-V, Proxmox, physical or Oracle RMAN. Each operation reads
 * credentials, SSH port and OS type from the linked discovery item, builds a request and hands it
 * to the matching Windows, Linux or Proxmox deployment service. In the dispatching methods, when
 * several infos are set, Hyper-V is tried before Proxmox, then physical, then Oracle RMAN. Deploy,
 * upgrade, removal and key methods wrap any Throwable in TransporterServiceIntegrationException,
 * while discovery-item updates trigger asynchronous rediscovery and only alert on failure.
 */
package com.company.product.services.transporter.core.universal.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervDiscoveryItem;
import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostService;
import com.company.product.hypervisors.hyperv.transporter.core.HypervTransporterHostServiceException;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostService;
import com.company.product.hypervisors.oraclerman.transporter.core.OracleRmanTransporterHostServiceException;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.discovery.core.services.PhysicalDiscoveryItemService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostService;
import com.company.product.hypervisors.physical.transporter.core.PhysicalTransporterHostServiceException;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.PhysicalLinuxTransporterDeploymentService;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.PhysicalWindowsTransporterDeploymentService;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.DetectOrInjectPhysicalTransporterKeyRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.RemovePhysicalDeploymentInfoRequest;
import com.company.product.hypervisors.physical.transporter.core.integration.deploy.call.UpgradePhysicalTransporterRequest;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostService;
import com.company.product.hypervisors.proxmox.transporter.core.ProxmoxTransporterHostServiceException;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.ProxmoxTransporterDeploymentService;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.DeployProxmoxTransporterRequest;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.RemoveProxmoxDeploymentInfoRequest;
import com.company.product.hypervisors.proxmox.transporter.core.integration.deploy.call.UpgradeProxmoxTransporterRequest;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.credential.core.model.Credential;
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
import com.company.product.services.transporter.deploy.WindowsTransporterDeploymentService;
import com.company.product.services.transporter.deploy.WindowsTransporterDeploymentServiceException;
import com.company.product.services.transporter.deploy.call.DeployWindowsTransporterRequest;
import com.company.product.services.transporter.deploy.call.DetectOrInjectWindowsTransporterKeyRequest;
import com.company.product.services.transporter.deploy.call.RemoveWindowsDeploymentInfoRequest;
import com.company.product.services.transporter.deploy.call.UpgradeWindowsTransporterRequest;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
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

@Component
public class UniversalTransporterServiceIntegration extends AbstractTransporterServiceIntegration {

    /**
     * Performs deploy, upgrade, key injection and uninstall for Hyper-V hosts, which are handled
     * as Windows transporters with a plain username and password.
     */
    @Autowired
    private WindowsTransporterDeploymentService windowsTransporterDeploymentService;
    @Autowired
    private TransporterService transporterService;
    @Autowired
    private HypervTransporterHostService hypervTransporterHostService;
    @Autowired
    private OracleRmanTransporterHostService oracleRmanTransporterHostService;
    /**
     * Resolves the single physical discovery item of a host and the transporters linked to a
     * physical discovery item.
     */
    @Autowired
    private PhysicalTransporterHostService physicalTransporterHostService;
    @Autowired
    private TransporterHostService transporterHostService;
    /**
     * Physical and Oracle RMAN hosts share this service and the Linux one below; a discovery item
     * type of LINUX picks the Linux service, any other type picks this one.
     */
    @Autowired
    private PhysicalWindowsTransporterDeploymentService physicalWindowsTransporterDeploymentService;
    @Autowired
    private PhysicalLinuxTransporterDeploymentService physicalLinuxTransporterDeploymentService;
    @Autowired
    private ProxmoxTransporterDeploymentService proxmoxTransporterDeploymentService;
    /**
     * Supplies the stored credentials for a physical discovery item, used by
     * getEntranceCredentials(PhysicalDiscoveryItem).
     */
    @Autowired
    private PhysicalDiscoveryItemService physicalDiscoveryItemService;
    @Autowired
    private ProxmoxTransporterHostService proxmoxTransporterHostService;
    /**
     * Takes exclusive locks on physical and Oracle RMAN discovery items for the duration of an
     * upgrade.
     */
    @Autowired
    private LockService lockService;
    /**
     * Used only to find the proxy transporter when building the Hyper-V uninstall request.
     */
    @Autowired
    private TransporterDiscoveryService transporterDiscoveryService;

    /**
     * Installs a transporter on a Hyper-V or Proxmox host using the credentials of the host's
     * first discovery item. Any other deployment type ends in FeatureNotSupportedException.
     * Because Hyper-V is checked first, a host carrying both infos deploys as Hyper-V. The proxy
     * transporter argument is forwarded only on the Proxmox path.
     */
    @Override
    public DeployTransporterResponse deploy(TransporterHost transporterHost, ProgressListener progressListener, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            DeployTransporterResponse deployResponse;
            //support Hyper-V, and Proxmox.
            if (transporterHost.getHypervDeploymentInfo() != null) {
                // Username and password go straight into the Windows request; no SSH port is
                // involved on this path.
                HypervDiscoveryItem di = hypervTransporterHostService.getFirstDiscoveryItem(transporterHost);
                DeployWindowsTransporterRequest deployRequest = new DeployWindowsTransporterRequest()
                        .setTransporterHost(transporterHost)
                        .setProgressListener(progressListener)
                        .setUsername(di.getUsername())
                        .setPassword(di.getPassword());
                deployResponse = windowsTransporterDeploymentService.deploy(deployRequest);
            } else if (transporterHost.getProxmoxDeploymentInfo() != null) {
                ProxmoxDiscoveryItem di = proxmoxTransporterHostService.getFirstDiscoveryItem(transporterHost);
                // The Proxmox login is wrapped as a PASSWORD-type Credential and converted to
                // EntranceCredentials, the same conversion
                // getEntranceCredentials(ProxmoxDiscoveryItem) performs.
                EntranceCredentials entranceCredentials = CommonUtils.getEntranceCredentials(new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                        .setUsername(di.getUsername())
                        .setPassword(di.getPassword()));
                // Passed as is, so a null port stays null here, unlike injectKey, which
                // substitutes the default SSH port.
                Integer sshPort = di.getSshPort();
                DeployProxmoxTransporterRequest deployRequest = new DeployProxmoxTransporterRequest().
                        setTransporterHost(transporterHost).
                        setProgressListener(progressListener).
                        setEntranceCredentials(entranceCredentials)
                        .setProxyTransporterHost(proxyTransporterHost)
                        .setSshPort(sshPort);
                deployResponse = proxmoxTransporterDeploymentService.deploy(deployRequest);
            } else {
                throw new FeatureNotSupportedException();
            }
            return deployResponse;
        } catch (Throwable t) {
            // Catches Throwable, so the unsupported-type case, service failures and runtime errors
            // all reach the caller as the same checked exception.
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Universal transporters put no precondition on discovery; the request is not inspected.
     */
    @Override
    public boolean canStartDiscovery(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        return true;
    }


    @Override
    public PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request) throws TransporterServiceIntegrationException {
        // Nothing has to be prepared, so an empty response is returned.
        return new PrepareForDiscoveryResponse();
    }


    /**
     * Upgrades the transporter in place: reattaches the host, locks physical and Oracle RMAN
     * discovery items, runs the type-specific upgrade through runRepoAwareOperation with reason
     * UPGRADE_TRANSPORTER, then stores a new key if one came back. Returns SKIPPED when the host
     * has none of the four deployment infos, otherwise the response of the chosen deployment
     * service.
     */
    @Override
    public UpgradeTransporterResponse upgrade(UpgradeTransporterRequest request) throws TransporterServiceIntegrationException {
        // Held in a one-element array so the finally block can tell whether a lock was taken and
        // release exactly that container.
        LockContainer[] lockContainer = new LockContainer[]{null};
        try {
            // All later reads of deployment info, discovery items and the runtime key use this
            // reattached copy rather than the object inside the request.
            TransporterHost th = gr.reattach(request.getTransporterHost());
            // Example: a host with only Proxmox info passes this check; a host with no info at all
            // returns SKIPPED before any lock is requested or any service is called.
            if (th.getHypervDeploymentInfo() == null && th.getPhysicalDeploymentInfo() == null && th.getOracleRmanDeploymentInfo() == null && th.getProxmoxDeploymentInfo() == null) {
                return new UpgradeTransporterResponse(UpgradeTransporterResponse.RESULT.SKIPPED);
            }

            ProgressListener pl = request.getProgressListener();
            // Array holder because the lambda below cannot assign a captured local. It stays null
            // if a Windows deployment exception is swallowed in TRY_UPGRADE_OUTDATED mode, and
            // upgrade then returns null.
            UpgradeTransporterResponse[] response = new UpgradeTransporterResponse[]{null};

            // Only physical and Oracle RMAN discovery items are gathered for locking; Hyper-V and
            // Proxmox upgrades run without a discovery-item lock in this method. An Oracle RMAN
            // host can contribute several items.
            List<DiscoveryItem> discoveryItemsToLock = new ArrayList<>();
            if (th.getPhysicalDeploymentInfo() != null) {
                discoveryItemsToLock.add(physicalTransporterHostService.getDiscoveryItem(th));
            }
            if (th.getOracleRmanDeploymentInfo() != null) {
                discoveryItemsToLock.addAll(oracleRmanTransporterHostService.getDiscoveryItems(th));
            }
            if (!discoveryItemsToLock.isEmpty()) {
                // One owner is shared by every lock request so all items are locked together under
                // one labelled upgrade.
                LockOwner owner = LockOwner.create(Lang.get("services.transporter.lock.upgrade"));
                List<LockRequest> lockRequests = new ArrayList<>();
                for (DiscoveryItem discoveryItemToLock : discoveryItemsToLock) {
                    // One exclusive lock per item with reason UPGRADE_TRANSPORTER; the third
                    // argument is true for every item.
                    LockRequest lockRequest = LockRequest.exclusive(
                            discoveryItemToLock,
                            owner,
                            true,
                            LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER);
                    lockRequests.add(lockRequest);
                }
                // The container is stored before the assertion, so if assertLocked throws, the
                // finally block still unlocks whatever was granted.
                lockContainer[0] = lockService.lock(lockRequests, null);
                LockUtils.assertLocked(lockContainer[0]);
            }

            // Inside the operation, Hyper-V is tried first, then Proxmox, and otherwise the shared
            // physical and Oracle RMAN path; the chosen service's response is written to
            // response[0].
            runRepoAwareOperation(th, LockingConstants.LOCK_REASON.UPGRADE_TRANSPORTER, () -> {
                try {
                    if (th.getHypervDeploymentInfo() != null) {
                        HypervDiscoveryItem di = hypervTransporterHostService.getFirstDiscoveryItem(th);

                        UpgradeWindowsTransporterRequest upgradeRequest = new UpgradeWindowsTransporterRequest()
                                .setTransporterHost(th)
                                .setProgressListener(pl)
                                .setUsername(di.getUsername())
                                .setPassword(di.getPassword())
                                .setProxyTransporterHost(request.getProxyTransporterHost());
                        response[0] = windowsTransporterDeploymentService.upgrade(upgradeRequest);
                    } else if (th.getProxmoxDeploymentInfo() != null) {
                        ProxmoxDiscoveryItem di = proxmoxTransporterHostService.getFirstDiscoveryItem(th);
                        EntranceCredentials entranceCredentials = getEntranceCredentials(di);

                        UpgradeProxmoxTransporterRequest upgradeRequest = new UpgradeProxmoxTransporterRequest().
                                setTransporterHost(th).
                                setProgressListener(pl)
                                .setEntranceCredentials(entranceCredentials)
                                .setSshPort(di.getSshPort())
                                .setProxyTransporterHost(request.getProxyTransporterHost());
                        response[0] = proxmoxTransporterDeploymentService.upgrade(upgradeRequest);
                    } else {
                        // Physical and Oracle RMAN share one request type; only the source of
                        // credentials, port and OS type differs. When both infos exist, the
                        // physical item is used.
                        EntranceCredentials entranceCredentials;
                        Integer sshPort;
                        boolean isLinux;
                        if (th.getPhysicalDeploymentInfo() != null) {
                            PhysicalDiscoveryItem di = physicalTransporterHostService.getDiscoveryItem(th);
                            entranceCredentials = getEntranceCredentials(di);
                            sshPort = di.getSshPort();
                            // Any type other than LINUX, including null, selects the Windows
                            // physical deployment service below.
                            isLinux = PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType());
                        } else {
                            OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(th);
                            // Builds the same credentials as
                            // getEntranceCredentials(OracleRmanDiscoveryItem): the item's OS
                            // username and password.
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
                    }

                    //check if key has changed and we need to update the key
                    if (response[0].getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                        // Only a non-null key that differs from the stored runtime key triggers
                        // updateKey, so an upgrade returning the same key writes nothing. Example:
                        // stored K1, returned K2 leads to updateKey(th, K2); returned K1 or null
                        // leaves the host untouched.
                        String key = response[0].getKeyAsString();
                        if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                            transporterHostService.updateKey(th, key);
                        }
                    }
                } catch (WindowsTransporterDeploymentServiceException e) {
                    // Only Windows deployment failures can be tolerated. In TRY_UPGRADE_OUTDATED
                    // mode they go to the alerter and are swallowed. In every other mode, and for
                    // any other exception type, the failure propagates and is wrapped below.
                    if (request.getUpgradeMode() != DiscoverTransporterRequest.UPGRADE_MODE.TRY_UPGRADE_OUTDATED) {
                        throw e;
                    } else {
                        alerter.error(e);
                    }
                }
            });

            return response[0];
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        } finally {
            if (lockContainer[0] != null) {
                // Runs on success and on failure alike, but only when lockService.lock returned a
                // container.
                lockService.unlock(lockContainer[0]);
            }
        }
    }

    @Override
    public List<TransporterHost> getOutdatedTransportersCandidates() throws TransporterServiceIntegrationException {
        try {
            // Candidates are every stored TransporterHost whose type attribute is UNIVERSAL; no
            // version comparison happens here.
            return gr.getMultipleByAttribute(TransporterHost.class, null, "type", TransporterHost.TYPE.UNIVERSAL);
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public void handleSucceededDiscovery(TransporterHost transporterHost) throws TransporterServiceIntegrationException {
        // nop
    }

    @Override
    public void cleanupFailedDiscovery(CleanupFailedDiscoveryRequest request) throws TransporterServiceIntegrationException {
        // nop
    }

    /**
     * Routes a discovery-item change to the matching refresh helper by the item's runtime class;
     * items of any other class are ignored. No exception leaves this method because each helper
     * alerts instead of throwing.
     */
    @Override
    public void handleDiscoveryItemUpdatedEvent(DiscoveryItemUpdatedEvent event) {
        if (event.getDi() instanceof OracleRmanDiscoveryItem) {
            refreshLinkedOracleRmanTransporter((OracleRmanDiscoveryItem) event.getDi());
        } else if (event.getDi() instanceof HypervDiscoveryItem) {
            refreshLinkedHypervTransporter((HypervDiscoveryItem) event.getDi());
        } else if (event.getDi() instanceof PhysicalDiscoveryItem) {
            refreshLinkedPhysicalTransporter((PhysicalDiscoveryItem) event.getDi());
        } else if (event.getDi() instanceof ProxmoxDiscoveryItem) {
            refreshLinkedProxmoxTransporter((ProxmoxDiscoveryItem) event.getDi());
        }
    }

    @Override
    public List<TransporterHost> getPoweredOnTransporters() throws TransporterServiceIntegrationException {
        // No universal transporter is reported as powered on, matching powerOn and powerOff below,
        // which always refuse.
        return Collections.emptyList();
    }

    @Override
    public void powerOn(TransporterHost th) throws TransporterServiceIntegrationException {
        // Thrown directly, outside any try block, rather than wrapped in
        // TransporterServiceIntegrationException.
        throw new FeatureNotSupportedException("Universal transporter cannot be powered on");
    }

    @Override
    public void powerOff(TransporterHost th) throws TransporterServiceIntegrationException {
        throw new FeatureNotSupportedException("Universal transporter cannot be powered off");
    }

    /**
     * Collects inventory objects still bound to the transporter: Hyper-V hosts, the physical
     * machine, Oracle RMAN discovery items and Proxmox hosts. It drops those whose vid is in the
     * request's skipped list and allows removal only when nothing remains. Each deployment info is
     * checked independently, so a host carrying several infos adds items from each.
     */
    @Override
    public OperationCheckResponse canContinueRemoval(CanRemoveTransporterRequest request) throws TransporterServiceIntegrationException {
        try {
            List<Identifiable> blockingItems = new ArrayList<>();

            if (request.getTransporterHost().getHypervDeploymentInfo() != null) {
                List<HypervHost> hypervHosts = hypervTransporterHostService.getHypervHosts(request.getTransporterHost());
                // Maps each vid back to its host so skipped vids can be removed from the list by
                // object. If two hosts yield the same vid, only the last is mapped and only that
                // one is removed.
                Map<String, HypervHost> hostVidHostMap = new HashMap<>();
                Set<String> hostVidList = new HashSet<>();
                for (HypervHost hypervHost : hypervHosts) {
                    String hostVid = InventoryTypeService.toVid(hypervHost);
                    hostVidHostMap.put(hostVid, hypervHost);
                    hostVidList.add(hostVid);
                }
                // A null or empty skipped list leaves every host blocking. Example: hosts with
                // vids A and B and a skipped list of [B] leave only host A, so removal is blocked.
                if (request.getSkippedVidList() != null && !request.getSkippedVidList().isEmpty()) {
                    for (String hostVid : hostVidList) {
                        if (request.getSkippedVidList().contains(hostVid)) {
                            hypervHosts.remove(hostVidHostMap.get(hostVid));
                        }
                    }
                }
                blockingItems.addAll(hypervHosts);
            }

            if (request.getTransporterHost().getPhysicalDeploymentInfo() != null) {
                PhysicalMachine physicalMachine = request.getTransporterHost().getPhysicalDeploymentInfo().getPhysicalMachine();
                // A physical deployment info without a machine adds nothing.
                if (physicalMachine != null) {
                    String physicalMachineVid = InventoryTypeService.toVid(physicalMachine);
                    // Here a null skipped list is handled inline: the machine blocks unless its
                    // vid is explicitly listed.
                    if (request.getSkippedVidList() == null || !request.getSkippedVidList().contains(physicalMachineVid)) {
                        blockingItems.add(physicalMachine);
                    }
                }
            }

            if (request.getTransporterHost().getOracleRmanDeploymentInfo() != null) {
                // Same vid filtering as for Hyper-V hosts, applied to Oracle RMAN discovery items.
                List<OracleRmanDiscoveryItem> discoveryItems = oracleRmanTransporterHostService.getDiscoveryItems(request.getTransporterHost());
                Map<String, OracleRmanDiscoveryItem> discoveryItemVidDiscoveryItemMap = new HashMap<>();
                Set<String> discoveryItemVidList = new HashSet<>();
                for (OracleRmanDiscoveryItem discoveryItem : discoveryItems) {
                    String discoveryItemVid = InventoryTypeService.toVid(discoveryItem);
                    discoveryItemVidDiscoveryItemMap.put(discoveryItemVid, discoveryItem);
                    discoveryItemVidList.add(discoveryItemVid);
                }
                if (request.getSkippedVidList() != null && !request.getSkippedVidList().isEmpty()) {
                    for (String hostVid : discoveryItemVidList) {
                        if (request.getSkippedVidList().contains(hostVid)) {
                            discoveryItems.remove(discoveryItemVidDiscoveryItemMap.get(hostVid));
                        }
                    }
                }
                blockingItems.addAll(discoveryItems);
            }

            if (request.getTransporterHost().getProxmoxDeploymentInfo() != null) {
                // Same vid filtering again, for the Proxmox hosts of the deployment info.
                List<ProxmoxHost> proxmoxHosts = proxmoxTransporterHostService.getProxmoxHosts(request.getTransporterHost());
                Map<String, ProxmoxHost> hostVidHostMap = new HashMap<>();
                Set<String> hostVidList = new HashSet<>();
                for (ProxmoxHost proxmoxHost : proxmoxHosts) {
                    String hostVid = InventoryTypeService.toVid(proxmoxHost);
                    hostVidHostMap.put(hostVid, proxmoxHost);
                    hostVidList.add(hostVid);
                }
                if (request.getSkippedVidList() != null && !request.getSkippedVidList().isEmpty()) {
                    for (String hostVid : hostVidList) {
                        if (request.getSkippedVidList().contains(hostVid)) {
                            proxmoxHosts.remove(hostVidHostMap.get(hostVid));
                        }
                    }
                }
                blockingItems.addAll(proxmoxHosts);
            }


            // The blocking items go back with the response; the third argument is true only when
            // the list is empty, for instance when every bound object was skipped.
            return new OperationCheckResponse(blockingItems, null, blockingItems.isEmpty());
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public void scheduleDestroy(TransporterHost th) throws TransporterServiceIntegrationException {
        try {
            // A host with no deployment info has nothing to uninstall, so no task is queued.
            if (th.getHypervDeploymentInfo() == null && th.getPhysicalDeploymentInfo() == null && th.getOracleRmanDeploymentInfo() == null && th.getProxmoxDeploymentInfo() == null) {
                return;
            }
            if (th.getHypervDeploymentInfo() != null) {
                RemoveWindowsDeploymentInfoRequest removeRequest = createRemoveWindowsDeploymentInfoRequest(th);
                String taskName = Lang.get("services.transporter.deployment.task.uninstall");
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), (tw) -> {
                    try {
                        windowsTransporterDeploymentService.remove(removeRequest);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                });
            } else if (th.getProxmoxDeploymentInfo() != null) {
                RemoveProxmoxDeploymentInfoRequest removeRequest = createRemoveProxmoxDeploymentInfoRequest(th);
                String taskName = Lang.get("services.transporter.deployment.task.uninstall");
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), (tw) -> {
                    try {
                        proxmoxTransporterDeploymentService.remove(removeRequest);
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                });
            } else {
                // Covers both physical and Oracle RMAN hosts; the linux flag set while building
                // the request picks the Linux or Windows service inside the task.
                RemovePhysicalDeploymentInfoRequest removeRequest = createRemovePhysicalDeploymentInfoRequest(th);
                String taskName = Lang.get("services.transporter.deployment.task.uninstall");
                taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), (tw) -> {
                    try {
                        if (removeRequest.isLinux()) {
                            physicalLinuxTransporterDeploymentService.remove(removeRequest);
                        } else {
                            physicalWindowsTransporterDeploymentService.remove(removeRequest);
                        }
                    } catch (Throwable t) {
                        alerter.error(t);
                    }
                });
            }
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public void refreshTransporterInfo(TransporterHost th) throws TransporterServiceIntegrationException {
        // nop
    }

    @Override
    public DetectOrInjectKeyResponse detectOrInjectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        // The call always goes to injectKey with the same arguments, so detection and injection
        // behave identically here.
        return injectKey(th, proxyTransporterHost);
    }

    @Override
    public DetectOrInjectKeyResponse injectKey(TransporterHost th, TransporterHost proxyTransporterHost) throws TransporterServiceIntegrationException {
        try {
            if (th.getHypervDeploymentInfo() != null) {
                HypervDiscoveryItem di = hypervTransporterHostService.getFirstDiscoveryItem(th);

                // The Windows key request targets the transporter host's own address, not an
                // address taken from the discovery item.
                DetectOrInjectWindowsTransporterKeyRequest injectRequest = new DetectOrInjectWindowsTransporterKeyRequest()
                        .setHost(th.getHost())
                        .setEntranceCredentials(new UsernamePasswordCredentials(di.getUsername(), di.getPassword()))
                        .setProxyTransporterHost(proxyTransporterHost);

                return windowsTransporterDeploymentService.injectKey(injectRequest);
            } else if (th.getProxmoxDeploymentInfo() != null) {
                ProxmoxDiscoveryItem di = proxmoxTransporterHostService.getFirstDiscoveryItem(th);
                EntranceCredentials credentials = new UsernamePasswordCredentials(di.getUsername(), di.getPassword());
                // Example: a Proxmox item with no SSH port set uses
                // CommonConstants.DEFAULT_SSH_PORT; a set port such as 2222 is passed unchanged.
                Integer sshPort = di.getSshPort() == null ? CommonConstants.DEFAULT_SSH_PORT : di.getSshPort();
                return proxmoxTransporterDeploymentService.injectKey(th, th.getHost(), credentials, false, sshPort, proxyTransporterHost);
            } else if (th.getPhysicalDeploymentInfo() != null) {
                // The physical path reads the machine straight from the deployment info and
                // addresses it by its host name or IP. A null machine fails here, and the failure
                // is wrapped below.
                PhysicalMachine pm = th.getPhysicalDeploymentInfo().getPhysicalMachine();
                PhysicalDiscoveryItem di = pm.getDiscoveryItem();

                DetectOrInjectPhysicalTransporterKeyRequest injectRequest = new DetectOrInjectPhysicalTransporterKeyRequest()
                        .setHost(pm.getHostnameOrIp())
                        .setEntranceCredentials(getEntranceCredentials(di))
                        .setSshPort(di.getSshPort())
                        .setLinux(PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType()));

                if (injectRequest.isLinux()) {
                    return physicalLinuxTransporterDeploymentService.detectOrInjectKey(injectRequest);
                } else {
                    return physicalWindowsTransporterDeploymentService.detectOrInjectKey(injectRequest);
                }
            } else if (th.getOracleRmanDeploymentInfo() != null) {
                OracleRmanDiscoveryItem di = oracleRmanTransporterHostService.getFirstDiscoveryItem(th);

                // Oracle RMAN reuses the physical key request, addressed to the discovery item's
                // host and routed by the item's OS type.
                DetectOrInjectPhysicalTransporterKeyRequest injectRequest = new DetectOrInjectPhysicalTransporterKeyRequest()
                        .setHost(di.getHost())
                        .setEntranceCredentials(getEntranceCredentials(di))
                        .setSshPort(di.getSshPort())
                        .setLinux(OracleRmanDiscoveryItem.TYPE.LINUX.equals(di.getType()));

                if (injectRequest.isLinux()) {
                    return physicalLinuxTransporterDeploymentService.detectOrInjectKey(injectRequest);
                } else {
                    return physicalWindowsTransporterDeploymentService.detectOrInjectKey(injectRequest);
                }
            } else {
                return null;
            }
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    @Override
    public DetectTransporterKeyOnHostResponse detectTransporterKeyOnHost(DetectTransporterKeyOnHostRequest request) throws TransporterServiceIntegrationException {
        // Always fails; key detection on a host is not offered for universal transporters.
        throw new FeatureNotSupportedException();
    }

    /**
     * Requests an asynchronous rediscovery of every transporter linked to the changed Oracle RMAN
     * item, with upgrade mode MUST_UPGRADE_OUTDATED and skipOnLockFail set. No proxy transporter
     * is set for this type, unlike the three helpers below.
     */
    private void refreshLinkedOracleRmanTransporter(OracleRmanDiscoveryItem di) {
        try {
            List<TransporterHost> transporters = oracleRmanTransporterHostService.getTransportersByDi(di);
            for (TransporterHost transporter : transporters) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest()
                        .setTransporterHost(transporter)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                request.setAsync(true).setSkipOnLockFail(true);
                transporterService.discover(request);
            }
        } catch (TransporterServiceException | OracleRmanTransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    private void refreshLinkedHypervTransporter(HypervDiscoveryItem di) {
        try {
            List<TransporterHost> transporters = hypervTransporterHostService.getTransportersByDi(di);
            // The proxy transporter is resolved once from the discovery item and shared by every
            // rediscovery request in the loop.
            TransporterHost proxyTransporterHost = HypervUtils.getProxyTransporter(gr, di);
            for (TransporterHost transporter : transporters) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest()
                        .setTransporterHost(transporter)
                        .setProxyTransporterHost(proxyTransporterHost)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                request.setAsync(true).setSkipOnLockFail(true);
                transporterService.discover(request);
            }
        } catch (TransporterServiceException | HypervTransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    private void refreshLinkedProxmoxTransporter(ProxmoxDiscoveryItem di) {
        try {
            List<TransporterHost> transporters = proxmoxTransporterHostService.getTransportersByDi(di);
            // Same flow as the Hyper-V helper, with the proxy resolved through ProxmoxUtils from
            // the changed item.
            TransporterHost proxyTransporterHost = ProxmoxUtils.getProxyTransporter(gr, di);
            for (TransporterHost transporter : transporters) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest()
                        .setTransporterHost(transporter)
                        .setProxyTransporterHost(proxyTransporterHost)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                request.setAsync(true).setSkipOnLockFail(true);
                transporterService.discover(request);
            }
        } catch (TransporterServiceException | ProxmoxTransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    private void refreshLinkedPhysicalTransporter(PhysicalDiscoveryItem di) {
        try {
            List<TransporterHost> transporters = physicalTransporterHostService.getTransportersByDi(di);
            // Same flow again for physical items, with the proxy resolved through PhysicalUtils.
            TransporterHost proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
            for (TransporterHost transporter : transporters) {
                DiscoverTransporterRequest request = new DiscoverTransporterRequest()
                        .setTransporterHost(transporter)
                        .setProxyTransporterHost(proxyTransporter)
                        .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
                request.setAsync(true).setSkipOnLockFail(true);
                transporterService.discover(request);
            }
        } catch (TransporterServiceException | PhysicalTransporterHostServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Builds the Hyper-V uninstall request from the first Hyper-V host in the deployment info. The
     * request is filled inside the read callback and returned after it completes. An empty host
     * list makes get(0) throw, which scheduleDestroy wraps.
     */
    private RemoveWindowsDeploymentInfoRequest createRemoveWindowsDeploymentInfoRequest(TransporterHost th) throws Exception {
        RemoveWindowsDeploymentInfoRequest request = new RemoveWindowsDeploymentInfoRequest();
        gr.read(() -> {
            TransporterHost localTh = gr.reattach(th);
            HypervHost hypervHost = localTh.getHypervDeploymentInfo().getHypervHosts().get(0);
            HypervDiscoveryItem di = hypervHost.getDiscoveryItem();

            // The proxy is looked up from the host passed in, while host name and credentials come
            // from the reattached localTh.
            TransporterHost proxyTransporter = transporterDiscoveryService.getProxyTransporterFromDeploymentInfo(th);

            request.setHost(hypervHost.getHostNameOrIp())
                    .setUsername(di.getUsername())
                    .setPassword(di.getPassword())
                    .setProxyTransporterHost(proxyTransporter);
        });
        return request;
    }

    /**
     * Same pattern for Proxmox: the first Proxmox host's address, its discovery item's credentials
     * and SSH port, and a proxy resolved through ProxmoxUtils. An empty host list makes get(0)
     * throw.
     */
    private RemoveProxmoxDeploymentInfoRequest createRemoveProxmoxDeploymentInfoRequest(TransporterHost th) throws Exception {
        RemoveProxmoxDeploymentInfoRequest request = new RemoveProxmoxDeploymentInfoRequest();
        gr.read(() -> {
            TransporterHost localTh = gr.reattach(th);
            ProxmoxHost proxmoxHost = localTh.getProxmoxDeploymentInfo().getProxmoxHosts().get(0);
            ProxmoxDiscoveryItem di = proxmoxHost.getDiscoveryItem();
            String host = proxmoxHost.getHostNameOrIp();
            EntranceCredentials entranceCredentials = getEntranceCredentials(di);
            Integer sshPort = di.getSshPort();

            TransporterHost proxyTransporter = ProxmoxUtils.getProxyTransporter(gr, di);

            request.setHost(host)
                    .setEntranceCredentials(entranceCredentials).setSshPort(sshPort).setProxyTransporterHost(proxyTransporter);
        });
        return request;
    }

    /**
     * Fills one request for either a physical or an Oracle RMAN host, with physical info taking
     * precedence. Only the physical path sets a proxy transporter; for Oracle RMAN it stays null.
     */
    private RemovePhysicalDeploymentInfoRequest createRemovePhysicalDeploymentInfoRequest(TransporterHost th) throws Exception {
        RemovePhysicalDeploymentInfoRequest request = new RemovePhysicalDeploymentInfoRequest();
        gr.read(() -> {
            TransporterHost localTh = gr.reattach(th);

            TransporterHost proxyTransporter = null;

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
                // The OS type travels in the request as the linux flag so the queued task can pick
                // the deployment service without reloading the item.
                isLinux = PhysicalDiscoveryItem.TYPE.LINUX.equals(di.getType());
                proxyTransporter = PhysicalUtils.getProxyTransporter(gr, di);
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
                    .setProxyTransporterHost(proxyTransporter)
                    .setLinux(isLinux);
        });
        return request;
    }

    /**
     * Physical credentials come from the stored credential record looked up through
     * physicalDiscoveryItemService, then are converted by CommonUtils.
     */
    private EntranceCredentials getEntranceCredentials(PhysicalDiscoveryItem di) {
        return CommonUtils.getEntranceCredentials(physicalDiscoveryItemService.getCredentials(di));
    }

    /**
     * Uses the item's OS username and password, the same pair that upgrade and the Oracle RMAN
     * uninstall path build inline.
     */
    private EntranceCredentials getEntranceCredentials(OracleRmanDiscoveryItem di) {
        return new UsernamePasswordCredentials(di.getOsUsername(), di.getOsPassword());
    }


    /**
     * The Proxmox username and password are wrapped as a PASSWORD-type Credential before
     * conversion, matching the inline conversion in deploy.
     */
    private EntranceCredentials getEntranceCredentials(ProxmoxDiscoveryItem di) {
        return CommonUtils.getEntranceCredentials(new Credential().setType(CommonConstants.CREDENTIAL_TYPE.PASSWORD)
                .setUsername(di.getUsername())
                .setPassword(di.getPassword()));
    }

}
