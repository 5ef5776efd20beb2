/*
 * Builds the ordered action plan that runs one vcloud backup job object. After construction the
 * bean registers itself with the job runner service for backup jobs on the vcloud hypervisor type.
 * Each call to getJobObjectActions returns two lists. The main-run list is a fixed sequence; some
 * steps are skipped when the source id is a vApp. The post-run list reuses three of the same
 * action instances, so each of those objects takes part in both the main and the post phase. Only
 * the RUN action type is accepted.
 */
package com.company.product.hypervisors.vcloud.job.run.strategy.jobObject;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.util.VcloudJobUtils;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.job.management.core.model.Job;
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

import org.springframework.stereotype.Component;

@Component("VcloudBackupJobObjectRunStrategy")
public class BackupJobObjectRunStrategy extends AbstractJobObjectRunStrategy {
   @PostConstruct
   private void init() {
      // Registers the object the bean factory returns for this bean's name, which may be a
      // container proxy rather than this, so the job runner calls go through the container-managed
      // instance.
      jobRunnerService.register(Job.TYPE.BACKUP, CommonConstants.HvType.VCLOUD, (JobObjectRunStrategy)beanFactory.getBean(beanName));
   }

   /**
    * Calls are serialized on this instance because the method is synchronized. A new set of action
    * objects is created on every call, so plans for different job objects share no action
    * instances.
    */
   @Override
   public synchronized GetJobObjectActionsResponse getJobObjectActions(JobObjectRunStrategy.ACTION_TYPE actionType, SourceObject sourceObject, JobRunContext context) {
      // Any other action type fails with FeatureNotSupportedException before any action is
      // created.
      if (actionType != JobObjectRunStrategy.ACTION_TYPE.RUN) {
         throw new FeatureNotSupportedException("unsupported action: " + actionType);
      }

      EventConstants.ACTIVITY type = EventConstants.ACTIVITY.BACKUP;
      // These four actions are held in locals rather than created inline because the same
      // references are used again. Three of them go into the post-run list at the end, and the
      // lock step is placed in the middle of the first batch.
      JobObjectAction selectAndLockTransporters = create(type, "VcloudSelectAndLockTransporters");
      JobObjectAction backupDataCopy = create(type, "VcloudBackupDataCopy");
      SupportsMainJoRun backupLockResources = (SupportsMainJoRun) create(type, "BackupLockResources");
      JobObjectAction selectTargetRepository = create(type, "SelectTargetBackupRepository");
      // Later steps append to this list, so it has to accept add and addAll. Its first seven
      // entries always run in this order: target repository selection, pre-lock preconditions,
      // resource locking, resource refresh, post-lock preconditions, differential mode selection,
      // and transporter selection.
      List<SupportsMainJoRun> runActions = CollectionUtils.arlm(new SupportsMainJoRun[]{
         (SupportsMainJoRun) selectTargetRepository,
         (SupportsMainJoRun) create(type, "BackupEnforcePreconditionsBeforeLock"),
         backupLockResources,
         (SupportsMainJoRun) create(type, "VcloudRefreshJobObjectResources"),
         (SupportsMainJoRun) create(type, "VcloudBackupEnforcePreconditionsAfterLock"),
         (SupportsMainJoRun) create(type, "VcloudSelectDifferentialMode"),
         (SupportsMainJoRun) selectAndLockTransporters
      });

      // The vApp check depends only on the source id, so the three checks below always agree. A
      // non-vApp source ends with 15 main actions; a vApp source ends with 11, because bandwidth
      // allocation, pre-truncation and both log truncations are dropped.
      if (!VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
         runActions.add((SupportsMainJoRun) create(type, "AllocateBandwidth"));
      }
      runActions.add((SupportsMainJoRun) create(type, "VcloudRemoveSourceVmTemporarySnapshots"));
      if (!VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
         runActions.add((SupportsMainJoRun) create(type, "PreTruncateExchangeLogs"));
      }
      runActions.addAll(CollectionUtils.arl(new SupportsMainJoRun[]{
         (SupportsMainJoRun) create(type, "SelectBackupMode"),
         (SupportsMainJoRun) backupDataCopy
      }));
      if (!VcloudJobUtils.isVapp(sourceObject.getSourceVid())) {
         // The log truncation steps are created with their own activity types instead of BACKUP.
         // They run after the data copy and before the savepoint policy step.
         runActions.addAll(CollectionUtils.arl(new SupportsMainJoRun[]{
            (SupportsMainJoRun) create(EventConstants.ACTIVITY.EXCHANGE_LOG_TRUNCATION, "TruncateExchangeLogs"),
            (SupportsMainJoRun) create(EventConstants.ACTIVITY.SQL_LOG_TRUNCATION, "TruncateSqlLogs")
         }));
      }
      runActions.add((SupportsMainJoRun) create(type, "VcloudApplySavepointPolicyToTargetObject"));

      // The casts require the transporter, target repository and data copy actions to also
      // implement SupportsPostJoRun; otherwise a ClassCastException is thrown here. The post-run
      // list keeps the order transporters, repository, data copy.
      return new GetJobObjectActionsResponse(
         runActions,
         CollectionUtils.arl(new SupportsPostJoRun[]{
            (SupportsPostJoRun) selectAndLockTransporters,
            (SupportsPostJoRun) selectTargetRepository,
            (SupportsPostJoRun) backupDataCopy
         })
      );
   }
}
