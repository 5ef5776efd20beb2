/*
 * Collects, in one flat mutable record, the data an agenda entry needs from one source: a running
 * activity, a job with its schedule properties, a finished job execution, a backup repository
 * schedule or maintenance run, or a self-backup run. Each static factory fills only the field
 * group its source provides and leaves the rest null, so any field may be absent. Lombok's chained
 * setters return the instance, which lets every factory build the record in a single expression
 * and lets callers keep setting fields afterwards. The two public job factories share a private
 * helper for the job identity fields, and the repository schedule factory builds on the plain
 * schedule factory.
 */
package com.company.product.services.msptenantdata.tenantagenda.core.call;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobScheduleProperties;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.msptenantdata.tenantagenda.core.model.TenantAgenda;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;

import java.sql.Time;
import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * With chain set to true, every generated setter returns this; all the factory chains below depend
 * on it.
 */
@Accessors(chain = true)
@Getter
@Setter
public class TenantAgendaCollectInfo {

	/**
	 * Comes from InventoryTypeService.toVid on the source object, except in the self-backup
	 * factory, where the caller passes it in.
	 */
	private String vid;
	private TenantAgenda.TYPE type;
	private String name;
	private DateTime createdTime;
	/**
	 * Only the Activity factory sets this, and always to true; records from the other factories
	 * hold null rather than false.
	 */
	private Boolean running;
	private DateTime autoCreatedTime;
	private String autoTimezoneStr;

	/**
	 * The sch fields are filled from either a Schedule or a JobScheduleProperties. schUuid,
	 * schReferenceTime, schTriggerItemSchedule and the four boolean flags come only from a
	 * Schedule.
	 */
	private String schUuid;
	private Boolean schSilent;
	private Boolean schCalculateFromNow;
	private Boolean schRunNow;
	private Boolean schRunOnce;
	/**
	 * Set only by the backup repository schedule factory, from its maintainType argument.
	 */
	private TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE schRepoMaintenanceType;
	private String schName;
	private DateTime schReferenceTime;
	private DateTime schEffectiveDate;
	private ScheduleConstants.ScheduleType schType;
	private Time schStartTime;
	private Time schEndTime;
	private ScheduleConstants.EveryType schEveryType;
	private Integer schEvery;
	private String schTriggerItem;
	private Long schTriggerItemSchedule;
	private ScheduleConstants.TriggerRunType schTriggerRunType;
	private ScheduleConstants.TriggerEvent[] schTriggerEvents;
	private ScheduleConstants.MonthlyEveryType schMonthlyEveryType;
	private Integer schDayOfWeek;
	private Integer schDayOfMonth;
	private Integer schMonth;
	private String schTimezone;

	/**
	 * Set by the private job helper, so both public job factories fill these.
	 */
	private Long jobId;
	private Job.TYPE jobType;

	/**
	 * The jobSch fields are set only by the factory that takes a JobScheduleProperties.
	 */
	private Long jobSchId;
	private Boolean jobSchEnabled;
	private JobScheduleConstants.ScheduleRetentionType jobSchRetentionType;
	/**
	 * Both schedule factories set this field, from the getOn of either schedule source.
	 */
	private Integer on;
	private DateTime jobSchNextTriggeredRun;
	private JobExecution.RUN_TYPE jobSchNextTriggeredRunType;
	private DateTime jobSchNextRun;
	private DateTime jobSchPreviousNextRun;
	private Integer jobSchPosition;
	private Integer jobSchCustomKeepSavepointCount;
	private JobScheduleConstants.CustomKeepSavepointType jobSchCustomKeepSavepointType;
	private Integer jobSchKeepImmutableSavepointCount;

	/**
	 * Both come only from the job schedule factory. The estimate arrives as a primitive long, so
	 * that factory never leaves it null.
	 */
	private Long jobSchEstimatedMillis;
	private Boolean jobSchJobEnabledForProcessing;

	/**
	 * The three execution factories fill this field and the finishedExecution group below. Type
	 * and state are stored as enum ordinals, so reordering enum constants changes what stored
	 * numbers mean.
	 */
	private Long idItemExecution;
	private Integer finishedExecutionType;
	private String finishedExecutionTargetVid;
	private String finishedExecutionTargetSubVid;
	private String finishedExecutionTitle;
	private Integer finishedExecutionState;
	private DateTime finishedExecutionStarted;
	private DateTime finishedExecutionEnd;

