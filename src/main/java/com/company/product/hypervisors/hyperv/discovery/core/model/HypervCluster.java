package com.company.product.hypervisors.hyperv.discovery.core.model;

import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.alarmTracking.model.UnsupportedVersionTrackingAware;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.VirtualCluster;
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table (name = "hyperv_Clusters")
@Access (AccessType.FIELD)
@Cache (usage = CacheConcurrencyStrategy.READ_WRITE)
public class HypervCluster implements VirtualCluster, DiscoveryItemAware<HypervDiscoveryItem>,
        UnsupportedVersionTrackingAware {

    // These constants are the field names "discoveryItem" and "uuid"; the uuid column itself is
    // named "Uuid".
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_UUID = "uuid";

    @SuppressWarnings("unused")
    @Id
    @GeneratedValue (strategy = GenerationType.IDENTITY)
    @Column (name = "Id")
    private Long id;

    @ManyToOne (fetch = FetchType.LAZY)
    @JoinColumn (name = "DiscoveryItemId", nullable = false)
    private HypervDiscoveryItem discoveryItem;

    @Basic
    @Column (name = "Name", nullable = false)
    private String name;

    @Basic
    @Column (name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column (name = "Condition", nullable = false)
    private CONDITION condition;

    @Basic
    @Column (name = "Version", nullable = false)
    private String version;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;


    @Override
    public Long getId() {
        return this.id;
    }

    // Setters return this for chaining. setCondition stays void because its signature comes from
    // the implemented interface.
    public HypervCluster setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public HypervCluster setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    public HypervCluster setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public HypervDiscoveryItem getDiscoveryItem() {
        return this.discoveryItem;
    }

    public HypervCluster setDiscoveryItem(HypervDiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    // The discovery item is the cluster's parent, and the database requires it, so accessibility
    // always checks it.
    @Override
    public Hierarchical getParent() {
        return this.discoveryItem;
    }

    // Accessible only when this cluster's condition is normal and its discovery item is
    // accessible; a null condition throws.
    @Override
    public boolean isAccessible() {
        return this.getCondition().isNormal() && this.getParent().isAccessible();
    }

    @Override
    public CONDITION getCondition() {
        return this.condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    public String getVersion() {
        return this.version;
    }

    public HypervCluster setVersion(String version) {
        this.version = version;
        return this;
    }

    // Not stored. Recomputed from the version string on each call, so it changes whenever
    // setVersion does.
    public Long getHwVersion() {
        return HypervUtils.getMaxSupportedHwVersion(this.version);
    }

    public DateTime getAdded() {
        return this.added;
    }

    public HypervCluster setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return this.updated;
    }

    public HypervCluster setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }


    // Unlike Network, this passes the uuid through RenderingUtils before printing it. The
    // discovery item is printed through its own toString, which can initialise the lazy reference.
    @Override
    public String toString() {
        return "HypervCluster{" +
                "id=" + id +
                ", discoveryItem=" + discoveryItem +
                ", name='" + name + '\'' +
                ", uuid='" + RenderingUtils.obfuscate(uuid) + '\'' +
                ", condition=" + condition +
                ", version=" + version +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }

    // Flags the cluster when its version is above the highest supported Hyperv version.
    // getTrackingKey uses the same version string, so tracking is keyed per version.
    @Override public boolean isUnsupported() {
        return HypervUtils.isAboveMaximumSupportHypervVersion(getVersion());
    }

    @Override public String getTrackingKey() {
        return getVersion();
    }

    // Always true for a cluster, whatever its stored state.
    @Override public boolean hasChildItem() {
        return true;
    }
}
