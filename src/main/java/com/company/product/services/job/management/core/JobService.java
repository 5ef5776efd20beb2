/*
 * Forwards most job management work to dedicated operation beans (save, lock, remove, run, enable,
 * merge, dependency lookup) and wraps their failures in JobServiceException. The remaining methods
 * reattach jobs through the generic resolver gr and then read or change job objects, schedules and
 * options. Writes happen either in @Transactional methods or in gr.write closures, and events
 * collected inside a closure are fired only after it returns. The reference-repair methods share
 * one path: the dependent-jobs operation names the jobs that block a set of vids, then each job's
 * source objects are walked and matching vids are rewritten or cleared before saving. Other
 * helpers derive permitted job types from the security context, compute last-run schedule
 * information from executions, and check or reset replica failover state.
 */
package com.company.product.services.job.management.core;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.plugin.features.realtime.replication.model.JournalExtent;
import com.company.product.api.services.job.management.dto.EnableDataConsistencyCheckResponseDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobRunScheduleSettingDto;
import com.company.product.api.services.job.management.dto.MergeJobResponseDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointResponseDto;
import com.company.product.api.services.job.management.dto.ReplicaStateDto;
import com.company.product.api.services.job.management.dto.RunRequestDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.authentication.core.AuthenticationConstants;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.user.model.UserAuthenticationToken;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.request.Response;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.call.ChangeVmPowerStateRequest;
import com.company.product.services.hypervisor.core.call.DestroyVirtualMachineRequest;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.SystemFormatsResolver;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.JobExecutionService;
import com.company.product.services.job.jobExecution.dto.JobExecutionInfo;
import com.company.product.services.job.jobExecution.exceptions.JobExecutionServiceException;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobStatistics.JobStatisticsService;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.call.CanMergeJobServiceRequest;
import com.company.product.services.job.management.core.call.CanMergeJobServiceResponse;
import com.company.product.services.job.management.core.call.CanRemoveJobResponse;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesRequest;
import com.company.product.services.job.management.core.call.CheckJobContainsReferencesResponse;
import com.company.product.services.job.management.core.call.CheckNodeEncryptionStateResponse;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.GetLastRunInfoByJobResponse;
import com.company.product.services.job.management.core.call.GetSavepointMetadataInfoResponse;
import com.company.product.services.job.management.core.call.MergeJobServiceRequest;
import com.company.product.services.job.management.core.call.NextTriggeredRunInfo;
import com.company.product.services.job.management.core.call.RemoveBackupObjectsFromJobsResponse;
import com.company.product.services.job.management.core.call.RunJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.call.SaveJobRetentionPolicyRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesRequest;
import com.company.product.services.job.management.core.call.SaveJobSchedulesResponse;
import com.company.product.services.job.management.core.call.StopAllJobVmsRequest;
import com.company.product.services.job.management.core.call.StopJobRequest;
import com.company.product.services.job.management.core.dao.JobDao;
import com.company.product.services.job.management.core.events.JobDataConsistencyCheckRequiredAlarm;
import com.company.product.services.job.management.core.events.JobMovedFromGroupEvent;
import com.company.product.services.job.management.core.events.JobMovedToGroupEvent;
import com.company.product.services.job.management.core.events.JobStopFailedEvent;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.management.core.operations.CheckJobContainsReferencesOperation;
import com.company.product.services.job.management.core.operations.EnableDataConsistencyCheckOperation;
import com.company.product.services.job.management.core.operations.EnableJobOperation;
import com.company.product.services.job.management.core.operations.GetDependentJobsOperation;
import com.company.product.services.job.management.core.operations.ManageJobLockingOperation;
import com.company.product.services.job.management.core.operations.ManageJobOperation;
import com.company.product.services.job.management.core.operations.MergeJobOperation;
import com.company.product.services.job.management.core.operations.RemoveJobOperation;
import com.company.product.services.job.management.core.operations.RemoveSourceObjectOperation;
import com.company.product.services.job.management.core.operations.ResolveJobObjectProcessingOrderOperation;
import com.company.product.services.job.management.core.operations.RunJobOperation;
import com.company.product.services.job.management.core.operations.SaveJobOperation;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.job.run.jobRunner.thread.tasks.JobRunTask;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.job.run.processing.action.jobObject.events.JobHasAzurePageBlobRepositoryAlarm;
import com.company.product.services.savepoint.core.SavepointEncryptionOptionsService;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.savepoint.core.operations.UpdateSavepointMetadataOperation;
import com.company.product.services.savepoint.processing.SavepointProcessingIntegration;
import com.company.product.services.savepoint.processing.call.GetMetadataInfoResponse;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.core.ScheduleCalculationService;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Most public methods catch Throwable and rethrow it as JobServiceException, even a
 * JobServiceException raised inside the same try. A few (cleanupLegacyRetentionOptions,
 * isOnExactOrForeverMode, checkReplicationState, fireJobHasAzurePageBlobRepositoryAlarmIfNeeded,
 * resetReplicationState) only log the error and return what they have.
 */
@Service("JobService")
@SuppressWarnings({"unchecked", "rawtypes"})
public class JobService {

   @Autowired
   @Qualifier("AlerterJobs")
   private Alerter alerter;

   // Generic resolver behind almost every lookup, reattach and save here, and behind the read and
   // write closures that frame the non-annotated units of work.
   @Autowired
   private GenericResolver gr;

   @Autowired
   private LockService lockService;

   @Autowired
   private JobExecutionService jobExecutionService;

   @Autowired
   private JobStatisticsService jobStatisticsService;

   @Autowired
   private JobDao jobDao;

   @Autowired
   private BackupObjectService backupObjectService;

   @Autowired
   private ManageJobOperation manageJobOperation;

   @Autowired
   private SaveJobOperation saveJobOperation;

   @Autowired
   private ManageJobLockingOperation manageJobLockingOperation;

   @Autowired
   private RemoveJobOperation removeJobOperation;

   @Autowired
   private ResolveJobObjectProcessingOrderOperation resolveJobObjectProcessingOrderOperation;

   @Autowired
   private GetDependentJobsOperation getDependentJobsOperation;

   @Autowired
   private CheckJobContainsReferencesOperation checkJobContainsReferencesOperation;

   @Autowired
   private RemoveSourceObjectOperation removeSourceObjectOperation;

   @Autowired
   private UpdateSavepointMetadataOperation updateSavepointMetadataOperation;

   @Autowired
   private EnableDataConsistencyCheckOperation enableDataConsistencyCheckOperation;

   @Autowired
   private MergeJobOperation mergeJobOperation;

   @Autowired
   private HypervisorDiscoveryService hypervisorDiscoveryService;

   @Autowired
   private IctService ictService;

   @Autowired
   private JobSchedulePropertiesService jobSchedulePropertiesService;

   @Autowired
   private ScheduleCalculationService scheduleCalculationService;

   @Autowired
   protected JobOperationUtilityService jobOperationUtilityService;

   @Autowired
   private JobExecutionStepService jobExecutionStepService;

   @Autowired
   protected TaskExecutorService taskExecutorService;

   @Autowired
   private IntegrationLocatorService integrationLocatorService;

   @Autowired
   private SystemFormatsResolver systemFormatsResolver;

   @Autowired
   private RunJobOperation runJobOperation;

   @Autowired
   private EnableJobOperation enableJobOperation;

   @Autowired
   private RealtimeReplicationJobService realtimeReplicationJobService;

   // Result type of remove, which passes through whatever RemoveJobOperation.run returns.
   public enum REMOVE_JOB_RESULT {
      OK,
      CANNOT_LOCK
   }

   // Owner recorded on the job locks taken in removeTransporterInfoFromJobs, so LockUtils can
   // report this service as the holder.
   private static final LockOwner DEFAULT_LOCK_OWNER = LockOwner.create("Job service");

   // Pause in milliseconds between polling rounds in stop(StopAllJobVmsRequest), passed straight
   // to Thread.sleep.
   private static final int JOB_STOP_SLEEP_TIME = 1500;

   @Autowired
   @Qualifier("SettingsService")
   private SettingsService settingsService;

   public SaveJobResponseDto saveJob(SaveJobRequest request) throws JobServiceException {
      return saveJobOperation.run(request);
   }

   // The schedule save may report savepoints that expired under migrated retention. Their metadata
   // is refreshed only for jobs that do not copy backups to tape, so tape copy jobs skip the
   // follow-up step entirely.
   public void saveJobSchedules(SaveJobSchedulesRequest request) throws JobServiceException {
      SaveJobSchedulesResponse response = manageJobOperation.saveSchedules(request);
      if (!request.getJob().isBackupCopyToTape()) {
         updateSavepointExpirationDateMetadataOnMigrateRetention(request.getJob(), response.getSavepointExpiredList());
      }
   }

   // Does nothing for a null or empty list. Otherwise it logs the ids prefixed by the job and
   // hands the metadata update to the task executor under the system account, instead of running
   // it inline on the caller's thread.
   public void updateSavepointExpirationDateMetadataOnMigrateRetention(Job job, final List<Long> savepointExpiredList) {
      if (CollectionUtils.isNotNullAndNotEmpty(savepointExpiredList)) {
         alerter.l7info(Options.prefixedBy(job), "services.job.jo.sch.rtn.migrate.sp.meta.edit", CollectionUtils.toString(savepointExpiredList));
         taskExecutorService.queue(Lang.get("services.job.task.sp.metadata.update"), BasicAccountInfo.createSystem(), factory -> updateSavepointMetadataOperation.run(savepointExpiredList));
      }
   }

   public void saveJobRetentionPolicy(SaveJobRetentionPolicyRequest request) throws JobServiceException {
      manageJobOperation.saveRetentionPolicy(request);
   }

   public void removeSiteRecoveryAction(SiteRecoveryAction action, boolean keepPhysicalItems) throws JobServiceException {
      manageJobOperation.removeSiteRecoveryAction(action, keepPhysicalItems);
   }

   public void changeSiteRecoveryActionPosition(SiteRecoveryAction action, Integer newPosition) throws JobServiceException {
      manageJobOperation.changeSiteRecoveryActionPosition(action, newPosition);
   }

   // Pure delegates to ManageJobLockingOperation. lockJobForEditing takes the entity,
   // lockRunningJobForEditing takes only an id, and the uuid-based methods below work on a lock
   // that was already obtained.
   public String lockJobForEditing(Job job) throws JobServiceException {
      return manageJobLockingOperation.lockJobForEditing(job);
   }

   public String lockRunningJobForEditing(Long id) throws JobServiceException {
      return manageJobLockingOperation.lockRunningJobForEditing(id);
   }

   public boolean isLockedRunningJobForEditing(Long id) throws JobServiceException {
      return manageJobLockingOperation.isLockRunningJobForEditing(id);
   }

   public String refreshExclusiveLock(final String uuid, final Long id, boolean isEditRunningJob) throws JobServiceException {
      return manageJobLockingOperation.refreshExclusiveLock(uuid, id, isEditRunningJob);
   }

   public void dropExclusiveLock(String uuid) throws JobServiceException {
      manageJobLockingOperation.dropLock(uuid);
   }

   public boolean isLocked(final String uuid, final Long id, boolean isEditRunningJob) throws JobServiceException {
      return manageJobLockingOperation.isLocked(uuid, id, isEditRunningJob);
   }

   public REMOVE_JOB_RESULT remove(Job job, boolean keepPhysicalItems) throws JobServiceException {
      return removeJobOperation.run(job, keepPhysicalItems);
   }

   public CanRemoveJobResponse canRemove(Job job) throws JobServiceException {
      return removeJobOperation.canRun(job);
   }

