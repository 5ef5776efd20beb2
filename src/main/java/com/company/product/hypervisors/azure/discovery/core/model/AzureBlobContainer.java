/*
 * JPA entity for one blob container found under an Azure discovery item, held in Hibernate's
 * second-level cache with read-write concurrency. Accessibility is decided up the hierarchy: the
 * container's own condition must be normal, and its discovery item, returned as the parent, must
 * itself be accessible. Lombok setters return this for chaining.
 */
package com.company.product.hypervisors.azure.discovery.core.model;

import static lombok.AccessLevel.PRIVATE;

import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;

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
@Table(name = "azure_BlobContainer")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Accessors(chain = true)
@FieldDefaults(level = PRIVATE)
public class AzureBlobContainer
        implements Identifiable, IdentifiableUuid, Hierarchical, DiscoveryItemAware<AzureDiscoveryItem> {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    @Getter
    @Setter
    Long id;

    @Basic
    @Column(name = "Name", nullable = false)
    @Getter
    @Setter
    String name;

    /**
     * Fetched lazily, so reaching the item through getParent or isAccessible may need an open
     * Hibernate session; every container must have one.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    @Getter
    @Setter
    AzureDiscoveryItem discoveryItem;

    @Basic
    @Getter
    @Setter
    @Column(name = "Url", nullable = false)
    String url;

    @Basic
    @Column(name = "Type", nullable = false)
    @Getter
    @Setter
    TYPE type;

    @Basic
    @Column(name = "Metadata", nullable = true)
    @Getter
    @Setter
    String metadata;

    /**
     * No Lombok accessors here; the explicit getCondition and setCondition below implement the
     * Hierarchical contract.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    CONDITION condition;

    @Basic
    @Column(name = "SupportObjectLock", nullable = false)
    @Getter
    @Setter
    Boolean supportObjectLock;

    /**
     * Added and Updated are mapped through a custom Hibernate type instead of a native date
     * column.
     */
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

    @Basic
    @Column(name = "Uuid", nullable = true)
    @Getter
    @Setter
    String uuid;

    /**
     * Both checks must pass: a normal container whose discovery item has no StateInfo is
     * inaccessible, because the item then reports INACCESSIBLE. Condition must be set first, since
     * it is dereferenced directly.
     */
    @Override
    public boolean isAccessible() {
        return condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical getParent() {
        return getDiscoveryItem();
    }

    @Override
    public CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(CONDITION condition) {
        this.condition = condition;
    }

    /**
     * With a single constant and a non-null column, every stored container has this type.
     */
    public enum TYPE {
        AZURE_BLOB_CONTAINER
    }
}
