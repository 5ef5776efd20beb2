/*
 * Stores one backup repository's maintenance settings as a JPA entity, keeping almost every
 * setting twice: a live value and a "Desired" value that holds a pending edit. Callers stage an
 * edit through the Desired setters and then commit it with applyEditChanges, which copies each
 * desired value onto its live twin, or discard it with rollbackEditChanges, which copies the live
 * values back over the desired ones. Schedules are persisted as strings and converted by
 * ScheduleUtils inside their accessors, where each getter also stamps the matching
 * last-run-attempt time onto the parsed Schedule as its reference time. cloneInstance and
 * updateItem both go through the private update method, which copies every field except id from
 * another instance.
 */
package com.company.product.services.backup.repository.model;

import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.schedule.util.ScheduleUtils;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access makes Hibernate read and write the fields directly, so the Schedule-typed getters
 * and setters, which sit over String columns, are not used for mapping; the READ_WRITE cache lets
 * the second-level cache hold these rows while keeping them in step with updates.
 */
@Entity
@Table(name = "BackupRepositoryMaintenanceInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackupRepositoryMaintenanceInfo
{
	/**
	 *  The unique identifier for this maintenance info.
	 */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Whether or not self-healing is enabled
     */
    @Basic
    @Column(name = "Selfheal", nullable = false)
    private Boolean selfHeal;
    /**
     * The desired new value for {@link #selfHeal}
     */
    @Basic
    @Column(name = "SelfhealDesired", nullable = false)
    private Boolean selfHealDesired;

    /**
     * Live flag paired with useSelfHealScheduleDesired; like the other Boolean columns here it is
     * declared NOT NULL, so it needs a value before the entity is stored.
     */
    @Basic
    @Column(name = "UseSelfHealSchedule", nullable = false)
    private Boolean useSelfHealSchedule;
    /**
     * Staged value for useSelfHealSchedule, committed by applyEditChanges and reset by
     * rollbackEditChanges.
     */
    @Basic
    @Column(name = "UseSelfHealScheduleDesired", nullable = false)
	private Boolean useSelfHealScheduleDesired;
    /**
     * The self-heal schedule - how frequently we should run this job.
     */
    @Basic
    @Column(name = "SelfHealSchedule", nullable = true)
    private String selfHealSchedule;
    /**
     * The desired new value for {@link #selfHealSchedule}
     */
    @Basic
    @Column(name = "SelfHealScheduleDesired", nullable = true)
	private String selfHealScheduleDesired;

    /**
     * Whether or not we should run scheduled 'self-healing' jobs that would conflict with another scheduled job.
     */
    @Basic
    @Column(name = "SelfHealOverrideJobs", nullable = false)
    private Boolean selfHealOverrideJobs;
    /**
     * The desired new value for {@link #selfHealOverrideJobs}
     */
    @Basic
    @Column(name = "SelfHealOverrideJobsDesired", nullable = false)
    private Boolean selfHealOverrideJobsDesired;
    
    /**
     * The last time we scheduled a self-heal job to run. Used for scheduling.
     */
    @Column(name = "LastScheduledSelfHealRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledSelfHealRunAttempt; 
    
    /**
     * The last time that the self heal schedule was updated effectively
     */
    @Column(name = "LastUpdatedScheduledSelfHeal")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastUpdatedScheduledSelfHeal; 
    
    /**
     * Live flag paired with useVerificationScheduleDesired and moved between the two by the apply
     * and rollback methods.
     */
    @Basic
    @Column(name = "UseVerificationSchedule", nullable = false)
    private Boolean useVerificationSchedule;
    /**
     * Staged value for useVerificationSchedule; the column is NOT NULL, so rollbackEditChanges or
     * an explicit set must fill it before the first save.
     */
    @Basic
    @Column(name = "UseVerificationScheduleDesired", nullable = false)
	private Boolean useVerificationScheduleDesired;
    /**
     * The scheduled time to run verification jobs on the backups in this repository. 
     */
    @Basic
    @Column(name = "VerificationSchedule", nullable = true)
    private String verificationSchedule;
    /**
     * The desired new value for {@link #verificationSchedule}
     */
    @Basic
    @Column(name = "VerificationScheduleDesired", nullable = true)
	private String verificationScheduleDesired;
    /**
     * Whether or not we should run scheduled 'verification' jobs that would conflict with another scheduled job.
     */
    @Basic
    @Column(name = "VerificationOverrideJobs", nullable = false)
    private Boolean verificationOverrideJobs;
    /**
     * The desired new value for {@link #verificationOverrideJobs}
     */
    @Basic
    @Column(name = "VerificationOverrideJobsDesired", nullable = false)
    private Boolean verificationOverrideJobsDesired;
    
    /**
     * Reference time handed to both the live and the desired verification Schedule by their
     * getters; applyEditChanges and rollbackEditChanges leave it unchanged.
     */
    @Column(name = "LastScheduledVerificationRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledVerificationRunAttempt; 
    
    /**
     * Only written through its own setter and by update; no method in this class sets it when the
     * verification schedule itself changes.
     */
    @Column(name = "LastUpdatedVerificationSchedule")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastUpdatedVerificationSchedule; 
    
    /**
     * Live flag paired with useConsolidationScheduleDesired.
     */
    @Basic
    @Column(name = "UseConsolidationSchedule", nullable = false)
    private Boolean useConsolidationSchedule;
    /**
     * Staged value for useConsolidationSchedule, committed by applyEditChanges.
     */
    @Basic
    @Column(name = "UseConsolidationScheduleDesired", nullable = false)
	private Boolean useConsolidationScheduleDesired;

    /**
     * The scheduled time to run consolidation jobs on the backups in this repository. 
     */
    @Basic
    @Column(name = "ConsolidationSchedule", nullable = true)
    private String consolidationSchedule;
    /**
     * The desired new value for {@link #consolidationSchedule}
     */
    @Basic
    @Column(name = "ConsolidationScheduleDesired", nullable = true)
	private String consolidationScheduleDesired;
    
    /**
     * Whether or not we should run scheduled 'consolidation' jobs that would conflict with another scheduled job.
     */
    @Basic
    @Column(name = "consolidationOverrideJobs", nullable = false)
    private Boolean consolidationOverrideJobs;
    /**
     * The desired new value for {@link #consolidationOverrideJobs}
     */
    @Basic
    @Column(name = "consolidationOverrideJobsDesired", nullable = false)
    private Boolean consolidationOverrideJobsDesired;
    
    /**
     * Reference time given to both consolidation Schedule getters, so the live and desired
     * schedules always share the same last attempt.
     */
    @Column(name = "LastScheduledConsolidationRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledConsolidationRunAttempt; 
    
    /**
     * Written only through its setter and by update, like the other last-updated timestamps.
     */
    @Column(name = "LastUpdatedScheduledConsolidation")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastUpdatedScheduledConsolidation; 

    /**
     * Live flag paired with useDetachScheduleDesired; unlike self-heal, verification and
     * consolidation, detach has no override-jobs flag.
     */
    @Basic
    @Column(name = "UseDetachSchedule", nullable = false)
    private Boolean useDetachSchedule;
    /**
     * Staged value for useDetachSchedule.
     */
    @Basic
    @Column(name = "UseDetachScheduleDesired", nullable = false)
	private Boolean useDetachScheduleDesired;
    /**
     * The scheduled time to run detach jobs on the backups in this repository. 
     */
    @Basic
    @Column(name = "DetachSchedule", nullable = true)
    private String detachSchedule;
    /**
     * The desired new value for {@link #detachSchedule}
     */
    @Basic
    @Column(name = "DetachScheduleDesired", nullable = true)
	private String detachScheduleDesired;
    
    /**
     * The scheduled time to run attach jobs on the backups in this repository. 
     */
    @Basic
    @Column(name = "AttachSchedule", nullable = true)
    private String attachSchedule;
    /**
     * The desired new value for {@link #attachSchedule}
     */
    @Basic
    @Column(name = "AttachScheduleDesired", nullable = true)
	private String attachScheduleDesired;
    
    /**
     * Live flag for the attach settings; the attach schedule has no use flag of its own, so this
     * pair is the only attach Boolean moved by apply and rollback.
     */
    @Basic
    @Column(name = "DeleteAndRecreateOnAttach", nullable = false)
    private Boolean deleteAndRecreateOnAttach;
    /**
     * The desired new value for {@link #deleteAndRecreateOnAttach}
     */
    @Basic
    @Column(name = "DeleteAndRecreateOnAttachDesired", nullable = false)
    private Boolean deleteAndRecreateOnAttachDesired;
    
    /**
     * Reference time for both detach Schedule getters; detach and attach have no last-updated
     * timestamp, only these run-attempt times.
     */
    @Column(name = "LastScheduledDetachRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledDetachRunAttempt; 
    
    /**
     * Reference time for both attach Schedule getters.
     */
    @Column(name = "LastScheduledAttachRunAttempt")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastScheduledAttachRunAttempt; 
    
    /**
     * Discards a pending edit by making every desired field equal its live field again; for
     * example with selfHeal true and selfHealDesired set to false by an edit, this call sets
     * selfHealDesired back to true. The run-attempt and last-updated timestamps have no desired
     * copy and are left as they are.
     */
    public BackupRepositoryMaintenanceInfo rollbackEditChanges()
    {
    	// Each setter returns this, which lets the Boolean pairs be copied in one chain.
    	setSelfHealDesired(getSelfHeal())
    		.setUseSelfHealScheduleDesired(getUseSelfHealSchedule())
    		.setSelfHealOverrideJobsDesired(getSelfHealOverrideJobs())
    		.setUseVerificationScheduleDesired(getUseVerificationSchedule())
    		.setVerificationOverrideJobsDesired(getVerificationOverrideJobs())
    		.setUseConsolidationScheduleDesired(getUseConsolidationSchedule())
    		.setConsolidationOverrideJobsDesired(getConsolidationOverrideJobs())
    		.setUseDetachScheduleDesired(getUseDetachSchedule())
    		.setDeleteAndRecreateOnAttachDesired(getDeleteAndRecreateOnAttach());
    	
    	// Schedule strings are copied as raw field values instead of through the Schedule getters
    	// and setters, so each value moves unchanged, with no parse, no re-serialisation and no
    	// reference time applied.
    	this.selfHealScheduleDesired = this.selfHealSchedule;
    	this.verificationScheduleDesired = this.verificationSchedule;
    	this.consolidationScheduleDesired = this.consolidationSchedule;
    	this.detachScheduleDesired = this.detachSchedule;
    	this.attachScheduleDesired = this.attachSchedule;
 
        return this;
    }

    /**
     * Commits a pending edit by copying every desired field onto its live field; for example
     * useVerificationScheduleDesired true over useVerificationSchedule false leaves both true
     * afterwards. The desired fields keep their values, so a later rollbackEditChanges restores
     * the same state.
     */
    public BackupRepositoryMaintenanceInfo applyEditChanges()
    {
    	setSelfHeal(getSelfHealDesired())
			.setUseSelfHealSchedule(getUseSelfHealScheduleDesired())
			.setSelfHealOverrideJobs(getSelfHealOverrideJobsDesired())
			.setUseVerificationSchedule(getUseVerificationScheduleDesired())
			.setVerificationOverrideJobs(getVerificationOverrideJobsDesired())
			.setUseConsolidationSchedule(getUseConsolidationScheduleDesired())
			.setConsolidationOverrideJobs(getConsolidationOverrideJobsDesired())
			.setUseDetachSchedule(getUseDetachScheduleDesired())
			.setDeleteAndRecreateOnAttach(getDeleteAndRecreateOnAttachDesired())
			.setUseDetachSchedule(getUseDetachScheduleDesired())
			.setDeleteAndRecreateOnAttach(getDeleteAndRecreateOnAttachDesired());
    	
    	// As in rollbackEditChanges, the schedule strings are assigned directly, so the live
    	// schedule becomes exactly the stored desired string.
    	this.selfHealSchedule = this.selfHealScheduleDesired;
    	this.verificationSchedule = this.verificationScheduleDesired;
    	this.consolidationSchedule = this.consolidationScheduleDesired;
    	this.detachSchedule = this.detachScheduleDesired;
    	this.attachSchedule = this.attachScheduleDesired;

    	return this;
    }
    
    /**
     * Null until the entity is first inserted, since IDENTITY generation leaves the database to
     * assign the key.
     */
    public Long getId()
    {
        return id;
    }

    public void setId(Long id)
    {
        this.id = id;
    }

    public Boolean getSelfHeal()
    {
        return selfHeal;
    }

    public BackupRepositoryMaintenanceInfo setSelfHeal(Boolean selfHeal)
    {
        this.selfHeal = selfHeal;
        return this;
    }

    public Boolean getSelfHealDesired()
    {
        return selfHealDesired;
    }

    public BackupRepositoryMaintenanceInfo setSelfHealDesired(Boolean selfHealDesired)
    {
        this.selfHealDesired = selfHealDesired;
        return this;
    }

    /**
     * @return the useSelfHealSchedule
     */
    public Boolean getUseSelfHealSchedule()
    {
        return useSelfHealSchedule;
    }


    /**
     * @param useSelfHealSchedule the useSelfHealSchedule to set
     */
    public BackupRepositoryMaintenanceInfo setUseSelfHealSchedule(Boolean useSelfHealSchedule)
    {
        this.useSelfHealSchedule = useSelfHealSchedule;
        return this;
    }

    /**
     * @return the useSelfHealScheduleDesired
     */
    public Boolean getUseSelfHealScheduleDesired()
    {
        return useSelfHealScheduleDesired;
    }


    /**
     * @param useSelfHealScheduleDesired the useSelfHealScheduleDesired to set
     */
    public BackupRepositoryMaintenanceInfo setUseSelfHealScheduleDesired(Boolean useSelfHealScheduleDesired)
    {
        this.useSelfHealScheduleDesired = useSelfHealScheduleDesired;
        return this;
    }

    /**
     * Parses the stored string on every call; when parsing yields null the method returns null
     * instead of calling setReferenceTime, and otherwise the schedule carries
     * lastScheduledSelfHealRunAttempt, which may itself be null, as its reference time. The entity
     * keeps only the string, so changes made to the returned Schedule have no effect until it is
     * passed back to setSelfHealSchedule.
     */
    public Schedule getSelfHealSchedule()
    {
    	Schedule schedule = ScheduleUtils.fromScheduleString(this.selfHealSchedule);
        return schedule == null ? null : schedule.setReferenceTime(lastScheduledSelfHealRunAttempt);
    }

    /**
     * Stores only the string that ScheduleUtils produces; no reference time is set here, because
     * the getter supplies it from lastScheduledSelfHealRunAttempt.
     */
    public BackupRepositoryMaintenanceInfo setSelfHealSchedule(Schedule selfHealSchedule)
    {
        this.selfHealSchedule = ScheduleUtils.toScheduleString(selfHealSchedule);
        return this;
    }

    /**
     * Uses the same run-attempt time as the live self-heal schedule, so the desired and live
     * schedules are measured from the same reference point.
     */
    public Schedule getSelfHealScheduleDesired()
    {
    	Schedule schedule = ScheduleUtils.fromScheduleString(this.selfHealScheduleDesired);
        return schedule == null ? null : schedule.setReferenceTime(lastScheduledSelfHealRunAttempt);
    }

    /**
     * Stages a new self-heal schedule; the live schedule changes only when applyEditChanges runs.
     */
    public BackupRepositoryMaintenanceInfo setSelfHealScheduleDesired(Schedule selfHealScheduleDesired)
    {
        this.selfHealScheduleDesired = ScheduleUtils.toScheduleString(selfHealScheduleDesired);
        return this;
    }

    /**
     * Live override flag, committed from selfHealOverrideJobsDesired by applyEditChanges.
     */
    public Boolean getSelfHealOverrideJobs()
    {
        return selfHealOverrideJobs;
    }

    public BackupRepositoryMaintenanceInfo setSelfHealOverrideJobs(Boolean selfHealOverrideJobs)
    {
        this.selfHealOverrideJobs = selfHealOverrideJobs;
        return this;
    }

    /**
     * Staged override value, reset from the live flag by rollbackEditChanges.
     */
    public Boolean getSelfHealOverrideJobsDesired()
    {
        return selfHealOverrideJobsDesired;
    }

    public BackupRepositoryMaintenanceInfo setSelfHealOverrideJobsDesired(Boolean selfHealOverrideJobsDesired)
    {
        this.selfHealOverrideJobsDesired = selfHealOverrideJobsDesired;
        return this;
    }

    /**
     * Live consolidation flag, set from its desired twin by applyEditChanges.
     */
    public Boolean getUseConsolidationSchedule()
    {
        return useConsolidationSchedule;
    }


    public BackupRepositoryMaintenanceInfo setUseConsolidationSchedule(Boolean useConsolidationSchedule)
    {
        this.useConsolidationSchedule = useConsolidationSchedule;
        return this;
    }

    /**
     * @return the useConsolidationScheduleDesired
     */
    public Boolean getUseConsolidationScheduleDesired()
    {
        return useConsolidationScheduleDesired;
    }


    /**
     * @param useConsolidationScheduleDesired the useConsolidationScheduleDesired to set
     */
    public BackupRepositoryMaintenanceInfo setUseConsolidationScheduleDesired(Boolean useConsolidationScheduleDesired)
    {
        this.useConsolidationScheduleDesired = useConsolidationScheduleDesired;
        return this;
    }

    /**
     * Same parse-then-stamp pattern as getSelfHealSchedule, with
     * lastScheduledConsolidationRunAttempt as the reference time and null returned when parsing
     * yields nothing.
     */
    public Schedule getConsolidationSchedule()
    {
    	Schedule schedule = ScheduleUtils.fromScheduleString(this.consolidationSchedule);
        return schedule == null ? null : schedule.setReferenceTime(lastScheduledConsolidationRunAttempt);
    }

    /**
     * Serialises through ScheduleUtils; the reference time is not stored with it.
     */
    public BackupRepositoryMaintenanceInfo setConsolidationSchedule(Schedule consolidationSchedule)
    {
        this.consolidationSchedule = ScheduleUtils.toScheduleString(consolidationSchedule);
        return this;
    }

    /**
     * Desired consolidation schedule, stamped with the same run-attempt time as the live one.
     */
    public Schedule getConsolidationScheduleDesired()
    {
    	Schedule schedule = ScheduleUtils.fromScheduleString(this.consolidationScheduleDesired);
        return schedule == null ? null : schedule.setReferenceTime(lastScheduledConsolidationRunAttempt);
    }

    /**
     * Stages a consolidation schedule for applyEditChanges to commit.
     */
    public BackupRepositoryMaintenanceInfo setConsolidationScheduleDesired(Schedule consolidationScheduleDesired)
    {
        this.consolidationScheduleDesired = ScheduleUtils.toScheduleString(consolidationScheduleDesired);
        return this;
    }

    /**
     * Live consolidation override flag.
     */
    public Boolean getConsolidationOverrideJobs()
    {
        return consolidationOverrideJobs;
    }

    public BackupRepositoryMaintenanceInfo setConsolidationOverrideJobs(Boolean consolidationOverrideJobs)
    {
        this.consolidationOverrideJobs = consolidationOverrideJobs;
        return this;
    }

    /**
     * Staged consolidation override value.
     */
    public Boolean getConsolidationOverrideJobsDesired()
    {
        return consolidationOverrideJobsDesired;
    }

    public BackupRepositoryMaintenanceInfo setConsolidationOverrideJobsDesired(Boolean consolidationOverrideJobsDesired)
    {
        this.consolidationOverrideJobsDesired = consolidationOverrideJobsDesired;
        return this;
    }

    /**
     * @return the useVerificationSchedule
     */
    public Boolean getUseVerificationSchedule()
    {
        return useVerificationSchedule;
    }


    /**
     * @param useVerificationSchedule the useVerificationSchedule to set
     */
    public BackupRepositoryMaintenanceInfo setUseVerificationSchedule(Boolean useVerificationSchedule)
    {
        this.useVerificationSchedule = useVerificationSchedule;
        return this;
    }

    /**
     * @return the useVerificationScheduleDesired
     */
    public Boolean getUseVerificationScheduleDesired()
    {
        return useVerificationScheduleDesired;
    }


    /**
     * @param useVerificationScheduleDesired the useVerificationScheduleDesired to set
     */
    public BackupRepositoryMaintenanceInfo setUseVerificationScheduleDesired(Boolean useVerificationScheduleDesired)
    {
        this.useVerificationScheduleDesired = useVerificationScheduleDesired;
        return this;
    }

    /**
     * Live verification override flag.
     */
    public Boolean getVerificationOverrideJobs()
    {
        return verificationOverrideJobs;
    }

    public BackupRepositoryMaintenanceInfo setVerificationOverrideJobs(Boolean verificationOverrideJobs)
    {
        this.verificationOverrideJobs = verificationOverrideJobs;
        return this;
    }

    /**
     * Staged verification override value.
     */
    public Boolean getVerificationOverrideJobsDesired()
    {
        return verificationOverrideJobsDesired;
    }

    public BackupRepositoryMaintenanceInfo setVerificationOverrideJobsDesired(Boolean verificationOverrideJobsDesired)
    {
        this.verificationOverrideJobsDesired = verificationOverrideJobsDesired;
        return this;
    }

    /**
     * Parses verificationSchedule and stamps lastScheduledVerificationRunAttempt on the result,
     * returning null when parsing yields null.
     */
    public Schedule getVerificationSchedule()
    {
    	Schedule schedule = ScheduleUtils.fromScheduleString(this.verificationSchedule);
        return schedule == null ? null : schedule.setReferenceTime(lastScheduledVerificationRunAttempt);
    }

    /**
     * Stores the string form only; edits made to a Schedule after this call are not seen by the
     * entity.
     */
    public BackupRepositoryMaintenanceInfo setVerificationSchedule(Schedule verificationSchedule)
    {
        this.verificationSchedule = ScheduleUtils.toScheduleString(verificationSchedule);
        return this;
    }

    /**
     * Desired verification schedule, sharing the live schedule's reference time.
     */
    public Schedule getVerificationScheduleDesired()
    {
    	Schedule schedule = ScheduleUtils.fromScheduleString(this.verificationScheduleDesired);
        return schedule == null ? null : schedule.setReferenceTime(lastScheduledVerificationRunAttempt);
    }

    /**
     * Stages a verification schedule until applyEditChanges copies the string to
     * verificationSchedule.
     */
    public BackupRepositoryMaintenanceInfo setVerificationScheduleDesired(Schedule verificationScheduleDesired)
    {
        this.verificationScheduleDesired = ScheduleUtils.toScheduleString(verificationScheduleDesired);
        return this;
    }
    
    /**
     * @return the useDetachSchedule
     */
    public Boolean getUseDetachSchedule()
    {
        return useDetachSchedule;
    }


    /**
     * @param useDetachSchedule the useDetachSchedule to set
     */
    public BackupRepositoryMaintenanceInfo setUseDetachSchedule(Boolean useDetachSchedule)
    {
        this.useDetachSchedule = useDetachSchedule;
        return this;
    }

    /**
     * @return the useDetachScheduleDesired
     */
    public Boolean getUseDetachScheduleDesired()
    {
        return useDetachScheduleDesired;
    }


    /**
     * @param useDetachScheduleDesired the useDetachScheduleDesired to set
     */
    public BackupRepositoryMaintenanceInfo setUseDetachScheduleDesired(Boolean useDetachScheduleDesired)
    {
        this.useDetachScheduleDesired = useDetachScheduleDesired;
        return this;
    }
    
    /**
     * Stores the detach schedule string; the getter below adds lastScheduledDetachRunAttempt as
     * the reference time when it reads the string back.
     */
    public BackupRepositoryMaintenanceInfo setDetachSchedule(Schedule schedule)
    {
        this.detachSchedule = ScheduleUtils.toScheduleString(schedule);
        return this;
    }

    /**
     * Returns null when parsing yields null; otherwise the schedule's reference time is the last
     * detach run attempt.
     */
    public Schedule getDetachSchedule()
    {
    	Schedule schedule = ScheduleUtils.fromScheduleString(this.detachSchedule);
        return schedule == null ? null : schedule.setReferenceTime(lastScheduledDetachRunAttempt);
    }
    
    /**
     * Stages a detach schedule for applyEditChanges.
     */
    public BackupRepositoryMaintenanceInfo setDetachScheduleDesired(Schedule schedule)
    {
        this.detachScheduleDesired = ScheduleUtils.toScheduleString(schedule);
        return this;
    }

    /**
     * Desired detach schedule, stamped with the same detach run-attempt time.
     */
    public Schedule getDetachScheduleDesired()
    {
    	Schedule schedule = ScheduleUtils.fromScheduleString(this.detachScheduleDesired);
        return schedule == null ? null : schedule.setReferenceTime(lastScheduledDetachRunAttempt);
    }

    /**
     * Stores the attach schedule string; attach is committed by applyEditChanges even though it
     * has no use flag.
     */
    public BackupRepositoryMaintenanceInfo setAttachSchedule(Schedule schedule)
    {
        this.attachSchedule = ScheduleUtils.toScheduleString(schedule);
        return this;
    }

    /**
     * Reference time comes from lastScheduledAttachRunAttempt, kept separate from the detach time.
     */
    public Schedule getAttachSchedule()
    {
    	Schedule schedule = ScheduleUtils.fromScheduleString(this.attachSchedule);
        return schedule == null ? null : schedule.setReferenceTime(lastScheduledAttachRunAttempt);
    }
    
    /**
     * Stages an attach schedule.
     */
    public BackupRepositoryMaintenanceInfo setAttachScheduleDesired(Schedule schedule)
    {
        this.attachScheduleDesired = ScheduleUtils.toScheduleString(schedule);
        return this;
    }

    /**
     * Desired attach schedule with the attach run-attempt time as reference.
     */
    public Schedule getAttachScheduleDesired()
    {
    	Schedule schedule = ScheduleUtils.fromScheduleString(this.attachScheduleDesired);
        return schedule == null ? null : schedule.setReferenceTime(lastScheduledAttachRunAttempt);
    }

    /**
     * @return the deleteAndRecreateOnAttach
     */
    public Boolean getDeleteAndRecreateOnAttach()
    {
        return deleteAndRecreateOnAttach;
    }

    /**
     * @param deleteAndRecreateOnAttach the deleteAndRecreateOnAttach to set
     */
    public BackupRepositoryMaintenanceInfo setDeleteAndRecreateOnAttach(Boolean deleteAndRecreateOnAttach)
    {
        this.deleteAndRecreateOnAttach = deleteAndRecreateOnAttach;
        return this;
    }

    /**
     * @return the deleteAndRecreateOnAttachDesired
     */
    public Boolean getDeleteAndRecreateOnAttachDesired()
    {
        return deleteAndRecreateOnAttachDesired;
    }

    /**
     * @param deleteAndRecreateOnAttachDesired the deleteAndRecreateOnAttachDesired to set
     */
    public BackupRepositoryMaintenanceInfo setDeleteAndRecreateOnAttachDesired(Boolean deleteAndRecreateOnAttachDesired)
    {
        this.deleteAndRecreateOnAttachDesired = deleteAndRecreateOnAttachDesired;
        return this;
    }

    /**
     * @return the lastScheduledDetachRunAttempt
     */
    public DateTime getLastScheduledDetachRunAttempt()
    {
        return lastScheduledDetachRunAttempt;
    }

    /**
     * @param lastScheduledDetachRunAttempt the lastScheduledDetachRunAttempt to set
     */
    public BackupRepositoryMaintenanceInfo setLastScheduledDetachRunAttempt(DateTime lastScheduledDetachRunAttempt)
    {
        this.lastScheduledDetachRunAttempt = lastScheduledDetachRunAttempt;
        return this;
    }

    /**
     * @return the lastScheduledAttachRunAttempt
     */
    public DateTime getLastScheduledAttachRunAttempt()
    {
        return lastScheduledAttachRunAttempt;
    }

    /**
     * @param lastScheduledAttachRunAttempt the lastScheduledAttachRunAttempt to set
     */
    public BackupRepositoryMaintenanceInfo setLastScheduledAttachRunAttempt(DateTime lastScheduledAttachRunAttempt)
    {
        this.lastScheduledAttachRunAttempt = lastScheduledAttachRunAttempt;
        return this;
    }

    /**
     * @return the lastScheduledConsolidationRunAttempt
     */
    public DateTime getLastScheduledConsolidationRunAttempt()
    {
        return lastScheduledConsolidationRunAttempt;
    }

    /**
     * @param lastScheduledConsolidationRunAttempt the lastScheduledConsolidationRunAttempt to set
     */
    public BackupRepositoryMaintenanceInfo setLastScheduledConsolidationRunAttempt(
            DateTime lastScheduledConsolidationRunAttempt)
    {
        this.lastScheduledConsolidationRunAttempt = lastScheduledConsolidationRunAttempt;
        return this;
    }

    /**
     * @return the lastUpdatedScheduledConsolidation
     */
    public DateTime getLastUpdatedScheduledConsolidation()
    {
        return lastUpdatedScheduledConsolidation;
    }

    /**
     * @param lastUpdatedScheduledConsolidation the lastUpdatedScheduledConsolidation to set
     */
    public BackupRepositoryMaintenanceInfo setLastUpdatedScheduledConsolidation(DateTime lastUpdatedScheduledConsolidation)
    {
        this.lastUpdatedScheduledConsolidation = lastUpdatedScheduledConsolidation;
        return this;
    }

    /**
     * @return the lastScheduledVerificationRunAttempt
     */
    public DateTime getLastScheduledVerificationRunAttempt()
    {
        return lastScheduledVerificationRunAttempt;
    }

    /**
     * @param lastScheduledVerificationRunAttempt the lastScheduledVerificationRunAttempt to set
     */
    public BackupRepositoryMaintenanceInfo setLastScheduledVerificationRunAttempt(
            DateTime lastScheduledVerificationRunAttempt)
    {
        this.lastScheduledVerificationRunAttempt = lastScheduledVerificationRunAttempt;
        return this;
    }

    /**
     * @return the lastUpdatedVerificationSchedule
     */
    public DateTime getLastUpdatedVerificationSchedule()
    {
        return lastUpdatedVerificationSchedule;
    }

    /**
     * @param lastUpdatedVerificationSchedule the lastUpdatedVerificationSchedule to set
     */
    public BackupRepositoryMaintenanceInfo setLastUpdatedVerificationSchedule(DateTime lastUpdatedVerificationSchedule)
    {
        this.lastUpdatedVerificationSchedule = lastUpdatedVerificationSchedule;
        return this;
    }
    /**
     * @return the lastScheduledSelfHealRunAttempt
     */
    public DateTime getLastScheduledSelfHealRunAttempt()
    {
        return lastScheduledSelfHealRunAttempt;
    }

    /**
     * @param lastScheduledSelfHealRunAttempt the lastScheduledSelfHealRunAttempt to set
     */
    public BackupRepositoryMaintenanceInfo setLastScheduledSelfHealRunAttempt(DateTime lastScheduledSelfHealRunAttempt)
    {
        this.lastScheduledSelfHealRunAttempt = lastScheduledSelfHealRunAttempt;
        return this;
    }

    /**
     * @return the lastUpdatedScheduledSelfHeal
     */
    public DateTime getLastUpdatedScheduledSelfHeal()
    {
        return lastUpdatedScheduledSelfHeal;
    }

    /**
     * @param lastUpdatedScheduledSelfHeal the lastUpdatedScheduledSelfHeal to set
     */
    public BackupRepositoryMaintenanceInfo setLastUpdatedScheduledSelfHeal(DateTime lastUpdatedScheduledSelfHeal)
    {
        this.lastUpdatedScheduledSelfHeal = lastUpdatedScheduledSelfHeal;
        return this;
    }

	/**
	 * Builds a new instance holding a copy of every field except id, so the copy is stored as a
	 * separate row when persisted. The argument is not read by this method.
	 */
	public BackupRepositoryMaintenanceInfo cloneInstance(String masterTenantVid)
    {
		// A fresh instance starts with every field null, including the NOT NULL Booleans, until
		// update fills them.
		BackupRepositoryMaintenanceInfo clone = new BackupRepositoryMaintenanceInfo();
		// Schedules reach the copy through the source's getters and this instance's setters, so
		// they are parsed and re-serialised rather than copied as raw strings.
		clone.update(this);
        return clone;
    }

    /**
     * Overwrites this instance's settings with those of newItem and returns this for chaining; the
     * id is not copied, so the managed row keeps its identity.
     */
    public BackupRepositoryMaintenanceInfo updateItem(BackupRepositoryMaintenanceInfo newItem)
    {
		update(newItem);
        return this;
    }

	/**
	 * Copies every field but id from the given instance through the public accessors, and reads no
	 * state of its own, so the order of the chained calls does not change the result. A null
	 * argument fails on the first getter call.
	 */
	private void update(BackupRepositoryMaintenanceInfo brMaintenanceInfo)
    {
	    // Schedule values pass through getX, which parses and stamps a reference time, and then
	    // setX, which keeps only the serialised string, so only what toScheduleString writes is
	    // stored here.
	    setAttachSchedule(brMaintenanceInfo.getAttachSchedule()).setAttachScheduleDesired(brMaintenanceInfo.getAttachScheduleDesired()).setConsolidationOverrideJobs(brMaintenanceInfo.getConsolidationOverrideJobs())
	            .setConsolidationOverrideJobsDesired(brMaintenanceInfo.getConsolidationOverrideJobsDesired())
	            .setConsolidationSchedule(brMaintenanceInfo.getConsolidationSchedule()).setConsolidationScheduleDesired(brMaintenanceInfo.getConsolidationScheduleDesired())
	            .setDeleteAndRecreateOnAttach(brMaintenanceInfo.getDeleteAndRecreateOnAttach()).setDeleteAndRecreateOnAttachDesired(brMaintenanceInfo.getDeleteAndRecreateOnAttachDesired())
	            .setDetachSchedule(brMaintenanceInfo.getDetachSchedule()).setDetachScheduleDesired(brMaintenanceInfo.getDetachScheduleDesired())
	            .setLastScheduledAttachRunAttempt(brMaintenanceInfo.getLastScheduledAttachRunAttempt()).setLastScheduledConsolidationRunAttempt(brMaintenanceInfo.getLastScheduledConsolidationRunAttempt())
	            .setLastScheduledDetachRunAttempt(brMaintenanceInfo.getLastScheduledDetachRunAttempt()).setLastScheduledSelfHealRunAttempt(brMaintenanceInfo.getLastScheduledSelfHealRunAttempt())
	            .setLastScheduledVerificationRunAttempt(brMaintenanceInfo.getLastScheduledVerificationRunAttempt()).setSelfHeal(brMaintenanceInfo.getSelfHeal())
	            .setSelfHealDesired(brMaintenanceInfo.getSelfHealDesired()).setSelfHealOverrideJobs(brMaintenanceInfo.getSelfHealOverrideJobs())
	            .setSelfHealOverrideJobsDesired(brMaintenanceInfo.getSelfHealOverrideJobsDesired()).setSelfHealSchedule(brMaintenanceInfo.getSelfHealSchedule())
	            .setSelfHealScheduleDesired(brMaintenanceInfo.getSelfHealScheduleDesired()).setUseConsolidationSchedule(brMaintenanceInfo.getUseConsolidationSchedule())
	            .setUseConsolidationScheduleDesired(brMaintenanceInfo.getUseConsolidationScheduleDesired()).setUseDetachSchedule(brMaintenanceInfo.getUseDetachSchedule())
	            .setUseDetachScheduleDesired(brMaintenanceInfo.getUseDetachScheduleDesired()).setUseSelfHealSchedule(brMaintenanceInfo.getUseSelfHealSchedule())
	            .setUseSelfHealScheduleDesired(brMaintenanceInfo.getUseSelfHealScheduleDesired()).setUseVerificationSchedule(brMaintenanceInfo.getUseVerificationSchedule())
	            .setUseVerificationScheduleDesired(brMaintenanceInfo.getUseVerificationScheduleDesired()).setVerificationOverrideJobs(brMaintenanceInfo.getVerificationOverrideJobs())
	            .setVerificationOverrideJobsDesired(brMaintenanceInfo.getVerificationOverrideJobsDesired()).setVerificationSchedule(brMaintenanceInfo.getVerificationSchedule())
	            .setVerificationScheduleDesired(brMaintenanceInfo.getVerificationScheduleDesired()).setLastUpdatedScheduledSelfHeal(brMaintenanceInfo.getLastUpdatedScheduledSelfHeal())
	            .setLastUpdatedVerificationSchedule(brMaintenanceInfo.getLastUpdatedVerificationSchedule())
	            .setLastUpdatedScheduledConsolidation(brMaintenanceInfo.getLastUpdatedScheduledConsolidation());
    }

}
