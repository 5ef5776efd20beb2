/*
 * JPA entity, held in the Hibernate second-level cache with read-write concurrency, that stores
 * one appliance's placement references and its guest network, DNS and login settings, with the
 * owning tenant in masterTenantVid. Settings move between instances only through the private
 * update, which updateItem and cloneInstance share, so ids, tenants and inventory references never
 * travel with them. Setters return the instance, so a chain such as the one in update reads as one
 * expression. getProxyTransporterFromDeploymentInfo reattaches the entity, picks the discovery
 * item of its host or cluster and asks VmwareUtils for that item's proxy transporter.
 */
package com.company.product.hypervisors.vmware.transporter.core.model;

import com.company.product.hypervisors.vmware.discovery.core.model.Cluster;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.EsxHost;
import com.company.product.hypervisors.vmware.discovery.core.model.Network;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.hypervisors.vmware.discovery.core.model.VmwareDiscoveryItem;
import com.company.product.hypervisors.vmware.util.VmwareUtils;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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
import org.hibernate.annotations.Type;

/**
 * Where and how a transporter appliance is deployed on VMware: the cluster or host, datastore and
 * network it goes to, the VM it runs in once deployed, its IP and DNS settings and the account
 * used to log in to it. getName always returns null.
 */
@Entity
@Table(name = "vmware_RemoteNodesDeploymentInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmwareDeploymentInfo implements Identifiable, CanAssignToTenant {

	/**
	 * Field names for queries.
	 */
	public static final String MASTER_VID_FIELD = "masterTenantVid";
	/**
	 * Query name for the vm field below; it has to change together with that field's name.
	 */
	public static final String VM_FIELD = "vm";

	public enum IP_CONFIGURATION_MODE {
		DHCP, STATIC
	}

	/**
	 * Stored by ordinal in the same way as IP_CONFIGURATION_MODE, with DHCP as 0 and STATIC as 1.
	 */
	public enum DNS_CONFIGURATION_MODE {
		DHCP, STATIC
	}

	/**
	 * Filled by the database identity column on insert; it is null for an instance that was never
	 * saved, including every copy that cloneInstance makes.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * The placement references are all nullable and are loaded eagerly with the entity. When
	 * esxHost and cluster are both set, getProxyTransporterFromDeploymentInfo takes the discovery
	 * item from esxHost.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "ClusterId", nullable = true)
	private Cluster cluster;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "EsxHostId", nullable = true)
	private EsxHost esxHost;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "DatastoreId", nullable = true)
	private Datastore datastore;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "NetworkId", nullable = true)
	private Network network;

	/**
	 * Referenced by name in queries through VM_FIELD; like the other references, update does not
	 * copy it.
	 */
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
	 * Converted by the custom Hibernate type named here on the way to and from the column; update
	 * and cloneInstance copy the field value as it stands.
	 */
	@Basic
	@Column(name = "Password", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String password;

	/**
	 * Boxed, like the two Boolean flags below, so null means not set; unboxing a null into an int
	 * or boolean throws NullPointerException.
	 */
	@Basic
	@Column(name = "SshPort", nullable = true)
	private Integer sshPort;

	@Basic
	@Column(name = "WasInfoDownloaded", nullable = true)
	private Boolean wasInfoDownloaded;

	@Basic
	@Column(name = "IsWindowsPlatform", nullable = true)
	private Boolean isWindowsPlatform;

	/**
	 * The owning tenant. update never touches it, so updateItem keeps the receiver's tenant, while
	 * cloneInstance sets it first on the copy.
	 */
	@Basic
	@Column(name = "MasterTenantVid")
	private String masterTenantVid;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getName() {
		return null;
	}

	public VmwareDeploymentInfo setId(Long id) {
		this.id = id;
		return this;
	}

	public Cluster getCluster() {
		return cluster;
	}

	public VmwareDeploymentInfo setCluster(Cluster cluster) {
		this.cluster = cluster;
		return this;
	}

	public EsxHost getEsxHost() {
		return esxHost;
	}

	public VmwareDeploymentInfo setEsxHost(EsxHost esxHost) {
		this.esxHost = esxHost;
		return this;
	}

	public Datastore getDatastore() {
		return datastore;
	}

	public VmwareDeploymentInfo setDatastore(Datastore datastore) {
		this.datastore = datastore;
		return this;
	}

	public Network getNetwork() {
		return network;
	}

	public VmwareDeploymentInfo setNetwork(Network network) {
		this.network = network;
		return this;
	}

	public VirtualMachine getVm() {
		return vm;
	}

	public VmwareDeploymentInfo setVm(VirtualMachine vm) {
		this.vm = vm;
		return this;
	}

	public IP_CONFIGURATION_MODE getIpConfigurationMode() {
		return ipConfigurationMode;
	}

	public VmwareDeploymentInfo setIpConfigurationMode(IP_CONFIGURATION_MODE ipConfigurationMode) {
		this.ipConfigurationMode = ipConfigurationMode;
		return this;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public VmwareDeploymentInfo setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
		return this;
	}

	public String getSubnetMask() {
		return subnetMask;
	}

	public VmwareDeploymentInfo setSubnetMask(String subnetMask) {
		this.subnetMask = subnetMask;
		return this;
	}

	public String getDefaultGateway() {
		return defaultGateway;
	}

	public VmwareDeploymentInfo setDefaultGateway(String defaultGateway) {
		this.defaultGateway = defaultGateway;
		return this;
	}

	public DNS_CONFIGURATION_MODE getDnsConfigurationMode() {
		return dnsConfigurationMode;
	}

	public VmwareDeploymentInfo setDnsConfigurationMode(DNS_CONFIGURATION_MODE dnsConfigurationMode) {
		this.dnsConfigurationMode = dnsConfigurationMode;
		return this;
	}

	public String getPrimaryDns() {
		return primaryDns;
	}

	public VmwareDeploymentInfo setPrimaryDns(String primaryDns) {
		this.primaryDns = primaryDns;
		return this;
	}

	public String getSecondaryDns() {
		return secondaryDns;
	}

	public VmwareDeploymentInfo setSecondaryDns(String secondaryDns) {
		this.secondaryDns = secondaryDns;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public VmwareDeploymentInfo setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public VmwareDeploymentInfo setPassword(String password) {
		this.password = password;
		return this;
	}

	public Integer getSshPort() {
		return sshPort;
	}

	public VmwareDeploymentInfo setSshPort(Integer sshPort) {
		this.sshPort = sshPort;
		return this;
	}

	public Boolean getWasInfoDownloaded() {
		return wasInfoDownloaded;
	}

	public VmwareDeploymentInfo setWasInfoDownloaded(Boolean wasInfoDownloaded) {
		this.wasInfoDownloaded = wasInfoDownloaded;
		return this;
	}

	public Boolean getIsWindowsPlatform() {
		return isWindowsPlatform;
	}

	public VmwareDeploymentInfo setIsWindowsPlatform(Boolean isWindowsPlatform) {
		this.isWindowsPlatform = isWindowsPlatform;
		return this;
	}

	@Override
	public String getMasterTenantVid() {
		return masterTenantVid;
	}

	public VmwareDeploymentInfo setMasterTenantVid(String masterTenantVid) {
		this.masterTenantVid = masterTenantVid;
		return this;
	}

	/**
	 * The copy takes the settings but none of the inventory references, which belong to the
	 * tenant of the copy; its id stays null.
	 */
	@Override
	public Identifiable cloneInstance(String masterTenantVid) {
		VmwareDeploymentInfo clone = new VmwareDeploymentInfo().setMasterTenantVid(masterTenantVid);
		clone.update(this);
		return clone;
	}

	@Override
	public Identifiable updateItem(Identifiable newItem) {
		// The cast is unchecked, so a newItem of another Identifiable type throws
		// ClassCastException. Only the twelve settings change, including nulls from newItem; the
		// id, the tenant and the references stay as they were.
		update((VmwareDeploymentInfo) newItem);
		return this;
	}

	/**
	 * Copies the settings field by field and overwrites set values with nulls too. A new setting
	 * column has to be added to this chain, or updateItem and cloneInstance drop it silently.
	 */
	private void update(VmwareDeploymentInfo info) {
		setIpConfigurationMode(info.getIpConfigurationMode())
				.setIpAddress(info.getIpAddress())
				.setSubnetMask(info.getSubnetMask())
				.setDefaultGateway(info.getDefaultGateway())
				.setDnsConfigurationMode(info.getDnsConfigurationMode())
				.setPrimaryDns(info.getPrimaryDns())
				.setSecondaryDns(info.getSecondaryDns())
				.setUsername(info.getUsername())
				.setPassword(info.getPassword())
				.setSshPort(info.getSshPort())
				.setWasInfoDownloaded(info.getWasInfoDownloaded())
				.setIsWindowsPlatform(info.getIsWindowsPlatform());
	}

	/**
	 * The proxy transporter of the discovery item the transporter is deployed into (that of its
	 * host, or else of its cluster); null when it has none.
	 */
	public TransporterHost getProxyTransporterFromDeploymentInfo(final GenericResolver gr) throws Exception {
		// The lookup runs in the closure handed to readAndReturn; its return value is passed back,
		// and its failures surface through the declared Exception.
		return gr.readAndReturn(new ExecuteAndReturnClosure() {
			@Override
			public <T> T execute() {
				// Goes through the copy that the resolver reattaches rather than through this,
				// which may be detached; the references below are read from that copy.
				VmwareDeploymentInfo info = gr.reattach(VmwareDeploymentInfo.this);
				// Example: with host and cluster both set, the host's discovery item is used; with
				// only the cluster set, the cluster's; with neither, di is null and no proxy
				// lookup happens.
				VmwareDiscoveryItem di = info.getEsxHost() != null ? info.getEsxHost().getDiscoveryItem()
						: info.getCluster() != null ? info.getCluster().getDiscoveryItem() : null;
				// Unchecked cast to the caller's T, which is TransporterHost here.
				return (T) (di != null ? VmwareUtils.getProxyTransporter(gr, di) : null);
			}
		});
	}
}
