/*
 * Persists which Proxmox hosts one deployment record covers, as a JPA entity whose hosts sit in a
 * join table keyed by this record's Id and each host's HostId, with a read-write second-level
 * cache. Hosts are added and removed by id rather than by object identity, so detached and
 * reattached copies of the same host still match. The proxy transporter for the record is found
 * through ProxmoxUtils, which reattaches the record and reads the discovery item of its first
 * host.
 */
package com.company.product.hypervisors.proxmox.transporter.core.model;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.util.ProxmoxUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Getter
@Entity
@Table(name = "proxmox_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ProxmoxDeploymentInfo implements Identifiable {

    @Setter
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded lazily, so the list must be read inside an open session;
     * ProxmoxUtils.getProxyTransporterFromDeploymentInfo reattaches the entity within
     * gr.readAndReturn before reading it.
     */
    @ManyToMany(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
    @JoinTable(
            name = "proxmox_RemoteNodesDeploymentInfoHosts",
            joinColumns = @JoinColumn(name = "Id"),
            inverseJoinColumns = @JoinColumn(name = "HostId")
    )
    private List<ProxmoxHost> proxmoxHosts;

    /**
     * Always returns null; the record has no name of its own.
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * Creates the list on first use and skips a host whose id is already present, so adding hosts
     * with ids 5, 7, 5 leaves [5, 7]; returns this for chaining.
     */
    public ProxmoxDeploymentInfo addProxmoxHost(ProxmoxHost proxmoxHost) {
        if (proxmoxHosts == null) proxmoxHosts = new ArrayList<>();
        if (!contains(proxmoxHosts, proxmoxHost)) proxmoxHosts.add(proxmoxHost);
        return this;
    }

    /**
     * A no-op while the list is null; each candidate removes at most one entry with the same id,
     * and candidates with no match are ignored.
     */
    public void removeProxmoxHosts(List<ProxmoxHost> proxmoxHostsToRemove) {
        if (proxmoxHosts == null) return;
        for (ProxmoxHost candidate : proxmoxHostsToRemove) {
            remove(proxmoxHosts, candidate);
        }
    }

    /**
     * Linear scan comparing ids with equals, so every listed host must have a non-null id.
     */
    private static boolean contains(List<ProxmoxHost> proxmoxHosts, ProxmoxHost candidate) {
        for (ProxmoxHost proxmoxHost : proxmoxHosts) {
            if (proxmoxHost.getId().equals(candidate.getId())) return true;
        }
        return false;
    }

    /**
     * Removes through the iterator so the list is not changed under the loop, and stops after the
     * first id match.
     */
    private static void remove(List<ProxmoxHost> proxmoxHosts, ProxmoxHost candidate) {
        for (Iterator<ProxmoxHost> iterator = proxmoxHosts.iterator(); iterator.hasNext(); ) {
            ProxmoxHost proxmoxHost = iterator.next();
            if (proxmoxHost.getId().equals(candidate.getId())) {
                iterator.remove();
                break;
            }
        }
    }

    public TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr) throws Exception {
        return ProxmoxUtils.getProxyTransporterFromDeploymentInfo(gr, this);
    }

    /**
     * Prints only the id, so the lazy hosts collection is not read here.
     */
    @Override
    public String toString() {
        return "ProxmoxDeploymentInfo{" +
                "id=" + id +
                '}';
    }

}
