/*
 * Persists one network of a Nutanix cluster, linked many-to-one to its NutanixCluster. Its
 * condition is set from outside. Accessibility and the discovery item are read up the chain
 * network, cluster, discovery item, so a change at either upper level shows here without updating
 * this row.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Net;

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
 * A network of a Nutanix cluster. Queries must use the entity name NutanixNetwork.
 */
@Entity(name = "NutanixNetwork")
@Table(name = "nutanix_Networks")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
public class Network implements Hierarchical, DiscoveryItemAware<NutanixDiscoveryItem>, Net {

	/**
	 * Entity field names for queries. COLUMN_CLUSTER names the parent association, not the
	 * ClusterId column.
	 */
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_CLUSTER = "cluster";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	@Getter
	@Setter
	private Long id;

	/**
	 * Loaded lazily. getParent, isAccessible and getDiscoveryItem all go through it, so it must be
	 * set before any of them is called.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ClusterId", nullable = false)
	@Getter
	@Setter
	private NutanixCluster cluster;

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
	 * The only nullable value column here, so a network without a VLAN is stored with null.
	 */
	@Basic
	@Column(name = "VlanId", nullable = true)
	@Getter
	@Setter
	private Integer vlanId;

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

	@Override
	public Hierarchical getParent() {
		return cluster;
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
	 * True only if this network's condition is normal and the cluster's isAccessible is true,
	 * which in turn needs the discovery item's condition to be NORMAL. For example, a discovery
	 * item whose StateInfo is ERROR makes every network under it inaccessible, even when both
	 * lower conditions are normal.
	 */
	@Override
	public boolean isAccessible() {
		return getCondition().isNormal() && getParent().isAccessible();
	}

	@Override
	public NutanixDiscoveryItem getDiscoveryItem() {
		return cluster.getDiscoveryItem();
	}

	/**
	 * The cluster is left out, so printing a network does not read the lazy association.
	 */
	@Override
	public String toString() {
		return "Network{" +
				"id=" + id +
				", name='" + name + '\'' +
				", uuid='" + uuid + '\'' +
				", vlanId=" + vlanId +
				", condition=" + condition +
				", added=" + added +
				", updated=" + updated +
				'}';
	}
}
