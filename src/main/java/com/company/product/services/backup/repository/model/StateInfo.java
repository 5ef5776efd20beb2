/*
 * Persists the operational state of one backup repository as a Hibernate-cached JPA entity. That
 * state covers its lifecycle state, current background status, pending change kind, attachment and
 * detach reason, interruption flags, retry count and federated lock state. Nested enums classify
 * these values and group them for callers, for example which statuses are intermediate or which
 * detach reasons count as maintenance. Most setters return this so updates can be chained, and
 * cloneInstance relies on that chaining to build a copy.
 */
package com.company.product.services.backup.repository.model;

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

/**
 * The JPA entity name is BrStateInfo, not the class name, so JPQL queries must refer to it by that
 * name. READ_WRITE puts rows in Hibernate's second-level cache.
 */
@Entity(name = "BrStateInfo")
@Table(name = "BackupRepositoryStateInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class StateInfo
{
	/**
	 * To mark what operation requested on repository
	 */
	public enum CHANGE_STATUS
	{
		//do nothing and default
		NONE,
		//on repository just created
		CREATE_PENDING,
		//on repository just modified
		CHANGE_PENDING,
		//on repository just imported
		IMPORT_PENDING,
		//on repository is recreated as it is deleted for some other repository
		RECREATE_PENDING;

		/**
		 * True for every value except NONE.
		 */
		public boolean hasChanges()
		{
			return NONE != this;
		}

		/**
		 * RECREATE_PENDING counts as a create, so callers treat both the same way.
		 */
		public boolean createIsPending()
		{
			return CREATE_PENDING == this || RECREATE_PENDING == this;
		}

		public boolean changeIsPending()
		{
			return CHANGE_PENDING == this;
		}

		public boolean importIsPending()
		{
			return IMPORT_PENDING == this;
		}
	}

	/**
	 * Current status of the repository. Example: repository is executing space reclaim/repair.
	 */
	public enum STATUS
	{
		NONE,
		UPDATING,
		SELF_HEALING,
		SPACE_RECLAIM,
		VERIFY_BACKUPS,
		STOPPING_SELF_HEALING,
		STOPPING_SPACE_RECLAIM,
		STOPPING_VERIFY_BACKUPS,
		REPAIRING,
		MIGRATING;

		/**
		 * Only UPDATING and SPACE_RECLAIM qualify. A null status gives false because equals is
		 * called on the constant.
		 */
		public static boolean shouldBeContinuedAfterRestart(STATUS status)
		{
			return UPDATING.equals(status) || SPACE_RECLAIM.equals(status);
		}

		/**
		 * Lists every constant except NONE.
		 */
		public static List<STATUS> getIntermediateStates()
		{
			return CollectionUtils.arl(UPDATING, SELF_HEALING, SPACE_RECLAIM, VERIFY_BACKUPS, STOPPING_SELF_HEALING, STOPPING_SPACE_RECLAIM, STOPPING_VERIFY_BACKUPS, REPAIRING, MIGRATING);
		}
	}

	/**
	 * Reason for detaching the repository.
	 * User means no automated operation required to re-attach repository (like when it is kept detached by user).
	 * Auto means one, mentioning auto-attach is required, like after host reboot/shutdown.
	 */
	public enum DETACH_REASON
	{
		USER,
		AUTO,
		TENANT_DISABLE,
		SCHEDULED,
		SELF_HEAL,
		VERIFICATION,
		SPACE_RECLAIM,
		EXPORT_SYSTEM,
		POWER_OFF_TRANSPORTER,
		SWITCH_DATABASE,
		ENTER_MAINTENANCE;

		/**
		 * Only these three of the detach reasons count as maintenance.
		 */
		public static List<DETACH_REASON> getMaintenanceReasons()
		{
			return CollectionUtils.arl(SELF_HEAL, VERIFICATION, SPACE_RECLAIM);
		}
	}

	
	public enum FEDERATED_REPOSITORY_STATE
	{
		NONE,
		LOCKED
	}
	
	public enum FEDERATED_REPOSITORY_STATE_REASON
	{
		USER,
		AUTO
	}

	/**
	 * Assigned by the database identity column, so it stays null until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Columns marked nullable = false must hold a value before persisting, so status, state,
	 * changeStatus, progress and the Boolean flags need to be set first.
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

	@Basic
	@Column(name = "Progress", nullable = false)
	private Integer progress;

	@Basic
	@Column(name = "IsAttached", nullable = false)
	private Boolean isAttached;

	@Basic
	@Column(name = "IsConsistent", nullable = false)
	private Boolean isConsistent;

	@Basic
	@Column(name = "Licensed", nullable = false)
	private Boolean licensed;

	@Basic
	@Column(name = "DetachReason", nullable = true)
	private DETACH_REASON detachReason;

	/**
	 * Cascade ALL with orphanRemoval means saving the entity also saves the Alert. Replacing the
	 * alert or setting it to null deletes the old Alert row. The alert is fetched lazily, only on
	 * access.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = true)
	@JoinColumn(name = "AlertId", nullable = true)
	private Alert alert;

	/**
	 * Read by canBeInterrupted together with status.
	 */
	@Basic
	@Column(name = "InterruptSpaceReclaim", nullable = false)
	private Boolean interruptSpaceReclaim;

	@Basic
	@Column(name = "SpaceReclaimInterrupted", nullable = false)
	private Boolean spaceReclaimInterrupted;

	@Basic
	@Column(name = "MaintenanceInterrupted", nullable = false)
	private Boolean maintenanceInterrupted;

	@Basic
	@Column(name = "MasterTenantVid")
	private String masterTenantVid;

	/**
	 * Set back to 0 by resetAttachRetryCount.
	 */
	@Basic
	@Column(name = "AttachRetryCount", nullable = false)
	private Integer attachRetryCount;
	
	/**
	 * Mapped as NOT NULL, unlike the reason column below, which may be null.
	 */
	@Basic
	@Column(name = "FederatedRepositoryState", nullable = false)
	private FEDERATED_REPOSITORY_STATE federatedRepositoryState;
	
	@Basic
	@Column(name = "FederatedRepositoryStateReason")
	private FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason;

	public Alert getAlert()
	{
		return alert;
	}

	/**
	 * Setters return this so calls can be chained, as cloneInstance does.
	 */
	public StateInfo setAlert(Alert alert)
	{
		this.alert = alert;
		return this;
	}

	public Boolean getAttached()
	{
		return isAttached;
	}

	public StateInfo setAttached(Boolean attached)
	{
		isAttached = attached;
		return this;
	}

	public Integer getProgress()
	{
		return progress;
	}

	public StateInfo setProgress(Integer progress)
	{
		this.progress = progress;
		return this;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public STATUS getStatus()
	{
		return status;
	}

	public StateInfo setStatus(STATUS status)
	{
		this.status = status;
		return this;
	}

	public Stateful.STATE getState()
	{
		return state;
	}

	public StateInfo setState(Stateful.STATE state)
	{
		this.state = state;
		return this;
	}

	public CHANGE_STATUS getChangeStatus()
	{
		return changeStatus;
	}

	public StateInfo setChangeStatus(CHANGE_STATUS changeStatus)
	{
		this.changeStatus = changeStatus;
		return this;
	}

	public DETACH_REASON getDetachReason()
	{
		return detachReason;
	}

	public StateInfo setDetachReason(DETACH_REASON detachReason)
	{
		this.detachReason = detachReason;
		return this;
	}

	public Boolean getConsistent()
	{
		return isConsistent;
	}

	public StateInfo setConsistent(Boolean isConsistent)
	{
		this.isConsistent = isConsistent;
		return this;
	}

	public Boolean getInterruptSpaceReclaim()
	{
		return interruptSpaceReclaim;
	}

	public StateInfo setInterruptSpaceReclaim(Boolean interruptSpaceReclaim)
	{
		this.interruptSpaceReclaim = interruptSpaceReclaim;
		return this;
	}

	public Boolean getSpaceReclaimInterrupted()
	{
		return spaceReclaimInterrupted;
	}

	public StateInfo setSpaceReclaimInterrupted(Boolean spaceReclaimInterrupted)
	{
		this.spaceReclaimInterrupted = spaceReclaimInterrupted;
		return this;
	}

	public Boolean getMaintenanceInterrupted()
	{
		return maintenanceInterrupted;
	}

	public StateInfo setMaintenanceInterrupted(Boolean maintenanceInterrupted)
	{
		this.maintenanceInterrupted = maintenanceInterrupted;
		return this;
	}

	public Boolean getLicensed()
	{
		return licensed;
	}

	public StateInfo setLicensed(Boolean licensed)
	{
		this.licensed = licensed;
		return this;
	}

	public String getMasterTenantVid()
	{
		return masterTenantVid;
	}

	public StateInfo setMasterTenantVid(String masterTenantVid)
	{
		this.masterTenantVid = masterTenantVid;
		return this;
	}

	public Integer getAttachRetryCount()
	{
		return attachRetryCount;
	}

	public StateInfo setAttachRetryCount(Integer attachRetryCount)
	{
		this.attachRetryCount = attachRetryCount;
		return this;
	}

	public StateInfo resetAttachRetryCount()
	{
		this.attachRetryCount = 0;
		return this;
	}

	public StateInfo setFederatedRepositoryState(FEDERATED_REPOSITORY_STATE federatedState)
	{
		this.federatedRepositoryState = federatedState;
		return this;
	}

	public FEDERATED_REPOSITORY_STATE getFederatedRepositoryState()
	{
		return this.federatedRepositoryState;
	}
	
	public FEDERATED_REPOSITORY_STATE_REASON getFederatedRepositoryStateReason()
	{
		return federatedRepositoryStateReason;
	}

	public StateInfo setFederatedRepositoryStateReason(FEDERATED_REPOSITORY_STATE_REASON federatedRepositoryStateReason)
	{
		this.federatedRepositoryStateReason = federatedRepositoryStateReason;
		return this;
	}

	/**
	 * A missing reason also counts as user-detached. For example, null or USER gives true, while
	 * AUTO or SELF_HEAL gives false.
	 */
	public boolean isDetachedByUser()
	{
		return this.detachReason == null || DETACH_REASON.USER.equals(this.detachReason);
	}

	/**
	 * Needs the interrupt flag set and status equal to SPACE_RECLAIM or STOPPING_SPACE_RECLAIM.
	 * The flag is unboxed, so a null value throws NullPointerException. For example, flag true
	 * with status VERIFY_BACKUPS gives false.
	 */
	public boolean canBeInterrupted()
	{
		return this.interruptSpaceReclaim && (STATUS.SPACE_RECLAIM.equals(this.status) || STATUS.STOPPING_SPACE_RECLAIM.equals(this.status));
	}


	/**
	 * Copies every column value except id, alert and masterTenantVid. The copy therefore has no
	 * identity and no alert and is inserted as a new row if persisted. Enum and boxed values are
	 * shared by reference.
	 */
	public StateInfo cloneInstance()
	{
		return new StateInfo().setAttached(this.isAttached).setChangeStatus(this.changeStatus)
				.setConsistent(this.isConsistent).setDetachReason(this.detachReason)
				.setInterruptSpaceReclaim(this.interruptSpaceReclaim).setLicensed(this.licensed)
				.setMaintenanceInterrupted(this.maintenanceInterrupted).setProgress(this.progress)
				.setSpaceReclaimInterrupted(this.spaceReclaimInterrupted).setState(this.state)
				.setStatus(this.status).setAttachRetryCount(this.attachRetryCount)
				.setFederatedRepositoryState(this.federatedRepositoryState)
				.setFederatedRepositoryStateReason(this.federatedRepositoryStateReason);
	}

}
