/*
 * Persists one Proxmox discovery target, a host or a cluster, with its connection settings (name,
 * host, ports, credentials, temporary file location, proxy transporter), each paired with a
 * "Previous" copy. The pairs form an edit cycle: setters change the current values,
 * areCriticalChanges compares them with the previous ones, applyEditChanges commits by copying
 * current into previous, and rollbackEditChanges restores current from previous. Accessibility is
 * derived from the linked StateInfo rather than stored, and setCondition is unsupported. Setters
 * return the item itself so calls can be chained.
 */
package com.company.product.hypervisors.proxmox.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "proxmox_DiscoveryItems")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ProxmoxDiscoveryItem implements DiscoveryItem {
	/**
	 * The value equals the Java field name proxyTransporterVid, which differs from the column name
	 * "ProxyTransporterVid" in the case of its first letter.
	 */
	public static final String PROXY_TRANSPORTER_COLUMN = "proxyTransporterVid";

	/**
	 * Generated by the database on insert; only a setter is generated here because getId is
	 * declared explicitly below as the DiscoveryItem override.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	@Setter
	private Long id;

	@Basic
	@Column(name = "Type", nullable = false)
	@Getter
	@Setter
	private TYPE type;

	/**
	 * Every persist, merge or delete of the item cascades to its StateInfo, and it is loaded
	 * eagerly so getState and getCondition can read it directly. The join column is non-null, so
	 * an item needs a StateInfo before it is saved.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "StateInfoId", nullable = false)
	private StateInfo stateInfo;

	@Basic
	@Column(name = "Name", nullable = false)
	@Setter
	private String name;

	/**
	 * Each Previous field holds the last committed value of its partner and is a non-null column,
	 * so it must be filled before saving; applyEditChanges fills all of them from the current
	 * values.
	 */
	@Basic
	@Column(name = "NamePrevious", nullable = false)
	@Getter
	@Setter
	private String namePrevious;

	@Basic
	@Column(name = "Host", nullable = false)
	@Getter
	@Setter
	private String host;

	@Basic
	@Column(name = "HostPrevious", nullable = false)
	@Getter
	@Setter
	private String hostPrevious;

	@Basic
	@Column(name = "Port", nullable = false)
	@Getter
	@Setter
	private Integer port;

	@Basic
	@Column(name = "PortPrevious", nullable = false)
	@Getter
	@Setter
	private Integer portPrevious;

	@Basic
	@Column(name = "SshPort", nullable = false)
	@Getter
	@Setter
	private Integer sshPort;

	@Basic
	@Column(name = "SshPortPrevious", nullable = false)
	@Getter
	@Setter
	private Integer sshPortPrevious;

	@Basic
	@Column(name = "Username", nullable = false)
	@Getter
	@Setter
	private String username;

	@Basic
	@Column(name = "UsernamePrevious", nullable = false)
	@Getter
	@Setter
	private String usernamePrevious;

	@Basic
	@Column(name = "Password", nullable = false)
	@Getter
	@Setter
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String password;

	@Basic
	@Column(name = "PasswordPrevious", nullable = false)
	@Getter
	@Setter
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String passwordPrevious;

	@Basic
	@Column(name = "TemporaryFileLocation", nullable = true)
	@Getter
	@Setter
	private String temporaryFileLocation;

	@Basic
	@Column(name = "TemporaryFileLocationPrevious", nullable = true)
	@Getter
	@Setter
	private String temporaryFileLocationPrevious;

	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Column(name = "Added")
	@Getter
	@Setter
	private DateTime added;

	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Column(name = "Updated")
	@Getter
	@Setter
	private DateTime updated;

	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Column(name = "Viewed")
	@Getter
	@Setter
	private DateTime viewed;

	/**
	 * Only a setter is generated; the getter below returns a primitive boolean to match
	 * DiscoveryItem.
	 */
	@Basic
	@Column(name = "PreventModification", nullable = false)
	@Setter
	private Boolean preventModification;

	@Basic
	@Column(name = "ConfirmToProceed", nullable = false)
	@Getter
	@Setter
	private Boolean confirmToProceed;

	@Basic
	@Column(name = "Confirmed", nullable = false)
	@Getter
	@Setter
	private Boolean confirmed;

	@Basic
	@Column(name = "ConfirmReason")
	@Getter
	@Setter
	@SuppressWarnings("squid:S1948")
	private CommonConstants.CONFIRM_REASON confirmReason;

	@Basic
	@Column(name = "AllowRepositoryManagementCapability")
	@Getter
	@Setter
	private Boolean allowRepositoryManagementCapability;

	@Basic
	@Column(name = "AllowVmwarevsphereCapability")
	@Getter
	@Setter
	private Boolean allowVmwarevsphereCapability;

	@Basic
	@Column(name = "HostBelongsToClusterAlarmShowed", nullable = false)
	@Getter
	@Setter
	private Boolean hostBelongsToClusterAlarmShowed;

	@Basic
	@Column(name = "ProxyTransporterVid")
	@Getter
	@Setter(value = AccessLevel.NONE)
	private String proxyTransporterVid;

	@Basic
	@Column(name = "ProxyTransporterVidPrevious", nullable = true)
	@Getter
	@Setter
	private String proxyTransporterVidPrevious;

	/**
	 * Commits an edit by copying each current field into its Previous partner, after which
	 * areCriticalChanges returns false. Name is copied too although areCriticalChanges ignores it;
	 * the confirmation and alarm flags are left unchanged.
	 */
	public ProxmoxDiscoveryItem applyEditChanges(){
		this.namePrevious = this.name;
		this.hostPrevious = this.host;
		this.portPrevious = this.port;
		this.sshPortPrevious = this.sshPort;
		this.usernamePrevious = this.username;
		this.passwordPrevious = this.password;
		this.temporaryFileLocationPrevious = this.temporaryFileLocation;
		this.proxyTransporterVidPrevious = this.proxyTransporterVid;

		return this;
	}

	/**
	 * Undoes an edit by restoring each current field from its Previous partner, so
	 * areCriticalChanges returns false afterwards. It also resets three flags that
	 * applyEditChanges leaves alone: confirmToProceed to false, confirmed to true and
	 * hostBelongsToClusterAlarmShowed to false.
	 */
	public ProxmoxDiscoveryItem rollbackEditChanges(){
		this.name = this.namePrevious;
		this.host = this.hostPrevious;
		this.port = this.portPrevious;
		this.sshPort = this.sshPortPrevious;
		this.username = this.usernamePrevious;
		this.password = this.passwordPrevious;
		this.temporaryFileLocation = this.temporaryFileLocationPrevious;
		this.confirmToProceed = false;
		this.confirmed = true;
		this.hostBelongsToClusterAlarmShowed = false;
		this.proxyTransporterVid = this.proxyTransporterVidPrevious;

		return this;
	}

	/**
	 * True when any connection field differs from its previous value; name is excluded, so a
	 * rename alone is not critical. ObjectUtils.notEqual treats two nulls as equal:
	 * temporaryFileLocation and its previous both null count as unchanged, while null against
	 * "/tmp" counts as a change.
	 */
	public boolean areCriticalChanges(){
		return ObjectUtils.notEqual(host, hostPrevious) ||
				   ObjectUtils.notEqual(port, portPrevious) ||
				   ObjectUtils.notEqual(sshPort, sshPortPrevious) ||
				   ObjectUtils.notEqual(username, usernamePrevious) ||
				   ObjectUtils.notEqual(password, passwordPrevious) ||
				   ObjectUtils.notEqual(temporaryFileLocation, temporaryFileLocationPrevious) ||
				   ObjectUtils.notEqual(proxyTransporterVid, proxyTransporterVidPrevious);
	}

	public enum TYPE {HOST, CLUSTER}

	@Override
	public StateInfo getStateInfo() { return this.stateInfo; }

	public ProxmoxDiscoveryItem setStateInfo(final StateInfo stateInfo) {
		this.stateInfo = stateInfo;
		return this;
	}

	/**
	 * Reports INACCESSIBLE when no StateInfo is attached, otherwise the state the StateInfo holds.
	 */
	@Override
	public Stateful.STATE getState() {
		return this.getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : this.getStateInfo().getState();
	}

	@Override
	public Long getId() { return id; }

	@Override
	public String getName() { return name; }

	/**
	 * Sets host and hostPrevious together, so the new host counts as already committed:
	 * areCriticalChanges will not report it and rollbackEditChanges will not revert it.
	 */
	public ProxmoxDiscoveryItem setHostNoRollback(final String host) {
		this.host = host;
		this.hostPrevious = host;
		return this;
	}

	@Override
	public boolean getPreventModification() {return preventModification;}

	@Override
	public Hierarchical getParent() { return null; }

	/**
	 * Follows getCondition, which here always returns a value, so accessibility tracks the
	 * StateInfo state.
	 */
	@Override
	public boolean isAccessible() { return this.getCondition() != null && this.getCondition().isNormal(); }

	/**
	 * Condition is derived from stateInfo and cannot be assigned, so every call throws
	 * FeatureNotSupportedException.
	 */
	@Override
	public void setCondition(final Hierarchical.CONDITION condition) {
		throw new FeatureNotSupportedException();
	}

	/**
	 * Starts as NORMAL and switches to INACCESSIBLE when stateInfo is missing or its state is
	 * INACCESSIBLE or ERROR; all other states stay NORMAL. For example, a StateInfo in ERROR gives
	 * INACCESSIBLE here while getState reports ERROR for the same item.
	 */
	@Override
	public Hierarchical.CONDITION getCondition() {
		Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;

		if (stateInfo == null
				|| Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
				|| Stateful.STATE.ERROR.equals(stateInfo.getState())) {
			condition = Hierarchical.CONDITION.INACCESSIBLE;
		}

		return condition;
	}

	/**
	 * Changes only the current value; until applyEditChanges runs, areCriticalChanges reports the
	 * difference and rollbackEditChanges restores the previous vid.
	 */
	@Override
	public ProxmoxDiscoveryItem setProxyTransporterVid(final String proxyTransporterVid) {
		this.proxyTransporterVid = proxyTransporterVid;
		return this;
	}

	/**
	 * Any non-null current vid counts as a proxy transporter, including an empty string.
	 */
	@Override
	public boolean hasProxyTransporter() { return proxyTransporterVid != null; }

	/**
	 * Shows only host and port, so name, username and password are left out of the text.
	 */
	@Override
	public String toString() {
		return "Host='" + host + '\'' + ", port=" + port;
	}
}
