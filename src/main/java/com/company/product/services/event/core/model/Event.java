/*
 * JPA entity for one row of the Events table, used for both events and alarms, which are told
 * apart by type. It uses field access, so the fluent setters, which all return the entity for
 * chaining, run no logic when a row is loaded. The boolean flags are primitives whose setters map
 * null to false, and the related vids are spread over five fixed columns behind list-style
 * accessors. Two transient counters turn completed steps into the stored progress percentage. They
 * are not persisted, so they return to their initial values when the row is loaded again.
 */
package com.company.product.services.event.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.PlatformEventConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Persisted event or alarm.
 */
@Entity
@Table(name = "Events")
@Access(AccessType.FIELD)
public class Event implements Identifiable {

    /**
     * Matches the Title column length. setTitle does not shorten the text, so callers must keep
     * within this limit.
     */
    public static final int MAX_TITLE_LEN = 1024;
    /**
     * 64 * 1024 = 65536 characters, the length of the Description column.
     */
    public static final int MAX_DESCRIPTION_LEN = 64 * 1024;
    /**
     * Equals the number of RelatedVid columns; both vid accessors size their arrays with it.
     */
    public static final int MAX_RELATED_VIDS = 5;

    /**
     * With IDENTITY generation the database assigns the id on insert, so the id is null until the
     * row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The id of the event's annotation.
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Type", nullable = false)
    private PlatformEventConstants.TYPE type;

    @Basic
    @Column(name = "Severity", nullable = false)
    private PlatformEventConstants.SEVERITY severity;

    /**
     * Ordinal of the source enum.
     */
    @Basic
    @Column(name = "Source", nullable = false)
    private Integer source;

    /**
     * Null for events that report no progress. The step methods below keep it within 0 to 100.
     */
    @Basic
    @Column(name = "Progress")
    private Integer progress;

    @Basic
    @Column(name = "Title", length = MAX_TITLE_LEN)
    private String title;

    @Basic
    @Column(name = "Description", length = MAX_DESCRIPTION_LEN)
    private String description;

