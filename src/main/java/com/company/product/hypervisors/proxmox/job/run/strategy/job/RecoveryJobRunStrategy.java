/*
 * Supplies the ordered action lists the job runner uses for Proxmox recovery jobs. On startup the
 * bean registers itself for the recovery job type on Proxmox. Each call to getJobActions builds
 * two lists of named action beans, all tagged with the RECOVER_BACKUP activity. Several actions
 * are built once and placed in both lists, so the two lists share those objects and any settings
 * made on them.
 */
package com.company.product.hypervisors.proxmox.job.run.strategy.job;

import com.company.product.constants.CommonConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.RefreshJobVirtualInfrastructure;
import com.company.product.services.job.run.processing.call.GetJobActionsResponse;
import com.company.product.services.job.run.processing.strategy.job.AbstractJobRunStrategy;
import com.company.product.services.job.run.processing.strategy.job.JobAction;
import com.company.product.services.job.run.processing.strategy.job.JobRunStrategy;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

/**
 * The bean name given here is the one looked up below when the strategy registers itself, so
 * changing it affects registration.
 */
@Component("ProxmoxRecoveryJobRunStrategy")
public class RecoveryJobRunStrategy extends AbstractJobRunStrategy {

    @PostConstruct
    private void init() {
        // Registers the bean fetched from the factory by beanName, not this, under the pair of
        // recovery job type and Proxmox hypervisor type.
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.PROXMOX, (JobRunStrategy)beanFactory.getBean(beanName));
    }

    @Override
    public GetJobActionsResponse getJobActions(JobRunContext context) {

        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;

        // These actions are kept in variables because each one goes into both lists below; the
        // same object is placed twice, not two copies.
        JobAction lockJob = create(type, "LockJob");
        JobAction manageJobTransporterLoad = create(type, "ManageJobTransporterLoad");
        JobAction refreshStorageInfo = create(type, "RefreshStorageInfo");
        JobAction refreshPoolInfo = create(type, "RefreshPoolInfo");
        JobAction declareJobState = create(type, "DeclareJobState");
        JobAction runLocalExecutable = create(type, "RunLocalExecutable");
        JobAction refreshJobVirtualInfrastructure = create(type, "RefreshJobVirtualInfrastructure");
        // The cast only works if the bean named RefreshJobVirtualInfrastructure is that class; any
        // other bean fails here with a ClassCastException.
        RefreshJobVirtualInfrastructure refreshJoVirtualInfrastructure = (RefreshJobVirtualInfrastructure)refreshJobVirtualInfrastructure;
        // Set on the same object that goes into the first list, so that entry runs with VM refresh
        // skipped.
        refreshJoVirtualInfrastructure.setSkipVmRefresh(true);
        
        // The first list starts with LockJob and ends with RunExecutionSteps, and the second ends
        // with LockJob and ApplySaveSlot; the actions run in list order, so moving an entry
        // changes when it runs relative to the others.
        return new GetJobActionsResponse(
                CollectionUtils.arl(lockJob,
                                create(type, "CreateExecutionSteps"),
                                refreshStorageInfo,
                                refreshPoolInfo,
                                declareJobState,
                                runLocalExecutable,
                                create(type, "ScanBackupDataBeforeRecovery"),
                                manageJobTransporterLoad,
                                refreshJobVirtualInfrastructure,
                                create(type, "RefreshInaccessibleTransporter"),
                                create(type, "CreatePluginJobServiceInstance"),
                                create(type, "RunExecutionSteps")),
                CollectionUtils.arl(create(type, "ApplyJobEditChanges"),
                                manageJobTransporterLoad,
                                runLocalExecutable,
                                refreshStorageInfo,
                                declareJobState,
                                create(type, "SendJobReport"),
                                lockJob,
                                create(type, "ApplySaveSlot")));
    }
}
