/*
 * Opens an RTS agent session synchronously and returns its uuid. run builds an AgentSessionContext
 * in transporter, VM or IP mode from the request, adds proxy transporter info when the VM or host
 * names one, copies option flags, then takes locks: an exclusive lock on the VM in VM mode, or
 * locks on the transporter and an optional proxy transporter in transporter mode. Next
 * AgentSessionService opens the session and the context goes into ephemeral storage. A failure at
 * any of these steps closes the context through AgentSessionCloseOperation and is rethrown as
 * RtsItemRecoveryServiceException; success ends with state ACTIVE.
 */
package com.company.product.services.rts.rts.core.operations;

import com.company.product.constants.ResourceConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.FlrSessionContext;
import com.company.product.services.flr.core.operations.AbstractItemRecoveryOperation;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.LockSourceItemForProcessingRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.ProxyTransporterAware;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.call.CreateAgentRequest;
import com.company.product.services.rts.rts.core.call.CreateAgentResponse;
import com.company.product.services.rts.rts.core.events.AgentSessionOpenedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.session.AgentSessionService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.ephemeral.EphemeralCallback;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.BlockingLockInfo;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;

import java.text.MessageFormat;
import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AgentSessionOpenOperation extends AbstractItemRecoveryOperation {

    @Autowired
    private AgentSessionService agentSessionService;

    @Autowired
    private AgentSessionCloseOperation agentSessionCloseOperation;

    @Autowired
    private HypervisorDiscoveryService hypervisorDiscoveryService;

    @Autowired
    private TransporterService transporterService;

    /**
     * The {0} placeholder is filled with the session uuid, so each session gets its own lock owner
     * name.
     */
    private static final String LOCK_OWNER = "RTS Session, uuid=[{0}].";

    public CreateAgentResponse run(final CreateAgentRequest request) throws RtsItemRecoveryServiceException {
        String sessionUuid = UUID.randomUUID().toString();

        AgentSessionContext context;
        // A transporter vid selects TRANSPORTER mode; otherwise the mode is VM when a vid is given
        // and IP when it is not.
        if (request.getTransporterVid() != null) {

            TransporterHost th;

            try {
                // Falls back to the host carried in the request when inventory no longer has the
                // item; opening fails only if both are missing.
                th = InventoryUtils.getExisting(gr, request.getTransporterVid());
            } catch (ItemNoLongerExistsException e) {
                th = request.getTransporterHost();
            }

            if(th == null){
                throw new RtsItemRecoveryServiceException(Lang.get("services.inventory.cannot.find", request.getTransporterVid()));
            }

            // Transporter sessions start in OPENING. The target counts as Windows unless the
            // transporter is Linux, the proxy counts as Windows only when mounting to a proxy that
            // is present and not Linux, and a null isSourceWindows counts as false.
            context = new AgentSessionContext(sessionUuid)
                    .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING)
                    .setVid(request.getVid())
                    .setTransporterHost(th)
                    .setProxyTransporterHost(request.getProxyTransporterHost())
                    .setMountToProxyTransporter(request.isMountToProxyTransporter())
                    .setTransporterVid(request.getTransporterVid())
                    .setProxyTransporterVid(request.getProxyTransporterVid())
                    .setIpAddress(request.getIpAddress())
                    .setPort(request.getPort())
                    .setCredential(request.getCredential())
                    .setTargetType(ResourceConstants.TYPE.BACKUP_OBJECT)
                    .setConnectionType(AgentSessionContext.CONNECTION_TYPE.TRANSPORTER)
                    .setSourceWindows(request.getIsSourceWindows() != null && request.getIsSourceWindows())
                    .setWindows(!th.isLinuxTransporter())
                    .setProxyTransporterWindows(request.isMountToProxyTransporter() && request.getProxyTransporterHost() != null && !request.getProxyTransporterHost().isLinuxTransporter());
        } else {
            // VM and IP sessions start in INITIAL and carry no transporter hosts; a null
            // isSourceWindows counts as false.
            context = new AgentSessionContext(sessionUuid)
                    .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL)
                    .setVid(request.getVid())
                    .setIpAddress(request.getIpAddress())
                    .setPort(request.getPort())
                    .setCredential(request.getCredential())
                    .setTargetType(ResourceConstants.TYPE.BACKUP_OBJECT)
                    .setConnectionType((request.getVid() == null) ? AgentSessionContext.CONNECTION_TYPE.IP : AgentSessionContext.CONNECTION_TYPE.VM)
                    .setSourceWindows(request.getIsSourceWindows() != null && request.getIsSourceWindows());
        }

        // Proxy lookup is best effort: any exception is printed and opening goes on without proxy
        // info.
        try {

            if (context.getVid() != null) {
                VirtualMachine vm = InventoryUtils.getExisting(gr, context.getVid());
                // Only VMs implementing ProxyTransporterAware can name a proxy, and a null proxy
                // leaves the context as it is.
                if (vm instanceof ProxyTransporterAware) {
                    TransporterHost proxyTransporterHost = ((ProxyTransporterAware) vm).getProxyTransporterFromVm(gr);
                    if (proxyTransporterHost != null) {
                        context.setTransporterHostProxyInfo(proxyTransporterHost);
                    }
                }
            } else {
                // Without a vid, a host vid lets the proxy come from the host's discovery item,
                // reattached to gr before its proxy vid is read.
                if (request.getHostVid() != null) {
                    VirtualHost host = InventoryUtils.getExisting(gr, request.getHostVid());
                    if (host instanceof DiscoveryItemAware) {
                        String proxyVid = gr.reattach(((DiscoveryItemAware) host).getDiscoveryItem()).getProxyTransporterVid();
                        if (proxyVid != null) {
                            TransporterHost proxyTransporterHost = InventoryUtils.getExisting(gr, proxyVid);
                            context.setTransporterHostProxyInfo(proxyTransporterHost);
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        context.setApplicationType(DtoHelperService.convertTo(FlrConstants.APP_TYPE.class, request.getAppType()));

        context.setCreateSnapshot(request.getCreateSnapshot());
        context.setRunCleanupOnFailures(request.isRunCleanupOnFailures());
        context.setCheckPrerequisites(request.isCheckPrerequisites());
        context.setTryInstallAgentLinux(request.isTryInstallAgentLinux());
        context.setCheckService(request.isCheckService());

        // IP sessions take no lock. A failed lock closes the context without force before anything
        // is stored, and the cause is wrapped.
        if (context.getConnectionType() == AgentSessionContext.CONNECTION_TYPE.VM) {
            try {
                lockResources(context);
            } catch (Throwable t) {
                closeSession(context, false);
                throw new RtsItemRecoveryServiceException(t);
            }
        } else if (context.getConnectionType() == AgentSessionContext.CONNECTION_TYPE.TRANSPORTER) {
            try {
                lockTransporter(context);
            } catch (Throwable t) {
                closeSession(context, false);
                throw new RtsItemRecoveryServiceException(t);
            }
        }

        try {
            // The agent session is opened before the context is stored, so a failed open leaves no
            // stored entry; the catch closes the context and wraps the error.
            agentSessionService.openAgentSession(context);

            // add to ephemeral storage
            ephemeralDataService.store("ITEM_RECOVERY_SERVICE", sessionUuid, context, 10, new EphemeralCallback() {
                @Override
                public boolean shouldProlong(Object object) {
                    boolean prolong;
                    synchronized (context.getLOCK()) {
                        // The entry stays while a recovery runs or an attached virtual mount is
                        // still opening; a missing virtual mount context counts as not opening.
                        boolean isOpeningInProgress = context.getVirtualMountSessionContext() != null? context.getVirtualMountSessionContext().isOpeningInProgress() : false;
                        prolong = context.isRecoveryInProgress() || isOpeningInProgress;
                    }
                    return prolong;
                }

                @Override
                public void onAfterRemove(Object object) {
                    // When the entry is removed, the session is closed without force.
                    closeSession((AgentSessionContext) object, false);
                }
            });

        } catch (Throwable t) {
            closeSession(context, false);
            throw new RtsItemRecoveryServiceException(t);
        }

        // Reached only after both the open and the store succeed.
        context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE);

        alerter.eventInfo(EventConstants.SOURCE.RTS, new AgentSessionOpenedEvent(request.getUserSessionId(), sessionUuid));

        // This method gives null as the second response field.
        return new CreateAgentResponse(sessionUuid, null);
    }

    /**
     * Locks the transporter, falling back to the context's stored host when inventory no longer
     * has it, and, when mounting to a proxy with a proxy vid, also locks the proxy transporter
     * under the same owner.
     */
    private void lockTransporter(AgentSessionContext context) throws RtsItemRecoveryServiceException {
        LockOwner lockOwner = LockOwner.create(MessageFormat.format(LOCK_OWNER, context.getUuid()));
        TransporterHost th;

        try {
            th = InventoryUtils.getExisting(gr, context.getTransporterVid());
        } catch (ItemNoLongerExistsException e) {
            th = context.getTransporterHost();
        }

        if(th == null){
            throw new RtsItemRecoveryServiceException(Lang.get("services.inventory.cannot.find", context.getTransporterVid()));
        }

        LockTransporterForProcessingRequest request = new LockTransporterForProcessingRequest(th, lockOwner, LockingConstants.LOCK_REASON.AGENT_SESSION, false, true, false);

        try {
            LockContainer locks = transporterService.lockTransporterForProcessing(request);
            // Locks go on the context before the assertion, so if it throws, the container is
            // already on the context when run closes the session.
            context.setLocks(locks);
            LockUtils.assertLocked(locks);

            if (context.isMountToProxyTransporter() && context.getProxyTransporterVid() != null) {
                TransporterHost proxyTh;

                try {
                    proxyTh = InventoryUtils.getExisting(gr, context.getProxyTransporterVid());
                } catch (ItemNoLongerExistsException e) {
                   // Unlike the main transporter, a missing proxy has no fallback and fails the
                   // lock.
                   throw new RtsItemRecoveryServiceException(Lang.get("services.inventory.cannot.find", context.getProxyTransporterVid()));
                }
                LockTransporterForProcessingRequest proxyTransporterRequest = new LockTransporterForProcessingRequest(proxyTh, lockOwner, LockingConstants.LOCK_REASON.AGENT_SESSION, false, true, false);
                LockContainer proxyTransporterLockContainer = transporterService.lockTransporterForProcessing(proxyTransporterRequest);
                // The merged container keeps the successful locks from both requests and replaces
                // the context's locks before the proxy result is checked.
                locks = LockContainer.mergeSuccessfulLocks(locks, proxyTransporterLockContainer);
                context.setLocks(locks);
                LockUtils.assertLocked(proxyTransporterLockContainer);
            }

        } catch (LockServiceException e) {
            // Lock and transporter service failures are wrapped; an
            // RtsItemRecoveryServiceException from the lookups above passes through unchanged.
            throw new RtsItemRecoveryServiceException(e);
        } catch (TransporterServiceException e) {
            throw new RtsItemRecoveryServiceException(e);
        }
    }


    /**
     * Takes an exclusive, not thread-bound lock on the session's VM with reason AGENT_SESSION.
     */
    private void lockResources(AgentSessionContext context) throws RtsItemRecoveryServiceException {
        try {
            VirtualMachine vm = InventoryUtils.getExisting(gr, context.getVid());

            LockOwner lockOwner = LockOwner.create(MessageFormat.format(LOCK_OWNER, context.getUuid()));

            LockSourceItemForProcessingRequest request = new LockSourceItemForProcessingRequest()
                    .setBindToThread(false)
                    .setLockOwner(lockOwner)
                    .setSourceObject(vm)
                    .setExclusive(true)
                    .setLockReason(LockingConstants.LOCK_REASON.AGENT_SESSION);

            LockContainer locks = hypervisorDiscoveryService.lockSourceItemForProcessing(request);

            // On refusal the message says the recovery server is busy when another agent session
            // holds the lock; otherwise it names the blocking activity found from the locks and
            // gr.
            if (!locks.areAllGranted()) {
                BlockingLockInfo blockingInfo = locks.getFirstBlockingLockInfo();
                String reason;

                if (blockingInfo != null && blockingInfo.getLockReason() == LockingConstants.LOCK_REASON.AGENT_SESSION) {
                    reason = Lang.get("services.rts.recovery.server.busy");
                } else {
                    String activityName = LockUtils.getBlockingActivity(locks, gr);
                    reason = Lang.get("common.lock.reason", Lang.get("services.rts.recovery.server"), activityName);
                }

                throw new RtsItemRecoveryServiceException(reason);
            }

            // Stored only when every lock was granted.
            context.setLocks(locks);
        } catch (ItemNoLongerExistsException e) {
            // ItemNoLongerExistsException passes through unchanged; any other failure, including
            // the refusal above, is wrapped in a new RtsItemRecoveryServiceException.
            throw e;
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Unlike AbstractSessionOpenOperation, this forces the close of every stored context through
     * AgentSessionCloseOperation.
     */
    public void closeAllSessions() {
        List<Object> sessions = ephemeralDataService.getAll("ITEM_RECOVERY_SERVICE");

        for (Object storedObject : sessions) {
            AbstractSessionContext context = (AbstractSessionContext) storedObject;
            alerter.l7info("services.rts.session.force.close", context.getUuid());
            closeSession(context, true);
        }
    }

    /**
     * Close errors are logged, not thrown, so failure paths in run still throw their own cause.
     */
    private <C extends AbstractSessionContext<C, ?>> void closeSession(C context, boolean force) {
        final CloseContextRequest<C> closeRequest = createCloseRequest(context, force);

        try {
            agentSessionCloseOperation.run(closeRequest);
        } catch (RtsItemRecoveryServiceException e) {
            alerter.error(e);
        }
    }

    /**
     * Builds a synchronous close request for the context with the current account info and the
     * given force flag; public and static, it needs no instance.
     */
    public static <C extends AbstractSessionContext<C, ?>> CloseContextRequest<C> createCloseRequest(C context, boolean force) {
        final CloseContextRequest<C> closeRequest = new CloseContextRequest<C>();
        closeRequest.setExplicitContext(context);
        closeRequest.setAccountInfo(BasicAccountInfo.create());
        closeRequest.setForce(force);
        closeRequest.setAsync(false);
        return closeRequest;
    }
}
