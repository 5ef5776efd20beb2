/*
 * Persists the lifecycle state of a remote node as a cached JPA entity with six required or
 * optional columns: status, state, change status, progress, an owned alert and an auto-power-off
 * flag. The two static factories build fully filled starting states. They chain the setters, each
 * of which returns this, so every non-nullable column is set before the entity is persisted.
 * cloneInstance and updateItem both go through the private update method, which copies every field
 * except the id.
 */
package com.company.product.services.transporter.transporterHost.model;

import com.company.product.services.core.model.Identifiable;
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

@Entity(name = "RnStateInfo")
@Table(name = "RemoteNodesStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo implements Identifiable {

    /**
     * Marks which pending change a node has, from none through create, change and deploy.
     */
    public static enum CHANGE_STATUS {
        NONE, CREATE_PENDING, CHANGE_PENDING, DEPLOY_PENDING;

        /**
         * Holds NONE and CHANGE_PENDING, so nodes still waiting for creation or deployment
         * (CREATE_PENDING, DEPLOY_PENDING) are excluded.
         */
        public static List<CHANGE_STATUS> getDeployedStatuses() {
            return CollectionUtils.arl(NONE, CHANGE_PENDING);
        }

        /**
         * Every value other than NONE counts as a change, so CREATE_PENDING, CHANGE_PENDING and
         * DEPLOY_PENDING all return true.
         */
        public boolean hasChanges() {
            return NONE != this;
        }

        public boolean createIsPending() {
            return CREATE_PENDING == this;
        }

        public boolean changeIsPending() {
            return CHANGE_PENDING == this;
        }

        public boolean deployIsPending() {
            return DEPLOY_PENDING == this;
        }
    }

    public static enum STATUS {
        NONE, UPDATING, REFRESHING;

        /**
         * Only UPDATING returns true; REFRESHING and NONE return false.
         */
        public boolean isUpdating() {
            return UPDATING.equals(this);
        }

        /**
         * REFRESHING is not listed, so only UPDATING counts as intermediate.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    /**
     * The two factories differ only in change status (CREATE_PENDING here, DEPLOY_PENDING below);
     * both start at status NONE, state OK, progress 0 and not auto-powered-off.
     */
    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0)
                .setWasAutoPoweredOff(false);
    }

    public static StateInfo createAfterInitialDeploymentState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.DEPLOY_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0)
                .setWasAutoPoweredOff(false);
    }

    /**
     * Assigned by the database identity column, so it stays null until the entity is first
     * persisted.
     */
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

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;


    /**
     * The alert is owned by this row: cascade ALL with orphan removal means that replacing it or
     * setting it to null deletes the old Alert row on flush, and it loads lazily on first access.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    @Basic
    @Column(name = "WasAutoPoweredOff", nullable = false)
    private Boolean wasAutoPoweredOff;


    @Override
    public Long getId() {
        return id;
    }

    /**
     * The entity has no name column, so Identifiable callers always get null.
     */
    @Override
    public String getName() {
        return null;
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

    public Integer getProgress() {
        return progress;
    }

    public StateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    public Alert getAlert() {
        return alert;
    }

    public StateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    public Boolean getWasAutoPoweredOff() {
        return wasAutoPoweredOff;
    }

    public StateInfo setWasAutoPoweredOff(Boolean wasAutoPoweredOff) {
        this.wasAutoPoweredOff = wasAutoPoweredOff;
        return this;
    }

    /**
     * The copy keeps a null id, so it is a new, unsaved entity, and it references the same Alert
     * instance rather than a copy of it.
     */
    public StateInfo cloneInstance() {
        StateInfo clone = new StateInfo();
        clone.update(this);
        return clone;
    }

    public void updateItem(StateInfo newItem) {
        update(newItem);
    }

    /**
     * Each setter only assigns its field, so the order of this chain does not affect the result.
     */
    private void update(StateInfo newItem) {
        this
                .setAlert(newItem.getAlert())
                .setChangeStatus(newItem.getChangeStatus())
                .setProgress(newItem.getProgress())
                .setState(newItem.getState())
                .setStatus(newItem.getStatus())
                .setWasAutoPoweredOff(newItem.getWasAutoPoweredOff());
    }

}
