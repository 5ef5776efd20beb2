/*
 * Persists one processor of a physical machine as a JPA entity owned by that machine and assigned
 * to a tenant. A refresh works through cloneInstance and updateItem, which both go through the
 * private update that copies uuid, model, architecture and core count. Id, machine link and tenant
 * are never copied that way, so a refresh keeps the stored row's identity and ownership.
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
 * A processor of a physical machine, as the host reports it. The uuid is the collector's id and
 * keys the refresh.
 */
@Entity(name = "PhysicalCpu")
@Table(name = "physical_Cpus")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Cpu implements Identifiable, CanAssignToTenant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = true)
    private String uuid;

    @Basic
    @Column(name = "Model", nullable = true)
    private String model;

    @Basic
    @Column(name = "Architecture", nullable = true)
    private String architecture;

    /**
     * The column is declared not null, so every Cpu needs a core count before it is saved.
     */
    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    /**
     * Each CPU belongs to exactly one machine and the link is required, so a clone must have its
     * machine set before it is saved.
     */
    @ManyToOne
    @JoinColumn(name = "PhysicalMachineId", nullable = false)
    private PhysicalMachine physicalMachine;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    /**
     * A CPU is named by its model.
     */
    @Override
    public String getName() {
        return model;
    }

    /**
     * The copy has no id and no machine; the caller sets the machine.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        Cpu cpu = new Cpu().setMasterTenantVid(masterTenantVid);
        cpu.update(this);
        return cpu;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // newItem must be a Cpu, otherwise the cast throws ClassCastException; the updated row
        // itself is returned.
        update((Cpu) newItem);
        return this;
    }

    /**
     * Copies only the hardware fields; id, machine and tenant stay as they are, so updateItem
     * changes the stored row in place.
     */
    private void update(Cpu cpu) {
        setUuid(cpu.getUuid())
                .setModel(cpu.getModel())
                .setArchitecture(cpu.getArchitecture())
                .setCoreCount(cpu.getCoreCount());
    }

    @Override
    public String toString() {
        return "Cpu{" +
                "id=" + id +
                ", model='" + model + '\'' +
                ", architecture='" + architecture + '\'' +
                ", coreCount=" + coreCount +
                '}';
    }
}
