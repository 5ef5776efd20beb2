/*
 * Persisted Azure storage-account connection that is the root of the discovery hierarchy, with
 * blob containers pointing to it. Each editable connection field has a Previous twin holding the
 * last accepted value. Callers set new values, check areCriticalChanges, then either
 * applyEditChanges to accept them or rollbackEditChanges to restore the earlier ones.
 * Accessibility comes from the eagerly loaded StateInfo rather than from a condition. Client id
 * and secret are mapped with the EncryptedString Hibernate type.
 */
package com.company.product.hypervisors.azure.discovery.core.model;

import static lombok.AccessLevel.PRIVATE;
import static org.apache.commons.lang3.ObjectUtils.notEqual;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.hypervisor.interfaces.DiscoveryItem;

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
import lombok.experimental.FieldDefaults;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "azure_DiscoveryItems")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
@FieldDefaults(level = PRIVATE)
public class AzureDiscoveryItem implements DiscoveryItem {

    /**
     * Property names matching the fields below, kept as constants for code that refers to these
     * fields by name.
     */
    public static final String TENANT_ID_COLUMN = "tenantId";
    public static final String CLIENT_ID_COLUMN = "clientId";
    public static final String STORAGE_ACCOUNT_COLUMN = "storageAccount";

    @Setter
    @Getter
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    Long id;

    /**
     * Loaded eagerly and cascaded for every operation, so saving or deleting the item does the
     * same to its StateInfo; getState treats a null here as INACCESSIBLE.
     */
    @OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    @JoinColumn(name = "StateInfoId", nullable = false)
    @Getter
    @Setter
    StateInfo stateInfo;

    @Basic
    @Column(name = "Name", nullable = false)
    @Getter
    @Setter
    String name;

    /**
     * Each Previous field holds the value last accepted by applyEditChanges; areCriticalChanges
     * compares against these and rollbackEditChanges restores from them.
     */
    @Basic
    @Column(name = "NamePrevious", nullable = false)
    @Getter
    @Setter
    String namePrevious;

    @Basic
    @Column(name = "StorageAccount", nullable = false)
    @Getter
    @Setter
    String storageAccount;

    @Basic
    @Column(name = "StorageAccountPrevious", nullable = false)
    @Getter
    @Setter
    String storageAccountPrevious;

    @Basic
    @Column(name = "TenantId", nullable = false)
    @Getter
    @Setter
    String tenantId;

    @Basic
    @Column(name = "TenantIdPrevious", nullable = false)
    @Getter
    @Setter
    String tenantIdPrevious;

    @Basic
    @Column(name = "ClientId", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    @Setter
    String clientId;

    /**
     * No Lombok accessors: only applyEditChanges and rollbackEditChanges read or write this and
     * clientSecretPrevious.
     */
    @Basic
    @Column(name = "ClientIdPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    String clientIdPrevious;

    @Basic
    @Column(name = "ClientSecret", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    @Getter
    @Setter
    String clientSecret;

    @Basic
    @Column(name = "ClientSecretPrevious", nullable = false)
    @Type(type = "com.company.product.utils.hibernate.encryption.EncryptedString")
    String clientSecretPrevious;

    /**
     * Unlike the string fields, the type and tier columns may be null; notEqual in
     * areCriticalChanges treats two nulls as equal.
     */
    @Basic
    @Column(name = "StorageAccountType")
    @Getter
    @Setter
    STORAGE_ACCOUNT_TYPE storageAccountType;

    @Basic
    @Column(name = "StorageAccountTypePrevious")
    @Getter
    @Setter
    STORAGE_ACCOUNT_TYPE storageAccountTypePrevious;

    @Basic
    @Column(name = "AccessTier")
    @Getter
    @Setter
    ACCESS_TIER accessTier;

    @Basic
    @Column(name = "AccessTierPrevious")
    @Getter
    @Setter
    ACCESS_TIER accessTierPrevious;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    @Getter
    @Setter
    DateTime updated;

    /**
     * Declared as Boolean but read through a primitive getter, so it must be set before
     * getPreventModification is called on a new instance.
     */
    @Basic
    @Column(name = "PreventModification", nullable = false)
    Boolean preventModification;

    public enum STORAGE_ACCOUNT_TYPE {
        STORAGE,
        BLOB_STORAGE,
        STORAGE_V2,
        BLOCK_BLOB_STORAGE
    }

    public enum ACCESS_TIER {
        HOT, COOL, PREMIUM, COLD
    }

    /**
     * Top of the hierarchy, so AzureBlobContainer.isAccessible ends at this item's own
     * isAccessible.
     */
    @Override
    public Hierarchical getParent() {
        return null;
    }

    @Override
    public boolean sharesSameDiscoveryItem(Hierarchical item) {
        return false;
    }

    @Override
    public boolean isAccessible() {
        return getState() == Stateful.STATE.OK;
    }

    /**
     * Items carry no condition: this returns null and setCondition ignores its argument, leaving
     * accessibility to the state.
     */
    @Override
    public Hierarchical.CONDITION getCondition() {
        return null;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {}

    @Override
    public Stateful.STATE getState() {
        return getStateInfo() == null ? Stateful.STATE.INACCESSIBLE : getStateInfo().getState();
    }

    @Override
    public boolean getPreventModification() {
        return preventModification;
    }

    public AzureDiscoveryItem setPreventModification(Boolean preventModification) {
        this.preventModification = preventModification;
        return this;
    }

    /**
     * Call once an edit is accepted; afterwards areCriticalChanges returns false until a tracked
     * field changes again. The name is snapshotted here too.
     */
    public AzureDiscoveryItem applyEditChanges() {
        namePrevious = this.name;
        storageAccountPrevious = this.storageAccount;
        tenantIdPrevious = this.tenantId;
        clientIdPrevious = this.clientId;
        clientSecretPrevious = this.clientSecret;
        storageAccountTypePrevious = this.storageAccountType;
        accessTierPrevious = this.accessTier;
        return this;
    }

    // A rename alone is not a critical change
    public boolean areCriticalChanges() {
        // True if any of six tracked pairs differ; for example, changing tenantId from t1 to t2
        // without applyEditChanges gives true, while changing only name gives false.
        return notEqual(storageAccount, storageAccountPrevious)
                || notEqual(tenantId, tenantIdPrevious)
                || notEqual(clientId, clientIdPrevious)
                || notEqual(clientSecret, clientSecretPrevious)
                || notEqual(storageAccountType, storageAccountTypePrevious)
                || notEqual(accessTier, accessTierPrevious);
    }

    /**
     * Restores the six connection fields but not name, so a pending rename survives a rollback and
     * namePrevious is left as it was.
     */
    public AzureDiscoveryItem rollbackEditChanges() {
        this.storageAccount = storageAccountPrevious;
        this.tenantId = tenantIdPrevious;
        this.clientId = clientIdPrevious;
        this.clientSecret = clientSecretPrevious;
        this.storageAccountType = storageAccountTypePrevious;
        this.accessTier = accessTierPrevious;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out the client secret and every Previous value.
        return new StringBuilder().append("AzureAccountName='").append(storageAccount).append('\'')
                .append(", tenantId='").append(tenantId).append('\'').append(", clientId='").append(clientId)
                .append('\'').toString();
    }
}
