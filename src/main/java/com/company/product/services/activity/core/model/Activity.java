/*
 * Maps one row of the Activity table as a JPA entity with field access, cached in Hibernate's
 * second-level cache with read-write concurrency. Its setters return the entity so calls can be
 * chained. Its enums define the activity kinds, lifecycle statuses and initiators, and STATUS
 * groups its values into running and not-running lists.
 */
package com.company.product.services.activity.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.utils.CollectionUtils;

import java.util.List;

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

@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "Activity")
public class Activity implements Identifiable {

    public enum TYPE {
        RECOVERY,
        JOB_RUN,
        BACKUP_REPO_MAINTENANCE,
        EXPORT_BACKUP,
        BACKUP_OBJECT_VERIFICATION,
        BACKUP_SYSTEM,
        SOURCE_FILE,
        TAPE,
        BMR,
        BACKUP_REPO_MIGRATION,
        SETUP_RTR_SERVICE
    }

    public enum STATUS {
        RUNNING,
        COMPLETED,
        FAILED,
        STOPPED,
        PREPARATION,
        SKIPPED;

        /**
         * Together with RUNNING_STATUS this splits all six values so that each lies in exactly one
         * list; a new status must be added to one of them.
         */
        public static final List<STATUS> NOT_RUNNING_STATUS = CollectionUtils.arl(
            COMPLETED, STOPPED, FAILED, SKIPPED
        );

        public static final List<STATUS> RUNNING_STATUS = CollectionUtils.arl(
            RUNNING, PREPARATION
        );
    }

    public enum INITIATOR {
        USER, SCHEDULE, AUTOMATIC
    }

    public static final String COLUMN_STATUS = "status";
    /**
     * Length of the StatusDesc column declared below.
     */
    public static final int COLUMN_STATUS_LEN = 1024;

    /**
     * String forms of the field names id, userId and created; renaming those fields requires
     * updating these.
     */
    public static final String ID_FIELD = "id";
    public static final String USER_ID_FIELD = "userId";
    public static final String CREATED_FIELD = "created";

    /**
     * Generated by the database on insert, so it is null until the entity has been saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Basic
    @Column(name = "initiator", nullable = false)
    private INITIATOR initiator;

    /**
     * Nullable, so activities started without a known user keep no user id.
     */
    @Basic
    @Column(name = "userId", nullable = true)
    private Long userId;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "StatusDesc", length = COLUMN_STATUS_LEN)
    private String statusDesc;

    /**
     * Both timestamps use a custom Hibernate type instead of the default date mapping.
     */
    @Column(name = "Created")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime created;

    @Column(name = "LastRun")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime lastRunDateTime;

    @Override
    public Long getId() {
        return id;
    }

    public Activity setId(Long id) {
        this.id = id;
        return this;
    }

    public INITIATOR getInitiator() {
        return initiator;
    }

    public Activity setInitiator(INITIATOR initiator) {
        this.initiator = initiator;
        return this;
    }

    public Long getUserId() {
        return userId;
    }

    public Activity setUserId(Long userId) {
        this.userId = userId;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Activity setName(String name) {
        this.name = name;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public Activity setType(TYPE type) {
        this.type = type;
        return this;
    }

    public STATUS getStatus() {
        return status;
    }

    public Activity setStatus(STATUS status) {
        this.status = status;
        return this;
    }

    public String getStatusDesc() {
        return statusDesc;
    }

    public Activity setStatusDesc(String statusDesc) {
        this.statusDesc = statusDesc;
        return this;
    }

    public DateTime getCreated() {
        return created;
    }

    public Activity setCreated(DateTime created) {
        this.created = created;
        return this;
    }

    public DateTime getLastRunDateTime() {
        return lastRunDateTime;
    }

    public Activity setLastRunDateTime(DateTime lastRunDateTime) {
        this.lastRunDateTime = lastRunDateTime;
        return this;
    }
}
