package com.company.product.services.activity.core.integration.bmr.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A bare-metal recovery, or the making of its boot media, behind an activity: its session, operation, kind and request details as JSON.
 */
@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityBmr")
public class ActivityBmr implements ActivitySpecific {

    public enum TYPE {
        RECOVERY,
        BMR_GET_ISO,
        BMR_CREATE_BOOTABLE_MEDIA
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "SessionUUID", nullable = true)
    private String sessionUuid;

    @Basic
    @Column(name = "OperationUUID", nullable = true)
    private String operationUuid;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "details", nullable = true)
    private String details;

    @Override
    public Long getId() {
        return id;
    }

    public ActivityBmr setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * The name of the activity, which must be set.
     */
    @Override
    public String getName() {
        return activity.getName();
    }

    public Activity getActivity() {
        return activity;
    }

    public ActivityBmr setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public String getSessionUuid() {
        return sessionUuid;
    }

    public ActivityBmr setSessionUuid(String sessionUuid) {
        this.sessionUuid = sessionUuid;
        return this;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public ActivityBmr setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public ActivityBmr setType(TYPE type) {
        this.type = type;
        return this;
    }

    public String getDetails() {
        return details;
    }

    public ActivityBmr setDetails(String details) {
        this.details = details;
        return this;
    }
}
