/*
 * Persists one VMware discovery target, a vCenter or an ESX host, with its connection settings and
 * a one-to-one StateInfo. Each editable connection field has a "Previous" twin that holds the last
 * committed value. Callers change the current fields directly, ask areCriticalChanges whether the
 * connection differs from the snapshot, then either commit with applyEditChanges or restore with
 * rollbackEditChanges. getState, getCondition and isAccessible all read StateInfo, and changeState
 * writes to it. cloneInstance and updateItem both copy data through the private update method,
 * which ends by committing the snapshot so the result has no pending edit.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.AssignedDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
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
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "vmware_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VmwareDiscoveryItem implements DiscoveryItem, AssignedDiscoveryItem, CanAssignToTenant {
	public enum TYPE {
		VC, ESX
	}

	public static final String PROXY_TRANSPORTER_COLUMN = "proxyTransporterVid";
	public static final String LICENSE_EDITIONS_COLUMN = "licenseEditions";
	public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	/**
	 * Cascade ALL saves and deletes the state together with the item, and the non-null join column
	 * means an item cannot be persisted without one; cloneInstance clones it instead of sharing
	 * it.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "StateInfoId", nullable = false)
	private StateInfo stateInfo;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	/**
	 * Like the other non-null "Previous" columns, this must be filled before the first save, which
	 * applyEditChanges does by copying the current value.
	 */
	@Basic
	@Column(name = "NamePrevious", nullable = false)
	private String namePrevious;

	@Basic
	@Column(name = "Host", nullable = false)
	private String host;

	@Basic
	@Column(name = "HostPrevious", nullable = false)
	private String hostPrevious;

	@Basic
	@Column(name = "Port", nullable = false)
	private Integer port;

	@Basic
	@Column(name = "PortPrevious", nullable = false)
	private Integer portPrevious;

	@Basic
	@Column(name = "Username", nullable = false)
	private String username;

	@Basic
	@Column(name = "UsernamePrevious", nullable = false)
	private String usernamePrevious;

	/**
	 * Both password columns go through the same custom Hibernate type, so in memory they are
	 * ordinary strings and areCriticalChanges compares them as such.
	 */
	@Basic
	@Column(name = "Password", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String password;

	@Basic
	@Column(name = "PasswordPrevious", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	private String passwordPrevious;

	/**
	 * Editions are stored as one colon-joined string of at most 2048 characters, with "" meaning
	 * none; see getLicenseEditions and setLicenseEditions.
	 */
	@Basic
	@Column(name = "LicenseEditions", nullable = false, length = 2048)
	private String licenseEditions;

	@Column(name = "Added")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Column(name = "Viewed")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime viewed;

	@Basic
	@Column(name = "PreventModification", nullable = false)
	private Boolean preventModification;

	@Basic
	@Column(name = "ConfirmToProceed", nullable = false)
	private Boolean confirmToProceed;

	@Basic
	@Column(name = "Confirmed", nullable = false)
	private Boolean confirmed;

	@Basic
	@Column(name = "Esx5plusIsManagedByVcAlarmShown", nullable = false)
	private Boolean esx5plusIsManagedByVcAlarmShown;

	/**
	 * Nullable; cloneInstance sets it to the tenant the copy is made for.
	 */
	@Basic
	@Column(name = "MasterTenantVid")
	private String masterTenantVid;

	@Basic
	@Column(name = "ProxyTransporterVid")
	private String proxyTransporterVid;

	/**
	 * Unlike the other snapshot columns this one is nullable, and update only fills it when it is
	 * still null.
	 */
	@Basic
	@Column(name = "proxyTransporterVidPrevious", nullable = true)
	private String proxyTransporterVidPrevious;

	@Basic
	@Column(name = "type", nullable = true)
	private TYPE type;

	/**
	 * Copies every current connection field into its snapshot, so areCriticalChanges returns false
	 * straight afterwards; the confirmation flags are left unchanged.
	 */
	public VmwareDiscoveryItem applyEditChanges() {
		this.namePrevious = this.name;
		this.hostPrevious = this.host;
		this.portPrevious = this.port;
		this.usernamePrevious = this.username;
		this.passwordPrevious = this.password;
		this.proxyTransporterVidPrevious = this.proxyTransporterVid;

		return this;
	}

	/**
	 * Restores the connection fields from the snapshot and also resets the confirmation flags to
	 * confirmed, with no pending prompt and no alarm shown; licenseEditions, type and the
	 * timestamps are not restored.
	 */
	public VmwareDiscoveryItem rollbackEditChanges() {
		this.name = this.namePrevious;
		this.host = this.hostPrevious;
		this.port = this.portPrevious;
		this.username = this.usernamePrevious;
		this.password = this.passwordPrevious;
		this.confirmToProceed = false;
		this.confirmed = true;
		this.esx5plusIsManagedByVcAlarmShown = false;
		this.proxyTransporterVid = this.proxyTransporterVidPrevious;

		return this;
	}

	/**
	 * Compares with ObjectUtils.notEqual, which accepts nulls. name is not checked, so a rename
	 * alone gives false. Changing host from "a" to "b" while port stays 443 gives true.
	 */
	public boolean areCriticalChanges() {
		return ObjectUtils.notEqual(this.host, this.hostPrevious) || ObjectUtils.notEqual(this.port, this.portPrevious)
				|| ObjectUtils.notEqual(this.username, this.usernamePrevious) || ObjectUtils.notEqual(this.password, this.passwordPrevious)
				|| ObjectUtils.notEqual(this.proxyTransporterVid, this.proxyTransporterVidPrevious);
	}

	@Override
	public StateInfo getStateInfo() {
		return stateInfo;
	}

	public VmwareDiscoveryItem setStateInfo(StateInfo stateInfo) {
		this.stateInfo = stateInfo;
		return this;
	}

	@Override
	public Stateful.STATE getState() {
		// A missing StateInfo counts as INACCESSIBLE.
		return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
	}

	public List<String> getLicenseEditions() {
		// StringUtils.split drops empty tokens, so "Std::Ent" gives [Std, Ent] and "Std:Ent" gives
		// the same. Arrays.asList returns a fixed-size list.
		return licenseEditions.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(StringUtils.split(licenseEditions, ":"));
	}

	public VmwareDiscoveryItem setLicenseEditions(Collection<String> licenseEditions) {
		// Null or empty input stores "". ["Std", "Ent"] becomes "Std:Ent". An edition that
		// contains ":" reads back as two entries.
		this.licenseEditions = licenseEditions == null || licenseEditions.size() == 0 ? "" : StringUtils.join(licenseEditions.iterator(), ":");
		return this;
	}

	@Override
	public Long getId() {
		return id;
	}

	public VmwareDiscoveryItem setId(Long id) {
		this.id = id;
		return this;
	}

	@Override
	public String getName() {
		return name;
	}

	public VmwareDiscoveryItem setName(String name) {
		this.name = name;
		return this;
	}

	public String getHost() {
		return host;
	}

	public VmwareDiscoveryItem setHost(String host) {
		this.host = host;
		return this;
	}

	public Integer getPort() {
		return port;
	}

	public VmwareDiscoveryItem setPort(Integer port) {
		this.port = port;
		return this;
	}

	public String getUsername() {
		return username;
	}

	public VmwareDiscoveryItem setUsername(String username) {
		this.username = username;
		return this;
	}

	public String getPassword() {
		return password;
	}

	public VmwareDiscoveryItem setPassword(String password) {
		this.password = password;
		return this;
	}

	public DateTime getAdded() {
		return added;
	}

	public VmwareDiscoveryItem setAdded(DateTime added) {
		this.added = added;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public VmwareDiscoveryItem setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	public DateTime getViewed() {
		return viewed;
	}

	public VmwareDiscoveryItem setViewed(DateTime viewed) {
		this.viewed = viewed;
		return this;
	}

	@Override
	public boolean getPreventModification() {
		return preventModification;
	}

	public VmwareDiscoveryItem setPreventModification(Boolean preventModification) {
		this.preventModification = preventModification;
		return this;
	}

	public Boolean getConfirmToProceed() {
		return confirmToProceed;
	}

	public VmwareDiscoveryItem setConfirmToProceed(Boolean confirmToProceed) {
		this.confirmToProceed = confirmToProceed;
		return this;
	}

	public Boolean getConfirmed() {
		return confirmed;
	}

	public VmwareDiscoveryItem setConfirmed(Boolean confirmed) {
		this.confirmed = confirmed;
		return this;
	}

	public Boolean getEsx5plusIsManagedByVcAlarmShown() {
		return esx5plusIsManagedByVcAlarmShown;
	}

	public VmwareDiscoveryItem setEsx5plusIsManagedByVcAlarmShown(Boolean esx5plusIsManagedByVcAlarmShown) {
		this.esx5plusIsManagedByVcAlarmShown = esx5plusIsManagedByVcAlarmShown;
		return this;
	}

	@Override
	public String getMasterTenantVid() {
		return masterTenantVid;
	}

	public VmwareDiscoveryItem setMasterTenantVid(String masterTenantVid) {
		this.masterTenantVid = masterTenantVid;
		return this;
	}

	@Override
	public Hierarchical getParent() {
		// A discovery item is a root of the hierarchy.
		return null;
	}

	@Override
	public boolean isAccessible() {
		return getCondition() != null && getCondition().isNormal();
	}

	@Override
	public void setCondition(Hierarchical.CONDITION condition) {
		// The condition is always derived from StateInfo in getCondition, so it cannot be set.
		throw new FeatureNotSupportedException();
	}

	@Override
	public Hierarchical.CONDITION getCondition() {
		// The result is NORMAL unless StateInfo is missing or its state is INACCESSIBLE or ERROR;
		// every other state maps to NORMAL.
		Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
		if (this.stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(this.stateInfo.getState()) || Stateful.STATE.ERROR
				.equals(this.stateInfo.getState())) {
			condition = Hierarchical.CONDITION.INACCESSIBLE;
		}
		return condition;
	}

	@Override
	public Identifiable cloneInstance(String masterTenantVid) {
		// The copy gets a cloned StateInfo, an Added time of now, modification allowed and the
		// target tenant; id stays null so a new row is generated. update then fills in the rest.
		VmwareDiscoveryItem discoveryItem = new VmwareDiscoveryItem().setStateInfo(stateInfo.cloneInstance())
				.setAdded(DatetimeUtils.getCurrentDatetime()).setPreventModification(false)
				.setMasterTenantVid(masterTenantVid);
		discoveryItem.update(this);
		return discoveryItem;
	}

	@Override
	public Identifiable updateItem(Identifiable newItem) {
		// The cast means only another VmwareDiscoveryItem may be passed.
		update((VmwareDiscoveryItem) newItem);
		return this;
	}

	@Override
	public void changeState(boolean refresh, boolean setInaccessible, Alert newAlert) {
		// refresh takes precedence over setInaccessible. It marks the item UPDATING and clears the
		// alert but leaves the state as it was.
		if (refresh) {
			getStateInfo().setStatus(StateInfo.STATUS.UPDATING);
			getStateInfo().setAlert(null);
		}
		else if (setInaccessible) {
			getStateInfo().setState(Stateful.STATE.INACCESSIBLE).setStatus(StateInfo.STATUS.NONE).setProgress(0);
			// An existing alert object is kept and overwritten field by field, so its identity is
			// preserved; only when there is none is newAlert attached.
			if (this.stateInfo.getAlert() != null) {
				this.stateInfo.getAlert().setTitle(newAlert.getTitle()).setDescription(newAlert.getDescription())
						.setErrorCode(newAlert.getErrorCode());
			}
			else {
				this.stateInfo.setAlert(newAlert);
			}
		}
		else {
			// The success path resets state, status, change status and progress together and drops
			// any alert.
			getStateInfo().setState(Stateful.STATE.OK).setStatus(StateInfo.STATUS.NONE)
					.setChangeStatus(StateInfo.CHANGE_STATUS.NONE).setProgress(0);
			getStateInfo().setAlert(null);
		}
	}

	private void update(VmwareDiscoveryItem newItem) {
		// Copies name, credentials, port, flags, viewed, editions and type, and stamps Updated
		// with now. id, stateInfo, added, preventModification and masterTenantVid stay as they
		// are.
		setName(newItem.getName()).setHost(newItem.getHost()).setUsername(newItem.getUsername())
				.setPassword(newItem.getPassword()).setPort(newItem.getPort()).setConfirmed(newItem.getConfirmed())
				.setConfirmToProceed(newItem.getConfirmToProceed()).setViewed(newItem.getViewed())
				.setEsx5plusIsManagedByVcAlarmShown(newItem.getEsx5plusIsManagedByVcAlarmShown())
				.setUpdated(DatetimeUtils.getCurrentDatetime()).setLicenseEditions(newItem.getLicenseEditions())
				.setType(newItem.getType());
		// An existing proxy assignment is kept; newItem's proxy is adopted only when this item has
		// none.
		if (this.proxyTransporterVid == null) {
			setProxyTransporterVid(newItem.getProxyTransporterVid());
		}
		if (this.proxyTransporterVidPrevious == null) {
			setProxyTransporterVidPrevious(newItem.getProxyTransporterVidPrevious());
		}

		// Committing here makes the copied values the new snapshot, so the updated item shows no
		// critical changes.
		applyEditChanges();
	}

	@Override
	public String getProxyTransporterVid() {
		return proxyTransporterVid;
	}

	@Override
	public VmwareDiscoveryItem setProxyTransporterVid(String proxyTransporterVid) {
		this.proxyTransporterVid = proxyTransporterVid;
		return this;
	}

	public String getProxyTransporterVidPrevious() {
		return proxyTransporterVidPrevious;
	}

	@Override
	public VmwareDiscoveryItem setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
		this.proxyTransporterVidPrevious = proxyTransporterVidPrevious;
		return this;
	}

	@Override
	public boolean hasProxyTransporter() {
		// Only null counts as "no proxy"; any non-null vid, even an empty one, counts as having
		// one.
		return proxyTransporterVid != null;
	}

	public TYPE getType() {
		return type;
	}

	public VmwareDiscoveryItem setType(TYPE type) {
		this.type = type;
		return this;
	}

	@Override
	public String toString() {
		// Prints only identifying fields and leaves out port and credentials.
		return "VmwareDiscoveryItem{" + "name='" + name + '\'' + ", host='" + host + '\'' + ", masterTenantVid='"
				+ masterTenantVid + '\'' + ", proxyTransporterVid='" + proxyTransporterVid + '\'' + '}';
	}
}