    /**
     * The named Hibernate type stores the value as epoch milliseconds in a long column, so the
     * time zone itself is not kept.
     */
    @Basic
    @Column(name = "Added", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    /**
     * Same milliseconds mapping as added. Nothing in this class sets it, so it changes only when a
     * caller sets it.
     */
    @Basic
    @Column(name = "Updated", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "TriggeredByUserId")
    private Long triggeredByUserId;

    /**
     * A primitive, so the value is never null; the Boolean setters below turn null into false.
     */
    @Basic
    @Column(name = "Dismissed", nullable = false)
    private boolean dismissed;

    @Basic
    @Column(name = "Dismissible", nullable = false)
    private boolean dismissible;

    @Basic
    @Column(name = "Hidden", nullable = false)
    private boolean hidden;

    @Basic
    @Column(name = "IsCritical", nullable = false)
    private boolean isCritical;

    @Basic
    @Column(name = "JobId")
    private Long jobId;

    @Basic
    @Column(name = "JobExecutionId")
    private Long jobExecutionId;

    @Basic
    @Column(name = "JobScheduleName")
    private String jobScheduleName;

    @Basic
    @Column(name = "LParam")
    private Long lParam;

    @Basic
    @Column(name = "RParam")
    private Long rParam;

    /**
     * Raw bytes in a LOB column, with no interpretation in this class.
     */
    @Lob
    @Column(name = "CustomInfo")
    @Type(type = "binary")
    private byte[] customInfo;

    /**
     * First of the five slots that setRelatedVids writes together.
     */
    @Basic
    @Column(name = "RelatedVid1")
    private String relatedVid1;

    @Basic
    @Column(name = "RelatedVid2")
    private String relatedVid2;

    @Basic
    @Column(name = "RelatedVid3")
    private String relatedVid3;

    @Basic
    @Column(name = "RelatedVid4")
    private String relatedVid4;

    @Basic
    @Column(name = "RelatedVid5")
    private String relatedVid5;

    /**
     * The steps of the work the event reports the progress of; not stored.
     */
    @Transient
    private int totalSteps = 1;
    /**
     * Steps done so far, never more than totalSteps once the step methods have run.
     */
    @Transient
    private int completedSteps;

    /**
     * Starts counting the progress of work in the given number of steps, from 0.
     */
    public Event startHierarchicalProgress(int totalSteps) {
        // At least one step, so nextStep never divides by zero: 0 or a negative count becomes 1.
        this.totalSteps = Math.max(1, totalSteps);
        this.completedSteps = 0;
        // Progress is reset with the counter, so a restarted count reports 0 instead of its old
        // value.
        this.progress = 0;
        return this;
    }

    /**
     * Ends one step: the progress becomes the share of the steps done.
     */
    public Event nextStep() {
        // Capped at totalSteps, so extra calls keep the progress at 100 instead of going past it.
        completedSteps = Math.min(totalSteps, completedSteps + 1);
        // Integer division rounds down: with 3 steps the progress goes 33, 66, 100. Without a
        // prior start, totalSteps is 1, so the first call jumps straight to 100.
        progress = completedSteps * 100 / totalSteps;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Event setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Event setName(String name) {
        this.name = name;
        return this;
    }

    public PlatformEventConstants.TYPE getType() {
        return type;
    }

    public Event setType(PlatformEventConstants.TYPE type) {
        this.type = type;
        return this;
    }

    public PlatformEventConstants.SEVERITY getSeverity() {
        return severity;
    }

    public Event setSeverity(PlatformEventConstants.SEVERITY severity) {
        this.severity = severity;
        return this;
    }

    public Integer getSource() {
        return source;
    }

    public Event setSource(Integer source) {
        this.source = source;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public Event setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public Event setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Event setDescription(String description) {
        this.description = description;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Event setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Event setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getTriggeredByUserId() {
        return triggeredByUserId;
    }

    public Event setTriggeredByUserId(Long triggeredByUserId) {
        this.triggeredByUserId = triggeredByUserId;
        return this;
    }

    /**
     * Autoboxes the primitive, so the result is never null.
     */
    public Boolean getDismissed() {
        return dismissed;
    }

    public Event setDismissed(Boolean dismissed) {
        // A null argument counts as false, because the primitive field cannot hold null.
        this.dismissed = dismissed != null && dismissed;
        return this;
    }

    public Boolean getDismissible() {
        return dismissible;
    }

    public Event setDismissible(Boolean dismissible) {
        this.dismissible = dismissible != null && dismissible;
        return this;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public Event setHidden(Boolean hidden) {
        this.hidden = hidden != null && hidden;
        return this;
    }

    public Boolean getIsCritical() {
        return isCritical;
    }

    public Event setIsCritical(Boolean isCritical) {
        this.isCritical = isCritical != null && isCritical;
        return this;
    }

    public Long getJobId() {
        return jobId;
    }

    public Event setJobId(Long jobId) {
        this.jobId = jobId;
        return this;
    }

    public Long getJobExecutionId() {
        return jobExecutionId;
    }

    public Event setJobExecutionId(Long jobExecutionId) {
        this.jobExecutionId = jobExecutionId;
        return this;
    }

    public String getJobScheduleName() {
        return jobScheduleName;
    }

    public Event setJobScheduleName(String jobScheduleName) {
        this.jobScheduleName = jobScheduleName;
        return this;
    }

    public Long getlParam() {
        return lParam;
    }

    public Event setlParam(Long lParam) {
        this.lParam = lParam;
        return this;
    }

    public Long getrParam() {
        return rParam;
    }

    public Event setrParam(Long rParam) {
        this.rParam = rParam;
        return this;
    }

    public byte[] getCustomInfo() {
        // Returns the stored array itself, so changing its contents changes the entity.
        return customInfo;
    }

    public Event setCustomInfo(byte[] customInfo) {
        this.customInfo = customInfo;
        return this;
    }

    /**
     * The stored related vids, without the empty slots.
     */
    public List<String> getRelatedVids() {
        List<String> result = new ArrayList<>(MAX_RELATED_VIDS);
        // Walks the five slots in order and skips the null ones, so positions are lost: slots a,
        // null, b come back as [a, b].
        for (String vid : Arrays.asList(relatedVid1, relatedVid2, relatedVid3, relatedVid4, relatedVid5)) {
            if (vid != null) {
                result.add(vid);
            }
        }
        return result;
    }

    /**
     * Keeps the first five vids; the remaining slots are cleared.
     */
    public Event setRelatedVids(String... vids) {
        // A fresh array of five nulls means that every slot not filled below is cleared.
        String[] slots = new String[MAX_RELATED_VIDS];
        // A null argument clears all five slots.
        if (vids != null) {
            // Copies at most five entries; given seven vids, the last two are dropped.
            for (int i = 0; i < vids.length && i < MAX_RELATED_VIDS; i++) {
                slots[i] = vids[i];
            }
        }
        relatedVid1 = slots[0];
        relatedVid2 = slots[1];
        relatedVid3 = slots[2];
        relatedVid4 = slots[3];
        relatedVid5 = slots[4];
        return this;
    }

    @Override
    public String toString() {
        // Leaves out the description, progress, timestamps, custom info and vids.
        return "Event{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", severity=" + severity +
                ", source=" + source +
                ", title='" + title + '\'' +
                ", jobId=" + jobId +
                ", lParam=" + lParam +
                ", rParam=" + rParam +
                ", dismissed=" + dismissed +
                '}';
    }
}
