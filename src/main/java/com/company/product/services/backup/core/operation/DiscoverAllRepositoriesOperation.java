/*
 * Runs synchronous discovery over all repositories in name order, one at a time, by copying the
 * bulk request's settings into a per-repository request for DiscoverRepositoryOperation. Federated
 * members, repositories with pending changes and detached repositories are skipped. When
 * skipOnTransporterBusyWithJob is set, a repository is also skipped if it, or any repository
 * sharing one of its transporters, is locked by a job run. A failure for one repository is logged
 * and the loop continues; only errors outside the per-repository call are wrapped and thrown.
 */
package com.company.product.services.backup.core.operation;

import com.company.product.services.backup.core.call.DiscoverAllBackupRepositoryRequest;
import com.company.product.services.backup.core.call.DiscoverBackupRepositoryRequest;
import com.company.product.services.backup.core.exception.BackupServiceException;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockedStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component ("DiscoverAllRepositoriesOperation")
public class DiscoverAllRepositoriesOperation extends AbstractRepositoryOperation {
    // Delegate that performs discovery for a single repository.
    @Autowired
    private DiscoverRepositoryOperation discoverRepositoryOperation;

    public void run (DiscoverAllBackupRepositoryRequest request) throws BackupServiceException {
        doDiscoverAll (request.getDiscoveryType (), request.getDiscoveryFallbackType (), request.getPreferredErrorTarget (), request.isSilent (), request.isSkipOnLockFail (), request.isSkipOnTransporterBusyWithJob (), request.getInitiator ());
    }

    /**
     * Run discovery for all BRs in a synchronous way by providing a type.
     */
    private void doDiscoverAll (DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryType, DiscoverBackupRepositoryRequest.DISCOVERY_TYPE discoveryFallbackType, AbstractRequest.ERROR_TARGET preferredErrorTarget, boolean silent, boolean skipOnLockFail, boolean skipOnTransporterBusyWithJob, AbstractRequest.INITIATOR initiator) throws BackupServiceException {
        try {
            alerter.l7info ("services.backup.repo.discovery.all.start", initiator, silent, skipOnLockFail);
            // The same collection is passed to canStartDiscovery, so the transporter check scans
            // every repository, including skipped ones.
            Collection<BackupRepository> repositories = gr.getAllSortedByName (BackupRepository.class);
            for (BackupRepository br : repositories) {
                br = gr.reattach (br);
                // skip federated repository members
                if (br.isFederatedRepositoryMember ()
                        // skip repositories with pending changes
                        || br.getStateInfo ().getChangeStatus ().hasChanges ()
                        // skip detached repositories as there is nothing to do for them
                        || !br.getStateInfo ().getAttached ()) {
                    continue;
                }

                // The transporter check runs only when the request asks for it; otherwise
                // repositories are discovered even while jobs run.
                if (skipOnTransporterBusyWithJob) {
                    if (!canStartDiscovery (br, repositories)) {
                        alerter.l7info ("services.backup.repo.discovery.all.skip.repo", br.getName ());
                        continue;
                    }
                }

                DiscoverBackupRepositoryRequest brRequest = new DiscoverBackupRepositoryRequest ().setBr (br).setDiscoveryType (discoveryType);
                // setAsync (false) makes each discovery finish before the next starts; the other
                // flags are copied unchanged from the bulk request.
                brRequest.setDiscoveryFallbackType (discoveryFallbackType).setAsync (false).setPreferredErrorTarget (preferredErrorTarget).setSilent (silent).setSkipOnLockFail (skipOnLockFail).setInitiator (initiator);
                try {
                    // Errors are caught per repository, so one failing repository does not stop
                    // the rest.
                    discoverRepositoryOperation.run (brRequest);
                } catch (Throwable t) {
                    // continue repository discovery but log errors first
                    alerter.error (t);
                }
            }
        } catch (Throwable t) {
            throw new BackupServiceException (t);
        }
    }

    // Returns false when br is locked by a job run. Otherwise it collects br's transporters (the
    // members' transporters for a federated repository, else its own) and returns false if any
    // repository with the same transporter id is locked by a job run. Example: A and B share
    // transporter T and B is in a job, so A is skipped. Null transporter hosts are ignored, and if
    // listing the federated members fails the list stays empty and the result is true.
    private boolean canStartDiscovery (BackupRepository br, Collection<BackupRepository> repositories) {
        boolean result = true;
        if (isLockedByJobRun (br)) {
            result = false;
        } else {
            List<TransporterHost> assignedTransporters = new ArrayList<TransporterHost> ();

            if (br.isFederatedRepository ()) {
                try {
                    List<BackupRepository> repositoryMembers = backupService.getAllFederatedRepositoryMember (br);
                    for (BackupRepository member : repositoryMembers) {
                        assignedTransporters.add (member.getTransporterHost ());
                    }
                } catch (Throwable t) {
                    alerter.error (t);
                }
            } else {
                assignedTransporters.add (br.getTransporterHost ());
            }

            for (TransporterHost assignedTransporter : assignedTransporters) {
                if (assignedTransporter == null) {
                    continue;
                }
                for (BackupRepository backupRepository : repositories) {
                    if (backupRepository.getTransporterHost () == null) {
                        continue;
                    }

                    if (assignedTransporter.getId ().equals (backupRepository.getTransporterHost ().getId ())) {
                        if (isLockedByJobRun (backupRepository)) {
                            result = false;
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * @return true if the repository is locked by a job run.
     */
    private boolean isLockedByJobRun (BackupRepository backupRepository) {
        // The lock service supplies the current status, and LockUtils decides whether it comes
        // from a job run.
        LockedStatus lockedStatus = lockService.getLockedStatus (backupRepository);
        return LockUtils.isLockedByJobRun (lockedStatus);
    }
}
