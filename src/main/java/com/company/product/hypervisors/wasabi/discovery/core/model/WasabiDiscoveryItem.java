/*
 * Holds one account's connection settings with an edit baseline, and reports a health derived from
 * its state info. Each editable field has a Previous twin. An edit changes the live field, and
 * areCriticalChanges compares each pair. After a successful refresh, applyEditChanges copies the
 * live values into the baseline, while rollbackEditChanges copies the baseline back. The condition
 * that regions and buckets inherit through the parent chain comes from getState, which reads the
 * one-to-one WasabiStateInfo. The account is the root of that chain.
 */
package com.company.product.hypervisors.wasabi.discovery.core.model;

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

/**
 * A Wasabi account: its access keys and the regions to discover (none for all). The *Previous
 * columns hold the last applied values, the baseline of the change checks and of a rollback.
 */
@Entity
@Table(name = "wasabi_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Getter
@Setter
@Accessors(chain = true)
public class WasabiDiscoveryItem implements DiscoveryItem {

    public enum TYPE {
        WASABI
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * With cascade ALL, saving or removing the account also saves or removes its state info. The
     * eager fetch keeps getState usable on an instance loaded in an earlier transaction.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private WasabiStateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Mapped through the custom EncryptedString Hibernate type, like the other three key columns.
     */
    @Basic
    @Column(name = "AccessKey", nullable = false)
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

    /**
     * Kept in its own collection table keyed by DiscoveryItemId, separate from regionsPrevious, so
     * the live list and the baseline can differ.
     */
    @ElementCollection
    @CollectionTable(name = "wasabi_DiscoveryItemsRegions", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    private List<String> regions;

    @ElementCollection
    @CollectionTable(name = "wasabi_DiscoveryItemsRegionsPrevious", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    private List<String> regionsPrevious;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    /**
     * Makes the current values the new baseline, after which areCriticalChanges returns false
     * until a key or the region list is edited again. The region list is copied rather than
     * shared. If it were shared, a later edit of regions would change regionsPrevious too and hide
     * the change from the comparison.
     */
    public WasabiDiscoveryItem applyEditChanges() {
        namePrevious = name;
        accessKeyPrevious = accessKey;
        secretAccessKeyPrevious = secretAccessKey;
        regionsPrevious = regions == null ? null : new ArrayList<>(regions);
        return this;
    }

    /**
     * The inverse of applyEditChanges: it discards edits that were never applied. The list is
     * copied for the same reason, so the restored regions and the baseline stay separate objects.
     */
    public WasabiDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        accessKey = accessKeyPrevious;
        secretAccessKey = secretAccessKeyPrevious;
        regions = regionsPrevious == null ? null : new ArrayList<>(regionsPrevious);
        return this;
    }

    /**
     * A rename alone is not critical.
     */
    public boolean areCriticalChanges() {
        // Example: changing only the name leaves all three tests false, so the result is false,
        // while changing only the secret key makes the second test true. ObjectUtils.notEqual
        // treats two nulls as equal.
        return ObjectUtils.notEqual(accessKey, accessKeyPrevious)
                || ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious)
                || !CollectionUtils.equals(regions, regionsPrevious);
    }

    /**
     * A missing state info reads as INACCESSIBLE.
     */
    @Override
    public Stateful.STATE getState() {
        return stateInfo == null ? Stateful.STATE.INACCESSIBLE : stateInfo.getState();
    }

    @Override
    public boolean getPreventModification() {
        // Auto-unboxes the Boolean field, so a null preventModification makes this getter throw
        // NullPointerException.
        return preventModification;
    }

    @Override
    public Hierarchical getParent() {
        // Root of the hierarchy, so the accessibility walk of regions and buckets ends here.
        return null;
    }

    @Override
    public boolean isAccessible() {
        // Goes through getCondition, so this is true exactly when the state is neither
        // INACCESSIBLE nor ERROR, and false when state info is missing.
        return getCondition().isNormal();
    }

    /**
     * Derived from the state, so it cannot be set.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        Stateful.STATE state = getState();
        // Only INACCESSIBLE and ERROR map to CONDITION.INACCESSIBLE, and every other state, such
        // as OK, maps to NORMAL.
        return Stateful.STATE.INACCESSIBLE.equals(state) || Stateful.STATE.ERROR.equals(state)
                ? Hierarchical.CONDITION.INACCESSIBLE : Hierarchical.CONDITION.NORMAL;
    }

    @Override
    public String toString() {
        // Includes the access key value but leaves the secret key out.
        return "AccountName='" + name + "', accessKey=" + accessKey;
    }
}
