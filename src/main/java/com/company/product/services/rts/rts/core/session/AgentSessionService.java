/*
 * Opens and closes recovery sessions that run through an agent on a target host. When the context
 * names no transporter, a session installs a new agent: the OS comes from the VM's OS type or from
 * trying Windows and then Linux. It then records a volatile agent object and a default transporter
 * host. When the context names a transporter, the session reuses it, building connection info from
 * its runtime info. Every state change on the context happens under its lock. Closing runs cleanup
 * or snapshot revert, reports removal or marks the object obsolete, unlocks resources and then
 * destroys any protective snapshot.
 */
package com.company.product.services.rts.rts.core.session;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.physical.discovery.core.model.PhysicalDiscoveryItem;
import com.company.product.services.agent.AgentService;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.AgentServiceException;
import com.company.product.services.agent.requests.AgentInstallRequest;
import com.company.product.services.agent.volatiles.AgentVolatileObjectInfo;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.dto.TransporterHostProxyInfoDto;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.session.CommonSessionService;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.DoVmSnapshotActionResponse;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.scanserver.core.ScanServerServiceException;
import com.company.product.services.snapshot.SnapshotService;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.services.util.volatiles.integration.VolatileObjectInfo;
import com.nakivo.nbr.controller.utils.HashUtils;

