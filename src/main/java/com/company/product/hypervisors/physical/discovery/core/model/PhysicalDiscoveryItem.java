/*
 * A JPA entity that stores one physical host to be discovered, holding its connection settings,
 * its kind, its confirmation flags, its timestamps and an owned StateInfo. Most editable fields
 * are paired with a Previous column. applyEditChanges copies the current values into that
 * snapshot, rollbackEditChanges copies them back, and areCriticalChanges compares the
 * connection-related pairs. cloneInstance and updateItem both go through the private update, which
 * copies another item's fields and then calls applyEditChanges, so the two sets agree afterwards.
 * Condition and state are always derived from stateInfo, and changeState mutates that StateInfo in
 * place.
 */
package com.company.product.hypervisors.physical.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.AssignedDiscoveryItem;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.multitenancy.core.integration.CanAssignToTenant;
import com.company.product.utils.DatetimeUtils;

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
 * Field access means Hibernate reads and writes the fields directly and bypasses the fluent
 * setters, and the READ_WRITE second-level cache keeps cached copies in step with entity updates.
 */
@Entity
@Table(name = "physical_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class PhysicalDiscoveryItem implements DiscoveryItem, AssignedDiscoveryItem, CanAssignToTenant {

    public static final String COLUMN_HOST = "host";
    public static final String COLUMN_CREDENTIAL_VID = "credentialVid";
    public static final String COLUMN_CREDENTIAL_VID_PREVIOUS = "credentialVidPrevious";
    public static final String PROXY_TRANSPORTER_COLUMN = "proxyTransporterVid";

    public enum TYPE {
        LINUX,
        WINDOWS;
    }

    /**
     * The database assigns this on insert, so it stays null on a new or cloned instance until that
     * instance is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Each item owns its StateInfo: it is loaded with the item, and persists and deletes cascade
     * to it. The join column is non-null, so an item must have one before it is saved.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Records the current values as the accepted baseline, after which areCriticalChanges returns
     * false. It also snapshots name, although name is not part of the critical comparison. The
     * confirmation flags and type are left unchanged.
     */
    public PhysicalDiscoveryItem applyEditChanges() {
        namePrevious = name;
        hostPrevious = host;
        sshPortPrevious = sshPort;
        credentialVidPrevious = credentialVid;
        usernamePrevious = username;
        passwordPrevious = password;
        useExistingAgentPrevious = useExistingAgent;
        proxyTransporterVidPrevious = proxyTransporterVid;

        return this;
    }

    /**
     * Restores the last baseline, for example host "b" goes back to "a" if applyEditChanges last
     * ran while host was "a". It also clears confirmToProceed and sets confirmed to true. Type,
     * confirmReason and the timestamps are not restored.
     */
    public PhysicalDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        host = hostPrevious;
        sshPort = sshPortPrevious;
        credentialVid = credentialVidPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        useExistingAgent = useExistingAgentPrevious;
        confirmToProceed = false;
        confirmed = true;
        proxyTransporterVid = proxyTransporterVidPrevious;

        return this;
    }

    /**
     * Each pair is compared null-safely, and a change to name alone yields false. For example,
     * sshPort 22 against sshPortPrevious null yields true, and host "h1" against hostPrevious "h1"
     * contributes nothing.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(host, hostPrevious)
                || ObjectUtils.notEqual(sshPort, sshPortPrevious)
                || ObjectUtils.notEqual(credentialVid, credentialVidPrevious)
                || ObjectUtils.notEqual(username, usernamePrevious)
                || ObjectUtils.notEqual(password, passwordPrevious)
                || ObjectUtils.notEqual(useExistingAgent, useExistingAgentPrevious)
                || ObjectUtils.notEqual(proxyTransporterVid, proxyTransporterVidPrevious);
    }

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
    @Column(name = "Username", nullable = true)
    private String username;

    @Basic
    @Column(name = "UsernamePrevious", nullable = true)
    private String usernamePrevious;

    /**
     * Both the password and its snapshot are written and read through the custom encrypted string
     * type, so the column never holds the plain value the getter returns.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    @Basic
    @Column(name = "CredentialVid", nullable = true)
    private String credentialVid;

    @Basic
    @Column(name = "CredentialVidPrevious", nullable = true)
    private String credentialVidPrevious;

    /**
     * Must be non-null whenever getPreventModification is called, because that getter unboxes it
     * to a primitive boolean.
     */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    private Boolean confirmToProceed;

    @Basic
    @Column(name = "ConfirmReason", nullable = true)
    private CommonConstants.CONFIRM_REASON confirmReason;

    @Basic
    @Column(name = "Confirmed", nullable = false)
    private Boolean confirmed;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @Basic
    @Column(name = "SshPort", nullable = true)
    private Integer sshPort;

    @Basic
    @Column(name = "SshPortPrevious", nullable = true)
    private Integer sshPortPrevious;

    /**
     * The custom type stores each of these timestamps as a long of milliseconds.
     */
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
    @Column(name = "Error326Shown", nullable = false)
    private Boolean error326Shown;

    @Basic
    @Column(name = "UseExistingAgent", nullable = false)
    private Boolean useExistingAgent;

    @Basic
    @Column(name = "UseExistingAgentPrevious", nullable = false)
    private Boolean useExistingAgentPrevious;

    /**
     * Set by cloneInstance to the tenant vid the copy is made for. update does not copy it, so
     * updateItem keeps the existing value.
     */
    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "ProxyTransporterVid", nullable = true)
    private String proxyTransporterVid;

    @Basic
    @Column(name = "proxyTransporterVidPrevious", nullable = true)
    private String proxyTransporterVidPrevious;

    @Override
    public Long getId() {
        return id;
    }

    public PhysicalDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public PhysicalDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getHost() {
        return host;
    }

    public PhysicalDiscoveryItem setHost(String host) {
        this.host = host;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public PhysicalDiscoveryItem setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public PhysicalDiscoveryItem setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getCredentialVid() {
        return credentialVid;
    }

    public PhysicalDiscoveryItem setCredentialVid(String credentialVid) {
        this.credentialVid = credentialVid;
        return this;
    }

    public String getCredentialVidPrevious() {
        return credentialVidPrevious;
    }

    public PhysicalDiscoveryItem setCredentialVidPrevious(String credentialVidPrevious) {
        this.credentialVidPrevious = credentialVidPrevious;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public PhysicalDiscoveryItem setSshPort(Integer sshPort) {
        this.sshPort = sshPort;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public PhysicalDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public PhysicalDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public PhysicalDiscoveryItem setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public PhysicalDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    /**
     * Unboxes preventModification, so a null field makes this throw NullPointerException.
     */
    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    public PhysicalDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public Boolean getConfirmToProceed() {
        return confirmToProceed;
    }

    public PhysicalDiscoveryItem setConfirmToProceed(Boolean confirmToProceed) {
        this.confirmToProceed = confirmToProceed;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public PhysicalDiscoveryItem setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }

    public CommonConstants.CONFIRM_REASON getConfirmReason() {
        return confirmReason;
    }

    public PhysicalDiscoveryItem setConfirmReason(CommonConstants.CONFIRM_REASON confirmReason) {
        this.confirmReason = confirmReason;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public PhysicalDiscoveryItem setType(TYPE type) {
        this.type = type;
        return this;
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    /**
     * Returns null, so the item has no parent in the Hierarchical tree.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    /**
     * Maps a null stateInfo, or a state of INACCESSIBLE or ERROR, to INACCESSIBLE. Every other
     * state, OK included, gives NORMAL, so isAccessible is true only in that case.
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
     * Condition is computed from stateInfo on each call and cannot be stored, so any attempt to
     * set it throws.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Treats a missing StateInfo as INACCESSIBLE, which matches how getCondition handles the same
     * case.
     */
    @Override
    public Stateful.STATE getState() {
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public PhysicalDiscoveryItem setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Builds a new row for the given tenant with preventModification false, a cloned StateInfo and
     * added set to now, then copies the remaining fields through update. The id stays null, so
     * persisting the copy inserts a new row. stateInfo is dereferenced directly, so it must not be
     * null here. Because the copy's proxy fields start null, update fills them from this item.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        PhysicalDiscoveryItem discoveryItem = new PhysicalDiscoveryItem().setMasterTenantVid(masterTenantVid).
                setPreventModification(false).setStateInfo(stateInfo.cloneInstance()).setAdded(DatetimeUtils.getCurrentDatetime());

        discoveryItem.update(this);
        return discoveryItem;
    }

    /**
     * newItem must be a PhysicalDiscoveryItem, or the cast throws ClassCastException. This item
     * keeps its id, stateInfo, added, masterTenantVid and preventModification.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((PhysicalDiscoveryItem) newItem);
        return this;
    }

    /**
     * refresh takes precedence over inaccessible. A refresh marks the status UPDATING and clears
     * the alert but leaves the state alone. The inaccessible branch needs a non-null newAlert.
     * Every branch needs stateInfo to be non-null.
     */
    @Override
    public void changeState(boolean refresh, boolean inaccessible, Alert newAlert) {
        if (refresh) {
            getStateInfo().setStatus(StateInfo.STATUS.UPDATING);
            getStateInfo().setAlert(null);
        } else if (inaccessible) {
            getStateInfo().setState(Stateful.STATE.INACCESSIBLE)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setProgress(0);
            // When an alert already exists, its title, description and error code are overwritten
            // in place rather than the object being replaced, so the existing Alert instance stays
            // attached.
            if (stateInfo.getAlert() != null) {
                stateInfo.getAlert().setTitle(newAlert.getTitle())
                        .setDescription(newAlert.getDescription())
                        .setErrorCode(newAlert.getErrorCode());
            } else {
                stateInfo.setAlert(newAlert);
            }
        } else {
            // Only this branch also resets changeStatus, returning the item to a clean OK state
            // with zero progress and no alert.
            getStateInfo().setState(Stateful.STATE.OK)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.NONE)
                    .setProgress(0);
            getStateInfo().setAlert(null);
        }
    }

    /**
     * Copies the user-visible settings and confirmation flags from newItem and stamps updated with
     * the current time. The id, stateInfo, added, masterTenantVid, preventModification and the
     * other Previous fields are not copied.
     */
    private void update(PhysicalDiscoveryItem newItem) {
        setConfirmed(newItem.getConfirmed())
                .setConfirmToProceed(newItem.getConfirmToProceed())
                .setConfirmReason(newItem.getConfirmReason())
                .setHost(newItem.getHost())
                .setName(newItem.getName())
                .setPassword(newItem.getPassword())
                .setSshPort(newItem.getSshPort())
                .setType(newItem.getType())
                .setCredentialVid(newItem.getCredentialVid())
                .setUsername(newItem.getUsername())
                .setViewed(newItem.getViewed())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setError326Shown(newItem.getError326Shown())
                .setUseExistingAgent(newItem.getUseExistingAgent());

        // The proxy fields are filled only while they are unset, so an existing assignment
        // survives. For example, a current "p1" stays "p1" even when newItem carries "p2".
        if (proxyTransporterVid == null) {
            setProxyTransporterVid(newItem.getProxyTransporterVid());
        }

        if (proxyTransporterVidPrevious == null) {
            setProxyTransporterVidPrevious(newItem.getProxyTransporterVidPrevious());
        }

        // Runs last, so every Previous field ends equal to the values just copied and
        // areCriticalChanges is false immediately after an update or clone.
        applyEditChanges();
    }

    public Boolean getError326Shown() {
        return error326Shown;
    }

    public PhysicalDiscoveryItem setError326Shown(Boolean error326Shown) {
        this.error326Shown = error326Shown;
        return this;
    }

    public Boolean getUseExistingAgent() {
        return useExistingAgent;
    }

    public PhysicalDiscoveryItem setUseExistingAgent(Boolean useExistingAgent) {
        this.useExistingAgent = useExistingAgent;
        return this;
    }

    @Override
    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    @Override
    public PhysicalDiscoveryItem setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    public String getProxyTransporterVidPrevious() {
        return proxyTransporterVidPrevious;
    }

    @Override
    public PhysicalDiscoveryItem setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
        this.proxyTransporterVidPrevious = proxyTransporterVidPrevious;
        return this;
    }

    /**
     * Tests only for null, so an empty string still counts as having a proxy transporter.
     */
    @Override
    public boolean hasProxyTransporter() {
        return proxyTransporterVid != null;
    }
}
