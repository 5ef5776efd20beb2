/*
 * Persists the mutable status record that belongs one-to-one to an account, together with the
 * enums that describe it. A refresh sets status to UPDATING while it works. On success it resets
 * the status, clears changeStatus, sets state OK and progress 100, and drops the alert. On failure
 * it sets state INACCESSIBLE. The account reads state here to derive its condition, and through it
 * the condition of its regions and buckets.
 */
package com.company.product.hypervisors.wasabi.discovery.core.model;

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

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The state of a Wasabi discovery item: its health, whether a refresh runs, whether a creation or an
 * edit waits for its first successful refresh, and the refresh progress.
 */
@Entity(name = "wasabiDiStateInfo")
@Table(name = "wasabi_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
@Getter
@Setter
public class WasabiStateInfo implements DiscoveryItemStateInfo {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Tells whether a refresh is running, independently of state, which records that refresh's
     * outcome.
     */
    @Basic
    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Basic
    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    @Basic
    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    /**
     * Starts at 0 when the account is created and is set to 100 after a successful refresh.
     */
    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * Optional. Because of orphanRemoval, the old Alert row is deleted when it is replaced or set
     * to null, as a successful refresh does.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    public enum STATUS {
        NONE,
        UPDATING;

        /**
         * Returns the statuses that mark work in progress, which here is UPDATING alone.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    public enum CHANGE_STATUS {
        NONE, CREATE_PENDING, CHANGE_PENDING;

        /**
         * True for both pending kinds; NONE means no creation or edit is waiting for a refresh.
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
     * A newly created item starts in state OK with progress 0 and a creation still pending.
     */
    public static WasabiStateInfo createAfterInitialCreationState() {
        return new WasabiStateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK).setProgress(0);
    }

    @Override
    public WasabiStateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public WasabiStateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }
}