import java.util.Collections;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class AgentSessionService extends CommonSessionService {
    /**
     * Handles install, prerequisite checks and cleanup whenever the session context is Windows.
     */
    @Autowired
    @Qualifier("WindowsAgentService")
    private AgentService windowsAgentService;

    /**
     * Handles install, prerequisite checks and cleanup for non-Windows sessions, and is the second
     * attempt during OS detection.
     */
    @Autowired
    @Qualifier("LinuxAgentService")
    private AgentService linuxAgentService;


    @Autowired
    private SnapshotService snapshotService;

    @Autowired
    protected HypervisorDiscoveryService hypervisorDiscoveryService;

    /**
     * Name given to the transporter host that installAgentToHost builds for a freshly installed
     * agent.
     */
    private final String VM_AGENT_NAME_DEFAULT = "vm agent";

    /**
     * Chooses between installing a new agent and reusing an existing transporter, based on whether
     * the context carries a transporter vid.
     */
    public void openAgentSession(@NN AgentSessionContext context) throws RtsItemRecoveryServiceException,
            AgentServiceException, ScanServerServiceException {
        // Outside production mode the session is marked active with host info taken straight from
        // the context's IP and credential, so no agent is installed and no credential type is
        // checked.
        if (!VersionService.isProductionMode()) {
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
            context.setHostInfo(new HostInfo(context.getIpAddress(),
                    context.getCredential().getUsername(),
                    context.getCredential().getPassword()));
            return;
        }

        // Runs before any remote work, so an unsupported credential type fails fast with
        // FeatureNotSupportedException.
        assertSupportedCredentialType(context.getCredential().getType());

        // Stays null here, so no stop listener reaches the install requests built below.
        StopListener stopListener = null;
        Credential credential = getCredential(context);
        // Copies the context's proxy info onto the credential, or clears it.
        // handleProxyTransporter may later overwrite it with the VM's own proxy transporter.
        credential.setTransporterHostProxyInfo(context.getTransporterHostProxyInfo() != null
                ? context.getTransporterHostProxyInfo().toTransporterHostProxyInfo() : null);

        if (context.getTransporterVid() == null) {
            alerter.l7info("services.agent.session.start.new", context.getUuid(), credential.getUsername()); //NON-NLS

            installNewAgentOnHost(context, stopListener, credential);
        } else {
            alerter.l7info("services.agent.session.start.existing", context.getUuid(), credential.getUsername()); //NON-NLS

            // Prerequisites are checked for an existing agent only when the context asks for it
            // and a username is present. Windows passes no port, while Linux passes the context
            // port.
            if (context.isCheckPrerequisites() && context.getCredential().getUsername() != null) {
                try {
                    if (context.isWindows()) {
                        windowsAgentService.checkPrerequisites(credential, null);
                    } else {
                        linuxAgentService.checkPrerequisites(credential, context.getPort());
                    }
                } catch (AgentServiceException ex) {
                    // repackAndThrow always throws, so the next line only ends this branch.
                    repackAndThrow(ex, credential, context.getPort());
                    throw new FeatureNotSupportedException();
                } catch (Throwable th) {
                    // Any other failure, including runtime errors from the agent service, is
                    // wrapped so callers see a single exception type.
                    throw new RtsItemRecoveryServiceException(th);
                }
            }

            useExistingAgentOnHost(context, credential);
        }
    }

    /**
     * Install, the optional volatile object record and activation form one unit: if any step
     * fails, the session is closed and the partly installed agent is removed before the error is
     * rethrown.
     */
    private void installNewAgentOnHost(@NN AgentSessionContext context,
                                       StopListener stopListener,
                                       Credential credential) throws RtsItemRecoveryServiceException {
        try {
            installAgentToHost(context, credential, stopListener);

            // The volatile agent object is recorded only when the install was not asked to clean
            // up after failures itself.
            if (!context.isRunCleanupOnFailures()) {
                createAgentVolatileObject(context);
            }

            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
            }
        } catch (Throwable th) {
            // The state becomes CLOSED before uninstalling, so readers holding the lock do not see
            // an active session while cleanup runs.
            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
            }

            // Passing true skips the removal report, because the volatile object may never have
            // been created on this path.
            uninstallAgent(context, true);

            throw new RtsItemRecoveryServiceException(th);
        }
    }

    /**
     * Builds connection details for an already deployed transporter instead of installing
     * anything. If the transporter cannot be found, the session stays in its current state after
     * an error alert.
     */
    private void useExistingAgentOnHost(@NN AgentSessionContext context, Credential credential) {
        TransporterHost th;
        try {
            th = InventoryUtils.getExisting(gr, context.getTransporterVid());
        } catch (ItemNoLongerExistsException e) {
            // When the inventory item is gone, the transporter host stored on the context is the
            // fallback.
            th = context.getTransporterHost();
        }

        if (th == null) {
            alerter.l7error(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));

            return;
        }

        Integer sshPort = null;

        // For a Linux transporter deployed on a physical machine, the SSH port comes from that
        // machine's discovery item, and only when a username is set.
        if (th.isLinuxTransporter() && context.getCredential().getUsername() != null
                && th.getPhysicalDeploymentInfo() != null) {
            PhysicalDiscoveryItem di = gr.reattach(th.getPhysicalDeploymentInfo()
                    .getPhysicalMachine().getDiscoveryItem());

            sshPort = di.getSshPort();
        }

        // Fallback order for the SSH port: discovery item, then the context port, then the
        // default. For example, a context port of 2222 with no discovery value gives 2222.
        if (sshPort == null) {
            sshPort = (context.getPort() != null) ? context.getPort().intValue() : CommonConstants.DEFAULT_SSH_PORT;
        }

        TransporterHostProxyInfoDto transporterHostProxyInfoDto = (context.getTransporterHostProxyInfo() != null)
                ? context.getTransporterHostProxyInfo().toTransporterHostProxyInfoDto() : null;

        // The key and fingerprint come from the transporter's runtime info, while the login comes
        // from the session credential. The agent port is the transporter's port, separate from
        // sshPort.
        HostInfo hostInfo = new HostInfo()
                .setHost(th.getHost())
                .setFingerprint(th.getRuntimeInfo().getFingerprintInBytes())
                .setKey(th.getRuntimeInfo().getKeyInBytes())
                .setUsername(credential.getUsername())
                .setPassword(credential.getPassword())
                .setPort(th.getPort())
                .setSshPort(sshPort)
                .setPrivateKey(credential.getPrivateKey())
                .setTransporterHostProxyInfoDto(transporterHostProxyInfoDto);

        synchronized (context.getLOCK()) {
            context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);
            context.setHostInfo(hostInfo);
        }
    }

    /**
     * A no-op outside production mode, matching openAgentSession, which installs nothing there.
     */
    public void closeAgentSession(@NN AgentSessionContext context) {
        if (!VersionService.isProductionMode()) {
            return;
        }

        // Uninstall runs first because a Windows revert reads the snapshot id, which
        // destroySnapshot clears afterwards.
        uninstallAgent(context, false);

        destroySnapshot(context);
    }

    /**
     * Removes the protective snapshot if one was taken. Failures are only logged, so closing the
     * session still completes.
     */
    private void destroySnapshot(AgentSessionContext context) {
        try {
            String snapshotId = context.getSnapshotId();
            if (null != snapshotId) {
                VirtualMachine vm = InventoryUtils.get(gr, context.getVid());
                if (null != vm) {
                    snapshotService.destroySnapshot(vm, snapshotId);
                    // Clearing the id makes a second close skip the snapshot work.
                    context.setSnapshotId(null);
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Does nothing when the context has no host info. The host info is cleared once cleanup has
     * run, so a repeated call is a no-op.
     */
    private void uninstallAgent(AgentSessionContext context, boolean ignoreRemoveReport) {
        HostInfo hostInfo = context.getHostInfo();

        if (!Objects.isNull(hostInfo)) {
            // Sessions using an existing transporter return here, so their agent is not cleaned
            // up, their host info stays set and resources are not unlocked on this path.
            if (context.getTransporterVid() != null) {
                return;
            }

            Throwable error = null;

            try {
                if (context.isWindows()) {
                    // For Windows, reverting the protective snapshot replaces agent cleanup; Linux
                    // always runs cleanup.
                    if (context.isRevertSnapshot()) {
                        revertToSnapshot(context);
                    } else {
                        windowsAgentService.cleanup(hostInfo);
                    }
                } else {
                    linuxAgentService.cleanup(hostInfo);
                }
            } catch (Throwable th) {
                alerter.error(th);

                error = th;
            } finally {
                // Host info is cleared even when cleanup throws, which keeps this method from
                // running cleanup twice.
                context.setHostInfo(null);
            }

            // The failed-install path stops here, before the removal report and before
            // unlockResources.
            if (ignoreRemoveReport) {
                return;
            }

            try {
                // A cleanup error is rethrown into the catch below, so the agent is marked
                // obsolete rather than reported as removed.
                if (Objects.nonNull(error)) {
                    throw error;
                }

                ReportObjectRemovedRequest request = new ReportObjectRemovedRequest()
                        .setHvType(CommonConstants.HvType.NONE)
                        .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                        .setObjectType(ResourceConstants.TYPE.AGENT)
                        .setObjectIdentifier(context.getUuid());

                volatileObjectService.reportRemoval(request);
            } catch (Throwable th) {
                // Uses the creation request saved by createAgentVolatileObject to mark the agent
                // object obsolete. A failure here is logged and does not hide the original error.
                MarkObsoleteRequest request = new MarkObsoleteRequest()
                        .setObjects(Collections.singletonList(context.getAgentVolatileObject()));

                try {
                    volatileObjectService.markObsolete(request);
                } catch (VolatileObjectServiceException ex) {
                    getAlerter().error(ex);
                }

                getAlerter().error(th);
            } finally {
                // Resources are unlocked whether the removal report succeeded or not.
                unlockResources(context);
            }
        }
    }

    /**
     * Rolls the VM back to the protective snapshot and powers it back on if it was running when
     * the snapshot was taken. Errors are logged, not thrown.
     */
    private void revertToSnapshot(AgentSessionContext context) {
        try {
            String snapshotId = context.getSnapshotId();
            alerter.l7info("services.agent.revert.snapshot.start", snapshotId, context.getUuid()); //NON-NLS
            if (null != snapshotId) {
                VirtualMachine vm = InventoryUtils.get(gr, context.getVid());
                if (null != vm) {
                    snapshotService.revertToSnapshot(vm, snapshotId);
                    if (context.isSnapshotPowerOn()) {
                        hypervisorDiscoveryService.changeVmPowerState(
                                new ChangeVmPowerStateRequest(vm, true));
                    }
                }
            }
            alerter.l7info("services.agent.revert.snapshot.finish", snapshotId, context.getUuid()); //NON-NLS
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Picks the agent OS, installs the agent, stores the host info on the context, and builds a
     * default transporter host if the context has none.
     */
    private void installAgentToHost(AgentSessionContext context, Credential credential, StopListener stopListener)
            throws RtsItemRecoveryServiceException, AgentServiceException {
        HostInfo hostInfo;

        // Any connection type other than IP counts as virtual, so a known VM's OS type can choose
        // the agent directly.
        boolean virtualConnection = !AgentSessionContext.CONNECTION_TYPE.IP.equals(context.getConnectionType());

        VirtualMachine vm = null;
        if (context.getVid() != null) {
            vm = InventoryUtils.getExisting(gr, context.getVid());
            // This must run before the install so the credential carries the VM's proxy
            // transporter, if it has one.
            handleProxyTransporter(vm, credential);
        }

        if (virtualConnection && vm != null) {
            VirtualMachine.OS_TYPE osType = vm.getOsType();

            boolean isWindows = VirtualMachine.OS_TYPE.WINDOWS.equals(osType);
            boolean isUnknown = VirtualMachine.OS_TYPE.UNKNOWN.equals(osType);

            context.setWindows(isWindows);

            // An UNKNOWN OS type falls back to the same Windows-then-Linux detection that IP
            // connections use.
            if (isUnknown) {
                hostInfo = detectAndInstallAgent(credential, context, stopListener);
            } else {
                if (isWindows) {
                    // Direct installs pass skipRetries false, while detection passes true so a
                    // wrong-OS attempt fails quickly.
                    hostInfo = installWindowsAgent(credential, context, stopListener, false);
                } else {
                    hostInfo = installLinuxAgent(credential, context, stopListener, false);
                }
            }

            context.setHostInfo(hostInfo);
        } else {
            hostInfo = detectAndInstallAgent(credential, context, stopListener);

            context.setHostInfo(hostInfo);
        }

        // The transporter host is built from the installed agent's host info. The key is hex
        // encoded, the fingerprint is encoded, and a null agent port falls back to the default
        // agent port.
        if (context.getTransporterHost() == null) {
            RuntimeInfo ri = new RuntimeInfo()
                    .setKey(DeployUtils.encodeHex(hostInfo.getKey()))
                    .setFingerprint(HashUtils.encodeFingerprint(hostInfo.getFingerprint()));

            TransporterHost th = new TransporterHost()
                    .setName(VM_AGENT_NAME_DEFAULT)
                    .setHost(hostInfo.getHost())
                    .setPort((hostInfo.getPort() != null) ? hostInfo.getPort().intValue() : CommonConstants.DEFAULT_AGENT_PORT)
                    .setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
                    .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
                    .setLoadFactor(CommonConstants.DEFAULT_LOAD_FACTOR)
                    .setLoggingLevel(TransporterHost.LOGGING_LEVEL.AUTO)
                    .setIsProxyTransporter(false)
                    .setRuntimeInfo(ri);

            context.setTransporterHost(th);
        }
    }

    private HostInfo installLinuxAgent(Credential credential, AgentSessionContext context, StopListener stopListener,
                                       boolean skipRetries) throws AgentServiceException, RtsItemRecoveryServiceException {
        // The Linux request does not set checkPrerequisites, so installAgent skips both the
        // prerequisite check and snapshot creation for it.
        AgentInstallRequest request = new AgentInstallRequest()
                .setCredential(credential)
                .setStopListener(stopListener)
                .setPort(context.getPort())
                .setSkipRetries(skipRetries)
                .setUseCheckService(context.isCheckService())
                .setRunCleanupOnFailures(context.isRunCleanupOnFailures())
                .setContext(context);

        return installAgent(linuxAgentService, context, request);
    }

    private HostInfo installWindowsAgent(Credential credential, AgentSessionContext context, StopListener stopListener,
                                         boolean skipRetries) throws AgentServiceException, RtsItemRecoveryServiceException {
        // Only this request sets checkPrerequisites, so a protective snapshot can only be taken
        // for Windows installs.
        AgentInstallRequest request = new AgentInstallRequest()
                .setCredential(credential)
                .setStopListener(stopListener)
                .setPort(context.getPort())
                .setCheckPrerequisites(true)
                .setSkipRetries(skipRetries)
                .setUseCheckService(context.isCheckService())
                .setRunCleanupOnFailures(context.isRunCleanupOnFailures())
                .setContext(context);

        return installAgent(windowsAgentService, context, request);
    }

    /**
     * Runs prerequisites and any protective snapshot, then installs. Every failure leaves as
     * RtsItemRecoveryServiceException, except that repackAndThrow may rethrow the original
     * AgentServiceException.
     */
    private HostInfo installAgent(AgentService agentService, AgentSessionContext context, AgentInstallRequest request)
            throws RtsItemRecoveryServiceException, AgentServiceException {
        try {
            if (request.isCheckPrerequisites()) {
                agentService.checkPrerequisites(request.getCredential(), request.getPort());
                // The snapshot is taken only after prerequisites pass, so a host that fails the
                // check gets no snapshot.
                if (context.isCreateSnapshot()) {
                    createSnapshot(context);
                }
            }

            // A missing application type is sent as the name of APP_TYPE.NONE.
            request.setAppType(context.getApplicationType() == null
                    ? FlrConstants.APP_TYPE.NONE.name()
                    : context.getApplicationType().name());

            return agentService.install(request);
        } catch (AgentServiceException ex) {
            repackAndThrow(ex, request.getCredential(), request.getPort());
            throw new FeatureNotSupportedException();
        } catch (Throwable th) {
            throw new RtsItemRecoveryServiceException(th);
        }
    }

    /**
     * Takes the protective snapshot and records its id, plus whether the VM was powered on, for a
     * later revert. A failed snapshot or a missing VM is only alerted, and the install goes on.
     */
    private void createSnapshot(AgentSessionContext context) {
        try {
            VirtualMachine vm = InventoryUtils.get(gr, context.getVid());
            if (null != vm) {
                DoVmSnapshotActionResponse response = snapshotService.createSnapshot(vm);
                if (response.isFailed()) {
                    alerter.l7error("services.agent.cannot.create.protective.snapshot", context.getUuid());
                } else {
                    context.setSnapshotId(response.getSnapshotId());
                    context.setSnapshotPowerOn(vm.getPowerState() == VmSummaryProvider.POWER_STATE.ON);
                }
            } else {
                alerter.l7warn("services.agent.vm.not.found", context.getUuid());
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    /**
     * Tries Windows first and then possibly Linux, and returns the first host info obtained.
     * Errors are kept in e1 for Windows and e2 for Linux to choose which one to report.
     */
    public HostInfo detectAndInstallAgent(Credential credential, AgentSessionContext context, StopListener stopListener)
            throws RtsItemRecoveryServiceException {

        HostInfo hostInfo = null;

        Exception e1 = null;
        Exception e2 = null;

        boolean isSourceWindows = context.isSourceWindows();
        boolean tryInstallAgentLinux = context.isTryInstallAgentLinux();

        // 1) WINDOWS
        try {
            hostInfo = installWindowsAgent(credential, context, stopListener, true);
            
            if (Objects.nonNull(hostInfo)) {
                context.setWindows(true);
            }
        } catch (RtsItemRecoveryServiceException ex) {
            // These codes mean a Windows host was reached but failed a specific check, so they are
            // rethrown at once and Linux is never tried.
            if (Objects.nonNull(ex.getCode())) {
                switch (ex.getCode()) {
                    case MSISCSI_NOT_INSTALLED:
                    case MSISCSI_NOT_RUN:
                    case MSISCSI_DETECTION_ERROR:
                    case NET_NOT_FOUND:
                    case NET_DETECTION_ERROR:
                    case USER_NOT_ADMIN:
                    case FIREWALL_ENABLED:
                    case POWERSHELL_2_REQUIRED:
                    case NET_ACCESS_DENIED:
                    case LOGON_TYPE_NOT_GRANTED:
                    case INVALID_CREDENTIAL:
                    case WINDOWS_ERROR_1330:
                    case MSADWS_DETECTION_ERROR:
                    case ALREADY_EXISTS:
                    case ACCESS_DENIED:
                    case UNSUPPORTED_OS:
                        throw ex;
                }
            }

            e1 = ex;
        } catch (Exception e) {
            e1 = e;
        }

        // 2) LINUX
        if (hostInfo == null && (tryInstallAgentLinux || !isSourceWindows)) {
            try {
                hostInfo = installLinuxAgent(credential, context, stopListener, true);
                
                if (hostInfo != null) {
                    context.setWindows(false);
                }
            } catch (Exception e) {
                // A Linux failure on a Windows source is dropped, so the Windows error gets
                // reported instead.
                if (!isSourceWindows) {
                    e2 = e;
                }
            }
        }

        // 3) ERROR
        if (hostInfo == null) {
            // Example: a non-Windows source whose Windows and Linux attempts both throw sets both
            // errors, skips the next check and reports the Linux error.
            boolean bothAgentsWereTried = e1 != null && e2 != null;

            // Example: a Windows source with Linux allowed, where both attempts throw, leaves e2
            // null and throws the Windows error here.
            if (!bothAgentsWereTried && (context.isSourceWindows() || context.isWindows())
                    && e1 != null) {
                throw new RtsItemRecoveryServiceException(e1);
            }

            if (e2 != null) {
                throw new RtsItemRecoveryServiceException(e2);
            }

            // Reached only when neither attempt left a usable error to rethrow. Both are logged
            // and a generic all-installs-failed error names the IP address.
            alerter.error(e1);
            alerter.error(e2);

            throw new RtsItemRecoveryServiceException(Lang.get("services.agent.all.installs.failed", context.getIpAddress()));
        }

        return hostInfo;
    }

    /**
     * Records the installed agent as a volatile object keyed by the session uuid. It includes its
     * login, key, fingerprint, OS and any proxy transporter vid, and keeps the request so
     * uninstallAgent can mark it obsolete later.
     */
    private void createAgentVolatileObject(AgentSessionContext context) throws RtsItemRecoveryServiceException {
        try {
            HostInfo hostInfo = context.getHostInfo();
            Credential credential = getCredential(context);

            VirtualMachine vm = null;
            TransporterHost proxyTransporterHost = null;
            if (context.getVid() != null) {
                vm = InventoryUtils.getExisting(gr, context.getVid());
                // The proxy lookup is repeated here only to get the proxy transporter's vid for
                // the stored record.
                proxyTransporterHost = handleProxyTransporter(vm, credential);
            }

            VolatileObjectInfo volatileInfo = new AgentVolatileObjectInfo()
                    .setHost(hostInfo.getHost())
                    .setUsername(hostInfo.getUsername())
                    .setPassword(hostInfo.getPassword())
                    .setKey(hostInfo.getKey())
                    .setFingerprint(hostInfo.getFingerprint())
                    .setWindows(context.isWindows())
                    .setTransporterHostProxyInfoVid((proxyTransporterHost != null) ? InventoryTypeService.toVid(proxyTransporterHost) : null);

            ReportObjectCreatedRequest request = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(ResourceConstants.TYPE.AGENT.toString())
                    .setObjectInfo(volatileInfo)
                    .setObjectType(ResourceConstants.TYPE.AGENT)
                    .setObjectIdentifier(context.getUuid());

            volatileObjectService.create(request);

            context.setAgentVolatileObject(request);
        } catch (Throwable th) {
            getAlerter().error(th);

            throw new RtsItemRecoveryServiceException(th);
        }
    }

    /**
     * Turns an agent error into a recovery error. A missing reason becomes a connection-timeout
     * message, an empty description rethrows the original, and otherwise the description and
     * reason are thrown after logging.
     */
    private void repackAndThrow(AgentServiceException ex, Credential credential, Integer port) throws AgentServiceException, RtsItemRecoveryServiceException {
        AgentServiceConstants.REASON reason = ex.getReason();

        if (Objects.isNull(reason)) {
            throw new RtsItemRecoveryServiceException(Lang.get("services.rts.recovery.server.connection.timeout", 
                    Lang.get("services.rts.link.requirements")), ex);
        }

        String description = reason.getDescription(credential.getUsername(), port);

        if (StringUtils.isEmpty(description)) {
            throw ex;
        }

        alerter.error(ex);

        throw new RtsItemRecoveryServiceException(description, reason);
    }

    /**
     * Accepts only password, private key and master password credentials; any other type throws
     * FeatureNotSupportedException.
     */
    private void assertSupportedCredentialType(ApiConstants.CREDENTIAL_TYPE type) {
        switch (type) {
            case PASSWORD:
            case PRIVATE_KEY:
            case MASTER_PASSWORD:
                break;
            default:
                throw new FeatureNotSupportedException("Not supported credentials type " + type + "."); //NON-NLS
        }
    }

    /**
     * Only VMs that can name a proxy transporter are checked. A lookup failure is printed and
     * treated as no proxy, which leaves the credential's proxy info untouched.
     */
    private TransporterHost handleProxyTransporter(VirtualMachine vm, Credential credential) {
        TransporterHost proxyTransporterHost = null;
        if (vm instanceof ProxyTransporterAware) {
            try {
                proxyTransporterHost = ((ProxyTransporterAware) vm).getProxyTransporterFromVm(gr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (proxyTransporterHost != null) {
                // Replaces any proxy info set from the session context with the VM's own proxy
                // transporter.
                credential.setTransporterHostProxyInfo(proxyTransporterHost.toTransporterHostProxyInfo());
            }
        }
        return proxyTransporterHost;
    }
}
