/*
 * Sets up and tears down item-recovery sessions for subclasses. It builds the universal plugin's
 * repository service, and it locks a savepoint (plus an optional proxy transporter) and books
 * transporter load before a session runs. lockResources records the locks and the load request id
 * on the session context as it goes, and unlockResources reads them back, so the context carries
 * the state between the two calls. It also refreshes a backup object's repository silently. It
 * turns an agent session's credential DTO into a plugin credential, using the stored credential
 * when the DTO holds the placeholder password.
 */
package com.company.product.services.flr.core.session;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.repository.RepositoryService;
import com.company.product.api.plugin.misc.Credential;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.api.services.credential.dto.CredentialDto;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.BackupRepositoryService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.annotations.NN;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.progress.DefaultStopListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.i18n.Lang;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.core.call.AssignTransporterLoadResponse;
import com.company.product.services.transporter.core.call.AssignTransporterNonJobLoadRequest;
import com.company.product.services.transporter.core.call.LockTransporterForProcessingRequest;
import com.company.product.services.transporter.core.call.RemoveTransporterLoadRequest;
import com.company.product.services.transporter.core.dto.LoadDetailsRequestHolder;
import com.company.product.services.transporter.core.dto.RequestDescription;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.volatiles.VolatileObjectService;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Fields are injected by Spring, so instances must come from the container; subclasses use the
 * protected collaborators directly.
 */
public class CommonSessionService {

    /**
     * Used for session messages and passed as the first alerter to plugin logging, with
     * alerterDump as the second.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    @Autowired
    @Qualifier("AlerterDump")
    private Alerter alerterDump;

    @Autowired
    protected PluginService pluginService;

    @Autowired
    protected GenericResolver gr;

    @Autowired
    protected BackupService backupService;

    @Autowired
    protected TransporterService transporterService;

    @Autowired
    protected VolatileObjectService volatileObjectService;

    @Autowired
    protected BackupRepositoryService backupRepositoryService;

    /**
     * Passed as the timeout of the non-job load request in lockResources; its unit is whatever
     * AssignTransporterNonJobLoadRequest expects.
     */
    protected static final int TRANSPORTER_LOAD_TIMEOUT = 11;


    /**
     * Called when building the plugin log service, so a subclass overriding it changes where
     * plugin log output goes.
     */
    protected Alerter getAlerter() {
        return alerter;
    }

    /**
     * Creates a new universal plugin instance on each call, logging through both alerters, and
     * returns its backup repository service; the cast relies on the factory returning a
     * UniversalPlugin for the UNIVERSAL type.
     */
    protected RepositoryService getPluginRepositoryService() throws PluginServiceException {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(getAlerter(), alerterDump);
        UniversalPlugin plugin =
                (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
        return plugin.getBackupRepositoryService();
    }

    /**
     * Locks resources and assigns transporter load.
     * This method does not roll back acquired locks on failure.
     *
     * @param context context (its locks will be updated and then used in unlock phase)
     * @param transporterId transporter id
     * @param proxyTransporter proxy transporter (if defined)
     * @param backupObject backupObject
     * @param sp savepoint
     * @param lockOwner lock owner
     */
    protected void lockResources(AbstractSessionContext context, Long transporterId, @N TransporterHost proxyTransporter,
                                 BackupObject backupObject, Savepoint sp, LockOwner lockOwner)
            throws ItemRecoveryServiceException, BackupServiceException, LockServiceException,
                TransporterServiceException {

        // 1. lock
        LockContainer locks = backupService.lockSavepointForProcessing(sp, backupObject, lockOwner, false, false,
                        LockingConstants.LOCK_REASON.GRANULAR_RECOVERY);
        // The locks are stored on the context before the assertion, so if the assertion fails,
        // unlockResources can still release what was acquired.
        context.setLocks(locks);
        LockUtils.assertLocked(locks);

        if (proxyTransporter != null) {
            final LockTransporterForProcessingRequest lockRequest = new LockTransporterForProcessingRequest(proxyTransporter,
                    lockOwner, LockingConstants.LOCK_REASON.GRANULAR_RECOVERY, false, true, false);
            final LockContainer proxyTransporterLockContainer = transporterService.lockTransporterForProcessing(lockRequest);
            // The merged container replaces the context's locks before the proxy lock is asserted,
            // so a failed proxy lock still leaves the savepoint locks visible for unlocking.
            locks = LockContainer.mergeSuccessfulLocks(locks, proxyTransporterLockContainer);
            context.setLocks(locks);
            LockUtils.assertLocked(proxyTransporterLockContainer);
        }

        // 2. assign transporter load
        final Map<Long, LoadDetailsRequestHolder> mapLoad = new HashMap<>();
        mapLoad.put(transporterId, new LoadDetailsRequestHolder(
                CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, 1)));
        if (proxyTransporter != null) {
            mapLoad.put(proxyTransporter.getId(), new LoadDetailsRequestHolder(
                    CollectionUtils.map(TransporterHost.LOAD_TYPE.GENERIC_TASK, 1)));
        }
        // Never reports stopped, so this listener does not cut the load wait short.
        final StopListener transportLoadStopListener = new DefaultStopListener() {
            @Override
            public boolean isStopped() {
                return false;
            }
        };
        AssignTransporterNonJobLoadRequest loadRequest = new AssignTransporterNonJobLoadRequest(
                mapLoad, TRANSPORTER_LOAD_TIMEOUT, transportLoadStopListener,
                new RequestDescription(Lang.get("services.flr.transporter.load.title", backupObject.getName()), backupObject.getId()),
                true);
        AssignTransporterLoadResponse loadResponse = transporterService.assignTransporterNonJobLoad(loadRequest);

        // TIMED_OUT is reported with a transporter name, and any other result that is not
        // SATISFIED is reported with the result value; in both cases the locks already taken stay
        // on the context for the caller to release.
        if (loadResponse.getResult() == AssignTransporterLoadResponse.RESULT.TIMED_OUT) {
            // proxy or regular transporter is busy
            String message = Lang.get("services.flr.transporter.load.full", getTransporterName(proxyTransporter, transporterId));
            throw new ItemRecoveryServiceException(message);

        } else if (loadResponse.getResult() != AssignTransporterLoadResponse.RESULT.SATISFIED) {
            String message = Lang.get("services.flr.transporter.load.not.satisfied", loadResponse.getResult());
            throw new ItemRecoveryServiceException(message);
        }
        // The request id is set only after the load is satisfied; unlockResources uses it to
        // remove the load.
        context.setTransporterLoadRequestId(loadResponse.getRequestId());
        alerter.l7info("services.flr.transporter.load.satisfied", context.getTransporterLoadRequestId());
    }

