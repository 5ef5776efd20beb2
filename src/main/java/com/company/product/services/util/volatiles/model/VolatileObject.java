/*
 * Maps one row of the VolatileObjects table as a JPA entity recording an object's type and ID,
 * optional job and parent links, a data string, a lifecycle state and failure tracking. Hibernate
 * reads and writes the fields directly because of field access, and keeps instances in its
 * second-level cache with read-write concurrency. Every setter returns this, so values can be
 * chained while an entity is built before saving.
 */
package com.company.product.services.util.volatiles.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Identifiable;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Persisted volatile object entity
 */
@Entity
@Table(name = "VolatileObjects")
@Access(AccessType.FIELD)
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE)
public class VolatileObject implements Identifiable{
	
	/**
	 * Feeds the Data column definition, which becomes VARCHAR(524288) because 512 * 1024 = 524288.
	 */
	public static final int MAX_DATA_CHARS = 512 * 1024;
	public static final int MAX_NAME_LEN = 255;
	
	/**
	 * Each string equals a Java field name, so it can name that entity property by string;
	 * renaming jobId, parentVolatileObjectId or objectId means changing the matching constant too.
	 */
	public static final String FIELD_JOB_ID = "jobId";
	public static final String FIELD_PARENT_VOLATILE_OBJECT_ID = "parentVolatileObjectId";
	public static final String FIELD_OBJECT_ID = "objectId";
	
	public enum STATE {
		/**
		 * Normal state
		 */
		CREATED,
		/**
		 * Object was removed but is still kept
		 */
		OBSOLETE
	}
	
	/**
	 * The database assigns the ID through an identity column on insert, so id is null on a new
	 * entity unless setId is called.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;
	
	@Basic
	@Column(name = "Name", nullable = false)
	private String name;
	
	@Basic
	@Column(name = "HvType", nullable = false)
	private CommonConstants.HvType hvType;
	
	@Basic
	@Column(name = "JobId", nullable = true)
	private Long jobId;
	
	/**
	 * Target resource object type
	 */
	@Basic
	@Column(name = "ObjectType", nullable = false)
	private String objectType;
	
	@Basic
	@Column(name = "ParentId", nullable = true)
	private String parentId;
	
	@Basic
	@Column(name = "ParentTypeId", nullable = true)
	private String parentTypeId;
	
	@Basic
	@Column(name = "ObjectId", nullable = false)
	private String objectId;

	@Basic
	@Column(name = "ObjectTypeId", nullable = false)
	private String objectTypeId;
	
	/**
	 * A plain Long column, not a mapped association, so nothing here loads or checks the row it
	 * refers to.
	 */
	@Basic
	@Column(name = "ParentVolatileObjectId", nullable = true)
	private Long parentVolatileObjectId;
	
	/**
	 * Data to persist
	 */
	@Basic
	@Column(name = "Data", nullable = false, columnDefinition = "VARCHAR(" + VolatileObject.MAX_DATA_CHARS + ") NOT NULL DEFAULT ''")
	private String data;
	
	/**
	 * State of this object
	 */
	@Basic
	@Column(name = "State", nullable = false)
	private STATE state;
	
	/**
	 * Flags starts at 0 so a new entity meets its non-null column; failureCount has no default and
	 * must be set before insert.
	 */
	@Basic
	@Column(name = "Flags", nullable = false)
	private Integer flags = 0;
	
	@Basic
	@Column(name = "FailureCount", nullable = false)
	private Integer failureCount;
	
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;
	
	@Column(name = "FirstFailure")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime firstFailure;
	
	@Basic
	@Column(name = "ProxyTransporterVid")
	private String proxyTransporterVid;
	
	@Override
	public Long getId() {
		return id;
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public VolatileObject setId(Long id) {
		this.id = id;
		return this;
	}
	
	public VolatileObject setName(String name) {
		this.name = name;
		return this;
	}
	
	public DateTime getFirstFailure() {
		return firstFailure;
	}
	
	public VolatileObject setFirstFailure(DateTime firstFailure) {
		this.firstFailure = firstFailure;
		return this;
	}
	
	public String getData() {
		return data;
	}
	
	public VolatileObject setData(String data) {
		this.data = data;
		return this;
	}
	
	public String getObjectType() {
		return objectType;
	}
	
	public VolatileObject setObjectType(String objectType) {
		this.objectType = objectType;
		return this;
	}
	
	public STATE getState() {
		return state;
	}
	
	public VolatileObject setState(STATE state) {
		this.state = state;
		return this;
	}
	
	public Integer getFlags() {
		return flags;
	}
	
	public VolatileObject setFlags(Integer flags) {
		this.flags = flags;
		return this;
	}
	
	public DateTime getAdded() {
		return added;
	}
	
	public VolatileObject setAdded(DateTime added) {
		this.added = added;
		return this;
	}
	
	public CommonConstants.HvType getHvType() {
		return hvType;
	}
	
	public VolatileObject setHvType(CommonConstants.HvType hvType) {
		this.hvType = hvType;
		return this;
	}
	
	public Long getJobId() {
		return jobId;
	}
	
	public VolatileObject setJobId(Long jobId) {
		this.jobId = jobId;
		return this;
	}
	
	public String getParentId() {
		return parentId;
	}
	
	public VolatileObject setParentId(String parentId) {
		this.parentId = parentId;
		return this;
	}
	
	public String getParentTypeId() {
		return parentTypeId;
	}
	
	public VolatileObject setParentTypeId(String parentTypeId) {
		this.parentTypeId = parentTypeId;
		return this;
	}
	
	public String getObjectTypeId() {
		return objectTypeId;
	}
	
	public VolatileObject setObjectTypeId(String objectTypeId) {
		this.objectTypeId = objectTypeId;
		return this;
	}
	
	public String getObjectId() {
		return objectId;
	}
	
	public VolatileObject setObjectId(String objectId) {
		this.objectId = objectId;
		return this;
	}
	
	public Long getParentVolatileObjectId() {
		return parentVolatileObjectId;
	}
	
	public VolatileObject setParentVolatileObjectId(Long parentVolatileObjectId) {
		this.parentVolatileObjectId = parentVolatileObjectId;
		return this;
	}
	
	public Integer getFailureCount() {
		return failureCount;
	}
	
	public VolatileObject setFailureCount(Integer failureCount) {
		this.failureCount = failureCount;
		return this;
	}
	
	/**
	 * Calling equals on the constant means a null state gives false instead of throwing.
	 */
	public boolean isObsolete() {
		return STATE.OBSOLETE.equals(getState());
	}
	
	public String getProxyTransporterVid() {
		return proxyTransporterVid;
	}
	
	public VolatileObject setProxyTransporterVid(String proxyTransporterVid) {
		this.proxyTransporterVid = proxyTransporterVid;
		return this;
	}
	
	/**
	 * Lists every persisted field except data and proxyTransporterVid, so log output never carries
	 * a data string of up to 524288 characters.
	 */
	@Override
	public String toString() {
		return "VolatileObject{" +
				"id=" + id +
				", name='" + name + '\'' +
				", hvType=" + hvType +
				", jobId=" + jobId +
				", objectType='" + objectType + '\'' +
				", parentId='" + parentId + '\'' +
				", parentTypeId='" + parentTypeId + '\'' +
				", objectId='" + objectId + '\'' +
				", objectTypeId='" + objectTypeId + '\'' +
				", parentVolatileObjectId=" + parentVolatileObjectId +
				", state=" + state +
				", flags=" + flags +
				", failureCount=" + failureCount +
				", added=" + added +
				", firstFailure=" + firstFailure +
				'}';
	}

}