   // The job is reattached before the name is set, so the change is made on the instance gr
   // manages. rollbackFor Throwable plus the catch-all means any failure both rolls back and
   // reaches the caller as JobServiceException.
   @Transactional(readOnly = false, rollbackFor = Throwable.class)
   public void rename(Job job, final String newName) throws JobServiceException {
      try {
         Job localJob = gr.reattach(job);
         localJob.setName(newName);
         gr.save(localJob);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   public void setEnabledState(Job job, boolean doEnable, Job.DISABLE_REASON reason) throws JobServiceException {
      enableJobOperation.run(job, doEnable, reason);
   }

   // A null group detaches the job. Otherwise the group is reloaded by id, so the job references
   // the instance gr returns and not the caller's object. Unlike the group-to-group overload, both
   // events are created even when initialGroup or group is null.
   public void moveToGroup(Job job, @N Group group, boolean skipIct) throws JobServiceException {
      try {
         List<AbstractEvent> events = new ArrayList<>();

         gr.write(() -> {
            Job localJob = gr.reattach(job);
            Group initialGroup = localJob.getGroup();
            localJob.setGroup(group == null ? null : gr.get(Group.class, group.getId()));
            gr.save(localJob);

            events.add(new JobMovedFromGroupEvent(job, initialGroup));
            events.add(new JobMovedToGroupEvent(job, group));
         });

         // Events are fired only after gr.write has returned, so listeners never see an event for
         // a change whose write closure later failed.
         fireEvents(events);
         // Unless skipIct is set, an asynchronous ICT run over all jobs is requested with the
         // group-change reason. It is requested once per call, not once per job.
         if (!skipIct) {
            ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.async(IctService.REASON.AFTER_JOB_GROUP_CHANGE));
         }

      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Moves every job whose group is sourceGroup to targetGroup in one write closure. targetGroup
   // is assigned as passed, without reloading, and may be null. Events are added only for non-null
   // groups, so a move to null yields only "moved from" events. With no matching jobs no events
   // fire, but the ICT request is still made unless skipped.
   public void moveToGroup(final Group sourceGroup, @N final Group targetGroup, boolean skipIct) throws JobServiceException {
      try {
         List<AbstractEvent> events = new ArrayList<>();

         gr.write(() -> {
            Collection<Job> list = gr.getMultipleByAttribute(Job.class, null, "group", sourceGroup);
            for (Job job : list) {
               Group initialGroup = job.getGroup();
               job.setGroup(targetGroup);
               gr.save(job);
               if (initialGroup != null) {
                  events.add(new JobMovedFromGroupEvent(job, initialGroup));
               }
               if (targetGroup != null) {
                  events.add(new JobMovedToGroupEvent(job, targetGroup));
               }
            }
         });

         fireEvents(events);
         if (!skipIct) {
            ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.async(IctService.REASON.AFTER_JOB_GROUP_CHANGE));
         }

      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Read-only transaction that never rolls back on failure. The run itself, and any validation,
   // happens inside RunJobOperation.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public void run(RunJobRequest request) throws JobServiceException {
      runJobOperation.run(request);
   }

   // Uses the last execution that was not skipped and returns the source vids of its steps in
   // expectedState. With no such execution the result is an empty array, never null. Example:
   // steps A FAILED, B SUCCEEDED and C FAILED with expectedState FAILED give [A, C].
   private String[] getLastRunSourceObjectVids(Job job, JobExecutionStep.STATE expectedState) throws Exception {
      List<String> sourceObjectVids = new ArrayList<>();
      JobExecution lastExecution = jobExecutionService.getLastExecutionWithoutSkipped(job);
      if (lastExecution != null) {
         List<JobExecutionStep> jobExecutionSteps = jobExecutionStepService.getByJobExecution(lastExecution);
         for (JobExecutionStep jobExecutionStep : jobExecutionSteps) {
            if (jobExecutionStep.getState().equals(expectedState)) {
               sourceObjectVids.add(jobExecutionStep.getSourceVid());
            }
         }
      }
      return sourceObjectVids.toArray(new String[0]);
   }

   // Stopping chosen source objects is allowed for a single job only. More than one job id
   // together with a non-empty source vid list raises a warning event and fails. Otherwise each id
   // is stopped in turn. With one id any failure is rethrown. With several ids failures are logged
   // and the loop moves on to the next job.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public void stop(final StopJobRequest request) throws JobServiceException {
      try {

         if (request.getJobIds().length > 1 && request.getSourceVids() != null && request.getSourceVids().length > 0) {
            String reason = Lang.get("services.job.cannot.stop.selected.for.multiple.jobs");
            alerter.eventWarning(EventConstants.SOURCE.JOB, new JobStopFailedEvent(null, reason));
            throw new JobServiceException(reason);
         } else {
            alerter.l7info("services.job.about.to.stop", request.toString());
            for (Long id : request.getJobIds()) {
               // An invalid id is fatal only when it is the sole id. With several ids the warning
               // event is raised and processing still continues to the lookup for that id.
               if (!ValidationUtils.isValidId(id)) {
                  alerter.eventWarning(EventConstants.SOURCE.JOB, new JobStopFailedEvent(null, Lang.get("common.no.item")));
                  if (request.getJobIds().length == 1) {
                     throw new JobServiceException(Lang.get("common.no.item"));
                  }
               }

               Job job = null;
               try {
                  job = gr.get(Job.class, id);
                  // Adds the source vids of the children of each requested parent, so stopping a
                  // parent object also names its children. A null list stays null, which the
                  // execution service receives unchanged.
                  String[] sourceVids = setupSourceVidList(request.getSourceVids(), job);

                  jobExecutionService.stopJob(
                          job,
                          request.getStopType(),
                          sourceVids,
                          request.getReason(),
                          request.getReasonDescription());
               } catch (Throwable t) {
                  // job is still null here if gr.get itself threw, so the failure event may carry
                  // no job.
                  alerter.eventWarning(EventConstants.SOURCE.JOB, new JobStopFailedEvent(job, null));
                  if (request.getJobIds().length == 1) {
                     throw new JobServiceException(t);
                  } else {
                     alerter.error(t);
                  }
               }
            }
         }
      } catch (Throwable t) {
         // Also catches the JobServiceException thrown in the branches above and wraps it once
         // more.
         throw new JobServiceException(t);
      }
   }

   // Polls until every given job is idle or the wait window closes. Each round reissues a full
   // stop for every job still running and counts them. When a job that was seen running earlier is
   // found idle, the optional handler is called for it once. Example: with secondsToWait 5 and the
   // 1500 ms pause, rounds start near 0, 1.5, 3 and 4.5 seconds, and a job still running after
   // that gives the timeout response. With secondsToWait zero or less the loop never runs, and the
   // failed response is returned without any job being checked.
   public Response stop(StopAllJobVmsRequest request) throws JobServiceException {
      DateTime startTime = DatetimeUtils.getCurrentDatetime();
      DateTime endTime = startTime.plusSeconds(request.getSecondsToWait());
      Set<Long> notifiedJobs = new HashSet<>(5);
      Set<Long> seenRunningJobs = new HashSet<>(5);
      boolean stoppedAll = false;
      while (endTime.isAfterNow()) {
         int runningCount = 0;
         for (Job job : request.getJobs()) {
            try {
               if (jobExecutionService.isRunningNow(job)) {
                  runningCount++;
                  seenRunningJobs.add(job.getId());
                  jobExecutionService.stopJob(job,
                          JobRunTask.STOP_TYPE.ALL,
                          null,
                          request.getReason(),
                          request.getReasonDescription());
               } else {
                  // A job that was already idle in the first round never enters seenRunningJobs,
                  // so the handler fires only for jobs this call actually saw running.
                  // notifiedJobs keeps it to one call per job id.
                  if (request.getObjectProcessedHandler() != null
                          && seenRunningJobs.contains(job.getId())
                          && !notifiedJobs.contains(job.getId())) {
                     request.getObjectProcessedHandler().handle(job);
                     notifiedJobs.add(job.getId());
                  }
               }
            } catch (JobExecutionServiceException e) {
               alerter.error(e);
            }
         }
         // The loop ends as soon as one full round finds nothing running. Only then is the result
         // a success.
         if (runningCount == 0) {
            stoppedAll = true;
            break;
         } else {
            // An interrupt during the pause ends the wait at once with JobServiceException,
            // without a final check of the jobs.
            try {
               Thread.sleep(JOB_STOP_SLEEP_TIME);
            } catch (InterruptedException e) {
               throw new JobServiceException(e);
            }
         }
      }
      return stoppedAll ? new Response().ok() : new Response().failed(Lang.get("services.job.stop.timeout"));
   }

   public void postMessage(Job job, CommonConstants.JOB_MESSAGE message) throws JobServiceException {
      try {
         jobExecutionService.postJobMessage(job, message);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Site recovery jobs can run only if they have an action for the requested mode. Any other job
   // can run when it has at least one job object.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public boolean canRun(Job job, JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType) throws JobServiceException {
      try {
         job = gr.reattach(job);

         if (job.isSiteRecovery()) {
            return this.canRunSiteRecoveryJob(job, siteRecoveryRunType);
         }
         return !job.getObjects().isEmpty();
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // A run type other than TEST, including null, is treated as PRODUCTION. An action marked
   // TESTING_AND_PRODUCTION qualifies in either mode. Example: actions [TESTING] with run type
   // TEST give true and with a production run give false. An empty action list gives false.
   private boolean canRunSiteRecoveryJob(Job job, JobExecution.SITE_RECOVERY_RUN_TYPE siteRecoveryRunType) {
      boolean hasActionInMode;
      if (job.getActions().isEmpty()) {
         return false;
      } else {
         hasActionInMode = false;

         SiteRecoveryAction.ACTION_MODE actionMode = SiteRecoveryAction.ACTION_MODE.PRODUCTION;
         if (siteRecoveryRunType == JobExecution.SITE_RECOVERY_RUN_TYPE.TEST) {
            actionMode = SiteRecoveryAction.ACTION_MODE.TESTING;
         }

         for (SiteRecoveryAction action : job.getActions()) {
            if (action.getActionMode() == SiteRecoveryAction.ACTION_MODE.TESTING_AND_PRODUCTION ||
                    action.getActionMode() == actionMode) {
               hasActionInMode = true;
               break;
            }
         }
      }

      return hasActionInMode;
   }

   // A job that reattaches to null is skipped without an error. The log lines fire only when the
   // licensed flag actually flips, but the flag is set and the job saved on every call.
   @Transactional(readOnly = false, rollbackFor = Throwable.class)
   public void license(Job job, boolean doLicense) throws JobServiceException {
      try {
         job = gr.reattach(job);
         if (job != null) {
            if (!doLicense && job.getLicensed()) {
               alerter.l7info("services.job.disabling.due.to.licensing", job.getName());
            }
            if (doLicense && !job.getLicensed()) {
               alerter.l7info("services.job.enabling.due.to.licensing", job.getName());
            }

            job.setLicensed(doLicense);
            gr.save(job);
         }
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // With no job, JobDao searches all jobs and their objects using the filter exactly as given,
   // and each returned job becomes one map entry. With a job, matching is done here and ignores
   // case. An object is kept if its own target name contains the filter, or if any child's target
   // name does. A null filter keeps all objects. The job's entry is present even when nothing
   // matches.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public Map<Job, List<Identifiable>> getJobChildren(Job job, String filter) throws JobServiceException {
      try {
         Map<Job, List<Identifiable>> result = new HashMap<>();

         job = job == null ? null : gr.reattach(job);
         if (job == null) {
            Map<Job, List<JobObject>> m = jobDao.searchJobsAndJobObjects(filter);

            for (Map.Entry<Job, List<JobObject>> e : m.entrySet()) {
               List<Identifiable> list = new ArrayList<>(e.getValue().size());
               result.put(e.getKey(), list);

               for (JobObject jo : e.getValue()) {
                  list.add(jo);
               }
            }

         } else {
            filter = filter != null ? filter.toLowerCase() : null;

            List<JobObject> jobObjects = job.getObjects();

            List<Identifiable> list = new ArrayList<>(jobObjects.size());
            result.put(job, list);
            for (JobObject jo : jobObjects) {
               // Example: filter "Web" becomes "web". An object with target "db01" and a child
               // with target "WEB-frontend" is added once, because of the break after the first
               // matching child.
               if (filter == null || jo.getTargetName().toLowerCase().contains(filter)) {
                  list.add(jo);
               } else {
                  for (ChildJobObject chidJo : jo.getChildren()) {
                     if (chidJo.getTargetName().toLowerCase().contains(filter)) {
                        list.add(jo);
                        break;
                     }
                  }
               }
            }
         }
         return result;

      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   public GetDependentJobsResponse getDependentJobs(GetDependentJobsRequest request) throws JobServiceException {
      return getDependentJobsOperation.run(request);
   }

   public CheckJobContainsReferencesResponse checkJobContainsReferences(CheckJobContainsReferencesRequest request) throws JobServiceException {
      return checkJobContainsReferencesOperation.run(request);
   }

   // Recomputes the edited flag from hasEditChanges on the reattached job. It returns the instance
   // that gr.save hands back, not the argument.
   @Transactional(readOnly = false, rollbackFor = Throwable.class)
   public Job updateEditedFlag(Job job) throws JobServiceException {
      try {
         job = gr.reattach(job);
         job.setEdited(job.hasEditChanges());
         return gr.save(job);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Any status other than RUNNING clears the flag that records a savepoint retention change since
   // the last run, so that flag only outlives a status change while a run is in progress.
   public void updateStatus(final Job job, final Job.STATUS status) throws JobServiceException {
      try {
         gr.write(() -> {
            Job localJob = gr.reattach(job);
            localJob.setStatus(status);
            if (status != Job.STATUS.RUNNING) {
               localJob.setHasChangedSavepointRetentionSettingSinceLastRun(false);
            }
            gr.save(localJob);
         });
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Finds the jobs that depend on the transporter host, locks all of them, and then clears every
   // reference to that host in each job's options. If no job depends on the host it returns before
   // taking any lock. If any lock is refused, the call fails with a message naming the blocking
   // activity before any job is touched, and the finally block hands locks to unlock on every
   // path.
   @Transactional(readOnly = false, rollbackFor = Throwable.class)
   public void removeTransporterInfoFromJobs(TransporterHost transporterHost) throws JobServiceException {
      LockContainer locks = null;
      try {
         GetDependentJobsResponse response = this.getDependentJobs(GetDependentJobsRequest.create(transporterHost, Job.FILTER_TYPE.ALL));
         Collection<Job> blockingJobs = response.getBlockingJobs();
         if (blockingJobs.isEmpty()) {
            return;
         }

         List<Long> idList = CommonUtils.extractIdsToList(blockingJobs);

         locks = lockService.lock(ResourceConstants.TYPE.JOB, idList, DEFAULT_LOCK_OWNER, LockingConstants.LOCK_REASON.REMOVE_TRANSPORTER_INFO);
         if (locks.notGranted()) {
            throw new JobServiceException(Lang.get("services.job.cant.lock.all", LockUtils.getBlockingActivity(locks, gr)));
         }

         // References are compared by id, so a different object standing for the same host still
         // matches. Source, target and proxy slots and each per-object transporter mapping are
         // checked independently, so one host can be cleared from several places in one job.
         Long transporterHostId = transporterHost.getId();
         for (Job job : blockingJobs) {

            JobOptions jobOptions = job.getJobOptions();

            if (jobOptions.getSourceTransporterHost() != null && jobOptions.getSourceTransporterHost().getId().equals(transporterHostId)) {
               jobOptions.setSourceTransporterHost(null);
            }

            if (jobOptions.getTargetTransporterHost() != null && jobOptions.getTargetTransporterHost().getId().equals(transporterHostId)) {
               jobOptions.setTargetTransporterHost(null);
            }

            if (jobOptions.getProxyTransporterHost() != null && jobOptions.getProxyTransporterHost().getId().equals(transporterHostId)) {
               jobOptions.setProxyTransporterHost(null);
            }

            for (TransporterMapping tm : jobOptions.getTransporterMapping()) {
               if (tm.getTransporterHost() != null && tm.getTransporterHost().getId().equals(transporterHostId)) {
                  tm.setTransporterHost(null);
               }
            }
         }
      } catch (Throwable t) {
         throw new JobServiceException(t);
      } finally {
         lockService.unlock(locks);
      }
   }

   // Loads all jobs and keeps those with at least one enabled schedule whose type is in
   // ScheduleConstants.HAVE_NEXT_RUN, or whose schedule retention type is in
   // HAVE_NEXT_RUN_SCHEDULE_RETENTION. The break adds a job once even when several schedules
   // qualify. Example: a job whose only enabled schedule has a type outside the set and a null
   // retention type is left out.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public List<Job> getJobsWithSchedule() throws JobServiceException {
      try {
         List<Job> result = new ArrayList<>();
         List<Job> allJobs = gr.getAll(Job.class);
         for (Job candidate : allJobs) {
            for (JobScheduleProperties schedule : candidate.getJobSchedules()) {
               if (schedule.getEnabled()
                       && (schedule.getType() != null && ScheduleConstants.HAVE_NEXT_RUN.contains(schedule.getType())
                       || schedule.getScheduleRetentionType() != null && JobScheduleConstants.HAVE_NEXT_RUN_SCHEDULE_RETENTION.contains(schedule.getScheduleRetentionType()))) {
                  result.add(candidate);
                  break;
               }
            }
         }
         return result;
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Queries schedules whose nextTriggeredRun is set, without a total count, and pairs each with
   // its reattached job. A job with two such schedules appears twice.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public List<NextTriggeredRunInfo> getJobsWithNextTriggeredRun() throws JobServiceException {
      try {
         List<JobScheduleProperties> jobSchedules = gr.getListNoTotalCount(
                 JobScheduleProperties.class,
                 Filter.create("nextTriggeredRun", FilterCriterion.TYPE.NOT_NULL)).getList();

         List<NextTriggeredRunInfo> result = new ArrayList<>();
         for (JobScheduleProperties jobSchedule : jobSchedules) {
            result.add(new NextTriggeredRunInfo(gr.reattach(jobSchedule.getJob()), jobSchedule));
         }
         return result;
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Returns jobs with an enabled trigger schedule whose trigger item equals the given job's vid.
   // Every job is scanned in memory, and the break adds each candidate at most once.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public List<Job> getTriggeredJobs(Job job) throws JobServiceException {
      try {
         String jobVid = InventoryTypeService.toVid(job);
         List<Job> result = new ArrayList<>();
         List<Job> allJobs = gr.getAll(Job.class);
         for (Job candidate : allJobs) {
            for (JobScheduleProperties schedule : candidate.getJobSchedules()) {
               if (schedule.getEnabled() && schedule.isTrigger() && jobVid.equals(schedule.getTriggerItem())) {
                  result.add(candidate);
                  break;
               }
            }
         }
         return result;
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // When both time bounds are null, both are sent as 0. If only one is null, it is passed on as
   // null. Every other argument, key material included, goes to RealtimeReplicationJobService
   // unchanged.
   public RealtimeRecoveryPointResponseDto getRealtimeRecoveryPoints(
           String journalServiceHost,
           byte[] preSharedKey,
           byte[] fingerprint,
           String replicaVid,
           Long startTime,
           Long endTime,
           int startCount,
           int itemCount,
           int sortOrder) throws JobServiceException {
      try {
         final Long paramStartTime;
         final Long paramEndTime;
         if (startTime == null && endTime == null) {
            paramStartTime = 0L;
            paramEndTime = 0L;
         } else {
            paramStartTime = startTime;
            paramEndTime = endTime;
         }
         return realtimeReplicationJobService.getRealtimeRecoveryPoints(
                 journalServiceHost, preSharedKey, fingerprint,
                 replicaVid, paramStartTime, paramEndTime, startCount, itemCount, sortOrder);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // The replica must resolve in inventory by vid before the journal is queried. Only Exception is
   // caught here, so Errors pass through unwrapped, while the not-found JobServiceException is
   // wrapped once more.
   public JournalExtent getLatestJournalExtent(TransporterHost journalServiceTransporter, String replicaVid) throws JobServiceException {
      try {
         VirtualMachine replicaVm = InventoryUtils.get(gr, replicaVid);
         if (replicaVm == null) {
            throw new JobServiceException(Lang.get("service.realtime.replication.replica.vm.is.null"));
         }
         return realtimeReplicationJobService.getLatestJournalExtent(replicaVm, journalServiceTransporter);
      } catch (Exception e) {
         throw new JobServiceException(e);
      }
   }

   public List<Job> getByHvType(CommonConstants.HvType hvType) throws JobServiceException {
      try {
         return gr.getMultipleByAttribute(Job.class, null, "hvType", hvType);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Jobs in any of the given groups, ordered by name ignoring case through
   // Restriction.NAME_ASC_CI.
   public List<Job> getByGroup(@N List<Group> groups) throws JobServiceException {
      try {
         return gr.getMultipleByAttribute(Job.class, Restriction.NAME_ASC_CI, "group", groups);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Name matching ignores case, and results are limited to the types from collectCanViewJobTypes.
   // That means the security context must hold a UserAuthenticationToken when this is called.
   public List<Job> getByName(String name) throws JobServiceException {
      try {
         List<Job.TYPE> jts = collectCanViewJobTypes();
         return gr.getMultipleByAttribute(Job.class, Restriction.ignoreCaseEq(), "name", name, "type", jts);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Matches name with the ILIKE criterion type and loads only ids, not entities.
   public List<Long> getJobIdsByFilterName(String name) throws JobServiceException {
      try {
         List<FilterCriterion> cris = new ArrayList<>();
         cris.add(FilterCriterion.create("name", FilterCriterion.TYPE.ILIKE, name));
         return gr.getIdList(Job.class, Filter.create(cris)).getList();
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // One id per matching job object, so a job holding the vid in two objects yields its id twice.
   public List<Long> getJobIdsBySourceVid(String sourceVid) throws JobServiceException {
      try {
         List<JobObject> jobObjects = gr.getMultipleByAttribute(JobObject.class, null, "sourceVid", sourceVid);
         List<Long> jobIds = new ArrayList<>(jobObjects.size());
         jobObjects.forEach(jo -> jobIds.add(jo.getJob().getId()));
         return jobIds;
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Hands the statistics service the current time in the job's own time zone, not the server's.
   @Transactional(readOnly = false, rollbackFor = Throwable.class)
   public void markJobAttempt(Job job, boolean scheduledRun) throws JobServiceException {
      try {
         job = gr.reattach(job);
         DateTime nowTz = job.getCurrentTimeInJobTz();
         jobStatisticsService.markJobAttempt(job, nowTz, scheduledRun);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Finds the target schedule in the reattached job by id and sets its next run to date.
   // previousNextRun takes the old next run when it is still null, or when date differs from the
   // current next run and previousNextRun is not today in the schedule's zone. Example:
   // previousNextRun yesterday, next run 10:00 today, date 10:00 tomorrow gives previousNextRun
   // 10:00 today. If previousNextRun were already today, only the next run moves. An id not found
   // in the job changes nothing.
   @Transactional(readOnly = false, rollbackFor = Throwable.class)
   public void updateNextRunDate(Job job, final JobScheduleProperties targetSchedule, @N final DateTime date) throws JobServiceException {
      try {
         job = gr.reattach(job); // refresh

         for (JobScheduleProperties jobSchedule : job.getJobSchedules()) {
            if (jobSchedule.getId().equals(targetSchedule.getId())) {
               DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(jobSchedule.resolveTimezone());
               DateTime previousNextRun = jobSchedule.getPreviousNextRun();
               if (previousNextRun == null
                       || date != null && !date.equals(jobSchedule.getNextRun())
                       && !DatetimeUtils.isSameDay(previousNextRun, nowTz)) {
                  jobSchedule.setPreviousNextRun(jobSchedule.getNextRun());
               }
               jobSchedule.setNextRun(date);

               gr.save(jobSchedule);
               break;
            }
         }

      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Same lookup by schedule id as updateNextRunDate, but it writes the next triggered run date
   // and type with no history kept. An unknown schedule id changes nothing.
   @Transactional(readOnly = false, rollbackFor = Throwable.class)
   public void updateNextTriggeredRunDate(
           Job job,
           final JobScheduleProperties targetSchedule,
           @N final DateTime nextRunDate,
           @N JobExecution.RUN_TYPE nextRunType) throws JobServiceException {

      try {
         job = gr.reattach(job); // refresh

         for (JobScheduleProperties jobSchedule : job.getJobSchedules()) {
            if (jobSchedule.getId().equals(targetSchedule.getId())) {
               jobSchedule
                       .setNextTriggeredRun(nextRunDate)
                       .setNextTriggeredRunType(nextRunType);

               gr.save(jobSchedule);
               break;
            }
         }

      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // These three methods pick different overloads of RemoveSourceObjectOperation.run: an object
   // from its job, a child from its parent, or an object from a site recovery action.
   public void removeJobObjectFromJob(SourceObject sourceObject) throws JobServiceException {
      removeSourceObjectOperation.run(sourceObject);
   }

   public void removeChildSourceObjectFromSourceObject(SourceObject sourceObject, SourceObject childSourceObject) throws JobServiceException {
      removeSourceObjectOperation.run(sourceObject, childSourceObject);
   }

   public void removeSourceObjectFromSiteRecoveryAction(SiteRecoveryAction action, SourceObject sourceObject) throws JobServiceException {
      removeSourceObjectOperation.run(action, sourceObject);
   }

   // Same query as getByGroup, but it accepts any Collection of groups.
   public List<Job> getAllInGroupsSortedByName(Collection<Group> groups) throws JobServiceException {
      try {
         return gr.getMultipleByAttribute(Job.class, Restriction.NAME_ASC_CI, "group", groups);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   public List<SourceObject> resolveExecutionOrder(Job job) throws JobServiceException {
      return resolveJobObjectProcessingOrderOperation.run(job);
   }

   // removes all references and returns backup objects that are still used as sources in jobs
   @Transactional(readOnly = false, rollbackFor = Throwable.class)
   public RemoveBackupObjectsFromJobsResponse removeBackupObjectsFromJobs(
           BackupRepository br) throws JobServiceException {
      try {
         // The repository is reattached first, so the backup object lookup and the dependency
         // query work on the managed instance.
         br = gr.reattach(br);

         alerter.l7info(Options.prefixedBy(br), "services.job.resetting.bo.list");
         List<BackupObject> boList = backupObjectService.getByRepository(br);

         Map<String, BackupObject> targetBoMap = new HashMap<>();
         Map<String, BackupObject> sourceBoMap = new HashMap<>();

         // Asks which jobs reference any backup object of the repository. It returns the jobs and
         // the vids that actually block.
         GetDependentJobsRequest request = new GetDependentJobsRequest()
                 .setItemList(boList)
                 .setFilter(Job.FILTER_TYPE.ALL);
         GetDependentJobsResponse response = getDependentJobs(request);
         List<Job> blockingJobs = response.getBlockingJobs();
         List<String> blockingVids = response.getBlockingVidList();

         // Every blocking job is scanned for every blocking vid, so the work grows as vids times
         // jobs times objects. The containsKey checks make sure each backup object is looked up in
         // inventory once per map.
         for (String boVid : blockingVids) {
            for (Job boDependantJob : blockingJobs) {
               // target references to the backup object are cleared,
               // source references are collected and returned to the caller
               for (JobObject jobObject : boDependantJob.getObjects()) {
                  if (boVid.equals(jobObject.getTargetVid())) {
                     jobObject.setTargetVid(null);
                     jobObject.setCustomState(null);
                     // Flushed right away, so the cleared target is written before the backup
                     // objects are removed further down.
                     gr.saveAndFlush(jobObject);

                     if (!targetBoMap.containsKey(boVid)) {
                        targetBoMap.put(boVid, InventoryUtils.get(gr, boVid));
                     }
                  }
                  if (boVid.equals(jobObject.getSourceVid()) && !sourceBoMap.containsKey(boVid)) {
                     sourceBoMap.put(boVid, InventoryUtils.get(gr, boVid));
                  }
               }
            }

         }
         // Example: bo1 is the target of job A and the source of job B, and bo2 is only the target
         // of job A. Both target vids in job A are already cleared. After this loop only bo2 is
         // deleted, and bo1 is returned as inaccessible.
         for (String boVid : sourceBoMap.keySet()) {
            targetBoMap.remove(boVid);
         }

         // remove target backup objects that are not used as a source by any job
         gr.remove(targetBoMap.values());
         Collection<BackupObject> inaccessibleBos = sourceBoMap.values();

         return new RemoveBackupObjectsFromJobsResponse(inaccessibleBos);
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }

   }

   // points job objects that reference the old savepoint to the new one,
   // remapping disk and NIC vids by their identifiers
   public void updateJobObjectInfoByChangeSavepointToFederatedRepository(
           BackupObject backupObject,
           Savepoint oldSavepoint,
           Savepoint newSavepoint) throws JobServiceException {
      try {
         gr.write(() -> {
            alerter.l7info(
                    Options.prefixedBy(backupObject),
                    "services.job.jo.reference.update.source.or.target.sp.stating",
                    oldSavepoint,
                    newSavepoint);

            BackupObject localBackupObject = gr.reattach(backupObject);
            Savepoint localOldSavepoint = gr.reattach(oldSavepoint);
            Savepoint localNewSavepoint = gr.reattach(newSavepoint);

            // All three vids are taken from the reattached instances, so they match what the
            // dependency query and the source objects hold.
            String oldSavepointVid = InventoryTypeService.toVid(localOldSavepoint);
            String newSavepointVid = InventoryTypeService.toVid(localNewSavepoint);
            String backupObjectVid = InventoryTypeService.toVid(localBackupObject);

            List<String> dependentVidList = new ArrayList<>();
            dependentVidList.add(oldSavepointVid);

            // Savepoints are compared by uuid. When the old one is the backup object's latest, the
            // backup object's vid is also queried, so jobs that target the backup object are found
            // and their custom state reset below.
            Savepoint latestSavepoint = localBackupObject.getLastSavepoint();
            boolean changeLatestSavepoint = localOldSavepoint.getUuid().equals(latestSavepoint.getUuid());
            if (changeLatestSavepoint) {
               dependentVidList.add(backupObjectVid);
            }

            GetDependentJobsRequest request = new GetDependentJobsRequest()
                    .setVidList(dependentVidList)
                    .setFilter(Job.FILTER_TYPE.ALL);
            GetDependentJobsResponse response = getDependentJobsOperation.run(request);
            List<Job> blockingJobs = response.getBlockingJobs();

            alerter.l7info(
                    Options.prefixedBy(localBackupObject),
                    "services.job.jo.reference.update.source.or.target.sp.locking.jobs",
                    oldSavepointVid, CommonUtils.toString(CommonUtils.extractNames(blockingJobs)));

            // With no dependent job the closure returns after logging and nothing is written.
            if (blockingJobs.isEmpty()) {
               return;
            }

            // Maps each old disk or NIC vid to the new vid that has the same identifier. Example:
            // old disk vid d1 with identifier id7 and a new disk with identifier id7 and vid d2
            // give d1 to d2. An old disk with no counterpart maps to null, and its component
            // mapping is left as it was.
            Map<String, String> savepointDiskAndNicMap = new HashMap<>();
            Map<String, String> newSavepointIdentifiers = new HashMap<>();
            for (Disk disk : localNewSavepoint.getVirtualDisks()) {
               newSavepointIdentifiers.put(disk.getDiskIdentifier(), InventoryTypeService.toVid(disk));
            }
            for (Nic nic : localNewSavepoint.getVirtualNics()) {
               newSavepointIdentifiers.put(nic.getNicIdentifier(), InventoryTypeService.toVid(nic));
            }
            for (Disk disk : localOldSavepoint.getVirtualDisks()) {
               String newDisk = newSavepointIdentifiers.get(disk.getDiskIdentifier());
               savepointDiskAndNicMap.put(InventoryTypeService.toVid(disk), newDisk);
            }
            for (Nic nic : localOldSavepoint.getVirtualNics()) {
               String newNic = newSavepointIdentifiers.get(nic.getNicIdentifier());
               savepointDiskAndNicMap.put(InventoryTypeService.toVid(nic), newNic);
            }

            for (Job boDependantJob : blockingJobs) {
               // Children and parents are both processed. The whole list is saved for each job
               // that has objects, even when no object changed.
               List<? extends SourceObject> sourceObjectList = getSourceObjectsIncludeChildren(boDependantJob);
               if (sourceObjectList.isEmpty()) {
                  continue;
               }

               for (SourceObject sourceObject : sourceObjectList) {
                  // A source that points at the old savepoint is moved to the new one, its custom
                  // state is cleared and its component mappings are remapped. A source whose
                  // target is the backup object only loses its custom state, and only when the old
                  // savepoint was the latest.
                  boolean updateSourceSavepoint = oldSavepointVid.equals(sourceObject.getSavepointVid());
                  boolean updateTargetCustomState = changeLatestSavepoint && backupObjectVid.equals(sourceObject.getTargetVid());

                  alerter.l7info(
                          Options.prefixedBy(localBackupObject),
                          "services.job.jo.reference.update.source.or.target.sp.checking",
                          boDependantJob.getName(), localBackupObject.getName(),
                          oldSavepointVid, newSavepointVid,
                          updateSourceSavepoint, updateTargetCustomState, sourceObject.toString());

                  if (updateSourceSavepoint) {
                     sourceObject
                             .setSavepointVid(newSavepointVid)
                             .setCustomState(null);
                     for (ComponentMapping mapping : sourceObject.getComponentMappings()) {
                        String oldSourceVid = mapping.getSourceVid();
                        String newSourceVid = savepointDiskAndNicMap.get(oldSourceVid);
                        if (newSourceVid != null) {
                           mapping.setSourceVid(newSourceVid);
                        }
                     }
                  }

                  if (updateTargetCustomState) {
                     sourceObject.setCustomState(null);
                  }
               }

               gr.save(sourceObjectList);
            }

         });
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Repoints every source object, children included, whose source or target vid is the old backup
   // object to the new one. All of it runs in one write closure. Only the old vid is used for the
   // dependency query. Custom state and savepoint references are left as they are, and each job's
   // list is saved once its objects are checked.
   public void updateJobObjectInfoByChangeBackupObjectToFederatedRepository(
           final BackupRepository federatedRepository,
           final BackupObject oldBackupObject,
           final BackupObject newBackupObject) throws JobServiceException {
      try {
         gr.write(() -> {
            alerter.l7info(
                    Options.prefixedBy(federatedRepository),
                    "services.job.jo.reference.update.source.or.target.bo.stating",
                    oldBackupObject, newBackupObject);

            BackupObject localOldBackupObject = gr.reattach(oldBackupObject);
            BackupObject localNewBackupObject = gr.reattach(newBackupObject);

            String oldBackupObjectVid = InventoryTypeService.toVid(localOldBackupObject);
            String newBackupObjectVid = InventoryTypeService.toVid(localNewBackupObject);

            List<String> dependentVidList = new ArrayList<>();
            dependentVidList.add(oldBackupObjectVid);

            GetDependentJobsRequest request = new GetDependentJobsRequest()
                    .setVidList(dependentVidList)
                    .setFilter(Job.FILTER_TYPE.ALL);
            GetDependentJobsResponse response = getDependentJobsOperation.run(request);
            List<Job> blockingJobs = response.getBlockingJobs();

            alerter.l7info(
                    Options.prefixedBy(federatedRepository),
                    "services.job.jo.reference.update.source.or.target.bo.locking.jobs",
                    oldBackupObjectVid, CommonUtils.toString(CommonUtils.extractNames(blockingJobs)));

            if (blockingJobs.isEmpty()) {
               return;
            }

            for (Job boDependantJob : blockingJobs) {
               List<? extends SourceObject> sourceObjectList = getSourceObjectsIncludeChildren(boDependantJob);
               if (sourceObjectList.isEmpty()) {
                  continue;
               }

               for (SourceObject sourceObject : sourceObjectList) {
                  boolean updateSourceVid = oldBackupObjectVid.equals(sourceObject.getSourceVid());
                  boolean updateTargetVid = oldBackupObjectVid.equals(sourceObject.getTargetVid());

                  alerter.l7info(
                          Options.prefixedBy(federatedRepository),
                          "services.job.jo.reference.update.source.or.target.bo.checking",
                          boDependantJob.getName(), oldBackupObjectVid, newBackupObjectVid,
                          updateSourceVid, updateTargetVid, sourceObject.toString());

                  if (updateSourceVid) {
                     sourceObject.setSourceVid(newBackupObjectVid);
                  }
                  if (updateTargetVid) {
                     sourceObject.setTargetVid(newBackupObjectVid);
                  }
               }

               gr.save(sourceObjectList);
            }
         });
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Moves job references from a repository that became a federated member to the federated
   // repository. For each dependent job, containers whose source is the old repository are
   // dropped. Other containers have the old vid replaced in their target list and target storage.
   // Source objects get their target storage and current target storage vids replaced, and lose a
   // parent container whose source is the old repository.
   public void updateJobObjectInfoByChangeRepositoryToFederatedMember(
           final BackupRepository federatedRepository,
           final BackupRepository oldRepository) throws JobServiceException {
      try {
         gr.write(() -> {
            alerter.l7info(
                    Options.prefixedBy(federatedRepository),
                    "services.job.jo.reference.update.source.or.target.br.stating",
                    oldRepository.getName(), federatedRepository.getName());

            BackupRepository localOldRepository = gr.reattach(oldRepository);
            BackupRepository localNewRepository = gr.reattach(federatedRepository);

            String oldRepositoryVid = InventoryTypeService.toVid(localOldRepository);
            String newRepositoryVid = InventoryTypeService.toVid(localNewRepository);

            List<String> dependentVidList = new ArrayList<>();
            dependentVidList.add(oldRepositoryVid);

            GetDependentJobsRequest request = new GetDependentJobsRequest()
                    .setVidList(dependentVidList)
                    .setFilter(Job.FILTER_TYPE.ALL);
            GetDependentJobsResponse response = getDependentJobsOperation.run(request);
            List<Job> blockingJobs = response.getBlockingJobs();

            alerter.l7info(
                    Options.prefixedBy(federatedRepository),
                    "services.job.jo.reference.update.source.or.target.br.locking.jobs",
                    oldRepositoryVid, CommonUtils.toString(CommonUtils.extractNames(blockingJobs)));

            if (blockingJobs.isEmpty()) {
               return;
            }

            for (Job dependantJob : blockingJobs) {
               List<? extends SourceObject> sourceObjectList = getSourceObjectsIncludeChildren(dependantJob);
               if (sourceObjectList.isEmpty()) {
                  continue;
               }

               // plannedRemoveContainers is filled during the scan and removed only afterwards, so
               // the list is never changed while it is being iterated.
               List<JobContainer> jobContainers = dependantJob.getContainers();
               List<JobContainer> plannedRemoveContainers = new ArrayList<>();

               boolean updateContainer = false;

               for (JobContainer jobContainer : jobContainers) {
                  List<String> targetVidList = jobContainer.getTargetVid();
                  boolean removeContainer = oldRepositoryVid.equals(jobContainer.getSourceVid());
                  boolean updateTargetVid = targetVidList.contains(oldRepositoryVid);
                  boolean updateTargetStorageVid = oldRepositoryVid.equals(jobContainer.getTargetStorageVid());

                  alerter.l7info(
                          Options.prefixedBy(federatedRepository),
                          "services.job.jo.reference.update.source.or.target.br.checking.container",
                          dependantJob.getName(),
                          oldRepositoryVid, newRepositoryVid,
                          removeContainer, updateTargetStorageVid, updateTargetVid,
                          jobContainer.toString());

                  if (removeContainer || updateTargetStorageVid || targetVidList.contains(oldRepositoryVid)) {
                     updateContainer = true;
                     if (removeContainer) {
                        plannedRemoveContainers.add(jobContainer);
                     } else {
                        if (updateTargetStorageVid) {
                           jobContainer.setTargetStorageVid(newRepositoryVid);
                        }
                        // Every occurrence is replaced, not only the first. Example: targets [r0,
                        // r2, r0] with r0 as the old vid become [rF, r2, rF] when rF is the new
                        // vid.
                        for (int i = 0; i < targetVidList.size(); i++) {
                           if (oldRepositoryVid.equals(targetVidList.get(i))) {
                              targetVidList.set(i, newRepositoryVid);
                           }
                        }
                     }
                  }
               }

               boolean updateSourceObject = false;
               for (SourceObject sourceObject : sourceObjectList) {
                  boolean updateTargetStorageVid = oldRepositoryVid.equals(sourceObject.getTargetStorageVid());
                  boolean updateTargetStorageCurrentVid = oldRepositoryVid.equals(sourceObject.getTargetStorageCurrentVid());
                  // The parent container check compares its source vid to the old repository vid.
                  // The container's getSourceVid must therefore be non-null whenever a parent
                  // container is set.
                  boolean removeParentContainer = sourceObject.getParentContainer() != null
                          && sourceObject.getParentContainer().getSourceVid().equals(oldRepositoryVid);

                  alerter.l7info(
                          Options.prefixedBy(federatedRepository),
                          "services.job.jo.reference.update.source.or.target.br.checking",
                          dependantJob.getName(),
                          oldRepositoryVid, newRepositoryVid,
                          updateTargetStorageVid, updateTargetStorageCurrentVid, removeParentContainer,
                          sourceObject.toString());

                  if (updateTargetStorageVid || updateTargetStorageCurrentVid || removeParentContainer) {
                     updateSourceObject = true;
                     if (updateTargetStorageVid) {
                        sourceObject.setTargetStorageVid(newRepositoryVid);
                     }
                     if (updateTargetStorageCurrentVid) {
                        sourceObject.setTargetStorageCurrentVid(newRepositoryVid);
                     }
                     if (removeParentContainer) {
                        sourceObject.setParentContainer(null);
                     }
                  }
               }

               // Source objects and containers are saved only when something changed in them. The
               // source objects are saved before the removed containers are dropped from the job's
               // list.
               if (updateSourceObject) {
                  gr.save(sourceObjectList);
               }

               if (updateContainer) {
                  jobContainers.removeAll(plannedRemoveContainers);
                  gr.save(jobContainers);
               }
            }

         });
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Returns a credential only when every job object with this source vid that has a credential
   // uses the same one. Nulls are ignored. Example: [c1, null, c1] gives c1, [c1, c2] gives null,
   // and no job objects or only nulls also give null.
   public String getDefaultCredentialForJobObject(String sourceVid) throws JobServiceException {
      try {
         List<JobObject> jobObjectsFromAllJobs = gr.getMultipleByAttribute(JobObject.class, null, "sourceVid", sourceVid);
         if (jobObjectsFromAllJobs.size() == 0) {
            return null;
         } else {
            List<String> usedCredentials = new ArrayList<>();
            for (JobObject jobObject : jobObjectsFromAllJobs) {
               String credentialVid = jobObject.getCredentialVid();
               if (credentialVid != null && !usedCredentials.contains(credentialVid)) {
                  usedCredentials.add(credentialVid);
               }
            }
            if (usedCredentials.size() != 1) {
               return null;
            } else {
               return usedCredentials.get(0);
            }
         }
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Only replication jobs are affected. Empty target vids, targets missing from inventory and
   // targets that are not the hypervisor-interface VirtualMachine are skipped. That fully
   // qualified type is distinct from the imported discovery model class of the same simple name.
   public void destroyJobTargetVms(Job job) throws JobServiceException {
      try {
         if (job.getType() != Job.TYPE.REPLICATION) {
            return;
         }
         alerter.l7info(Options.prefixedBy(job), "services.job.destroying.job.vm");

         List<JobObject> jobObjects = gr.getMultipleByAttribute(JobObject.class, null, "job", job);
         List<com.company.product.services.hypervisor.interfaces.VirtualMachine> vmList = new ArrayList<>(jobObjects.size());

         for (JobObject jo : jobObjects) {
            if (StringUtils.isEmpty(jo.getTargetVid())) {
               continue;
            }
            Identifiable target = InventoryUtils.get(gr, jo.getTargetVid());
            if (target != null && target instanceof com.company.product.services.hypervisor.interfaces.VirtualMachine) {
               vmList.add((com.company.product.services.hypervisor.interfaces.VirtualMachine) target);
            }
         }

         // Each destroy is attempted on its own, so one failure is logged and the remaining VMs
         // are still destroyed.
         for (com.company.product.services.hypervisor.interfaces.VirtualMachine vm : vmList) {
            try {
               hypervisorDiscoveryService.destroyVirtualMachine(new DestroyVirtualMachineRequest(vm));
            } catch (Throwable t) {
               alerter.error(t);
            }
         }
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Delegates to JobDao. The result is keyed by hypervisor type, then by job type, with a count
   // for each pair.
   @Transactional(readOnly = true)
   public Map<CommonConstants.HvType, Map<Job.TYPE, Integer>> getJobCount() throws JobServiceException {
      try {
         return jobDao.getJobCountForHypervisor();
      } catch (Exception ex) {
         throw new JobServiceException(ex);
      }
   }

   public int getJobTotal() throws JobServiceException {
      try {
         return gr.getInstanceCount(Job.class);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public long getCountByJobTypeHvTypeAndNotEmptyTargetVid(
           @N Job.TYPE jobType,
           @N CommonConstants.HvType hvType) throws JobServiceException {
      try {
         return jobDao.getJobObjectWithTargetCount(jobType, hvType);
      } catch (Exception ex) {
         throw new JobServiceException(ex);
      }
   }

   // Uses the dependent-jobs query restricted to targets and to jobType, so it returns jobs having
   // an object or child that targets any of the vids.
   public List<Job> collectJobsByTargetVidList(String[] targetVidList, @N Job.TYPE jobType) throws JobServiceException {
      try {
         GetDependentJobsResponse response = getDependentJobs(GetDependentJobsRequest.create(targetVidList,
                 Job.FILTER_TYPE.TARGETS).setFilterJobType(jobType));
         return response.getBlockingJobs();
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Of the matched jobs, only top-level objects are returned, and only those whose target vid is
   // in the list. Children are not examined here.
   public List<JobObject> collectJobObjectsByTargetVidList(String[] targetVidList, @N Job.TYPE jobType) throws JobServiceException {
      try {
         List<JobObject> jobObjects = new ArrayList<>();

         List<Job> jobs = collectJobsByTargetVidList(targetVidList, jobType);
         List<String> targetVids = Arrays.asList(targetVidList);
         for (Job job : jobs) {
            for (JobObject jobObject : job.getObjects()) {
               if (targetVids.contains(jobObject.getTargetVid())) {
                  jobObjects.add(jobObject);
               }
            }
         }
         return jobObjects;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Returns the source vid of the first top-level job object that targets targetVid, or null.
   // targetVid must be non-null, since equals is called on it.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public String getSourceVidFromTargetVid(Job job, String targetVid) throws JobServiceException {
      try {
         job = gr.reattach(job);
         for (JobObject jobObject : job.getObjects()) {
            if (targetVid.equals(jobObject.getTargetVid())) {
               return jobObject.getSourceVid();
            }
         }
         return null;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Reattaches both the options and the proxy host they reference before returning the host.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public TransporterHost getProxyTransporter(JobOptions options) throws JobServiceException {
      try {
         options = gr.reattach(options);
         TransporterHost proxyTh = options.getProxyTransporterHost();
         return gr.reattach(proxyTh);
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Same scan as getSourceVidFromTargetVid, but it returns the matching job object itself.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public JobObject getJobObjectFromTargetVid(Job job, String targetVid) throws JobServiceException {
      try {
         job = gr.reattach(job);
         for (JobObject jobObject : job.getObjects()) {
            if (targetVid.equals(jobObject.getTargetVid())) {
               return jobObject;
            }
         }
         return null;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Initializes the object collection inside the read-only transaction before returning the job's
   // own list. Unlike most methods here, it does not wrap failures.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public List<? extends SourceObject> getSourceObjects(Job job) {
      job = gr.reattach(job);
      gr.initialize(job.getObjects());
      return (job.getObjects());
   }

   // Loads every container and filters them in memory by whether targetStorageVid is in the
   // container's target vid list.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public List<JobContainer> getSourceContainers(String targetStorageVid) {
      List<JobContainer> jobContainers = gr.getAll(JobContainer.class);
      return (jobContainers.stream().filter(c -> c.getTargetVid().contains(targetStorageVid)).collect(Collectors.toList()));
   }

   // Flattens one level. For each top-level object its children come first, then the object
   // itself. Example: P1 with children C1 and C2, plus P2 with none, give [C1, C2, P1, P2].
   // Grandchildren are not collected.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public List<? extends SourceObject> getSourceObjectsIncludeChildren(Job job) {
      List<SourceObject> sourceObjects = new ArrayList<>();
      job = gr.reattach(job);
      gr.initialize(job.getObjects());

      for (SourceObject so : job.getObjects()) {
         if (so.getChildren() != null && so.getChildren().size() > 0) {
            sourceObjects.addAll(so.getChildren());
         }
         sourceObjects.add(so);
      }
      return sourceObjects;
   }

   // Returns a new list, which is empty when the children collection is null or empty.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public List<? extends SourceObject> getChildrenFromParentSourceObject(SourceObject so) {
      List<SourceObject> sourceObjects = new ArrayList<>();
      so = gr.reattach(so);
      gr.initialize(so.getChildren());

      if (so.getChildren() != null && so.getChildren().size() > 0) {
         sourceObjects.addAll(so.getChildren());
      }
      return sourceObjects;
   }

   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public boolean hasChildren(SourceObject so) {
      return !((gr.reattach(so)).getChildren()).isEmpty();
   }

   // Resolves only when exactly one replication job targets the vid. Zero or several matches give
   // null.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public String getReplicationSourceVidFromTargetVid(String targetVid) throws Exception {
      List<Job> sourceJobs = collectJobsByTargetVidList(new String[]{targetVid}, Job.TYPE.REPLICATION);
      return (sourceJobs.size() == 1) ? this.getSourceVidFromTargetVid(sourceJobs.get(0), targetVid) : null;
   }

   // Same rule as the replication variant, restricted to real-time replication jobs.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public String getRealtimeReplicationSourceVidFromTargetVid(String targetVid) throws Exception {
      List<Job> sourceJobs = collectJobsByTargetVidList(new String[]{targetVid}, Job.TYPE.REAL_TIME_REPLICATION);
      return (sourceJobs.size() == 1) ? this.getSourceVidFromTargetVid(sourceJobs.get(0), targetVid) : null;
   }

   // False when no single replication job targets the replica. Otherwise it depends on
   // InventoryTypeService.isBackup for the source vid.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public boolean isReplicatedFromBackupObject(com.company.product.services.hypervisor.interfaces.VirtualMachine replicaVm) throws Exception {
      String sourceVid = getReplicationSourceVidFromTargetVid(InventoryTypeService.toVid(replicaVm));
      return sourceVid != null && InventoryTypeService.isBackup(sourceVid);
   }

   // Runs in a new read-only transaction, apart from any caller's. Only replication jobs can give
   // true. An explicit fromBackup flag wins. Without it, the first job object decides, and its
   // source must be a backup object. With no objects, the first container decides, and a job,
   // group or backup repository as source counts. Example: fromBackup null, no objects and a first
   // container sourced from a group give true.
   @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
   public boolean isReplicationFromBackup(Job job) throws JobServiceException {
      try {
         job = gr.reattach(job);

         boolean result = false;

         if (!Job.TYPE.REPLICATION.equals(job.getType())) {
            return result;
         }

         if (job.getFromBackup() == null) {
            JobObject firstJobObject = jobDao.getFirstJobObject(job);

            if (firstJobObject != null) {

               TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(firstJobObject.getSourceVid());
               result = InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_OBJECT);
            } else {

               JobContainer firstJobContainer = jobDao.getFirstJobContainer(job);

               if (firstJobContainer != null) {

                  TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(firstJobContainer.getSourceVid());
                  result = InventoryUtils.is(typeInfo, ResourceConstants.TYPE.JOB)
                          || InventoryUtils.is(typeInfo, ResourceConstants.TYPE.GROUP)
                          || InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_REPOSITORY);
               }
            }
         } else {
            result = job.getFromBackup();
         }

         return result;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Joins through the job alias, so the job type filter runs in the same query as the source vid
   // match.
   public List<JobObject> collectJobObjectsBySourceVidAndJobType(String sourceVid, Job.TYPE jobType) throws JobServiceException {
      try {
         return gr.getMultipleByAttribute(JobObject.class,
                 Restriction.withAlias("job"),
                 "sourceVid", sourceVid,
                 "job.type", jobType);
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   public JobObject collectJobObjectBySourceVidAndJob(String sourceVid, Job job) throws JobServiceException {
      try {
         return gr.getSingleByAttribute(JobObject.class, null, "job", job, "sourceVid", sourceVid);
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // The reattach and initialize run inside a read closure, so the returned list is already loaded
   // when the closure ends.
   public List<JobObject> collectJobObjectsByJob(final Job job) throws JobServiceException {
      try {
         return gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
               Job localJob = JobService.this.gr.reattach(job);
               JobService.this.gr.initialize(localJob.getObjects());
               return (T) localJob.getObjects();
            }
         });
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Builds the job types the current user may not list, using one JobUtils permission per type or
   // per pair of types. The cast assumes the authentication in the security context is a
   // UserAuthenticationToken. The two tape recovery types are checked twice, through JobUtils and
   // through the direct view permission, so they can appear twice in the result.
   public List<Job.TYPE> collectNoAccessJobTypes() {
      Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
      UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
      List<Job.TYPE> jts = new ArrayList<>();
      if (!JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_BACKUP_JOB)) {
         jts.add(Job.TYPE.BACKUP);
      }
      if (!JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_BACKUP_COPY_JOB)) {
         jts.add(Job.TYPE.BACKUP_COPY);
      }
      if (!JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_REPLICATION_JOB)) {
         jts.add(Job.TYPE.REPLICATION);
      }
      if (!JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_REAL_TIME_REPLICATION_JOB)) {
         jts.add(Job.TYPE.REAL_TIME_REPLICATION);
      }
      if (!JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_FULL_RECOVERY_JOB)) {
         jts.add(Job.TYPE.RECOVERY_VMS);
      }
      if (!JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_FLASH_BOOT_JOB)) {
         jts.add(Job.TYPE.FLASH_BOOT);
      }
      if (!JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_FAILOVER_TO_REPLICA_JOB)) {
         jts.add(Job.TYPE.REPLICA_FAILOVER);
         jts.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
      }
      if (!JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_REPLICA_FAILBACK_JOB)) {
         jts.add(Job.TYPE.REPLICA_FAILBACK);
      }
      if (!JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_SITE_RECOVERY_JOB)) {
         jts.add(Job.TYPE.SITE_RECOVERY);
      }
      if (!JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_FROM_TAPE_TO_BACKUP_RECOVERY_JOB)) {
         jts.add(Job.TYPE.RECOVERY_VMS_FROM_TAPE);
         jts.add(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);
      }
      if (!JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_ORACLE_DATABASE_RECOVERY_JOB)) {
         jts.add(Job.TYPE.RECOVERY_ORACLE_DATABASE);
      }

      if (!auth.hasPermission("PERMISSION_VIEW_FROM_TAPE_TO_BACKUP_RECOVERY_JOB")) {
         jts.add(Job.TYPE.RECOVERY_VMS_FROM_TAPE);
         jts.add(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);
      }
      return jts;
   }

   // Counterpart of collectNoAccessJobTypes built from view permissions on the token. The backup
   // permission also grants FILE_LEVEL, which has no entry in the no-access list. The tape
   // recovery types can again be added twice, once from the token and once from JobUtils.
   public List<Job.TYPE> collectCanViewJobTypes() {
      Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
      UserAuthenticationToken auth = (UserAuthenticationToken) authentication;
      List<Job.TYPE> jts = new ArrayList<>();
      if (auth.hasPermission("PERMISSION_VIEW_BACKUP_JOB")) {
         jts.add(Job.TYPE.BACKUP);
         jts.add(Job.TYPE.FILE_LEVEL);
      }
      if (auth.hasPermission("PERMISSION_VIEW_BACKUP_COPY_JOB")) {
         jts.add(Job.TYPE.BACKUP_COPY);
      }
      if (auth.hasPermission("PERMISSION_VIEW_REPLICATION_JOB")) {
         jts.add(Job.TYPE.REPLICATION);
      }
      if (auth.hasPermission("PERMISSION_VIEW_REAL_TIME_REPLICATION_JOB")) {
         jts.add(Job.TYPE.REAL_TIME_REPLICATION);
      }
      if (auth.hasPermission("PERMISSION_VIEW_FULL_RECOVERY_JOB")) {
         jts.add(Job.TYPE.RECOVERY_VMS);
      }
      if (auth.hasPermission("PERMISSION_VIEW_FLASH_BOOT_JOB")) {
         jts.add(Job.TYPE.FLASH_BOOT);
      }
      if (auth.hasPermission("PERMISSION_VIEW_FAILOVER_TO_REPLICA_JOB")) {
         jts.add(Job.TYPE.REPLICA_FAILOVER);
         jts.add(Job.TYPE.REAL_TIME_REPLICA_FAILOVER);
      }
      if (auth.hasPermission("PERMISSION_VIEW_REPLICA_FAILBACK_JOB")) {
         jts.add(Job.TYPE.REPLICA_FAILBACK);
      }
      if (auth.hasPermission("PERMISSION_VIEW_SITE_RECOVERY_JOB")) {
         jts.add(Job.TYPE.SITE_RECOVERY);
      }
      if (auth.hasPermission("PERMISSION_VIEW_FROM_TAPE_TO_BACKUP_RECOVERY_JOB")) {
         jts.add(Job.TYPE.RECOVERY_VMS_FROM_TAPE);
         jts.add(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);
      }
      if (auth.hasPermission("PERMISSION_VIEW_ORACLE_DATABASE_RECOVERY_JOB")) {
         jts.add(Job.TYPE.RECOVERY_ORACLE_DATABASE);
      }

      if (JobUtils.hasPermissionOn(AuthenticationConstants.LIST_PERMISSION_OF_FROM_TAPE_TO_BACKUP_RECOVERY_JOB)) {
         jts.add(Job.TYPE.RECOVERY_VMS_FROM_TAPE);
         jts.add(Job.TYPE.RECOVERY_BACKUPS_FROM_TAPE);
      }
      return jts;
   }

   // Collects inventory items targeted by the job's objects and their children, skipping vids that
   // do not resolve. With isBackup, only backup-type vids count. A parent whose non-empty target
   // is not a backup is skipped together with all its children, because the continue comes before
   // the child loop. A parent with an empty target still has its children checked.
   @Transactional
   public List<Identifiable> collectTargetItemsFromJob(Job job, boolean isBackup) {
      job = gr.reattach(job);
      List<Identifiable> targetItems = new ArrayList<>();
      for (JobObject jobObject : job.getObjects()) {
         String targetVid = jobObject.getTargetVid();
         if (!StringUtils.isEmpty(targetVid)) {
            if (isBackup && !InventoryTypeService.isBackup(targetVid)) {
               continue;
            }
            Identifiable targetItem = InventoryUtils.get(gr, targetVid);
            if (targetItem != null) {
               targetItems.add(targetItem);
            }
         }
         List<? extends SourceObject> children = getChildrenFromParentSourceObject(jobObject);
         for (SourceObject childSo : children) {
            targetVid = childSo.getTargetVid();
            if (!StringUtils.isEmpty(targetVid) && (!isBackup || InventoryTypeService.isBackup(targetVid))) {
               Identifiable targetItem = InventoryUtils.get(gr, targetVid);
               if (targetItem != null) {
                  targetItems.add(targetItem);
               }
            }
         }
      }
      return targetItems;
   }

   // A failure loading the group's jobs is logged and treated as no jobs, so the result is empty
   // rather than an exception. Each of the hvType and jobType filters applies only when it is
   // non-null.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public List<Identifiable> collectTargetItemsFromGroup(Group group, boolean isBackup,
                                                         @N CommonConstants.HvType hvType, @N Job.TYPE jobType) throws JobServiceException {
      try {
         List<Group> groups = new ArrayList<>();
         groups.add(group);

         List<Job> jobs = new ArrayList<>();
         try {
            jobs = getByGroup(groups);
         } catch (JobServiceException e) {
            alerter.error(e);
         }
         List<Identifiable> targetItems = new ArrayList<>();

         for (Job job : jobs) {
            if ((hvType == null || hvType == job.getHvType()) && (jobType == null || jobType == job.getType())) {
               targetItems.addAll(this.collectTargetItemsFromJob(job, isBackup));
            }
         }

         return targetItems;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Converts each schedule from jobSchedulePropertiesService for every job from
   // getJobsWithSchedule into a Schedule, and tests it against target. The first day of the week
   // comes from system formats. The scan stops at the first conflict.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public boolean hasScheduleConflicts(Schedule target, int withinMinutes) throws JobServiceException {
      try {
         List<Job> allJobs = getJobsWithSchedule();
         ScheduleConstants.FIRST_DAY_OF_WEEK fdow = DtoHelperService.convertTo(ScheduleConstants.FIRST_DAY_OF_WEEK.class, systemFormatsResolver.getFirstDayOfWeek());
         for (Job job : allJobs) {
            List<JobScheduleProperties> jobProperties = jobSchedulePropertiesService.get(job);
            for (JobScheduleProperties jobScheduleProperties : jobProperties) {
               Schedule jobSchedule = DtoHelperService.createFromJobSchedule(null, job.getName(), null, jobScheduleProperties);
               if (scheduleCalculationService.hasScheduleConflicts(target, jobSchedule, withinMinutes, fdow)) {
                  return true;
               }
            }
         }
         return false;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Keeps only enabled schedules, each converted into a Schedule that carries the job name.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public List<Schedule> getEnabledSchedulesFor(Job job) throws JobServiceException {
      try {
         List<Schedule> schedules = new ArrayList<>();
         List<JobScheduleProperties> jobProperties = jobSchedulePropertiesService.get(job);
         for (JobScheduleProperties jobScheduleProperties : jobProperties) {
            if (jobScheduleProperties.getEnabled()) {
               Schedule jobSchedule = DtoHelperService.createFromJobSchedule(null, job.getName(), null, jobScheduleProperties);
               schedules.add(jobSchedule);
            }
         }
         return schedules;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Both members are null unless exactly one job of jobType targets the vid. The job is still
   // returned when the source vid resolves to no VM.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public Pair<com.company.product.services.hypervisor.interfaces.VirtualMachine, Job> getReplicationSourceVmAndJobFromTargetVid(String targetVid,
                                                                                                                                 Job.TYPE jobType) throws JobServiceException {
      try {
         com.company.product.services.hypervisor.interfaces.VirtualMachine sourceVm = null;
         Job job = null;
         List<Job> sourceJobs = collectJobsByTargetVidList(new String[]{targetVid}, jobType);
         if (sourceJobs.size() == 1) {
            job = sourceJobs.get(0);
            String localSourceVid = this.getSourceVidFromTargetVid(sourceJobs.get(0), targetVid);
            sourceVm = InventoryUtils.getExisting(gr, localSourceVid);
         }
         return new ImmutablePair<>(sourceVm, job);
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   public Long getCurrentJobExecutionId(Job job) throws JobServiceException {
      try {
         return jobExecutionService.getRunningJobExecutionId(job.getId());
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   public Long getCurrentJobExecutionId(Long jobId) throws JobServiceException {
      try {
         return jobExecutionService.getRunningJobExecutionId(jobId);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Applies to backup jobs, repository-to-tape backup copy jobs and replication jobs. The first
   // failure ends the loop and is rethrown. Because noRollbackFor covers Throwable, cleanups
   // already done are not rolled back by it.
   @Transactional(readOnly = false, noRollbackFor = Throwable.class)
   public void cleanupCustomStatesForAllJobs() throws JobServiceException {
      try {
         List<Job> jobs = gr.getAll(Job.class);
         for (Job job : jobs) {
            if (Job.TYPE.BACKUP.equals(job.getType()) ||
                    job.isBackupCopyRepositoryToTape() ||
                    Job.TYPE.REPLICATION.equals(job.getType())) {
               jobOperationUtilityService.cleanupCustomStates(job);
            }
         }
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // For backup and backup copy jobs already on schedule retention, it nulls the legacy keep
   // counts and saves the options of each job. Errors are logged and not rethrown, so the caller
   // never sees a failure.
   @Transactional(readOnly = false, noRollbackFor = Throwable.class)
   public void cleanupLegacyRetentionOptions() {
      try {
         List<Job> jobs = gr.getMultipleByAttribute(Job.class, null, "scheduleRetention", true,
                 "type", CollectionUtils.arl(Job.TYPE.BACKUP, Job.TYPE.BACKUP_COPY));
         for (Job job : jobs) {
            resetRetentionPolicyAfterSwitchToScheduleRetention(job.getJobOptions());
            gr.save(job.getJobOptions());
         }
      } catch (Throwable t) {
         alerter.error(t);
      }
   }

   @Transactional(readOnly = false, noRollbackFor = Throwable.class)
   public void updateLastViewed(Long id) throws JobServiceException {
      try {
         jobDao.updateLastViewed(id, DatetimeUtils.getCurrentDatetime());
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   public List<Job> getDataConsistencyCheckRequiredJobs() throws JobServiceException {
      try {
         // A non-empty list is possible only after an update from a previous product version that
         // starts with the prefix checked here, and only when an update date is recorded. Every
         // other case gives an empty list without any query.
         if (VersionService.getPreviousProductVersion() == null ||
                 !VersionService.getPreviousProductVersion().startsWith("9.4") ||
                 VersionService.getProductUpdatedDate() == null) {
            return Collections.emptyList();
         }
         List<Job> results = new ArrayList<>();

         // BACKUP or REPLICATION jobs on VMware or Hyper-V that use hypervisor change tracking
         // and skip unused blocks, with at least one job object that requires the check
         gr.read(() -> {
            if (jobDao.isDataConsistencyCheckApplied()) {
               return;
            }

            List<Job> applicableJobs = gr.getMultipleByAttribute(Job.class, null,
                    "type", CollectionUtils.set(Job.TYPE.BACKUP, Job.TYPE.REPLICATION),
                    "hvType", CollectionUtils.set(CommonConstants.HvType.VMWARE, CommonConstants.HvType.HYPERV));
            for (Job applicableJob : applicableJobs) {
               JobOptions jobOptions = applicableJob.getJobOptions();
               boolean useCbt = JobOptions.DIFFERENTIAL_TRACKING_MODE.HYPERVISOR.equals(jobOptions.getDifferentialTrackingMode()) ||
                       JobOptions.DIFFERENTIAL_TRACKING_MODE.DOUBLE_CHECK.equals(jobOptions.getDifferentialTrackingMode());
               boolean skipUnusedBlocks = JobOptions.SKIP_UNUSED_BLOCKS.ENABLED.equals(jobOptions.getSkipUnusedBlocks());
               // Both conditions must hold. Then the first object that requires the check adds the
               // job, and the break keeps it to one entry per job.
               if (useCbt && skipUnusedBlocks) {
                  for (JobObject jobObject : applicableJob.getObjects()) {
                     if (enableDataConsistencyCheckOperation.isDataConsistencyCheckRequired(jobObject)) {
                        results.add(applicableJob);
                        break;
                     }
                  }
               }
            }
         });
         return results;
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // In automatic mode the check is enabled per job, and a job whose enable call returns OK raises
   // no alarm. A non-OK result or an exception falls through to the alarm. In manual mode every
   // qualifying job gets the alarm. Example: three automatic jobs answering OK, a non-OK result
   // and an exception give alarms for the second and third.
   public void runDataConsistencyCheck(boolean automatic) throws JobServiceException {
      try {
         List<Job> dataConsistencyCheckRequiredJobs = getDataConsistencyCheckRequiredJobs();
         for (Job job : dataConsistencyCheckRequiredJobs) {
            if (automatic) {
               try {
                  EnableDataConsistencyCheckResponseDto response = enableDataConsistencyCheckOperation.run(job);
                  if (response.getResult().equals(EnableDataConsistencyCheckResponseDto.RESULT.OK)) {
                     continue;
                  }
               } catch (Throwable t) {
                  alerter.error(t);
               }
            }
            alerter.alarmError(EventConstants.SOURCE.JOB, new JobDataConsistencyCheckRequiredAlarm(job));
         }
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   public EnableDataConsistencyCheckResponseDto enableDataConsistencyCheck(Job job) throws JobServiceException {
      try {
         return enableDataConsistencyCheckOperation.run(job);
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Queues the killing of expired job executions as a named system task, not inline.
   public void startExpiredJobHistoryCleanup() {
      String name = Lang.get("services.job.execution.cleanup.task.name");
      taskExecutorService.queue(name, BasicAccountInfo.createSystem(), factory -> jobExecutionService.killExpiredJobExecutions());
   }

   // Reads job information stored in the backup object's latest savepoint metadata through the
   // integration registered for its hypervisor type. No savepoint, hypervisor type NONE, or null
   // or empty metadata give EMPTY without touching any integration. An EMPTY answer from the
   // integration is compared by identity and mapped to this service's own EMPTY.
   public GetSavepointMetadataInfoResponse getSavepointMetadataInfo(BackupObject bo) {
      Savepoint savepoint = bo.getLastSavepoint();
      CommonConstants.HvType hvType = bo.getHvType();

      if (savepoint == null || hvType == CommonConstants.HvType.NONE || savepoint.getMetadata() == null || savepoint.getMetadata().isEmpty()) {
         return GetSavepointMetadataInfoResponse.EMPTY;
      }

      SavepointProcessingIntegration integration = integrationLocatorService.getIntegrations(SavepointProcessingIntegration.class).get(hvType);
      GetMetadataInfoResponse response = integration.getMetadataInfo(savepoint.getMetadata(), bo.getSourceType());
      return response == GetMetadataInfoResponse.EMPTY
              ? GetSavepointMetadataInfoResponse.EMPTY
              : new GetSavepointMetadataInfoResponse(response.getJobName(), response.getJobUuid(), response.isTemplate());
   }

   // These four lookups pass straight through to JobDao. Unlike most methods here, they do not
   // wrap exceptions.
   @Transactional(readOnly = true)
   public Job.TYPE getJobType(Long id) {
      return jobDao.getJobType(id);
   }

   @Transactional(readOnly = true)
   public String getJobName(Long id) {
      return jobDao.getJobName(id);
   }

   @Transactional(readOnly = true)
   public Map<Long, String> getJobNames() {
      return jobDao.getJobNames();
   }

   @Transactional(readOnly = true)
   public Map<String, Job.TYPE> getJobTypes() {
      return jobDao.getJobTypes();
   }

   // Adds the source vids of the children of each requested parent after the requested vids.
   // Example: [P1], where P1 has children C1 and C2, gives [P1, C1, C2]. A requested vid that
   // matches no top-level object adds nothing, and a null input is returned as null.
   public String[] setupSourceVidList(String[] sourceVids, Job job) {
      if (sourceVids == null) {
         return sourceVids;
      }

      List<? extends SourceObject> sourceObjects = getSourceObjects(job);

      if (sourceObjects == null) {
         return sourceVids;
      }

      List<String> sourceVidList = new ArrayList<>(Arrays.asList(sourceVids));
      List<String> childSourceVids = getChildSourceObjectsSourceVids(sourceVidList, sourceObjects);
      sourceVidList.addAll(childSourceVids);

      return sourceVidList.toArray(new String[0]);
   }

   // These two differ only in the step state passed to getLastRunSourceObjectVids, FAILED or
   // STOPPED. checkReplicationState joins both results.
   public String[] getLastRunFailedSourceObjectVids(Job job) throws Exception {
      return getLastRunSourceObjectVids(job, JobExecutionStep.STATE.FAILED);
   }

   public String[] getLastRunStoppedSourceObjectVids(Job job) throws Exception {
      return getLastRunSourceObjectVids(job, JobExecutionStep.STATE.STOPPED);
   }

   // Top-level object vids come first, then child object vids. Null DAO results are skipped and
   // duplicates are kept.
   @Transactional(readOnly = true)
   public List<String> getSourceVids(Job job) {
      List<String> result = new ArrayList<>(100);
      final List<String> childObjectVidList = jobDao.getSourceObjectVidsFromChildJobObjects(job);
      final List<String> jobObjectVidList = jobDao.getSourceObjectVidsFromJobObjects(job);
      if (jobObjectVidList != null) {
         result.addAll(jobObjectVidList);
      }
      if (childObjectVidList != null) {
         result.addAll(childObjectVidList);
      }
      return result;
   }

   // Sum of the top-level and child object counts from two DAO queries. Both must be non-null,
   // since the addition unboxes them.
   @Transactional(readOnly = true)
   public Long getSourceObjectCount(Job job) {
      Long count = jobDao.getJobObjectCount(job);
      count += jobDao.getChildObjectCount(job);
      return count;
   }

   // Only objects whose own source vid is in parentVidsList contribute, and only their direct
   // children. Those children's source vids are returned in encounter order.
   private List<String> getChildSourceObjectsSourceVids(List<String> parentVidsList, List<? extends SourceObject> allSourceObjects) {
      List<String> childrenList = new ArrayList<>();

      for (SourceObject so : allSourceObjects) {
         if (!parentVidsList.contains(so.getSourceVid())) {
            continue;
         }

         List<? extends SourceObject> children = getChildrenFromParentSourceObject(so);

         for (SourceObject childSo : children) {
            childrenList.add(childSo.getSourceVid());
         }
      }

      return childrenList;
   }

   // True as soon as one object's source item exposes a discovery item with a proxy transporter.
   // Sources missing from inventory, or not DiscoveryItemAware, are skipped because instanceof is
   // false for them.
   @Transactional(readOnly = true)
   public boolean hasDirectConnectTransporter(Job job) throws JobServiceException {
      try {
         job = gr.reattach(job);
         List<JobObject> jobObjects = job.getObjects();
         if (!jobObjects.isEmpty()) {
            for (JobObject jobObject : jobObjects) {
               Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getSourceVid());
               if (sourceItem instanceof DiscoveryItemAware
                       && ((DiscoveryItemAware) sourceItem).getDiscoveryItem()
                       .hasProxyTransporter()) {
                  return true;
               }
            }
         }
         return false;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Stricter than hasDirectConnectTransporter. The proxy transporter vid must also resolve to a
   // TransporterHost that reports active direct connect. anyMatch stops at the first hit.
   @Transactional(readOnly = true)
   public boolean hasActiveDirectConnectTransporter(Job job) throws JobServiceException {
      try {
         boolean result = false;
         job = gr.reattach(job);
         List<JobObject> jobObjects = job.getObjects();
         if (!jobObjects.isEmpty()) {
            result = jobObjects.stream().anyMatch(jobObject -> {
               Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getSourceVid());
               if (sourceItem instanceof DiscoveryItemAware) {
                  DiscoveryItem discoveryItem = ((DiscoveryItemAware) sourceItem).getDiscoveryItem();
                  if (discoveryItem.hasProxyTransporter()) {
                     Identifiable transItem = InventoryUtils.get(gr, discoveryItem.getProxyTransporterVid());
                     return transItem instanceof TransporterHost && ((TransporterHost) transItem).isActiveDirectConnect();
                  }
               }
               return false;
            });
         }
         return result;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Looks at objects only when the job keeps at least one immutable savepoint, so a null or zero
   // keepImmutableCount gives false at once. Otherwise it is true if any object's target storage
   // is a backup repository that supports local immutable object lock.
   @Transactional(readOnly = true)
   public boolean isImmutableLockOnLocalRepositoryUsed(Job job) throws JobServiceException {
      try {
         job = gr.reattach(job);
         if (job.getJobOptions().getKeepImmutableCount() != null && job.getJobOptions().getKeepImmutableCount() > 0) {
            List<JobObject> jobObjects = job.getObjects();
            if (!jobObjects.isEmpty()) {
               for (JobObject jobObject : jobObjects) {
                  Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getTargetStorageVid());
                  if (sourceItem instanceof BackupRepository
                          && ((BackupRepository) sourceItem).isLocalImmutableObjectLockSupported()) {
                     return true;
                  }
               }
            }
            return false;
         }
         return false;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Decides from the transporter selection type. BACKUP_COPY and FLASH_BOOT never require
   // detection, and AUTO always does. ALL requires it when a needed fixed transporter is missing.
   // CUSTOM requires it when any mapping has no transporter. Under ALL, a job type outside the
   // switch fails, and so does an unknown selection type, and both reach the caller wrapped in
   // JobServiceException. Example: REPLICATION with ALL, a source set and no target gives true.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public boolean isAutomaticDetectionRequiredOnJobStart(Job.TYPE jobType, JobOptions options) throws JobServiceException {
      try {
         boolean required = false;

         options = gr.reattach(options);

         if (jobType.equals(Job.TYPE.BACKUP_COPY) || jobType.equals(Job.TYPE.FLASH_BOOT)) {
            required = false;
         } else {
            if (JobOptions.TRANSPORTER_TYPE.AUTO.equals(options.getTransporterType())) {
               required = true;
            } else if (JobOptions.TRANSPORTER_TYPE.ALL.equals(options.getTransporterType())) {
               switch (jobType) {
                  case BACKUP: {
                     required = !options.hasSourceTransporter();
                     break;
                  }
                  case REPLICATION:
                  case REPLICA_FAILOVER:
                  case REPLICA_FAILBACK:
                  case SITE_RECOVERY: {
                     required = !options.hasSourceTransporter() || !options.hasTargetTransporter();
                     break;
                  }
                  case RECOVERY_VMS:
                  case RECOVERY_VMS_FROM_TAPE: {
                     required = !options.hasTargetTransporter();
                     break;
                  }
                  default:
                     throw new FeatureNotSupportedException("job type not supported");
               }
            } else if (JobOptions.TRANSPORTER_TYPE.CUSTOM.equals(options.getTransporterType())) {
               List<TransporterMapping> transporterMapping = options.getTransporterMapping();
               for (TransporterMapping tm : transporterMapping) {
                  if (!tm.hasTransporter()) {
                     required = true;
                     break;
                  }
               }
            } else {
               throw new FeatureNotSupportedException("unknown transporter selection type");
            }
         }
         return required;
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public List<JobRunScheduleSettingDto> getJobSchedulesConfigured(Long id, List<String> sourceVids) throws JobServiceException {
      try {
         List<JobRunScheduleSettingDto> dtos = new ArrayList<>();
         Job job = gr.get(Job.class, id);
         JobOptions jobOptions = job.getJobOptions();
         // Schedules are sorted by id, so "first schedule" below means the one with the lowest id.
         List<JobScheduleProperties> jobSchedules = jobSchedulePropertiesService.get(job)
                 .stream()
                 .sorted(Comparator.comparing(JobScheduleProperties::getId))
                 .collect(Collectors.toList());
         boolean isOnExactOrForeverMode = isOnExactOrForeverMode(job);
         // Three cases are checked in order. First, a backup copy job on schedule retention that
         // is not in exact-or-forever mode, with a positive max savepoint count and a disabled
         // first schedule, gives one placeholder row with id -1 carrying the max count. A null max
         // count compares below 0 and fails that check. Exact-or-forever mode gives a placeholder
         // without the count. Otherwise an enabled first schedule gives one row per schedule, and
         // anything else gives an empty list.
         if (job.getScheduleRetention()
                 && !isOnExactOrForeverMode
                 && job.isBackupCopyJob()
                 && ObjectUtils.compare(jobOptions.getMaxSavepointCount(), 0) > 0
                 && !jobSchedules.isEmpty()
                 && !jobSchedules.get(0)
                 .getEnabled()) {
            JobRunScheduleSettingDto dto = toJobRunScheduleDto(-1L, null, null,
                    null, null, null, false, DtoHelperService.convertTo(ApiConstants.SAVEPOINT_RETENTION_MODE.class, jobOptions.getSavepointRetentionMode()))
                    .setMaxSavePointCount(jobOptions.getMaxSavepointCount());
            dtos.add(dto);

         } else if (isOnExactOrForeverMode) {
            JobRunScheduleSettingDto dto = toJobRunScheduleDto(-1L, null, null,
                    null, null, null, false, DtoHelperService.convertTo(ApiConstants.SAVEPOINT_RETENTION_MODE.class, jobOptions.getSavepointRetentionMode()));
            dtos.add(dto);

         } else if (!jobSchedules.isEmpty() && jobSchedules.get(0).getEnabled()) {
            // With source vids, the last-run schedule comes from the latest steps of those
            // objects. Without them, it comes from the job-level last-run information.
            Long lrScheduleId = (sourceVids != null && sourceVids.size() != 0)
                    ? getLastRunScheduleIdBySourceVids(sourceVids, job)
                    : getLastRunInfoByJob(job).getLastRunScheduleId();

            for (JobScheduleProperties sch : jobSchedules) {

               ApiConstants.ScheduleRetentionType scheduleRtnRunType =
                       DtoHelperService.convertTo(ApiConstants.ScheduleRetentionType.class, sch.getScheduleRetentionType());
               ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE customKeepSavepointType =
                       DtoHelperService.convertTo(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.class, sch.getCustomKeepSavepointType());
               Integer customKeepSavepointCount = sch.getCustomKeepSavepointCount();

               JobRunScheduleSettingDto dto = toJobRunScheduleDto(
                       sch.getId(),
                       sch.getScheduleName(),
                       customKeepSavepointCount,
                       customKeepSavepointType,
                       scheduleRtnRunType,
                       lrScheduleId,
                       sch.getCopyOneLatestOnly(),
                       DtoHelperService.convertTo(ApiConstants.SAVEPOINT_RETENTION_MODE.class, jobOptions.getSavepointRetentionMode()))
                       .setMaxSavePointCount(jobOptions.getMaxSavepointCount());
               dtos.add(dto);
            }

         }
         return dtos;
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // lastRun is true only when scheduleId equals lrScheduleId. The -1 placeholder rows pass a null
   // lrScheduleId and are never marked. A null copyOneLatestOnly becomes false.
   private JobRunScheduleSettingDto toJobRunScheduleDto(
           Long scheduleId,
           String scheduleName,
           Integer customKeepSavepointCount,
           ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE customKeepSavepointType,
           ApiConstants.ScheduleRetentionType scheduleRetentionType,
           Long lrScheduleId,
           Boolean copyOneLatestOnly,
           ApiConstants.SAVEPOINT_RETENTION_MODE savepointRetentionMode) {

      return new JobRunScheduleSettingDto()
              .setScheduleId(scheduleId)
              .setScheduleName(scheduleName)
              .setCustomKeepSavepointCount(customKeepSavepointCount)
              .setCustomKeepSavepointType(customKeepSavepointType)
              .setScheduleRetentionRunType(scheduleRetentionType)
              .setLastRun(scheduleId != null && scheduleId.equals(lrScheduleId))
              .setCopyOneLatestOnly(copyOneLatestOnly == null ? false : copyOneLatestOnly)
              .setSavepointRetentionMode(savepointRetentionMode);
   }

   @SuppressWarnings("unused")
   private String getScheduleTypeText(ApiConstants.ScheduleRetentionType scheduleRetentionType) {
      switch (scheduleRetentionType) {
         case WEEKLY:
            return Lang.get("services.schedule.retention.type.weekly.text");
         case MONTHLY:
            return Lang.get("services.schedule.retention.type.monthly.text");
         case YEARLY:
            return Lang.get("services.schedule.retention.type.yearly.text");
         case PERIODIC:
            return Lang.get("services.schedule.retention.type.periodic.text");
         case RUN_AFTER_JOB:
            return Lang.get("services.schedule.retention.type.after.another.job.text");
      }
      return null;
   }

   // Prefers the last failed or stopped execution. Only when that gives neither a schedule id nor
   // a custom keep type does it fall back to the last succeeded execution, whose values then
   // replace all three. Example: the last failed run used schedule 7, so 7 is returned and the
   // succeeded run is never queried.
   public GetLastRunInfoByJobResponse getLastRunInfoByJob(Job job) throws JobServiceException {
      try {
         Long lastRunScheduleId = null;
         boolean lastRunUseJobRetentionSetting = false;
         JobExecution leSucceeded = null;
         Integer lastRunCustomKeepSavepointCount = null;
         JobScheduleConstants.CustomKeepSavepointType lastRunCustomKeepSavepointType = null;
         JobExecution leFailedStopped = jobExecutionService.getLastExecutionByStates(
                 job,
                 CollectionUtils.arl(JobExecution.STATE.FAILED, JobExecution.STATE.STOPPED)
         );

         if (leFailedStopped != null) {
            lastRunScheduleId = leFailedStopped.getJobExecutionScheduleId();
            lastRunCustomKeepSavepointCount = leFailedStopped.getCustomKeepSavepointCount();
            lastRunCustomKeepSavepointType = leFailedStopped.getCustomKeepSavepointType();
         }

         if (lastRunCustomKeepSavepointType == null && lastRunScheduleId == null) {
            leSucceeded = jobExecutionService.getLastExecutionByStates(
                    job,
                    CollectionUtils.arl(JobExecution.STATE.SUCCEEDED)
            );

            if (leSucceeded != null) {
               lastRunScheduleId = leSucceeded.getJobExecutionScheduleId();
               lastRunCustomKeepSavepointCount = leSucceeded.getCustomKeepSavepointCount();
               lastRunCustomKeepSavepointType = leSucceeded.getCustomKeepSavepointType();
            }
         }

         boolean hasLrExecution = leFailedStopped != null || leSucceeded != null;
         // Job retention is assumed when the job is not on schedule retention, some execution was
         // found, and no custom keep type was recorded.
         if (!job.getScheduleRetention() && lastRunCustomKeepSavepointType == null && hasLrExecution) {
            lastRunUseJobRetentionSetting = true;
         }

         return new GetLastRunInfoByJobResponse()
                 .setLastRunScheduleId(lastRunScheduleId)
                 .setLastRunUseJobRetentionSetting(lastRunUseJobRetentionSetting)
                 .setLastRunCustomKeepSavepointCount(lastRunCustomKeepSavepointCount)
                 .setLastRunCustomKeepSavepointType(lastRunCustomKeepSavepointType);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // True when any last-run retention information exists: a schedule id, the job-retention flag,
   // or both a custom keep count and a custom keep type.
   public boolean hasLastRunSavepointRetentionSettingInfo(Job job) throws JobServiceException {
      try {
         GetLastRunInfoByJobResponse lastRunInfoByJob = getLastRunInfoByJob(job);
         return lastRunInfoByJob.getLastRunScheduleId() != null
                 || lastRunInfoByJob.isLastRunUseJobRetentionSetting()
                 || (lastRunInfoByJob.getLastRunCustomKeepSavepointCount() != null
                 && lastRunInfoByJob.getLastRunCustomKeepSavepointType() != null);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }

   }

   // Same preference as getLastRunInfoByJob, but taken from the latest steps of the given source
   // vids. The failed or stopped step's execution wins, and the succeeded step's execution is used
   // only if that gives no schedule id. The result is null if neither step exists.
   private Long getLastRunScheduleIdBySourceVids(List<String> vidList, Job job) throws JobServiceException {
      try {
         Long lrScheduleId = null;
         JobExecutionStep lrJesFailedStopped = jobExecutionStepService.getLastStepBySourceVidsAndStates(
                 vidList,
                 job,
                 CollectionUtils.arl(JobExecutionStep.STATE.FAILED, JobExecutionStep.STATE.STOPPED));

         if (lrJesFailedStopped != null) {
            JobExecution jeFailedStopped = lrJesFailedStopped.getJobExecution();
            lrScheduleId = jeFailedStopped.getJobExecutionScheduleId();
         }

         if (lrScheduleId == null) {
            JobExecutionStep lrJesSucceededStep = jobExecutionStepService.getLastStepBySourceVidsAndStates(
                    vidList,
                    job,
                    CollectionUtils.arl(JobExecutionStep.STATE.SUCCEEDED)
            );

            if (lrJesSucceededStep != null) {
               JobExecution jeSucceeded = lrJesSucceededStep.getJobExecution();
               lrScheduleId = jeSucceeded.getJobExecutionScheduleId();
            }
         }

         return lrScheduleId;
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   public JobExecutionInfo getLatestExecutionStatus(long groupId) throws JobServiceException {
      try {
         return jobExecutionService.getLatestExecutionStatus(groupId);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Publishes each collected event as an info event under the job source, in list order.
   private void fireEvents(List<AbstractEvent> events) {
      for (AbstractEvent event : events) {
         alerter.eventInfo(EventConstants.SOURCE.JOB, event);
      }
   }

   // For deleted backup objects, this stamps the removal time on every source object that
   // references them. Target references are cleared, while source references stay in place. Each
   // non-empty list is saved once per blocking vid, even when nothing in it changed. Example: an
   // object with source bo1 and target bo2 and deleted [bo1, bo2] loses its target and custom
   // state and gets the removal time stamped in both passes.
   @Transactional(readOnly = false, rollbackFor = Throwable.class)
   public void updateJobOnDeleteUsedBo(final List<String> boVids) throws JobServiceException {
      try {

         GetDependentJobsRequest request = new GetDependentJobsRequest()
                 .setVidList(boVids)
                 .setFilter(Job.FILTER_TYPE.ALL);
         GetDependentJobsResponse response = this.getDependentJobs(request);
         List<Job> blockingJobs = response.getBlockingJobs();
         List<String> blockingVids = response.getBlockingVidList();

         for (String boVid : blockingVids) {
            for (Job boDependantJob : blockingJobs) {
               List<? extends SourceObject> sourceObjectList = getSourceObjectsIncludeChildren(boDependantJob);
               if (!sourceObjectList.isEmpty()) {
                  for (SourceObject so : sourceObjectList) {
                     if (boVid.equals(so.getTargetVid()) || boVid.equals(so.getSourceVid())) {
                        if (boVid.equals(so.getTargetVid())) {
                           // target backup object was deleted: clear the reference and its custom state
                           so.setTargetVid(null);
                           so.setCustomState(null);
                           so.setRemoveBoDatetime(DatetimeUtils.getCurrentDatetime());
                        }

                        if (boVid.equals(so.getSourceVid())) {
                           so.setRemoveBoDatetime(DatetimeUtils.getCurrentDatetime());
                        }
                     } else {
                        // no bo reference in target and sources
                        alerter.l7info("services.job.delete.bo.was.not.referenced.in.source.or.target", boVid);
                     }
                  }

                  gr.save(sourceObjectList);
               }
            }
         }

      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Builds the operation's inner Request from only the two job ids and wraps any failure.
   public MergeJobResponseDto mergeJob(MergeJobServiceRequest request) throws JobServiceException {
      try {
         return mergeJobOperation.run(mergeJobOperation.new Request(
                 request.getSourceJobId(), request.getTargetJobId()));
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Sends only the two ids to the operation's inner CanMergeRequest and copies the flag and
   // message into the service-level response.
   public CanMergeJobServiceResponse canMergeJob(CanMergeJobServiceRequest request) throws JobServiceException {
      try {
         final MergeJobOperation.CanMergeResponse response =
                 mergeJobOperation.canMerge(mergeJobOperation.new CanMergeRequest(
                         request.getSourceJob().getId(), request.getTargetJob().getId()));
         return new CanMergeJobServiceResponse(response.isCanMerge(), response.getMessage());
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   public LockResult lockJobForMerging(Job job) throws JobServiceException {
      return manageJobLockingOperation.lockJobForMerging(job);
   }

   public LockResult lockRunningJobForMerging(Long id) throws JobServiceException {
      return manageJobLockingOperation.lockRunningJobForMerging(id);
   }

   // Only BACKUP and BACKUP_COPY support schedule retention. Any other type, or null, gives false.
   public boolean isSupportScheduleRetention(Job.TYPE jobType) {
      return (jobType == Job.TYPE.BACKUP || jobType == Job.TYPE.BACKUP_COPY);
   }

   // The priority lives in the job options, but it is the reattached job that is saved.
   @Transactional(readOnly = false, rollbackFor = Throwable.class)
   public void saveJobPriority(Job job, Integer jobPriority) throws JobServiceException {
      try {
         job = gr.reattach(job);
         job.getJobOptions().setJobPriority(jobPriority);
         gr.save(job);
      } catch (Throwable t) {
         throw new JobServiceException(t);
      }
   }

   // Clears the day, week, month, year and immutable keep counts and their current values on the
   // given options. Nothing is saved here, so callers such as cleanupLegacyRetentionOptions must
   // save afterwards.
   public void resetRetentionPolicyAfterSwitchToScheduleRetention(JobOptions jobOptions) throws JobServiceException {
      try {
         jobOptions
                 .setKeepDayCount(null)
                 .setKeepDayCountCurrent(null)
                 .setKeepWeekCount(null)
                 .setKeepWeekCountCurrent(null)
                 .setKeepMonthCount(null)
                 .setKeepMonthCountCurrent(null)
                 .setKeepYearCount(null)
                 .setKeepYearCountCurrent(null)
                 .setKeepImmutableCount(null)
                 .setKeepImmutableCountCurrent(null);
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // True for a backup copy job on schedule retention whose first schedule has no custom keep
   // count and whose retention mode is not RULESET. The schedules come from the reattached job,
   // while type, flags and options are read from the argument. Errors are logged and give false.
   public boolean isOnExactOrForeverMode(final Job job) {
      boolean isOnExactOrForeverMode = false;
      try {
         isOnExactOrForeverMode = gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
               List<JobScheduleProperties> schedules = JobService.this.gr.reattach(job).getJobSchedules();
               boolean isOnExactOrForeverModes = job.isBackupCopyJob() && job.getScheduleRetention() && !schedules.isEmpty()
                       && schedules.get(0)
                       .getCustomKeepSavepointCount() == null && job.getJobOptions()
                       .getSavepointRetentionMode() != JobOptions.SAVEPOINT_RETENTION_MODE.RULESET;
               return (T) Boolean.valueOf(isOnExactOrForeverModes);
            }
         });
      } catch (Exception e) {
         alerter.error(e);
      }
      return isOnExactOrForeverMode;
   }

   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public boolean hasAnyImmutableBackup(Long[] jobIdList) throws JobServiceException {
      try {
         return jobDao.hasAnyImmutableBackup(jobIdList);
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Returns null when the job does not exist or an error occurs. Otherwise it returns the
   // replicas of chosen sources that are currently in FAILOVER state. NOT_PROCESSED_ON_LAST_RUN
   // chooses the failed and stopped sources of the last run, and other run types use sourceVids.
   // An empty or null choice means every object with a target, so a last run with nothing failed
   // or stopped checks all objects. Example: objects A to R1 and B to R2, both in failover, with
   // only A failed last run give just R1.
   public List<ReplicaStateDto> checkReplicationState(Long jobId, String[] sourceVids, RunRequestDto.RUN_TYPE runType) {
      List<ReplicaStateDto> checkReplicateResponses = null;
      try {
         Job job = gr.get(Job.class, jobId);
         if (job == null) {
            return checkReplicateResponses;
         }
         String[] sourceVidList;
         switch (runType) {
            case NOT_PROCESSED_ON_LAST_RUN:
               String[] sourceVidListFailed = getLastRunFailedSourceObjectVids(job);
               if (sourceVidListFailed == null || sourceVidListFailed.length == 0) {
                  alerter.l7info("services.job.failed.run.skip", job.getName());
               }
               String[] sourceVidListStopped = getLastRunStoppedSourceObjectVids(job);
               if (sourceVidListStopped == null || sourceVidListStopped.length == 0) {
                  alerter.l7info("services.job.stopped.run.skip", job.getName());
               }
               sourceVidList = ArrayUtils.addAll(sourceVidListFailed, sourceVidListStopped);
               break;
            default:
               sourceVidList = sourceVids;
               break;
         }

         List<JobObject> sourceObjects = getJobObjects(jobId);
         if (sourceObjects == null) {
            return null;
         }
         checkReplicateResponses = new ArrayList<>();
         for (JobObject sourceObject : sourceObjects) {
            String targetVid = sourceObject.getTargetVid();
            String sourceVid = sourceObject.getSourceVid();
            // A source is matched only when it is in the chosen list and has a target. With no
            // list, any object with a target is checked.
            if (sourceVidList != null && sourceVidList.length > 0) {
               if (sourceVid != null && Arrays.asList(sourceVidList).contains(sourceVid)) {
                  if (targetVid != null) {
                     addReplicateStateResponse(checkReplicateResponses, targetVid, sourceVid);
                  }
               }
            } else if (targetVid != null) {
               addReplicateStateResponse(checkReplicateResponses, targetVid, sourceVid);
            }

         }
      } catch (Exception e) {
         alerter.error(e);
      }
      return checkReplicateResponses;
   }

   // Same selection rule as the id-based overload, but it reads objects from the DTO. It returns
   // an empty list when the DTO has no objects, and on an error it logs and returns whatever was
   // built so far.
   public List<ReplicaStateDto> checkReplicationState(JobDto jobDto, String[] sourceVids) {
      List<ReplicaStateDto> checkReplicateResponses = null;
      try {
         checkReplicateResponses = new ArrayList<>();
         if (jobDto.getObjects() != null) {

            for (JobObjectDto jobObjectDto : jobDto.getObjects()) {
               String targetVid = jobObjectDto.getTargetVid();
               String sourceVid = jobObjectDto.getSourceVid();
                  if (sourceVids != null && sourceVids.length > 0) {
                     if (sourceVid != null && Arrays.asList(sourceVids).contains(sourceVid)) {
                        if (targetVid != null) {
                           addReplicateStateResponse(checkReplicateResponses, targetVid, sourceVid);
                        }
                     }
                  } else if (targetVid != null) {
                     addReplicateStateResponse(checkReplicateResponses, targetVid, sourceVid);
                  }
            }
         }
      } catch (Exception e) {
         alerter.error(e);
      }
      return checkReplicateResponses;
   }

   // For each row flagged as in failover, clears the replica's replication state, saves it and
   // powers it off if it is on. With isPowerOnSource, the source VM is powered on when it is off.
   // Failures are logged per row, so later rows are still processed.
   public void resetReplicationState(List<ReplicaStateDto> replicateStateDtos, boolean isPowerOnSource) {
      for (ReplicaStateDto item : replicateStateDtos) {
         if (item.getTargetVid() != null && item.isReplicateState()) {
            try {
               com.company.product.services.hypervisor.interfaces.VirtualMachine targetVm = InventoryUtils.get(gr, item.getTargetVid());
               if (targetVm != null) {
                  targetVm.setReplicationState(null);
                  gr.save(targetVm);
                  if (targetVm.isPoweredOn()) {
                     hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(targetVm, false));
                  }
               }
               if (isPowerOnSource) {
                  com.company.product.services.hypervisor.interfaces.VirtualMachine sourceVm = InventoryUtils.get(gr, item.getSourceVid());
                  if (sourceVm != null && !sourceVm.isPoweredOn()) {
                     hypervisorDiscoveryService.changeVmPowerState(new ChangeVmPowerStateRequest(sourceVm, true));
                  }
               }
            } catch (Exception e) {
               alerter.error(e);
            }
         }
      }
   }

   // Loads the job by id inside a read closure and returns its reattached objects.
   private List<JobObject> getJobObjects(final Long jobId) throws Exception {
      return gr.readAndReturn(new ExecuteAndReturnClosure() {
         @Override
         public <T> T execute() {
            Job job = gr.get(Job.class, jobId);
            return (T) gr.reattach(job.getObjects());
         }
      });
   }

   // Adds a row only when the replica currently exists and is in FAILOVER replication state. The
   // row records replicateState true together with both vids.
   private void addReplicateStateResponse(List<ReplicaStateDto> checkReplicateResponses, String targetVid, String sourceVid) {
      boolean checkReplicate = replicateStateChecked(targetVid);
      if (checkReplicate) {
         checkReplicateResponses.add(new ReplicaStateDto().setTargetVid(targetVid).setReplicateState(true).setSourceVid(sourceVid));
      }
   }

   private boolean replicateStateChecked(String replicateVid) {
      com.company.product.services.hypervisor.interfaces.VirtualMachine replicateVm = InventoryUtils.get(gr, replicateVid);
      if (replicateVm != null &&
              replicateVm.getReplicationState() == com.company.product.services.hypervisor.interfaces.VirtualMachine.REPLICATION_STATE.FAILOVER) {
         return true;

      }
      return false;
   }

   // Reads the system setting, defaulting to false, and logs when the infrastructure refresh is
   // going to be skipped.
   public boolean shouldSkipInfrastructureRefresh() {
      boolean value = settingsService.getBooleanValue("system.job.run.skip.infrastructure.refresh", false);
      if (value) {
         alerter.l7info("services.job.run.skip.infrastructure.refresh");
      }

      return value;
   }

   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public boolean hasImmutableJobUseRepository(String repositoryVid) throws JobServiceException {
      try {
         return jobDao.hasImmutableJobUseRepository(repositoryVid);
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   // Raises a warning alarm for each job whose hasAzurePageBlobRepository flag is still null and
   // whose target storages include such a repository. Jobs whose flag is already set, true or
   // false, are skipped. An error is logged and ends the scan for the remaining jobs.
   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public void fireJobHasAzurePageBlobRepositoryAlarmIfNeeded() {
      try {
         List<Job> jobs = gr.getAll(Job.class);
         if (CollectionUtils.isNullOrEmpty(jobs)) {
            return;
         }
         for (Job job : jobs) {
            if (job.getHasAzurePageBlobRepository() != null) {
               continue;
            }
            List<String> targetStorageVids = getTargetStorageVids(job);
            BackupRepository azurePageBlobRepository = getFirstAzurePageBlobRepository(targetStorageVids);
            if (azurePageBlobRepository != null) {
               alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobHasAzurePageBlobRepositoryAlarm(job, azurePageBlobRepository.getName()));
            }
         }
      } catch (Throwable t) {
         alerter.error(t);
      }
   }

   // Only vids whose inventory type name is the backup repository type are resolved. The first
   // repository flagged by isAzurePageBlobRepository wins, in list order, and null is returned for
   // a null or empty list.
   public BackupRepository getFirstAzurePageBlobRepository(List<String> targetStorageVids) {
      if (CollectionUtils.isNotNullAndNotEmpty(targetStorageVids)) {
         for (int i = 0; i < targetStorageVids.size(); i++) {
            String targetStorageVid = targetStorageVids.get(i);
            if (targetStorageVid != null &&
                    ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeName().equals(InventoryTypeService.fromVid(targetStorageVid).getOne())) {
               BackupRepository repository = InventoryUtils.getExisting(gr, targetStorageVid);
               if (repository.isAzurePageBlobRepository()) {
                  return repository;
               }
            }
         }
      }
      return null;
   }

   @Transactional(readOnly = true, noRollbackFor = Throwable.class)
   public List<String> getTargetStorageVids(Job job) {
      return jobDao.getTargetStorageVidsFromJobObjects(job);
   }

   // Only real-time replication jobs of the VMWARE hypervisor type whose status is RUNNING.
   public List<Job> getRealtimeReplicationIsRunningJobs() {
      return gr.getMultipleByAttribute(Job.class, null, "type", Job.TYPE.REAL_TIME_REPLICATION,
              "hvType", CommonConstants.HvType.VMWARE,
              "status", Job.STATUS.RUNNING);
   }

   public List<Job> getJobWithType(Job.TYPE... types) {
      return gr.getMultipleByAttribute(Job.class, null, "type", types);
   }

   // Wider than getRealtimeReplicationIsRunningJobs. Running real-time replica failover and site
   // recovery jobs of the same hypervisor type are included too, with site recovery jobs included
   // whatever their actions.
   public List<Job> getRealtimeIsRunningJobs() {
      return gr.getMultipleByAttribute(
              Job.class, null,
              "type", CollectionUtils.set(
                      Job.TYPE.REAL_TIME_REPLICATION, Job.TYPE.REAL_TIME_REPLICA_FAILOVER, Job.TYPE.SITE_RECOVERY),
              "hvType", CommonConstants.HvType.VMWARE,
              "status", Job.STATUS.RUNNING);
   }

   // Checks the job type only, not its status. The type must be real-time replication or real-time
   // replica failover, or the job must be a site recovery job that has a real-time failover
   // action.
   public boolean isRealtimeJobRunning(Job job) {
      return job.getType() == Job.TYPE.REAL_TIME_REPLICATION
              || job.getType() == Job.TYPE.REAL_TIME_REPLICA_FAILOVER
              || isRealtimeFailoverSiteRecoveryAction(job);
   }

   private boolean isRealtimeFailoverSiteRecoveryAction(Job job) {
      if (job.getType() != Job.TYPE.SITE_RECOVERY) {
         return false;
      }

      List<SiteRecoveryAction> actions = job.getActions();
      for (SiteRecoveryAction action : actions) {
         if (action.getType() == SiteRecoveryAction.TYPE.VMWARE_REAL_TIME_FAILOVER) {
            return true;
         }
      }
      return false;
   }

   // Only repository-to-repository backup copy jobs are considered. The source of the first job
   // object is resolved as a backup object, and the answer is true when it has no repository.
   public boolean isCopyTapeBackupToRepository(Job job) throws JobServiceException {
      try {
         if (!job.isBackupCopyRepositoryToRepository()) {
            return false;
         }
         List<JobObject> sourceObjects = getJobObjects(job.getId());
         if (sourceObjects == null) {
            return false;
         }
         BackupObject bo = InventoryUtils.get(gr, sourceObjects.get(0).getSourceVid());
         return bo.getRepository() == null;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   public void checkAndInstallJournalService(Long jobId) {
      realtimeReplicationJobService.checkAndInstallJournalService(jobId);
   }

   @Autowired
   private SavepointEncryptionOptionsService savepointEncryptionOptionsService;

   // Runs in its own new read-only transaction. The answer comes from the first job object whose
   // target resolves to a backup object, and later objects are not checked. With no such object
   // the answer is false.
   @Transactional(readOnly = true, propagation = Propagation.REQUIRES_NEW, noRollbackFor = Throwable.class)
   public boolean hasLatestSavepointEncrypted(Job job) throws JobServiceException {
      try {

         List<JobObject> jobObjects = jobDao.getJobObjects(job);
         for (JobObject jo : jobObjects) {
            if (StringUtils.isEmpty(jo.getTargetVid())) {
               continue;
            }
            Identifiable target = InventoryUtils.get(gr, jo.getTargetVid());
            if (target != null && target instanceof BackupObject) {
               CheckNodeEncryptionStateResponse checkResponse = savepointEncryptionOptionsService.checkEncryptedSavepointsState(target.getId());
               return checkResponse.hasLatestSavepointEncrypted();
            }
         }

         return false;
      } catch (Throwable e) {
         throw new JobServiceException(e);
      }
   }

   public TransporterHost detectJournalServiceTransporter(String replicaVid) throws Exception {
      return realtimeReplicationJobService.detectJournalServiceTransporter(replicaVid);
   }
}
