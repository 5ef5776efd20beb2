/*
 * JPA entity for one group of an AD domain. It links the group to its domain, its parent group,
 * the role and tenant an administrator gave it, and its member users, all loaded lazily.
 * ADGroupService looks groups up by sid and by name, and its clean-up clears each removed group's
 * parent link before deleting the row. The AD services set state, role, tenant and isDeleted,
 * using the chained setters. Hierarchical is satisfied with fixed answers: the group is always
 * accessible and always NORMAL.
 */
package com.company.product.services.security.ad.adgroup.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.role.core.model.Role;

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

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * A group of an AD domain. A group gets a role (and a tenant) when an administrator adds it; its
 * members then log in with that role. State DELETED means the group was taken out of the product
 * (role and tenant cleared); isDeleted means it is gone from the domain and is removed for good.
 */
@Entity
@Table(name = CommonConstants.TABLE_AD_GROUP)
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class ADGroup implements Identifiable, Hierarchical {

    /**
     * Stored by ordinal, so constants may only be appended.
     */
    public enum STATE {
        ENABLED,
        DISABLED,
        DELETED
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The path of the group from its top group, parent names first: Corp\IT\Ops.
     */
    @Basic
    @Column(name = "DescriptiveName", columnDefinition = "VARCHAR(2048)")
    private String descriptiveName;

    /**
     * getGroupBySid looks groups up by this value, and several rows may share one sid.
     */
    @Basic
    @Column(name = "Sid")
    private String sid;

    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    /**
     * Defaults to false. isDeleted marks the row for removeDeletedGroups, separately from state
     * DELETED.
     */
    @Basic
    @Column(name = "IsDeleted", nullable = false)
    private Boolean isDeleted = false;

    /**
     * The join is nullable, and getGroupBySid treats a group without a domain as one that is not
     * enabled.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ADDomainId")
    private ADDomain adDomain;

    /**
     * Self-reference that removeDeletedGroups sets to null on the children before it removes a
     * parent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentId")
    private ADGroup parent;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RoleId")
    private Role role;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TenantId")
    private Tenant tenant;

    /**
     * The inverse side of User.adGroup; this entity does not write it.
     */
    @OneToMany(mappedBy = "adGroup", fetch = FetchType.LAZY)
    private List<User> users;

    /**
     * Set while the installed license does not allow what this item needs; the item is disabled
     * for that reason and enabled again when a license allows it.
     */
    @Basic
    @Column(name = "IsDisabledByUnsupportedLicense", nullable = false)
    private Boolean isDisabledByUnsupportedLicense = false;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    /**
     * Written by hand because the field is named isDeleted; the UserRoleUtils helpers and the
     * service queries call these names.
     */
    public Boolean getDeleted() {
        return isDeleted;
    }

    public ADGroup setDeleted(Boolean deleted) {
        this.isDeleted = deleted;
        return this;
    }

    /**
     * Always true, whatever the state or domain.
     */
    @Override
    public boolean isAccessible() {
        return true;
    }

    @Override
    public CONDITION getCondition() {
        return CONDITION.NORMAL;
    }

    /**
     * A group's condition always follows its domain; it cannot be set.
     */
    @Override
    public void setCondition(CONDITION condition) {
        // Every call throws, so callers that work with Hierarchical values must not try to set a
        // condition on an AD group.
        throw new FeatureNotSupportedException();
    }

    /**
     * Prints only the plain columns, so it never touches the lazy associations.
     */
    public Boolean getDisabledByUnsupportedLicense() {
        // A null column value reads as false.
        return Boolean.TRUE.equals(isDisabledByUnsupportedLicense);
    }

    public ADGroup setDisabledByUnsupportedLicense(Boolean disabledByUnsupportedLicense) {
        this.isDisabledByUnsupportedLicense = disabledByUnsupportedLicense;
        return this;
    }

    @Override
    public String toString() {
        // Lists only id, name, sid and state; the domain, parent, role, tenant and users are left
        // out.
        return "ADGroup{id=" + id + ", name=" + name + ", sid=" + sid + ", state=" + state + '}';
    }
}
