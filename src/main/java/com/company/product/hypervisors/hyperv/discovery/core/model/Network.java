package com.company.product.hypervisors.hyperv.discovery.core.model;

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

@Entity (name = "HypervNetwork")
@Table (name = "hyperv_Networks")
@Access (AccessType.FIELD)
@Cache (usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors (chain = true)
public class Network implements Hierarchical, DiscoveryItemAware<HypervDiscoveryItem>, Net {
	
	// COLUMN_HOST holds the field name "host", not the join column "HostId"; COLUMN_UUID matches
	// both field and column.
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_HOST = "host";
	
	@SuppressWarnings ("unused")
	@Id
	@GeneratedValue (strategy = GenerationType.IDENTITY)
	@Column (name = "Id")
	@Getter
	@Setter
	private Long id;

	@ManyToOne (fetch = FetchType.LAZY)
	@JoinColumn (name = "HostId", nullable = false)
	@Getter
	@Setter
	private HypervHost host;
	
	@Basic
	@Column (name = "Name", nullable = false)
	@Getter
	@Setter
	private String name;
	
	@Basic
	@Column (name = COLUMN_UUID, nullable = false)
	@Getter
	@Setter
	private String uuid;
	
	@Basic
	@Column (name = "Condition", nullable = false)
	private CONDITION condition;
	
	@Column (name = "Added")
	@Type (type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime added;
	
	@Column (name = "Updated")
	@Type (type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Getter
	@Setter
	private DateTime updated;
	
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
	
	// True only when this network's condition is normal and its host is accessible, so the check
	// recurses up the parent chain; a null condition or host throws.
	@Override
	public boolean isAccessible() {
		return getCondition().isNormal() && getParent().isAccessible();
	}
	
	// Has no discovery item of its own and always reads it through the host, so it needs a
	// non-null host and initialises the lazy host reference.
	@Override
	public HypervDiscoveryItem getDiscoveryItem() {
		return host.getDiscoveryItem();
	}
	
	// Printing host calls its toString, which can initialise the lazily fetched host.
	@Override
	public String toString() {
		return "Network{" +
				"id=" + id +
				", host=" + host +
				", name='" + name + '\'' +
				", uuid='" + uuid + '\'' +
				", condition=" + condition +
				", added=" + added +
				", updated=" + updated +
				'}';
	}
	
}
