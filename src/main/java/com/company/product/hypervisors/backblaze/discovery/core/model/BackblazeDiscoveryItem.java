/*
 * Persistent account entity holding the name, the key pair, the region and the pinned key, each
 * paired with a Previous copy. Together the two sets of fields support an edit cycle:
 * applyEditChanges records the current values as the baseline, rollbackEditChanges restores them,
 * and areCriticalChanges compares the two. The item sits at the root of the hierarchy and has no
 * parent. Its condition and state come from the eagerly loaded BackblazeStateInfo it owns, and
 * that state info is saved and removed along with it.
 */
package com.company.product.hypervisors.backblaze.discovery.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CommonUtils;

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
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "backblaze_DiscoveryItems")
@Access(AccessType.FIELD)
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class BackblazeDiscoveryItem implements DiscoveryItem {

    /**
     * Also used as the column name of accessKey below, so the column name and the field name are
     * the same.
     */
    public static final String ACCESS_KEY_COLUMN = "accessKey";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * Each Previous field holds the value last accepted by applyEditChanges, and
     * rollbackEditChanges reads it back.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    /**
     * Stored through the custom EncryptedString Hibernate type, as are the previous access key and
     * both secret key columns.
     */
    @Basic
    @Column(name = ACCESS_KEY_COLUMN, nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String accessKey;

    @Basic
    @Column(name = "AccessKeyPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String accessKeyPrevious;

    @Basic
    @Column(name = "SecretAccessKey", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String secretAccessKey;

    @Basic
    @Column(name = "SecretAccessKeyPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    private String secretAccessKeyPrevious;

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

    @Basic
    @Column(name = "region")
    private String region;
    @Basic
    @Column(name = "regionPrevious")
    private String regionPrevious;
    @Basic
    @Column(name = "pinnedKey")
    private String pinnedKey;
    @Basic
    @Column(name = "pinnedKeyPrevious")
    private String pinnedKeyPrevious;
    /**
     * Has no Previous copy, so applying or rolling back an edit never changes it.
     */
    @Basic
    @Column(name = "isAutoAcceptNewCert")
    private Boolean isAutoAcceptNewCert;

    /**
     * Cascade ALL saves and deletes the state info together with this item, and eager fetch lets
     * getState and getCondition read it without another load.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private BackblazeStateInfo stateInfo;

    /**
     * Sets the current values as the baseline. After this call, areCriticalChanges returns false
     * until the access key, secret key or pinned key changes again.
     */
    public BackblazeDiscoveryItem applyEditChanges() {
        namePrevious = name;
        accessKeyPrevious = accessKey;
        secretAccessKeyPrevious = secretAccessKey;
        regionPrevious = (region == null) ? null : region;
        pinnedKeyPrevious = pinnedKey;
        return this;
    }

    /**
     * Undoes an unaccepted edit by copying the Previous fields back; the auto-accept flag and the
     * dates are left as they are.
     */
    public BackblazeDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        accessKey = accessKeyPrevious;
        secretAccessKey = secretAccessKeyPrevious;
        region = (regionPrevious == null ) ? null : regionPrevious;
        pinnedKey = pinnedKeyPrevious;
        return this;
    }

    /**
     * Only the access key, secret key and pinned key count as critical, so a change to the name or
     * region alone returns false. ObjectUtils.notEqual treats two nulls as equal, so a key that
     * stays null is not a change.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(accessKey, accessKeyPrevious) || ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious)
                || ObjectUtils.notEqual(this.pinnedKey, this.pinnedKeyPrevious);
    }

    @Override
    public Stateful.STATE getState() {
        // A missing state info reads as INACCESSIBLE instead of failing.
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public boolean sharesSameDiscoveryItem(Hierarchical item) {
        if (item == null) {
            return false;
        }
        DiscoveryItem di = CommonUtils.getDiscoveryItem(item);
        TypeInfo typeInfoDi = InventoryTypeService.getTypeInfoFromInstance(di);
        TypeInfo typeInfoThis = InventoryTypeService.getTypeInfoFromInstance(this);

        return di != null
                && typeInfoDi.getType().equals(typeInfoThis.getType())
                && di.getId().equals(getId());
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    @Override
    public Hierarchical getParent() {
        // Discovery items are the top of the hierarchy, so their buckets stop walking upward here.
        return null;
    }

    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    @Override
    public void setCondition(CONDITION condition) {
        // Condition is always derived from the state info, so setting it directly is rejected.
        throw new FeatureNotSupportedException();
    }

    @Override
    public CONDITION getCondition() {
        // Starts as NORMAL. A missing state info, or a state of INACCESSIBLE or ERROR, turns it
        // into INACCESSIBLE, while OK and any other state leave it NORMAL.
        CONDITION condition = CONDITION.NORMAL;
        if ((stateInfo == null) || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    @Override
    public String toString() {
        return "AccountName='" + name + "', accessKey=" + accessKey;
    }
}