	/**
	 * Only the two schedule-based factories set this, from the caller's argument. The execution
	 * and activity factories leave it null.
	 */
	private DateTime lastUpdated;


	/**
	 * Maps the activity type onto the agenda type: BACKUP_REPO_MAINTENANCE becomes
	 * REPO_MAINTENANCE, BACKUP_SYSTEM becomes SELF_BACKUP, and any other value falls to JOB. A new
	 * activity type therefore counts as a job unless a case is added. No schedule or execution
	 * fields are set.
	 */
	public static TenantAgendaCollectInfo create( final Activity activity ) {
		TenantAgenda.TYPE type;
		switch ( activity.getType() ) {
			case BACKUP_REPO_MAINTENANCE:
				type = TenantAgenda.TYPE.REPO_MAINTENANCE;
				break;
			case BACKUP_SYSTEM:
				type = TenantAgenda.TYPE.SELF_BACKUP;
				break;
			default:
				type = TenantAgenda.TYPE.JOB;
		}
		return new TenantAgendaCollectInfo()
			.setVid( InventoryTypeService.toVid( activity ) )
			.setType( type )
			.setName( activity.getName() )
			.setCreatedTime( activity.getCreated() )
			.setRunning( true );
	}


	/**
	 * Starts from the job helper and copies the job-level schedule data from the properties
	 * object. The schedule name comes from getScheduleName. schUuid, schReferenceTime,
	 * schTriggerItemSchedule and the boolean schedule flags stay null. The caller supplies
	 * estimatedMillis and lastUpdated; this factory computes neither.
	 */
	public static TenantAgendaCollectInfo create( final Job job, final JobScheduleProperties schedule,
												  final long estimatedMillis, final DateTime lastUpdated ) {
		return create( job )
			.setJobSchEstimatedMillis( estimatedMillis )
			.setJobSchJobEnabledForProcessing( job.getEnabledForProcessing() )

			.setJobSchId( schedule.getId() )
			.setJobSchEnabled( schedule.getEnabled() )
			.setJobSchRetentionType( schedule.getScheduleRetentionType() )
			.setJobSchNextTriggeredRun( schedule.getNextTriggeredRun() )
			.setJobSchNextTriggeredRunType( schedule.getNextTriggeredRunType() )
			.setJobSchNextRun( schedule.getNextRun() )
			.setJobSchPreviousNextRun( schedule.getPreviousNextRun() )
			.setJobSchPosition( schedule.getPosition() )
			.setJobSchCustomKeepSavepointCount( schedule.getCustomKeepSavepointCount() )
			.setJobSchCustomKeepSavepointType( schedule.getCustomKeepSavepointType() )
			.setJobSchKeepImmutableSavepointCount( schedule.getKeepImmutableSavepointCount() )

			.setSchType( schedule.getType() )
			.setSchName( schedule.getScheduleName() )
			.setSchMonthlyEveryType( schedule.getMonthlyEveryType() )
			.setSchDayOfWeek( schedule.getDayOfWeek() )
			.setSchDayOfMonth( schedule.getDayOfMonth() )
			.setSchMonth( schedule.getMonth() )
			.setSchStartTime( schedule.getStartTime() )
			.setSchEndTime( schedule.getEndTime() )
			.setSchEveryType( schedule.getEveryType() )
			.setSchTimezone( schedule.getTimezone() )
			.setOn( schedule.getOn() )
			.setSchEvery( schedule.getEvery() )
			.setSchTriggerItem( schedule.getTriggerItem() )
			.setSchTriggerRunType( schedule.getTriggerRunType() )
			.setSchTriggerEvents( schedule.getTriggerEvents() != null ? schedule.getTriggerEvents() : null )
			.setSchEffectiveDate( schedule.getEffectiveDate() )

			.setLastUpdated( lastUpdated );
	}


	/**
	 * Describes a finished job run. The type ordinal comes from the job's type, not the
	 * execution's, and the target vid identifies the job. The sub vid identifies the execution,
	 * and the title is the job name. State is the execution state's ordinal.
	 */
	public static TenantAgendaCollectInfo create( final Job job, final JobExecution je ) {
		return create( job )
			.setIdItemExecution( je.getId() )
			.setFinishedExecutionType( job.getType().ordinal() )
			.setFinishedExecutionTargetVid( InventoryTypeService.toVid( job ) )
			.setFinishedExecutionTargetSubVid( InventoryTypeService.toVid( je ) )
			.setFinishedExecutionTitle( job.getName() )
			.setFinishedExecutionState( je.getState().ordinal() )
			.setFinishedExecutionStarted( je.getStarted() )
			.setFinishedExecutionEnd( je.getFinished() );
	}


