/*
 * Maps one row of the ActivityRecovery table, linking an Activity to session and operation UUIDs,
 * a recovery type, a details string and a processed item count. Hibernate reads the fields
 * directly, keeps entities in a read-write second-level cache and cascades every operation to the
 * linked Activity. getName reports the operation UUID, and the TYPE enum offers a fixed subset of
 * its constants through getFlrTypes.
 */
package com.company.product.services.activity.core.integration.recovery.model;

import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.activity.core.model.ActivitySpecific;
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
import org.hibernate.annotations.Type;

@Entity
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Table(name = "ActivityRecovery")
public class ActivityRecovery implements ActivitySpecific {

	/**
	 * Equals the Java field name operationUuid, not the database column name OperationUUID.
	 */
	public static final String COLUMN_OPERATION_UUID = "operationUuid";

	public enum TYPE {
		DOWNLOAD,
		FORWARD,
		SOURCE_SQL,
		SOURCE_FILE,
		DISK_MOUNT,
		SOURCE_OFFICE365,
		SOURCE_MSAD,
		SOURCE_EXCHANGE,
		EXPORT_TO_SHARE,
		SOURCE_NAS,
		SOURCE_FILE_LEVEL;
		/**
		 * Returns SOURCE_FILE, SOURCE_NAS and SOURCE_FILE_LEVEL, in that order, via
		 * CollectionUtils.arl.
		 */
		public static List<TYPE> getFlrTypes(){
			return CollectionUtils.arl(SOURCE_FILE, SOURCE_NAS, SOURCE_FILE_LEVEL);
		}
	}


	/**
	 * Assigned by the database identity column on insert, so it is null on a new, unsaved
	 * instance.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * With cascade ALL, persisting, merging or removing this row applies the same operation to its
	 * Activity; the link is loaded eagerly with the entity.
	 */
	@Basic
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "ActivityId", nullable = false)
	private Activity activity;

	@Basic
	@Column(name = "SessionUUID", nullable = false)
	private String sessionUuid;

	@Basic
	@Column(name = "OperationUUID", nullable = false)
	private String operationUuid;

	@Basic
	@Column(name = "Type", nullable = false)
	private TYPE type;

	@Basic
	@Column(name = "Details", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String details;

	@Basic
	@Column(name = "ProcessedItem", nullable = false)
	private Long processedItem;

	@Override
	public Long getId() {
		return id;
	}

	public ActivityRecovery setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return operationUuid;
	}

	public Activity getActivity() {
		return activity;
	}

	public ActivityRecovery setActivity(Activity activity) {
		this.activity = activity;
		return this;
	}

	public String getSessionUuid() {
		return sessionUuid;
	}

	public ActivityRecovery setSessionUuid(String sessionUuid) {
		this.sessionUuid = sessionUuid;
		return this;
	}

	public String getOperationUuid() {
		return operationUuid;
	}

	public ActivityRecovery setOperationUuid(String operationUuid) {
		this.operationUuid = operationUuid;
		return this;
	}

	public TYPE getType() {
		return type;
	}

	public ActivityRecovery setType(TYPE type) {
		this.type = type;
		return this;
	}

	public String getDetails() {
		return details;
	}

	public ActivityRecovery setDetails(String details) {
		this.details = details;
		return this;
	}

	public Long getProcessedItem() {
		return processedItem;
	}

	public ActivityRecovery setProcessedItem(Long processedItem) {
		this.processedItem = processedItem;
		return this;
	}

	public enum SUPPORT_TYPE {
		OLR,
		FLR
	}
}
