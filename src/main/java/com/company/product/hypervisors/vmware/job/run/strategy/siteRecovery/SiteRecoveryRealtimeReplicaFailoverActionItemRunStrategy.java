/*
 * Builds the ordered steps for one item of a VMware real-time replica failover, and registers
 * itself with the job runner under the VMWARE_REAL_TIME_FAILOVER action type once the container
 * has wired it. On each call, getActions loads the job execution for the context's id and picks
 * one of two fixed step lists, depending on whether the run is a test site recovery. The inherited
 * create method makes each step from a name, and the response pairs a main step list with a post
 * step list. In both branches the recovery VM data copy step is a single object placed in both
 * lists.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionItemActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionItemRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionItemRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionItemRun;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryRealtimeReplicaFailoverActionItemRunStrategy")
public class SiteRecoveryRealtimeReplicaFailoverActionItemRunStrategy extends AbstractSiteRecoveryActionItemRunStrategy {

    @Autowired
    private GenericResolver gr;

    @Autowired
    protected LicensingService licensingService;

    /**
     * Runs once after injection, so the inherited jobRunnerService, beanFactory and beanName must
     * already be set. It registers the container's bean for beanName rather than the this
     * reference, and the cast throws ClassCastException if that bean is not a
     * SiteRecoveryActionItemRunStrategy.
     */
    @PostConstruct
    private void init(){
        this.jobRunnerService.register(SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER, (SiteRecoveryActionItemRunStrategy) this.beanFactory.getBean(this.beanName));
    }

    @Override
    public GetSiteRecoveryActionItemActionsResponse getActions(JobRunContext jobContext) {

        // Created once, before the branch, so the same instance can sit in both the main and the
        // post list; a second create call is not shown to return the same object.
        ActionItemRun siteRecoveryVmwareFailoverCopyFromRecoveryVmDataCopy = create("SiteRecoveryVmwareFailoverRecoveryVmDataCopy");

        // If the resolver returns null for this id, the isTestSiteRecovery call below throws
        // NullPointerException.
        JobExecution jobExecution = this.gr.get(JobExecution.class, jobContext.getJobExecutionId());

        // Both paths have eleven main steps. The test path checks the replication job, locks
        // replication resources, then updates and prepares the real-time replication job, and
        // never powers off the source VM. The non-test path instead checks the replica, locks VM
        // resources, powers off the source VM, and sets the failover replication state and the
        // VM's original info.
        if (jobExecution.isTestSiteRecovery()) {

            // Each cast requires the object from create to implement
            // SupportsMainSiteRecoveryActionItemRun or SupportsPostSiteRecoveryActionItemRun, or a
            // ClassCastException is thrown while the list is built. Here the data copy is the 9th
            // of 11 main steps, after preparing the failover replication and before the target VM
            // re-IP.
            return new GetSiteRecoveryActionItemActionsResponse(

                    CollectionUtils.arl(new SupportsMainSiteRecoveryActionItemRun[]{
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplicationJob"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryReplicationRefreshActionObjectResources"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckStatus"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRealtimeReplicationLockResources"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverUpdatedRealtimeReplicationJob"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRealtimeFailoverSetState"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverActionCleanup"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPrepareFailoverRealtimeReplication"),
                            (SupportsMainSiteRecoveryActionItemRun) siteRecoveryVmwareFailoverCopyFromRecoveryVmDataCopy,
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmwareReIpTargetVm"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState")}),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionItemRun[]{
                            (SupportsPostSiteRecoveryActionItemRun) siteRecoveryVmwareFailoverCopyFromRecoveryVmDataCopy})
            );

        }

        else {

            // Here the data copy is the 6th of 11 main steps, after handling the reference point
            // replication and before the target VM re-IP. The post list again holds only that same
            // instance.
            return new GetSiteRecoveryActionItemActionsResponse(

                    CollectionUtils.arl(new SupportsMainSiteRecoveryActionItemRun[]{
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRefreshActionObjectResources"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryFailoverCheckReplica"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryRealtimeFailoverCheckStatus"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmLockResources"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryHandleReferencePointReplicationAction"),
                            (SupportsMainSiteRecoveryActionItemRun) siteRecoveryVmwareFailoverCopyFromRecoveryVmDataCopy,
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmwareReIpTargetVm"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryPowerOffSourceVm"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryManageTargetVmPowerState"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoverySetFailoverReplicationState"),
                            (SupportsMainSiteRecoveryActionItemRun) create("SiteRecoveryVmwareVmSetOriginalInfo")}),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionItemRun[]{
                            (SupportsPostSiteRecoveryActionItemRun) siteRecoveryVmwareFailoverCopyFromRecoveryVmDataCopy}));
        }
    }
}