	/**
	 * Sets the identity fields both public job factories share and fixes the type to JOB. Callers
	 * then chain further setters onto the returned record.
	 */
	private static TenantAgendaCollectInfo create( final Job job ) {
		return new TenantAgendaCollectInfo()
			.setName( job.getName() )
			.setVid( InventoryTypeService.toVid( job ) )
			.setType( TenantAgenda.TYPE.JOB )

			.setJobId( job.getId() )
			.setJobType( job.getType() );
	}


	/**
	 * Calls the plain schedule factory first, which sets no name, vid or type, then fills those
	 * from the repository. Unlike the maintenance run factory, the type is chosen by the caller
	 * here rather than fixed.
	 */
	public static TenantAgendaCollectInfo create( final BackupRepository backupRepository, final Schedule schedule,
												  final TenantAgenda.TYPE type,
												  final TenantAgenda.SCHEDULE_REPO_MAINTENANCE_TYPE maintainType,
												  final DateTime lastUpdated ) {
		return create( schedule, lastUpdated )
			.setName( backupRepository.getName() )
			.setVid( InventoryTypeService.toVid( backupRepository ) )
			.setType( type )
			.setSchRepoMaintenanceType( maintainType );
	}


	/**
	 * Produces a schedule snapshot with no name, vid or type. A caller must add those, as the
	 * repository factory does, or the record carries them as null. The boolean flags are read
	 * through the schedule's is-accessors.
	 */
	public static TenantAgendaCollectInfo create( final Schedule schedule, final DateTime lastUpdated ) {
		return new TenantAgendaCollectInfo()
			.setSchUuid( schedule.getUuid() )
			.setSchName( schedule.getName() )
			.setSchReferenceTime( schedule.getReferenceTime() )
			.setSchEffectiveDate( schedule.getEffectiveDate() )
			.setSchType( schedule.getType() )
			.setSchStartTime( schedule.getStartTime() )
			.setSchEndTime( schedule.getEndTime() )
			.setSchEveryType( schedule.getEveryType() )
			.setSchTimezone( schedule.getTimezone() )
			.setOn( schedule.getOn() )
			.setSchEvery( schedule.getEvery() )
			.setSchTriggerItem( schedule.getTriggerItem() )
			.setSchTriggerItemSchedule( schedule.getTriggerItemSchedule() )
			.setSchTriggerRunType( schedule.getTriggerRunType() )
			.setSchTriggerEvents( schedule.getTriggerEvents() != null ? schedule.getTriggerEvents() : null )

			.setSchMonthlyEveryType( schedule.getMonthlyEveryType() )
			.setSchDayOfWeek( schedule.getDayOfWeek() )
			.setSchDayOfMonth( schedule.getDayOfMonth() )
			.setSchMonth( schedule.getMonth() )

			.setSchSilent( schedule.isSilent() )
			.setSchCalculateFromNow( schedule.isCalculateFromNow() )
			.setSchRunNow( schedule.isRunNow() )
			.setSchRunOnce( schedule.isRunOnce() )

			.setLastUpdated( lastUpdated );
	}


	/**
	 * Describes a finished repository maintenance run. The repository vid fills both vid and
	 * finishedExecutionTargetVid. The execution vid goes into the sub vid. Name uses getName while
	 * the title uses getNameDesired, so the two can differ.
	 */
	public static TenantAgendaCollectInfo create( final BackupRepository backupRepository,
												  final MaintenanceExecution execution ) {
		return new TenantAgendaCollectInfo()
			.setName( backupRepository.getName() )
			.setVid( InventoryTypeService.toVid( backupRepository ) )
			.setType( TenantAgenda.TYPE.REPO_MAINTENANCE )
			.setIdItemExecution( execution.getId() )
			.setFinishedExecutionType( execution.getType().ordinal() )
			.setFinishedExecutionTargetVid( InventoryTypeService.toVid( backupRepository ) )
			.setFinishedExecutionTargetSubVid( InventoryTypeService.toVid( execution ) )
			.setFinishedExecutionTitle( backupRepository.getNameDesired() )
			.setFinishedExecutionState( execution.getState().ordinal() )
			.setFinishedExecutionStarted( execution.getStarted() )
			.setFinishedExecutionEnd( execution.getFinished() );
	}


