/*
 * Persists one Proxmox host found by discovery, with its hardware counts, version and condition. A
 * host sits either under a ProxmoxCluster or directly under a ProxmoxDiscoveryItem; getParent,
 * getDiscoveryItem and getHostNameOrIp take the cluster path when a cluster is set and the
 * discovery item otherwise. Port, username and password are not stored on the host but read
 * through getDiscoveryItem, and both relations load lazily on first use. The version string drives
 * the hardware version lookup and unsupported-version tracking through ProxmoxUtils.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostIdentityInfo;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.ObjectUtils;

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

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Abstracts a Proxmox host.
 */
@Entity
@Table(name = "proxmox_Hosts")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ProxmoxHost implements VirtualHost, DiscoveryItemAware<ProxmoxDiscoveryItem>, UnsupportedVersionTrackingAware {
	/**
	 * Each value equals the Java field name, which can differ from the column name, as
	 * discoveryItem does from DiscoveryItemId.
	 */
	public static final String COLUMN_DI = "discoveryItem";
	public static final String COLUMN_CLUSTER = "cluster";
	public static final String COLUMN_UUID = "uuid";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_SERVICE_TAG = "serviceTag";
	public static final String COLUMN_HOSTNAME = "hostname";
	public static final String VERSION_UNKNOWN = "0";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	@Getter
	@Setter
	private Long id;

	/**
	 * Used only for a standalone host; for a clustered host getDiscoveryItem goes through the
	 * cluster, so the getter is written out below instead of generated.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "DiscoveryItemId")
	@Setter
	private ProxmoxDiscoveryItem discoveryItem;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "ClusterId")
	@Getter
	@Setter
	private ProxmoxCluster cluster;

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

	@Basic
	@Column(name = "Hostname", nullable = false)
	@Getter
	@Setter
	private String hostname;

	/**
	 * No Lombok accessors; getCondition and setCondition below implement the Hierarchical contract
	 * directly.
	 */
	@Basic
	@Column(name = "Condition", nullable = false)
	private Hierarchical.CONDITION condition;

	@Basic
	@Column(name = "CoreCount", nullable = false)
	@Setter
	private Integer coreCount;

	@Basic
	@Column(name = "SocketCount", nullable = false)
	@Setter
	private Integer socketCount;

	@Basic
	@Column(name = "MemorySize", nullable = false)
	@Getter
	@Setter
	private Long memorySize;

	@Basic
	@Column(name = "Version", nullable = false)
	@Getter
	@Setter
	private String version;

	// Timestamps
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Column(name = "Added") @Getter
	@Setter
	private DateTime added;

	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Column(name = "Updated")
	@Setter
	private DateTime updated;

	/**
	 * Returns the part of uuid after its first slash, so "node/abc" gives "abc"; a uuid with no
	 * slash gives an empty string and a null uuid gives null.
	 */
	public String getApiHostId() {
		return StringUtils.substringAfter(uuid, "/");
	}

	@Override
	public Hierarchical getParent() { return (Hierarchical) ObjectUtils.firstNonNull(this.cluster, this.discoveryItem); }

	/**
	 * Requires both this host's own condition to be normal and its parent, cluster or discovery
	 * item, to be accessible; a discovery item parent in turn checks its StateInfo.
	 */
	@Override
	public boolean isAccessible() { return this.getCondition().isNormal() && this.getParent().isAccessible(); }

	@Override
	public Hierarchical.CONDITION getCondition() { return condition; }

	@Override
	public void setCondition(final Hierarchical.CONDITION condition) { this.condition = condition; }

	@Override
	public CommonConstants.HvType getHvType() { return CommonConstants.HvType.PROXMOX; }


	/**
	 * Identifies this host for licensing by hypervisor type, the PROXMOX_HOST type name, uuid,
	 * name and inventory vid. String.valueOf turns a null uuid into the text "null" rather than
	 * null.
	 */
	@Override
	public LicensedUnitIdentifier getLicensedUnitIdentifier() {
		return new LicensedUnitIdentifier(
				CommonConstants.HvType.PROXMOX,
				ProxmoxConstants.TYPE.PROXMOX_HOST.name(),
				String.valueOf(this.uuid),
				this.getName(),
				InventoryTypeService.toVid(this)
		);
	}

	@Override
	public Integer getSocketCount() {
		return socketCount;
	}

	/**
	 * A clustered host takes its cluster's discovery item, so the stored discoveryItem is
	 * consulted only when cluster is null.
	 */
	@Override
	public ProxmoxDiscoveryItem getDiscoveryItem() {
		return  this.cluster != null ? this.cluster.getDiscoveryItem() : this.discoveryItem;
	}

	@Override
	public DateTime getUpdated() {return updated;}

	/**
	 * Uses the API port of the resolved discovery item, not its SSH port.
	 */
	@Override
	public Integer getConnectionPort() {
		return getDiscoveryItem().getPort();
	}

	@Override
	public String[] getAddresses() {
		return new String[]{getHostNameOrIp()};
	}

	/**
	 * Builds a new credential on each call from the current username and password of the resolved
	 * discovery item.
	 */
	@Override
	public HostMountCredential getHostMountCredential() {
		return new HostMountCredential()
					   .setUsername(getDiscoveryItem().getUsername())
					   .setPassword(getDiscoveryItem().getPassword());
	}

	@Override
	public Integer getCoreCount() {
		return coreCount;
	}

	/**
	 * Derived on each call from the stored version string; no hardware version is persisted.
	 */
	public Long getHwVersion(){
		return ProxmoxUtils.getMaxSupportedHwVersion(this.version);
	}

	public HostIdentityInfo getIdentityInfo(){
		return new HostIdentityInfo(this.name, this.uuid, this.hostname, this.version);
	}

	/**
	 * A standalone host is reached at the address configured on its discovery item, a clustered
	 * host at its own hostname.
	 */
	public String getHostNameOrIp(){
		return cluster == null ? discoveryItem.getHost() : hostname;
	}

	@Override
	public String toString() {
		// Includes discoveryItem, whose toString shows only host and port, and cluster; printing
		// them can trigger Hibernate to load these lazy relations.
		return "ProxmoxHost{" +
				"id=" + id +
				", discoveryItem=" + discoveryItem +
				", cluster=" + cluster +
				", name='" + name + '\'' +
				", uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
				", hostname='" + hostname + '\'' +
				", condition=" + condition +
				", coreCount=" + coreCount +
				", socketCount=" + socketCount +
				", memorySize=" + memorySize +
				", version=" + version +
				", added=" + added +
				", updated=" + updated +
				'}';
	}

	/**
	 * Unsupported when the version lies outside the range ProxmoxUtils accepts, either above the
	 * maximum or below the minimum.
	 */
	@Override
	public boolean isUnsupported() {
		return ProxmoxUtils.isAboveMaximumSupportProxmoxVersion(this.getVersion()) ||
				ProxmoxUtils.isBelowMinimumSupportedVersion(this.getVersion());
	}

	/**
	 * Uses the version string as the tracking key, so hosts with the same version share a key.
	 */
	@Override
	public String getTrackingKey() {
		return getVersion();
	}

	/**
	 * Always false: a host has no child items in this hierarchy.
	 */
	@Override
	public boolean hasChildItem() { return false; }
}
