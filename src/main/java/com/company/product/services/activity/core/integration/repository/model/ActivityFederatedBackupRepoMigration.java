/*
 * Maps one row of the ActivityBackupRepoMigration table, tying an Activity to a UUID, a backup
 * repository id, an optional backup object id and a total backup object count. Hibernate reads the
 * fields directly, caches entities in a read-write second-level cache and cascades every operation
 * to the linked Activity. Setters return this, so an instance can be built in one chained
 * expression.
 */
package com.company.product.services.activity.core.integration.repository.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;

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
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityBackupRepoMigration")
public class ActivityFederatedBackupRepoMigration implements ActivitySpecific {

	
	/**
	 * Assigned by the database identity column on insert; until then it is null.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "UUID", nullable = false)
	private String uuid;
	
	/**
	 * Loaded eagerly, and with cascade ALL a persist, merge or remove of this row is applied to
	 * the Activity too.
	 */
	@OneToOne(cascade = { CascadeType.ALL }, fetch = FetchType.EAGER)
	@JoinColumn(name = "ActivityId", nullable = false)
	private Activity activity;

	@Basic
	@Column(name = "BackupRepositoryId", nullable = false)
	private Long backupRepositoryId;
	
	/**
	 * Unlike the other columns it is declared nullable=true, so a row may have no backup object
	 * id.
	 */
	@Basic
	@Column(name = "BackupObjectId", nullable = true)
	private Long backupObjectId;
	
	@Basic
	@Column(name = "TotalBackupObject", nullable = false)
	private Integer totalBackupObject;
	
	@Override
	public Long getId() {
		return id;
	}

	public ActivityFederatedBackupRepoMigration setId(Long id) {
		this.id = id;
		return this;
	}

	public String getUuid() {
		return uuid;
	}

	public ActivityFederatedBackupRepoMigration setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public Activity getActivity() {
		return activity;
	}

	public ActivityFederatedBackupRepoMigration setActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public Long getBackupRepositoryId() {
		return backupRepositoryId;
	}

	public ActivityFederatedBackupRepoMigration setBackupRepositoryId(Long backupRepositoryId) {
		this.backupRepositoryId = backupRepositoryId;
		return this;
	}

	public Long getBackupObjectId() {
		return backupObjectId;
	}

	public ActivityFederatedBackupRepoMigration setBackupObjectId(Long backupObjectId) {
		this.backupObjectId = backupObjectId;
		return this;
	}

	public Integer getTotalBackupObject() {
		return totalBackupObject;
	}

	public ActivityFederatedBackupRepoMigration setTotalBackupObject(Integer totalBackupObject) {
		this.totalBackupObject = totalBackupObject;
		return this;
	}

	/**
	 * Calls toString on id, so it needs the id the database assigns on insert; on an unsaved
	 * instance it throws NullPointerException.
	 */
	@Override
	public String getName() {
		return id.toString();
	}

}
