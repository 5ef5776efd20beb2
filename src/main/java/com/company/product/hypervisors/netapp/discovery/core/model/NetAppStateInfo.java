/*
 * Persists the refresh status, health state, pending-change marker, progress and optional alert of
 * one discovery item. The persisted fields use the STATUS and CHANGE_STATUS enums from StateInfo
 * in another package, not the nested enums of the same names declared here.
 * createAfterInitialCreationState builds the starting record for a newly created item.
 */
package com.company.product.hypervisors.netapp.discovery.core.model;

import com.company.product.hypervisors.hpe3par.discovery.core.model.StateInfo;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;
import com.company.product.utils.CollectionUtils;

import java.util.List;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity(name = "netapp_DiscoveryItemsStateInfo")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NetAppStateInfo implements DiscoveryItemStateInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Status", nullable = false)
    private StateInfo.STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private StateInfo.CHANGE_STATUS changeStatus;

    /**
     * Non-null; createAfterInitialCreationState starts it at 0.
     */
    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * With cascade ALL and orphanRemoval, replacing or clearing the alert deletes the old Alert
     * row on flush.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId")
    private Alert alert;

    public enum STATUS {
        NONE,
        UPDATING;

        /**
         * Returns a list holding only StateInfo.STATUS.UPDATING, the sole status treated as in
         * progress.
         */
        public static List<StateInfo.STATUS> getIntermediateStates() {
            return CollectionUtils.arl(StateInfo.STATUS.UPDATING);
        }
    }

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

        /**
         * True for CREATE_PENDING and CHANGE_PENDING, false only for NONE.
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


    /**
     * A new item starts with create pending, no update running, state OK and progress 0. Its id is
     * left null for persist to assign. State OK makes the item's getCondition return NORMAL.
     */
    public static NetAppStateInfo createAfterInitialCreationState() {
        return new NetAppStateInfo()
                .setChangeStatus(StateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setStatus(StateInfo.STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }

}
