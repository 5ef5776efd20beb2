/*
 * JPA entity mapped to the Users table that holds a user's login identity, salted password hash,
 * type and state, and links to tenant, role, AD group, AD domain and two-factor info. Setters
 * return this so calls chain, as markDeleted does with setState and setDeleted. updatePassword and
 * isCorrectPassword both hash through createPasswordHash, so the salt stored with the user must be
 * the one used for every hash it keeps. Two booleans, first login and disabled, are packed as bits
 * in the flags column. Hibernate caches instances read-write, and users sort by login.
 */
package com.company.product.services.authentication.user.model;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.licensing.instrumentation.LicensedAware;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.utils.Utils;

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

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * This class represents user that is using product, with its login data and metadata.
 */
@Entity
@Table(name = "Users")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class User implements Identifiable, LicensedAware, Hierarchical, Comparable<User> {

    /**
     * Names of the Java fields (not the column names), so renaming a field means updating its
     * constant; dotted entries such as role.id or twoFaInfo.enabled reach through an association
     * into a field of the related entity.
     */
    public static final String IS_ADMINISTRATOR_FIELD = "isAdministrator";
    public static final String EMAIL_FIELD = "email";
    public static final String LOGIN_FIELD = "login";
    public static final String TYPE_FIELD = "type";
    public static final String IN_ACTIVE_DOMAIN_FIELD = "isInActiveDomain";
    public static final String STATE_FIELD = "state";
    public static final String TENANT_FIELD = "tenant";
    public static final String ROLE_FIELD = "role";
    public static final String ROLE_ID_FIELD = "role.id";
    public static final String ROLE_TYPE_FIELD = "role.type";
    public static final String TWO_FA_ENABLED_FIELD = "twoFaInfo.enabled";
    public static final String TWO_FA_SECRET_KEY_FIELD = "twoFaInfo.secretKey";
    public static final String GROUP_FIELD = "adGroup";
    public static final String DELETED_FIELD = "isDeleted";
    public static final String ALTERNATIVE_EMAIL_FIELD = "alternativeEmail";
    public static final String ADDED_FIELD = "added";
    public static final String AD_DOMAIN_FIELD = "adDomain";
    public static final String ACTIVE_DC_APP_PASSWORD_FIELD = "activeDcAppPassword";

    public static final int MAX_CHAT_BUBBLE_DISPLAYED_COUNT = 10;

    public static final Long DEFAULT_GUEST_USER_ID = 2L;

    public enum TYPE {
        SYSTEM, ADMIN, GUEST, ACTIVE_DIRECTORY, NORMAL
    }

    /**
     * Also stored by ordinal in the State column, so the order of the constants must not change.
     */
    public enum STATE {
        ENABLED, DISABLED, DELETED;
    }

    /**
     * Bit masks within flags: bit 0 marks first login and bit 1 marks disabled, so flags 3 has
     * both set.
     */
    private static final long FLAG_FIRST_LOGIN = 0x01;
    private static final long FLAG_DISABLED_USER = 0x02;

    /**
     * Filled in by the database identity column, so it stays null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Long id;

    @Basic
    @Column(name = "FullName", nullable = false)
    private String fullName;

    @Basic
    @Column(name = "Login", nullable = false)
    private String login;

    /**
     * Null means the user has no password, which isCorrectPassword treats as accepting only null
     * or empty input.
     */
    @Basic
    @Column(name = "Password", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String passwordHash;

    /**
     * Prefixed to the plain text before hashing, so changing it alone makes the stored hash stop
     * matching.
     */
    @Basic
    @Column(name = "PasswordSalt", nullable = false)
    private String passwordSalt;

    @Basic
    @Column(name = "ActiveDcAppPassword", nullable = true)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String activeDcAppPassword;

    @Basic
    @Column(name = "IsAdministrator", nullable = false)
    private Boolean isAdministrator = false;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId")
    private Tenant tenant;

    @Basic
    @Column(name = "Description", nullable = true, columnDefinition = "VARCHAR(1024)")
    private String description;

    @Basic
    @Column(name = "Email", nullable = true)
    private String email;

    @Basic
    @Column(name = "AlternativeEmail", nullable = true)
    private String alternativeEmail;

    /**
     * Timestamp of the first login, separate from the FLAG_FIRST_LOGIN bit; the two setFirstLogin
     * overloads write different fields.
     */
    @Column(name = "firstLogin")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime firstLogin;

    @Basic
    @Column(name = "ChatBubbleDisplayedCount", nullable = true)
    private Integer chatBubbleDisplayedCount;

    @Basic
    @Column(name = "IsDeleted", nullable = false)
    private Boolean isDeleted;

    @Basic
    @Column(name = "LoggedInCount", nullable = false)
    private Integer loggedInCount;

    @Basic
    @Column(name = "sid")
    private String sid;

    @Basic
    @Column(name = "IsInActiveDomain", nullable = false)
    private Boolean isInActiveDomain = false;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RoleId")
    private Role role;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ADGroupId")
    private ADGroup adGroup;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Column(name = "PermissionsChanged")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime permissionsChanged;

    @Basic
    @Column(name = "IsForcedLogout")
    private Boolean isForcedLogout;

    /**
     * Nullable column; getDisabledByUnsupportedLicense turns a stored null into false.
     */
    @Basic
    @Column(name = "IsDisabledByUnsupportedLicense", nullable = true)
    private Boolean isDisabledByUnsupportedLicense = false;

    /**
     * TwoFaInfo is owned by the user: all operations cascade to it, it loads eagerly, and
     * replacing or nulling it through setTwoFaInfo deletes the old row.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    @JoinColumn(name = "TwoFaInfoId")
    private TwoFaInfo twoFaInfo;

    /**
     * Non-null column holding the bits above; the bit accessors unbox it, so it must be set, by
     * Hibernate on load or by the salt constructor.
     */
    @Basic
    @Column(name = "Flags", nullable = false)
    private Long flags;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ADDomainId")
    private ADDomain adDomain;

    /**
     * No-argument constructor for JPA; it leaves flags and passwordSalt null, which the loaded row
     * then fills.
     */
    public User() {
    }

    /**
     * Starts with flags 0, so the user is neither marked as first login nor disabled.
     */
    public User(String passwordSalt) {
        this.passwordSalt = passwordSalt;
        this.flags = 0L;
    }

    /**
     * Every user has it's special login name. This name have to be specified during creating user.
     *
     * @return login name.
     */
    public String getLogin() {
        return login;
    }

    public User setLogin(String login) {
        this.login = login;
        return this;
    }

    /**
     * @return administrator privileges or not.
     */
    public Boolean getAdministrator() {
        return isAdministrator;
    }

    public User setAdministrator(Boolean administrator) {
        isAdministrator = administrator;
        return this;
    }

    @Override
    public String getName() {
        return login;
    }

    /**
     * Each user in domain has full name (name + last name) and this field contains that name.
     *
     * @return user's full name.
     */
    public String getFullName() {
        return fullName;
    }

    public User setFullName(String fullname) {
        this.fullName = fullname;
        return this;
    }

    /**
     * Tenant the user belongs to.
     *
     * @return tenant.
     */
    public Tenant getTenant() {
        return tenant;
    }

    public User setTenant(Tenant tenant) {
        this.tenant = tenant;
        return this;
    }

    /**
     * Optional description for user. It usually tells about who he is.
     *
     * @return users description.
     */
    public String getDescription() {
        return description;
    }

    public User setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getEmail() {
        return email;
    }

    public boolean hasEmail() {
        // False for null and ""; a whitespace-only address still counts as present.
        return email != null && !email.isEmpty();
    }

    public User setEmail(String email) {
        this.email = email;
        return this;
    }

    public Boolean getDeleted() {
        return isDeleted;
    }

    public User setDeleted(Boolean deleted) {
        isDeleted = deleted;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public User setId(Long id) {
        this.id = id;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public User setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public User setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Role getRole() {
        return role;
    }

    public User setRole(Role role) {
        this.role = role;
        return this;
    }

    public ADGroup getAdGroup() {
        return adGroup;
    }

    public User setAdGroup(ADGroup adGroup) {
        this.adGroup = adGroup;
        return this;
    }

    public STATE getState() {
        return state;
    }

    public User setState(STATE state) {
        this.state = state;
        return this;
    }

    public String getSid() {
        return sid;
    }

    public User setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public Boolean getInActiveDomain() {
        return isInActiveDomain;
    }

    public User setInActiveDomain(Boolean inActiveDomain) {
        isInActiveDomain = inActiveDomain;
        return this;
    }

    public ADDomain getAdDomain() {
        return adDomain;
    }

    public User setAdDomain(ADDomain adDomains) {
        this.adDomain = adDomains;
        return this;
    }

    public boolean isSystemUser() {
        return TYPE.SYSTEM.equals(getType());
    }

    public boolean isAdminUser() {
        return TYPE.ADMIN.equals(getType());
    }

    public boolean isGuestUser() {
        return TYPE.GUEST.equals(getType());
    }

    @Deprecated // NOT USE IT IF YOU HAVE OTHER OPTION
    public boolean isInnerUser() { // Do not use if you can use more specific method, if not - investigate more to understand and solve
        return TYPE.NORMAL.equals(getType())
                || TYPE.ADMIN.equals(getType())
                || TYPE.GUEST.equals(getType())
                || TYPE.ACTIVE_DIRECTORY.equals(getType());
    }

    public boolean isNormalUser() {
        return TYPE.NORMAL.equals(getType())
                ;
    }

    public Boolean isFirstLogin() {
        // Example: flags 3 gives 3 & 1 == 1, true; flags 2 gives 0, false.
        return (flags & FLAG_FIRST_LOGIN) == FLAG_FIRST_LOGIN;
    }

    public User setFirstLogin(boolean isFirst) {
        // Only bit 0 changes: flags 2 becomes 3 on true, and 3 becomes 2 on false.
        this.flags = isFirst ? this.flags | FLAG_FIRST_LOGIN : this.flags & (~FLAG_FIRST_LOGIN);
        return this;
    }

    public Boolean isDisabled() {
        return (flags & FLAG_DISABLED_USER) == FLAG_DISABLED_USER;
    }

    /**
     * Sets only the flag bit; state and isDeleted are left as they are, so STATE.DISABLED and this
     * bit are changed independently.
     */
    public User setDisabled(boolean val) {
        this.flags = val ? this.flags | FLAG_DISABLED_USER : this.flags & (~FLAG_DISABLED_USER);
        return this;
    }

    public User updatePassword(@N String newPassword) throws Exception {
        // An empty string is treated like null, so both clear the hash and hasPassword then
        // returns false.
        newPassword = newPassword != null && newPassword.isEmpty() ? null : newPassword;
        this.passwordHash = newPassword == null ? null : this.createPasswordHash(newPassword);
        return this;
    }

    public boolean isCorrectPassword(String password) throws Exception {
        // Without a stored hash, only null or "" matches; with one, null fails and any other input
        // is hashed with this user's salt and compared with the stored text.
        if (this.passwordHash == null) {
            return password == null || password.isEmpty();
        }
        if (password == null) {
            return false;
        }
        return this.passwordHash.equals(createPasswordHash(password));
    }

    public DateTime getPermissionsChanged() {
        return permissionsChanged;
    }

    public User setPermissionsChanged(DateTime permissionsChanged) {
        this.permissionsChanged = permissionsChanged;
        return this;
    }

    public Boolean getForcedLogout() {
        return isForcedLogout;
    }

    public User setForcedLogout(Boolean forceLogout) {
        this.isForcedLogout = forceLogout;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public User setType(TYPE type) {
        this.type = type;
        return this;
    }

    public boolean hasPassword() {
        return passwordHash != null;
    }

    public DateTime getFirstLogin() {
        return firstLogin;
    }

    public User setFirstLogin(DateTime firstLogin) {
        this.firstLogin = firstLogin;
        return this;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    private String createPasswordHash(String password) throws Exception {
        // The salt comes before the password in the hashed text, so both hashing paths must keep
        // this order for stored hashes to match.
        return Utils.md5(passwordSalt + password);
    }

    public Integer getChatBubbleDisplayedCount() {
        return chatBubbleDisplayedCount;
    }

    public User setChatBubbleDisplayedCount(Integer chatBubbleDisplayedCount) {
        this.chatBubbleDisplayedCount = chatBubbleDisplayedCount;
        return this;
    }

    public Integer getLoggedInCount() {
        return loggedInCount;
    }

    @Override
    public ADGroup getParent() {
        return adGroup;
    }

    @Override
    public boolean isAccessible() {
        return true;
    }

    @Override
    public CONDITION getCondition() {
        return CONDITION.NORMAL;
    }

    @Override
    public void setCondition(CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    public User setLoggedInCount(Integer loggedInCount) {
        this.loggedInCount = loggedInCount;
        return this;
    }

    @Override
    public Boolean getDisabledByUnsupportedLicense() {
        // Callers always get a non-null value, with null treated as not disabled.
        if (isDisabledByUnsupportedLicense == null) {
            return false;
        }
        return this.isDisabledByUnsupportedLicense;
    }

    public User setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
        isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
        return this;
    }

    public User markDeleted() {
        // Sets both the DELETED state and the isDeleted flag, so filters on either field agree;
        // the disabled bit is not touched.
        return this.setState(STATE.DELETED).setDeleted(true);
    }

    @Override
    public String getDisplayName() {
        // Falls back to login when fullName is null, empty or only whitespace, e.g. "  " shows the
        // login.
        return StringUtils.isBlank(fullName) ? login : fullName;
    }

    public String getAlternativeEmail() {
        return alternativeEmail;
    }

    public User setAlternativeEmail(String alternativeEmail) {
        this.alternativeEmail = alternativeEmail;
        return this;
    }

    public User setTwoFaInfo(TwoFaInfo twoFaInfo) {
        this.twoFaInfo = twoFaInfo;
        return this;
    }

    public TwoFaInfo getTwoFaInfo() {
        return twoFaInfo;
    }

    public boolean isTwoFaEnabled() {
        // False when there is no TwoFaInfo or its enabled value is null or false.
        return twoFaInfo != null && Boolean.TRUE.equals(twoFaInfo.isEnabled());
    }

    public String getActiveDcAppPassword() {
        return activeDcAppPassword;
    }

    public User setActiveDcAppPassword(String activeDcAppPassword) {
        this.activeDcAppPassword = activeDcAppPassword;
        return this;
    }

    @Override
    public int compareTo(User other) {
        // Orders by login in case-sensitive String order, so "Bob" sorts before "alice".
        return this.getName().compareTo(other.getName());
    }

    @Override
    public String toString() {
        // Prints only the login and the disabled bit, not password, salt or email fields.
        return "User{" +
                "login='" + login + '\'' +
                "disabled='" + isDisabled() + '\'' +
                '}';
    }

}
