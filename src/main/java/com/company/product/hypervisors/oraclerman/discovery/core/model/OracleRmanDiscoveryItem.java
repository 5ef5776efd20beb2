/*
 * JPA entity for one Oracle database entry the user adds: host platform, address, SSH port, SID
 * and two sets of credentials, each with a mirror copy. An edit writes the live fields;
 * areCriticalChanges() compares them with the mirrors, and then either applyEditChanges() accepts
 * them by copying live into mirror, or rollbackEditChanges() copies mirror back into live.
 * Condition and accessibility are not stored but derived from the owned StateInfo row, and the
 * item is a root of the inventory tree.
 */
package com.company.product.hypervisors.oraclerman.discovery.core.model;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * An Oracle database added to the inventory: the host it runs on, reached over SSH (Linux) or the
 * admin share (Windows) with the OS account, and the database reached with the database account
 * and SID. Edits are kept in the *Previous fields until a refresh confirms them.
 */
@Entity
@Table(name = "oraclerman_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class OracleRmanDiscoveryItem implements DiscoveryItem {

    public enum TYPE {
        LINUX,
        WINDOWS
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Saving or deleting the item also saves or deletes its StateInfo row.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Each *Previous column mirrors the live field above it with the same nullability, so for
     * name, type, host and SID both must be set before the first save.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "TypePrevious", nullable = false)
    private TYPE typePrevious;

    @Basic
    @Column(name = "Host", nullable = false)
    private String host;

    @Basic
    @Column(name = "HostPrevious", nullable = false)
    private String hostPrevious;

    /**
     * Nullable, and compared with ObjectUtils.notEqual, so a port going from null to a value
     * counts as a critical change.
     */
    @Basic
    @Column(name = "SshPort", nullable = true)
    private Integer sshPort;

    @Basic
    @Column(name = "SshPortPrevious", nullable = true)
    private Integer sshPortPrevious;

    @Basic
    @Column(name = "DatabaseSid", nullable = false)
    private String databaseSid;

    @Basic
    @Column(name = "DatabaseSidPrevious", nullable = false)
    private String databaseSidPrevious;

    @Basic
    @Column(name = "OsUsername", nullable = true)
    private String osUsername;

    @Basic
    @Column(name = "OsUsernamePrevious", nullable = true)
    private String osUsernamePrevious;

    /**
     * Mapped with the custom EncryptedString type; the mirror column below uses the same type, so
     * both sides are converted alike.
     */
    @Basic
    @Column(name = "OsPassword", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String osPassword;

    @Basic
    @Column(name = "OsPasswordPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String osPasswordPrevious;

    @Basic
    @Column(name = "DbUsername", nullable = true)
    private String dbUsername;

    @Basic
    @Column(name = "DbUsernamePrevious", nullable = true)
    private String dbUsernamePrevious;

    @Basic
    @Column(name = "DbPassword", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String dbPassword;

    @Basic
    @Column(name = "DbPasswordPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String dbPasswordPrevious;

    /**
     * Lombok's getter is suppressed because getPreventModification() below returns a primitive,
     * turning a null column value into false.
     */
    @Getter(lombok.AccessLevel.NONE)
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    private Boolean confirmToProceed;

    /**
     * rollbackEditChanges() does not touch this field.
     */
    @Basic
    @Column(name = "ConfirmReason", nullable = true)
    private CommonConstants.CONFIRM_REASON confirmReason;

    @Basic
    @Column(name = "Confirmed", nullable = false)
    private Boolean confirmed;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Column(name = "Viewed")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime viewed;

    /**
     * Takes a snapshot of the current settings into the *Previous fields, which
     * areCriticalChanges() and rollbackEditChanges() compare against and restore from.
     */
    public OracleRmanDiscoveryItem applyEditChanges() {
        // Copies in the same field order as rollbackEditChanges() restores; a new connection field
        // must be added to both methods and to areCriticalChanges().
        namePrevious = name;
        typePrevious = type;
        hostPrevious = host;
        sshPortPrevious = sshPort;
        databaseSidPrevious = databaseSid;
        osUsernamePrevious = osUsername;
        osPasswordPrevious = osPassword;
        dbUsernamePrevious = dbUsername;
        dbPasswordPrevious = dbPassword;
        return this;
    }

    /**
     * Restores every field saved by applyEditChanges(); afterwards no confirmation is pending.
     */
    public OracleRmanDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        type = typePrevious;
        host = hostPrevious;
        sshPort = sshPortPrevious;
        databaseSid = databaseSidPrevious;
        osUsername = osUsernamePrevious;
        osPassword = osPasswordPrevious;
        dbUsername = dbUsernamePrevious;
        dbPassword = dbPasswordPrevious;
        // Both flags are written after the fields so the item leaves the rollback with nothing
        // pending and counted as confirmed.
        confirmToProceed = false;
        confirmed = true;
        return this;
    }

    /**
     * True when any connection setting differs from the last snapshot; a rename alone is not
     * critical.
     */
    public boolean areCriticalChanges() {
        // ObjectUtils.notEqual treats two nulls as equal, so an unset port matching an unset
        // mirror is no change; for example host db1 with mirror db1 and only the name changed
        // gives false, while port 22 against a null mirror gives true.
        return ObjectUtils.notEqual(type, typePrevious)
                || ObjectUtils.notEqual(host, hostPrevious)
                || ObjectUtils.notEqual(sshPort, sshPortPrevious)
                || ObjectUtils.notEqual(databaseSid, databaseSidPrevious)
                || ObjectUtils.notEqual(osUsername, osUsernamePrevious)
                || ObjectUtils.notEqual(osPassword, osPasswordPrevious)
                || ObjectUtils.notEqual(dbUsername, dbUsernamePrevious)
                || ObjectUtils.notEqual(dbPassword, dbPasswordPrevious);
    }

    @Override
    public boolean getPreventModification() {
        // A null column value reads as false rather than throwing on unboxing.
        return Boolean.TRUE.equals(preventModification);
    }

    @Override
    public Hierarchical getParent() {
        // Null parent: items are the top of the inventory tree, and OracleRmanDatabase.getParent()
        // points here.
        return null;
    }

    @Override
    public boolean isAccessible() {
        // Derived, never stored, so only a StateInfo state change can flip it.
        return getCondition().isNormal();
    }

    /**
     * A missing state or the INACCESSIBLE or ERROR state gives INACCESSIBLE, anything else NORMAL.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        // For example OK gives NORMAL; any state other than the two named ones, including ones
        // added later, also gives NORMAL.
        if (stateInfo == null
                || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            return Hierarchical.CONDITION.INACCESSIBLE;
        }
        return Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Condition is derived from stateInfo, so setting it directly is refused with
        // FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Stateful.STATE getState() {
        // A missing StateInfo is reported as INACCESSIBLE, matching getCondition().
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public String toString() {
        // Passwords, mirror fields and StateInfo are left out of the text.
        return "OracleRmanDiscoveryItem{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", host='" + host + '\'' +
                ", databaseSid='" + databaseSid + '\'' +
                ", osUsername='" + osUsername + '\'' +
                ", dbUsername='" + dbUsername + '\'' +
                '}';
    }
}
