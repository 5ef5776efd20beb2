/*
 * Creates or updates a job from a request DTO and returns a SaveJobResponseDto. run takes a timed
 * lock for existing jobs and then picks one of two paths. For an edit of a running job,
 * saveRunningJob stores the whole DTO as JSON in the job's save slot and applies only a priority
 * change. Otherwise saveJob calls updateJob and then updateJobChildren inside gr.write, because
 * the child code reads the job type and naming type that updateJob sets; removal tasks, events,
 * bandwidth rules and log entries follow the write. After each new-job attempt, the job count is
 * compared with the heap size to raise a size warning.
 */
package com.company.product.services.job.management.core.operations;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.JobContainerDto;
import com.company.product.api.services.job.management.dto.JobDto;
import com.company.product.api.services.job.management.dto.JobObjectDto;
import com.company.product.api.services.job.management.dto.JobOptionsDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.RetentionPolicyDto;
import com.company.product.api.services.job.management.dto.SaveJobResponseDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SourceObjectDto;
import com.company.product.api.services.job.management.dto.TransporterMappingDto;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualDisk;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.bandwidth.core.BandwidthThrottlingService;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.rendering.EventRenderingService;
import com.company.product.services.event.rendering.descriptor.JobTypeDescriptor;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.executionStep.JobExecutionStepService;
import com.company.product.services.job.jobStatistics.model.JobStatistics;
import com.company.product.services.job.management.JobUtils;
import com.company.product.services.job.management.core.JobOperationUtilityService;
import com.company.product.services.job.management.core.JobService;
import com.company.product.services.job.management.core.JobServiceException;
import com.company.product.services.job.management.core.call.GetDependentJobsRequest;
import com.company.product.services.job.management.core.call.GetDependentJobsResponse;
import com.company.product.services.job.management.core.call.SaveJobRequest;
import com.company.product.services.job.management.core.events.AbstractJobSizeLimitEvent;
import com.company.product.services.job.management.core.events.JobCreatedEvent;
import com.company.product.services.job.management.core.events.JobEditedAlarm;
import com.company.product.services.job.management.core.events.JobModifiedEvent;
import com.company.product.services.job.management.core.events.JobMovedToGroupEvent;
import com.company.product.services.job.management.core.events.JobPriorityEditedAlarm;
import com.company.product.services.job.management.core.events.JobSaveSlotAlarm;
import com.company.product.services.job.management.core.events.JobSizeLevel1LimitEvent;
import com.company.product.services.job.management.core.events.JobSizeLevel2LimitEvent;
import com.company.product.services.job.management.core.events.JobSizeLevel3LimitEvent;
import com.company.product.services.job.management.core.events.JobSizeLevel4LimitEvent;
import com.company.product.services.job.management.core.events.JobSizeLevel5LimitEvent;
import com.company.product.services.job.management.core.integration.JobManagementIntegration;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.HasSourceVid;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobContainer;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.JobObjectComponentMapping;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.RealtimeReplicationJobRetention;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SourceContainer;
import com.company.product.services.job.management.core.model.SourceObject;
import com.company.product.services.job.management.core.model.TransporterMapping;
import com.company.product.services.job.run.processing.action.jobObject.events.JobHasAzurePageBlobRepositoryAlarm;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.TransporterService;
import com.company.product.services.transporter.loadBalancing.TransporterLoadManagerService;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.TransporterPoolService;
import com.company.product.services.util.lock.LockUtils;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.services.util.task.model.TaskClosure;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.CustomValidationUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.NetworkUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Operation for saving a {@link Job}
 */
@Component
public class SaveJobOperation extends AbstractJobModificationOperation {

  // ================================================================================================================
  // SERVICES
  // ================================================================================================================

  @Autowired
  private JobExecutionStepService jobExecutionStepService;

  /**
   * Supplies the current execution id of a running job, the jobs that block a candidate target,
   * the child source objects of a job object, source counts and the retention migration steps used
   * while saving.
   */
  @Autowired
  private JobService jobService;

  /**
   * Asked after every normal save to run its check on all jobs, with the AFTER_JOB_GROUP_CHANGE
   * reason, through an async request.
   */
  @Autowired
  private IctService ictService;

  /**
   * Builds the deferred removal tasks for targets and custom states, and derives target object
   * names from job type, naming type and source name.
   */
  @Autowired
  private JobOperationUtilityService jobOperationUtilityService;

  /**
   * Runs the removal tasks collected by updateJobChildren, queued after the job has been written
   * and run under the system account.
   */
  @Autowired
  private TaskExecutorService taskExecutorService;

  /**
   * Receives the job's bandwidth throttling rule ids after each normal save; a DTO without an id
   * array hands over an empty list.
   */
  @Autowired
  private BandwidthThrottlingService bandwidthThrottlingService;

  /**
   * Replaces the lock the client holds, identified by the DTO's lock uuid, with a timed lock
   * before an existing job is changed.
   */
  @Autowired
  private ManageJobLockingOperation manageJobLockingOperation;

  /**
   * Resolves the transporter pool id from the options DTO into the entity stored on JobOptions.
   */
  @Autowired
  private TransporterPoolService transporterPoolService;

  /**
   * Builds the job type descriptor attached to created and modified events from the job type,
   * target storage type and hypervisor type.
   */
  @Autowired
  protected EventRenderingService eventRenderingService;

  /**
   * Called when an existing job switches to schedule retention; returns the savepoint ids whose
   * expiration metadata jobService then updates.
   */
  @Autowired
  private UpdateSavepointExpirationDateOnMigrateJobRetention updateSavepointExpirationDateOnMigrateJobRetention;

  /**
   * Told about a priority change of a running job so its transporter load requests follow the new
   * priority.
   */
  @Autowired
  private TransporterLoadManagerService transporterLoadManagerService;

  /**
   * Looks up the transporter host attached to a VM source so its VID can be stored on the job
   * object.
   */
  @Autowired
  private TransporterService transporterService;

  /**
   * Holds the user-level flag for ignoring the backup encryption warning, which saveJob reads and
   * may write at its end.
   */
  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  // ================================================================================================================
  // CONSTANTS
  // ================================================================================================================
  private static final int JOB_SIZE_LEVEL_5 = 300;
  /**
   * Job counts paired with heap limits in generateJobSizeWarning: level 5 is 300 jobs against 24
   * GiB, level 4 is 200 against 16 GiB, level 3 is 100 against 8 GiB, level 2 is 50 against 4 GiB
   * and level 1 is 30 against 2 GiB.
   */
  private static final int JOB_SIZE_LEVEL_4 = 200;
  private static final int JOB_SIZE_LEVEL_3 = 100;
  private static final int JOB_SIZE_LEVEL_2 = 50;
  private static final int JOB_SIZE_LEVEL_1 = 30;

  /**
   * Above this many source objects, logJobSave writes only a count message unless debug mode is
   * on.
   */
  private static final int MAX_SOURCE_OBJECT_COUNT_TO_LOG = 500;

  /**
   * Next-run actions that updateJobChildren skips on a DTO object not yet in the job; any other
   * non-null action on such an object throws.
   */
  private static final Set<SourceObjectDto.NEXT_RUN_ACTION> REMOVAL_NEXT_ACTIONS = CollectionUtils.set(
    SourceObjectDto.NEXT_RUN_ACTION.DELETE_KEEP_TARGET, SourceObjectDto.NEXT_RUN_ACTION.DELETE_REMOVE_TARGET);

  // ================================================================================================================
  // PUBLIC
  // ================================================================================================================

  public SaveJobResponseDto run(SaveJobRequest request) throws JobServiceException {
    // Stays null for new jobs, which are saved without a lock. Both this and isNew are declared
    // before the try so the finally block can still use them.
    LockResult lock = null;
    boolean isNew = false;
    try {
      JobDto dto = request.getDto();
      // An invalid id marks a new job; any valid id means an update of the stored job.
      isNew = !ValidationUtils.isValidId(dto.getId());

      if (!isNew) {
        // For an existing job the lock is replaced first, and assertLocked checks the result
        // against the message key before either save path runs.
        lock = manageJobLockingOperation.replaceTimedLock(dto.getLockUuid(), dto.getId(), dto.isEditRunningJob());
        LockUtils.assertLocked(lock, "services.job.cant.lock");
      }

      SaveJobResponseDto response = null;
      // A running-job edit takes the save-slot path and does not touch the job's children;
      // request.isEnabled and the origin are used only by saveJob.
      if (dto.isEditRunningJob()) {
        response = saveRunningJob(dto);
      } else {
        response = saveJob(dto, lock, request.isEnabled(), request.getOrigin());
      }
      return response;
    } catch (Throwable t) {
      throw new JobServiceException(t);
    } finally {
      // Runs on success and on failure alike, so the job-size check below also follows a failed
      // attempt to create a job, using whatever job count exists at that moment.
      lockService.unlock(lock);
      if (isNew) {
        int jobCount = gr.getInstanceCount(Job.class);
        generateJobSizeWarning(jobCount);
      }
    }
  }

  /**
   * Checks levels from 5 down to 1 and raises at most one warning. A branch is taken only when the
   * count reaches its level, the heap is below that level's limit and no alarm of that level
   * exists; otherwise the next lower level is tried. Example: 120 jobs with a 6 GiB heap fail
   * levels 5 and 4 on count, then raise level 3, since 120 >= 100 and 6 GiB < 8 GiB. With 350
   * jobs, a 1 GiB heap and an existing level 5 alarm, level 4 is raised instead.
   */
  private void generateJobSizeWarning(int jobCount) {
    AbstractJobSizeLimitEvent event = null;
    // Heap limit in bytes, taken from -Xmx when it can be parsed. The thresholds below are
    // multiples of 2^30, for example 24L * 1024^3 = 25769803776 bytes for level 5.
    long maxMemory = getMaxMemory();
    if (jobCount >= JOB_SIZE_LEVEL_5 && maxMemory < (24L * 1024L * 1024L * 1024L)
        && alarmDoesNotExist(JobSizeLevel5LimitEvent.class)) {
      event = new JobSizeLevel5LimitEvent();
    } else if (jobCount >= JOB_SIZE_LEVEL_4 && maxMemory < (16L * 1024L * 1024L * 1024L)
        && alarmDoesNotExist(JobSizeLevel4LimitEvent.class)) {
      event = new JobSizeLevel4LimitEvent();
    } else if (jobCount >= JOB_SIZE_LEVEL_3 && maxMemory < (8L * 1024L * 1024L * 1024L)
        && alarmDoesNotExist(JobSizeLevel3LimitEvent.class)) {
      event = new JobSizeLevel3LimitEvent();
    } else if (jobCount >= JOB_SIZE_LEVEL_2 && maxMemory < (4L * 1024L * 1024L * 1024L)
        && alarmDoesNotExist(JobSizeLevel2LimitEvent.class)) {
      event = new JobSizeLevel2LimitEvent();
    } else if (jobCount >= JOB_SIZE_LEVEL_1 && maxMemory < (2L * 1024L * 1024L * 1024L)
        && alarmDoesNotExist(JobSizeLevel1LimitEvent.class)) {
      event = new JobSizeLevel1LimitEvent();
    }
    // Nothing is raised when every branch failed, including when each alarm lookup threw.
    if (event != null) {
      alerter.alarmWarning(EventConstants.SOURCE.JOB, event);
    }
  }

  /**
   * Uses only the first JVM argument that contains -xmx after lowercasing, so -Xmx and -XMX both
   * match; the loop stops at that argument even when it cannot be parsed.
   */
  private static long getMaxMemory() {
    // start from the JVM's max memory, replaced by the first -Xmx argument if it can be parsed
    Runtime runtime = Runtime.getRuntime();
    long maxMemory = runtime.maxMemory();

    RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
    List<String> inputArguments = runtimeMxBean.getInputArguments();

    for (String inputArgument : inputArguments) {
      // Lowercasing lets parseXmx match the unit letters k, m, g and t in either case; for example
      // -Xmx4G becomes -xmx4g.
      inputArgument = inputArgument.toLowerCase();
      if (!inputArgument.contains("-xmx")) {
        continue;
      }

      Long xmxValueInBytes = parseXmx(inputArgument);
      if (xmxValueInBytes != null) {
        maxMemory = xmxValueInBytes;
      }
      // Breaking after the first match keeps any later -Xmx argument from being considered.
      break;
    }
    return maxMemory;
  }

  /**
   * Reads the digits right after -xmx and treats the character that follows them as the unit.
   * Example: -xmx4g gives value 4 and unit g, so 4 * 1024^3 = 4294967296 bytes; -xmx512m gives
   * 536870912. Returns null when no digit follows -xmx, as for a bare -xmx.
   */
  private static Long parseXmx(String inputArgument) {
    // indexOf finds the first occurrence, so the value is read from just after that -xmx.
    int startValueIndex = inputArgument.indexOf("-xmx")
        + "-xmx".length();
    StringBuilder valueStringBuilder = new StringBuilder();
    // Stays 0 when the argument ends right after the digits, which selects plain bytes in the
    // switch below.
    char typeChar = 0;
    for (int i = startValueIndex; i < inputArgument.length(); i++) {
      char c = inputArgument.charAt(i);

      if (!Character.isDigit(c)) {
        typeChar = c;
        break;
      } else {
        valueStringBuilder.append(c);
      }
    }

    String valueString = valueStringBuilder.toString();
    // Without this check, Long.parseLong would throw on the empty string.
    if (valueString.isEmpty()) {
      return null;
    }
    long value = Long.parseLong(valueString);
    Long result;
    // a null result means the value overflowed
    switch (typeChar) {
      // Any unit character other than k, m, g or t falls into the same branch as no unit, so the
      // number is read as bytes; -xmx100x gives 100.
      default:
      case 0:
        result = value;
        break;
      case 'k':
        // Each unit branch checks for overflow by dividing the product back by the multiplier: if
        // the product wrapped past the long range, the quotient no longer equals value.
        result = value * 1024L;
        if((result / 1024L) != value) {
          result = null;
        }

        break;
      case 'm':
        result = value * 1024L * 1024L;
        if((result / 1024L / 1024L) != value) {
          result = null;
        }


        break;
      case 'g':
        // Example: 9000000000 with unit g would be about 9.66e18, past Long.MAX_VALUE of about
        // 9.22e18, so the product wraps, the division check fails and the result is null.
        result = value * 1024L * 1024L * 1024L;
        if((result / 1024L / 1024L / 1024L) != value) {
          result = null;
        }


        break;
      case 't':
        // For t the largest value that fits is 8388607, since 8388607 * 2^40 is just below 2^63;
        // 8388608 wraps to Long.MIN_VALUE, divides back to -8388608 and yields null.
        result = value * 1024L * 1024L * 1024L * 1024L;
        if((result / 1024L / 1024L / 1024L / 1024L) != value) {
          result = null;
        }

        break;
    }
    // A null return leaves getMaxMemory on the runtime's own maximum.
    return result;
  }

