/*
 * Maps one discovered Office 365 connection to a cached JPA row that holds its authentication
 * settings, selected discovery services, state link and child collections. Each editable setting
 * sits next to a Previous copy. applyEditChanges copies the current values into the Previous
 * fields, rollbackEditChanges copies them back, and areCriticalChanges compares the two sets.
 * Callers therefore need to check areCriticalChanges after editing and before applyEditChanges,
 * because applying makes the pairs match. Condition and accessibility are not stored here: they
 * are computed from the attached StateInfo, and setCondition refuses any write.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Convert;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the fields directly and does not go through the
 * fluent setters. The READ_WRITE strategy places this entity in Hibernate's second-level cache.
 */
@Entity
@Table(name = "office365_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Office365DiscoveryItem implements DiscoveryItem {
    /**
     * These strings equal the Java field names tenantId, clientId, clientCertificateVid and
     * clientCertificateVidPrevious, so renaming one of those fields means updating its constant as
     * well.
     */
    public static final String TENANT_ID_FIELD = "tenantId";
    public static final String CLIENT_ID_FIELD = "clientId";
    public static final String CERTIFICATE_VID_FIELD = "clientCertificateVid";
    public static final String CERTIFICATE_VID_PREV_FIELD = "clientCertificateVidPrevious";

    /**
     * Services chosen for discovery, stored as a list in one column through EnumListConverter.
     */
    public enum DISCOVERY_SERVICE {
        EXCHANGE_ONLINE,
        EXCHANGE_ONLINE_GROUP,
        ONE_DRIVE,
        SHARE_POINT,
        TEAM;


        /**
         * Returns the list CollectionUtils.arl builds from EXCHANGE_ONLINE_GROUP and TEAM, the
         * services grouped here for an explicit username and password check.
         */
        public static List<DISCOVERY_SERVICE> getExplicitUsernamePasswordCheckServices() {
            return CollectionUtils.arl(EXCHANGE_ONLINE_GROUP, TEAM);
        }
    }

    /**
     * Both helpers compare by identity with a constant, so callers must null-check an authType
     * value before calling them.
     */
    public enum AUTH_TYPE {
        CLIENT_SECRET,
        CERTIFICATE;

        public boolean isClientSecret() {
            return CLIENT_SECRET == this;
        }

        public boolean isCertificate() {
            return CERTIFICATE == this;
        }
    }

    /**
     * Generated by the database identity column, so it stays null until the row is first inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "AuthType", nullable = false)
    private AUTH_TYPE authType;

    /**
     * Each Previous field holds the last accepted value of its partner. The authType, name,
     * tenantId and clientId pairs are declared nullable=false, so a new item needs
     * applyEditChanges or explicit setters to fill them before it is saved.
     */
    @Basic
    @Column(name = "AuthTypePrevious", nullable = false)
    private AUTH_TYPE authTypePrevious;

    /**
     * Cascades every operation and loads eagerly with its owner; the column is declared non-null,
     * yet getState and getCondition still handle a missing StateInfo.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @Basic
    @Column(name = "TenantId", nullable = false)
    private String tenantId;

    @Basic
    @Column(name = "TenantIdPrevious", nullable = false)
    private String tenantIdPrevious;

    /**
     * Client id, client secret, password and their Previous copies all map through the
     * EncryptedString Hibernate type rather than a plain string column.
     */
    @Basic
    @Column(name = "ClientId", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientId;

    @Basic
    @Column(name = "ClientIdPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientIdPrevious;

    /**
     * The client secret and certificate vid columns are nullable, so either one may be absent at
     * the column level.
     */
    @Basic
    @Column(name = "ClientSecret")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecret;

    @Basic
    @Column(name = "ClientSecretPrevious")
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String clientSecretPrevious;

    @Basic
    @Column(name = "ClientCertificateVid")
    private String clientCertificateVid;

    @Basic
    @Column(name = "ClientCertificateVidPrevious")
    private String clientCertificateVidPrevious;

    /**
     * Username and password are nullable; areCriticalChanges treats null and a value as different,
     * but two nulls as equal.
     */
    @Basic
    @Column(name = "Username", nullable = true)
    private String username;

    @Basic
    @Column(name = "UsernamePrevious", nullable = true)
    private String usernamePrevious;

    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String password;

    @Basic
    @Column(name = "PasswordPrevious", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordPrevious;

    /**
     * Stored through EnumListConverter; applyEditChanges and rollbackEditChanges copy this list,
     * so the current and previous lists never share one instance.
     */
    @Convert(converter = EnumListConverter.class)
    @Column(name = "DiscoveryServices")
    private List<DISCOVERY_SERVICE> discoveryServices;

    @Convert(converter = EnumListConverter.class)
    @Column(name = "DiscoveryServicesPrevious")
    private List<DISCOVERY_SERVICE> discoveryServicesPrevious;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    /**
     * Held as Boolean wrappers; isPermissionsAutoGranted, isEnabledMfa and isEnabledTeamsExportApi
     * read null as false.
     */
    @Basic
    @Column(name = "PermissionsAutoGranted", nullable = false)
    private Boolean permissionsAutoGranted;

    @Basic
    @Column(name = "EnabledMfa", nullable = false)
    private Boolean enabledMfa;

    @Basic
    @Column(name = "EnabledTeamsExportApi", nullable = false)
    private Boolean enabledTeamsExportApi;

    /**
     * The three timestamps map through the PersistentDateTimeAsMillisLong type.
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

    /**
     * Child collections load lazily in ascending id order. Because cascade is ALL and
     * orphanRemoval is on, removing an element from a list deletes that child row on flush.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "discoveryItem")
    @OrderBy(clause = "id ASC")
    private List<ExchangeMailbox> mailboxes;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "discoveryItem")
    @OrderBy(clause = "id ASC")
    private List<OneDrive> oneDrives;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "discoveryItem")
    @OrderBy(clause = "id ASC")
    private List<Team> teams;

    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "discoveryItem")
    @OrderBy(clause = "id ASC")
    private List<Office365TypeGroup> typeGroups;


    /**
     * Accepts the current edit by snapshotting every paired field. Name is copied here, but
     * areCriticalChanges never compares it. The Boolean flags and dates have no Previous copy and
     * are left untouched.
     */
    public Office365DiscoveryItem applyEditChanges() {
        this.authTypePrevious = this.authType;
        this.namePrevious = this.name;
        this.tenantIdPrevious = this.tenantId;
        this.clientIdPrevious = this.clientId;
        this.clientSecretPrevious = this.clientSecret;
        this.clientCertificateVidPrevious = this.clientCertificateVid;
        this.usernamePrevious = this.username;
        this.passwordPrevious = this.password;
        // The list is copied, so later edits to discoveryServices do not also change the snapshot;
        // a null list stays null.
        this.discoveryServicesPrevious = this.discoveryServices == null ? null : new ArrayList<>(this.discoveryServices);

        return this;
    }

    /**
     * Restores each paired field from its Previous copy and discards unaccepted edits; it returns
     * this so calls can be chained.
     */
    public Office365DiscoveryItem rollbackEditChanges() {
        this.authType = this.authTypePrevious;
        this.name = this.namePrevious;
        this.tenantId = this.tenantIdPrevious;
        this.clientId = this.clientIdPrevious;
        this.clientSecret = this.clientSecretPrevious;
        this.clientCertificateVid = this.clientCertificateVidPrevious;
        this.username = this.usernamePrevious;
        this.password = this.passwordPrevious;
        // The list is copied again, so that the restored list and the snapshot stay independent
        // for later edits.
        this.discoveryServices = this.discoveryServicesPrevious == null ? null : new ArrayList<>(this.discoveryServicesPrevious);

        return this;
    }

    /**
     * Determines if critical modifications to this instances were made.
     *
     * @return true, if critical properties have been modified.
     */
    public boolean areCriticalChanges(boolean doPermissionsAutoGranted) {
        // Returns true right away when the flag is set, and otherwise looks for any differing pair
        // except name. Example: tenantId "a" with tenantIdPrevious "a", changed to "b" with no
        // applyEditChanges call yet, gives notEqual("b","a") true, so the result is true. The
        // service lists are compared through CollectionUtils.equals.
        return doPermissionsAutoGranted ||
                ObjectUtils.notEqual(this.tenantId, this.tenantIdPrevious) ||
                ObjectUtils.notEqual(this.authType, this.authTypePrevious) ||
                ObjectUtils.notEqual(this.clientId, this.clientIdPrevious) ||
                ObjectUtils.notEqual(this.clientSecret, this.clientSecretPrevious) ||
                ObjectUtils.notEqual(this.clientCertificateVid, this.clientCertificateVidPrevious) ||
                ObjectUtils.notEqual(this.username, this.usernamePrevious) ||
                ObjectUtils.notEqual(this.password, this.passwordPrevious) ||
                !CollectionUtils.equals(this.discoveryServices, this.discoveryServicesPrevious);
    }

    /*
        Getters and Setters
     */

    @Override
    public StateInfo getStateInfo() {
        return this.stateInfo;
    }

    public Office365DiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    @Override
    public Stateful.STATE getState() {
        // A missing StateInfo reports INACCESSIBLE instead of throwing.
        return this.getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : this.getStateInfo().getState();
    }

    @Override
    public Long getId() {
        return id;
    }

    public Office365DiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    public AUTH_TYPE getAuthType() {
        return authType;
    }

    public Office365DiscoveryItem setAuthType(AUTH_TYPE authType) {
        this.authType = authType;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Office365DiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Office365DiscoveryItem setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    public String getTenantIdPrevious() {
        return tenantIdPrevious;
    }

    public Office365DiscoveryItem setTenantIdPrevious(String tenantIdPrevious) {
        this.tenantIdPrevious = tenantIdPrevious;
        return this;
    }

    public String getClientId() {
        return clientId;
    }

    public Office365DiscoveryItem setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public Office365DiscoveryItem setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public String getClientCertificateVid() {
        return clientCertificateVid;
    }

    public Office365DiscoveryItem setClientCertificateVid(String clientCertificateVid) {
        this.clientCertificateVid = clientCertificateVid;
        return this;
    }

    public String getClientCertificateVidPrevious() {
        return clientCertificateVidPrevious;
    }

    public Office365DiscoveryItem setClientCertificateVidPrevious(String clientCertificateVidPrevious) {
        this.clientCertificateVidPrevious = clientCertificateVidPrevious;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public Office365DiscoveryItem setUsername(String username) {
        this.username = username;
        return this;
    }

    public String getUsernamePrevious() {
        return usernamePrevious;
    }

    public Office365DiscoveryItem setUsernamePrevious(String usernamePrevious) {
        this.usernamePrevious = usernamePrevious;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public Office365DiscoveryItem setPassword(String password) {
        this.password = password;
        return this;
    }

    public String getPasswordPrevious() {
        return passwordPrevious;
    }

    public Office365DiscoveryItem setPasswordPrevious(String passwordPrevious) {
        this.passwordPrevious = passwordPrevious;
        return this;
    }

    public List<DISCOVERY_SERVICE> getDiscoveryServices() {
        return discoveryServices;
    }

    public Office365DiscoveryItem setDiscoveryServices(List<DISCOVERY_SERVICE> discoveryServices) {
        this.discoveryServices = discoveryServices;
        return this;
    }

    public List<DISCOVERY_SERVICE> getDiscoveryServicesPrevious() {
        return discoveryServicesPrevious;
    }

    public Office365DiscoveryItem setDiscoveryServicesPrevious(List<DISCOVERY_SERVICE> discoveryServicesPrevious) {
        this.discoveryServicesPrevious = discoveryServicesPrevious;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Office365DiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public Office365DiscoveryItem setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    /**
     * Null reads as false, so a row that never set the flag behaves as disabled.
     */
    public boolean isEnabledMfa() {
        return enabledMfa != null && enabledMfa;
    }

    public Office365DiscoveryItem setEnabledMfa(Boolean enabledMfa) {
        this.enabledMfa = enabledMfa;
        return this;
    }

    public boolean isEnabledTeamsExportApi() {
        return this.enabledTeamsExportApi != null && this.enabledTeamsExportApi;
    }

    public Office365DiscoveryItem setEnabledTeamsExportApi(Boolean enabledTeamsExportApi) {
        this.enabledTeamsExportApi = enabledTeamsExportApi;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public Office365DiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    @Override
    public boolean getPreventModification() {
        return this.preventModification;
    }

    public Office365DiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    public boolean isPermissionsAutoGranted() {
        return this.permissionsAutoGranted != null && this.permissionsAutoGranted;
    }

    public Office365DiscoveryItem setPermissionsAutoGranted(Boolean permissionsAutoGranted) {
        this.permissionsAutoGranted = permissionsAutoGranted;
        return this;
    }

    /**
     * A discovery item is the top of the Hierarchical chain; children such as Office365Group
     * return it as their parent.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        // Depends on getCondition, which is derived and never null here, so the result comes down
        // to isNormal on the derived value.
        return this.getCondition() != null && this.getCondition().isNormal();
    }

    /**
     * Condition is computed from StateInfo, so this method throws FeatureNotSupportedException
     * rather than storing anything.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        // NORMAL is the default. It becomes INACCESSIBLE when StateInfo is null or its state is
        // INACCESSIBLE or ERROR; for example, an ERROR state gives INACCESSIBLE.
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        if (this.stateInfo == null ||
                Stateful.STATE.INACCESSIBLE.equals(this.stateInfo.getState()) ||
                Stateful.STATE.ERROR.equals(this.stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }

        return condition;
    }


    @Override
    public String toString() {
        // Lists id, name, authType, tenantId, clientId, username and clientCertificateVid; the
        // client secret and password are not included in the text.
        final StringBuilder sb = new StringBuilder("Office365DiscoveryItem{");
        sb.append("id=").append(id);
        sb.append(", name='").append(name).append('\'');
        sb.append(", authType='").append(authType).append('\'');
        sb.append(", tenantId='").append(tenantId).append('\'');
        sb.append(", clientId='").append(clientId).append('\'');
        sb.append(", username='").append(username).append('\'');
        sb.append(", authType='").append(authType).append('\'');
        sb.append(", clientCertificateVid='").append(clientCertificateVid).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
