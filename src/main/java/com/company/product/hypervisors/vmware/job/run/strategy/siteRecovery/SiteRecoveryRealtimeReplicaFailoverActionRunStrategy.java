/*
 * Builds the top-level action runs for a VMware real-time replica failover, and registers itself
 * with the job runner through registerAction under VMWARE_REAL_TIME_FAILOVER once the container
 * has wired it. getActions loads the job execution for the context's id and returns a main list
 * and a post list of runs made by the inherited create method. A test site recovery adds
 * transporter refresh and isolated network runs, while a real failover first stops related
 * real-time replication jobs. Both branches end the main list with the run that executes the
 * realtime action items, and both put the transporter load run in the post list as well.
 */
package com.company.product.hypervisors.vmware.job.run.strategy.siteRecovery;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.run.jobRunner.JobRunContext;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.call.GetSiteRecoveryActionActionsResponse;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.AbstractSiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.ActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SiteRecoveryActionRunStrategy;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsMainSiteRecoveryActionRun;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryActionItem.strategy.SupportsPostSiteRecoveryActionRun;
import com.company.product.utils.CollectionUtils;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("SiteRecoveryRealtimeReplicaFailoverActionRunStrategy")
public class SiteRecoveryRealtimeReplicaFailoverActionRunStrategy  extends AbstractSiteRecoveryActionRunStrategy {

    @Autowired
    private GenericResolver gr;

    /**
     * Called once after injection. Looking the bean up by beanName registers the container's bean,
     * not this, and the cast throws ClassCastException if that bean does not implement
     * SiteRecoveryActionRunStrategy.
     */
    @PostConstruct
    private void init(){
        this.jobRunnerService.registerAction(SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER, (SiteRecoveryActionRunStrategy) this.beanFactory.getBean(this.beanName));
    }

    @Override
    public GetSiteRecoveryActionActionsResponse getActions(JobRunContext jobContext) {

        // These four runs are made before the branch so the test path can put the same transporter
        // load and isolated network objects in both the main and the post list.
        ActionRun runSiteRecoveryRealtimeActionItems = create("RunSiteRecoveryRealtimeActionItems");
        ActionRun siteRecoveryFailoverManageTransporterLoad = create("SiteRecoveryFailoverManageTransporterLoad");
        ActionRun siteRecoveryVmwareCreateIsolatedNetwork = create("SiteRecoveryVmwareCreateIsolatedNetwork");
        ActionRun siteRecoveryRefreshInaccessibleTransporter = create("SiteRecoveryRefreshInaccessibleTransporter");


        // A null JobExecution from the resolver makes the next line throw NullPointerException.
        JobExecution jobExecution = this.gr.get(JobExecution.class, jobContext.getJobExecutionId());
        if (jobExecution.isTestSiteRecovery()) {
            // For a test, the main order is: manage transporter load, refresh inaccessible
            // transporter, create isolated network, then run the action items. The post list
            // repeats the load and network runs.
            return new GetSiteRecoveryActionActionsResponse(

                    CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[]{
                            (SupportsMainSiteRecoveryActionRun) siteRecoveryFailoverManageTransporterLoad,
                            (SupportsMainSiteRecoveryActionRun) siteRecoveryRefreshInaccessibleTransporter,
                            (SupportsMainSiteRecoveryActionRun) siteRecoveryVmwareCreateIsolatedNetwork,
                            (SupportsMainSiteRecoveryActionRun) runSiteRecoveryRealtimeActionItems}),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[]{
                            (SupportsPostSiteRecoveryActionRun) siteRecoveryFailoverManageTransporterLoad,
                            (SupportsPostSiteRecoveryActionRun) siteRecoveryVmwareCreateIsolatedNetwork})
            );
        }

        else {

            // Made only on the non-test path, where it is the first main run, ahead of the
            // transporter load and the action items.
            ActionRun runSiteRecoveryStopRelatedReplicationJobs =
                    create("SiteRecoveryStopRelatedRealtimeReplicationJobsAction");

            // The post list here holds only the transporter load run, the same object as the
            // second main run.
            return new GetSiteRecoveryActionActionsResponse(

                    CollectionUtils.arl(new SupportsMainSiteRecoveryActionRun[]{
                            (SupportsMainSiteRecoveryActionRun) runSiteRecoveryStopRelatedReplicationJobs,
                            (SupportsMainSiteRecoveryActionRun) siteRecoveryFailoverManageTransporterLoad,
                            (SupportsMainSiteRecoveryActionRun) runSiteRecoveryRealtimeActionItems}),
                    CollectionUtils.arl(new SupportsPostSiteRecoveryActionRun[]{
                            (SupportsPostSiteRecoveryActionRun) siteRecoveryFailoverManageTransporterLoad})
            );
        }

    }
}
