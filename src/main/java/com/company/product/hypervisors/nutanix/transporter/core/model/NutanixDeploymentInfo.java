/*
 * JPA entity, held in Hibernate's second-level cache with read-write concurrency, that stores one
 * transporter's Nutanix placement, guest network settings and login account in table
 * nutanix_RemoteNodesDeploymentInfo. Lombok generates chained getters and setters for every field.
 * The two manual-config checks read the mode enums and treat a null mode as not STATIC.
 */
package com.company.product.hypervisors.nutanix.transporter.core.model;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixCluster;
import com.company.product.hypervisors.nutanix.discovery.core.model.StorageContainer;
import com.company.product.hypervisors.nutanix.discovery.core.model.VirtualMachine;
import com.company.product.services.core.model.Identifiable;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * Where and how a transporter appliance is deployed on Nutanix: the cluster, storage container
 * and network it goes to, the VM it runs in once deployed, its IP and DNS settings and the account
 * used to log in to it. getName always returns null.
 */
@Entity
@Table(name = "nutanix_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NutanixDeploymentInfo implements Identifiable {

	public enum IP_CONFIGURATION_MODE {
		DHCP, STATIC
	}

	public enum DNS_CONFIGURATION_MODE {
		DHCP, STATIC
	}

	/**
	 * The database assigns the id on insert, so it stays null until the entity is first saved.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * The cluster, storage container, network and VM links are all loaded eagerly with the entity,
	 * and each may be null.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ClusterId", nullable = true)
	private NutanixCluster cluster;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "StorageContainerId", nullable = true)
	private StorageContainer storageContainer;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "NetworkId", nullable = true)
	private Network network;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "VmId", nullable = true)
	private VirtualMachine vm;

	@Basic
	@Column(name = "IpConfigurationMode", nullable = true)
	private IP_CONFIGURATION_MODE ipConfigurationMode;

	@Basic
	@Column(name = "IpAddress", nullable = true)
	private String ipAddress;

	@Basic
	@Column(name = "SubnetMask", nullable = true)
	private String subnetMask;

	@Basic
	@Column(name = "DefaultGateway", nullable = true)
	private String defaultGateway;

	@Basic
	@Column(name = "DnsConfigurationMode", nullable = true)
	private DNS_CONFIGURATION_MODE dnsConfigurationMode;

	@Basic
	@Column(name = "PrimaryDns", nullable = true)
	private String primaryDns;

	@Basic
	@Column(name = "SecondaryDns", nullable = true)
	private String secondaryDns;

	@Basic
	@Column(name = "Username", nullable = true)
	private String username;

	/**
	 * Mapped with the custom Hibernate type EncryptedString named here rather than as a plain
	 * string column.
	 */
	@Basic
	@Column(name = "Password", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String password;

	/**
	 * Nullable; the DTO helper reports a null port as 0.
	 */
	@Basic
	@Column(name = "SshPort", nullable = true)
	private Integer sshPort;

	/**
	 * A Boolean rather than a boolean, so a row can hold null as well as true and false.
	 */
	@Basic
	@Column(name = "WasInfoDownloaded", nullable = true)
	private Boolean wasInfoDownloaded;

	@Override
	public String getName() {
		return null;
	}

	/**
	 * The IP address is set by hand (static), not leased by DHCP.
	 */
	public boolean isManualIpConfig() {
		// A null mode counts as not manual, just as DHCP does.
		return IP_CONFIGURATION_MODE.STATIC == ipConfigurationMode;
	}

	/**
	 * Either the IP address or the DNS servers are set by hand, so the guest network needs the
	 * second configuration run.
	 */
	public boolean isManualConfig() {
		// e.g. a DHCP IP with STATIC DNS gives true, while both modes null gives false.
		return isManualIpConfig() || DNS_CONFIGURATION_MODE.STATIC == dnsConfigurationMode;
	}

	@Override
	public String toString() {
		// Only the id, the two modes and the SSH port are printed; addresses, account and linked
		// entities are left out.
		return "NutanixDeploymentInfo{" +
				"id=" + id +
				", ipConfigurationMode=" + ipConfigurationMode +
				", dnsConfigurationMode=" + dnsConfigurationMode +
				", sshPort=" + sshPort +
				'}';
	}
}