    /**
     * Returns the proxy's name when a proxy is given; otherwise it looks the transporter up by id
     * and falls back to the localized n/a text when the lookup returns null.
     */
    private String getTransporterName(@N TransporterHost proxyTransporter, Long transporterId) {
        if (proxyTransporter != null) {
            return proxyTransporter.getName();
        }

        TransporterHost transporterHost = gr.get(TransporterHost.class, transporterId);
        return transporterHost != null ? transporterHost.getName() : Lang.get("common.na");
    }

    /**
     * Removes the transporter load before releasing locks. Each step checks its own state, so it
     * also works after lockResources stopped part-way. Locks are released only for BACKUP_OBJECT
     * targets with a non-null container.
     */
    protected <T extends AbstractSessionContext> void unlockResources(T state) {
        if (state.getTransporterLoadRequestId() != null) {
            transporterService.removeTransporterLoad(new RemoveTransporterLoadRequest(state.getTransporterLoadRequestId()));
            alerter.l7info("services.flr.transporter.load.removed", state.getTransporterLoadRequestId());
        }
        if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(state.getTargetType()) && state.getLocks() != null) {
            backupService.unlockBackupResources(state.getLocks());
        }
    }

    /**
     * Only BACKUP_OBJECT targets with an existing backup object trigger a refresh; other types and
     * missing objects do nothing.
     */
    protected void runRepositoryRefresh(ResourceConstants.TYPE targetType, long targetId) {
        try {
            if (ResourceConstants.TYPE.BACKUP_OBJECT.equals(targetType)) {
                // refresh the repository of the target backup object
                final BackupObject bo = gr.get(BackupObject.class, targetId);
                if (bo != null) {
                    // The repository is passed through the resolver's reattach before a silent
                    // synchronous refresh discovery is built for it.
                    final BackupRepository br = gr.reattach(bo.getRepository());
                    backupService.discover(DiscoverBackupRepositoryRequest.buildSilentSyncRefresh(br));
                }
            }
        } catch (Throwable t) {
            // Every Throwable, including Errors, is logged and swallowed, so a failed refresh does
            // not reach the caller.
            alerter.error(t);
        }
    }

    /**
     * The returned credential targets only the context's single IP address. PASSWORD and
     * MASTER_PASSWORD types yield a username/password credential; any other type yields a
     * key-based one that also carries the password.
     */
    @NN
    protected Credential getCredential(@NN AgentSessionContext context) {
        CredentialDto cred = context.getCredential();
        String username = cred.getUsername();
        String privateKey = cred.getPrivateKey();
        String password = cred.getPassword();

        // placeholder password: load the stored credential instead
        if ("$FAKE_PASSWORD$".equals(password)) {
            // The username, private key and password all come from the stored credential with the
            // DTO's id, replacing the DTO values together.
            final com.company.product.services.credential.core.model.Credential credential =
                    gr.get(com.company.product.services.credential.core.model.Credential.class, cred.getId());
            username = credential.getUsername();
            privateKey = credential.getPrivateKey();
            password = credential.getPassword();
        }
        final List<String> ipAddresses = Collections.singletonList(context.getIpAddress());
        if (cred.getType() == ApiConstants.CREDENTIAL_TYPE.PASSWORD
                || cred.getType() == ApiConstants.CREDENTIAL_TYPE.MASTER_PASSWORD) {
            return new Credential(ipAddresses, username, password);
        }
        return new Credential(ipAddresses, username, privateKey, password);
    }
}
