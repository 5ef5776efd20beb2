/*
 * Opens and closes virtual mounts of a backup savepoint for item recovery on behalf of an agent
 * session. openVirtualMountSession resolves the transporter host, loads the backup object,
 * savepoint and repository, locks them, creates the plugin mount session and passes it to open,
 * which sends the open request and, for some application types, searches the mounted partitions
 * for database files itself. State lives in the AgentSessionContext and its
 * VirtualMountSessionContext, while the ItemRecoveryOperation carries the result or failure back
 * to the caller. closeVirtualMountSession closes the plugin session, reports the mounted-targets
 * volatile object removed and releases the locks.
 */
package com.company.product.services.rts.rts.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants.APP_TYPE;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.virtualmount.VirtualMountSession;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenRequest;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountDisk;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountPartition;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.agent.volatiles.MountedTargetsVolatileObjectInfo;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.core.exception.BackupRepositoryDetachedException;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.exceptions.ItemNoLongerExistsException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.deploy.smb.model.HostInfo;
import com.company.product.services.event.EventConstants;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.core.session.CommonSessionService;
import com.company.product.services.flr.core.session.SessionLoggingUtils;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.rts.file.recovery.FileRecoveryServiceException;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.UtilityService;
import com.company.product.services.rts.rts.core.events.VirtualMountSessionClosedEvent;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.services.util.volatiles.VolatileObjectServiceException;
import com.company.product.services.util.volatiles.call.MarkObsoleteRequest;
import com.company.product.services.util.volatiles.call.ReportObjectCreatedRequest;
import com.company.product.services.util.volatiles.call.ReportObjectRemovedRequest;
import com.company.product.utils.Utils;
import com.nakivo.nbr.controller.backup.virtualmount.VirtualMountSessionImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every injection point its own instance, so the injected database searcher
 * below is configured per service instance by activateDatabaseSearcher.
 */
@Component
@Scope("prototype")
public class VirtualMountSessionService extends CommonSessionService {

    @Autowired
    private UtilityService utilityService;

    @Autowired
    private VolatileObjectService volatileObjectService;

    /**
     * Configured with mount mapping, search paths and extensions only when open runs its own
     * database search, then attached to the mount session context.
     */
    @Autowired
    private VirtualMountDatabaseSearcher virtualMountDatabaseSearcher;

    @Autowired
    protected SessionLoggingUtils sessionLoggingUtils;

    /**
     * One shared lock owner is passed to lockResources for every session this class opens.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("RTS session service");

    /**
     * Runs the whole open sequence and records the outcome on the operation; any failure closes
     * what was opened, unlocks and rethrows wrapped in RtsItemRecoveryServiceException, so the
     * caller always gets that type.
     */
    public void openVirtualMountSession(final AgentSessionContext agentContext,
                                        final ItemRecoveryOperation operation,
                                        final ItemProgressListener progressListener) throws RtsItemRecoveryServiceException {
        VirtualMountSessionContext context = agentContext.getVirtualMountSessionContext();
        // Kept outside the try so the failure path can name the repository's transporter as the
        // reason hint, or fall back to a not-available text when failure came before the
        // repository was known.
        String transporterName = null;
        // Set only after open returns; open closes the session itself when it fails, so the catch
        // below closes it only for failures that happen later.
        VirtualMountSession openedSession = null;
        try {
            BackupRepository br;
            //lock object
            synchronized (agentContext.getLOCK()) {
                // Marking the operation started and the state OPENING under the agent lock lets
                // other threads see the session as in progress before any slow inventory or
                // repository call.
                operation.setStarted();
                agentContext.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING);
            }
            TransporterHostInfo transporter = null;
            if (agentContext.getTransporterVid() != null) {
                TransporterHost th;
                try {
                    th = (TransporterHost) InventoryUtils.getExisting(gr, agentContext.getTransporterVid());
                } catch (ItemNoLongerExistsException e) {
                    // A host removed from inventory falls back to the copy cached in the agent
                    // context; only if that is also null does the open fail.
                    th = agentContext.getTransporterHost();
                }
                if (th != null) {
                    // check for proxy TransporterHost
                    if (agentContext.isMountToProxyTransporter() && agentContext.getProxyTransporterVid() != null) {
                        try {
                            th = (TransporterHost) InventoryUtils.getExisting(gr, agentContext.getProxyTransporterVid());
                        } catch (ItemNoLongerExistsException e) {
                            throw new FileRecoveryServiceException(Lang.get("services.inventory.cannot.find", agentContext.getProxyTransporterVid()));
                        }
                    }
                    transporter = PluginDtoHelperService.toPluginType(gr, th);
                } else {
                    throw new FileRecoveryServiceException(Lang.get("services.inventory.cannot.find", agentContext.getTransporterVid()));
                }
            } else {
                // Without a transporter id, outside production mode a default HostInfo is filled
                // in when none is set and transporter stays null; in production the transporter
                // info is built from the agent's host info.
                if (!VersionService.isProductionMode()) {
                    if (Objects.isNull(agentContext.getHostInfo())) {
                        agentContext.setHostInfo(new HostInfo("203.0.113.10", "administrator", "<password>"));
                    }
                } else {
                    transporter = RtsUtils.createTransporterHostInfo(agentContext.getHostInfo());
                }
            }
            BackupObject bo = gr.get(BackupObject.class, context.getTargetId());
            Savepoint sp = gr.get(Savepoint.class, context.getSpId());
            if (bo == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.target.object"));
            }
            if (sp == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.target.sp"));
            }
            // check for BR for current TransporterHost
            br = backupRepositoryService.getActualBackupRepository(bo, sp);
            // Recorded here so any later failure reports which repository transporter was
            // involved.
            transporterName = br.getTransporterHost().getName();

            if (VersionService.isProductionMode()) {
                try {
                    // Refreshes the repository state in production before use; a detached
                    // repository, found as the root cause, gets its own message naming the
                    // repository, and other backup errors are rethrown unchanged.
                    backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(br));
                } catch (BackupServiceException e) {
                    if (Utils.getRootCause(e) instanceof BackupRepositoryDetachedException) {
                        throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.br.detached", br.getName()));
                    }
                    throw e;
                }
            }

