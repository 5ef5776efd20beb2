/*
 * Persists one discovered storage device with its connection details, an eagerly loaded state
 * record, counters and a copy of the last accepted connection settings. The Previous fields act as
 * a checkpoint: applyEditChanges copies the current values into them, rollbackEditChanges copies
 * them back, and isCriticalChanges compares the two sets. Condition, accessibility and state are
 * derived from the attached state record, not stored here.
 */
package com.company.product.hypervisors.nimble.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;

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

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Entity
@Table(name = "hpenimble_DiscoveryItems")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class HpeNimbleDiscoveryItem implements DiscoveryItem {
    /**
     * Holds the entity field name host, not the column name Host, so it suits property-based
     * queries.
     */
    public static final String HOST_COLUMN = "host";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "Name", nullable = false)
    private String name;

    @Column(name = "Host", nullable = false)
    private String host;

    @Column(name = "Port", nullable = false)
    private Integer port;

    @Column(name = "UserName", nullable = false)
    private String username;

    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    /**
     * Cascade ALL saves and removes the state record together with this item.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private HpeNimbleStateInfo stateInfo;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    @Getter(AccessLevel.NONE)
    private boolean preventModification;

    @Column(name = "VolumeCount", nullable = false)
    private Integer volumeCount = 0;

    @Column(name = "SnapshotCount", nullable = false)
    private Integer snapshotCount = 0;

    @Basic
    @Column(name = "Model")
    private String model;

    @Column(name = "NamePrevious", nullable = false)
    @Setter(AccessLevel.NONE)
    private String namePrevious;

    @Column(name = "HostPrevious", nullable = false)
    @Setter(AccessLevel.NONE)
    private String hostPrevious;

    @Column(name = "PortPrevious", nullable = false)
    @Setter(AccessLevel.NONE)
    private Integer portPrevious;

    @Column(name = "UserNamePrevious", nullable = false)
    @Setter(AccessLevel.NONE)
    private String usernamePrevious;

    @Column(name = "PasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Setter(AccessLevel.NONE)
    private String passwordPrevious;

    @Column(name = "SystemVersion")
    private String systemVersion;

    @Basic
    @Column(name = "DeviceType")
    private TYPE deviceType;

    public HpeNimbleDiscoveryItem() {
        // A fresh state record has a null state, which getCondition treats as NORMAL and getState
        // returns as null.
        stateInfo = new HpeNimbleStateInfo();
    }

    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition().isNormal();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        // Only a missing state record or the states INACCESSIBLE and ERROR give INACCESSIBLE; any
        // other state, including null, gives NORMAL. For example, a state of ERROR makes
        // isAccessible return false.
        return stateInfo != null && !Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                && !Stateful.STATE.ERROR.equals(stateInfo.getState())
                ? Hierarchical.CONDITION.NORMAL : Hierarchical.CONDITION.INACCESSIBLE;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // Condition is derived from the state record, so it cannot be set directly.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Stateful.STATE getState() {
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    public HpeNimbleDiscoveryItem applyEditChanges() {
        // Makes the current values the baseline that rollbackEditChanges restores and
        // isCriticalChanges compares against.
        namePrevious = name;
        hostPrevious = host;
        portPrevious = port;
        usernamePrevious = username;
        passwordPrevious = password;
        return this;
    }

    public HpeNimbleDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        host = hostPrevious;
        port = portPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        return this;
    }

    public boolean isCriticalChanges() {
        // Name is not compared, so a rename alone is not critical, and ObjectUtils.notEqual treats
        // two nulls as equal. Changing only the port, say from 80 to 443, returns true.
        return ObjectUtils.notEqual(host, hostPrevious) || ObjectUtils.notEqual(port, portPrevious)
                || ObjectUtils.notEqual(username, usernamePrevious) || ObjectUtils.notEqual(password, passwordPrevious);
    }

    public String getDeviceTypeName() {
        // The enum holds a message key, which Lang.get turns into display text.
        return Lang.get(getDeviceType().getName());
    }

    public enum TYPE {
        HPE_NIMBLE("name.hpenimble.name"),
        HPE_ALLETRA_5000_6000("name.hpealletra5000_6000.name"),
        UNKNOWN("name.hpe.storagedevice");

        private final String name;

        TYPE(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
