/*
 * Persists one volume of a physical machine and exposes it through the hypervisor volume interface
 * under its uuid and path. Skip support and snapshot-read support are both derived from the file
 * system and the LVM flag, and the size converts to KB with truncation. The disk links live in the
 * same join table as Disk.volumes, seen from the other side. A refresh through cloneInstance and
 * updateItem copies only scalar fields through the private update.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import java.util.List;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A volume of a physical machine: a partition or a logical (LVM) volume. The uuid is the
 * collector's volume id and is also the volume identifier that volume mappings use. The size is
 * in bytes.
 */
@Entity(name = "PhysicalVolume")
@Table(name = "physical_Volumes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Volume implements com.company.product.services.hypervisor.interfaces.Volume, Identifiable, CanAssignToTenant {

    public enum TYPE {PHYSICAL, LOGICAL, UNKNOWN}

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Basic
    @Column(name = "Path", nullable = true)
    private String path;

    @Basic
    @Column(name = "Size", nullable = true)
    private Long size;

    @Basic
    @Column(name = "Type", nullable = true)
    private TYPE type;

    @Basic
    @Column(name = "FileSystem", nullable = true)
    private String fileSystem;

    @Basic
    @Column(name = "Layout", nullable = true)
    private String layout;

    /**
     * The boot flag has hand-written accessors: setIsBoot writes it and isBoot reads it, treating
     * null as false.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Setter(lombok.AccessLevel.NONE)
    @Basic
    @Column(name = "IsBoot", nullable = true)
    private Boolean boot;

    /**
     * True for a partition that serves as a physical volume of a logical volume.
     */
    @Basic
    @Column(name = "HasLvmVolume", nullable = true)
    private Boolean hasLvmVolume;

    /**
     * The required owning machine, so a clone must have it set before it is saved.
     */
    @ManyToOne
    @JoinColumn(name = "PhysicalMachineId", nullable = false)
    private PhysicalMachine physicalMachine;

    /**
     * The disks this volume lies on; maps the same link table as Disk.volumes from this side, so
     * clearing it here removes the links of this volume.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(
            name = "physical_DisksVolumes",
            joinColumns = {@JoinColumn(name = "VolumeId")},
            inverseJoinColumns = {@JoinColumn(name = "DiskId")}
    )
    private List<Disk> disks;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    public boolean isBoot() {
        // Both null and false read as not a boot volume.
        return Boolean.TRUE.equals(boot);
    }

    public Volume setIsBoot(Boolean boot) {
        this.boot = boot;
        return this;
    }

    /**
     * Written by hand next to the generated getter, which returns the raw Boolean and so may
     * return null.
     */
    public Volume setHasLvmVolume(Boolean hasLvmVolume) {
        this.hasLvmVolume = hasLvmVolume;
        return this;
    }

    public String getVolumeIdentifier() {
        return uuid;
    }

    public String getVolumePath() {
        return path;
    }

    public Long getAllocatedInKb() {
        // Integer division truncates: 2048 bytes give 2 KB, 3000 bytes also give 2 KB, and a null
        // size gives 0.
        return size == null ? 0L : size / 1024L;
    }

    /**
     * A volume can be left out of a backup on its own when it holds a file system and no partition
     * of a logical volume lies on it (leaving such a partition out would break the logical volume).
     */
    public boolean getSkipSupport() {
        // For example, file system ext4 with hasLvmVolume null gives true; a null or empty file
        // system, or hasLvmVolume true, gives false.
        return StringUtils.isNotEmpty(fileSystem) && !Boolean.TRUE.equals(hasLvmVolume);
    }

    /**
     * Files can be read from a snapshot of a volume that has its own file system.
     */
    public boolean getSnapshotReadSupport() {
        // Uses the same test as getSkipSupport, so the two always agree.
        return StringUtils.isNotEmpty(fileSystem) && !Boolean.TRUE.equals(hasLvmVolume);
    }

    /**
     * The copy has no id, no machine and no disks; the caller sets the machine and the disk links
     * are built afterwards.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        // Unlike Disk.cloneInstance, no list is created here, so the copy's disks stay null until
        // they are set.
        Volume volume = new Volume().setMasterTenantVid(masterTenantVid);
        volume.update(this);
        return volume;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // newItem must be a Volume, otherwise the cast throws ClassCastException; the updated row
        // itself is returned.
        update((Volume) newItem);
        return this;
    }

    private void update(Volume volume) {
        // Copies every scalar field, reading the boot flag from the field because it has no
        // generated getter; id, machine, tenant and disks are untouched.
        setUuid(volume.getUuid())
                .setName(volume.getName())
                .setPath(volume.getPath())
                .setSize(volume.getSize())
                .setType(volume.getType())
                .setFileSystem(volume.getFileSystem())
                .setLayout(volume.getLayout())
                .setIsBoot(volume.boot)
                .setHasLvmVolume(volume.getHasLvmVolume());
    }

    @Override
    public String toString() {
        return "Volume{" +
                "id=" + id +
                ", uuid='" + uuid + '\'' +
                ", name='" + name + '\'' +
                ", path='" + path + '\'' +
                ", size=" + size +
                ", type=" + type +
                ", fileSystem='" + fileSystem + '\'' +
                '}';
    }
}
