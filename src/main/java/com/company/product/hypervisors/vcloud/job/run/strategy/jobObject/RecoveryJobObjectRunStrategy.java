/*
 * Builds the per-job-object action lists for vCloud recovery runs, choosing them by the kind of
 * backup being recovered. getJobObjectActions rejects anything but RUN and loads the BackupObject
 * behind the source vid. It then hands off to getVappActions or getVmActions, which both begin
 * with the same three precondition and lock actions. Each returns a main-run list and a post-run
 * list that share some action instances, so the post phase acts on the objects the main phase
 * used.
 */
package com.company.product.hypervisors.vcloud.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.call.GetJobObjectActionsResponse;
import com.company.product.services.job.run.processing.strategy.jobObject.AbstractJobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectAction;
import com.company.product.services.job.run.processing.strategy.jobObject.JobObjectRunStrategy;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsMainJoRun;
import com.company.product.services.job.run.processing.strategy.jobObject.SupportsPostJoRun;
import com.company.product.utils.CollectionUtils;

import java.util.List;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * vCloud strategy for recovering from backups, registered for RECOVERY_VMS jobs on VCLOUD. A VM
 * is copied back to its vCenter; a VM of a recovered vApp stays there until the vApp's own job
 * object builds the vApp around the recovered VMs (or imports them into the existing vApp), while
 * a single VM recovered into an existing vApp is imported into it right after the copy.
 */
@Component("VcloudRecoveryJobObjectRunStrategy")
public class RecoveryJobObjectRunStrategy extends AbstractJobObjectRunStrategy {

    /**
     * Turns vids into stored inventory objects. It loads the source backup and checks whether a
     * target vApp exists.
     */
    @Autowired
    protected GenericResolver gr;

    /**
     * Registers the bean under the same job type and hypervisor as the job-level strategy, but as
     * a JobObjectRunStrategy. The cast fails at startup if the bean named beanName is not one.
     */
    @PostConstruct
    private void init() {
        jobRunnerService.register(Job.TYPE.RECOVERY_VMS, CommonConstants.HvType.VCLOUD,
                (JobObjectRunStrategy) beanFactory.getBean(beanName));
    }

    /**
     * Only RUN is served: any other action type throws FeatureNotSupportedException before
     * anything is looked up. The cast requires the source vid to name a BackupObject, or
     * ClassCastException is thrown.
     */
    @Override
    public GetJobObjectActionsResponse getJobObjectActions(ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
        if (actionType != ACTION_TYPE.RUN) {
            throw new FeatureNotSupportedException("unsupported action: " + actionType);
        }
        EventConstants.ACTIVITY type = EventConstants.ACTIVITY.RECOVER_BACKUP;
        BackupObject source = (BackupObject) InventoryUtils.getExisting(gr, sourceObject.getSourceVid());
        // Only a backup whose source type is VCLOUD_VAPP takes the vApp path. Every other source
        // type, VMs included, gets the VM actions.
        return source.getSourceType() == BackupObject.SOURCE_TYPE.VCLOUD_VAPP
                ? getVappActions(type, sourceObject)
                : getVmActions(type, sourceObject);
    }

    /**
     * The vApp action follows the three lock steps and comes before VcloudPowerOnVapp.
     */
    private GetJobObjectActionsResponse getVappActions(EventConstants.ACTIVITY type, SourceObject sourceObject) {
        // An existing target vApp gets the recovered VMs imported; otherwise a new vApp is built.
        boolean toExistingVapp = InventoryUtils.exists(gr, sourceObject.getTargetVid());
        JobObjectAction vappAction = create(type, toExistingVapp ? "VcloudImportRecoveredVmsToVapp" : "VcloudRecoveryVapp");
        List<SupportsPostJoRun> postActions = CollectionUtils.arlm();
        // Only the import action gets a post-run step. When a new vApp is built, the post list
        // stays empty.
        if (toExistingVapp) {
            postActions.add((SupportsPostJoRun) vappAction);
        }
        return new GetJobObjectActionsResponse(
                CollectionUtils.arl(
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                        (SupportsMainJoRun) create(type, "RecoveryBackupLockResources"),
                        (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                        (SupportsMainJoRun) vappAction,
                        (SupportsMainJoRun) create(type, "VcloudPowerOnVapp")),
                postActions);
    }

    /**
     * The transporter selection and the data copy are shared with the post list, in the same
     * order. AllocateBandwidth sits between them in the main phase only.
     */
    private GetJobObjectActionsResponse getVmActions(EventConstants.ACTIVITY type, SourceObject sourceObject) {
        JobObjectAction selectAndLockTransporters = create(type, "VcloudSelectAndLockTransporters");
        JobObjectAction recoveryBackupDataCopy = create(type, "VcloudRecoveryBackupDataCopy");
        List<SupportsMainJoRun> mainActions = CollectionUtils.arlm(
                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsBeforeLock"),
                (SupportsMainJoRun) create(type, "RecoveryBackupLockResources"),
                (SupportsMainJoRun) create(type, "RecoveryBackupEnforcePreconditionsAfterLock"),
                (SupportsMainJoRun) selectAndLockTransporters,
                (SupportsMainJoRun) create(type, "AllocateBandwidth"),
                (SupportsMainJoRun) recoveryBackupDataCopy);
        List<SupportsPostJoRun> postActions = CollectionUtils.arlm(
                (SupportsPostJoRun) selectAndLockTransporters,
                (SupportsPostJoRun) recoveryBackupDataCopy);

        // A VM of a vApp is imported by the vApp's job object; a single VM goes into the vApp it
        // names.
        boolean standaloneIntoVapp = !(sourceObject instanceof ChildJobObject)
                && sourceObject instanceof JobObject
                && StringUtils.isNotEmpty(((JobObject) sourceObject).getTargetVappVid());
        // Worked case: a JobObject that is not a ChildJobObject and has a non-empty targetVappVid
        // gets the import and a VM power on appended after the data copy. A ChildJobObject, or a
        // JobObject with a null or empty targetVappVid, gets neither.
        if (standaloneIntoVapp) {
            JobObjectAction importVm = create(type, "VcloudImportVmToExistingVapp");
            mainActions.add((SupportsMainJoRun) importVm);
            mainActions.add((SupportsMainJoRun) create(type, "VcloudPowerOnVm"));
            // Only the import joins the post list, after the data copy. The power on has no post
            // step.
            postActions.add((SupportsPostJoRun) importVm);
        }
        return new GetJobObjectActionsResponse(mainActions, postActions);
    }
}
