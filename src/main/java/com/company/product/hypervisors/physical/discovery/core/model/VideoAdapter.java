/*
 * Persists one video adapter of a physical machine with its name, vendor, model and memory size,
 * tied to that machine and a tenant. cloneInstance and updateItem both go through the private
 * update, which copies uuid, name, vendor, model and size. As a result, a refresh keeps the stored
 * row's id, machine and tenant unchanged.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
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

/**
 * A video adapter of a physical machine. The uuid is the collector's device id and keys the
 * refresh; the size is the adapter's memory.
 */
@Entity(name = "PhysicalVideoAdapter")
@Table(name = "physical_Video_Adapter")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class VideoAdapter implements Identifiable, CanAssignToTenant {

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
    @Column(name = "Vendor", nullable = true)
    private String vendor;

    @Basic
    @Column(name = "Model", nullable = true)
    private String model;

    @Basic
    @Column(name = "Size", nullable = true)
    private Long size;

    /**
     * The required owning machine, so a clone must have it set before it is saved.
     */
    @ManyToOne
    @JoinColumn(name = "PhysicalMachineId", nullable = false)
    private PhysicalMachine physicalMachine;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * The copy has no id and no machine; the caller sets the machine.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        VideoAdapter videoAdapter = new VideoAdapter().setMasterTenantVid(masterTenantVid);
        videoAdapter.update(this);
        return videoAdapter;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // newItem must be a VideoAdapter, otherwise the cast throws ClassCastException; the
        // updated row itself is returned.
        update((VideoAdapter) newItem);
        return this;
    }

    /**
     * Copies the matching key, uuid, along with the descriptive fields, leaving id, machine and
     * tenant untouched.
     */
    private void update(VideoAdapter videoAdapter) {
        setUuid(videoAdapter.getUuid())
                .setName(videoAdapter.getName())
                .setVendor(videoAdapter.getVendor())
                .setModel(videoAdapter.getModel())
                .setSize(videoAdapter.getSize());
    }

    @Override
    public String toString() {
        // Uuid and vendor are left out of the printed text.
        return "VideoAdapter{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", model='" + model + '\'' +
                ", size=" + size +
                '}';
    }
}
