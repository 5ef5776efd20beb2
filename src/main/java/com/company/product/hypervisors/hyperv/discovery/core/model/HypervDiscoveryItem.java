/*
 * Persists one Hyper-V discovery target, either a single host or a cluster, as a JPA entity with a
 * read-write second-level cache, and tracks edits to its connection settings. Each editable
 * setting has a Previous twin. applyEditChanges copies the current values into those twins to
 * accept an edit, rollbackEditChanges copies them back to undo it, and areCriticalChanges compares
 * the pairs. State and accessibility come from the eagerly loaded StateInfo, and changeState
 * rewrites it on refresh, failure or success. cloneInstance and updateItem both funnel into the
 * private update, which copies settings from another item and then accepts them as the new
 * baseline.
 */
package com.company.product.hypervisors.hyperv.discovery.core.model;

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
@Table(name = "hyperv_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class HypervDiscoveryItem implements DiscoveryItem, AssignedDiscoveryItem, CanAssignToTenant {

    /**
     * These strings match the field names masterTenantVid and proxyTransporterVid, not the
     * capitalised column names used in the mappings below.
     */
    public static final String MASTER_TENANT_VID_COLUMN = "masterTenantVid";
    public static final String PROXY_TRANSPORTER_COLUMN = "proxyTransporterVid";

    public enum TYPE {
        HOST,
        CLUSTER
    }

    /**
     * Generated by a database identity column, so it stays null until the row is inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Owned one-to-one with cascade ALL, so persisting, merging or removing this item does the
     * same to its state. It is fetched eagerly, and getState, getCondition and changeState all
     * read it.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Baseline for name, set by applyEditChanges; unlike the other pairs, areCriticalChanges does
     * not compare it, so a rename alone is not critical.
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
     * Both password columns use the same custom Hibernate type; in memory they are plain strings,
     * and areCriticalChanges compares them as such.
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
    @Column(name = "SkipHttpsListenerConfig", nullable = false)
    private Boolean skipHttpsListenerConfig;

    @Basic
    @Column(name = "SkipHttpsListenerConfigPrevious", nullable = false)
    private Boolean skipHttpsListenerConfigPrevious;

    /**
     * All editions are kept in one colon-joined string, with an empty string meaning none; it is
     * only read and written through getLicenseEditions and setLicenseEditions.
     */
    @Basic
    @Column(name = "LicenseEditions", nullable = false)
    private String licenseEditions;

    /**
     * Stored as a millisecond count through a custom type; unlike most columns here, it is
     * nullable.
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
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    /**
     * rollbackEditChanges resets confirmToProceed to false and confirmed to true.
     */
    @Basic
    @Column(name = "ConfirmToProceed", nullable = false)
    private Boolean confirmToProceed;

    @Basic
    @Column(name = "Confirmed", nullable = false)
    private Boolean confirmed;

    @Basic
    @Column(name = "ConfirmReason")
    private CommonConstants.CONFIRM_REASON confirmReason;

    @Basic
    @Column(name = "AllowRepositoryManagementCapability")
    private Boolean allowRepositoryManagementCapability;

    @Basic
    @Column(name = "AllowVmwarevsphereCapability")
    private Boolean allowVmwarevsphereCapability;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * rollbackEditChanges resets this to false.
     */
    @Basic
    @Column(name = "HostBelongsToClusterAlarmShowed", nullable = false)
    private Boolean hostBelongsToClusterAlarmShowed;

    @Basic
    @Column(name = "MasterTenantVid")
    private String masterTenantVid;

    @Basic
    @Column(name = "ProxyTransporterVid")
    private String proxyTransporterVid;

    /**
     * Declared nullable like proxyTransporterVid, which is null whenever no proxy transporter is
     * assigned.
     */
    @Basic
    @Column(name = "ProxyTransporterVidPrevious", nullable = true)
    private String proxyTransporterVidPrevious;

    /**
     * Accepts the current connection settings as the new baseline by copying each one into its
     * Previous field, so areCriticalChanges returns false right afterwards. Name is copied too,
     * although it is never compared. update calls this as its last step.
     */
    public HypervDiscoveryItem applyEditChanges() {
        namePrevious = name;
        hostPrevious = host;
        portPrevious = port;
        usernamePrevious = username;
        passwordPrevious = password;
        skipHttpsListenerConfigPrevious = skipHttpsListenerConfig;
        proxyTransporterVidPrevious = proxyTransporterVid;
        return this;
    }

    /**
     * Restores every tracked setting from its baseline and also resets the confirmation flags and
     * the cluster alarm flag. License editions, type, capabilities and dates are left untouched.
     */
    public HypervDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        host = hostPrevious;
        port = portPrevious;
        username = usernamePrevious;
        password = passwordPrevious;
        skipHttpsListenerConfig = skipHttpsListenerConfigPrevious;

        confirmToProceed = false;
        confirmed = true;
        hostBelongsToClusterAlarmShowed = false;
        proxyTransporterVid = proxyTransporterVidPrevious;

        return this;
    }

    /**
     * True when any connection setting differs from its baseline; ObjectUtils.notEqual treats two
     * nulls as equal and a single null as different. Example: port 200 with portPrevious 100 gives
     * true, while changing only the name gives false.
     */
    public boolean areCriticalChanges() {
        return // if critical changes
                ObjectUtils.notEqual(host, hostPrevious)
                        || ObjectUtils.notEqual(port, portPrevious)
                        || ObjectUtils.notEqual(username, usernamePrevious)
                        || ObjectUtils.notEqual(password, passwordPrevious)
                        || ObjectUtils.notEqual(skipHttpsListenerConfig, skipHttpsListenerConfigPrevious)
                        || ObjectUtils.notEqual(proxyTransporterVid, proxyTransporterVidPrevious);
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public HypervDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    /**
     * Falls back to INACCESSIBLE when no StateInfo is attached, in line with getCondition.
     */
    @Override
    public Stateful.STATE getState() {
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    /**
     * Splits the stored string on colons, and an empty string gives an empty list; for example
     * "A:B" gives [A, B]. StringUtils.split drops empty tokens, so "A::B" also gives two entries.
     * Neither returned list accepts additions.
     */
    public List<String> getLicenseEditions() {
        return licenseEditions.isEmpty()
                ? Collections.<String>emptyList()
                : Arrays.asList(StringUtils.split(licenseEditions, ":"));
    }

    /**
     * Stores an empty string for null or empty input, so the non-null column always has a value
     * and getLicenseEditions never sees null. [A, B] is stored as "A:B"; an edition that itself
     * contains a colon would come back as two entries.
     */
    public HypervDiscoveryItem setLicenseEditions(Collection<String> licenseEditions) {
        this.licenseEditions = licenseEditions == null || licenseEditions.size() == 0
                ? ""
                : StringUtils.join(licenseEditions.iterator(), ":");
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public HypervDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public HypervDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getHost() {
        return host;
    }

    public HypervDiscoveryItem setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * Sets host and its baseline together, so this change neither counts in areCriticalChanges nor
     * is undone by rollbackEditChanges.
     */
    public HypervDiscoveryItem setHostNoRollback(String host) {
        this.host = host;
        this.hostPrevious = host;
        return this;
    }

    public Integer getPort() {
        return port;
    }

    public HypervDiscoveryItem setPort(Integer port) {
        this.port = port;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public HypervDiscoveryItem setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public HypervDiscoveryItem setPassword(String password) {
        this.password = password;
        return this;
    }

    public Boolean getSkipHttpsListenerConfig() {
        return skipHttpsListenerConfig;
    }

    public HypervDiscoveryItem setSkipHttpsListenerConfig(Boolean skipHttpsListenerConfig) {
        this.skipHttpsListenerConfig = skipHttpsListenerConfig;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public HypervDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public HypervDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public HypervDiscoveryItem setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    /**
     * Auto-unboxes the field, so a null preventModification throws NullPointerException here.
     */
    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    public HypervDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public Boolean getConfirmToProceed() {
        return confirmToProceed;
    }

    public HypervDiscoveryItem setConfirmToProceed(Boolean confirmToProceed) {
        this.confirmToProceed = confirmToProceed;
        return this;
    }

    public Boolean getConfirmed() {
        return confirmed;
    }

    public HypervDiscoveryItem setConfirmed(Boolean confirmed) {
        this.confirmed = confirmed;
        return this;
    }

    public CommonConstants.CONFIRM_REASON getConfirmReason() {
        return confirmReason;
    }

    public HypervDiscoveryItem setConfirmReason(CommonConstants.CONFIRM_REASON confirmReason) {
        this.confirmReason = confirmReason;
        return this;
    }

    public Boolean getAllowRepositoryManagementCapability() {
        return allowRepositoryManagementCapability;
    }

    public HypervDiscoveryItem setAllowRepositoryManagementCapability(Boolean repositoryCapabilities) {
        this.allowRepositoryManagementCapability = repositoryCapabilities;
        return this;
    }

    public Boolean getAllowVmwarevsphereCapability() {
        return allowVmwarevsphereCapability;
    }

    public HypervDiscoveryItem setAllowVmwarevsphereCapability(Boolean vmsphereCapabilities) {
        this.allowVmwarevsphereCapability = vmsphereCapabilities;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public HypervDiscoveryItem setType(TYPE type) {
        this.type = type;
        return this;
    }

    public Boolean getHostBelongsToClusterAlarmShowed() {
        return hostBelongsToClusterAlarmShowed;
    }

    public HypervDiscoveryItem setHostBelongsToClusterAlarmShowed(Boolean hostBelongsToClusterAlarmShowed) {
        this.hostBelongsToClusterAlarmShowed = hostBelongsToClusterAlarmShowed;
        return this;
    }

    /**
     * Discovery items sit at the top of the hierarchy and report no parent.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    /**
     * Accessible only when getCondition reports NORMAL; getCondition never returns null, so the
     * null check never decides the result.
     */
    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    /**
     * The condition is always derived from stateInfo in getCondition, so setting it directly is
     * rejected.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * NORMAL unless stateInfo is missing or its state is INACCESSIBLE or ERROR. Any other state,
     * including a null state, stays NORMAL, because equals against null is false.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        if (stateInfo == null
                || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState())
                || Stateful.STATE.ERROR.equals(stateInfo.getState())
                ) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    @Override
    public String getMasterTenantVid() {
        return masterTenantVid;
    }

    public HypervDiscoveryItem setMasterTenantVid(String masterTenantVid) {
        this.masterTenantVid = masterTenantVid;
        return this;
    }

    /**
     * Builds a new item for another tenant: a copy of the current StateInfo, modification allowed,
     * added set to now, then every setting copied by update. The id is not copied, so persisting
     * the clone inserts a new row. The stateInfo field must not be null.
     */
    @Override
    public Identifiable cloneInstance(String masterTenantVid) {
        HypervDiscoveryItem discoveryItem = new HypervDiscoveryItem()
                .setMasterTenantVid(masterTenantVid)
                .setPreventModification(false)
                .setStateInfo(stateInfo.cloneInstance())
                .setAdded(DatetimeUtils.getCurrentDatetime());
        discoveryItem.update(this);

        return discoveryItem;
    }

    /**
     * Copies settings from newItem into this instance and returns this instance; the argument must
     * be a HypervDiscoveryItem, or the cast throws ClassCastException.
     */
    @Override
    public Identifiable updateItem(Identifiable newItem) {
        update((HypervDiscoveryItem) newItem);
        return this;
    }

    /**
     * The flags are checked in order, so refresh wins over setInaccessible. Refresh marks the
     * status UPDATING and clears the alert but leaves the state as it is. setInaccessible marks
     * the item INACCESSIBLE with no status and zero progress. Otherwise the item becomes OK, with
     * status, change status and progress reset and the alert cleared. stateInfo must not be null.
     */
    @Override
    public void changeState(boolean refresh, boolean setInaccessible, Alert newAlert) {
        if (refresh) {
            getStateInfo().setStatus(StateInfo.STATUS.UPDATING);
            getStateInfo().setAlert(null);
        } else if (setInaccessible) {
            getStateInfo().setState(Stateful.STATE.INACCESSIBLE)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setProgress(0);

            // An existing Alert object is kept and its title, description and error code are
            // overwritten; newAlert must not be null on this path.
            if (stateInfo.getAlert() != null) {
                stateInfo.getAlert()
                        .setTitle(newAlert.getTitle())
                        .setDescription(newAlert.getDescription())
                        .setErrorCode(newAlert.getErrorCode());
            } else {
                stateInfo.setAlert(newAlert);
            }
        } else {
            getStateInfo().setState(Stateful.STATE.OK)
                    .setStatus(StateInfo.STATUS.NONE)
                    .setChangeStatus(StateInfo.CHANGE_STATUS.NONE)
                    .setProgress(0);

            getStateInfo().setAlert(null);
        }
    }

    /**
     * Copies every editable setting and flag from newItem, stamps updated with the current time,
     * then calls applyEditChanges so the copied values become the baseline. It does not copy id,
     * stateInfo, masterTenantVid, preventModification or added.
     */
    private void update(HypervDiscoveryItem newItem) {
        setConfirmed(newItem.getConfirmed())
                .setConfirmToProceed(newItem.getConfirmToProceed())
                .setConfirmReason(newItem.getConfirmReason())
                .setAllowVmwarevsphereCapability(newItem.getAllowVmwarevsphereCapability())
                .setAllowRepositoryManagementCapability(newItem.getAllowRepositoryManagementCapability())
                .setHost(newItem.getHost())
                .setHostBelongsToClusterAlarmShowed(newItem.getHostBelongsToClusterAlarmShowed())
                .setLicenseEditions(newItem.getLicenseEditions())
                .setName(newItem.getName())
                .setPassword(newItem.getPassword())
                .setPort(newItem.getPort())
                .setType(newItem.getType())
                .setUsername(newItem.getUsername())
                .setSkipHttpsListenerConfig(newItem.getSkipHttpsListenerConfig())
                .setViewed(newItem.getViewed())
                .setUpdated(DatetimeUtils.getCurrentDatetime());

        // Proxy transporter values are taken from newItem only when this item has none yet, so an
        // already assigned one survives an update. Because applyEditChanges runs next,
        // proxyTransporterVidPrevious ends up equal to proxyTransporterVid whatever the second
        // check copied.
        if (proxyTransporterVid == null) {
            setProxyTransporterVid(newItem.getProxyTransporterVid());
        }
        if (proxyTransporterVidPrevious == null) {
            setProxyTransporterVidPrevious(newItem.getProxyTransporterVidPrevious());
        }

        applyEditChanges();
    }

    @Override
    public String getProxyTransporterVid() {
        return proxyTransporterVid;
    }

    @Override
    public HypervDiscoveryItem setProxyTransporterVid(String proxyTransporterVid) {
        this.proxyTransporterVid = proxyTransporterVid;
        return this;
    }

    public String getProxyTransporterVidPrevious() {
        return proxyTransporterVidPrevious;
    }

    @Override
    public HypervDiscoveryItem setProxyTransporterVidPrevious(String proxyTransporterVidPrevious) {
        this.proxyTransporterVidPrevious = proxyTransporterVidPrevious;
        return this;
    }

    /**
     * True for any non-null reference, including an empty string.
     */
    @Override
    public boolean hasProxyTransporter() {
        return proxyTransporterVid != null;
    }

    /**
     * Shows host, port and tenant only; the username and password are not included.
     */
    @Override
    public String toString() {
        return "Host='" + host + '\'' +
                ", port=" + port +
                ", masterTenantVid='" + masterTenantVid;
    }
}
