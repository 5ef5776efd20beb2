/*
 * Base behavior for transporter integrations, built on injected backup, lock, task and resolver
 * services. Its main helper locks and detaches every backup repository assigned to the
 * transporter, runs a caller's closure, and then reattaches the repositories and releases the
 * locks whatever the closure's outcome. Two further helpers detach the assigned repositories for a
 * power-off and later reattach only the ones detached for that reason. Discovery preparation and
 * the upgrade check resolve the request's host through the resolver and wrap any failure in
 * TransporterServiceIntegrationException. The VM check and the termination test are defaults for
 * subclasses to override.
 */
package com.company.product.services.transporter.core.integration;

import com.company.product.services.backup.core.BackupService;
import com.company.product.services.backup.core.call.AttachBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DetachBackupRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.backup.repository.model.StateInfo;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.operation.RefreshTransporterInfoOperation;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractTransporterServiceIntegration implements TransporterServiceIntegration {

    @Autowired
    protected GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDump")
    protected Alerter alerterDump;
    @Autowired
    @Qualifier("AlerterTransporter")
    protected Alerter alerter;

    @Autowired
    private BackupService backupService;

    @Autowired
    protected TaskExecutorService taskExecutorService;

    /**
     * Used by prepareForDiscovery to refresh the info of hosts that are not new.
     */
    @Autowired
    private RefreshTransporterInfoOperation refreshTransporterInfoOperation;


    /**
     * Each assigned repository is locked under the given reason with the upgrade owner and then
     * detached, one at a time, before the closure runs. Example: with repositories A and B, if B's
     * lock is returned but fails the assertion, A is reattached and both locks are released before
     * the exception leaves. A closure failure is wrapped, and reattaching and unlocking still run
     * in finally.
     */
    protected void runRepoAwareOperation(TransporterHost th, LockingConstants.LOCK_REASON lockReason, ExecuteClosure closure) throws BackupServiceException, TransporterServiceException {

        // Both lists grow in step with the loop, so a failure part-way through can undo exactly
        // the steps that succeeded.
        List<LockContainer> locks = new ArrayList<>();
        List<BackupRepository> detachedRepositories = new ArrayList<>();
        List<BackupRepository> backupRepositories;
        try {
            backupRepositories = backupService.getAssignedRepositories(th);

            // lock repositories
            for (BackupRepository backupRepository : backupRepositories) {
                LockContainer lock = backupService.lockBackupRepositoryForProcessing(backupRepository, toLockOwner(Lang.get("services.transporter.lock.upgrade")), true, true, lockReason);
                // Added before the assertion, so a lock that fails the check is still released by
                // the error handling.
                locks.add(lock);
                LockUtils.assertLocked(lock);

                // detach repositories
                DetachBackupRepositoryRequest request = new DetachBackupRepositoryRequest();
                request.setDetachReason(StateInfo.DETACH_REASON.AUTO)
                        .setBr(backupRepository)
                        .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                backupService.detach(request);
                // Recorded only after detach returns, so a repository whose detach threw is not
                // reattached.
                detachedRepositories.add(backupRepository);
            }

        } catch (BackupServiceException bse) {
            // Backup errors pass through unchanged, lock errors become BackupServiceException and
            // anything else TransporterServiceException; each path reattaches the repositories
            // detached so far and releases the locks first.
            reattachDetachedRepositories(detachedRepositories);
            unlockRepositoryLocks(locks);
            throw bse;
        } catch (LockServiceException e) {
            reattachDetachedRepositories(detachedRepositories);
            unlockRepositoryLocks(locks);
            throw new BackupServiceException(e);
        } catch (Throwable t) {
            reattachDetachedRepositories(detachedRepositories);
            unlockRepositoryLocks(locks);
            throw new TransporterServiceException(t);
        }

        // run the operation while the repositories are detached
        try {
            closure.execute();
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {

            // Reaching this point means the setup loop finished, so every assigned repository was
            // detached and the full list matches the detached one.
            reattachDetachedRepositories(backupRepositories);
            // Locks are released only after reattaching, so the repositories stay locked until
            // they are attached again.
            unlockRepositoryLocks(locks);
        }
    }

    /**
     * Passes each lock to unlockBackupResources in list order; an empty list does nothing.
     */
    private void unlockRepositoryLocks(List<LockContainer> locks) {
        locks.forEach(backupService::unlockBackupResources);
    }

    /**
     * Attaches the given repositories in list order; an empty list does nothing.
     */
    private void reattachDetachedRepositories(List<BackupRepository> repositories) {
        for (BackupRepository backupRepository : repositories) {
            try {
                // Resolved again through the resolver before attaching rather than reusing the
                // instance loaded before it was detached.
                backupRepository = gr.reattach(backupRepository);

                // reattach repositories
                AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest();
                attachRequest.setBr(backupRepository);
                backupService.attach(attachRequest);
            } catch (BackupServiceException e) {
                // An attach failure is only alerted; later repositories are still attached
                // and the locks are still released.
                alerter.error(e);
            }
        }
    }


    /**
     * Fills the action name, such as the localized upgrade or stop label, into the localized owner
     * text.
     */
    protected static LockOwner toLockOwner(String actionName) {
        return LockOwner.create(Lang.get("services.transporter.lock.owner.base", actionName));
    }


    /**
     * New hosts, and existing hosts that are outdated, go through the VM check. Existing hosts
     * then get their info refreshed, and a refresh failure is only alerted. With the default VM
     * check, a new host makes this throw, because FeatureNotSupportedException is wrapped like any
     * other throwable.
     */
    @Override
    public PrepareForDiscoveryResponse prepareForDiscovery(PrepareForDiscoveryRequest request) throws TransporterServiceIntegrationException  {
        try {
            TransporterHost th = gr.reattach(request.getTransporterHost());
            if (request.isNew() || th.isOutdated()) {
                checkTransporterVm(th);
            }

            if (!request.isNew()) {
                try {
                    refreshTransporterInfoOperation.run(th);
                } catch (TransporterServiceException t) {
                    alerter.error(t);
                }
            }

            return new PrepareForDiscoveryResponse();
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }


    /**
     * Returns false as soon as any assigned repository is a SaaS repository, and true otherwise,
     * including when no repository is assigned.
     */
    @Override
    public boolean canStartUpgrade(DiscoverTransporterRequest request) throws TransporterServiceIntegrationException {
        try {
            TransporterHost th = gr.reattach(request.getTransporterHost());
            List<BackupRepository> backupRepositories = backupService.getAssignedRepositories(th);
            for (BackupRepository br : backupRepositories) {
                if (br.getDataStorageType() == BackupRepository.DATA_STORAGE_TYPE.SAAS_REPOSITORY) {
                    return false;
                }
            }
            return true;
        } catch (Throwable t) {
            throw new TransporterServiceIntegrationException(t);
        }
    }

    /**
     * Subclasses override this; with the default, prepareForDiscovery fails for every host it
     * decides to check.
     */
    protected void checkTransporterVm(TransporterHost th) throws Exception  {
        // not supported by default
        throw new FeatureNotSupportedException();
    }


    /**
     * Locks all repositories assigned to the transporter and then detaches them
     * @param lockReason
     * @throws BackupServiceException
     * @throws TransporterServiceException
     */
    protected boolean detachRepositoriesOnTransporter(TransporterHost th, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException, TransporterServiceException {

        // Every repository is locked before any is detached, so nothing is detached unless all
        // locks succeed. The locks are released in finally on success and on failure, and the
        // method returns true only when no exception was thrown.
        List<LockContainer> locks = new ArrayList<>();
        try {
            List<BackupRepository> backupRepositories = backupService.getAssignedRepositories(th);

            // lock repositories
            for (BackupRepository backupRepository : backupRepositories) {
                LockContainer lock = backupService.lockBackupRepositoryForProcessing(backupRepository, toLockOwner(Lang.get("services.transporter.lock.stop")), true, true, lockReason);
                // Added before the assertion, so the finally block also releases a lock that fails
                // the check.
                locks.add(lock);
                LockUtils.assertLocked(lock);
            }

            for (BackupRepository backupRepository : backupRepositories) {
                // detach repositories
                DetachBackupRepositoryRequest request = new DetachBackupRepositoryRequest();
                // This reason marks the repository for attachRepositoriesOnTransporter to pick up
                // later.
                request.setDetachReason(StateInfo.DETACH_REASON.POWER_OFF_TRANSPORTER)
                        .setBr(backupRepository)
                        .setInitiator(AbstractRequest.INITIATOR.SYSTEM);
                backupService.detach(request);
            }

        } catch (BackupServiceException bse) {
            throw bse;
        } catch (LockServiceException e) {
            throw new BackupServiceException(e);
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            unlockRepositoryLocks(locks);
        }

        return true;
    }


    /**
     * Attaches all repositories assigned to the transporter which were detached because the transporter was powered off
     * @param lockReason not used
     * @throws BackupServiceException
     * @throws TransporterServiceException
     */
    protected boolean attachRepositoriesOnTransporter(TransporterHost th, LockingConstants.LOCK_REASON lockReason) throws BackupServiceException, TransporterServiceException {

        List<LockContainer> locks = new ArrayList<>();
        try {
            List<BackupRepository> backupRepositories = backupService.getAssignedRepositories(th);

            // Repositories detached for any other reason are skipped and stay detached, while each
            // match is attached with locking skipped.
            for (BackupRepository backupRepository : backupRepositories) {
                if (!StateInfo.DETACH_REASON.POWER_OFF_TRANSPORTER.equals(backupRepository.getStateInfo().getDetachReason())) {
                    continue;
                }

                // reattach repositories
                AttachBackupRepositoryRequest attachRequest = new AttachBackupRepositoryRequest();
                attachRequest.setBr(backupRepository)
                        .setSkipLocking(true);
                backupService.attach(attachRequest);
            }

        } catch (BackupServiceException bse) {
            // A failing attach ends the loop, so the repositories after it in the list stay
            // detached. Backup failures pass through, and anything else is wrapped in
            // TransporterServiceException.
            throw bse;
        } catch (Throwable t) {
            throw new TransporterServiceException(t);
        } finally {
            unlockRepositoryLocks(locks);
        }

        return true;
    }


    /**
     * Subclasses override this to report termination; the base version never throws.
     */
    @Override
    public boolean isTerminated(TransporterHost th) throws TransporterServiceIntegrationException  {
       // not terminated by default
        return false;
    }
}
