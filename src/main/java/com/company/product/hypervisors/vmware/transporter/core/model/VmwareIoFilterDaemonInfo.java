/*
 * Persists, as a cached JPA entity with field access, a link from a tenant to an ESX host and
 * optionally a cluster. The host join is required and fetched lazily, while the cluster is
 * nullable and loaded eagerly. cloneInstance and updateItem both go through the same private
 * update step, so they copy exactly the host, cluster and tenant id and never the database id.
 */
package com.company.product.hypervisors.vmware.transporter.core.model;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;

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

@Entity
@Table(name = "Vmware_RemoteNodesIoFilterDaemonInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)

public class VmwareIoFilterDaemonInfo implements Identifiable, CanAssignToTenant {
    /**
     * Holds the exact name of the esxHost field, so it must change whenever that field is renamed.
     */
    public static final String ESX_HOST_FIELD = "esxHost";

    /**
     * Identity generation means the id stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "EsxHostId", nullable = false)
    private EsxHost esxHost;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "ClusterId", nullable = true)
    private Cluster cluster;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * No name is stored for this entity, so the name is always null.
     */
    @Override
    public String getName() {
        return null;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public EsxHost getEsxHost() {
        return esxHost;
    }

    public void setEsxHost(EsxHost esxHost) {
        this.esxHost = esxHost;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public void setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    /**
     * Copies host and cluster from this instance and assigns the given tenant. The id stays null, so the clone is a
     * new, unsaved entity.
     */
    @Override
    public VmwareIoFilterDaemonInfo cloneInstance(String masterTenantVid) {
        // update also copies the source tenant id, which the next line then overwrites with the
        // given one.
        VmwareIoFilterDaemonInfo clone = new VmwareIoFilterDaemonInfo();
        clone.update(this);
        clone.setMasterTenantVid(masterTenantVid);
        return clone;
    }

    @Override
    public Identifiable updateItem(Identifiable newItem) {
        // The cast throws ClassCastException when newItem is any other Identifiable type, and the
        // id of this instance is kept.
        update((VmwareIoFilterDaemonInfo)newItem);
        return this;
    }

    private void update(VmwareIoFilterDaemonInfo newItem) {
        setEsxHost(newItem.getEsxHost());
        setCluster(newItem.getCluster());
        setMasterTenantVid(newItem.getMasterTenantVid());
    }

}
