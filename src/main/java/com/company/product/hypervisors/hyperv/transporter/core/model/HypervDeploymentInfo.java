/*
 * Persists the list of hyperv hosts linked to a transporter, together with a master tenant vid, in
 * Hibernate's read-write second-level cache. The host list is a lazy many-to-many through a join
 * table. The add and remove helpers compare hosts by id rather than by object identity, so a
 * detached copy and a session-bound copy of the same host match. Setters return this so that calls
 * can be chained.
 */
package com.company.product.hypervisors.hyperv.transporter.core.model;

import com.company.product.hypervisors.hyperv.discovery.core.model.HypervHost;
import com.company.product.hypervisors.hyperv.util.HypervUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "hyperv_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HypervDeploymentInfo implements Identifiable {

	@Override
	public Long getId() {
		return id;
	}

	/**
	 * This entity has no name of its own, so getName always returns null.
	 */
	@Override
	public String getName() {
		return null;
	}

	public void setId(Long id) {
		this.id = id;
	}

	/**
	 * The database assigns the id on insert, so it stays null until the entity is first saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Only REFRESH cascades, so saving this entity writes join-table rows but never persists or
	 * deletes the hosts themselves.
	 */
	@ManyToMany(cascade = CascadeType.REFRESH, fetch = FetchType.LAZY)
	@JoinTable(name = "hyperv_RemoteNodesDeploymentInfoHosts", joinColumns = @JoinColumn(name = "Id"), inverseJoinColumns = @JoinColumn(name = "HostId") )
	private List<HypervHost> hypervHosts;

	public List<HypervHost> getHypervHosts() {
		return hypervHosts;
	}

	public HypervDeploymentInfo setHypervHosts(List<HypervHost> hypervHosts) {
		this.hypervHosts = hypervHosts;
		return this;
	}

	/**
	 * Creates the list on first use and skips a host whose id is already present, so adding the
	 * same host twice leaves a single entry.
	 */
	public HypervDeploymentInfo addHypervHost(HypervHost hypervHost) {
		if (hypervHosts == null) {
			hypervHosts = new ArrayList<>();
		}
		if(!contains(hypervHosts, hypervHost)){
			hypervHosts.add(hypervHost);
		}
		return this;
	}

	/**
	 * Does nothing when the list was never created.
	 */
	public void removeHypervHost(HypervHost hypervHost) {
		if (hypervHosts == null) {
			return;
		}
		remove(hypervHosts, hypervHost);
	}

	/**
	 * Each candidate removes at most one entry with a matching id; candidates that are not in the
	 * list are ignored.
	 */
	public void removeHypervHosts(java.util.List<HypervHost> candidates) {
		if (hypervHosts == null) {
			return;
		}
		for (HypervHost candidate : candidates) {
			remove(hypervHosts, candidate);
		}
	}

	/**
	 * A host in the list with a null id makes equals throw NullPointerException, while a candidate
	 * with a null id never matches.
	 */
	private static boolean contains(List<HypervHost> hypervHosts, HypervHost candidate) {
		for (HypervHost hypervHost : hypervHosts) {
			if (hypervHost.getId().equals(candidate.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes through the iterator so the list can change during the loop, and stops at the first
	 * match.
	 */
	private static void remove(List<HypervHost> hypervHosts, HypervHost candidate) {
		Iterator<HypervHost> iterator = hypervHosts.iterator();
		while(iterator.hasNext()){
			HypervHost hypervHost = iterator.next();
			if (hypervHost.getId().equals(candidate.getId())) {
				iterator.remove();
				break;
			}
		}
	}

	@Basic
	@Column(name = "MasterTenantVid")
	private String masterTenantVid;

	public String getMasterTenantVid() {
		return masterTenantVid;
	}

	public HypervDeploymentInfo setMasterTenantVid(String masterTenantVid) {
		this.masterTenantVid = masterTenantVid;
		return this;
	}

	/**
	 * Passes this entity to HypervUtils, using the resolver the caller supplies.
	 */
	public TransporterHost getProxyTransporterFromDeploymentInfo(GenericResolver gr) throws Exception {
		return HypervUtils.getProxyTransporterFromDeploymentInfo(gr, this);
	}

	/**
	 * Prints only the id, so toString never touches the lazy host list.
	 */
	@Override
	public String toString() {
		return "HypervDeploymentInfo{" +
				"id=" + id +
				'}';
	}
}
