/*
 * Persists one storage connection entry with its name, host, port, credentials and protocol, and
 * keeps a saved copy of each editable setting so that an edit can be committed or undone.
 * applyEditChanges copies the current values into the *Previous fields, and rollbackEditChanges
 * copies them back. areCriticalChanges compares the two sets to spot edits that touch the
 * connection. Accessibility, condition and state are all derived from the linked NetAppStateInfo,
 * which is saved and removed together with this entity. Lombok chained setters return this, so
 * calls can be strung together.
 */
package com.company.product.hypervisors.netapp.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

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

@Entity
@Table(name = "netapp_DiscoveryItems")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class NetAppDiscoveryItem implements DiscoveryItem {

    /**
     * Matches the entity field name host, not the database column Host, so it fits criteria or HQL
     * queries on the mapped property.
     */
    public static final String COLUMN_HOST = "host";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * With CascadeType.ALL, persisting, merging or removing this item does the same to its state
     * info. The join column is non-null, so an item needs one before it is saved.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private NetAppStateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Each *Previous column holds the last committed value of its counterpart. Like its
     * counterpart it is non-null, so it must be filled before the row is saved, for example by
     * applyEditChanges.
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
     * Both password fields use the same custom Hibernate type, so areCriticalChanges compares them
     * in their in-memory form.
     */
    @Basic
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    @Basic
    @Column(name = "ProtocolType", nullable = false)
    private PROTOCOL_TYPE protocolType;

    @Basic
    @Column(name = "ProtocolTypePrevious", nullable = false)
    private PROTOCOL_TYPE protocolTypePrevious;

    /**
     * Non-null columns with no default in this class, so both counts must be set before
     * persisting.
     */
    @Basic
    @Column(name = "VolumeCount", nullable = false)
    private Integer volumeCount;

    @Basic
    @Column(name = "SnapshotCount", nullable = false)
    private Integer snapshotCount;

    @Basic
    @Column(name = "Model")
    private String model;

    @Basic
    @Column(name = "SystemVersion")
    private String systemVersion;

    /**
     * Stored as a long of milliseconds through a custom type; both timestamps may be null.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    public enum PROTOCOL_TYPE {
        HTTP,
        HTTPS;
    }

    /**
     * Commits the six editable values as the new baseline. Afterwards areCriticalChanges returns
     * false until host, port, username, password or protocol changes again.
     */
    public NetAppDiscoveryItem applyEditChanges() {
        namePrevious = name;
        hostPrevious = host;
        portPrevious = port;
        usernamePrevious = username;
        passwordPrevious = password;
        protocolTypePrevious = protocolType;

        return this;
    }

    /**
     * Restores the six fields from the baseline. If no baseline was ever set, the fields become
     * null.
     */
    public NetAppDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        host = hostPrevious;
        port = portPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        protocolType = protocolTypePrevious;

        return this;
    }

    /**
     * name is left out, so a rename alone is not critical. ObjectUtils.notEqual treats two nulls
     * as equal. Example: port 80 with portPrevious 443 returns true.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(host, hostPrevious) ||
                ObjectUtils.notEqual(port, portPrevious) ||
                ObjectUtils.notEqual(username, usernamePrevious) ||
                ObjectUtils.notEqual(password, passwordPrevious) ||
                ObjectUtils.notEqual(protocolType, protocolTypePrevious);
    }

    /**
     * Top of the hierarchy; NetAppLun returns its item from its own getParent.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    /**
     * Unboxes the Boolean field, so a null preventModification throws NullPointerException here.
     */
    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    /**
     * Example: state ERROR or INACCESSIBLE, or no state info at all, gives INACCESSIBLE; state OK
     * gives NORMAL.
     */
    @Override
    public CONDITION getCondition() {
        CONDITION condition = CONDITION.NORMAL;
        if(stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                || Stateful.STATE.ERROR.equals(stateInfo.getState()))
        condition = CONDITION.INACCESSIBLE;

        return condition;
    }

    /**
     * Condition is computed from stateInfo and is never stored, so every call throws.
     */
    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * A missing state info is reported as INACCESSIBLE, which keeps it in step with getCondition.
     */
    @Override
    public Stateful.STATE getState() {
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

}