  /**
   * Answers false when the lookup throws, after reporting the error, so a failing lookup
   * suppresses that level's warning and generateJobSizeWarning moves on to the next lower level.
   */
  private boolean alarmDoesNotExist(Class<?> basicEvent) {
    try {
      return !alerter.exist(basicEvent);
    } catch (Throwable t) {
      alerter.error(t);
      return false;
    }
  }

  /**
   * Normal save path. The SAVE_ORIGIN sets two switches. CLONE skips the existence check of
   * component mapping sources and counts toward the retention-mode default in updateJob.
   * UI_MINI_EDITOR leaves existing component mappings as they are when the DTO sends any. Returns
   * OK with the job id; failures propagate to run.
   */
  private SaveJobResponseDto saveJob(JobDto dto, LockResult lock, boolean enabled, SaveJobRequest.SAVE_ORIGIN origin) throws Exception {
    // Recomputed from the DTO rather than passed from run; both use the same isValidId test.
    boolean isNew = !ValidationUtils.isValidId(dto.getId());
    boolean isCloneJob = origin == SaveJobRequest.SAVE_ORIGIN.CLONE;
    boolean skipComponentMappingCheck = origin == SaveJobRequest.SAVE_ORIGIN.UI_MINI_EDITOR;
    if (!isNew) {
      // Logs the stored job before any change, so the log holds the state before and after the
      // save; logJobSave catches its own errors.
      logJobSave(gr.get(Job.class, dto.getId()), true);
    }
    // Single-element arrays carry the task list and the job id out of the lambda, because locals
    // captured by a lambda must be effectively final.
    List<TaskClosure>[] postUpdateTaskList = new List[1];
    Long[] jobId = new Long[1];
    gr.write(() -> {
      // Existing jobs are loaded inside the callback, and the changes below apply to that
      // instance.
      Job jobToSave = isNew ? new Job() : gr.get(Job.class, dto.getId());

      // Must come before updateJobChildren. For a new job, updateJob sets the type and hypervisor
      // type. It also builds the JobOptions whose naming type createOrUpdateJobObject reads when
      // it names targets.
      updateJob(isNew, jobToSave, dto, enabled, isCloneJob);
      postUpdateTaskList[0] = updateJobChildren(isNew, jobToSave, dto, isCloneJob, skipComponentMappingCheck);
      // at this point, JobObject and JobObjectDto are matched one on one and, for each object, parentContainerSourceVid
      // and its corresponding JobContainerDto sourceVid match.  this has been done by
      // updateJobChildren/createOrUpdateJobObject.

      jobToSave = gr.save(jobToSave);
      // The instance returned by gr.save is used from here on. The hypervisor integration builds
      // child objects of each JobObject from the same DTO, and the job is saved again with them.
      for (JobObject jo : jobToSave.getObjects()) {
        createOrUpdateChildJobObject(jobToSave, jo, dto);
      }
      gr.save(jobToSave);
      // A new job gets its id only after gr.save, so the id is captured here and the job is
      // reloaded outside the callback.
      jobId[0] = jobToSave.getId();
    });

    Job job = gr.get(Job.class, jobId[0]);

    // Set Bandwidth settings on the job
    List<Long> ruleIds = (dto.getBandwidthThrottlingRuleIds() == null) ?
        Collections.emptyList() : Arrays.asList(dto.getBandwidthThrottlingRuleIds());
    // Called on every normal save; a DTO without rule ids hands over an empty list.
    bandwidthThrottlingService.setRuleTarget(InventoryTypeService.toVid(job), ruleIds);

    // The lock is released before events, task queueing and the check run; run's finally block
    // passes the same lock to unlock once more.
    lockService.unlock(lock);
    fireEvents(isNew, job, origin);
    // A completed normal save clears any pending save-slot alarm raised by saveRunningJob.
    alerter.dismissAlarmsWithName(job, JobSaveSlotAlarm.class);

    // Holds tasks only when updateJobChildren planned target or custom-state removals; each task
    // is queued separately, under the same name and the system account.
    if (postUpdateTaskList[0] != null && !postUpdateTaskList[0].isEmpty()) {
      String taskName = Lang.get("services.job.task.post.save.job", job.getName());
      for (TaskClosure taskClosure : postUpdateTaskList[0]) {
        taskExecutorService.queue(taskName, BasicAccountInfo.createSystem(), taskClosure);
      }
    }

    // Requested on every normal save, not only on group changes, with the AFTER_JOB_GROUP_CHANGE
    // reason.
    ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.async(IctService.REASON.AFTER_JOB_GROUP_CHANGE));

    // Written only while the stored flag is false. Once it becomes true, later saves leave it
    // alone. Example: stored false and DTO true stores true; stored false and a DTO value of null
    // stores false.
    if (!settingsService.getBooleanValue("user.manage.backup.encryption.ignore.warning", false)) {
      boolean shouldIgnore = dto.getOptions().getShouldIgnoreEncryptionWarning() != null
          && dto.getOptions().getShouldIgnoreEncryptionWarning();

      settingsService.setValue("user.manage.backup.encryption.ignore.warning", shouldIgnore ? Boolean.TRUE.toString()
          : Boolean.FALSE.toString());
    }
    // Second log entry, holding the saved state.
    logJobSave(job, false);

