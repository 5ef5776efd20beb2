/*
 * Supplies the Hyper-V answers to questions the shared job-run code asks of a hypervisor: which
 * steps verify a VM backup, which backup copy job types are supported, and whether bandwidth
 * allocation applies. Steps are looked up by bean name from the injected bean factory and tagged
 * with an activity type in create.
 */
package com.company.product.hypervisors.hyperv.job.run.strategy.jobObject;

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
public class HypervJobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration {
    @Autowired
    private SpringThreadSafeBeanFactory beanFactory;

    @Override
    public List<SupportsMainJoRun> getBackupVmVerificationActions() {
        EventConstants.ACTIVITY accessVmVerificationType = EventConstants.ACTIVITY.VM_VERIFICATION;

        // Three steps under VM_VERIFICATION, looked up again on each call, in the order lock, data
        // copy, verification.
        List<SupportsMainJoRun> actions = CollectionUtils.arl(
                (SupportsMainJoRun) create(accessVmVerificationType, "HypervLockVmVerificationResources"),
                (SupportsMainJoRun) create(accessVmVerificationType, "HypervVmVerificationDataCopy"),
                (SupportsMainJoRun) create(accessVmVerificationType, "HypervBackupVmVerification"));

        return actions;
    }

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {

        // Backup copy is the only type offered.
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.BACKUP_COPY));
    }

    @Override
    public boolean isAllocateBandwidthSupported(SourceObject sourceObject) {
        // True for every source object, null included, since the argument is not read.
        return true;
    }

    public JobObjectAction create(EventConstants.ACTIVITY activityType, String beanName) {

        // Throws ClassCastException if the bean is not a JobObjectAction. The activity is set on
        // the returned object itself, so callers receive it already tagged.
        JobObjectAction joa = (JobObjectAction) beanFactory.getBean(beanName);
        joa.setActivityType(activityType);

        return joa;
    }
}
