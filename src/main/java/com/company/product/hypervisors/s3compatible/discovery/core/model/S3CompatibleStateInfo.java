/*
 * JPA entity holding the discovery state of an S3-compatible item: a status, a general state, a
 * pending-change marker, a progress value and an optional alert. Lombok generates getters and
 * setters, and @Accessors(chain = true) makes each setter return this, which the factory method
 * relies on to build an instance in one expression. The nested enums name the allowed status and
 * change-status values and answer simple questions about them.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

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

@Entity(name = "s3CompatibleDiStateInfo")
@Table(name = "s3Compatible_DiscoveryItemsStateInfo")
@Getter
@Setter
@Accessors(chain = true)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class S3CompatibleStateInfo implements DiscoveryItemStateInfo {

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

    /**
     * Boxed Integer, but the column is non-null, so a value must be set before saving. The factory
     * starts it at 0.
     */
    @Basic
    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * The alert row belongs to this record. Because orphanRemoval is set, replacing the alert or
     * setting it to null deletes the old alert row.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId", nullable = true)
    private Alert alert;


    /**
     * Prepares a proper {@link S3CompatibleStateInfo} for use during initial creation of new entry.
     *
     * @return properly assembled {@link S3CompatibleStateInfo}
     */
    public static S3CompatibleStateInfo createAfterInitialCreationState() {
        // A new entry starts as CREATE_PENDING, with status NONE, state OK and progress 0.
        return new S3CompatibleStateInfo()
                .setChangeStatus(S3CompatibleStateInfo.CHANGE_STATUS.CREATE_PENDING)
                .setStatus(S3CompatibleStateInfo.STATUS.NONE)
                .setState(Stateful.STATE.OK)
                .setProgress(0);
    }


    public enum STATUS {

        NONE,

        UPDATING,
        ;

        /**
         * Returns a list containing instances of STATUS object that are regarded as intermediate.
         *
         * @return list with STATUS object that are intermediate
         */
        public static List<S3CompatibleStateInfo.STATUS> getIntermediateStates() {
            // UPDATING is the only intermediate value. NONE is not included.
            return CollectionUtils.arl(S3CompatibleStateInfo.STATUS.UPDATING);
        }

    }

    public enum CHANGE_STATUS {

        NONE,

        CREATE_PENDING,

        CHANGE_PENDING,
        ;

        /**
         * True for both CREATE_PENDING and CHANGE_PENDING. Only NONE counts as no changes.
         */
        public boolean hasChanges() {
            return CHANGE_STATUS.NONE != this;
        }

        public boolean createIsPending() {
            return CHANGE_STATUS.CREATE_PENDING == this;
        }

        public boolean changeIsPending() {
            return CHANGE_STATUS.CHANGE_PENDING == this;
        }

    }

}
