/*
 * Persistent per-device status record that a tape device holds one-to-one. It stores the run
 * status, the Stateful health state, whether a create or change is still pending, a progress
 * figure, the attached flag with an optional detach reason, and an optional alert carrying
 * details. Callers write it through chained setters that return the same instance, and TapeDevice
 * derives accessibility, online state and state from it.
 */
package com.company.product.services.tape.device.core.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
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

@Entity
@Table(name = "TapeDevicesStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo {

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        RECREATE_PENDING;

        /**
         * Any value but NONE counts as a change; TapeDevice.isAccessible uses this to report a
         * device as inaccessible while anything is pending.
         */
        public boolean hasChanges() {
            return NONE != this;
        }

        /**
         * RECREATE_PENDING counts as a pending create just like CREATE_PENDING, while
         * changeIsPending is true only for CHANGE_PENDING, so a recreate is never reported as a
         * change.
         */
        public boolean createIsPending() {
            return CREATE_PENDING == this || RECREATE_PENDING == this;
        }

        public boolean changeIsPending() {
            return CHANGE_PENDING == this;
        }
    }
    public enum STATUS {
        NONE,
        UPDATING,
        READING,
        WRITING;

        /**
         * Of the four statuses only UPDATING is returned as intermediate; READING and WRITING are
         * not in the list.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    public enum DETACH_REASON {
        USER,
        AUTO,
        TENANT_DISABLE,
        EXPORT_SYSTEM,
        SWITCH_DATABASE,
        ENTER_MAINTENANCE
    }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "Id") private Long id;

    @Basic @Column(name = "Status", nullable = false) private STATUS status;
    @Basic @Column(name = "State", nullable = false) private Stateful.STATE state;
    @Basic @Column(name = "ChangeStatus", nullable = false) private CHANGE_STATUS changeStatus;
    @Basic @Column(name = "Progress", nullable = false) private Integer progress;
    @Basic @Column(name = "IsAttached", nullable = false) private Boolean isAttached;
    /**
     * Nullable, and a null reason is read as a user detach by isDetachedByUser.
     */
    @Basic @Column(name = "DetachReason", nullable = true) private DETACH_REASON detachReason;

    // details about state, like why
    @OneToOne (cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true) @JoinColumn (name = "AlertId", nullable = true) private Alert alert;

    public Alert getAlert() {
        return alert;
    }
    /**
     * With orphanRemoval, replacing or clearing the alert lets JPA delete the previously linked
     * alert row on flush, and cascade ALL saves a newly set alert together with this record.
     */
    public StateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }
    public Boolean getAttached() {
        return isAttached;
    }
    public StateInfo setAttached(Boolean attached) {
        isAttached = attached;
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

    public DETACH_REASON getDetachReason() {
        return detachReason;
    }
    public StateInfo setDetachReason(DETACH_REASON detachReason) {
        this.detachReason = detachReason;
        return this;
    }
    /**
     * True when no reason was recorded or the reason is USER: null gives true, while AUTO or
     * TENANT_DISABLE give false.
     */
    public boolean isDetachedByUser() {
        return detachReason == null || DETACH_REASON.USER.equals(detachReason);
    }

    @Override
    public String toString() {
        // The alert is concatenated as well, so printing may load the lazily fetched alert.
        return "StateInfo{" +
                "id=" + id +
                ", status=" + status +
                ", state=" + state +
                ", changeStatus=" + changeStatus +
                ", progress=" + progress +
                ", isAttached=" + isAttached +
                ", detachReason=" + detachReason +
                ", alert=" + alert +
                '}';
    }
}
