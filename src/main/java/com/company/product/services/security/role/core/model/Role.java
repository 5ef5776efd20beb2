/*
 * JPA entity for the Roles table, read and written through its fields and kept in Hibernate's
 * read-write second-level cache. It holds a role's name, administrator and built-in flags, tenant
 * scope, permission list, timestamps, license and Active Directory flags, and the users that point
 * to it. Every setter returns this, so a role can be built in one chained expression. The string
 * constants name fields for lookups, and the id constants and lists mark fixed built-in roles.
 */
package com.company.product.services.security.role.core.model;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.licensing.instrumentation.LicensedAware;
import com.company.product.services.multitenancy.tenant.model.Tenant;

import java.util.Arrays;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.joda.time.DateTime;

@Entity
@Table(name = "Roles")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Role implements Identifiable, LicensedAware {

  /**
   * Each constant holds the Java field name exactly, for example "isAdministrator" rather than the
   * column "IsAdministrator", so renaming a field without changing its constant puts the two out
   * of step.
   */
  public static final String TENANT_TYPE_FIELD = "tenantType";
  public static final String TYPE_FIELD = "type";
  public static final String TENANT_FIELD = "tenant";
  public static final String IS_ADMINISTRATOR_FIELD = "isAdministrator";
  public static final String IS_BUILTIN_FIELD = "isBuiltin";
  public static final String IS_ACTIVE_DIRECT_CONNECT_FIELD = "isActiveDirectConnect";

  /**
   * Fixed ids of built-in roles; GUEST_EXTENDED_ROLE is private but still appears in both lists
   * below.
   */
  public static final Long VIEW_ONLY_ROLE = 2L;
  @SuppressWarnings("WeakerAccess")
  private static final Long GUEST_EXTENDED_ROLE = 3L;
  public static final Long SELF_SERVICE_ADMIN_ROLE_ID = 6L;
  public static final Long SELF_SERVICE_USER_ROLE_ID = 7L;
  public static final Long BACKUP_OPERATOR_ROLE = 4L;
  public static final Long RECOVERY_OPERATOR_ROLE = 5L;
  /**
   * Arrays.asList gives a fixed-size raw list: set works, but add or remove throws
   * UnsupportedOperationException. This list has four ids (2, 3, 6, 7); the single-tenant list has
   * only 2 and 3, and the operator roles 4 and 5 are in neither.
   */
  public static final List PROTECTED_ROLES_MT_MODES =  Arrays.asList(
    VIEW_ONLY_ROLE,
    GUEST_EXTENDED_ROLE,
    SELF_SERVICE_ADMIN_ROLE_ID,
    SELF_SERVICE_USER_ROLE_ID
  );
  public static final List PROTECTED_ROLES_ST_MODES = Arrays.asList(
    VIEW_ONLY_ROLE,
    GUEST_EXTENDED_ROLE
  );

  public enum TENANT_TYPE {
    NORMAL,
    MASTER,
    ALL
  }

  public enum TYPE {
    NORMAL,
    REMOTE_TENANT
  }

  /**
   * With IDENTITY the database assigns the id on insert, so a new role has a null id until it is
   * persisted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "Id")
  private Long id;

  @Basic
  @Column(name = "Name", nullable = false)
  private String name;

  @Basic
  @Column(name = "Description")
  private String description;

  /**
   * This field, tenantType and type are non-null columns with no field default, so each must be
   * set before the role is persisted.
   */
  @Basic
  @Column(name = "IsAdministrator", nullable = false)
  private Boolean isAdministrator;

  @Basic
  @Column(name = "IsBuiltin")
  private Boolean isBuiltin;

  /**
   * Lazy, so the tenant is loaded on first access rather than with the role.
   */
  @ManyToOne(fetch = FetchType.LAZY)
  @JoinColumn(name = "TenantId")
  private Tenant tenant;

  @Basic
  @Column(name = "TenantType", nullable = false)
  private TENANT_TYPE tenantType;

  @Basic
  @Column(name = "type", nullable = false)
  private TYPE type;

  /**
   * The whole permission list is stored in one column through a custom Hibernate type.
   */
  @Column(name = "Permissions")
  @org.hibernate.annotations.Type(type = "com.company.product.utils.hibernate.list.string.StringList")
  private List<String> permissions;

  /**
   * Both timestamps are stored as a millisecond long through a custom type.
   */
  @Column(name = "Added")
  @org.hibernate.annotations.Type(
      type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime added;

  @Column(name = "Updated")
  @org.hibernate.annotations.Type(
      type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
  private DateTime updated;

  /**
   * Inverse side of the link: mappedBy "role" means each User row holds the key, so changing only
   * this list does not change who has the role.
   */
  @OneToMany(mappedBy = "role", fetch = FetchType.LAZY)
  private List<User> users;

  /**
   * Starting at false satisfies the non-null column when the setter is never called, but passing
   * null to the setter breaks it again.
   */
  @Basic
  @Column(name = "IsDisabledByUnsupportedLicense", nullable = false)
  private Boolean isDisabledByUnsupportedLicense = false;

  @Basic
  @Column(name = "IsActiveDirectConnect", nullable = false)
  private Boolean isActiveDirectConnect = false;

  @Override
  public Long getId() {
    return id;
  }

  public Role setId(Long id) {
    this.id = id;
    return this;
  }

  @Override
  public String getName() {
    return name;
  }

  public Role setName(String name) {
    this.name = name;
    return this;
  }

  public String getDescription() {
    return description;
  }

  public Role setDescription(String description) {
    this.description = description;
    return this;
  }

  public Boolean getAdministrator() {
    return isAdministrator;
  }

  public Role setAdministrator(Boolean administrator) {
    isAdministrator = administrator;
    return this;
  }

  public Boolean getBuiltin() {
    return isBuiltin;
  }

  public Role setBuiltin(Boolean builtin) {
    isBuiltin = builtin;
    return this;
  }

  public Tenant getTenant() {
    return tenant;
  }

  public Role setTenant(Tenant tenant) {
    this.tenant = tenant;
    return this;
  }

  public TENANT_TYPE getTenantType() {
    return tenantType;
  }

  public Role setTenantType(TENANT_TYPE tenantType) {
    this.tenantType = tenantType;
    return this;
  }

  public TYPE getType() {
    return type;
  }

  public Role setType(TYPE type) {
    this.type = type;
    return this;
  }

  public List<String> getPermissions() {
    return permissions;
  }

  public Role setPermissions(List<String> permissions) {
    this.permissions = permissions;
    return this;
  }

  public DateTime getAdded() {
    return added;
  }

  public Role setAdded(DateTime added) {
    this.added = added;
    return this;
  }

  public DateTime getUpdated() {
    return updated;
  }

  public Role setUpdated(DateTime updated) {
    this.updated = updated;
    return this;
  }

  public List<User> getUsers() {
    return users;
  }

  public Role setUsers(List<User> users) {
    this.users = users;
    return this;
  }

  public Role setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
    isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
    return this;
  }

  public Boolean isActiveDirectConnect() {
    return isActiveDirectConnect;
  }

  public Role setActiveDirectConnect(Boolean activeDirectConnect) {
    isActiveDirectConnect = activeDirectConnect;
    return this;
  }

  /**
   * Only the getter belongs to LicensedAware; the setter is this class's own.
   */
  @Override
  public Boolean getDisabledByUnsupportedLicense() {
    return isDisabledByUnsupportedLicense;
  }

  @Override
  public String toString() {
    // Prints just id and name, so it does not touch the lazy tenant or users.
    return "Role{\n" +
        "id=" + id +
        ",\n name='" + name + '\'' +
        '}';
  }
}
