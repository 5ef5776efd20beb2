/*
 * Answers the VMware side of JobObjectRunStrategyIntegration: the backup VM-verification steps,
 * the backup copy types supported, and bandwidth allocation support. Each step comes from create,
 * which looks up a bean by name in SpringThreadSafeBeanFactory and sets its activity type before
 * returning it.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.jobObject;

import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.GetSupportedBackupCopyTypesResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.integration.JobObjectRunStrategyIntegration;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.SpringThreadSafeBeanFactory;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VmwareJobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration {

    @Autowired
    private SpringThreadSafeBeanFactory beanFactory;

    /**
     * Builds a new list on each call with four steps tagged VM_VERIFICATION, in the same order the
     * VMware backup strategy appends them.
     */
    @Override
    public List<SupportsMainJoRun> getBackupVmVerificationActions() {
        final EventConstants.ACTIVITY typeVv = EventConstants.ACTIVITY.VM_VERIFICATION;
        return CollectionUtils.arl(
                (SupportsMainJoRun) create(typeVv, "VmwareCheckTargetHostLicense"),
                (SupportsMainJoRun) create(typeVv, "VmwareLockVmVerificationResources"),
                (SupportsMainJoRun) create(typeVv, "VmwareVmVerificationDataCopy"),
                (SupportsMainJoRun) create(typeVv, "VmwareBackupVmVerification")
        );

    }

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        // BACKUP_COPY is the only type reported.
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.BACKUP_COPY));
    }

    @Override
    public boolean isAllocateBandwidthSupported(final SourceObject sourceObject) {
        // Returns true for every source object, including null, since the argument is not read.
        return true;
    }

    /**
     * The bean must be a JobObjectAction or the cast throws ClassCastException. The activity type
     * is set on the returned object itself, so if the factory hands back the same object on
     * repeated calls, the type set by the last caller wins.
     */
    public JobObjectAction create(final EventConstants.ACTIVITY type, final String beanName) {
        final JobObjectAction jobObjectAction = (JobObjectAction) beanFactory.getBean(beanName);
        jobObjectAction.setActivityType(type);
        return jobObjectAction;
    }
}
