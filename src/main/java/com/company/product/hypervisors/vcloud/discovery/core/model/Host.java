/*
 * Persists a host discovered under a vCenter and presents it through the generic virtual-host
 * interfaces, including as the licensed unit of its VMs. The host holds almost no connection data
 * of its own. Its parent, discovery item, port and login credentials all come through the required
 * virtualCenter link, so that link must be set before any of those methods is called.
 * Accessibility combines the host's stored condition with the vCenter's accessibility. The
 * datastores it sees are linked through a join table, and the licensed unit identifier is built
 * from the host's vCloud id and name.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HostMountCredential;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.inventory.core.type.InventoryTypeService;

import java.util.ArrayList;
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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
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
 * An ESXi host of a vCenter attached to a vCloud Director. It is the licensed unit of the VMs it
 * runs. Queries must use the entity name VcloudHost.
 */
@Entity(name = "VcloudHost")
@Table(name = "vcloud_Hosts")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Host implements VirtualHost, DiscoveryItemAware<VcloudDiscoveryItem>, VirtualCenterAware {

    public enum PowerState {
        ON, OFF, STANDBY, UNKNOWN
    }

    /**
     * Property names matching the morId and virtualCenter fields, used for queries against this
     * entity; each must stay equal to its field name.
     */
    public static final String COLUMN_MOR_ID = "morId";
    public static final String COLUMN_VIRTUAL_CENTER = "virtualCenter";

    /**
     * Assigned by the database identity column on insert, so it is null until the host has been
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Required on every row; exposed for queries through COLUMN_MOR_ID.
     */
    @Basic
    @Column(name = "MorId", nullable = false)
    private String morId;

    /**
     * The vCloud id of the host.
     */
    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    /**
     * Lazily loaded and required. getParent, getDiscoveryItem, getConnectionPort,
     * getHostMountCredential and isAccessible all read through it, so each of them touches this
     * association.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "VirtualCenterId", nullable = false)
    private VirtualCenter virtualCenter;

    /**
     * Only REFRESH cascades, so saving or deleting a host never saves or deletes datastores; only
     * the rows of the join table follow this list. Starts as an empty list rather than null.
     */
    @ManyToMany(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinTable(name = "vcloud_HostsDatastores", joinColumns = @JoinColumn(name = "HostId"),
            inverseJoinColumns = @JoinColumn(name = "DatastoreId"))
    private List<Datastore> datastores = new ArrayList<>();

    @Basic
    @Column(name = "SocketCount", nullable = false)
    private Integer socketCount;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    /**
     * Unlike the socket and core counts, thread count and version may be stored as null.
     */
    @Basic
    @Column(name = "ThreadCount", nullable = true)
    private Integer threadCount;

    /**
     * Memory in MB.
     */
    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    /**
     * The host's own stored condition; isAccessible combines it with the vCenter's accessibility.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private CONDITION condition;

    /**
     * Stored as milliseconds in a long column through the custom Hibernate type.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        return virtualCenter;
    }

    /**
     * True only when the condition is set and normal and the parent vCenter is accessible. A null
     * condition yields false before the vCenter is consulted.
     */
    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal() && virtualCenter.isAccessible();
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
     * Not stored on the host but resolved through the vCenter, so the host always shares the
     * vCenter's discovery item.
     */
    @Override
    public VcloudDiscoveryItem getDiscoveryItem() {
        return virtualCenter.getDiscoveryItem();
    }

    /**
     * Compares discovery item ids rather than object identity, so a separately loaded instance of
     * the same item still matches. A null argument gives false.
     */
    public boolean isSameDiscoveryItem(VcloudDiscoveryItem di) {
        return di != null && getDiscoveryItem().getId().equals(di.getId());
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.VCLOUD;
    }

    /**
     * The host name is the only address offered.
     */
    @Override
    public String[] getAddresses() {
        return new String[] { name };
    }

    /**
     * The host is reached with the vCenter's port, and below with its username and password, not
     * with values of its own. A new credential object is built on each call.
     */
    @Override
    public Integer getConnectionPort() {
        return virtualCenter.getPort();
    }

    @Override
    public HostMountCredential getHostMountCredential() {
        return new HostMountCredential()
                .setUsername(virtualCenter.getUsername())
                .setPassword(virtualCenter.getPassword());
    }

    /**
     * The licensed unit is keyed by the host's vCloud id.
     */
    @Override
    public LicensedUnitIdentifier getLicensedUnitIdentifier() {
        // String.valueOf turns a null uuid into the text "null" rather than failing.
        return new LicensedUnitIdentifier(CommonConstants.HvType.VCLOUD, VcloudConstants.TYPE.VCLOUD_HOST.name(),
                String.valueOf(uuid), getName(), InventoryTypeService.toVid(this));
    }

    @Override
    public String toString() {
        // Prints scalar fields only; the lazy virtualCenter and datastores are left out, so
        // printing never needs them loaded.
        return "Host{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", morId='" + morId + '\'' +
                ", uuid='" + uuid + '\'' +
                ", socketCount=" + socketCount +
                ", coreCount=" + coreCount +
                ", memorySize=" + memorySize +
                ", condition=" + condition +
                '}';
    }
}
