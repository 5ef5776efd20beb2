/*
 * Persists one node of a Nutanix cluster. The cluster is its parent and its only link upward. The
 * discovery item, the port and the credentials are all read through that cluster, and the licensed
 * unit is the cluster's own. Addresses prefer the node's own hypervisor address and fall back to
 * the Prism host. Condition and the stored counts and sizes are written by whoever refreshes the
 * node.
 */
package com.company.product.hypervisors.nutanix.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.i18n.RenderingUtils;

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
 * A node of a Nutanix cluster; the discovery item is reached through the cluster.
 */
@Entity
@Table(name = "nutanix_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NutanixHost implements VirtualHost, DiscoveryItemAware<NutanixDiscoveryItem> {

    /**
     * Field names for queries, not the column names.
     */
    public static final String COLUMN_CLUSTER = "cluster";
    public static final String COLUMN_UUID = "uuid";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Lazy and required. Every method that reaches the discovery item or the license goes through
     * this reference, so it must be set first.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    private NutanixCluster cluster;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Nullable here, unlike the cluster's version, so a node whose version is unknown can still be
     * saved. getHwVersion then gets null as its input.
     */
    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "SocketCount", nullable = false)
    private Integer socketCount;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    /**
     * Optional. Both null and an empty string count as absent in getAddresses.
     */
    @Basic
    @Column(name = "HypervisorAddress", nullable = true)
    private String hypervisorAddress;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Not stored; derived from the host's version string.
     */
    public Long getHwVersion() {
        return NutanixUtils.extractHwVersion(version);
    }

    @Override
    public Hierarchical getParent() {
        return cluster;
    }

    /**
     * Goes node, then cluster, then discovery item. All three conditions must be normal for a true
     * result.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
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
     * No direct link to the item is stored; the cluster supplies it.
     */
    @Override
    public NutanixDiscoveryItem getDiscoveryItem() {
        return cluster.getDiscoveryItem();
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.NUTANIX;
    }

    /**
     * The node's hypervisor address when known, then the Prism address of its discovery item.
     */
    @Override
    public String[] getAddresses() {
        // With hypervisorAddress "h1" and Prism host "p", the result is ["h1", "p"]. With null or
        // "", the result is just ["p"]. The node address always comes first.
        String prism = getDiscoveryItem().getHost();
        return hypervisorAddress == null || hypervisorAddress.isEmpty() ? new String[] {prism} : new String[] {hypervisorAddress, prism};
    }

    @Override
    public Integer getConnectionPort() {
        return getDiscoveryItem().getPort();
    }

    /**
     * Nodes use the discovery item's credentials, read fresh on every call, as the cluster does.
     */
    @Override
    public HostMountCredential getHostMountCredential() {
        return new HostMountCredential()
            .setUsername(getDiscoveryItem().getUsername())
            .setPassword(getDiscoveryItem().getPassword());
    }

    /**
     * Nodes are licensed through their cluster, so the licensed unit is the cluster's.
     */
    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // Returns the cluster's identifier, keyed by the cluster uuid, so every node of one
        // cluster maps to a single licensed unit.
        return cluster.getLicensedUnitIdentifier();
    }

    @Override
    public String toString() {
        // Cluster and hypervisorAddress are left out. The uuid passes through RenderingUtils
        // before it is printed.
        return "NutanixHost{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ", condition=" + condition +
                ", version=" + version +
                ", socketCount=" + socketCount +
                ", coreCount=" + coreCount +
                ", memorySize=" + memorySize +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
}
