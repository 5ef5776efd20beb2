/*
 * JPA entity mapped to TenantStateInfo that holds a tenant's state record: an action status, a
 * Stateful state, a change status for a pending create or change, a progress value, an enabled
 * flag, an optional alert and the reason for the last state change. Every setter except setId
 * returns this, so callers can chain them. Status, state, change status, progress and enabled are
 * non-null columns, so all of them must be set before the entity is flushed. The alert is owned
 * one-to-one: it is loaded lazily, saved and deleted with this record, and removed when it is
 * replaced or cleared.
 */
package com.company.product.services.multitenancy.tenant.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.utils.CollectionUtils;

import java.util.List;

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
 * The entity name is set explicitly, so JPQL queries must refer to it as TenantStateInfo, not
 * StateInfo.
 */
@Entity(name = "TenantStateInfo")
@Table(name = "TenantStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    /**
     * Also stored by ordinal, so the order of the CHANGE_STATUS constants must stay fixed.
     */
    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    @Basic
    @Column(name = "IsEnabled", nullable = false)
    private Boolean enabled;

    /**
     * orphanRemoval deletes the previous Alert row when a managed entity's alert is replaced or
     * set to null.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    @Basic
    @Column(name = "StateChangeReason", nullable = true)
    private MultitenancyConstants.STATE_CHANGE_REASON stateChangeReason;

    /**
     * The helpers below are plain identity checks: hasChanges is true for both CREATE_PENDING and
     * CHANGE_PENDING, while createIsPending and changeIsPending each match exactly one constant.
     */
    public static enum CHANGE_STATUS {

        /**
         * No changes are pending, object was successfully created / changed, or the last change was successfully
         * reverted
         */
        NONE,

        /**
         * Create is pending
         */
        CREATE_PENDING,

        /**
         * Change of the object is pending
         */
        CHANGE_PENDING;

        public boolean hasChanges() {
            return NONE != this;
        }

        public boolean createIsPending() {
            return CREATE_PENDING == this;
        }

        public boolean changeIsPending() {
            return CHANGE_PENDING == this;
        }
    }

    public static enum STATUS {

        /**
         * No action in progress
         */
        NONE,

        /**
         * Tenant is being updated
         */
        UPDATING,

        /**
         * Tenant is being enabled
         */
        ENABLING,

        /**
         * Tenant is being disabled
         */
        DISABLING;

        /**
         * Only UPDATING is returned; ENABLING and DISABLING are left out even though they also
         * describe an action in progress.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    public Alert getAlert() {
        return alert;
    }

    /**
     * Passing null clears the alert, and because of the cascade and orphan removal the old Alert
     * row is deleted when the change is flushed.
     */
    public StateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    /**
     * Returns the boxed flag, which is null until it is set or loaded, so callers that unbox it
     * must check for null first.
     */
    public Boolean getEnabled() {
        return enabled;
    }

    public StateInfo setEnabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Integer getProgress() {
        return progress;
    }

    public StateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Long getId() {
        return id;
    }

    /**
     * A plain void setter, unlike the others, so it cannot be part of a chain.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public STATUS getStatus() {
        return status;
    }

    public StateInfo setStatus(STATUS status) {
        this.status = status;
        return this;
    }

    public Stateful.STATE getState() {
        return state;
    }

    public StateInfo setState(Stateful.STATE state) {
        this.state = state;
        return this;
    }

    public CHANGE_STATUS getChangeStatus() {
        return changeStatus;
    }

    public StateInfo setChangeStatus(CHANGE_STATUS changeStatus) {
        this.changeStatus = changeStatus;
        return this;
    }

    public MultitenancyConstants.STATE_CHANGE_REASON getStateChangeReason() {
        return stateChangeReason;
    }

    public StateInfo setStateChangeReason(MultitenancyConstants.STATE_CHANGE_REASON stateChangeReason) {
        this.stateChangeReason = stateChangeReason;
        return this;
    }
}
