/*
 * Opens an item-recovery session on a backup savepoint and moves the session context from INITIAL
 * or CLOSED through OPENING to ACTIVE, or back to CLOSED on failure. It checks the target,
 * resolves the backup object, savepoint and repository, and refreshes the repository. It
 * interrupts space reclaim when possible, locks resources and creates a plugin session, then opens
 * that session and stores it with the open result. Subclasses build the plugin session and the
 * open request and may supply a name resolver and a found flag. On failure, the operation gets a
 * reason and an optional hint, resources are unlocked and the error is rethrown.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.plugin.features.flr.FlrConstants;
import com.company.product.api.plugin.features.flr.call.FlrOpenResult;
import com.company.product.api.plugin.features.flr.model.FlrDisk;
import com.company.product.api.plugin.features.itemrestore.call.CreateRestoreFromBackupSessionRequest;
import com.company.product.api.plugin.features.itemrestore.call.Request;
import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.agent.AgentServiceConstants;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.call.InterruptSpaceReclaimRequest;
import com.company.product.services.backup.discovery.BackupDiscoveryUtils;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.session.SessionOpenService;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.utils.Utils;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractSessionOpenService<T extends AbstractSessionContext<T, S>,S extends Session<OpenRequest, OpenResult,?,?,?,?,?>,
        OpenRequest extends Request, OpenResult extends Result> extends CommonSessionService implements SessionOpenService<T, S> {
    @Autowired
    @Qualifier("SettingsService")
    protected SettingsService settingsService;
    @Autowired
    protected SessionLoggingUtils sessionLoggingUtils;
    /**
     * The same lock owner is passed for every resource lock taken by this service.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("FLR session service") ;
    /**
     * These two values are compared with the failure message to choose a hint: the transporter
     * name for the first and the repository name for the second.
     */
    private static final String TRANSPORTER_UNAVAILABLE = "TRANSPORTER_UNAVAILABLE";
    private static final String OTHER = "OTHER";
    protected abstract S createPluginRepositoryServiceSession(CreateRestoreFromBackupSessionRequest createSessionRequest) throws GenericException, PluginServiceException;
    protected abstract OpenRequest newOpenRequest(Boolean appScan, FlrConstants.APP_TYPE targetApplicationType, int operationTimeoutSeconds, ItemProgressListener progressListener,
                                                  List<String> originalDriveUuids, BackupEncryptionInfo backupEncryptionInfo);
    /**
     * By default the context gets a null resolver; subclasses whose open result can name
     * filesystem objects override this.
     */
    protected FilesystemObjectNameResolver newContextFilesystemObjectNameResolver(OpenResult openResult) {
        return null;
    }
    /**
     * The value stored as the operation's found count after a successful open; it is 0 unless a
     * subclass overrides this.
     */
    protected int getOpenResultFoundFlag(OpenResult openResult){
        return 0;
    }


    /**
     * Runs the whole open sequence on the calling thread. The state check runs before the try, so
     * if it rejects the context, the catch below does not run: the context state is not reset to
     * CLOSED and no unlock is attempted.
     */
    @Override
    public void openSession(T sessionContext, ItemRecoveryOperation operation, ItemProgressListener progressListener,
                            Boolean appScan, com.company.product.services.flr.FlrConstants.APP_TYPE applicationType,
                            List<String> originalDriveUuids) throws ItemRecoveryServiceException {
        // These names are declared outside the try so the catch can use them as hints; they stay
        // null if the failure happens before the repository is resolved, and then the hint is the
        // "not available" text.
        String transporterName = null;
        String backupRepositoryName = null;

        setOperationStartedAndContextOpeningState(sessionContext, operation);

        try {
            if (!ResourceConstants.TYPE.BACKUP_OBJECT.equals(sessionContext.getTargetType())) {
                throw new FeatureNotSupportedException(Lang.get("services.flr.error.unknown.target"));
            }
            BackupObject backupObject = gr.get(BackupObject.class, sessionContext.getTargetId());
            if (Objects.isNull(backupObject)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
            }

            // The savepoint is not null-checked here; the locking step below loads it again and
            // rejects a missing one.
            Savepoint savepoint = gr.get(Savepoint.class, sessionContext.getSpId());

            BackupRepository backupRepository = backupRepositoryService.getActualBackupRepository(backupObject, savepoint);

            backupRepositoryName = backupRepository.getName();
            transporterName = backupRepository.getTransporterHost().getName();

            // Office 365 sessions need a transporter that reports support for SaaS repositories;
            // otherwise the open fails with the repository's name in the message.
            if (sessionContext.getHvType().equals(CommonConstants.HvType.OFFICE365) && !backupRepository.getTransporterHost().getRuntimeInfo().isSaaSRepositorySupport()) {
                     String  reason = Lang.get("services.flr.error.java.transporter.not.installed",backupRepositoryName);
                     throw new ItemRecoveryServiceException(reason);
            }
            S session = lockResourcesAndCreateBackupSession(sessionContext);
            OpenResult openResult = openBackupSession(sessionContext, session, operation, progressListener, appScan, applicationType, originalDriveUuids);
            setOperationResultAndContextActiveState(sessionContext, operation, session, openResult);

            alerter.l7info("services.flr.init.done", new Object[]{sessionContext.getUuid()});

        } catch (Throwable t) {
            // On any failure, the context is set to CLOSED so it can be opened again, since CLOSED
            // is an accepted start state.
            synchronized (sessionContext.getLOCK()) {
                sessionContext.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED);
                String message = Utils.getMessage(t);
                operation.setFailed().setReason(message);
                if(message != null){
                        switch(message) {
                            case TRANSPORTER_UNAVAILABLE:
                                operation.setReasonHint(transporterName == null ? Lang.get("common.na") : transporterName);
                                break;
                            case OTHER:
                                operation.setReasonHint(backupRepositoryName == null ? Lang.get("common.na") : backupRepositoryName);
                                break;
                            default:
                                break;
                        }
                }
            }
            // Unlocking happens after the state change and outside the lock, whichever step
            // failed.
            unlockResources(sessionContext);
            alerter.l7info("services.flr.exception", new Object[]{sessionContext.getUuid(), operation.getReason()});
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * The state check and the move to OPENING happen under one lock, so two concurrent opens on
     * the same context cannot both pass. Example: an ACTIVE or OPENING context makes the operation
     * fail and keeps its current state.
     */
    private void setOperationStartedAndContextOpeningState(T sessionContext, ItemRecoveryOperation operation) throws ItemRecoveryServiceException {
        synchronized (sessionContext.getLOCK()) {
            operation.setStarted();
            AbstractSessionContext.RECOVERY_SESSION_STATE state = sessionContext.getState();
            if (!AbstractSessionContext.RECOVERY_SESSION_STATE.INITIAL.equals(state) && !AbstractSessionContext.RECOVERY_SESSION_STATE.CLOSED.equals(state)) {
                String reason = Lang.get("services.flr.error.session.state.is.not.active");
                operation.setFailed().setReason(reason);
                throw new ItemRecoveryServiceException(reason);
            }
            sessionContext.setState(AbstractSessionContext.RECOVERY_SESSION_STATE.OPENING);
        }
    }

    /**
     * Loads the backup object and savepoint again and rejects missing ones, refreshes the
     * repository and stops any space reclaim that can be interrupted. It then locks the resources
     * and creates the plugin session, wrapping every failure in one exception type.
     */
    private S lockResourcesAndCreateBackupSession(T sessionContext) throws ItemRecoveryServiceException {
        try {
            BackupObject backupObject = gr.get(BackupObject.class, sessionContext.getTargetId());
            if (Objects.isNull(backupObject)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.object"));
            }
            Savepoint savepoint = gr.get(Savepoint.class, sessionContext.getSpId());
            if (Objects.isNull(savepoint)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.target.sp"));
            }
            BackupRepository backupRepository = backupRepositoryService.getActualBackupRepository(backupObject, savepoint);
            //discover BR
            backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(backupRepository));

            //interrupt compact
            backupRepository = gr.reattach(backupRepository);
            // Reclaim is interrupted only when the repository state allows it; a false reply from
            // the interrupt request aborts the open before anything is locked.
            if (backupRepository.getStateInfo().canBeInterrupted()) {
                InterruptSpaceReclaimRequest request = new InterruptSpaceReclaimRequest().setBr(backupRepository)
                        .setReason(Lang.get("services.backup.maintenance.stop.reason.by.recovery.session"));
                if (!backupService.interruptSpaceReclaim(request)) {
                    throw new ItemRecoveryServiceException(Lang.get("services.flr.error.br.not.attached"));
                }
            }
            //lock br/bo/sp
            String proxyTransporterVid = sessionContext.getProxyTransporterVid();
            // A proxy transporter is used only when the context has a proxy vid; otherwise null is
            // passed to the lock call and the request.
            TransporterHost proxyTransporter = Objects.nonNull(proxyTransporterVid) ? InventoryUtils.get(gr, proxyTransporterVid) : null;

            lockResources(sessionContext,
                    backupRepository.getTransporterHost().getId(),
                    proxyTransporter,
                    backupObject,
                    savepoint,
                    DEFAULT_LOCK_OWNER);

            alerter.l7info("services.flr.opening.backup.session",
                    new Object[]{sessionContext.getUuid(), backupObject.getName(),
                            savepoint.getUuid(), backupRepository.getName(), backupRepository.getUuid(),
                            backupRepository.getTransporterHost().getHost(), proxyTransporter == null ? null : proxyTransporter.getHost()});

            CreateRestoreFromBackupSessionRequest createSessionRequest =
                    createRestoreFromBackupSessionRequest(backupRepository, backupObject, savepoint, proxyTransporter);
            // The plugin session is given the context's uuid, so both sides share one session id.
            createSessionRequest.setSessionUuid(sessionContext.getUuid());
            return createBackupSession(createSessionRequest);
        } catch (Throwable t) {
            throw new ItemRecoveryServiceException(t);
        }
    }

    /**
     * Converts the repository, the optional proxy and the source type into plugin types. Proxy
     * host info is set only when a proxy exists.
     */
    private CreateRestoreFromBackupSessionRequest createRestoreFromBackupSessionRequest(BackupRepository backupRepository, BackupObject backupObject, Savepoint savepoint, TransporterHost proxyTransporter) throws Exception {
        CreateRestoreFromBackupSessionRequest createSessionRequest = new CreateRestoreFromBackupSessionRequest(
                PluginDtoHelperService.toPluginType(gr,backupRepository, false),
                backupObject.getUuid(),
                savepoint.getUuid());
        if (Objects.nonNull(proxyTransporter)) createSessionRequest.setProxyTransporterHostInfo(PluginDtoHelperService.toPluginType(proxyTransporter));
        createSessionRequest.setSourceType(BackupDiscoveryUtils.toPluginType(backupObject.getSourceType()));
        return createSessionRequest;
    }

    /**
     * A null session from the subclass hook is turned into an explicit error, so callers never
     * receive a null session.
     */
    private S createBackupSession(CreateRestoreFromBackupSessionRequest createSessionRequest) throws PluginServiceException, GenericException, ItemRecoveryServiceException {
        S session = createPluginRepositoryServiceSession(createSessionRequest);
        if (Objects.isNull(session)) {
            throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.session.created"));
        }
        return session;
    }

    private OpenResult openBackupSession(T sessionContext, S session, ItemRecoveryOperation operation, ItemProgressListener progressListener, Boolean appScan, com.company.product.services.flr.FlrConstants.APP_TYPE applicationType, List<String> originalDriveUuids) throws ItemRecoveryServiceException {

        // An application type is passed only for contexts with OLR support; other contexts get
        // null.
        FlrConstants.APP_TYPE targetApplicationType = sessionContext.isOlrSupport() ? CommonSessionServiceUtils.convertApplicationType(applicationType) : null;
        // The timeout comes from settings and defaults to 900 seconds when the setting is absent.
        int operationTimeoutSeconds = settingsService.getIntegerValue("system.plugin.flr.operation.timeout.seconds",
                Integer.valueOf(900));

        OpenRequest request;
        // The request is built and the operation registered under the lock, so pollers see the
        // request as soon as the operation appears.
        synchronized (sessionContext.getLOCK()) {
            request = newOpenRequest(appScan, targetApplicationType, operationTimeoutSeconds, progressListener, originalDriveUuids, sessionContext.getBackupEncryptionInfo());
            operation.setRequest(request);
            sessionContext.getOperations().put(operation.getId(), operation);
        }

        try {
            alerter.l7info("services.flr.init.session", new Object[]{sessionContext.getUuid(), operationTimeoutSeconds});
            OpenResult openResult = session.open(request);

            // A file-level result must include at least one mounted disk; a null or empty disk
            // array fails with a generic reason. A null result does not match instanceof and is
            // caught by the null check below.
            if(openResult instanceof FlrOpenResult) {
                FlrOpenResult result = (FlrOpenResult) openResult;
                FlrDisk[] disks = result.getDisks();
                if (Objects.isNull(disks) || disks.length == 0) {
                    throw new RtsItemRecoveryServiceException(Lang.get("services.rts.error.disks.not.mount"), AgentServiceConstants.REASON.GENERIC);
                }

                sessionLoggingUtils.logFlrOpenResult((FlrOpenResult) openResult);
            }

            if (Objects.isNull(openResult)) {
                throw new ItemRecoveryServiceException(Lang.get("services.flr.error.no.open.result"));
            }
            return openResult;
        } catch (Throwable t) {
            // The plugin session is closed on any failure here. An error from closing is only
            // logged, so the wrapped exception carries the original cause, which the caller's
            // catch then handles.
            try {
                session.close();
            } catch (Throwable suppressed) {
                alerter.error(suppressed);
            }
            throw new ItemRecoveryServiceException(t);
        }
    }

    private void setOperationResultAndContextActiveState(T sessionContext, ItemRecoveryOperation operation, S session, OpenResult openResult) {
        // The session, the ACTIVE state, the resolver and the operation's success are set under
        // one lock, so an observer holding the lock never sees an ACTIVE context without its
        // session and result.
        synchronized (sessionContext.getLOCK()) {
            sessionContext.setSession(session).setState(AbstractSessionContext.RECOVERY_SESSION_STATE.ACTIVE)
                    .setResolver(newContextFilesystemObjectNameResolver(openResult));
            operation.setResult(openResult).setSucceeded().setFound(getOpenResultFoundFlag(openResult));
        }
    }
}
