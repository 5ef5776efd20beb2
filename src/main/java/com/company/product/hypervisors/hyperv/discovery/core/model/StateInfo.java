package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * Queries must use the entity name hypervDiStateInfo, not the class name.
 */
@Entity(name = "hypervDiStateInfo")
@Table(name = "hyperv_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class StateInfo implements DiscoveryItemStateInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    @Setter
    private Long id;

    @Basic
    @Column(name = "Status", nullable = false)
    @Getter
    @Setter
    private STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    @Getter
    @Setter
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    @Getter
    @Setter
    private CHANGE_STATUS changeStatus;

    @Basic
    @Column(name = "Progress", nullable = false)
    @Getter
    @Setter
    private Integer progress;

    /**
     * This alert is owned by the state info. Replacing it or setting it to null deletes the old
     * alert row, and saving the state info saves the alert too.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    /**
     * This is the starting state: a create is pending, there is no running status, the state is OK
     * and progress is zero.
     */
    public static StateInfo createAfterInitialCreationState() {
        return new StateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

    @Override
    public Alert getAlert() {
        return alert;
    }

    /**
     * This is written by hand so the override returns StateInfo, which keeps calls chainable.
     */
    @Override
    public StateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }

    /**
     * The id is left null, so saving the copy creates a new row. The alert is copied too, since
     * each state info owns its alert row.
     */
    public StateInfo cloneInstance() {
        return new StateInfo()
                .setAlert(this.alert == null ? null
                        : new Alert(this.alert.getErrorCode(), this.alert.getTitle(), this.alert.getDescription()))
                .setChangeStatus(this.changeStatus)
                .setProgress(this.progress)
                .setState(this.state)
                .setStatus(this.status);
    }

    public enum STATUS {
        NONE, UPDATING;

        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    public enum CHANGE_STATUS {
        NONE, CREATE_PENDING, CHANGE_PENDING;

        /**
         * This is true for both pending kinds, so either create or change counts as a change.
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
    }

}