    return new SaveJobResponseDto(SaveJobResponseDto.SAVE_JOB_RESULT.OK).setJobId(job.getId());
  }

  /**
   * Raises the edited alarm when updateJob or createOrUpdateJobObject flagged edit changes, and
   * clears it otherwise. Then emits one created or one modified info event. A new job in a group
   * also gets a moved-to-group event.
   */
  private void fireEvents(boolean isNew, Job job, SaveJobRequest.SAVE_ORIGIN origin) {
    // JobEditedAlarm notification
    if (job.getEdited()) {
      alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobEditedAlarm(job, origin));
    } else {
      alerter.dismissAlarmsWithName(job, JobEditedAlarm.class);
    }
    // The descriptor is computed from the job's stored type, target storage type and hypervisor
    // type, so it reflects the values just saved.
    JobTypeDescriptor descriptor = eventRenderingService.describe(
        JobUtils.toEventActivity(job.getType(), job.getTargetStorageType()), job.getHvType(), null);

    if (isNew) {
      alerter.eventInfo(EventConstants.SOURCE.JOB, new JobCreatedEvent(job, descriptor, origin));
    } else {
      alerter.eventInfo(EventConstants.SOURCE.JOB, new JobModifiedEvent(job, descriptor, origin));
    }

    // a new job that belongs to a group gets a moved-to-group event
    if (isNew) {
      // getGroup returns null for a job without a group, and then no moved event is sent.
      Group group = getGroup(job);
      if (group != null) {
        alerter.eventInfo(EventConstants.SOURCE.JOB, new JobMovedToGroupEvent(job, group));
      }
    }
  }

  /**
   * Public helper that returns the job's group passed through gr.reattach, or null when the job
   * has no group.
   */
  public Group getGroup(Job job) {
    if (job.getGroup() != null) {
      return gr.reattach(job.getGroup());
    }
    return null;
  }

  /**
   * Edit path for a running job. Instead of applying the DTO, it stores the DTO as JSON in the
   * job's save slot and raises JobSaveSlotAlarm; the only value applied at once is the job
   * priority. It returns early when the job is no longer RUNNING, or when the DTO was built for a
   * different execution than the current one.
   */
  private SaveJobResponseDto saveRunningJob(JobDto dto) throws Exception {
    Job job = gr.get(Job.class, dto.getId());
    if (job.getStatus() != Job.STATUS.RUNNING) {
      return new SaveJobResponseDto(SaveJobResponseDto.SAVE_JOB_RESULT.JOB_NOT_RUNNING);
    }

    Long jobExecutionId = jobService.getCurrentJobExecutionId(job);
    // A null current execution id skips the comparison, so the edit is accepted. Otherwise the
    // DTO's execution id must match: a DTO built for execution 41 while 42 runs gives
    // JOB_NOT_SAME_EXECUTION.
    if (jobExecutionId != null && !dto.getCurrentJobExecutionId().equals(jobExecutionId)) {
      return new SaveJobResponseDto(SaveJobResponseDto.SAVE_JOB_RESULT.JOB_NOT_SAME_EXECUTION);
    }

    return gr.writeAndReturn(new ExecuteAndReturnClosure() {
      @Override
      public <T> T execute() {
        Gson gson = SerializationUtils.getSharedGsonInstance();
        // The whole DTO is serialized with the shared Gson instance; everything except the
        // priority is kept only in this JSON.
        job.setSaveSlot(gson.toJson(dto, JobDto.class));
        JobOptions localJobOptions = job.getJobOptions();
        Integer currentJobPriority = localJobOptions != null ? localJobOptions.getJobPriority() : null;
        Integer newJobPriority = dto.getOptions().getJobPriority();
        // A change counts only when a priority was stored before. Stored 5 and new 3 is a change;
        // stored null and new 3 is not. Stored 5 with a DTO value of null also counts and writes
        // null.
        boolean isJobPriorityChanged = currentJobPriority != null && !currentJobPriority.equals(newJobPriority);
        // Raised on every accepted running edit, whether or not the priority changed; saveJob
        // dismisses it after the next normal save.
        alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobSaveSlotAlarm(job));

        if (isJobPriorityChanged) {
          alerter.l7info("services.job.running.edit.priority", job.getId(), job.getName(), currentJobPriority,
              newJobPriority);
          localJobOptions.setJobPriority(newJobPriority);
          // The old priority alarm is dismissed before the new one is raised further down, so the
          // open alarm reflects the latest change.
          alerter.dismissAlarmsWithName(job, JobPriorityEditedAlarm.class);

          // order of execution priority queue has to be updated
          transporterLoadManagerService.updateJobPriorityToTransporterLoadRequest(job.getId(), newJobPriority);
          alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobPriorityEditedAlarm(job));
        }
        gr.saveInNew(job);

        // The unchecked cast to T lets the closure's generic execute hand the response back
        // through gr.writeAndReturn.
        return (T) new SaveJobResponseDto(SaveJobResponseDto.SAVE_JOB_RESULT.OK).setJobId(job.getId());
      }
    });
  }

  // NOTE that this method doesn't update the Job's child objects; updateJobChildren does that.
  private void updateJob(boolean isNew, Job job, JobDto dto, boolean isEnabled, boolean isCloneJob) throws JobServiceException {
    // Copies the job-level fields of the DTO onto the job: defaults for a new job, schedules,
    // retention switches, options, priority alarms and identity fields. Any failure is rethrown as
    // JobServiceException.
    try {
      DateTime currentDatetime = DatetimeUtils.getCurrentDatetime();
      // isEdit means an existing job saved outside a clone. A clone of an existing job is neither
      // new nor an edit, but the retention-mode default below treats it like one.
      boolean isEdit = !isCloneJob && !isNew;
      if (isNew) {
        Group group = ValidationUtils.isValidId(dto.getGroupId()) ? gr.get(Group.class, dto.getGroupId()) : null;
        // Only a new job takes the enabled flag from the request, the group from the DTO (when its
        // id is valid) and status OK; existing jobs keep the stored values.
        job.setEnabled(isEnabled)
            .setEnabledSince(currentDatetime)
            .setEdited(false)
            .setLicensed(true)
            .setStatus(Job.STATUS.OK)
            .setGroup(group);
      }
      // Cleared on every save, and set again below only when the options or, later, a job object
      // report edit changes.
      job.setEdited(false);


      List<JobScheduleProperties> jobSchedules = job.getJobSchedules() != null ? job.getJobSchedules() : new ArrayList<>();
      // populateSchedules fills the job's existing list when it has one; a DTO without schedules
      // is passed as an empty array.
      populateSchedules(jobSchedules, dto.getSchedules() != null ? dto.getSchedules() : new ScheduleDto[0], isCloneJob);

      // A job does not leave this method without a schedule: if none came from the DTO, a default
      // one is added, which also keeps jobSchedules.get(0) below in range.
      if (jobSchedules.isEmpty()) {
        JobScheduleProperties defaultSchedule = new JobScheduleProperties();
        applyDefaultSchedule(defaultSchedule);
        jobSchedules.add(defaultSchedule);
      }

      if (isNew) {
        JobStatistics statistics = JobStatistics.newEmpty().setUpdated(currentDatetime);
        job.setStatistics(statistics);
      }

      if (!isNew) {
        // The retention policy takes part in the change check only for a BACKUP_COPY job that does
        // not use schedule retention; in every other case null is passed.
        RetentionPolicyDto retentionPolicy = !dto.isScheduleRetention()
                && ApiConstants.JOB_TYPE.BACKUP_COPY == dto.getType() ? dto.getOptions().getRetentionPolicy() : null;

        boolean hasChangedSavepointRetentionSettingSinceLastRun = hasChangedSavepointRetentionSettingSinceLastRun(
            job, dto.getSchedules(), retentionPolicy);

        job.setHasChangedSavepointRetentionSettingSinceLastRun(hasChangedSavepointRetentionSettingSinceLastRun);
      }

      // this is a special case where we do want to check whether schedules contain "custom schedule" information (in this case, schedule retention)
      if ((isCloneJob || isEdit)
              && dto.isScheduleRetention() && dto.getType() == ApiConstants.JOB_TYPE.BACKUP_COPY
              && (dto.getOptions().getRetentionPolicy() == null
              || dto.getOptions().getRetentionPolicy().getRetentionMode() == null)) {

        // Applies to a clone or an existing BACKUP_COPY job that uses schedule retention but has
        // no retention mode. RULESET is chosen when the first schedule carries custom retention
        // info; otherwise a DISK target gets EXACT and any other target FOREVER.
        ApiConstants.SAVEPOINT_RETENTION_MODE retentionMode = ApiConstants.SAVEPOINT_RETENTION_MODE.RULESET;
        if (!jobSchedules.get(0).hasCustomRetentionSettingInfo()) {
          retentionMode = (dto.getTargetStorageType() == ApiConstants.JOB_TARGET_STORAGE_TYPE.DISK
              ? ApiConstants.SAVEPOINT_RETENTION_MODE.EXACT
              : ApiConstants.SAVEPOINT_RETENTION_MODE.FOREVER);
        }

        // Writing the mode back into the DTO matters, because create reads
        // joDto.getRetentionPolicy().getRetentionMode() on the schedule-retention path.
        dto.getOptions().setRetentionPolicy(new RetentionPolicyDto().setRetentionMode(retentionMode));
      }

      // Read before create runs: for an existing job, create writes the new priority into this
      // same JobOptions object, so reading afterwards would see no change.
      Integer currentJobPriority = job.getJobOptions() != null ? job.getJobOptions().getJobPriority() : null;
      Integer newJobPriority = dto.getOptions().getJobPriority();
      boolean isJobPriorityChanged = currentJobPriority != null && !currentJobPriority.equals(newJobPriority);

      // For an existing job, create changes and returns the job's current JobOptions; for a new
      // job it builds a fresh one.
      JobOptions jobOptions = create(job.getJobOptions(), dto.getOptions(), isNew, dto.isScheduleRetention());

      if (isJobPriorityChanged) {
        alerter.dismissAlarmsWithName(job, JobPriorityEditedAlarm.class);
        alerter.l7info("services.job.edit.priority", job.getId(), job.getName(), currentJobPriority, dto.getOptions()
            .getJobPriority());
        alerter.alarmWarning(EventConstants.SOURCE.JOB, new JobPriorityEditedAlarm(job));
      }

      // setJobSchedules stores the list populated above, which for an existing job is the list it
      // already held.
      job.setName(dto.getName())
          .setJobSchedules(jobSchedules)
          .setJobOptions(jobOptions)
          .setUpdated(currentDatetime);

      if (isNew) {
        // Identity fields are set only once: a random UUID, hypervisor type, job type, added time
        // and disable reason NONE. Later saves leave them unchanged even if the DTO sends another
        // type.
        job.setUuid(UUID.randomUUID().toString())
            .setHvType(DtoHelperService.convertTo(CommonConstants.HvType.class, dto.getHvType()))
            .setType(DtoHelperService.convertTo(Job.TYPE.class, dto.getType()))
            .setAdded(currentDatetime)
            .setDisableReason(Job.DISABLE_REASON.NONE);
      }

      // migrate retention in job
      if (!isNew && !job.getScheduleRetention() && (dto.isScheduleRetention())) {
        // Runs only when an existing job moves from legacy to schedule retention. It must come
        // before setScheduleRetention below, which overwrites the stored flag this test reads.
        // Savepoint expiration data is updated first, then the retention policy of the options
        // just built is reset.
        List<Long> spList = updateSavepointExpirationDateOnMigrateJobRetention.run(job);
        jobService.updateSavepointExpirationDateMetadataOnMigrateRetention(job, spList);
        jobService.resetRetentionPolicyAfterSwitchToScheduleRetention(job.getJobOptions());
      }

      job.setTargetStorageType(DtoHelperService.convertTo(Job.TARGET_STORAGE_TYPE.class, dto.getTargetStorageType()));
      job.setScheduleRetention(dto.isScheduleRetention());
      job.setPrioritySchedule(dto.isPrioritySchedule());

      // Existing jobs are marked edited when the rebuilt options report edit changes;
      // createOrUpdateJobObject can set the same flag for object changes.
      if (!isNew && jobOptions.hasEditChanges()) {
        job.setEdited(true);
      }

      job.setOriginalLocations(dto.getOriginalLocations());
    } catch (Throwable t) {
      throw new JobServiceException(t);
    }
  }

  /**
   * Fills a JobOptions from the options DTO, reusing the given instance when it is not null. Each
   * enum is converted from the DTO and falls back to a fixed default when the conversion gives
   * null; for example, a missing transporter type becomes AUTO and a missing pre-script timeout
   * type becomes MINUTE. Site recovery actions use the same method with the legacy retention path.
   */
  private JobOptions create(JobOptions options, JobOptionsDto joDto, boolean isNew, boolean isUseNewSchRetention) {
    // A null DTO is replaced by an empty one so every getter below can be called; its null fields
    // then take the defaults.
    options = ObjectUtils.firstNonNull(options, new JobOptions());
    joDto = ObjectUtils.firstNonNull(joDto, new JobOptionsDto());
    options.setNamingType(DtoHelperService.convertTo(JobOptions.NAMING_TYPE.class, joDto.getNamingType()));

    JobOptions.APP_AWARE_MODE appAwareValue = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.APP_AWARE_MODE.class,
            joDto.getApplicationAwareMode()),
        JobOptions.APP_AWARE_MODE.NONE);

    JobOptions.USE_INSTALLED_VM_AGENTS useInstalledVmAgents = ObjectUtils.firstNonNull(
      DtoHelperService.convertTo(JobOptions.USE_INSTALLED_VM_AGENTS.class,
        joDto.getUseInstalledVmAgents()), JobOptions.USE_INSTALLED_VM_AGENTS.DISABLED);

    JobOptions.APP_AWARE_AGENT_MODE appAwareAgentModeValue = ObjectUtils.firstNonNull(
      DtoHelperService.convertTo(JobOptions.APP_AWARE_AGENT_MODE.class,
        joDto.getApplicationAwareAgentMode()), JobOptions.APP_AWARE_AGENT_MODE.DISABLED);

    JobOptions.TRANSPORTER_TYPE transporterTypeValue = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.TRANSPORTER_TYPE.class,
            joDto.getTransporterType()),
        JobOptions.TRANSPORTER_TYPE.AUTO);

    JobOptions.TRANSPORTER_MODE transporterModeValue = ObjectUtils.firstNonNull(
      DtoHelperService.convertTo(JobOptions.TRANSPORTER_MODE.class,
        joDto.getTransporterMode()), JobOptions.TRANSPORTER_MODE.AUTO);

    CommonConstants.REPLACEMENT_TRANSPORTER_MODE replacementTransporterModeValue = ObjectUtils.firstNonNull(
      DtoHelperService.convertTo(CommonConstants.REPLACEMENT_TRANSPORTER_MODE.class,
        joDto.getReplacementTransporterMode()), CommonConstants.REPLACEMENT_TRANSPORTER_MODE.AUTO);

    JobOptions.DIFFERENTIAL_TRACKING_MODE diffTrackingMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.DIFFERENTIAL_TRACKING_MODE.class,
            joDto.getDifferentialTrackingMode()),
        JobOptions.DIFFERENTIAL_TRACKING_MODE.NONE);

    JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE diffTrackingFallbackMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.class,
            joDto.getDifferentialTrackingFallbackMode()),
        JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_MODE.NONE);

    JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR diffTrackingFallbackBehavior = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.class,
            joDto.getDifferentialTrackingFallbackBehavior()),
        JobOptions.DIFFERENTIAL_TRACKING_FALLBACK_BEHAVIOR.NONE);

    JobOptions.ENCRYPTION_MODE encryptionMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.ENCRYPTION_MODE.class, joDto.getEncryptionMode()),
        JobOptions.ENCRYPTION_MODE.NONE);

    JobOptions.THIN_DISK_MODE thinDiskMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.THIN_DISK_MODE.class, joDto.getThinDiskMode()),
        JobOptions.THIN_DISK_MODE.AUTO);

    JobOptions.EBS_VOLUME_MODE ebsVolumeMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.EBS_VOLUME_MODE.class, joDto.getEbsVolumeMode()),
        JobOptions.EBS_VOLUME_MODE.AUTO);

    JobOptions.TEMPORARY_VOLUME_TYPE temporaryVolumeType = ObjectUtils.firstNonNull(
       DtoHelperService.convertTo(JobOptions.TEMPORARY_VOLUME_TYPE.class, joDto.getTemporaryVolumeType()),
       JobOptions.TEMPORARY_VOLUME_TYPE.MAGNETIC
    );

    JobOptions.NETWORK_ACCELERATION_MODE networkAccelerationMode = ObjectUtils.firstNonNull(
      DtoHelperService.convertTo(JobOptions.NETWORK_ACCELERATION_MODE.class, joDto.getNetworkAccelerationMode()),
      JobOptions.NETWORK_ACCELERATION_MODE.NONE
    );

    JobOptions.SCRIPT_EXECUTION_MODE preScriptExecutionMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.SCRIPT_EXECUTION_MODE.class,
            joDto.getPreScriptExecutionMode()),
        JobOptions.SCRIPT_EXECUTION_MODE.NEVER);

    JobOptions.SCRIPT_EXECUTION_MODE postScriptExecutionMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.SCRIPT_EXECUTION_MODE.class,
            joDto.getPostScriptExecutionMode()),
        JobOptions.SCRIPT_EXECUTION_MODE.NEVER);

    JobOptions.SCRIPT_BEHAVIOR preScriptBehavior = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.SCRIPT_BEHAVIOR.class,
            joDto.getPreScriptBehavior()),
        JobOptions.SCRIPT_BEHAVIOR.NONE);

    JobOptions.SCRIPT_BEHAVIOR postScriptBehavior = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.SCRIPT_BEHAVIOR.class,
            joDto.getPostScriptBehavior()),
        JobOptions.SCRIPT_BEHAVIOR.NONE);

    JobOptions.SCRIPT_ERROR_MODE preScriptErrorMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.SCRIPT_ERROR_MODE.class,
            joDto.getPreScriptErrorMode()),
        JobOptions.SCRIPT_ERROR_MODE.NONE);

    JobOptions.SCRIPT_ERROR_MODE postScriptErrorMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.SCRIPT_ERROR_MODE.class,
            joDto.getPostScriptErrorMode()),
        JobOptions.SCRIPT_ERROR_MODE.NONE);

    JobOptions.SCRIPT_TIMEOUT_TYPE preScriptTimeoutType = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.SCRIPT_TIMEOUT_TYPE.class,
            joDto.getPreScriptTimeoutType()),
        JobOptions.SCRIPT_TIMEOUT_TYPE.MINUTE);

    JobOptions.SCRIPT_TIMEOUT_TYPE postScriptTimeoutType = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.SCRIPT_TIMEOUT_TYPE.class,
            joDto.getPostScriptTimeoutType()),
        JobOptions.SCRIPT_TIMEOUT_TYPE.MINUTE);

    JobOptions.VM_VERIFICATION_TYPE vmVerificationType = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.VM_VERIFICATION_TYPE.class,
            joDto.getVmVerificationType()),
        JobOptions.VM_VERIFICATION_TYPE.NONE);

    JobOptions.SKIP_UNUSED_BLOCKS skipUnusedBlocks = ObjectUtils.firstNonNull(
      DtoHelperService.convertTo(JobOptions.SKIP_UNUSED_BLOCKS.class,
        joDto.getSkipUnusedBlocks()),
        JobOptions.SKIP_UNUSED_BLOCKS.DISABLED);

    JobOptions.SKIP_SWAP_FILES_PARTITIONS skipSwapFilesPartitions = ObjectUtils.firstNonNull(
      DtoHelperService.convertTo(JobOptions.SKIP_SWAP_FILES_PARTITIONS.class,
        joDto.getSkipSwapFilesPartitions()),
        JobOptions.SKIP_SWAP_FILES_PARTITIONS.DISABLED);

    JobOptions.RUN_SETTINGS_TYPE fullBackupRunSettingsType = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.RUN_SETTINGS_TYPE.class,
            joDto.getFullBackupRunSettingsType()),
        JobOptions.RUN_SETTINGS_TYPE.EVERY);

    JobOptions.FULL_BACKUP_MODE fullBackupMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.FULL_BACKUP_MODE.class,
            joDto.getFullBackupMode()),
        JobOptions.FULL_BACKUP_MODE.SYNTHETIC);

    // Unlike most enums here, the recovery time objective type and the naming type have no
    // fallback and may be stored as null.
    JobOptions.RECOVERY_TIME_OBJECTIVE_TYPE recoveryTimeObjectiveType = DtoHelperService
        .convertTo(JobOptions.RECOVERY_TIME_OBJECTIVE_TYPE.class,
            joDto.getRecoveryTimeObjectiveType());

    JobOptions.TARGET_LOCATION_TYPE targetLocationType = null;
    if (joDto.getTargetLocationType() != null) {
      targetLocationType = DtoHelperService
          .convertTo(JobOptions.TARGET_LOCATION_TYPE.class,
              joDto.getTargetLocationType());
    }

    JobOptions.TAPE_APPENDING tapeAppending = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.TAPE_APPENDING.class,
            joDto.getTapeAppending()),
        JobOptions.TAPE_APPENDING.APPEND_PRE_TAPE);

    JobOptions.ARCHIVED_LOG_BACKUP_MODE archivedLogBackupMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.ARCHIVED_LOG_BACKUP_MODE.class,
            joDto.getArchivedLogBackupMode()),
        JobOptions.ARCHIVED_LOG_BACKUP_MODE.NEVER);

    JobOptions.ARCHIVED_LOG_TRUNCATION_MODE archivedLogTruncationMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.ARCHIVED_LOG_TRUNCATION_MODE.class,
            joDto.getArchivedLogTruncationMode()),
        JobOptions.ARCHIVED_LOG_TRUNCATION_MODE.NEVER);

    JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE backupFromStorageSnapshotMode = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.class,
            joDto.getBackupFromStorageSnapshotMode()),
        JobOptions.BACKUP_FROM_STORAGE_SNAPSHOT_MODE.NONE);

    JobOptions.BACKUP_ENCRYPTION backupEncryption = ObjectUtils.firstNonNull(
      DtoHelperService.convertTo(JobOptions.BACKUP_ENCRYPTION.class, joDto.getBackupEncryptionMode()),
      JobOptions.BACKUP_ENCRYPTION.NONE
    );

    // The previous backup encryption mode and previous encryption password id come from the DTO
    // only when isNew is true; otherwise they are written back with their stored values, while the
    // current mode and password id follow the DTO.
    options
        .setApplicationAwareMode(appAwareValue)
        .setApplicationAwareAgentMode(appAwareAgentModeValue)
        .setUseInstalledVmAgents(useInstalledVmAgents)
        .setNetworkAccelerationMode(networkAccelerationMode)
        .setEncryptionMode(encryptionMode)
        .setThinDiskMode(thinDiskMode)
        .setEbsVolumeMode(ebsVolumeMode)
        .setTemporaryVolumeType(temporaryVolumeType)
        .setDifferentialTrackingMode(diffTrackingMode)
        .setDifferentialTrackingFallbackMode(diffTrackingFallbackMode)
        .setDiffTrackingFallbackBehavior(diffTrackingFallbackBehavior)
        .setTransporterType(transporterTypeValue)
        .setTransporterMode(transporterModeValue)
        .setReplacementTransporterMode(replacementTransporterModeValue)
        .setPreScriptExecutionMode(preScriptExecutionMode)
        .setPostScriptExecutionMode(postScriptExecutionMode)
        .setPreScriptExecutionPath(joDto.getPreScriptExecutionPath())
        .setPreScriptTimeoutType(preScriptTimeoutType)
        .setPreScriptTimeoutInSecs(joDto.getPreScriptTimeoutInSecs())
        .setPostScriptExecutionPath(joDto.getPostScriptExecutionPath())
        .setPreScriptBehavior(preScriptBehavior)
        .setPostScriptBehavior(postScriptBehavior)
        .setPreScriptErrorMode(preScriptErrorMode)
        .setPostScriptErrorMode(postScriptErrorMode)
        .setPostScriptTimeoutType(postScriptTimeoutType)
        .setPostScriptTimeoutInSecs(joDto.getPostScriptTimeoutInSecs())
        .setVmVerificationType(vmVerificationType)
        .setVmVerificationTargetVid(joDto.getVmVerificationTargetVid())
        .setVmVerificationStorageVid(joDto.getVmVerificationStorageVid())
        .setVmVerificationStoragePath(joDto.getVmVerificationStoragePath())
        .setVmVerificationDelay(joDto.getVmVerificationDelay())
        .setVmVerificationRto(joDto.getVmVerificationRto())
        .setVmVerificationLimit(joDto.getVmVerificationLimit())
        .setVmVerificationDiscard(joDto.getVmVerificationDiscard())
        .setSkipUnusedBlocks(skipUnusedBlocks)
        .setSkipSwapFilesPartitions(skipSwapFilesPartitions)
        .setFullBackupRunSettingsType(fullBackupRunSettingsType)
        .setFullBackupDayOfWeek(joDto.getFullBackupDayOfWeek())
        .setFullBackupDayOfMonth(joDto.getFullBackupDayOfMonth())
        .setFullBackupEveryJobRuns(joDto.getFullBackupEveryJobRuns())
        .setFullBackupMode(fullBackupMode)
        .setRunFullOnPreFullFailed(joDto.getRunFullOnPreFullFailed())
        .setRecoveryTimeObjectiveType(recoveryTimeObjectiveType)
        .setRecoveryTimeObjective(joDto.getRecoveryTimeObjective())
        .setTransporterPool(transporterPoolService.load(joDto.getTransporterPoolId()))
        .setEnabledLimitedTransporterLoad(joDto.getEnabledLimitedTransporterLoad())
        .setLimitedTransporterLoad(joDto.getLimitedTransporterLoad())
        .setFoldersPerConcurrentTask(joDto.getFoldersPerConcurrentTask())
        .setEnabledMultipleChannelsProcessing(joDto.getEnabledMultipleChannelsProcessing())
        .setChannelsPerDisk(joDto.getChannelsPerDisk())
        .setTargetLocationType(targetLocationType)
        .setTapeAppending(tapeAppending)
        .setArchivedLogBackupMode(archivedLogBackupMode)
        .setArchivedLogTruncationMode(archivedLogTruncationMode)
        .setBackupFromStorageSnapshotMode(backupFromStorageSnapshotMode)
        .setEnabledTargetStorageMinimumFreeSpaceCheck(joDto.getEnabledTargetStorageMinimumFreeSpaceCheck())
        .setTargetStorageMinimumFreeSpace(joDto.getTargetStorageMinimumFreeSpace())
        .setTargetStorageMinimumFreeSpaceType(DtoHelperService
            .convertTo(JobOptions.FREE_SPACE_TYPE.class, joDto.getTargetStorageMinimumFreeSpaceType()))
        .setProfilingEnabled(joDto.getProfilingEnabled())
        .setJobPriority(joDto.getJobPriority())
        .setPreviousBackupEncryptionMode(isNew ? DtoHelperService.convertTo(JobOptions.BACKUP_ENCRYPTION.class, joDto.getPreviousBackupEncryptionMode()) : options.getPreviousBackupEncryptionMode())
        .setBackupEncryptionMode(backupEncryption)
        .setKmsKey(joDto.getKmsKey())
        .setPreviousEncryptionPasswordId(isNew ? joDto.getPreviousEncryptionPasswordId() : options.getPreviousEncryptionPasswordId())
        .setEncryptionPasswordId(joDto.getEncryptionPasswordId());

    // Legacy retention goes through applyRetentionPolicy. Schedule retention copies the mode,
    // maximum count and copy-latest flag from the DTO's retention policy, which is dereferenced
    // directly on this path.
    if (!isUseNewSchRetention) {
      applyRetentionPolicy(isNew, options, joDto.getRetentionPolicy());
    } else {

      JobOptions.SAVEPOINT_RETENTION_MODE savepointRetentionMode = DtoHelperService.convertTo(
          JobOptions.SAVEPOINT_RETENTION_MODE.class, joDto.getRetentionPolicy().getRetentionMode());

      options.setSavepointRetentionMode(savepointRetentionMode);
      options.setMaxSavepointCount(joDto.getRetentionPolicy().getMaxCount());
      options.setCopyOneLatestOnly(joDto.getRetentionPolicy().getCopyOneLatestOnly());
    }


    // The current differential tracking mode is copied from the configured one only for new
    // options or when unset, so an existing job keeps its current mode even when the configured
    // mode changes.
    if (isNew || options.getDifferentialTrackingModeCurrent() == null) {
      options.setDifferentialTrackingModeCurrent(options.getDifferentialTrackingMode());
    }

    JobOptions.LOG_TRUNCATION_MODE exchangeLogTruncationModeValue = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.LOG_TRUNCATION_MODE.class,
            joDto.getExchangeLogTruncationMode()),
        JobOptions.LOG_TRUNCATION_MODE.NONE);

    JobOptions.LOG_TRUNCATION_MODE sqlLogTruncationModeValue = ObjectUtils.firstNonNull(
        DtoHelperService.convertTo(JobOptions.LOG_TRUNCATION_MODE.class,
            joDto.getSqlLogTruncationMode()),
        JobOptions.LOG_TRUNCATION_MODE.NONE);

    options.setExchangeLogTruncationMode(exchangeLogTruncationModeValue)
        .setSqlLogTruncationMode(sqlLogTruncationModeValue);

    // Boolean wrappers from the DTO are read as false when they are null.
    options.setFileIndexing(joDto.getFileIndexing() != null && joDto.getFileIndexing());
    options.setRecoveryType(DtoHelperService.convertTo(JobOptions.RECOVERY_TYPE.class, joDto.getRecoveryType()))
        .setPowerVmsOn(joDto.getPowerVmsOn())
        .setGenerateMac(joDto.getGenerateMac())
        .setSendReports(joDto.getSendReports())
        .setRecipientList(joDto.getRecipientList());

    options.setPowerSourceVmsOff(joDto.getPowerSourceVmsOff());
    options.setRemoveJournalDisks(joDto.getRemoveJournalDisks());

    // Receives the transporter type after its AUTO default, so a DTO without a type clears the
    // mappings and hosts.
    applyTransporterMapping(options, joDto, transporterTypeValue);

    String[] excludedVid = joDto.getExcludedVid();
    // Each VID array is copied into a list and filtered against the inventory, so VIDs that no
    // longer resolve are dropped without error; a null array yields an empty list.
    List<String> excludedVidList = (excludedVid == null) ? new ArrayList<>() : CollectionUtils.arlm(excludedVid);
    removeNonExistentVid(excludedVidList);
    options.setExcludedVid(excludedVidList);

    options.setReIpMode(
        joDto.getReIpMode() == null ? JobOptions.RE_IP_MODE.NEVER : DtoHelperService.convertTo(JobOptions.RE_IP_MODE.class, joDto
            .getReIpMode()));

    String[] reIpRuleVid = joDto.getReIpRuleVidList();
    List<String> reIpRuleVidList = (reIpRuleVid == null) ? new ArrayList<>() : CollectionUtils.arlm(reIpRuleVid);
    removeNonExistentVid(reIpRuleVidList);
    options.setReIpRuleVidList(reIpRuleVidList);

    options.setNetworkMappingMode(
        joDto.getNetworkMappingMode() == null ? JobOptions.NETWORK_MAPPING_MODE.NEVER : DtoHelperService.convertTo(JobOptions.NETWORK_MAPPING_MODE.class, joDto
            .getNetworkMappingMode()));

    String[] networkMappingVid = joDto.getNetworkMappingVidList();
    List<String> networkMappingVidList = (networkMappingVid == null) ? new ArrayList<>() : CollectionUtils.arlm(networkMappingVid);
    removeNonExistentVid(networkMappingVidList);
    options.setNetworkMappingVidList(networkMappingVidList);

    options.setScanServerId(joDto.getScanServerId())
        .setScanType(DtoHelperService.convertTo(JobOptions.SCAN_TYPE.class, joDto.getScanType()))
        .setScanMalwareDetection(DtoHelperService.convertTo(JobOptions.SCAN_MALWARE_DETECTION.class, joDto
            .getScanMalwareDetection()))
        .setScanTimeout(joDto.getScanTimeout());

    // An invalid VID stores no proxy host; a valid one is resolved and cast to TransporterHost.
    TransporterHost proxyTransporter = ValidationUtils.isValidVid(joDto.getProxyTransporterVid()) ? (TransporterHost) InventoryUtils.get(gr,
        joDto.getProxyTransporterVid()) : null;
    options.setProxyTransporterHost(proxyTransporter);

    // readValue turns a null DTO flag into FALSE; a DTO that never set mapNewSourceItem stores
    // false.
    options.setMapNewSourceItem(readValue(joDto::getMapNewSourceItem, Boolean.FALSE));
    options.setBackupGroupMailboxesFiles(readValue(joDto::getBackupGroupMailboxesFiles, Boolean.FALSE));
    options.setBackupEmailMessages(readValue(joDto::getBackupEmailMessages, Boolean.FALSE));
    options.setBackupCalendarEvents(readValue(joDto::getBackupCalendarEvents, Boolean.FALSE));
    options.setBackupContacts(readValue(joDto::getBackupContacts, Boolean.FALSE));
    options.setBackupOneNotes(readValue(joDto::getBackupOneNotes, Boolean.FALSE));
    options.setBackupPublicFolders(readValue(joDto::getBackupPublicFolders, Boolean.FALSE));
    options.setBackupInPlaceArchive(readValue(joDto::getBackupInPlaceArchive, Boolean.FALSE));
    options.setBackupInPlaceHold(readValue(joDto::getBackupInPlaceHold, Boolean.FALSE));
    options.setBackupLitigationHold(readValue(joDto::getBackupLitigationHold, Boolean.FALSE));

    JobOptions.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM limitDataStorageOnSourceHostPerVmType = null;
    if (joDto.getLimitDataStorageOnSourceHostPerVmType() != null) {
      limitDataStorageOnSourceHostPerVmType = DtoHelperService.convertTo(
          JobOptions.LIMIT_DATA_STORAGE_ON_SOURCE_HOST_PER_VM.class,
          joDto.getLimitDataStorageOnSourceHostPerVmType());
    }

    options.setLimitDataStorageOnSourceHostPerVmValue(joDto.getLimitDataStorageOnSourceHostPerVmValue())
      .setLimitDataStorageOnSourceHostPerVmType(limitDataStorageOnSourceHostPerVmType)
      .setEnableLimitDataStorageOnSourceHostPerVm(joDto.getEnableLimitDataStorageOnSourceHostPerVm())
    ;

    // A new retention entity is built on every call, even when the options already had one, and is
    // passed to gr.save before being attached to the options.
    RealtimeReplicationJobRetention realtimeReplicationJobRetention = new RealtimeReplicationJobRetention();

    RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectiveType = DtoHelperService
        .convertTo(RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.class,
            joDto.getRecoveryPointObjectiveType());
    RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE recoveryPointObjectTypeLimitType = DtoHelperService
        .convertTo(RealtimeReplicationJobRetention.RECOVERY_POINT_OBJECTIVE_TYPE.class,
            joDto.getRecoveryPointObjectiveLimitType());
    RealtimeReplicationJobRetention.JOURNAL_HISTORY_TYPE journalHistoryLimitType = DtoHelperService
        .convertTo(RealtimeReplicationJobRetention.JOURNAL_HISTORY_TYPE.class, joDto.getJournalHistoryLimitType());
    RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE journalSizeLimitType = DtoHelperService
        .convertTo(RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE.class, joDto.getJournalSizeLimitType());
    RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE journalSizeAlertType = DtoHelperService
        .convertTo(RealtimeReplicationJobRetention.JOURNAL_SIZE_TYPE.class, joDto.getJournalSizeAlertType());
    RealtimeReplicationJobRetention.JOURNAL_LIMIT_TYPE journalLimitType = DtoHelperService
        .convertTo(RealtimeReplicationJobRetention.JOURNAL_LIMIT_TYPE.class, joDto.getJournalLimitType());
    RealtimeReplicationJobRetention.JOURNAL_MODE journalMode = DtoHelperService
        .convertTo(RealtimeReplicationJobRetention.JOURNAL_MODE.class, joDto.getJournalMode());

    realtimeReplicationJobRetention
        .setRecoveryPointObjective(joDto.getRecoveryPointObjective())
        .setRecoveryPointObjectiveType(
            recoveryPointObjectiveType)
        .setFailJobIfRpoExceeds(joDto.getFailJobIfRpoExceeds())
        .setRecoveryPointObjectiveLimit(
            joDto.getRecoveryPointObjectiveLimit())
        .setRecoveryPointObjectiveLimitType(
            recoveryPointObjectTypeLimitType)
        .setJournalLimitType(
            journalLimitType)
        .setJournalHistoryLimit(
            joDto.getJournalHistoryLimit())
        .setJournalHistoryLimitType(
            journalHistoryLimitType)
        .setAlertWhenJournalSizeReachedLimit(
            joDto.getAlertWhenJournalSizeReachedLimit())
        .setJournalSizeAlert(
            joDto.getJournalSizeAlert())
        .setJournalSizeAlertType(
            journalSizeAlertType)
        .setJournalSizeLimit(
            joDto.getJournalSizeLimit())
        .setJournalSizeLimitType(
            journalSizeLimitType)
        .setJournalMode(
            journalMode);
    gr.save(realtimeReplicationJobRetention);
    options.setRealtimeReplicationJobRetention(realtimeReplicationJobRetention);

    return options;
  }

  /**
   * Returns the supplier's value, or def when that value is null; the supplier is called exactly
   * once.
   */
  private <T> T readValue(Supplier<T> supplier, T def) {
    T value = supplier.get();
    if (Objects.isNull(value)) {
      value = def;
    }

    return value;
  }

  /**
   * Reconciles the job's containers, objects, site recovery actions and policy rules with the DTO,
   * and returns tasks for removals that run after the job is written. Existing objects are matched
   * to DTO objects by source VID. Each matched object is updated, deleted or forgotten according
   * to its next-run action. DTO objects left unmatched become new objects. Any failure is rethrown
   * as JobServiceException.
   */
  private List<TaskClosure> updateJobChildren(boolean isNew, Job job, JobDto dto, boolean isCloneJob,
      boolean skipComponentMappingCheck) throws JobServiceException {
    try {
      List<TaskClosure> postUpdateTaskList = new ArrayList<>();

      // create containers and their targets from the dto
      JobContainerDto[] incomingContainers = dto.getContainers();
      Map<String, JobContainer> jobContainerMap = new HashMap<>(2);
      Map<String, JobContainerDto> jobContainerDtoMap = new HashMap<>(2);
      // fromBackup is stored on the job and also passed to every container update, where the
      // integration uses it to fill targets.
      boolean fromBackup = isFromBackup(job, dto);
      job.setFromBackup(fromBackup);

      boolean toOriginalLocation = false;
      // Set only for a REPLICA_FAILBACK job whose DTO targets the original location; it is handed
      // to the container target population.
      if (job.getType().equals(Job.TYPE.REPLICA_FAILBACK) && dto.getOptions()
          .getTargetLocationType() == ApiConstants.TARGET_LOCATION_TYPE.ORIGINAL_LOCATION) {
        toOriginalLocation = true;
      }

      // Existing containers are keyed by source VID first, so a DTO container with the same source
      // VID updates that container instead of creating a new one.
      if (job.getContainers() != null && job.getContainers().size() > 0) {
        for (JobContainer jobContainer : job.getContainers()) {
          jobContainerMap.put(jobContainer.getSourceVid(), jobContainer);
        }
      }

      if (incomingContainers != null) {
        for (JobContainerDto jcDto : incomingContainers) {
          JobContainer jobContainer = createOrUpdateLogicalUnit(
              job.getHvType(),
              job.getType(),
              jobContainerMap.get(jcDto.getSourceVid()),
              jcDto,
              fromBackup,
              toOriginalLocation);
          // The updated container replaces the map entry, and jobContainerDtoMap records which
          // source VIDs the DTO still holds; containers missing from it are dropped further down.
          jobContainerMap.put(jobContainer.getSourceVid(), jobContainer);
          jobContainerDtoMap.put(jobContainer.getSourceVid(), jcDto);
        }
      }

      // map the incoming job object dtos by their sourceVid
      Map<String, JobObjectDto> jobObjectDtoMap = new HashMap<>(10);
      // If two DTO objects share a source VID, the later one wins. Entries are removed as existing
      // objects consume them, and the leftovers become new objects.
      for (JobObjectDto jobObjectDto : dto.getObjects()) {
        jobObjectDtoMap.put(jobObjectDto.getSourceVid(), jobObjectDto);
      }

      // update existing sources - rules: those sources which need to be updated, moved or removed
      if (isNew) {
        // A new job starts with an empty object list sized for the DTO, so the loop below has
        // nothing to visit for it.
        job.setObjects(new ArrayList<>(dto.getObjects().length));
      }

      List<String> removedSourceVidList = new ArrayList<>();

      // lists of objects for removal post-job-update-save
      List<String/*VID*/> plannedForRemovalTargetVidList = new ArrayList<>();
      List<SourceObject> plannedForRemovalCustomStateList = new ArrayList<>();

      Iterator<JobObject> it = job.getObjects().iterator();
      while (it.hasNext()) {
        JobObject jobObject = it.next();
        // Child source objects are fetched before any change, because a removal also covers their
        // custom states, targets and execution steps.
        List<? extends SourceObject> childSourceObjects = jobService.getChildrenFromParentSourceObject(jobObject);

        String sourceVid = jobObject.getSourceVid();

        JobObjectDto jobObjectDto = jobObjectDtoMap.get(sourceVid);
        // An existing object with no DTO entry is only warned about and stays in the job
        // unchanged.
        if (jobObjectDto == null) {
          // the job has a source that the incoming dto doesn't contain
          alerter.l7warn(Options.prefixedBy(job, jobObject), "services.job.no.job.object.dto");
          continue;
        }

        SourceObjectDto.NEXT_RUN_ACTION nextRunAction = jobObjectDto.getNextRunAction();

        // An object is treated as removed when the DTO gives any next-run action, or when the
        // options exclude its source VID. Excluding a source during an edit therefore removes its
        // object with the default action.
        boolean removeJobObject = (nextRunAction != null || ArrayUtils.contains(dto.getOptions()
            .getExcludedVid(), sourceVid));
        if (!removeJobObject) {
          createOrUpdateJobObject(job, jobObject, jobObjectDto,
                  jobContainerMap.get(jobObjectDto.getParentContainerSourceVid()),
                  skipComponentMappingCheck, isCloneJob);
        } else {
          // removal call or Item (container or jobObject) excluded during edit job
          boolean hasTarget = jobObject.hasTarget();
          // May be null when the source no longer exists; log messages then show the source VID
          // instead of a name.
          Identifiable sourceItem = InventoryUtils.get(gr, jobObject.getSourceVid());

          // A new JobObject holding only the source VID and the custom state is queued instead of
          // the live object, which may leave the job below.
          if (jobObject.getCustomState() != null) {
            // placeholder JobObject carrying the custom state to be removed
            plannedForRemovalCustomStateList.add(new JobObject().setSourceVid(jobObject.getSourceVid())
                    .setCustomState(jobObject.getCustomState()));
          }

          // child SourceObjects with a CustomState need it removed as well
          for (SourceObject childSo : childSourceObjects) {
            if (childSo.getCustomState() != null) {
              plannedForRemovalCustomStateList.add(childSo);
            }
          }

          // default behavior is removing the object and keeping its target
          nextRunAction = (nextRunAction == null) ? SourceObjectDto.NEXT_RUN_ACTION.DELETE_KEEP_TARGET : nextRunAction;

          // An exclusion without an explicit action is handled as DELETE_KEEP_TARGET. Delete
          // actions take the object out of the job, forget actions keep it but drop its target
          // link, and any other value throws.
          switch (nextRunAction) {
            case DELETE_KEEP_TARGET:
            case DELETE_REMOVE_TARGET:
              // The parent link is cleared before the iterator removes the object from the job's
              // list.
              jobObject.setParentContainer(null);
              alerter.l7info(Options.prefixedBy(job), "services.job.removing.target", sourceItem != null ? sourceItem
                  .getName() : jobObject.getSourceVid(), nextRunAction, hasTarget);
              // The removed source and all its children are recorded so their execution steps are
              // deleted after the loop.
              removedSourceVidList.add(jobObject.getSourceVid());

              for (SourceObject childSo : childSourceObjects) {
                removedSourceVidList.add(childSo.getSourceVid());
              }

              it.remove();

              // check for target
              if (nextRunAction == SourceObjectDto.NEXT_RUN_ACTION.DELETE_REMOVE_TARGET) {
                // Only DELETE_REMOVE_TARGET plans target removal, and only for the object and
                // children that actually have a target.
                if (hasTarget) {
                  plannedForRemovalTargetVidList.add(jobObject.getTargetVid());
                }

                for (SourceObject childSo : childSourceObjects) {
                  if (childSo.hasTarget()) {
                    plannedForRemovalTargetVidList.add(childSo.getTargetVid());
                  }
                }
              }
              break;

            case FORGET_KEEP_TARGET:
            case FORGET_REMOVE_TARGET:
              if (nextRunAction == SourceObjectDto.NEXT_RUN_ACTION.FORGET_REMOVE_TARGET) {
                if (hasTarget) {
                  plannedForRemovalTargetVidList.add(jobObject.getTargetVid());
                }

                for (SourceObject childSo : childSourceObjects) {
                  if (childSo.hasTarget()) {
                    plannedForRemovalTargetVidList.add(childSo.getTargetVid());
                  }
                }
              }

              // forget the target
              alerter.l7info(Options.prefixedBy(job), "services.job.forgetting.target", sourceItem != null ? sourceItem
                  .getName() : jobObject.getSourceVid(), nextRunAction, hasTarget);
              // Clearing the target VID and custom state makes createOrUpdateJobObject treat the
              // object as having no target, so the current-target fields are rewritten from the
              // DTO.
              jobObject.setTargetVid(null).setCustomState(null);

              // createOrUpdateJobObject() rebuilds the object and its component mappings from the dto
              createOrUpdateJobObject(job, jobObject, jobObjectDto,
                      jobContainerMap.get(jobObjectDto.getParentContainerSourceVid()),
                      skipComponentMappingCheck, isCloneJob);
              break;

            default:
              throw new FeatureNotSupportedException("unsupported nextRunAction: " + nextRunAction);
          }
        }

        // Removing the consumed entry keeps it out of the new-object loop below.
        jobObjectDtoMap.remove(sourceVid);
      }

      // schedule removal of targets planned for removal
      if (!plannedForRemovalTargetVidList.isEmpty()) {
        // Target removal is not done inline. The utility service returns a task, or null when
        // there is nothing to run, and saveJob queues the task after the write.
        TaskClosure closure = jobOperationUtilityService.createRemovalTaskForJobTargets(job, plannedForRemovalTargetVidList,
            BackupObject.REMOVE_ACTION.EDIT_JOB);
        if (closure != null) {
          postUpdateTaskList.add(closure);
        }
      }

      // schedule removal of custom states
      if (!plannedForRemovalCustomStateList.isEmpty()) {
        // Custom states are removed the same way: the returned task, when not null, joins the list
        // queued after the write.
        TaskClosure closure = jobOperationUtilityService.createRemovalTaskForJobCustomStates(job, plannedForRemovalCustomStateList);
        if (closure != null) {
          postUpdateTaskList.add(closure);
        }
      }

      // remove logical units that are not there anymore in the incoming dto
      Iterator<String> iterator = jobContainerMap.keySet().iterator();
      // Drops every container whose source VID is not in the DTO, including stored containers the
      // DTO never mentioned.
      while (iterator.hasNext()) {
        JobContainer jobContainer = jobContainerMap.get(iterator.next());
        if (!jobContainerDtoMap.containsKey(jobContainer.getSourceVid())) {
          iterator.remove();
        }
      }

      // set job containers
      if (isNew) {
        // An existing job keeps its container list instance and has its content replaced; a new
        // job gets a new list.
        job.setContainers(new ArrayList<>(jobContainerMap.values()));
      } else {
        job.getContainers().clear();
        job.getContainers().addAll(jobContainerMap.values());
      }

      // create new sources - remaining in jobObjectMap
      for (String sourceVid : jobObjectDtoMap.keySet()) {
        JobObjectDto jobObjectDto = jobObjectDtoMap.get(sourceVid);
        // A leftover DTO entry matches no object in the job. A delete action on it is ignored,
        // since there is nothing to delete; any other action, such as FORGET_KEEP_TARGET, throws.
        SourceObjectDto.NEXT_RUN_ACTION nextRunAction = jobObjectDto.getNextRunAction();

        if (nextRunAction != null) {
          // Items planned for removal have already been removed above
          if (!REMOVAL_NEXT_ACTIONS.contains(nextRunAction)) {
            throw new FeatureNotSupportedException("unknown next run action type " + nextRunAction);
          }
        } else {
          // Remaining DTO entries without an action become new objects under the container named
          // by their parent container source VID.
          JobObject jobObject = createOrUpdateJobObject(job, null, jobObjectDto, jobContainerMap.get(jobObjectDto
            .getParentContainerSourceVid()), skipComponentMappingCheck, isCloneJob);

          job.getObjects().add(jobObject);
        }
      }

      // clean execution steps
      for (String sourceVid : removedSourceVidList) {
        // Execution steps are removed for each deleted source VID, children included; forgotten
        // objects keep theirs.
        jobExecutionStepService.removeByJobAndSource(job, sourceVid);
      }

      SiteRecoveryActionDto[] actionDtos = dto.getActions();
      // create / update actions from dto
      if (actionDtos != null) {
        // A DTO without an action array leaves the actions untouched; with one, a new job starts
        // from an empty list.
        if (isNew) {
          job.setActions(new ArrayList<>(dto.getActions().length));
        }

        // create map that matches id to already created action entities
        Map<Long, SiteRecoveryAction> existingActionMap = new HashMap<>(job.getActions().size());
        for (SiteRecoveryAction action : job.getActions()) {
          existingActionMap.put(action.getId(), action);
        }

        List<SiteRecoveryAction> actions = job.getActions();
        for (SiteRecoveryActionDto actionDto : actionDtos) {

          // existing action
          if (!isNew && actionDto.getId() != null) {
            // Only an existing job matches DTO ids. For a new job, or a DTO entry without an id, a
            // new action is created instead.
            SiteRecoveryAction existingAction = existingActionMap.get(actionDto.getId());  // get corresponding existing
                                                                                           // action for given dto

            if (actionDto.isRemoved()) {
              // delete inventory objects if needed
              boolean keepPhysicalItems = actionDto.getKeepPhysicalItems();
              // removeActionDetails receives keepPhysicalItems to decide on the action's inventory
              // items; the action itself is then removed from the job's list.
              removeActionDetails(existingAction, keepPhysicalItems);

              // remove action entity
              actions.remove(existingAction);
            } else {
              // The matched action is updated in place from the DTO.
              updateAction(existingAction, actionDto);
            }
          } else {
            // create action here
            SiteRecoveryAction newAction = createAction(actionDto);
            actions.add(newAction);
          }
        }
      }

      PolicyRuleGroupDto policyRuleGroupDto = dto.getPolicyRuleGroup();
      // A rule group DTO with at least one rule creates or updates the job's group; a missing
      // group, a null rule array or an empty one clears it.
      if ((policyRuleGroupDto != null) && (policyRuleGroupDto.getPolicyRules() != null) && (policyRuleGroupDto
          .getPolicyRules().length > 0)) {
        if (job.getPolicyRuleGroup() == null) {
          job.setPolicyRuleGroup(new PolicyRuleGroup());
        }
        DtoHelperService.updatePolicyRuleGroup(job.getPolicyRuleGroup(), policyRuleGroupDto);
      } else {
        job.setPolicyRuleGroup(null);
      }

      // Runs last, after objects were added, removed and retargeted, so the flag reflects the
      // final target storages.
      updateJobHasAzurePageBlobRepository(job);

      return postUpdateTaskList;
    } catch (Throwable t) {
      throw new JobServiceException(t);
    }
  }

  /**
   * Collects the non-null target storage VIDs of all job objects and asks jobService for the first
   * page blob repository among them. It raises the alarm naming that repository, or dismisses an
   * earlier one, and stores the result on the job.
   */
  private void updateJobHasAzurePageBlobRepository(Job job) {
    List<String> targetStorageVids = job.getObjects().stream()
      .map(JobObject::getTargetStorageVid)
      .filter(Objects::nonNull)
      .collect(Collectors.toList())
    ;

    BackupRepository azurePageBlobRepository = jobService.getFirstAzurePageBlobRepository(targetStorageVids);
    boolean hasAzurePageBlobRepository = azurePageBlobRepository != null;

    if (hasAzurePageBlobRepository) {
      alerter.alarmWarning(EventConstants.SOURCE.JOB,
        new JobHasAzurePageBlobRepositoryAlarm(job, azurePageBlobRepository.getName()));
    } else {
      alerter.dismissAlarmsWithName(job, JobHasAzurePageBlobRepositoryAlarm.class);
    }
    job.setHasAzurePageBlobRepository(hasAzurePageBlobRepository);
  }

  /**
   * Resets and then reapplies transporter selection for the given type. The mapping list and the
   * source and target hosts are cleared first, so switching from CUSTOM or ALL to AUTO leaves
   * nothing from the old choice. ALL sets one source host, one target host and the replacement
   * settings; CUSTOM builds one mapping per DTO entry; any other type throws.
   */
  private void applyTransporterMapping(JobOptions jobOptions, JobOptionsDto joDto, JobOptions.TRANSPORTER_TYPE type) {
    if (jobOptions.getTransporterMapping() != null) {
      jobOptions.getTransporterMapping().clear();
    }

    jobOptions.setSourceTransporterHost(null)
        .setTargetTransporterHost(null);

    switch (type) {
      case AUTO:
        break;
      case ALL:
        // An invalid or missing VID stores no host rather than failing; replacement hosts are
        // resolved by InventoryUtils.get without a validity test.
        TransporterHost sourceTransporterHost = ValidationUtils.isValidVid(joDto.getSourceTransporterVid()) ? (TransporterHost) InventoryUtils.get(gr, joDto
          .getSourceTransporterVid()) : null;
        TransporterHost targetTransporterHost = ValidationUtils.isValidVid(joDto.getTargetTransporterVid()) ? (TransporterHost) InventoryUtils.get(gr, joDto
          .getTargetTransporterVid()) : null;

        jobOptions.setSourceReplacementTransporterMode(
            DtoHelperService.convertTo(CommonConstants.REPLACEMENT_TRANSPORTER_MODE.class,
                joDto.getSourceReplacementTransporterMode()))
          .setTargetReplacementTransporterMode(
            DtoHelperService.convertTo(CommonConstants.REPLACEMENT_TRANSPORTER_MODE.class,
                joDto.getTargetReplacementTransporterMode()))
          .setSourceReplacementTransporterHost(InventoryUtils.get(gr, joDto.getSourceReplacementTransporterVid()))
          .setTargetReplacementTransporterHost(InventoryUtils.get(gr, joDto.getTargetReplacementTransporterVid()))
          .setSourceTransporterHost(sourceTransporterHost)
          .setTargetTransporterHost(targetTransporterHost);
        break;
      case CUSTOM:
        List<TransporterMappingDto> transporterMapping = joDto.getTransporterMapping();
        // The cleared list is reused when present; otherwise a new one is created before mappings
        // are added.
        if (jobOptions.getTransporterMapping() == null) {
          jobOptions.setTransporterMapping(new ArrayList<>(3));
        }

        if (transporterMapping != null) {
          for (TransporterMappingDto mappingDto : transporterMapping) {
            TransporterMapping mapping = new TransporterMapping();
            TransporterHost transporterHost = ValidationUtils.isValidVid(mappingDto.getTransporterVid()) ? (TransporterHost) InventoryUtils.get(gr,
                mappingDto.getTransporterVid()) : null;

            mapping.setSourceVid(mappingDto.getSourceVid());
            // Each mapping's source must resolve in the inventory. A transporter VID is checked
            // for existence only when it is a valid VID; an invalid one stores no host.
            ValidationUtils.assertNotNull(InventoryUtils.get(gr, mapping.getSourceVid()), "services.job.transporter.no.such.item");

            if (ValidationUtils.isValidVid(mappingDto.getTransporterVid())) {
              ValidationUtils.assertNotNull(transporterHost, "services.job.no.such.transporter");
            }

            mapping.setKind(DtoHelperService.convertTo(TransporterMapping.KIND.class, mappingDto.getKind()))
                .setTransporterHost(transporterHost);

            mapping.setReplacementTransporterMode(
                DtoHelperService.convertTo(CommonConstants.REPLACEMENT_TRANSPORTER_MODE.class,
                    mappingDto.getReplacementTransporterMode()))
                .setReplacementTransporterHost(InventoryUtils.get(gr, mappingDto.getReplacementTransporterVid()));

            jobOptions.getTransporterMapping().add(mapping);
          }
        }
        break;

      default:
        throw new FeatureNotSupportedException("transporter selection type not supported: " + type);
    }
  }

  /**
   * Creates or updates a job container and its targets.
   *
   * @param jobContainer - job container
   * @param jcDto        - dto
   */
  private JobContainer createOrUpdateLogicalUnit(
      CommonConstants.HvType hvType, Job.TYPE jobType, @N JobContainer jobContainer,
      JobContainerDto jcDto, boolean fromBackup, boolean toOriginalLocation) {
    // A null container means a new one. Position, source VID and target instance settings come
    // from the DTO, and the target list is emptied and rebuilt. How targets are built depends on
    // the job type: replication, failover, failback, recovery and flash boot types ask the
    // hypervisor integration; BACKUP and BACKUP_COPY accept one storage target; other types throw
    // when targets are given.
    boolean isNew = (jobContainer == null);

    jobContainer = jobContainer == null ? new JobContainer() : jobContainer;
    jobContainer.setPosition(jcDto.getPosition());
    jobContainer.setSourceVid(jcDto.getSourceVid());

    String[] targets = jcDto.getTargetVid();

    // clear targets that are already there
    if (!isNew && jobContainer.getTargetVid() != null) {
      // An existing list is cleared in place; a new container, or one whose list is null, gets a
      // new list.
      jobContainer.getTargetVid().clear();
    } else {
      jobContainer.setTargetVid(new ArrayList<>(4));
    }

    jobContainer.setTargetInstanceType(jcDto.getTargetInstanceType())
        .setLaunchIntoEc2Classic(jcDto.getLaunchIntoEc2Classic())
        .setTargetPath(jcDto.getTargetPath());

    // Without targets the container keeps an empty target list, and the job type is not checked.
    if (targets == null) {
      return jobContainer;
    }

    // now create new targets
    switch (jobType) {
      case REPLICA_FAILOVER:
      case REAL_TIME_REPLICA_FAILOVER:
      case REPLICA_FAILBACK:
      case RECOVERY_VMS:
      case RECOVERY_VMS_FROM_TAPE:
      case RECOVERY_BACKUPS_FROM_TAPE:
      case FLASH_BOOT:
      case REPLICATION:
      case REAL_TIME_REPLICATION:
        JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class)
            .get(hvType);
        // The integration for the job's hypervisor type fills the container's target list from the
        // DTO targets, given fromBackup and toOriginalLocation.
        integration.populateJobContainerTargets(jobType, jobContainer.getTargetVid(), targets, fromBackup,
            toOriginalLocation);
        break;
      case BACKUP:
      case BACKUP_COPY:
        // Only the first element counts: with two repositories in the array, only the first is
        // stored. Its VID type must be a backup repository, standalone tape drive, tape library or
        // tape media pool, or the save fails.
        String targetStorageVid = targets[0]; // only the first target is used

        // the target must be a backup repository or a tape storage
        if (ResourceConstants.TYPE.BACKUP_REPOSITORY.getTypeName().equals(InventoryTypeService.fromVid(targetStorageVid).getOne())
            || ResourceConstants.TYPE.TAPE_STANDALONE_DRIVE.getTypeName().equals(InventoryTypeService.fromVid(targetStorageVid).getOne())
            || ResourceConstants.TYPE.TAPE_LIBRARY.getTypeName().equals(InventoryTypeService.fromVid(targetStorageVid).getOne())
            || ResourceConstants.TYPE.TAPE_MEDIA_POOL.getTypeName().equals(InventoryTypeService.fromVid(targetStorageVid).getOne())) {
          jobContainer.getTargetVid().add(targetStorageVid);
        } else {
          throw new FeatureNotSupportedException(Lang.get("services.job.bad.job.source.target.storage"));
        }

        break;
      default:
        throw new FeatureNotSupportedException();
    }

    return jobContainer;
  }

  /**
   * Creates or updates a {@link JobObject} from a {@link JobObjectDto}, including its {@link ComponentMapping}s.
   * Throws an exception if the parent, source or target could not be found.
   *
   * @param job                      - job for the source object
   * @param jo                       - existing or new source object, null if the Dto is not yet in the job
   * @param joDto                    - source object dto from the user's request
   * @param jobContainer             - parent container
   * @param skipComponentMappingCheck skip component mapping check
   * @param skipComponentMappingSourceCheck skip the existence check of component mapping sources
   */
  private JobObject createOrUpdateJobObject(Job job, @N JobObject jo, JobObjectDto joDto,
      @N JobContainer jobContainer, boolean skipComponentMappingCheck, boolean skipComponentMappingSourceCheck) throws Exception {
    // Validates one object DTO and copies it onto an existing or new JobObject. A new target is
    // accepted only when it is the source itself in a failover, or when no other job blocks it.
    // Current-state fields (current target name, current storage, current mapping values) are
    // rewritten only for new objects, for objects that had no target, or when a target was just
    // acquired. Callers pass isCloneJob as skipComponentMappingSourceCheck.
    boolean isNew = jo == null;

    // check if there's an existing target because that's different for components
    boolean hasTarget = (jo != null) && !StringUtils.isEmpty(jo.getTargetVid());
    // hasTarget is computed before null is replaced by a new object, so it is false for every new
    // object.
    jo = jo == null ? new JobObject() : jo;

    // A parent container source VID must be valid when given, and then the container the caller
    // looked up must exist.
    ValidationUtils.assertNullOrValidVid(joDto.getParentContainerSourceVid(), "services.job.invalid.id", "parentContainerSourceVid");
    if (joDto.getParentContainerSourceVid() != null) {
      ValidationUtils.assertNotNull(jobContainer, "services.job.no.such.parent");
    }

    jo.setParentContainer(jobContainer);

    ValidationUtils.assertNotNull(joDto.getPosition(), "common.error.empty.value", "position");
    jo.setPosition(joDto.getPosition());

    // The source VID is set only on creation, after checking that it exists; an existing object
    // keeps its source whatever the DTO says.
    if (isNew) {
      jo.setFlags(0L);
      CustomValidationUtils.assertExists(gr, joDto.getSourceVid(),
        "common.error.no.parameter", joDto.getSourceVid(), "sourceVid");
      jo.setSourceVid(joDto.getSourceVid());
    }
    else if (job.isRecoveryTapeBackupToRepository()) {
      // if backupTarget chosen by user in recovery tape job belongs to different repository that one previously selected
      // we have to reset backupTarget (targetVid and customState)
      BackupObject currentTargetBo = joDto.getTargetVid() == null ?
        null : (BackupObject) InventoryUtils.get(gr, joDto.getTargetVid());
      // Example: the DTO picks a backup object from repository R1 while its target storage VID
      // names repository R2. The target VID and custom state are then cleared on both the object
      // and the DTO, so the object leaves the acquisition below without a target.
      if (currentTargetBo != null) {
        BackupRepository currentBr = gr.reattach(currentTargetBo.getRepository());
        BackupRepository currentTargetBr = (BackupRepository) InventoryUtils.get(gr, joDto.getTargetStorageVid());
        if (!currentBr.equals(currentTargetBr)) {
          jo.setTargetVid(null);
          joDto.setTargetVid(null);
          jo.setCustomState(null);
        }
      }
    }

    // Resolved once and used for log messages and the target name.
    Identifiable sourceItem = InventoryUtils.getExisting(gr, jo.getSourceVid());
    // Each optional VID below follows the same rule: null clears the stored value; otherwise the
    // VID must exist before it is stored.
    if (joDto.getSavepointVid() == null) {
      jo.setSavepointVid(null);
    } else {
      CustomValidationUtils.assertExists(gr, joDto.getSavepointVid(),
          "common.error.no.parameter", joDto.getSavepointVid(), "savepointVid");
      jo.setSavepointVid(joDto.getSavepointVid());
    }

    jo.setExcludedItems(joDto.getExcludedItems());

    if (joDto.getCredentialVid() == null) {
      jo.setCredentialVid(null);
    } else {
      CustomValidationUtils.assertExists(gr, joDto.getCredentialVid(),
          "common.error.no.parameter", joDto.getCredentialVid(), "credentialVid");
      jo.setCredentialVid(joDto.getCredentialVid());
    }

    if (joDto.getExchangeLogTruncationCredentialVid() == null) {
      jo.setExchangeLogTruncationCredentialVid(null);
    } else {
      CustomValidationUtils.assertExists(gr, joDto.getExchangeLogTruncationCredentialVid(),
          "common.error.no.parameter", joDto.getExchangeLogTruncationCredentialVid(), "exchangeLogTruncationCredentialVid");
      jo.setExchangeLogTruncationCredentialVid(joDto.getExchangeLogTruncationCredentialVid());
    }

    if (joDto.getSqlLogTruncationCredentialVid() == null) {
      jo.setSqlLogTruncationCredentialVid(null);
    } else {
      CustomValidationUtils.assertExists(gr, joDto.getSqlLogTruncationCredentialVid(),
          "common.error.no.parameter", joDto.getSqlLogTruncationCredentialVid(), "sqlLogTruncationCredentialVid");
      jo.setSqlLogTruncationCredentialVid(joDto.getSqlLogTruncationCredentialVid());
    }

    if (joDto.getFileIndexingCredentialVid() == null) {
      jo.setFileIndexingCredentialVid(null);
    } else {
      CustomValidationUtils.assertExists(gr, joDto.getFileIndexingCredentialVid(),
          "common.error.no.parameter", joDto.getFileIndexingCredentialVid(), "fileIndexingCredentialVid");
      jo.setFileIndexingCredentialVid(joDto.getFileIndexingCredentialVid());
    }

    // Null DTO booleans are stored as false.
    jo.setFileIndexingEnabled(joDto.getFileIndexingEnabled() != null && joDto.getFileIndexingEnabled());

    jo.setVmAgentStatus(DtoHelperService.convertTo(JobObject.VM_AGENT_STATUS.class, joDto.getVmAgentStatus()));

    // Only VM sources look for a transporter; when none is found, the stored transporter VID is
    // kept.
    if (InventoryTypeService.isVm(joDto.getSourceVid())) {
      TransporterHost transporter = transporterService.getByVmVid(joDto.getSourceVid());
      if (transporter != null) {
        jo.setTransporterHostVid(InventoryTypeService.toVid(transporter));
      }
    }

    jo.setAppAwareEnabled(joDto.getAppAwareEnabled() != null && joDto.getAppAwareEnabled());
    jo.setExchangeLogTruncationEnabled(joDto.getExchangeLogTruncationEnabled() != null && joDto.getExchangeLogTruncationEnabled());
    jo.setSqlLogTruncationEnabled(joDto.getSqlLogTruncationEnabled() != null && joDto.getSqlLogTruncationEnabled());
    jo.setReipEnabled(joDto.getReipEnabled() != null && joDto.getReipEnabled());
    jo.setReipCredentialVid(joDto.getReipCredentialVid());
    jo.setTargetInstanceType(joDto.getTargetInstanceType())
        .setTargetVpcVid(joDto.getTargetVpcVid())
        .setTargetKeyPairVid(joDto.getTargetKeyPairVid())
        .setLaunchIntoEc2Classic(joDto.getLaunchIntoEc2Classic());

    jo.setNumberOfCpus(joDto.getNumberOfCpus())
        .setNumberOfCores(joDto.getNumberOfCores())
        .setMemorySize(joDto.getMemorySize());

    jo.setTargetVappVid(joDto.getTargetVappVid());
    // Builds a new recovery point entity from the DTO on every save, or null when the DTO has
    // none.
    jo.setSelectedRealtimeRecoveryPoint(create(joDto.getSelectedRealtimeRecoveryPoint()));

    // beginning of the target acquiring: a new target is only accepted when no other job blocks it
    boolean seedingWasApplied = false;
    // A DTO without a target is accepted only when the object has none either; for forget actions
    // updateJobChildren clears the target VID itself before calling here.
    if (joDto.getTargetVid() == null) {
      if (jo.getTargetVid() != null) {
        throw new FeatureNotSupportedException("the target is not empty");
      }
    } else {
      // check if target exists
      CustomValidationUtils.assertExists(gr, joDto.getTargetVid(),
          "common.error.no.parameter", joDto.getTargetVid(), "targetVid");

      // Acquisition runs only when the DTO names a target that differs from the stored one;
      // resending the same target keeps it and leaves seedingWasApplied false.
      if (jo.getTargetVid() == null || !jo.getTargetVid().equals(joDto.getTargetVid())) {
        Identifiable candidateTarget = InventoryUtils.getExisting(gr, joDto.getTargetVid());

        // if target is set to source for replica failover
        if (joDto.getSourceVid().equals(joDto.getTargetVid())
            && (Job.TYPE.REPLICA_FAILOVER.equals(job.getType()) || Job.TYPE.REAL_TIME_REPLICA_FAILOVER.equals(job.getType()))
            && InventoryTypeService.isVm(joDto.getSourceVid())) {
          // In REPLICA_FAILOVER and REAL_TIME_REPLICA_FAILOVER, a VM source may be its own target.
          // This skips the dependent-job check and keeps the custom state.
          jo.setTargetVid(joDto.getTargetVid());
          seedingWasApplied = true;
        } else {
          GetDependentJobsResponse response = jobService.getDependentJobs(
              GetDependentJobsRequest.create(candidateTarget, Job.FILTER_TYPE.TARGETS));
          List<Job> blockingJobs = response.getBlockingJobs();

          // if no dependencies, let's update with candidate
          if (blockingJobs.isEmpty()) {
            // With no blocking job, the candidate is taken and any custom state tied to the old
            // target is cleared.
            jo.setTargetVid(joDto.getTargetVid())
                .setCustomState(null);
            seedingWasApplied = true;

            alerter.l7info(Options.prefixedBy(job), "services.job.seeding.set", sourceItem.getName(), candidateTarget
              .getName());
          } else {
            // candidateTarget has dependencies in other jobs and therefore cannot be used
            String message = Lang.get("services.job.seeding.vm.has.jobs", candidateTarget.getName(), sourceItem
              .getName(), CommonUtils.toString(CommonUtils.extractNames(blockingJobs)));
            // The message names the candidate, the source and the blocking jobs; updateJobChildren
            // rethrows this plain Exception as a JobServiceException.
            throw new Exception(message);
          }
        }
      }
    }

    // Recomputed on every save from the job type, naming type, source name and the DTO's requested
    // name; the job options must already exist, which updateJob ensures.
    String targetName = jobOperationUtilityService.createTargetObjectName(job.getType(), job.getJobOptions()
      .getNamingType(), sourceItem.getName(), joDto.getTargetName());
    jo.setTargetName(targetName);

    // The current name follows the actual target when one was just acquired, falling back to the
    // computed name if that target does not resolve. New objects, or objects that had no target,
    // take the computed name; otherwise the current name stays.
    if (seedingWasApplied) {
      Identifiable currentTarget = InventoryUtils.get(gr, jo.getTargetVid());
      jo.setTargetCurrentName(currentTarget == null ? jo.getTargetName() : currentTarget.getName());
    } else if (isNew || !hasTarget) {
      jo.setTargetCurrentName(jo.getTargetName());
    }
    // end of the target acquiring

    if (joDto.getTargetLuVid() != null) {
      CustomValidationUtils.assertExists(gr, joDto.getTargetLuVid(),
          "common.error.no.parameter", joDto.getTargetLuVid(), "targetLuVid");
    }

    if (joDto.getTargetStorageVid() != null) {
      CustomValidationUtils.assertExists(gr, joDto.getTargetStorageVid(),
          "common.error.no.parameter", joDto.getTargetStorageVid(), "targetStorageVid");
    }

    if (joDto.getTargetVmFolderVid() != null) {
      CustomValidationUtils.assertExists(gr, joDto.getTargetVmFolderVid(),
          "common.error.no.parameter", joDto.getTargetVmFolderVid(), "targetVmFolderVid");
    }

    if (joDto.getEncryptionPasswordId() != null) {
      jo.setEncryptionPasswordId(joDto.getEncryptionPasswordId());
    }

    jo.setTargetLuVid(joDto.getTargetLuVid())
        .setTargetStorageVid(joDto.getTargetStorageVid())
        .setTargetVmFolderVid(joDto.getTargetVmFolderVid())
        .setTargetStoragePath(joDto.getTargetStoragePath())
        .setTargetPoolVid(joDto.getTargetPoolVid());

    // Current location fields are copied from the configured ones under the same rule as the
    // current name, so an object that keeps its target keeps its current location even when the
    // DTO changes storage.
    if (isNew || seedingWasApplied || !hasTarget) {
      jo.setTargetLuCurrentVid(jo.getTargetLuVid())
          .setTargetStorageCurrentVid(jo.getTargetStorageVid())
          .setTargetVmFolderCurrentVid(joDto.getTargetVmFolderVid())
          .setTargetStorageCurrentPath(jo.getTargetStoragePath())
          .setTargetPoolCurrentVid(jo.getTargetPoolVid());
    }

    if (isNew) {
      jo.setComponentMappings(new ArrayList<>(5));
    }

    // An empty or missing mapping array clears all mappings, even when skipComponentMappingCheck
    // is set; that flag only protects existing mappings when the DTO sends some.
    if (joDto.getMappings() == null || (joDto.getMappings().length == 0)) {
      // no mappings in the dto: remove all
      jo.getComponentMappings().clear();
    } else if (!skipComponentMappingCheck) {
      // The integration for the job's hypervisor decides whether mappings are matched by component
      // VID or by source identifier.
      Map<String, ComponentMapping> componentMappingMap = jo.getComponentVidToMapping();
      JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class)
          .get(job.getHvType());
      JobManagementIntegration.IDENTIFIER_TYPE mType = integration.getComponentMappingIdentifierType(job.getType());

      if ((mType == JobManagementIntegration.IDENTIFIER_TYPE.IDENTIFIER)) {
        componentMappingMap = jo.getComponentIdentifierToMapping();
      } else {
        componentMappingMap = jo.getComponentVidToMapping();
      }

      Set<String> componentDtoSet = new HashSet<>(joDto.getMappings().length);
      for (ComponentMappingDto cmDto : joDto.getMappings()) {
        JobObjectComponentMapping cm = mType == JobManagementIntegration.IDENTIFIER_TYPE.IDENTIFIER ?
            (JobObjectComponentMapping) componentMappingMap.get(cmDto.getSourceIdentifier()) :
            (JobObjectComponentMapping) componentMappingMap.get(cmDto.getSourceVid());

        ComponentMapping.MAPPING_TYPE mappingType = DtoHelperService.convertTo(ComponentMapping.MAPPING_TYPE.class,
            cmDto.getType());

        ComponentMapping.DISK_CONTROLLER_TYPE diskControllerType = DtoHelperService.convertTo(ComponentMapping
            .DISK_CONTROLLER_TYPE.class, cmDto.getDiskControllerType());

        // check if source exists
        if (!skipComponentMappingSourceCheck) {
          // The existence check applies only to VID matching and is skipped when a job is cloned.
          if (mType == JobManagementIntegration.IDENTIFIER_TYPE.VID) {
            CustomValidationUtils.assertExists(gr, cmDto.getSourceVid(),
              "common.error.no.parameter", cmDto.getSourceVid(), "sourceVid");
          }
        }

        // In REAL_TIME_REPLICATION, a virtual disk whose isRtrSupported is false is stored as a
        // SKIP mapping, whatever type the DTO sends.
        if (job.getType() == Job.TYPE.REAL_TIME_REPLICATION && InventoryTypeService.isVirtualDisk(cmDto.getSourceVid())) {
          VirtualDisk virtualDisk = InventoryUtils.get(gr, cmDto.getSourceVid());
          if (!virtualDisk.isRtrSupported()) {
            mappingType = ComponentMapping.MAPPING_TYPE.SKIP;
          }
        }

        if (cmDto.getTargetVid() != null) {
          // A valid target VID must exist. An invalid one is allowed only for a virtual NIC whose
          // target NetworkUtils.isSpecialTarget accepts; anything else throws.
          if (ValidationUtils.isValidVid(cmDto.getTargetVid())) {
            // check if target exists but only if vid is valid
            CustomValidationUtils.assertExists(gr, cmDto.getTargetVid(),
                "common.error.no.parameter", cmDto.getTargetVid(), "targetVid");
          } else { // special case for NICs
            boolean special = InventoryTypeService.isVirtualNic(cmDto.getSourceVid()) && NetworkUtils.isSpecialTarget(cmDto.getTargetVid());
            if (!special) {
              throw new FeatureNotSupportedException("Unsupported target VID: " + cmDto.getTargetVid());
            }
          }
        }

        // A new mapping sets each configured value and its current counterpart to the same DTO
        // value.
        if (cm == null) {
          cm = new JobObjectComponentMapping();
          cm.setSourceVid(cmDto.getSourceVid())
              .setTargetVid(cmDto.getTargetVid())
              .setTargetCurrentVid(cmDto.getTargetVid())
              .setTarget(cmDto.getTarget())
              .setTargetCurrent(cmDto.getTarget())
              .setType(mappingType)
              .setTypeCurrent(mappingType)
              .setDiskControllerType(diskControllerType)
              .setAvailabilityZoneVid(cmDto.getAvailabilityZoneVid())
              .setAvailabilityZoneCurrentVid(cmDto.getAvailabilityZoneVid())
              .setSecurityGroupVids(cmDto.getSecurityGroupVids())
              .setSecurityGroupCurrentVids(cmDto.getSecurityGroupVids())
              .setPrimaryIp(cmDto.getPrimaryIp())
              .setPrimaryIpCurrent(cmDto.getPrimaryIp());

          jo.getComponentMappings().add(cm);
        } else {
          cm.setTargetVid(cmDto.getTargetVid())
              .setDiskControllerType(diskControllerType)
              .setTarget(cmDto.getTarget())
              .setType(mappingType)
              .setAvailabilityZoneVid(cmDto.getAvailabilityZoneVid())
              .setSecurityGroupVids(cmDto.getSecurityGroupVids())
              .setPrimaryIp(cmDto.getPrimaryIp());

          // An existing mapping always updates its configured values, but updates its current
          // values only when a target was just acquired or the object had none, matching the
          // object-level rule.
          if (seedingWasApplied || !hasTarget) {
            cm.setTargetCurrentVid(cmDto.getTargetVid())
                .setTypeCurrent(mappingType)
                .setAvailabilityZoneCurrentVid(cmDto.getAvailabilityZoneVid())
                .setSecurityGroupCurrentVids(cmDto.getSecurityGroupVids())
                .setPrimaryIpCurrent(cmDto.getPrimaryIp());
          }
        }

        // Identifier mappings are forced to NORMAL for both type and current type, overriding the
        // DTO type and any SKIP set above.
        if (mType == JobManagementIntegration.IDENTIFIER_TYPE.IDENTIFIER) {
          cm.setSourceIdentifier(cmDto.getSourceIdentifier());
          cm.setType(ComponentMapping.MAPPING_TYPE.NORMAL);
          cm.setTypeCurrent(ComponentMapping.MAPPING_TYPE.NORMAL);
          componentDtoSet.add(cm.getSourceIdentifier());
        }

        cm.setSourceComponent(InventoryUtils.get(gr, cmDto.getSourceVid()));

        // NIC mappings have their target network VID cleared on every save.
        if (InventoryTypeService.isVirtualNic(cm.getSourceVid())) {
          cm.setTargetNetworkVid(null);
        }

        // The source VID is recorded for every mapping; with identifier matching, the identifier
        // is in the same set too.
        componentDtoSet.add(cm.getSourceVid());
      }

      // delete mappings that DO NOT have dto ANYMORE
      jo.getComponentMappings().removeIf(cm -> {
        return !componentDtoSet.contains(cm.getSourceVid())
            || (mType == JobManagementIntegration.IDENTIFIER_TYPE.IDENTIFIER && !componentDtoSet.contains(cm.getSourceIdentifier()));
      });
    }

    // Runs after the mappings are settled: backup jobs lose mapping targets, and replication-type
    // jobs have their target storages recalculated by the integration.
    postprocessBackupJob(job, jo);
    postprocessJobObjectTargetStorages(job, jo);

    // Only existing objects can mark the job edited; a new object does not.
    if (!isNew && jo.hasEditChanges()) {
      job.setEdited(true);
    }

    return jo;
  }

  /**
   * Lets the hypervisor integration create or update the children of the job object.
   */
  private void createOrUpdateChildJobObject(Job job, JobObject jo, JobDto dto) {
    // Looks up the integration by the job's hypervisor type and hands it the job object with the
    // full DTO; saveJob calls this for each object after the first save.
    JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(job.getHvType());
    integration.createOrUpdateChildJobObject(job, jo, dto);
  }

  /**
   * Applies to REPLICATION, RECOVERY_VMS, REPLICA_FAILOVER, REPLICA_FAILBACK and
   * REAL_TIME_REPLICATION; other types keep the target storages copied from the DTO.
   */
  private void postprocessJobObjectTargetStorages(Job job, JobObject jo) {
    if (job.getType().equals(Job.TYPE.REPLICATION) || job.getType().equals(Job.TYPE.RECOVERY_VMS) || job.getType().equals(Job.TYPE.REPLICA_FAILOVER) || job.getType()
      .equals(Job.TYPE.REPLICA_FAILBACK) || job.getType().equals(Job.TYPE.REAL_TIME_REPLICATION)) {
      JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class).get(job.getHvType());
      integration.updateJobObjectTargetStorages(job.getType(), jo);
    }
  }

  /**
   * Backup jobs store no component mapping targets: any configured or current target is logged and
   * then cleared. A disk mapping that arrives with a target VID is saved with both target fields
   * null.
   */
  private void postprocessBackupJob(Job job, JobObject jo) {
    if (job.getType().equals(Job.TYPE.BACKUP) && jo.getComponentMappings() != null) {
      for (ComponentMapping componentMapping : jo.getComponentMappings()) {
        if (componentMapping.getTargetVid() != null || componentMapping.getTargetCurrentVid() != null) {
          alerter.l7info(Options.prefixedBy(job, jo), "services.job.edit.backup.save.problem", componentMapping.getSourceVid(), componentMapping
              .getTargetVid());
        }
        componentMapping.setTargetVid(null).setTargetCurrentVid(null);
      }
    }
  }

  /**
   * Updates an existing action in place. Flags and modes come from the DTO, the options are
   * rebuilt through create on the legacy retention path, and the details are updated through the
   * integration for the action's hypervisor type.
   */
  private void updateAction(SiteRecoveryAction existingAction, SiteRecoveryActionDto actionDto) {
    boolean isNew = !ValidationUtils.isValidId(actionDto.getId());

    existingAction
        .setEnabled(actionDto.getEnabled())
        .setActionMode(DtoHelperService.convertTo(SiteRecoveryAction.ACTION_MODE.class, actionDto.getActionMode()))
        .setWaitingBehavior(
            DtoHelperService.convertTo(SiteRecoveryAction.WAITING_BEHAVIOR.class, actionDto.getWaitingBehavior()))
        .setErrorHandlingMode(
            DtoHelperService.convertTo(SiteRecoveryAction.ERROR_HANDLING_MODE.class, actionDto.getErrorHandlingMode()))
        .setPosition(actionDto.getPosition());

    // isNew follows the action DTO's id, so previous encryption fields come from the DTO only when
    // that id is not valid.
    JobOptions options = create(existingAction.getOptions(), actionDto.getOptions(), isNew, false);
    existingAction.setOptions(options);

    JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class)
        .get(existingAction.getHvType());
    integration.updateSiteRecoveryActionDetails(existingAction, actionDto);
  }

  /**
   * Builds a new action from the DTO, gives it options through create and lets the integration for
   * its hypervisor type create the action details.
   */
  private SiteRecoveryAction createAction(SiteRecoveryActionDto actionDto) {
    boolean isNew = !ValidationUtils.isValidId(actionDto.getId());

    SiteRecoveryAction action = new SiteRecoveryAction()
        .setUuid(actionDto.getUuid())
        .setType(DtoHelperService.convertTo(SiteRecoveryAction.TYPE.class, actionDto.getType()))
        .setEnabled(actionDto.getEnabled())
        .setActionMode(DtoHelperService.convertTo(SiteRecoveryAction.ACTION_MODE.class, actionDto.getActionMode()))
        .setWaitingBehavior(
            DtoHelperService.convertTo(SiteRecoveryAction.WAITING_BEHAVIOR.class, actionDto.getWaitingBehavior()))
        .setErrorHandlingMode(
            DtoHelperService.convertTo(SiteRecoveryAction.ERROR_HANDLING_MODE.class, actionDto.getErrorHandlingMode()))
        .setPosition(actionDto.getPosition());

    JobOptions options = create(action.getOptions(), actionDto.getOptions(), isNew, false);
    action.setOptions(options);

    JobManagementIntegration integration = integrationLocatorService.getIntegrations(JobManagementIntegration.class)
        .get(action.getHvType());
    integration.createSiteRecoveryActionDetails(action, actionDto);
    return action;
  }

  /**
   * Writes the job, options, schedules, policy rule group, source items and site recovery actions
   * to the log. Errors are passed to alerter.error and not thrown, so a logging failure does not
   * end the save. A null job logs nothing.
   */
  private void logJobSave(Job job, boolean beforeSave) {
    try {
      if (job == null) {
        return;
      }

      gr.read(() -> {
        Job localJob = gr.reattach(job);
        JobOptions jobOptions = localJob.getJobOptions();
        PolicyRuleGroup policyRuleGroup = localJob.getPolicyRuleGroup();

        Long sourceObjectCount = jobService.getSourceObjectCount(localJob);

        // large jobs only log their source count unless in debug mode
        String logSourceItems;
        // Example: 800 source objects outside debug mode log one limit message instead of 800 item
        // lines, while 400 objects are listed in full.
        if (sourceObjectCount > MAX_SOURCE_OBJECT_COUNT_TO_LOG && !GlobalSettingsService.isDebugMode()) {
          logSourceItems = Lang.get("services.job.log.source.items.limit", sourceObjectCount, MAX_SOURCE_OBJECT_COUNT_TO_LOG);
        } else {
          logSourceItems = getSourceItemsLog(localJob.getObjects(), localJob.getContainers());
        }

        String logSiteRecoveryPlan = "";
        if (localJob.isSiteRecovery()) {
          logSiteRecoveryPlan = getSiteRecoveryActionsLog(localJob.getActions());
        }
        // beforeSave picks the before-save or after-save message key; missing options or a missing
        // rule group print the English not-available text.
        alerter.l7info(Options.prefixedBy(localJob), beforeSave ? "services.job.edit.before.save" : "services.job.edit.save",
          localJob.toString(), (jobOptions == null ? Lang.getEnglish("common.na") : jobOptions.toString()),
          RenderingUtils.prettyList(localJob.getJobSchedules()),
          (policyRuleGroup == null) ? Lang.getEnglish("common.na") : policyRuleGroup.toStringExtended(),
          logSourceItems, logSiteRecoveryPlan
          );
      });
    } catch (Throwable t) {
      alerter.error(t);
    }
  }
  /**
   * Combines per-object lines and per-container lines into one message, each group joined with a
   * comma and a line break.
   */
  private String getSourceItemsLog(List<? extends SourceObject> sourceObjects, List<? extends SourceContainer> sourceContainers) {
    List<String> sourceItemsLog = dumpSourceObjectItems(sourceObjects);

    // Add the log items for source containers
    List<String> sourceContainerItemsLog = new ArrayList<>();
    for (Identifiable sourceContainer : sourceContainers) {
      sourceContainerItemsLog.add(dumpSourceContainerItem(sourceContainer));
    }

    return Lang.get("services.job.log.source.items",
      String.join(",\n", sourceItemsLog), String.join(",\n", sourceContainerItemsLog));
  }

  private String dumpSourceContainerItem(Identifiable sourceContainer) {
    // Containers are cast to HasSourceVid; an empty source VID logs the container with an empty
    // object rendering.
    String sourceVid = ((HasSourceVid) sourceContainer).getSourceVid();

    Identifiable object = null;
    if (!StringUtils.isEmpty(sourceVid)) {
      object = InventoryUtils.get(gr, sourceVid);
    }

    return Lang.get("services.job.log.source.item", RenderingUtils.prettyEmpty(object), sourceContainer.toString());
  }

  /**
   * Looks up all source VIDs in one inventory call, then pairs each item found with the job object
   * of the same VID through a map; with duplicate VIDs, the last object is used.
   */
  private List<String> dumpSourceObjectItems(List<? extends SourceObject> sourceObjects) {
    List<String> sourceVids = sourceObjects.stream()
      .map(it -> it.getSourceVid())
      .collect(Collectors.toList())
    ;

    Map<String, Identifiable> sourceObjectMaps = new HashMap<>(sourceVids.size());
    for (SourceObject srcObject : sourceObjects) {
      sourceObjectMaps.put(srcObject.getSourceVid(), srcObject);
    }

    // extract names
    Collection<Identifiable> objects = InventoryUtils.getCollection(gr, sourceVids);

    return objects.stream()
      .map(it -> Lang.get("services.job.log.source.item", RenderingUtils.prettyEmpty(it), sourceObjectMaps.get(InventoryTypeService.toVid(it))
        .toString()))
      .collect(Collectors.toList())
    ;
  }

  /**
   * One entry per action with its description and rule group, plus its source items when it has
   * objects.
   */
  private String getSiteRecoveryActionsLog(List<SiteRecoveryAction> siteRecoveryActions) {
    List<String> sourceItemsLog = new ArrayList<>();
    for (SiteRecoveryAction siteRecoveryAction : siteRecoveryActions) {
      String logSourceItems = "";
      if (siteRecoveryAction.getObjects() != null)
      {
        logSourceItems = getSourceItemsLog(siteRecoveryAction.getObjects(), siteRecoveryAction.getContainers());
      }
      PolicyRuleGroup policyRuleGroup = siteRecoveryAction.getPolicyRuleGroup();
      sourceItemsLog.add(Lang.get("services.job.log.source.site.recovery.action", siteRecoveryAction.toString(),
        (policyRuleGroup == null) ? Lang.get("common.na") : policyRuleGroup.toStringExtended(),
              logSourceItems));
    }

    return String.join(",\n", sourceItemsLog);
  }

  /**
   * @return true from backup only for REPLICATION
   */
  private boolean isFromBackup(Job job, JobDto dto) {
    // Only REPLICATION jobs can be from backup. When the DTO has objects, the first one decides: a
    // backup object source means true. Without objects, the first container decides: a job, group
    // or backup repository source means true. A replication whose first object is a VM returns
    // false even if later objects are backup objects.
    boolean fromBackup = false;
    if (job.getType().equals(Job.TYPE.REPLICATION)) {
      if (dto.getObjects().length > 0) {
        // the first source decides
        JobObjectDto joDto = dto.getObjects()[0];
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(joDto.getSourceVid());
        if (InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_OBJECT)) {
          fromBackup = true;
        }
      } else if (dto.getContainers().length > 0) {
        // the first container decides
        JobContainerDto firstJobContainerDto = dto.getContainers()[0];
        TypeInfo typeInfo = InventoryTypeService.getTypeInfoFromVid(firstJobContainerDto.getSourceVid());
        if (InventoryUtils.is(typeInfo, ResourceConstants.TYPE.JOB) 
            || InventoryUtils.is(typeInfo, ResourceConstants.TYPE.GROUP)
            || InventoryUtils.is(typeInfo, ResourceConstants.TYPE.BACKUP_REPOSITORY)) {
          // a job, group or repository source means the replica is made from backups
          fromBackup = true;
        }
      }
    }

    return fromBackup;
  }

  /**
   * Removes in place, through the iterator, every VID for which InventoryUtils.get returns null.
   */
  private void removeNonExistentVid(List<String> vidList) {
    Iterator<String> iterator = vidList.iterator();

    while (iterator.hasNext()) {
      String vid = iterator.next();
      Object item = InventoryUtils.get(gr, vid);
      if (item == null) {
        iterator.remove();
      }
    }
  }

  /**
   * A null DTO gives null, which clears the object's selected recovery point; otherwise a new
   * entity copies the seven DTO fields.
   */
  private RealtimeRecoveryPoint create(RealtimeRecoveryPointDto dto) {
    if (dto == null) {
      return null;
    }

    RealtimeRecoveryPoint rp = new RealtimeRecoveryPoint();
    rp.setTime(dto.getTime())
        .setAppAware(dto.getAppAware())
        .setJournalExtentId(dto.getJournalExtentId())
        .setSelectedTimeRange(dto.getSelectedTimeRange())
        .setName(dto.getName())
        .setDurationConfig(dto.getDurationConfig())
        .setDescription(dto.getDescription())
    ;

    return rp;
  }
}
