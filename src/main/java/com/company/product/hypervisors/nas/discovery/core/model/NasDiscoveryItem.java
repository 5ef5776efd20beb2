/*
 * Persists a user-added NAS share definition together with a snapshot of its last applied
 * settings. Edits write into the plain fields. applyEditChanges copies them into the *Previous
 * fields to accept them, rollbackEditChanges copies the snapshot back, and areCriticalChanges
 * compares the two sets in between. Accessibility is derived only from the owned StateInfo:
 * getState, getCondition and isAccessible all read it, and a missing StateInfo counts as
 * inaccessible.
 */
package com.company.product.hypervisors.nas.discovery.core.model;

import com.company.product.hypervisors.nas.constants.NasConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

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
import javax.persistence.ManyToOne;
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
 * A NAS share that the user added: its path, the protocol it is mounted with, the credentials,
 * the mount options and the transporter that reaches it. Each editable field has a *Previous twin
 * holding the last applied value; comparing the pairs detects critical edits, and copying them
 * back undoes an edit.
 */
@Entity
@Table(name = NasConstants.TABLE_DISCOVERY_ITEM)
@FieldDefaults(level = AccessLevel.PRIVATE)
@Accessors(chain = true)
@Access(value = AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class NasDiscoveryItem implements DiscoveryItem {

	/**
	 * This enum is distinct from NasFileShare.CONNECTION_TYPE even though the constants match, so
	 * values cannot be assigned across the two types directly.
	 */
	public enum CONNECTION_TYPE {CIFS, NFS}

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	@Setter
	Long id;

	/**
	 * Cascade ALL saves and deletes the state row with the item. The column is not nullable, so an
	 * item must get a StateInfo before it is stored.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "StateInfoId", nullable = false)
	StateInfo stateInfo;

	/**
	 * There is no Lombok getter here, because getName below implements the DiscoveryItem
	 * interface.
	 */
	@Basic
	@Column(name = "Name", nullable = false)
	@Setter
	String name;

	@Basic
	@Column(name = "NamePrevious", nullable = false)
	@Getter
	@Setter
	String namePrevious;

	@Basic
	@Column(name = "ConnectionType", nullable = false)
	@Getter
	@Setter
	CONNECTION_TYPE connectionType;

	@Basic
	@Column(name = "ConnectionTypePrevious", nullable = false)
	@Getter
	@Setter
	CONNECTION_TYPE connectionTypePrevious;

	@Basic
	@Column(name = "Path", nullable = false)
	@Getter
	@Setter
	String path;

	@Basic
	@Column(name = "PathPrevious", nullable = false)
	@Getter
	@Setter
	String pathPrevious;

	@Basic
	@Column(name = "Username")
	@Getter
	@Setter
	String username;

	@Basic
	@Column(name = "UsernamePrevious")
	@Getter
	@Setter
	String usernamePrevious;

	@Basic
	@Column(name = "Password")
	@Getter
	@Setter
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	String password;

	@Basic
	@Column(name = "PasswordPrevious")
	@Getter
	@Setter
	@Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
	String passwordPrevious;

	@Basic
	@Column(name = "AdvancedMountOptions")
	@Getter
	@Setter
	String advancedMountOptions;

	@Basic
	@Column(name = "AdvancedMountOptionsPrevious")
	@Getter
	@Setter
	String advancedMountOptionsPrevious;

	/**
	 * Required by the column, so every stored item has a transporter. Lazy loading means reading
	 * it may need an open session.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TransporterHostId", nullable = false)
	@Getter
	@Setter
	TransporterHost transporterHost;

	/**
	 * Nullable, unlike transporterHost, so an item may be stored before any edit has been applied.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TransporterHostPreviousId")
	@Getter
	@Setter
	TransporterHost transporterHostPrevious;

	/**
	 * Stored as epoch milliseconds through the custom Hibernate type. The same holds for updated
	 * and viewed.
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
	 * getPreventModification unboxes this into a primitive, so a null here throws
	 * NullPointerException there.
	 */
	@Basic
	@Column(name = "PreventModification", nullable = false)
	@Setter
	Boolean preventModification;

	/**
	 * Together with confirmed, this tracks an edit that waits for the user to confirm.
	 * rollbackEditChanges resets both.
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

	/**
	 * Accepts the current values as the new baseline, so areCriticalChanges is false right after.
	 */
	public NasDiscoveryItem applyEditChanges() {
		// The name is copied too, even though areCriticalChanges ignores it, so a later rollback
		// restores an accepted rename.
		this.namePrevious = this.name;
		this.connectionTypePrevious = this.connectionType;
		this.pathPrevious = this.path;
		this.usernamePrevious = this.username;
		this.passwordPrevious = this.password;
		this.advancedMountOptionsPrevious = this.advancedMountOptions;
		// The same TransporterHost reference is shared, not a copy. The comparison below uses ids
		// anyway.
		this.transporterHostPrevious = this.transporterHost;
		return this;
	}

	/**
	 * Restores the last applied values; nothing awaits confirmation afterwards.
	 */
	public NasDiscoveryItem rollbackEditChanges() {
		this.name = this.namePrevious;
		this.connectionType = this.connectionTypePrevious;
		this.path = this.pathPrevious;
		this.username = this.usernamePrevious;
		this.password = this.passwordPrevious;
		this.advancedMountOptions = this.advancedMountOptionsPrevious;
		this.transporterHost = this.transporterHostPrevious;
		// After a rollback nothing is pending: no confirmation is asked for, and the state counts
		// as confirmed.
		this.confirmToProceed = false;
		this.confirmed = true;
		return this;
	}

	/**
	 * A rename alone is not critical; anything that changes how or where the share is reached is.
	 * Transporters are compared by id.
	 */
	public boolean areCriticalChanges() {
		// Example: if only the name changes from "a" to "b", every term is false and the result is
		// false. If the password changes, the result is true. notEqual treats two nulls as equal,
		// so clearing an already empty username is not critical.
		return ObjectUtils.notEqual(connectionType, connectionTypePrevious) ||
				ObjectUtils.notEqual(path, pathPrevious) ||
				ObjectUtils.notEqual(username, usernamePrevious) ||
				ObjectUtils.notEqual(password, passwordPrevious) ||
				ObjectUtils.notEqual(advancedMountOptions, advancedMountOptionsPrevious) ||
				ObjectUtils.notEqual(transporterHost == null ? null : transporterHost.getId(),
						transporterHostPrevious == null ? null : transporterHostPrevious.getId());
	}

	@Override
	public StateInfo getStateInfo() {
		return this.stateInfo;
	}

	public NasDiscoveryItem setStateInfo(final StateInfo stateInfo) {
		this.stateInfo = stateInfo;
		return this;
	}

	@Override
	public Stateful.STATE getState() {
		// With no StateInfo yet, the state reads as INACCESSIBLE rather than throwing.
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
		return preventModification;
	}

	/**
	 * A discovery item is the top of the hierarchy.
	 */
	@Override
	public Hierarchical getParent() {
		return null;
	}

	@Override
	public boolean isAccessible() {
		// Always false when getCondition is INACCESSIBLE. Since getCondition never returns null,
		// the null check only guards against overrides.
		return this.getCondition() != null && this.getCondition().isNormal();
	}

	/**
	 * The condition follows the state, so it cannot be set.
	 */
	@Override
	public void setCondition(final Hierarchical.CONDITION condition) {
		throw new FeatureNotSupportedException();
	}

	/**
	 * INACCESSIBLE without a state or with an INACCESSIBLE or ERROR state, NORMAL otherwise.
	 */
	@Override
	public Hierarchical.CONDITION getCondition() {
		// Example: state OK gives NORMAL, ERROR gives INACCESSIBLE, and a null stateInfo gives
		// INACCESSIBLE.
		if (stateInfo == null
				|| Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
				|| Stateful.STATE.ERROR.equals(stateInfo.getState())) {
			return Hierarchical.CONDITION.INACCESSIBLE;
		}
		return Hierarchical.CONDITION.NORMAL;
	}

	/**
	 * Only the id, name, connection type and path are printed. The transporter and state are left
	 * out as well, so printing never touches the lazy association.
	 */
	@Override
	public String toString() {
		// The credentials stay out of logs.
		return "NasDiscoveryItem{" +
				"id=" + id +
				", name='" + name + '\'' +
				", connectionType=" + connectionType +
				", path='" + path + '\'' +
				'}';
	}
}
