/*
 * Persists an HPE 3PAR storage connection as a JPA entity with second-level read-write caching.
 * Each editable connection field (name, host, port, username, password) has a matching Previous
 * column holding the last committed value: applyEditChanges copies current values into them,
 * rollbackEditChanges copies them back, and areCriticalChanges compares the pairs to detect a
 * connection-affecting edit. Condition and state are not stored here but derived from the linked
 * StateInfo, with a missing StateInfo treated as inaccessible. All setters return this so calls
 * can be chained.
 */
package com.company.product.hypervisors.hpe3par.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.i18n.Lang;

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
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * HPE 3PAR discovery item model.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused"})
@Entity
@Table(name = "hpe3par_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Hpe3ParDiscoveryItem implements DiscoveryItem {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    // Required and cascaded with the item, so saving or deleting the item also saves or deletes
    // its StateInfo; loaded eagerly because getCondition and getState read it on every call.
    @OneToOne(cascade = {CascadeType.ALL}, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    // Every Previous column is non-nullable, so these fields must be filled before the first save;
    // calling applyEditChanges after setting the current values does that.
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

    // Both password columns go through the same custom Hibernate type, so current and previous
    // values are stored the same way and compare directly in areCriticalChanges.
    @Basic
    @Column(name = "Password", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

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

    // Added and Updated are nullable and mapped through a custom Hibernate type for Joda DateTime
    // values.
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    // Must be set before getPreventModification is called, because that getter unboxes this
    // Boolean and a null value throws NullPointerException.
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    // With no @Enumerated annotation JPA stores the enum by ordinal, so the order of TYPE
    // constants decides what each stored number means.
    @Basic
    @Column(name = "DeviceType")
    private TYPE deviceType;


    // Commits the current edit by making the current values the new baseline; afterwards
    // areCriticalChanges returns false until a connection field changes again.
    public Hpe3ParDiscoveryItem applyEditChanges() {
        namePrevious = name;
        hostPrevious = host;
        portPrevious = port;
        usernamePrevious = username;
        passwordPrevious = password;
        return this;
    }

    // Restores the five connection fields to the last committed baseline, discarding uncommitted
    // edits; counts, model, version and device type are not touched.
    public Hpe3ParDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        host = hostPrevious;
        port = portPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        return this;
    }

    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(host, hostPrevious) ||
                ObjectUtils.notEqual(port, portPrevious) ||
                ObjectUtils.notEqual(username, usernamePrevious) ||
                ObjectUtils.notEqual(password, passwordPrevious);
    }

    // Setting host and previous host together changes the host without it counting as a critical
    // change and without rollbackEditChanges reverting it.
    public Hpe3ParDiscoveryItem setHostNoRollback(String host) {
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Hpe3ParDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public Hpe3ParDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Hpe3ParDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getNamePrevious() {
        return namePrevious;
    }

    public Hpe3ParDiscoveryItem setNamePrevious(String namePrevious) {
        this.namePrevious = namePrevious;
        return this;
    }

    public String getHost() {
        return host;
    }

    public Hpe3ParDiscoveryItem setHost(String host) {
        this.host = host;
        return this;
    }

    public String getHostPrevious() {
        return hostPrevious;
    }

    public Hpe3ParDiscoveryItem setHostPrevious(String hostPrevious) {
        this.hostPrevious = hostPrevious;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public Hpe3ParDiscoveryItem setPort(Integer port) {
        this.port = port;
        return this;
    }

    public Integer getPortPrevious() {
        return portPrevious;
    }

    public Hpe3ParDiscoveryItem setPortPrevious(Integer portPrevious) {
        this.portPrevious = portPrevious;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public Hpe3ParDiscoveryItem setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getUsernamePrevious() {
        return usernamePrevious;
    }

    public Hpe3ParDiscoveryItem setUsernamePrevious(String usernamePrevious) {
        this.usernamePrevious = usernamePrevious;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Hpe3ParDiscoveryItem setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPasswordPrevious() {
        return passwordPrevious;
    }

    public Hpe3ParDiscoveryItem setPasswordPrevious(String passwordPrevious) {
        this.passwordPrevious = passwordPrevious;
        return this;
    }

    public Integer getVolumeCount() {
        return volumeCount;
    }

    public Hpe3ParDiscoveryItem setVolumeCount(Integer volumeCount) {
        this.volumeCount = volumeCount;
        return this;
    }

    public Integer getSnapshotCount() {
        return snapshotCount;
    }

    public Hpe3ParDiscoveryItem setSnapshotCount(Integer snapshotCount) {
        this.snapshotCount = snapshotCount;
        return this;
    }

    public String getModel() {
        return model;
    }

    public Hpe3ParDiscoveryItem setModel(String model) {
        this.model = model;
        return this;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public Hpe3ParDiscoveryItem setSystemVersion(String systemVersion) {
        this.systemVersion = systemVersion;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Hpe3ParDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Hpe3ParDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public TYPE getDeviceType() {
        return deviceType;
    }

    public Hpe3ParDiscoveryItem setDeviceType(TYPE deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    public Hpe3ParDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    // Always null, so the item is treated as a top-level node with no parent.
    @Override
    public Hierarchical getParent() {
        return null;
    }

    // True only when the derived condition is NORMAL, that is, when StateInfo exists and is
    // neither INACCESSIBLE nor ERROR.
    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    // Condition cannot be set directly because getCondition derives it from StateInfo each time.
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    // Starts from NORMAL and downgrades to INACCESSIBLE when StateInfo is missing or its state is
    // INACCESSIBLE or ERROR; for example ERROR yields INACCESSIBLE, any other state yields NORMAL.
    @Override
    public Hierarchical.CONDITION getCondition() {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    @Override
    public Stateful.STATE getState() {
        // A missing StateInfo reports INACCESSIBLE, matching how getCondition treats it; otherwise
        // the stored state is returned as is.
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    // Includes only identifying and descriptive fields; username, password and the Previous values
    // are left out of the text.
    @Override
    public String toString() {
        return "Hpe3ParDiscoveryItem{\n" +
                "id=" + id +
                ",\n name='" + name + '\'' +
                ",\n host='" + host + '\'' +
                ",\n port=" + port +
                ",\n model=" + model +
                ",\n systemVersion=" + systemVersion +
                ",\n deviceType=" + deviceType +
                '}';
    }

    // Resolves the device type's message key through Lang; a null device type throws
    // NullPointerException here.
    public String getDeviceTypeName() {
        return Lang.get(getDeviceType().getName());
    }

    // Each constant carries a message key rather than display text; since the column stores
    // ordinals, new constants belong at the end.
    public enum TYPE {
        HPE3PAR("name.hpe3par.name"),
        HPE_PRIMERA("name.hpeprimera.name"),
        HPE_ALLETRA_9000("name.hpealletra9000.name"),
        HPE_ALLETRA_MP_B10000("name.hpealletraMPB10000.name");

        private final String name;

        TYPE(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // Property name string equal to the host field's name, for use where the field is referred to
    // by name.
    public final static String COLUMN_HOST = "host";
}
