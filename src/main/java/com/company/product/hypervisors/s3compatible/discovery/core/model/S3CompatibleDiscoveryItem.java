/*
 * Persists a discovery item in table s3Compatible_DiscoveryItems: name, encrypted credentials,
 * endpoint, region names, pinned key and a cascaded state info. Most editable settings are paired
 * with a Previous copy. applyEditChanges copies the current values into those copies,
 * rollbackEditChanges copies them back, and areCriticalChanges compares the two sets. A comparison
 * therefore means something only against the last apply. Condition and accessibility are never
 * stored; they are derived from the state info, and bucket entities reach this item through their
 * region.
 */
package com.company.product.hypervisors.s3compatible.discovery.core.model;

import com.company.product.hypervisors.s3compatible.constants.S3CompatibleConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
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

@Getter
@Setter
@Accessors(chain = true)
@Entity
@Table(name = "s3Compatible_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class S3CompatibleDiscoveryItem implements DiscoveryItem {

    /**
     * Used below as column names, and each also matches its field name.
     */
    public static final String ACCESS_KEY_COLUMN = "accessKey";
    public static final String END_POINT_COLUMN = "endpoint";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * The Previous fields hold the snapshot taken by applyEditChanges. rollbackEditChanges
     * restores the name, but areCriticalChanges ignores it.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    /**
     * Access keys and secrets, current and previous, are read and written through the custom
     * EncryptedString Hibernate type.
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

    /**
     * Required. getPreventModification unboxes it to a boolean, so a null value throws
     * NullPointerException there.
     */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    /**
     * Nullable in the table, yet setPinnedKey(String, String) calls endpoint.contains, so the
     * endpoint must be set before that call.
     */
    @Basic
    @Column(name = END_POINT_COLUMN)
    private String endpoint;

    @Basic
    @Column(name = "endpointPrevious")
    private String endpointPrevious;

    /**
     * Region names live in a separate collection table keyed by DiscoveryItemId. The previous list
     * uses its own table with the same layout.
     */
    @ElementCollection
    @CollectionTable(name = "s3Compatible_DiscoveryItemsRegions",
            joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    private List<String> regions;

    @ElementCollection
    @CollectionTable(name = "s3Compatible_DiscoveryItemsRegionsPrevious",
            joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    private List<String> regionsPrevious;

    /**
     * May carry an ",ip=" suffix added by setPinnedKey(String, String); getPinnedKeyWithoutIp
     * drops everything from the first comma on.
     */
    @Basic
    @Column(name = "pinnedKey")
    private String pinnedKey;

    @Basic
    @Column(name = "pinnedKeyPrevious")
    private String pinnedKeyPrevious;

    /**
     * The Previous snapshot does not cover this flag, so rollbackEditChanges leaves it as it is
     * and areCriticalChanges ignores it.
     */
    @Basic
    @Column(name = "isAcceptNewCertificateAutomatically")
    private Boolean isAcceptNewCertificateAutomatically;

    /**
     * Loaded eagerly, and every persistence operation on the item cascades to it. getState and
     * getCondition treat a missing state info as inaccessible.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private S3CompatibleStateInfo stateInfo;

    /**
     * Copies regions into a new list so that later edits to regions do not alter the snapshot. A
     * null list stays null.
     */
    public S3CompatibleDiscoveryItem applyEditChanges() {
        namePrevious = name;
        accessKeyPrevious = accessKey;
        secretAccessKeyPrevious = secretAccessKey;
        regionsPrevious = regions == null ? null : new ArrayList<>(regions);
        endpointPrevious = endpoint == null ? null : endpoint;
        pinnedKeyPrevious = pinnedKey;

        return this;
    }

    /**
     * Restores the values saved by the last applyEditChanges. It copies the list again so the live
     * list and the snapshot stay separate.
     */
    public S3CompatibleDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        accessKey = accessKeyPrevious;
        secretAccessKey = secretAccessKeyPrevious;
        regions = regionsPrevious == null ? null : new ArrayList<>(regionsPrevious);
        endpoint = endpointPrevious == null ? null : endpointPrevious;
        pinnedKey = pinnedKeyPrevious;
        return this;
    }

    /**
     * Changing only the name leaves this false. Replacing regions [a] with [a, b], or changing the
     * pinned key, makes it true. ObjectUtils.notEqual treats two nulls as equal.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(accessKey, accessKeyPrevious)
                || ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious)
                || !CollectionUtils.equals(regions, regionsPrevious)
                || ObjectUtils.notEqual(endpoint, endpointPrevious)
                || ObjectUtils.notEqual(pinnedKey, pinnedKeyPrevious);
    }

    @Override
    public Stateful.STATE getState() {
        // Returns INACCESSIBLE while no state info is attached.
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
        return di != null && typeInfoDi.getType().equals(typeInfoThis.getType()) && di.getId().equals(getId());
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    /**
     * Returns null because the discovery item is the top of the hierarchy;
     * S3CompatibleBucket.getParent returns this item.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean isAccessible() {
        // Depends only on the state info, through getCondition, because the condition cannot be
        // set directly.
        return getCondition() != null && getCondition().isNormal();
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        // The condition is derived from stateInfo, so any attempt to set it fails with
        // FeatureNotSupportedException.
        throw new FeatureNotSupportedException();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        // Starts as NORMAL and becomes INACCESSIBLE only when there is no state info or the state
        // is INACCESSIBLE or ERROR. Every other state keeps NORMAL.
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }
        return condition;
    }

    @Override
    public String toString() {
        // Includes the name and access key but no secret and no Previous values.
        return "AccountName='" + name + '\'' +
                ", accessKey=" + accessKey;
    }

    /**
     * Overloads the Lombok setter. With pinned key "K" and public IP "P", an endpoint containing
     * the domain value from S3CompatibleConstants gives "K,ip=P"; any other endpoint gives "K". A
     * null endpoint throws NullPointerException.
     */
    public S3CompatibleDiscoveryItem setPinnedKey(String pinnedKey, String publicIp) {
        if (endpoint.contains(S3CompatibleConstants.DOMAIN_S3_COMPATIBLE.SYNOLOGYC2.getValue())) {
            // Append the public IP to the pinned key.
            this.pinnedKey = pinnedKey + ",ip=" + publicIp;
        } else {
            this.pinnedKey = pinnedKey;
        }
        return this;
    }

    /**
     * "K,ip=P" gives "K", and a key without a comma comes back whole. Null and empty keys are
     * returned unchanged.
     */
    public String getPinnedKeyWithoutIp() {
        String returnValue = pinnedKey;
        if (pinnedKey != null && !pinnedKey.isEmpty()) {
            returnValue = pinnedKey.split(",")[0];
        }
        return returnValue;
    }
}
