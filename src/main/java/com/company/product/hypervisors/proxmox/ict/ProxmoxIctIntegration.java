/*
 * Spring service that runs Proxmox integrity checks (ICT) through shared machinery. Job runs and
 * site-recovery runs are handed to the utility service together with the injected collect and
 * apply operations. Only job runs also get the static lock owner and the discovery alerter.
 * Source-object validation goes directly to the collect operation, and any failure there is
 * rethrown as IctServiceException.
 */
package com.company.product.hypervisors.proxmox.ict;

import com.company.product.hypervisors.proxmox.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.proxmox.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnSiteRecoveryActionRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectRequest;
import com.company.product.services.ict.call.RunIctOnSourceObjectResponse;
import com.company.product.services.ict.integration.IctServiceIntegration;
import com.company.product.services.ict.utility.IctOperationUtilityService;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Proxmox implementation of the IctServiceIntegration contract.
 */
@Service
public class ProxmoxIctIntegration implements IctServiceIntegration {
    /**
     * The qualifier picks the "AlerterDiscovery" bean out of several Alerter beans. It is used
     * only for job runs.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;


    @Autowired
    private CollectJobIctChangesOperation collectJobIctChangesOperation;

    @Autowired
    private ApplyJobIctChangesOperation applyJobIctChangesOperation;

    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;

    /**
     * Static, so every instance passes the same lock owner to the job runs.
     */
    private static LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Proxmox ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation, DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        // Unlike runIctOnJob, this passes no lock owner and no alerter.
        ictOperationUtilityService.runIctOnSiteRecoveryAction(request, collectJobIctChangesOperation, applyJobIctChangesOperation);
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // Catching Throwable means errors are wrapped too, not only exceptions. Callers therefore
        // see only IctServiceException, with the original failure as its cause.
        try {
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // Always true for Proxmox, whatever the job.
        return true;
    }
}
