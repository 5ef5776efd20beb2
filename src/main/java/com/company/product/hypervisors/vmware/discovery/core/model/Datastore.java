/*
 * Persists one VMware datastore as a Hibernate entity: its discovered size, free space and
 * condition, plus links to a datacenter and an optional datastore cluster. Through the storage and
 * hierarchy interfaces it reports used space as capacity minus free space, maps its condition to a
 * state, and uses the cluster, or else the datacenter, as its parent. On rediscovery,
 * cloneInstance and updateItem copy the discovered fields through the private update method, which
 * also stamps the update time. sameInfo compares most of those fields so two snapshots can be
 * checked for equality.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.Storage;
import com.company.product.services.monitoring.interfaces.ItemMonitorable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;
import com.company.product.utils.StringUtils;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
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
 * Field access means Hibernate reads and writes the fields directly, so setters are not invoked
 * during loading; the READ_WRITE cache keeps loaded rows in the second-level cache.
 */
@Entity
@Table(name = "vmware_Datastores")
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Datastore implements Identifiable, IdentifiableUuid, Hierarchical, Storage,
    DiscoveryItemAware<VmwareDiscoveryItem>, DatacenterAware, CanAssignToTenant, ItemMonitorable {

  /**
   * These values match the Java field names, not the database column names such as "Name" or "Id".
   */
  public static final String DATACENTER_COLUMN = "datacenter";
  public static final String DATASTORE_CLUSTER_COLUMN = "datastoreCluster";
  public static final String COLUMN_MASTER_TENANT_VID = "masterTenantVid";
  public static final String COLUMN_NAME = "name";
  public static final String COLUMN_ID = "id";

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
  @Column(name = "Url", nullable = false)
  private String url;

  @Basic
  @Column(name = "Type", nullable = false)
  private String type;

  @Basic
  @Column(name = "StorageDeviceUuid")
  private String storageDeviceUuid;

  /**
   * Drives both isAccessible and getState, so a new condition value must also be handled in the
   * switch in getState.
   */
  @Basic
  @Column(name = "Condition", nullable = false)
  private Hierarchical.CONDITION condition;

  /**
   * Boxed in the field but unboxed by getCapacity and getAllocated, so a null here makes those
   * getters throw NullPointerException.
   */
  @Basic
  @Column(name = "Capacity", nullable = false)
  private Long capacity;

  @Basic
  @Column(name = "FreeSpace", nullable = false)
  private Long freeSpace;

  /**
   * Lazily loaded; getDiscoveryItem and isAccessible reach through it, so they may trigger a load
   * and need an open session.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "DatacenterId", nullable = false)
  private Datacenter datacenter;

  /**
   * Optional; when present it takes precedence over the datacenter as this datastore's parent.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "DatastoreClusterId", nullable = true)
  private DatastoreCluster datastoreCluster;

  /**
   * Saved as epoch milliseconds in a long column by the custom Hibernate type.
   */
  @Column(name = "Added")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime added;

  @Column(name = "Updated")
  @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime updated;

  /**
   * Kept in its own table keyed by DatastoreId; neither update nor cloneInstance copies it.
   */
  @ElementCollection
  @CollectionTable(name = "vmware_DatastoreReadOnlyHostMorIds",
      joinColumns = @JoinColumn(name = "DatastoreId"))
  @Column(name = "ReadOnlyHostMorId")
  private List<String> readOnlyHostMorIds;

  /**
   * Set only when the instance is created by cloneInstance; update leaves it unchanged.
   */
  @Basic
  @Column(name = "MasterTenantVid")
  private String masterTenantVid;

  @Override
  public Long getId() {
    return id;
  }

  public Datastore setId(Long id) {
    this.id = id;
    return this;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public boolean isAccessible() {
    // Walks up the hierarchy: the datastore is accessible only if its condition is normal and its
    // parent cluster or datacenter reports itself accessible.
    return getCondition().isNormal() && getParent().isAccessible();
  }

  @Override
  public boolean isOnline() {
    return true;
  }

  @Override
  public int getCompressionRatio() {
    return 0;
  }

  @Override
  public int getDeduplicationRatio() {
    return 0;
  }

  @Override
  public Hierarchical.CONDITION getCondition() {
    return condition;
  }

  @Override
  public void setCondition(Hierarchical.CONDITION condition) {
    this.condition = condition;
  }

  public DatastoreCluster getDatastoreCluster() {
    return datastoreCluster;
  }

  public Datastore setDatastoreCluster(DatastoreCluster datastoreCluster) {
    this.datastoreCluster = datastoreCluster;
    return this;
  }

  public Datastore setName(String name) {
    this.name = name;
    return this;
  }

  public String getType() {
    return type;
  }

  public Datastore setType(String type) {
    this.type = type;
    return this;
  }

  @Override
  public long getCapacity() {
    return capacity;
  }

  @Override
  public String getLocationName() {
    return null;
  }

  /**
   * Derived rather than stored: a capacity of 500 with 120 free gives 380 allocated.
   */
  @Override
  public long getAllocated() {
    return capacity - freeSpace;
  }

  @Override
  public COMPRESSION getCompression() {
    return COMPRESSION.DISABLED;
  }

  @Override
  public Boolean getDeduplication() {
    return false;
  }

  public Datastore setCapacity(Long capacity) {
    this.capacity = capacity;
    return this;
  }

  @Override
  public long getFreeSpace() {
    return freeSpace;
  }

  /**
   * Consumed and allocated are the same figure for a datastore.
   */
  @Override
  public long getConsumed() {
    return getAllocated();
  }

  public Datastore setFreeSpace(Long freeSpace) {
    this.freeSpace = freeSpace;
    return this;
  }

  @Override
  public Datacenter getDatacenter() {
    return datacenter;
  }

  public Datastore setDatacenter(Datacenter datacenter) {
    this.datacenter = datacenter;
    return this;
  }

  public DateTime getAdded() {
    return added;
  }

  public void setAdded(DateTime added) {
    this.added = added;
  }

  @Override
  public DateTime getUpdated() {
    return updated;
  }

  public Datastore setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }

  @Override
  public String getUuid() {
    return uuid;
  }

  public String getMorId() {
    return morId;
  }

  public Datastore setMorId(String morId) {
    this.morId = morId;
    return this;
  }

  public String getUrl() {
    return url;
  }

  public Datastore setUrl(String url) {
    this.url = url;
    return this;
  }

  public Datastore setUuid(String uuid) {
    this.uuid = uuid;
    return this;
  }

  public List<String> getReadOnlyHostMorIds() {
    return readOnlyHostMorIds;
  }

  public Datastore setReadOnlyHostMorIds(List<String> readOnlyHostMorIds) {
    this.readOnlyHostMorIds = readOnlyHostMorIds;
    return this;
  }

  @Override
  public String getMasterTenantVid() {
    return masterTenantVid;
  }

  public Datastore setMasterTenantVid(String masterTenantVid) {
    this.masterTenantVid = masterTenantVid;
    return this;
  }

  @Override
  public String getStorageDeviceUuid() {
    return storageDeviceUuid;
  }

  public Datastore setStorageDeviceUuid(String storageDeviceUuid) {
    this.storageDeviceUuid = storageDeviceUuid;
    return this;
  }

  @Override
  public Stateful.STATE getState() {
    // NOT_FOUND and INACCESSIBLE both map to INACCESSIBLE; any other condition throws
    // FeatureNotSupportedException, and a null condition makes the switch throw
    // NullPointerException.
    switch (getCondition()) {
      case NORMAL:
        return Stateful.STATE.OK;
      case NOT_FOUND:
        return Stateful.STATE.INACCESSIBLE;
      case INACCESSIBLE:
        return Stateful.STATE.INACCESSIBLE;
      default:
        throw new FeatureNotSupportedException();
    }
  }

  // The datastore name is the bracketed part of a path such as "[name] folder/file".
  public static String extractName(String vmPathName) {
    // Splitting on either bracket turns "[ds1] vm/a.vmx" into "", "ds1" and " vm/a.vmx", so chunk
    // 1 is the name; a path with no brackets yields one chunk and the method returns null.
    String[] chunks = vmPathName.trim().split("[\\[\\]]");
    return chunks.length == 1 ? null : StringUtils.unescapeVmwareUrlChars(chunks[1]);
  }

  @Override
  public Hierarchical getParent() {
    // Returns the cluster when one is set, otherwise the datacenter.
    return (Hierarchical) ObjectUtils.firstNonNull(datastoreCluster, datacenter);
  }

  @Override
  public VmwareDiscoveryItem getDiscoveryItem() {
    // The datastore keeps no discovery item of its own, so the datacenter's item is used.
    return datacenter.getDiscoveryItem();
  }

  public boolean isSameDiscoveryItem(DiscoveryItem di) {
    if (di == null) {
      return false;
    }
    // A null argument counts as a different item, and the comparison uses the ids rather than
    // object identity.
    return getDiscoveryItem().getId().equals(di.getId());
  }

  @Override
  public String getTypeName() {
    // String.valueOf turns a null type into the text "null" instead of returning null.
    return String.valueOf(type);
  }

  @Override
  public String toString() {
    return "Datastore{" +
        "id=" + id +
        ", name='" + name + '\'' +
        ", masterTenantVid='" + masterTenantVid + '\'' +
        ", uuid='" + uuid + '\'' +
        ", morId='" + morId + '\'' +
        ", storageDeviceUuid='" + storageDeviceUuid + '\'' +
        ", url='" + url + '\'' +
        ", type='" + type + '\'' +
        ", capacity=" + capacity +
        ", freeSpace=" + freeSpace +
        ", condition=" + condition +
        '}';
  }

  @Override
  public Identifiable cloneInstance(String masterTenantVid) {
    // The copy gets a new tenant id and added time, but no id, datacenter, cluster or read-only
    // host list. The datacenter column is non-nullable, so the datacenter must be set before the
    // copy is persisted.
    Datastore datastore = new Datastore()
        .setMasterTenantVid(masterTenantVid);
    datastore.setAdded(DatetimeUtils.getCurrentDatetime());
    datastore.update(this);
    return datastore;
  }

  @Override
  public Identifiable updateItem(Identifiable newItem) {
    // The argument must be a Datastore or the cast throws ClassCastException; this instance keeps
    // its id, tenant, added time and relations.
    update((Datastore) newItem);
    return this;
  }

  private void update(Datastore datastore) {
    // Stamps the current time as updated on every call, whether or not any value actually changed.
    setCapacity(datastore.getCapacity())
        .setFreeSpace(datastore.getFreeSpace())
        .setMorId(datastore.getMorId())
        .setName(datastore.getName())
        .setType(datastore.getType())
        .setUpdated(DatetimeUtils.getCurrentDatetime())
        .setUrl(datastore.getUrl())
        .setUuid(datastore.getUuid())
        .setStorageDeviceUuid(datastore.getStorageDeviceUuid());
    // Set outside the chain because setCondition returns void.
    setCondition(datastore.getCondition());
  }

  public boolean sameInfo(Datastore datastore) {
    // Checks the same fields that update copies, except storageDeviceUuid, and ignores the
    // timestamps, ids and relations.
    return ObjectUtils.safeEquals(getCapacity(), datastore.getCapacity())
        && ObjectUtils.safeEquals(getFreeSpace(), datastore.getFreeSpace())
        && ObjectUtils.safeEquals(getMorId(), datastore.getMorId())
        && ObjectUtils.safeEquals(getName(), datastore.getName())
        && ObjectUtils.safeEquals(getType(), datastore.getType())
        && ObjectUtils.safeEquals(getUrl(), datastore.getUrl())
        && ObjectUtils.safeEquals(getUuid(), datastore.getUuid())
        && ObjectUtils.safeEquals(getCondition(), datastore.getCondition());
  }
}
