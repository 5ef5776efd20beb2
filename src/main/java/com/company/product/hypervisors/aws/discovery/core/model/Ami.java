/*
 * Persistent replica image record that plugs into the generic virtual machine interfaces. It
 * belongs to a required Region and owns a list of savepoints ordered by creation time, plus an
 * optional OriginalInfo; both associations cascade all operations. Methods about hardware, host,
 * networking and power return fixed empty, null or UNKNOWN answers. Savepoint, root disk and
 * capacity queries are computed from the ordered savepoint list. Accessibility and the owning
 * discovery item are reached through the parent region, and most setters return this so calls can
 * be chained.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Savepoint;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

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
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Entity:
 *  Amazon Machine Image
 */
    @Entity
    @Table(name = "aws_Ami")
    @Access(AccessType.FIELD)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    public class Ami implements Identifiable, HasSavepoints, Hierarchical, VirtualMachine, DiscoveryItemAware<AwsDiscoveryItem> {
        /**
         * Shared name of the replica UUID column, so the mapping below and any code naming that
         * column by string use the same value.
         */
        public static final String REPLICA_UUID_COLUMN = "replicaUuid";

        /**
         * Assigned by the database identity column, so it stays null until the entity is first
         * persisted.
         */
        @Id
        @GeneratedValue(strategy = GenerationType.IDENTITY)
        @Column(name = "Id")
        private Long id;

        @Basic
        @Column(name = "Uuid", nullable = false)
        private String uuid;

        @Basic
        @Column(name = "AmiId", nullable = false)
        private String amiId;

        @Basic
        @Column(name = "Name", nullable = false)
        private String name;

        @Basic
        @Column(name = "VirtualizationType", nullable = false)
        private String virtualizationType;

        @Basic
        @Column(name = REPLICA_UUID_COLUMN, nullable = false)
        private String replicaUuid;

        @Basic
        @Column(name = "OriginInstanceId", nullable = true)
        private String originInstanceId;

        /**
         * Required and lazily loaded; getParent, isAccessible and getDiscoveryItem all go through
         * this reference, so it must be set before any of them is called.
         */
        @ManyToOne(fetch = FetchType.LAZY)
        @JoinColumn(name = "RegionId", nullable = false)
        private Region region;

        /**
         * Non-nullable; isAccessible calls isNormal on it directly, so it must hold a value before
         * accessibility is checked.
         */
        @Basic
        @Column(name = "Condition", nullable = false)
        private CONDITION condition;

        /**
         * Both timestamps are stored as epoch milliseconds through the custom Hibernate type.
         */
        @Column(name = "Added")
        @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
        private DateTime added;

        @Column(name = "Updated")
        @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
        private DateTime updated;

        /**
         * Ordered by created ascending, so index 0 is the oldest savepoint and the last index is
         * the newest; every getLast* method relies on this order. Because orphanRemoval is on,
         * removing an element from this list deletes that savepoint row on flush.
         */
        @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
        @JoinColumn(name = "AmiId", nullable = true)
        @OrderBy(clause = "created ASC")
        private List<Savepoint> savepoints;

        /**
         * Nullable column; getReplicationState turns a stored null into UNKNOWN, so callers of the
         * getter never see null.
         */
        @Basic
        @Column(name = "ReplicationState", nullable = true)
        private REPLICATION_STATE replicationState;

        /**
         * Optional and cascaded, so saving or deleting the image also saves or deletes its
         * OriginalInfo.
         */
        @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
        @JoinColumn(name = "OriginalInfoId", nullable = true)
        private OriginalInfo originalInfo;

        @Basic
        @Column(name = "FailoverTargetVid", nullable = true)
        private String failoverTargetVid;

        @Basic
        @Column(name = "Size", nullable = false)
        private Long size;

        @Override
        public Long getId() {
            return id;
        }

        public Ami setId(final Long id) {
            this.id = id;
            return this;
        }

        @Override
        public String getUuid() {
            return uuid;
        }

        public Ami setUuid(final String uuid) {
            this.uuid = uuid;
            return this;
        }

        public String getAmiId() {
            return amiId;
        }

        public Ami setAmiId(final String amiId) {
            this.amiId = amiId;
            return this;
        }

        @Override
        public String getName() {
            return name;
        }

        public Ami setName(final String name) {
            this.name = name;
            return this;
        }

        public String getVirtualizationType() {
            return virtualizationType;
        }

        public Ami setVirtualizationType(final String virtualizationType) {
            this.virtualizationType = virtualizationType;
            return this;
        }

        public String getReplicaUuid() {
            return replicaUuid;
        }

        public Ami setReplicaUuid(final String replicaUuid) {
            this.replicaUuid = replicaUuid;
            return this;
        }

        public String getOriginInstanceId() {
            return originInstanceId;
        }

        public Ami setOriginInstanceId(final String originInstanceId) {
            this.originInstanceId = originInstanceId;
            return this;
        }

        public Region getRegion() {
            return region;
        }

        public Ami setRegion(final Region region) {
            this.region = region;
            return this;
        }

        @Override
        public DateTime getAdded() {
            return added;
        }

        public Ami setAdded(final DateTime added) {
            this.added = added;
            return this;
        }

        @Override
        public DateTime getUpdated() {
            return updated;
        }

        /**
         * The OS is not tracked for this entity, so the type is always UNKNOWN and
         * isWindowsPlatform always answers false.
         */
        @Override
        public VirtualMachine.OS_TYPE getOsType() {
            return VirtualMachine.OS_TYPE.UNKNOWN;
        }

        @Override
        public boolean isWindowsPlatform() {
            return false;
        }

        @Override
        public Ami setUpdated(final DateTime updated) {
            this.updated = updated;
            return this;
        }

        @Override
        public List<Savepoint> getSavepoints() {
            return savepoints;
        }

        public Ami setSavepoints(final List<Savepoint> savepoints) {
            this.savepoints = savepoints;
            return this;
        }

        /**
         * Returns null when the list is null or empty; otherwise returns the uuid of the last
         * element, which is the newest by creation order. For savepoints [A, B] created in that
         * order, the result is B's uuid.
         */
        @Override
        public String getLastSavepointUuid() {
            return savepoints == null || savepoints.size() == 0 ? null
                            : savepoints.get(savepoints.size() - 1).getUuid();
        }

        /**
         * Same selection as getLastSavepointUuid, but returns the Savepoint itself.
         */
        @Override
        public Savepoint getLastSavepoint() {
            return savepoints == null || savepoints.size() == 0 ? null
                            : savepoints.get(savepoints.size() - 1);
        }

        /**
         * Walks from the newest savepoint back to the oldest and returns the first one that has a
         * root disk. For [A(root), B(no root), C(no root)] it checks C, then B, then A, and
         * returns A's uuid. Returns null if the list is null or no savepoint has a root disk.
         */
        @Override
        public String getLastSavepointHasRootDiskUuid() {
            if (savepoints != null) {
                for (int i = savepoints.size() - 1; i >= 0; i--) {
                    final Savepoint savepoint = savepoints.get(i);
                    if (savepoint.hasRootDisk()) {
                        return savepoint.getUuid();
                    }
                }
            }
            return null;
        }

        /**
         * Same backward scan as getLastSavepointHasRootDiskUuid, but returns the Savepoint itself.
         */
        @Override
        public Savepoint getLastSavepointHasRootDisk() {
            if (savepoints != null) {
                for (int i = savepoints.size() - 1; i >= 0; i--) {
                    final Savepoint savepoint = savepoints.get(i);
                    if (savepoint.hasRootDisk()) {
                        return savepoint;
                    }
                }
            }
            return null;
        }

        @Override
        public CommonConstants.HvType getHvType() {
            return CommonConstants.HvType.AWS;
        }

        /**
         * An image has no running host, so callers get null here rather than a host object.
         */
        @Override
        public VirtualHost getHost() {
            return null;
        }

        @Override
        public List<? extends VmVirtualDisk> getVirtualDisks() {
            return Collections.emptyList();
        }

        /**
         * Unlike disks and NICs, which return empty lists, volumes return null, so callers must
         * handle a null result.
         */
        @Override
        public List<? extends com.company.product.services.hypervisor.interfaces.Volume> getVirtualVolumes() {
            return null;
        }

        @Override
        public List<? extends VmVirtualNic> getVirtualNics() {
            return Collections.emptyList();
        }

        @Override
        public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
            return Collections.emptySet();
        }

        /**
         * The plugin identifies the image by its AMI id rather than by the internal uuid.
         */
        @Override
        public String getPluginIdentifier() {
            return getAmiId();
        }

        /**
         * Adds up the disk capacities of the newest savepoint only, whether or not that savepoint
         * has a root disk. Disks of 1048576 KB and 2097152 KB give 3145728; with no savepoints the
         * result is 0.
         */
        @Override
        public Long getCapacityKb() {
            long size = 0;
            final Savepoint sp = getLastSavepoint();
            if (sp != null) {
                for (final Disk disk : sp.getVirtualDisks()) {
                    size += disk.getCapacityInKb();
                }
            }
            return size;
        }

        /**
         * Allocation is not known for an image, so the shared NO_DATA marker is returned, widened
         * to long.
         */
        @Override
        public Long getAllocatedKb() {
            return (long) CommonConstants.NO_DATA;
        }

        @Override
        public VmSummaryProvider.POWER_STATE getPowerState() {
            return VmSummaryProvider.POWER_STATE.UNKNOWN;
        }

        @Override
        public Collection<String> getStorages() {
            return Collections.emptyList();
        }

        @Override
        public Collection<String> getNetworks() {
            return Collections.emptyList();
        }

        @Override
        public String getSubType() {
            return null;
        }

        /**
         * The region is the hierarchy parent, which is why isAccessible also depends on the
         * region's accessibility.
         */
        @Override
        public Hierarchical getParent() {
            return region;
        }

        /**
         * Accessible only when this image's own condition is normal and its region is accessible.
         */
        @Override
        public boolean isAccessible() {
            return condition.isNormal() && getParent().isAccessible();
        }

        @Override
        public CONDITION getCondition() {
            return condition;
        }

        @Override
        public void setCondition(final CONDITION condition) {
            this.condition = condition;
        }

        /**
         * The image has no direct link to a discovery item; it borrows the one from its region.
         */
        @Override
        public AwsDiscoveryItem getDiscoveryItem() {
            return getRegion().getDiscoveryItem();
        }

        /**
         * True as soon as any savepoint has a root disk, and false for a null or empty list. This
         * gives the same answer as getLastSavepointHasRootDisk() != null.
         */
        @Override
        public boolean hasRootDisk() {
            boolean hasRootDisk = false;
            if (savepoints != null) {
                for (final Savepoint savepoint : savepoints) {
                    if (savepoint.hasRootDisk()) {
                        hasRootDisk = true;
                        break;
                    }
                }
            }
            return hasRootDisk;
        }

        @Override
        public boolean supportsRootDisk() {
            return true;
        }

        @Override
        public List<String> getIpAddresses() {
            return Collections.emptyList();
        }

        @Override
        public REPLICATION_STATE getReplicationState() {
            if (replicationState == null) {
                return VirtualMachine.REPLICATION_STATE.UNKNOWN;
            }
            return replicationState;
        }

        @Override
        public void setReplicationState(final REPLICATION_STATE replicationState) {
            this.replicationState = replicationState;
        }

        public OriginalInfo getOriginalInfo() {
            return originalInfo;
        }

        public Ami setOriginalInfo(final OriginalInfo originalInfo) {
            this.originalInfo = originalInfo;
            return this;
        }

        public String getFailoverTargetVid() {
            return failoverTargetVid;
        }

        public void setFailoverTargetVid(final String failoverTargetVid) {
            this.failoverTargetVid = failoverTargetVid;
        }

        /**
         * Every image stored in this table counts as a replica.
         */
        @Override
        public boolean isReplica() {
            return true;
        }

        public Long getSize() {
            return size;
        }

        public Ami setSize(final Long size) {
            this.size = size;
            return this;
        }

        /**
         * Because getPowerState always returns UNKNOWN, this always evaluates to false.
         */
        @Override
        public boolean isPoweredOn() {
            return VmSummaryProvider.POWER_STATE.ON.equals(getPowerState());
        }

        @Override
        public boolean supportsCbt() {
            return false;
        }

        /**
         * CBT is never supported here, so the getter returns a boxed false rather than null.
         */
        @Override
        public Boolean getCbtEnabled() {
            return false;
        }

        /**
         * Uses only plain columns, so printing an image never touches the lazy region or
         * savepoints.
         */
        @Override
        public String toString() {
            return "Ami{" +
                    "name='" + name + '\'' +
                    ", uuid='" + uuid + '\'' +
                    ", amiId='" + amiId + '\'' +
                    '}';
        }
    }
