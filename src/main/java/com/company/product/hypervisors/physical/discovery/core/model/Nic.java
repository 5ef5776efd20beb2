/*
 * Persists one network card of a physical machine with its name, MAC and single IP string, tied to
 * that machine and a tenant. cloneInstance and updateItem both go through the private update,
 * which copies only name, MAC and IP. As a result, a refresh keeps the stored row's id, machine
 * and tenant unchanged.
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
 * A network card of a physical machine that has an IP address. The MAC keys the refresh.
 */
@Entity(name = "PhysicalNic")
@Table(name = "physical_Nics")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class Nic implements Identifiable, CanAssignToTenant {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Basic
    @Column(name = "Mac", nullable = true)
    private String mac;

    @Basic
    @Column(name = "Ip", nullable = true)
    private String ip;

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
        Nic nic = new Nic().setMasterTenantVid(masterTenantVid);
        nic.update(this);
        return nic;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // newItem must be a Nic, otherwise the cast throws ClassCastException; the updated row
        // itself is returned.
        update((Nic) newItem);
        return this;
    }

    /**
     * The MAC is overwritten along with name and IP, so the stored row always ends up with the new
     * item's values for all three.
     */
    private void update(Nic nic) {
        setName(nic.getName())
                .setMac(nic.getMac())
                .setIp(nic.getIp());
    }

    @Override
    public String toString() {
        return "Nic{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", mac='" + mac + '\'' +
                ", ip='" + ip + '\'' +
                '}';
    }
}
