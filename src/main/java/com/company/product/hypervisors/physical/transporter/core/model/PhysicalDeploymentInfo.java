/*
 * JPA entity, kept in the second-level cache with read-write concurrency, that stores each
 * deployment as a row of physical_RemoteNodesDeploymentInfo and links it to at most one
 * PhysicalMachine through a nullable foreign key. Field access means Hibernate reads and writes
 * the fields directly, not through the Lombok accessors.
 */
package com.company.product.hypervisors.physical.transporter.core.model;

import com.company.product.hypervisors.physical.discovery.core.model.PhysicalMachine;
import com.company.product.hypervisors.physical.util.PhysicalUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import javax.persistence.Access;
import javax.persistence.AccessType;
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
 * Ties a transporter to the physical machine it is installed on. The machine is cleared before the
 * machine itself is removed.
 */
@Getter
@Setter
@Accessors(chain = true)
@Entity
@Table(name = "physical_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicalDeploymentInfo implements Identifiable {

    /**
     * Filled by the database identity column on insert, so a new instance has a null id until it
     * is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded with the deployment info: its readers take the machine, and from it the discovery item to
     * reattach, from a transporter whose session has ended.
     */
    @ManyToOne
    @JoinColumn(name = "PhysicalMachineId", nullable = true)
    private PhysicalMachine physicalMachine;

    @Override
    public String getName() {
        // The deployment info has no name of its own, so the Identifiable name is always null and
        // cannot serve for display.
        return null;
    }

    public TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr) throws Exception {
        // The lookup is done by PhysicalUtils, which gets the resolver and this info; because the
        // method declares Exception, every caller must handle a failure.
        return PhysicalUtils.getProxyTransporterFromDeploymentInfo(gr, this);
    }

    @Override
    public String toString() {
        // Prints only the id, so logging an instance never touches the associated machine.
        return "PhysicalDeploymentInfo{" + "id=" + id + '}';
    }
}
