/*
 * Persists the tape row beside an Activity, joined one-to-one by ActivityId. It records which run
 * type is done to which cartridge, and optionally the uuid of the operation. The setters return
 * this for chained building, and getName reads through to the joined Activity.
 */
package com.company.product.services.activity.core.integration.tape.model;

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
 * A tape cartridge operation behind an activity: what is done to which cartridge, and its operation.
 */
@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityTape")
public class ActivityTape implements ActivitySpecific {

    public enum RUN_TYPE {
        READ,
        WRITE,
        SCAN,
        ERASE
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Cascade ALL makes saves and deletes of this row reach its Activity. The eager fetch loads it
     * with the row.
     */
    @Basic
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "ActivityId", nullable = false)
    private Activity activity;

    @Basic
    @Column(name = "RunType", nullable = false)
    private RUN_TYPE runType;

    /**
     * Mapped as a plain number, not as a relation, so loading this row never loads the cartridge.
     */
    @Basic
    @Column(name = "TapeCartridgeId", nullable = false)
    private Long tapeCartridgeId;

    /**
     * Nullable, unlike the run type and cartridge id, so a row can be saved before an operation
     * uuid is known.
     */
    @Basic
    @Column(name = "OperationUUID", nullable = true)
    private String operationUuid;

    @Override
    public Long getId() {
        return id;
    }

    public ActivityTape setId(Long id) {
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

    public ActivityTape setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public RUN_TYPE getRunType() {
        return runType;
    }

    public ActivityTape setRunType(RUN_TYPE runType) {
        this.runType = runType;
        return this;
    }

    public Long getTapeCartridgeId() {
        return tapeCartridgeId;
    }

    public ActivityTape setTapeCartridgeId(Long tapeCartridgeId) {
        this.tapeCartridgeId = tapeCartridgeId;
        return this;
    }

    public String getOperationUuid() {
        return operationUuid;
    }

    public ActivityTape setOperationUuid(String operationUuid) {
        this.operationUuid = operationUuid;
        return this;
    }
}