            // Reattached after the discovery refresh so the state checked next is the one held by
            // gr.
            br = gr.reattach(br);
            // interrupt space reclaim
            if (!br.getStateInfo().getAttached() && br.getStateInfo().canBeInterrupted()) {
                InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest().setBr(br).setReason("flr");
                if (!backupService.interruptSpaceReclaim(request)) {
                    throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.br.not.attached"));
                }
            }

            //lock resources
            lockResources(agentContext.getVirtualMountSessionContext(), br.getTransporterHost().getId(), null, bo, sp,
                    DEFAULT_LOCK_OWNER);

            alerter.l7info("services.rts.opening.backup.session",
                    context.getUuid(),
                    bo.getName(),
                    sp.getUuid(),
                    br.getName(), br.getUuid(), br.getTransporterHost().getHost(),
                    agentContext.getIpAddress());
            //open VirtualMountSession
            CreateRestoreFromBackupSessionRequest request = new CreateRestoreFromBackupSessionRequest(
                    PluginDtoHelperService.toPluginType(gr, br, false),
                    bo.getUuid(),
                    sp.getUuid(),
                    transporter);
            VirtualMountSession session = getPluginRepositoryService().createVirtualMountSession(request);
            // save restore session object in agent context object
            VirtualMountSessionContext virtualMountSessionContext = agentContext.getVirtualMountSessionContext();
            // Stores the new session only when the context has none yet, so a session already set
            // on the context is not replaced here.
            if (Objects.nonNull(virtualMountSessionContext) && Objects.isNull(virtualMountSessionContext.getVirtualMountSession())) {
                virtualMountSessionContext.setVirtualMountSession(session);
            }
            VirtualMountOpenResult result = open(agentContext, session, operation, progressListener,
                    context.getAppScan(), agentContext.getApplicationType());
            openedSession = session;

            if (VersionService.isProductionMode()) {
                // The cast requires the production plugin to return VirtualMountSessionImpl; the
                // created request is kept on the agent context for later obsolete marking.
                createMountedTargetsVolatileObject(agentContext, (VirtualMountSessionImpl) session);
            }