	/**
	 * Describes a finished self-backup run. Name and title are both the localized text for the
	 * same Lang key. Unlike the other execution factories, the target vid here identifies the
	 * execution itself, and neither finishedExecutionType nor the sub vid is set.
	 */
	public static TenantAgendaCollectInfo create( final String selfBackupVid,
												  final SelfBackupExecution execution ) {
		return new TenantAgendaCollectInfo()
			.setName( Lang.get( "calendar.event.selfbackup.title" ) )
			.setVid( selfBackupVid )
			.setType( TenantAgenda.TYPE.SELF_BACKUP )
			.setIdItemExecution( execution.getId() )
			.setFinishedExecutionTargetVid( InventoryTypeService.toVid( execution ) )
			.setFinishedExecutionTitle( Lang.get( "calendar.event.selfbackup.title" ) )
			.setFinishedExecutionState( execution.getState().ordinal() )
			.setFinishedExecutionStarted( execution.getStarted() )
			.setFinishedExecutionEnd( execution.getFinished() );
	}


	@Override
	public String toString() {
		return "TenantAgendaCollectInfo{" +
			"vid='" + vid + '\'' +
			", type=" + type +
			", name='" + name + '\'' +
			", createdTime=" + createdTime +
			", running=" + running +
			", autoCreatedTime=" + autoCreatedTime +
			", autoTimezoneStr='" + autoTimezoneStr + '\'' +
			", schUuid='" + schUuid + '\'' +
			", schSilent=" + schSilent +
			", schCalculateFromNow=" + schCalculateFromNow +
			", schRunNow=" + schRunNow +
			", schRunOnce=" + schRunOnce +
			", schRepoMaintenanceType=" + schRepoMaintenanceType +
			", schName='" + schName + '\'' +
			", schReferenceTime=" + schReferenceTime +
			", schEffectiveDate=" + schEffectiveDate +
			", schType=" + schType +
			", schStartTime=" + schStartTime +
			", schEndTime=" + schEndTime +
			", schEveryType=" + schEveryType +
			", schEvery=" + schEvery +
			", schTriggerItem='" + schTriggerItem + '\'' +
			", schTriggerItemSchedule=" + schTriggerItemSchedule +
			", schTriggerRunType=" + schTriggerRunType +
			", schTriggerEvents=" + Arrays.toString( schTriggerEvents ) +
			", schMonthlyEveryType=" + schMonthlyEveryType +
			", schDayOfWeek=" + schDayOfWeek +
			", schDayOfMonth=" + schDayOfMonth +
			", schMonth=" + schMonth +
			", schTimezone='" + schTimezone + '\'' +
			", jobId=" + jobId +
			", jobType=" + jobType +
			", jobSchId=" + jobSchId +
			", jobSchEnabled=" + jobSchEnabled +
			", jobSchRetentionType=" + jobSchRetentionType +
			", on=" + on +
			", jobSchNextTriggeredRun=" + jobSchNextTriggeredRun +
			", jobSchNextTriggeredRunType=" + jobSchNextTriggeredRunType +
			", jobSchNextRun=" + jobSchNextRun +
			", jobSchPreviousNextRun=" + jobSchPreviousNextRun +
			", jobSchPosition=" + jobSchPosition +
			", jobSchCustomKeepSavepointCount=" + jobSchCustomKeepSavepointCount +
			", jobSchCustomKeepSavepointType=" + jobSchCustomKeepSavepointType +
			", jobSchKeepImmutableSavepointCount=" + jobSchKeepImmutableSavepointCount +
			", jobSchEstimatedMillis=" + jobSchEstimatedMillis +
			", jobSchJobEnabledForProcessing=" + jobSchJobEnabledForProcessing +
			", idItemExecution=" + idItemExecution +
			", finishedExecutionType=" + finishedExecutionType +
			", finishedExecutionTargetVid='" + finishedExecutionTargetVid + '\'' +
			", finishedExecutionTargetSubVid='" + finishedExecutionTargetSubVid + '\'' +
			", finishedExecutionTitle='" + finishedExecutionTitle + '\'' +
			", finishedExecutionState=" + finishedExecutionState +
			", finishedExecutionStarted=" + finishedExecutionStarted +
			", finishedExecutionEnd=" + finishedExecutionEnd +
			'}';
	}
}
