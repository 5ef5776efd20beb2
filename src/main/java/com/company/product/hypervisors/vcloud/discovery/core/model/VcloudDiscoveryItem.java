/*
 * Persists a vCloud Director entry at the top of the discovered hierarchy, together with its
 * processing state. Condition and state are not stored here; they are derived from the attached
 * StateInfo. Edits follow a two-step cycle. First the current fields are changed and
 * areCriticalChanges tells whether any connection field differs from its baseline. Then either
 * applyEditChanges makes the current values the new baseline, or rollbackEditChanges restores the
 * baseline. The confirmation flags record whether the user must confirm before processing
 * continues.
 */
package com.company.product.hypervisors.vcloud.discovery.core.model;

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

/**
 * A vCloud Director added by its address. Each editable connection field has a *Previous twin
 * holding the last applied value: comparing the pairs detects critical edits, and copying them
 * back undoes an edit.
 */
@Entity
@Table(name = "vcloud_DiscoveryItems")
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VcloudDiscoveryItem implements DiscoveryItem {

	/**
	 * Has a generated setter, but the getter is hand-written because it overrides the interface
	 * method.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	@Setter
	Long id;

	/**
	 * Saving or deleting the item cascades to its StateInfo, which is loaded together with the
	 * item. getState and getCondition still guard against it being null.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "StateInfoId", nullable = false)
	StateInfo stateInfo;

	@Basic
	@Column(name = "Name", nullable = false)
	@Setter
	String name;

	/**
	 * Only copied, by applyEditChanges and rollbackEditChanges.
	 */
	@Basic
	@Column(name = "NamePrevious", nullable = false)
	@Getter
	@Setter
	String namePrevious;

	@Basic
	@Column(name = "Host", nullable = false)
	@Getter
	@Setter
	String host;

	@Basic
	@Column(name = "HostPrevious", nullable = false)
	@Getter
	@Setter
	String hostPrevious;

	@Basic
	@Column(name = "Port", nullable = false)
	@Getter
	@Setter
	Integer port;

	@Basic
	@Column(name = "PortPrevious", nullable = false)
	@Getter
	@Setter
	Integer portPrevious;

	@Basic
	@Column(name = "Username", nullable = false)
	@Getter
	@Setter
	String username;

	@Basic
	@Column(name = "UsernamePrevious", nullable = false)
	@Getter
	@Setter
	String usernamePrevious;

	/**
	 * Both password columns are stored through the custom EncryptedString Hibernate type.
	 */
	@Basic
	@Column(name = "Password", nullable = false)
	@Getter
	@Setter
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	String password;

	@Basic
	@Column(name = "PasswordPrevious", nullable = false)
	@Getter
	@Setter
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	String passwordPrevious;

	/**
	 * Timestamps are stored as milliseconds in long columns through the custom type.
	 */
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Column(name = "Added")
	@Getter
	@Setter
	DateTime added;

	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Column(name = "Updated")
	@Getter
	@Setter
	DateTime updated;

	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	@Column(name = "Viewed")
	@Getter
	@Setter
	DateTime viewed;

	/**
	 * Boxed and required in the table; getPreventModification reads null as false.
	 */
	@Basic
	@Column(name = "PreventModification", nullable = false)
	@Setter
	Boolean preventModification;

	/**
	 * rollbackEditChanges sets this back to false and sets confirmed to true.
	 */
	@Basic
	@Column(name = "ConfirmToProceed", nullable = false)
	@Getter
	@Setter
	Boolean confirmToProceed;

	@Basic
	@Column(name = "Confirmed", nullable = false)
	@Getter
	@Setter
	Boolean confirmed;

	@Basic
	@Column(name = "ConfirmReason")
	@Getter
	@Setter
	@SuppressWarnings("squid:S1948")
	CommonConstants.CONFIRM_REASON confirmReason;

	/**
	 * Accepts the current values as the new baseline, so areCriticalChanges returns false right
	 * after this call.
	 */
	public VcloudDiscoveryItem applyEditChanges() {
		// The confirmation flags are left as they are, unlike in rollbackEditChanges.
		this.namePrevious = this.name;
		this.hostPrevious = this.host;
		this.portPrevious = this.port;
		this.usernamePrevious = this.username;
		this.passwordPrevious = this.password;
		return this;
	}

	/**
	 * Restores the last applied values; nothing awaits confirmation afterwards and the item
	 * counts as confirmed.
	 */
	public VcloudDiscoveryItem rollbackEditChanges() {
		this.name = this.namePrevious;
		this.host = this.hostPrevious;
		this.port = this.portPrevious;
		this.username = this.usernamePrevious;
		this.password = this.passwordPrevious;
		// Clears any pending confirmation, because the values are back to ones already accepted.
		this.confirmToProceed = false;
		this.confirmed = true;
		return this;
	}

	/**
	 * Name is left out, so a rename alone is never critical.
	 */
	public boolean areCriticalChanges() {
		// ObjectUtils.notEqual treats two nulls as equal and a null against a value as different.
		// For example, port 443 against portPrevious 8443 gives true, while host null against
		// hostPrevious null counts as unchanged.
		return ObjectUtils.notEqual(host, hostPrevious) ||
				ObjectUtils.notEqual(port, portPrevious) ||
				ObjectUtils.notEqual(username, usernamePrevious) ||
				ObjectUtils.notEqual(password, passwordPrevious);
	}

	@Override
	public StateInfo getStateInfo() {
		return this.stateInfo;
	}

	public VcloudDiscoveryItem setStateInfo(final StateInfo stateInfo) {
		this.stateInfo = stateInfo;
		return this;
	}

	@Override
	public Stateful.STATE getState() {
		// A missing StateInfo counts as INACCESSIBLE rather than failing.
		return this.getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : this.getStateInfo().getState();
	}

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean getPreventModification() {
		// Null is read as false.
		return Boolean.TRUE.equals(preventModification);
	}

	/**
	 * A discovery item is the top of the hierarchy and never has a parent.
	 */
	@Override
	public Hierarchical getParent() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		// Depends only on the derived condition, which is NORMAL when the state is neither
		// INACCESSIBLE nor ERROR.
		return this.getCondition() != null && this.getCondition().isNormal();
	}

	@Override
	public void setCondition(final Hierarchical.CONDITION condition) {
		// Condition is always derived from stateInfo in getCondition, so it cannot be set
		// directly.
		throw new FeatureNotSupportedException();
	}

	@Override
	public Hierarchical.CONDITION getCondition() {
		// For example, state OK gives NORMAL, while state ERROR, state INACCESSIBLE or no
		// StateInfo at all gives INACCESSIBLE. Every other state also counts as NORMAL.
		if (stateInfo == null
				|| Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
				|| Stateful.STATE.ERROR.equals(stateInfo.getState())) {
			return Hierarchical.CONDITION.INACCESSIBLE;
		}
		return Hierarchical.CONDITION.NORMAL;
	}

	@Override
	public String toString() {
		// Only host and port are printed. Username and password stay out of logs.
		return "Host='" + host + '\'' + ", port=" + port;
	}
}
