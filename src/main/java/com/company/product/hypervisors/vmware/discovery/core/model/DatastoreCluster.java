/*
 * JPA entity for a datastore cluster, held in the second-level cache. Its setters return this for
 * chaining, except setCondition, which comes from Hierarchical. Its datacenter serves as its
 * hierarchy parent and supplies both its discovery item and part of its accessibility.
 * cloneInstance and updateItem share the private update, which copies the discovered properties
 * and stamps the update time.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A vSphere datastore cluster (storage pod) of a datacenter; its datastores point to it.
 */
@Entity
@Table(name = "vmware_DatastoreClusters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class DatastoreCluster implements Identifiable, Hierarchical, DatacenterAware, DiscoveryItemAware<VmwareDiscoveryItem>,
		CanAssignToTenant {

	/**
	 * Generated by the database, so it stays null until the entity is first saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "Uuid", nullable = false)
	private String uuid;

	@Basic
	@Column(name = "MorId", nullable = false)
	private String morId;

	@Basic
	@Column(name = "Condition", nullable = false)
	private Hierarchical.CONDITION condition;

	@Basic
	@Column(name = "Capacity", nullable = false)
	private Long capacity;

	@Basic
	@Column(name = "FreeSpace", nullable = false)
	private Long freeSpace;

	@Basic
	@Column(name = "SdrsEnabled", nullable = false)
	private Boolean sdrsEnabled;

	/**
	 * Lazy and not nullable: it must be set before saving, and getDiscoveryItem and isAccessible
	 * load it on first use.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DatacenterId", nullable = false)
	private Datacenter datacenter;

	/**
	 * Stored as epoch milliseconds through the custom Hibernate type; set only by cloneInstance.
	 */
	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	/**
	 * Restamped with the current time on every update.
	 */
	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	/**
	 * Nullable; written by cloneInstance and by its setter, never by update.
	 */
	@Basic
	@Column(name = "MasterTenantVid")
	private String masterTenantVid;

	@Override
	public Long getId() {
		return id;
	}

	public DatastoreCluster setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public DatastoreCluster setName(String name) {
		this.name = name;
		return this;
	}

	public String getUuid() {
		return uuid;
	}

	public DatastoreCluster setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public String getMorId() {
		return morId;
	}

	public DatastoreCluster setMorId(String morId) {
		this.morId = morId;
		return this;
	}

	@Override
	public Hierarchical.CONDITION getCondition() {
		return condition;
	}

	/**
	 * Returns void, unlike the other setters, because the signature comes from Hierarchical.
	 */
	@Override
	public void setCondition(Hierarchical.CONDITION condition) {
		this.condition = condition;
	}

	public Long getCapacity() {
		return capacity;
	}

	public DatastoreCluster setCapacity(Long capacity) {
		this.capacity = capacity;
		return this;
	}

	public Long getFreeSpace() {
		return freeSpace;
	}

	public DatastoreCluster setFreeSpace(Long freeSpace) {
		this.freeSpace = freeSpace;
		return this;
	}

	public Boolean getSdrsEnabled() {
		return sdrsEnabled;
	}

	public DatastoreCluster setSdrsEnabled(Boolean sdrsEnabled) {
		this.sdrsEnabled = sdrsEnabled;
		return this;
	}

	@Override
	public Datacenter getDatacenter() {
		return datacenter;
	}

	public DatastoreCluster setDatacenter(Datacenter datacenter) {
		this.datacenter = datacenter;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public DatastoreCluster setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public DatastoreCluster setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	@Override
	public String getMasterTenantVid() {
		return masterTenantVid;
	}

	public DatastoreCluster setMasterTenantVid(String masterTenantVid) {
		this.masterTenantVid = masterTenantVid;
		return this;
	}

	@Override
	public Hierarchical getParent() {
		return datacenter;
	}

	/**
	 * Accessible when its own condition is normal and its datacenter is accessible.
	 */
	@Override
	public boolean isAccessible() {
		// Recurses up the hierarchy: a normal cluster in an inaccessible datacenter is not
		// accessible. A null condition or datacenter throws.
		return getCondition().isNormal() && getParent().isAccessible();
	}

	@Override
	public VmwareDiscoveryItem getDiscoveryItem() {
		// Throws NullPointerException while the datacenter is unset, as on a fresh clone.
		return datacenter.getDiscoveryItem();
	}

	public boolean isSameDiscoveryItem(DiscoveryItem di) {
		if (di == null) {
			return false;
		}
		// A null di gives false, but a null datacenter or item id on this side throws.
		return getDiscoveryItem().getId().equals(di.getId());
	}

	/**
	 * The copy gets the master tenant vid and the discovered properties; id and datacenter stay
	 * unset.
	 */
	@Override
	public Identifiable cloneInstance(String masterTenantVid) {
		// added is set only here; update never touches it, so updateItem keeps the original added
		// time.
		DatastoreCluster datastoreCluster = new DatastoreCluster().setMasterTenantVid(masterTenantVid)
				.setAdded(DatetimeUtils.getCurrentDatetime());
		datastoreCluster.update(this);
		return datastoreCluster;
	}

	@Override
	public Identifiable updateItem(Identifiable newItem) {
		// newItem must be a DatastoreCluster, or the cast throws ClassCastException.
		update((DatastoreCluster) newItem);
		return this;
	}

	/**
	 * Copies every discovered property; id, datacenter, added and masterTenantVid are left as they
	 * are.
	 */
	private void update(DatastoreCluster datastoreCluster) {
		setName(datastoreCluster.getName())
				.setUuid(datastoreCluster.getUuid())
				.setMorId(datastoreCluster.getMorId())
				.setCapacity(datastoreCluster.getCapacity())
				.setFreeSpace(datastoreCluster.getFreeSpace())
				.setSdrsEnabled(datastoreCluster.getSdrsEnabled())
				.setUpdated(DatetimeUtils.getCurrentDatetime());
		// Kept out of the chain because setCondition returns void.
		setCondition(datastoreCluster.getCondition());
	}

	@Override
	public String toString() {
		// The datacenter is left out, so printing never touches the lazy association.
		return "DatastoreCluster{" +
				"id=" + id +
				", name='" + name + '\'' +
				", masterTenantVid='" + masterTenantVid + '\'' +
				", uuid='" + uuid + '\'' +
				", morId='" + morId + '\'' +
				", capacity=" + capacity +
				", freeSpace=" + freeSpace +
				", sdrsEnabled=" + sdrsEnabled +
				", condition=" + condition +
				'}';
	}
}
