/*
 * Stores one I/O filter entry of a cluster, with its filter id, name, operation type, version,
 * vendor, VIB URL, release date and condition, each row tied to one cluster. New rows are built
 * with cloneInstance, which binds the copy to a given cluster and stamps the added time, and
 * existing rows are refreshed with updateItem. Both share the private update, which copies every
 * descriptive field but leaves id, cluster and both timestamps alone. The entity is not itself
 * Hierarchical, though it reuses that interface's condition enum.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * VMware io filter of a cluster.
 */
@Entity
@Table(name = "vmware_IoFilters")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class IoFilter implements Identifiable {
    /**
     * Equals the name of the cluster field, so it can serve as a property name in queries.
     */
    public static final String CLUSTER_COLUMN = "cluster";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * String value of filter id
     */
    @Basic
    @Column(name = "IoFilterId", nullable = false)
    private String ioFilterId;

    /**
     * String value of human readable name
     */
    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "OperationType", nullable = false)
    private OPERATION_TYPE operationType;

    /**
     * Mapped one-to-one, loaded lazily and not nullable, so every stored filter needs its cluster
     * set before persisting.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ClusterId", nullable = false)
    private Cluster cluster;

    @Basic
    @Column(name = "Version")
    private String version;

    @Basic
    @Column(name = "Vendor")
    private String vendor;

    @Basic
    @Column(name = "VibUrl")
    private String vibUrl;

    /**
     * Kept as plain text as supplied, not converted to a date type like added and updated.
     */
    @Basic
    @Column(name = "ReleaseDate")
    private String releaseDate;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Long getId() {
        return id;
    }

    public IoFilter setId(Long id) {
        this.id = id;
        return this;
    }

    public String getIoFilterId() {
        return ioFilterId;
    }

    public IoFilter setIoFilterId(String ioFilterId) {
        this.ioFilterId = ioFilterId;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public IoFilter setName(String name) {
        this.name = name;
        return this;
    }

    public OPERATION_TYPE getOperationType() {
        return operationType;
    }

    public IoFilter setOperationType(OPERATION_TYPE operationType) {
        this.operationType = operationType;
        return this;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public IoFilter setCluster(Cluster cluster) {
        this.cluster = cluster;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public IoFilter setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getVendor() {
        return vendor;
    }

    public IoFilter setVendor(String vendor) {
        this.vendor = vendor;
        return this;
    }

    public String getVibUrl() {
        return vibUrl;
    }

    public IoFilter setVibUrl(String vibUrl) {
        this.vibUrl = vibUrl;
        return this;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public IoFilter setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
        return this;
    }

    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    public IoFilter setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
        return this;
    }

    public boolean isNormal() {
        // Throws if condition was never set; the column is non-nullable, so persisted rows carry a
        // value.
        return this.condition.isNormal();
    }

    public DateTime getAdded() {
        return added;
    }

    public IoFilter setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public IoFilter setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public IoFilter cloneInstance(Cluster cluster) {
        // The copy has no id and uses the cluster passed in, not this filter's, so one source
        // filter can be copied onto another cluster.
        IoFilter ioFilter = new IoFilter()
                .setCluster(cluster)
                .setAdded(DatetimeUtils.getCurrentDatetime());
        // update leaves the cluster and added time just set untouched.
        ioFilter.update(this);
        return ioFilter;
    }

    public IoFilter updateItem(IoFilter newItem) {
        // Overwrites the descriptive fields from newItem but keeps this row's id, cluster and
        // added time; updated is not changed either.
        update(newItem);
        return this;
    }

    private void update(IoFilter ioFilter) {
        // Copies eight fields in chain order; a null ioFilter makes the first getter throw.
        setName(ioFilter.getName())
                .setIoFilterId(ioFilter.getIoFilterId())
                .setOperationType(ioFilter.getOperationType())
                .setVersion(ioFilter.getVersion())
                .setVendor(ioFilter.getVendor())
                .setVibUrl(ioFilter.getVibUrl())
                .setReleaseDate(ioFilter.getReleaseDate())
                .setCondition(ioFilter.getCondition());
    }

    /**
     * Stored by JPA's default enum mapping, which is the ordinal, so reordering constants would
     * change the meaning of existing rows.
     */
    public enum OPERATION_TYPE {INSTALL, UPGRADE, UNINSTALL }
}
