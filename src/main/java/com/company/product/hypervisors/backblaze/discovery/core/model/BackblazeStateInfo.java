/*
 * Persistent progress and health record owned one-to-one by a discovery item. It keeps three
 * separate axes: STATUS says whether an update is running, the Stateful state records the item's
 * health, and CHANGE_STATUS records whether a create or a change has yet to be applied. It also
 * holds a progress value and an optional alert. The factory supplies the starting values for a
 * newly created item, and the overridden setters keep chained calls typed as this class.
 */
package com.company.product.hypervisors.backblaze.discovery.core.model;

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

@Entity(name = "backblazeDiStateInfo")
@Table(name = "backblaze_DiscoveryItemsStateInfo")
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
@Getter
@Setter
public class BackblazeStateInfo implements DiscoveryItemStateInfo {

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
     * Orphan removal deletes the previous alert row when the alert is replaced or cleared, and
     * cascade ALL saves a new alert together with this record.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;

    public enum STATUS {
        NONE,
        UPDATING;

        /**
         * Lists the statuses during which work is in flight; only UPDATING qualifies, so NONE is
         * the idle status.
         */
        public static List<STATUS> getIntermediateStates() {
            return CollectionUtils.arl(UPDATING);
        }
    }

    public enum CHANGE_STATUS {
        NONE, CREATE_PENDING, CHANGE_PENDING;

        /**
         * True for both pending kinds, so a caller can test for any outstanding work with a single
         * call.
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
     * Starting values for a new item are create pending, not updating, state OK and progress 0.
     * This fills every non-null column so the row can be inserted, and leaves only the nullable
     * alert unset.
     */
    public static BackblazeStateInfo createAfterInitialCreationState() {
        return new BackblazeStateInfo()
                .setChangeStatus(CHANGE_STATUS.CREATE_PENDING)
                .setStatus(STATUS.NONE)
                .setState(Stateful.STATE.OK).setProgress(0);
    }

    /**
     * Returns BackblazeStateInfo rather than a wider type, which the factory's chain depends on
     * for the type of its result.
     */
    @Override
    public BackblazeStateInfo setProgress(Integer progress) {
        this.progress = progress;
        return this;
    }

    /**
     * Returns this class for the same reason, so alert updates can be chained with the other
     * setters.
     */
    @Override
    public BackblazeStateInfo setAlert(Alert alert) {
        this.alert = alert;
        return this;
    }
}
