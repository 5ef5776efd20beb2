/*
 * Keeps the latest space and content figures of one repository as a cached entity. It checks free
 * space against a percent or byte threshold and offers two copy paths: cloneInstance builds a new
 * row, updateItem overwrites this one. Space fields start at zero in non-null columns, while
 * backupCount and the corrupted count may be null. The two ratios have hand-written setters taking
 * a primitive float, so neither can be set to null, and both copy paths turn a null ratio into 0.
 */
package com.company.product.services.backup.repository.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Space and content figures of a repository as its last refresh reported them, in bytes. Owned
 * by the repository. Setters return this for chaining.
 */
@Entity
@Table(name = "BackupRepositoryStats")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class BackupRepositoryStats {

    /**
     * Assigned by the IDENTITY column on insert; neither copy method carries it over.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Capacity", nullable = false)
    private Long capacity = 0L;

    @Basic
    @Column(name = "FreeSpace", nullable = false)
    private Long freeSpace = 0L;

    @Basic
    @Column(name = "Allocated", nullable = false)
    private Long allocated = 0L;

    @Basic
    @Column(name = "Consumed", nullable = false)
    private Long consumed = 0L;

    /**
     * May be null, unlike the space figures, and both copy methods pass it on as is, null
     * included.
     */
    @Basic
    @Column(name = "BackupCount", nullable = true)
    private Long backupCount;

    /**
     * Lombok's setter is switched off, so the hand-written setCompressionRatio, which takes a
     * primitive float, is the only setter.
     */
    @Basic
    @Column(name = "CompressionRatio", nullable = false)
    @Setter(lombok.AccessLevel.NONE)
    private Float compressionRatio = 0f;

    @Basic
    @Column(name = "DeduplicationRatio", nullable = false)
    @Setter(lombok.AccessLevel.NONE)
    private Float deduplicationRatio = 0f;

    @Basic
    @Column(name = "ObjectLockSupported", nullable = false)
    private Boolean objectLockSupported = false;

    /**
     * The repository's own clock, as read at updatedRepositoryTime (local clock). Null when the
     * repository has no clock of its own that matters (no object lock).
     */
    @Column(name = "RepositoryTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime repositoryTime;

    /**
     * Set together with repositoryTime; both copy methods carry the two values over as a pair.
     */
    @Column(name = "UpdatedRepositoryTime")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updatedRepositoryTime;

    /**
     * How many savepoints were corrupted before a space reclaim repair, kept until the repository
     * reports no metadata backup any more.
     */
    @Basic
    @Column(name = "CorruptedSavepointCountBeforeSpaceReclaimRepair", nullable = true)
    private Long corruptedSavepointCountBeforeSpaceReclaimRepair;

    /**
     * The primitive parameter means a null Float throws NullPointerException on unboxing, which is
     * why both copy methods replace null with 0f first.
     */
    public BackupRepositoryStats setCompressionRatio(float compressionRatio) {
        this.compressionRatio = compressionRatio;
        return this;
    }

    public BackupRepositoryStats setDeduplicationRatio(float deduplicationRatio) {
        this.deduplicationRatio = deduplicationRatio;
        return this;
    }

    /**
     * True when the free space is below the given share of the capacity; a missing threshold or
     * an unknown capacity gives false.
     */
    public boolean isFreeLowerPercent(Integer minFreeSpacePercent) {
        // A capacity of zero or less also gives false, so a repository that reports no capacity is
        // never flagged as low.
        if (minFreeSpacePercent == null || capacity == null || capacity <= 0 || freeSpace == null) {
            return false;
        }
        // Compares freeSpace*100 with capacity*percent in longs rather than dividing, so no
        // rounding occurs. With capacity 1000 and a threshold of 10, free space 99 gives 9900 <
        // 10000, true; free space 100 gives 10000 < 10000, false.
        return freeSpace * 100 < capacity * minFreeSpacePercent;
    }

    /**
     * True when the free space is below the given number of bytes; a missing threshold or an
     * unknown capacity gives false.
     */
    public boolean isFreeLowerAbs(Long minFreeSpaceByte) {
        // Capacity is checked here too, even though the comparison does not use it, so capacity 0
        // with free space 0 still gives false.
        if (minFreeSpaceByte == null || capacity == null || capacity <= 0 || freeSpace == null) {
            return false;
        }
        // Strictly below: with a threshold of 5000, free space 5000 gives false and free space
        // 4999 gives true.
        return freeSpace < minFreeSpaceByte;
    }

    /**
     * A copy without the id, for a tenant's copy of a master repository.
     */
    public BackupRepositoryStats cloneInstance() {
        // Copies every figure, including the repository time pair and the corrupted count; the new
        // instance has a null id and so is inserted as a new row. Long, Boolean and DateTime
        // values are immutable, so sharing them links nothing between the two rows.
        return new BackupRepositoryStats()
            .setCapacity(capacity)
            .setFreeSpace(freeSpace)
            .setAllocated(allocated)
            .setConsumed(consumed)
            .setBackupCount(backupCount)
            .setCompressionRatio(compressionRatio == null ? 0f : compressionRatio)
            .setDeduplicationRatio(deduplicationRatio == null ? 0f : deduplicationRatio)
            .setObjectLockSupported(objectLockSupported)
            .setRepositoryTime(repositoryTime)
            .setUpdatedRepositoryTime(updatedRepositoryTime)
            .setCorruptedSavepointCountBeforeSpaceReclaimRepair(corruptedSavepointCountBeforeSpaceReclaimRepair);
    }

    /**
     * Takes over the master's figures, keeping this row's id; a null master changes nothing.
     */
    public BackupRepositoryStats updateItem(BackupRepositoryStats newItem) {
        // A null source leaves every field as it was and still returns this, so a chain of calls
        // keeps working.
        if (newItem == null) {
            return this;
        }
        // Every field, nulls included, is replaced from the source, except the two ratios, where
        // null becomes 0f; the id is never touched.
        return setCapacity(newItem.getCapacity())
            .setFreeSpace(newItem.getFreeSpace())
            .setAllocated(newItem.getAllocated())
            .setConsumed(newItem.getConsumed())
            .setBackupCount(newItem.getBackupCount())
            .setCompressionRatio(newItem.getCompressionRatio() == null ? 0f : newItem.getCompressionRatio())
            .setDeduplicationRatio(newItem.getDeduplicationRatio() == null ? 0f : newItem.getDeduplicationRatio())
            .setObjectLockSupported(newItem.getObjectLockSupported())
            .setRepositoryTime(newItem.getRepositoryTime())
            .setUpdatedRepositoryTime(newItem.getUpdatedRepositoryTime())
            .setCorruptedSavepointCountBeforeSpaceReclaimRepair(newItem.getCorruptedSavepointCountBeforeSpaceReclaimRepair());
    }

    @Override
    public String toString() {
        // Leaves out the repository time pair and the corrupted savepoint count.
        return "BackupRepositoryStats{id=" + id + ", capacity=" + capacity + ", freeSpace=" + freeSpace + ", allocated=" + allocated
            + ", consumed=" + consumed + ", backupCount=" + backupCount + ", compressionRatio=" + compressionRatio
            + ", deduplicationRatio=" + deduplicationRatio + ", objectLockSupported=" + objectLockSupported + '}';
    }
}
