/*
 * Persistent AWS account entry that holds encrypted keys, a region list and the account's state.
 * For editing, it also keeps a "previous" copy of the name, both keys and the regions.
 * applyEditChanges copies the current values into that snapshot, and rollbackEditChanges restores
 * them. areCriticalChanges and isCredentialChanges compare the current values with the snapshot,
 * so they are only meaningful after edits are made and before applyEditChanges runs again. The
 * hierarchy condition is derived from StateInfo and cannot be set directly.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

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

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "aws_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class AwsDiscoveryItem implements DiscoveryItem {
    public static final String ACCESS_KEY_COLUMN = "accessKey";

    public enum TYPE {
        NORMAL,
        US_GOVCLOUD,
        CHINA_BEIJING
    }

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded eagerly and cascaded with the item; getState and getCondition both treat a missing
     * StateInfo as inaccessible.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    private StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    /**
     * In this class, only applyEditChanges assigns the previous fields. Since their columns are
     * non-nullable, it has to run before a new item is first saved.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    private String namePrevious;

    @Basic
    @Column(name = "Type", nullable = false)
    private TYPE type;

    /**
     * Stored through the encrypted string type, as are the other three key columns.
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

    @Basic
    @Column(name = "AccountId")
    private String accountId;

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
     * The getter unboxes this value to boolean, so it must not be null when read.
     */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    private Boolean preventModification;

    /**
     * The current and previous region lists are kept in two separate collection tables keyed by
     * the item id.
     */
    @ElementCollection
    @CollectionTable(name = "aws_DiscoveryItemsRegions", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    private List<String> regions;

    @ElementCollection
    @CollectionTable(name = "aws_DiscoveryItemsRegionsPrevious", joinColumns = @JoinColumn(name = "DiscoveryItemId"))
    @Column(name = "region")
    private List<String> regionsPrevious;

    /**
     * Makes the current values the new baseline. Regions are copied into a fresh list so later
     * edits to the current list cannot change the snapshot. After this call, both change checks
     * return false until something is edited again.
     */
    public AwsDiscoveryItem applyEditChanges() {
        namePrevious = name;
        accessKeyPrevious = accessKey;
        secretAccessKeyPrevious = secretAccessKey;
        regionsPrevious = regions == null ? null : new ArrayList<>(regions);

        return this;
    }

    /**
     * Restores the name, keys and regions from the last baseline; type, account id, timestamps and
     * preventModification are left unchanged. The list is copied again so the two lists stay
     * independent.
     */
    public AwsDiscoveryItem rollbackEditChanges() {
        name = namePrevious;
        accessKey = accessKeyPrevious;
        secretAccessKey = secretAccessKeyPrevious;
        regions = regionsPrevious == null ? null : new ArrayList<>(regionsPrevious);

        return this;
    }

    /**
     * A name change alone is not critical: only the keys or the region list count. notEqual is
     * null-safe, so a null key against a non-null previous key counts as a change.
     */
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(accessKey, accessKeyPrevious)
                || ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious)
                || !CollectionUtils.equals(regions, regionsPrevious);
    }

    /**
     * Narrower than areCriticalChanges: a change to the regions alone returns false here.
     */
    public boolean isCredentialChanges() {
        return ObjectUtils.notEqual(accessKey, accessKeyPrevious) || ObjectUtils.notEqual(secretAccessKey, secretAccessKeyPrevious);
    }

    @Override
    public StateInfo getStateInfo() {
        return stateInfo;
    }

    public AwsDiscoveryItem setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    /**
     * A missing StateInfo reports INACCESSIBLE rather than returning null.
     */
    @Override
    public Stateful.STATE getState() {
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public Long getId() {
        return id;
    }

    public AwsDiscoveryItem setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public AwsDiscoveryItem setName(String name) {
        this.name = name;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public AwsDiscoveryItem setType(TYPE type) {
        this.type = type;
        return this;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public AwsDiscoveryItem setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public AwsDiscoveryItem setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
        return this;
    }

    public String getAccountId() {
        return accountId;
    }

    public AwsDiscoveryItem setAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public AwsDiscoveryItem setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    public AwsDiscoveryItem setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed() {
        return viewed;
    }

    public AwsDiscoveryItem setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public List<String> getRegions() {
        return regions;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes to that list
     * show up here.
     */
    public AwsDiscoveryItem setRegions(List<String> regions) {
        this.regions = regions;
        return this;
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    public AwsDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    /**
     * The discovery item is a top-level node with no parent.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    /**
     * getCondition never returns null, so in practice this depends only on whether the derived
     * condition is NORMAL.
     */
    @Override
    public boolean isAccessible() {
        return getCondition() != null && getCondition().isNormal();
    }

    /**
     * The condition is always derived from StateInfo, so setting it directly is rejected.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        throw new FeatureNotSupportedException();
    }

    /**
     * INACCESSIBLE when StateInfo is missing or its state is INACCESSIBLE or ERROR; every other
     * state maps to NORMAL. For example, a state of ERROR gives INACCESSIBLE.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        Hierarchical.CONDITION condition = Hierarchical.CONDITION.NORMAL;
        if (stateInfo == null || Stateful.STATE.INACCESSIBLE.equals(stateInfo.getState()) || Stateful.STATE.ERROR.equals(stateInfo.getState())) {
            condition = Hierarchical.CONDITION.INACCESSIBLE;
        }

        return condition;
    }

    /**
     * Includes the name and access key but not the secret key.
     */
    @Override
    public String toString() {
        return "AccountName='" + name + "', "
                + "accessKey=" + accessKey;
    }
}
