/*
 * Routes AWS ICT work to the shared utility service, which drives two AWS operations: one collects
 * a job's changes and the other applies them. Job runs also pass a fixed lock owner and the
 * discovery alerter, site recovery runs pass only the two operations, and source-object validation
 * uses the collect operation alone.
 */
package com.company.product.hypervisors.aws.ict;

import com.company.product.hypervisors.aws.ict.operations.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.aws.ict.operations.CollectJobIctChangesOperation;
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
 * Keeps AWS jobs in line with the inventory: the EC2 instances that appear in or leave their
 * containers are added to or removed from them.
 */
@Service
public class AwsIctIntegration implements IctServiceIntegration {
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
     * A single static owner name is used for every job run, so all AWS ICT locks taken through
     * runIctOnJob share it.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("AWS ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        // Exceptions here come straight from the utility service; unlike validateSourceObject,
        // nothing is wrapped.
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation, DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        ictOperationUtilityService.runIctOnSiteRecoveryAction(request, collectJobIctChangesOperation, applyJobIctChangesOperation);
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        try {
            // Only the collecting half runs here; nothing is applied, and any failure, errors
            // included, becomes IctServiceException.
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // Always true: replication jobs whose source is a backup job are accepted for AWS.
        return true;
    }
}
