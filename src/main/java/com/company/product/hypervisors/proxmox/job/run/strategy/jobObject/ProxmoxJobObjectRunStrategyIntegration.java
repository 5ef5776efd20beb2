/*
 * Supplies shared job-object action settings for Proxmox: the three VM verification steps, the
 * backup copy types Proxmox supports, and whether bandwidth allocation applies. Actions are beans
 * fetched by name from the bean factory and tagged with an activity type before they are returned.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.jobObject;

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
public class ProxmoxJobObjectRunStrategyIntegration implements JobObjectRunStrategyIntegration {

    /**
     * The bean factory that create uses to look up action beans by name.
     */
    @Autowired
    private SpringThreadSafeBeanFactory beanFactory;

    @Override
    public List<SupportsMainJoRun> getBackupVmVerificationActions() {

        EventConstants.ACTIVITY typeVv = EventConstants.ACTIVITY.VM_VERIFICATION;
        return CollectionUtils.arl(
                create(typeVv, "ProxmoxLockVmVerificationResources"),
                create(typeVv, "ProxmoxVmVerificationDataCopy"),
                create(typeVv, "ProxmoxBackupVmVerification")
        );
    }

    @Override
    public GetSupportedBackupCopyTypesResponse getSupportedBackupCopyTypes() {
        // BACKUP_COPY is the only type listed.
        return new GetSupportedBackupCopyTypesResponse(CollectionUtils.arl(Job.TYPE.BACKUP_COPY));
    }

    @Override
    public boolean isAllocateBandwidthSupported(SourceObject sourceObject) {
        // Returns true for every source object; the argument is not read.
        return true;
    }

    /**
     * The result is assigned to T without a check, so a bean of another type fails with
     * ClassCastException where the caller uses it. The activity type is set on the bean before it
     * is returned.
     */
    public <T extends JobObjectAction> T create(EventConstants.ACTIVITY type, String beanName) {
        T jobObjectAction = beanFactory.getBean(beanName);
        jobObjectAction.setActivityType(type);
        return jobObjectAction;
    }
}