            VirtualMountDisk[] disks = result.getDisks();
            // A mount with no disks is treated as failed; the catch then closes the already opened
            // session.
            if (Objects.isNull(disks) || disks.length == 0) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.disks.not.mount"), AgentServiceConstants.REASON.GENERIC);
            }
            FilesystemObjectNameResolver resolver = sessionLoggingUtils.logVirtualMountResult(result);
            // Session, ACTIVE state and resolver are set together with the operation result under
            // the agent lock so readers never see an active context without a result.
            synchronized (agentContext.getLOCK()) {
                (context
                        .setVirtualMountSession(session)
                        .setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE))
                        .setResolver(resolver);
                // Found counts databases in the result, which open may have filled from its own
                // search; a null array counts as 0.
                operation
                        .setResult(result)
                        .setSucceeded()
                        .setFound(result.getDatabases() == null ? 0 : result.getDatabases().length);
            }
        } catch (Throwable t) {
            //unlock resources
            synchronized (context.getLOCK()) {
                context.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
                String reason = Utils.getRootCause(t).getMessage();
                // Prefers the root cause's message; a null or empty message falls back to the
                // description of the thrown error itself.
                operation.setFailed().setReason(reason != null && !reason.isEmpty() ? reason : Utils.getDescription(t));
                operation.setReasonHint(transporterName == null ? Lang.get("common.na") : transporterName);
            }
            // Close errors are only logged so the original failure is still the one rethrown.
            if (openedSession != null) {
                try {
                    openedSession.close();
                } catch (Throwable t1) {
                    alerter.error(t1);
                }
            }
            unlockResources(agentContext);
            throw new RtsItemRecoveryServiceException(t);
        }

    }

    /**
     * Builds the open request, registers the operation with the agent context, opens the session
     * and, when the plugin does not search for databases, searches the mounted partitions here; on
     * any failure after registration the session is closed before rethrowing.
     */
    private VirtualMountOpenResult open(final AgentSessionContext agentContext,
                                        VirtualMountSession session,
                                        final ItemRecoveryOperation operation,
                                        final ItemProgressListener progressListener,
                                        Boolean appScan, FlrConstants.APP_TYPE applicationType) throws RtsItemRecoveryServiceException {
        // Runs before the try, so an unsupported type surfaces as FeatureNotSupportedException
        // without this method closing the session.
        APP_TYPE targetApplicationType = convertApplicationType(applicationType);
        VirtualMountSessionContext virtualMountSessionContext = agentContext.getVirtualMountSessionContext();
        // Starts from the caller's appScan flag; the switch below turns it off for SHARE_POINT,
        // ONE_DRIVE and EXCHANGE.
        boolean searchDatabaseByTransporter = appScan;
        // transporter-side database search is disabled for these application types
        switch (applicationType) {
            case SHARE_POINT:
            case ONE_DRIVE:
            case EXCHANGE:
                searchDatabaseByTransporter = false;
                break;
            default:
                break;
        }
        synchronized (agentContext.getLOCK()) {
            operation.setRequest(new VirtualMountOpenRequest(
                    searchDatabaseByTransporter,
                    targetApplicationType,
                    progressListener,
                    null,
                    virtualMountSessionContext.getOriginalDriveUuids(),
                    agentContext.getBackupEncryptionInfo()));
            // Registering by id makes the operation reachable through the agent context while the
            // open is in progress.
            agentContext.getOperations().put(operation.getId(), operation);
        }
        try {
            alerter.l7info("services.rts.init.session", virtualMountSessionContext.getUuid());
            VirtualMountOpenResult openResult = session.open((VirtualMountOpenRequest) operation.getRequest());
            if (openResult == null) {
                throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.no.open.result"));
            }
            // Entered only when scanning was requested but turned off above, that is for
            // SHARE_POINT, ONE_DRIVE or EXCHANGE; only EXCHANGE adds paths, so for the other two
            // paths stays empty and no search runs.
            if (appScan && !searchDatabaseByTransporter) {
                List<String> extensions = new ArrayList<>();
                switch (applicationType) {
                    case EXCHANGE:
                        extensions.add(".edb");
                        break;
                    case MS_AD:
                        extensions.add(".dit");
                        break;
                    case MS_SQL:
                        extensions.add(".mdf");
                        break;
                    default:
                        break;
                }
                Map<String, String> mountMapping = new HashMap<>();
                List<String> paths = new ArrayList<>();
                for (VirtualMountDisk disk : openResult.getDisks()) {
                    for (VirtualMountPartition partition : disk.getPartitions()) {
                        String basePath = partition.getMountPath();
                        // Maps each partition mount path to a disk/partition id path; for disk
                        // uuid D and partition uuid P the empty first element yields /D/P.
                        mountMapping.put(basePath, String.join(
                                "/",
                                "",
                                disk.getUuid(),
                                partition.getUuid()));
                        switch (applicationType) {
                            case EXCHANGE:
                                // Candidate folders are built per partition under its mount path,
                                // so two partitions give eight EXCHANGE paths; the * segment is
                                // passed as-is to the search.
                                paths.add(String.join("/", basePath, "Program Files", "Microsoft", "Exchange Server", "Mailbox"));
                                paths.add(String.join("/", basePath, "Program Files", "Microsoft", "Exchange Server", "*", "Mailbox"));
                                paths.add(String.join("/", basePath, "Exchange Server"));
                                paths.add(String.join("/", basePath, "Exchange"));
                                break;
                            case MS_AD:
                                paths.add(String.join("/", basePath, "Windows", "NTDS"));
                                break;
                            case MS_SQL:
                                paths.add(String.join("/", basePath, "Program Files", "Microsoft SQL Server"));
                                paths.add(String.join("/", basePath, "Microsoft SQL Server"));
                                paths.add(String.join("/", basePath, "Program Files (x86)", "Microsoft SQL Server"));
                                break;
                            default:
                                break;
                        }
                    }
                }
                // The environment check, the file search and the searcher setup run only when at
                // least one candidate folder was built.
                if (!paths.isEmpty()) {
                    checkEnvironment(agentContext, openResult.getDisks(), applicationType);
                    // Found files replace the databases in the open result, which later sets the
                    // operation's found count.
                    openResult.setDatabases(searchFiles(agentContext, mountMapping, paths, extensions));
                    activateDatabaseSearcher(virtualMountSessionContext, mountMapping, paths, extensions);
                }
            }
            return openResult;
        } catch (Throwable t) {
            // Close errors are only logged so the original cause is wrapped and rethrown.
            try {
                session.close();
            } catch (Throwable t1) {
                alerter.error(t1);
            }
            throw new RtsItemRecoveryServiceException(t);
        }
    }

    /**
     * Hands the search inputs to the injected searcher and attaches it to the mount context, so
     * the same mapping, paths and extensions can be used after the open.
     */
    private void activateDatabaseSearcher(VirtualMountSessionContext virtualMountSessionContext, Map<String, String> mountMapping, List<String> paths, List<String> extensions) {
        virtualMountDatabaseSearcher.setMountMapping(mountMapping);
        virtualMountDatabaseSearcher.setPaths(paths);
        virtualMountDatabaseSearcher.setExtensions(extensions);
        virtualMountSessionContext.setVirtualMountContextSearcher(virtualMountDatabaseSearcher);
    }

    /**
     * Runs the environment check only in production mode; otherwise it does nothing.
     */
    private void checkEnvironment(AgentSessionContext agentContext, VirtualMountDisk[] disks, FlrConstants.APP_TYPE applicationType) {
        if (VersionService.isProductionMode()) {
            utilityService.checkEnvironment(agentContext, disks, applicationType);
        }
    }

    /**
     * In production delegates to the utility service; outside production mode returns one fixed
     * sample entry with a size of 1024*1024*1024 = 1,073,741,824 bytes instead of searching.
     */
    private VirtualMountFile[] searchFiles(AgentSessionContext agentContext, Map<String, String> mountMapping, List<String> paths, List<String> extensions) {
        if (VersionService.isProductionMode()) {
            return utilityService.searchFiles(agentContext, mountMapping, paths, extensions);
        }

        return new VirtualMountFile[]{
                new VirtualMountFile(
                        "1.edb",
                        1024 * 1024 * 1024,
                        "/8A9E9EF34140CCA3014140D59D020006/8A9E9EF34140CCA3014140D5A3C60007",
                        1000000)
        };
    }

    /**
     * Maps the services enum to the plugin API enum of the same names one to one; any other value
     * throws FeatureNotSupportedException.
     */
    private APP_TYPE convertApplicationType(FlrConstants.APP_TYPE applicationType) {
        APP_TYPE targetApplicationType;
        switch (applicationType) {
            case SHARE_POINT:
                targetApplicationType = APP_TYPE.SHARE_POINT;
                break;
            case ONE_DRIVE:
                targetApplicationType = APP_TYPE.ONE_DRIVE;
                break;
            case EXCHANGE:
                targetApplicationType = APP_TYPE.EXCHANGE;
                break;
            case MS_AD:
                targetApplicationType = APP_TYPE.MS_AD;
                break;
            case MS_SQL:
                targetApplicationType = APP_TYPE.MS_SQL;
                break;
            case NONE:
                targetApplicationType = APP_TYPE.NONE;
                break;
            default:
                throw new FeatureNotSupportedException(Lang.get("services.rts.error.unknown.type"));
        }
        return targetApplicationType;
    }

    /**
     * Closes the plugin session, publishes a closed event and reports the mounted-targets volatile
     * object removed; on failure both volatile objects are marked obsolete and the error is
     * rethrown wrapped.
     */
    public void closeVirtualMountSession(final AgentSessionContext agentContext) throws RtsItemRecoveryServiceException {
        VirtualMountSessionContext context = null;
        try {
            context = agentContext.getVirtualMountSessionContext();
            // Nothing to close when there is no context or no session, but the finally block still
            // unlocks when the context exists.
            if (context == null || context.getVirtualMountSession() == null) {
                return;
            }

            context.getVirtualMountSession().close();

            alerter.eventInfo(EventConstants.SOURCE.RTS,
                    new VirtualMountSessionClosedEvent(context.getUserSessionId(), context.getUuid()));

            // The removal is keyed the same way as in createMountedTargetsVolatileObject: mount
            // context uuid, with the agent uuid as the AGENT parent.
            ReportObjectRemovedRequest removeRequest = new ReportObjectRemovedRequest()
                    .setHvType(CommonConstants.HvType.NONE).setIntegrationObjectType(ResourceConstants.TYPE.MOUNTED_TARGETS.toString())
                    .setObjectType(ResourceConstants.TYPE.MOUNTED_TARGETS).setObjectIdentifier(context.getUuid())
                    .setParentIdentifier(agentContext.getUuid()).setParentType(ResourceConstants.TYPE.AGENT);
            volatileObjectService.reportRemoval(removeRequest);
        } catch (Throwable t) {
            // Marks both the mounted-targets and the agent volatile objects obsolete; a failure
            // there is logged so the original error is the one rethrown.
            MarkObsoleteRequest request = new MarkObsoleteRequest()
                    .setObjects(Arrays.asList(agentContext.getMountedTargetsVolatileObject(),
                            agentContext.getAgentVolatileObject()));

            try {
                volatileObjectService.markObsolete(request);
            } catch (VolatileObjectServiceException e) {
                alerter.error(e);
            }
            throw new RtsItemRecoveryServiceException(t);
        } finally {
            // Unlocks in every path once a context was found, whether closing succeeded, failed or
            // returned early.
            if (context != null) {
                unlockResources(context);
            }
        }
    }

    /**
     * Publishes the mount details of the session as a MOUNTED_TARGETS volatile object under the
     * agent and stores the request on the agent context, where closeVirtualMountSession finds it
     * for obsolete marking.
     */
    private void createMountedTargetsVolatileObject(AgentSessionContext context, VirtualMountSessionImpl session) throws RtsItemRecoveryServiceException {
        try {
            MountedTargetsVolatileObjectInfo info = new MountedTargetsVolatileObjectInfo()
                    .setTargetsMounted(session.getTargetsMounted())
                    .setTargetsPrepared(session.getTargetsPrepared())
                    .setPortal(session.getPortal())
                    .setPortals(session.getPortals())
                    .setSource(session.getSource())
                    .setDestination(session.getDestination())
                    .setRepository(session.getRepository())
                    .setBackupUuid(session.getBackupUuid())
                    .setSavepointUuid(session.getSavepointUuid());

            ReportObjectCreatedRequest request = new ReportObjectCreatedRequest()
                    .setHvType(CommonConstants.HvType.NONE)
                    .setIntegrationObjectType(ResourceConstants.TYPE.MOUNTED_TARGETS.toString())
                    .setObjectInfo(info).setObjectType(ResourceConstants.TYPE.MOUNTED_TARGETS)
                    .setObjectIdentifier(context.getVirtualMountSessionContext().getUuid())
                    .setParentIdentifier(context.getUuid()).setParentType(ResourceConstants.TYPE.AGENT);

            volatileObjectService.create(request);
            // Stored only after create succeeds, so a failed creation leaves no request on the
            // context.
            context.setMountedTargetsVolatileObject(request);
        } catch (Throwable t) {
            // Logged here as well as wrapped, so the error is recorded even though
            // openVirtualMountSession also handles it.
            alerter.error(t);
            throw new RtsItemRecoveryServiceException(t);
        }
    }
}
