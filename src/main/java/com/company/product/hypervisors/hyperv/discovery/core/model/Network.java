/*
 * JPA entity for the hyperv_Networks table, held in Hibernate's read-write cache, with mostly
 * Lombok-generated, chained accessors. Each network belongs to exactly one host and reaches its
 * discovery item, parent and accessibility through that host. Tenant cloning and updateItem share
 * one private update routine, which copies name, uuid and condition and stamps the update time.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;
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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A virtual switch of a Hyper-V host; its uuid is the switch's instance id. Queries must use the
 * entity name HypervNetwork.
 */
@Entity(name = "HypervNetwork")
@Table(name = "hyperv_Networks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class Network implements Hierarchical, DiscoveryItemAware<HypervDiscoveryItem>, Net, CanAssignToTenant {

	/**
	 * Field names for queries, not the column names.
	 */
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_HOST = "host";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	@Getter
	@Setter
	private Long id;

	/**
	 * Required in the table and loaded lazily. getParent, getDiscoveryItem and isAccessible all go
	 * through it, so it must be set before any of them is called.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "HostId", nullable = false)
	@Getter
	@Setter
	private HypervHost host;

	@Basic
	@Column(name = "Name", nullable = false)
	@Getter
	@Setter
	private String name;

	@Basic
	@Column(name = "Uuid", nullable = false)
	@Getter
	@Setter
	private String uuid;

	/**
	 * No Lombok accessors here; the explicit getCondition and void setCondition below implement
	 * the interface.
	 */
	@Basic
	@Column(name = "Condition", nullable = false)
	private CONDITION condition;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime updated;

	/**
	 * Only the setter is generated; getMasterTenantVid is written out below as the interface
	 * method.
	 */
	@Basic
	@Column(name = "MasterTenantVid")
	@Setter
	private String masterTenantVid;

	@Override
	public Hierarchical getParent() {
		return host;
	}

	@Override
	public CONDITION getCondition() {
		return condition;
	}

	@Override
	public void setCondition(CONDITION condition) {
		this.condition = condition;
	}

	/**
	 * True only when this network's condition is normal and its host is accessible.
	 */
	@Override
	public boolean isAccessible() {
		return getCondition().isNormal() && getParent().isAccessible();
	}

	@Override
	public HypervDiscoveryItem getDiscoveryItem() {
		// Delegates to the host, so a network with no host set throws NullPointerException here.
		return host.getDiscoveryItem();
	}

	@Override
	public String getMasterTenantVid() {
		return masterTenantVid;
	}

	/**
	 * The clone carries the descriptive fields and the given tenant vid; id and host stay unset.
	 */
	@Override
	public Identifiable cloneInstance(String masterTenantVid) {
		// Chaining works because class-level @Accessors(chain = true) makes the Lombok setters
		// return this. update then fills name, uuid and condition and stamps updated, so added and
		// updated both take the current time.
		Network network = new Network()
				.setMasterTenantVid(masterTenantVid)
				.setAdded(DatetimeUtils.getCurrentDatetime());
		network.update(this);
		return network;
	}

	@Override
	public Identifiable updateItem(Identifiable newItem) {
		// The cast throws ClassCastException for any other Identifiable; the receiver keeps its
		// id, host, tenant and added time.
		update((Network) newItem);
		return this;
	}

	private void update(Network network) {
		// setCondition is called separately because it returns void.
		setName(network.getName())
				.setUuid(network.getUuid())
				.setUpdated(DatetimeUtils.getCurrentDatetime());
		setCondition(network.getCondition());
	}

	@Override
	public String toString() {
		// host is left out, so printing never follows the lazy link.
		return "Network{" +
				"id=" + id +
				", name='" + name + '\'' +
				", uuid='" + uuid + '\'' +
				", condition=" + condition +
				", masterTenantVid='" + masterTenantVid + '\'' +
				", added=" + added +
				", updated=" + updated +
				'}';
	}
}
