/*
 * Persists the progress and change tracking of one discovery item: a status, a state, a progress
 * value, an optional alert and a pending-change marker. The nested enums provide helpers so
 * callers can test for intermediate or pending states without comparing constants themselves.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemStateInfo;

import java.util.Collections;
import java.util.List;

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

@Entity(name = "hpenimble_DiscoveryItemsStateInfo")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class HpeNimbleStateInfo implements DiscoveryItemStateInfo {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "Status", nullable = false)
    private STATUS status;

    @Column(name = "State", nullable = false)
    private Stateful.STATE state;

    @Column(name = "Progress", nullable = false)
    private Integer progress;

    /**
     * With orphanRemoval, replacing or clearing the alert deletes the old alert row; AlertId may
     * be null when there is no alert.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "AlertId")
    private Alert alert;

    @Column(name = "ChangeStatus", nullable = false)
    private CHANGE_STATUS changeStatus;

    public enum STATUS {
        NONE,
        UPDATING;

        /**
         * UPDATING is the only intermediate status, and the returned list is immutable.
         */
        public static List<STATUS> getIntermediateStates() {
            return Collections.singletonList(UPDATING);
        }
    }

    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING;

        public boolean hasChanges() {
            // True for both CREATE_PENDING and CHANGE_PENDING.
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
