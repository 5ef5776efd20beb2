/*
 * Connects the shared ICT service to VMware by passing VMware-qualified operation beans to the
 * shared utility service. Job and site recovery checks pass the same collect and apply pair to
 * that utility service. Source validation uses only the collect operation, and monitoring runs its
 * own apply operation. Failures in the operations this class calls directly are wrapped into
 * IctServiceException.
 */
package com.company.product.hypervisors.vmware.ict;

import com.company.product.hypervisors.vmware.ict.operation.ApplyJobIctChangesOperation;
import com.company.product.hypervisors.vmware.ict.operation.ApplyMonitoringIctChangesOperation;
import com.company.product.hypervisors.vmware.ict.operation.CollectJobIctChangesOperation;
import com.company.product.services.ict.IctServiceException;
import com.company.product.services.ict.call.RunIctOnJobRequest;
import com.company.product.services.ict.call.RunIctOnMonitoringRequest;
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

@Service
public class VmwareIctIntegration implements IctServiceIntegration {

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    @Autowired
    @Qualifier("VmwareCollectJobIctChangesOperation")
    private CollectJobIctChangesOperation collectJobIctChangesOperation;

    @Autowired
    @Qualifier("VmwareApplyJobIctChangesOperation")
    private ApplyJobIctChangesOperation applyJobIctChangesOperation;

    @Autowired
    private IctOperationUtilityService ictOperationUtilityService;

    @Autowired
    @Qualifier("VmwareApplyMonitoringIctChangesOperation")
    private ApplyMonitoringIctChangesOperation applyMonitoringIctChangesOperation;


    /**
     * One static owner is shared by every instance and call. Only runIctOnJob passes it, together
     * with the discovery alerter.
     */
    private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("VMware ICT check service");

    @Override
    public void runIctOnJob(RunIctOnJobRequest request) throws IctServiceException {
        ictOperationUtilityService.runIctOnJob(request, collectJobIctChangesOperation, applyJobIctChangesOperation, DEFAULT_LOCK_OWNER, alerter);
    }

    @Override
    public void runIctOnSiteRecoveryAction(RunIctOnSiteRecoveryActionRequest request) throws IctServiceException {
        // Unlike runIctOnJob, no lock owner or alerter is passed here.
        ictOperationUtilityService.runIctOnSiteRecoveryAction(request, collectJobIctChangesOperation, applyJobIctChangesOperation);
    }

    @Override
    public RunIctOnSourceObjectResponse validateSourceObject(RunIctOnSourceObjectRequest request) throws IctServiceException {
        // Any Throwable, including Errors, is wrapped, so callers only have to handle the declared
        // checked exception.
        try {
            return collectJobIctChangesOperation.checkSourceObjectForIct(request);
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }

    @Override
    public boolean isReplicationFromBackupJobTypeSupported() {
        // Always true for VMware, whatever the job.
        return true;
    }

    @Override
    public void runIctOnMonitoring(RunIctOnMonitoringRequest request) throws IctServiceException {
        // Failures from the monitoring run are wrapped in the same way as source validation
        // failures.
        try {
            applyMonitoringIctChangesOperation.run();
        } catch (Throwable t) {
            throw new IctServiceException(t);
        }
    }
}
