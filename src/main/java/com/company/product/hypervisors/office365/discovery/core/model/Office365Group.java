/*
 * Maps one Office 365 group found under a discovery item to a cached JPA row. It serves as a
 * SourceItem with a size and as a licensable unit. Unlike its parent, it stores its own condition
 * column, and isAccessible reads that column. The parent item is reached lazily through
 * discoveryItem, and getParent returns it. The group's guid is used both as the Hierarchical uuid
 * and as the key in the licensed-unit identifier.
 */
package com.company.product.hypervisors.office365.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.HasSize;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.SourceItem;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.utils.CollectionUtils;

import java.util.Set;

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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "office365_Groups")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Office365Group implements SourceItem, DiscoveryItemAware<Office365DiscoveryItem>, HasSize {
    /**
     * These equal the field names discoveryItem and guid, so renaming either field means updating
     * its constant.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_GUID = "guid";


    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Loaded lazily, so reading it outside an open session may fail until it is initialised; every
     * group must have an owning item.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Guid", nullable = false)
    private String guid;

    /**
     * Stored directly and changed only through setCondition; isAccessible returns false while it
     * is null.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "Description", nullable = true)
    private String description;

    @Basic
    @Column(name = "Mail", nullable = false)
    private String mail;

    @Basic
    @Column(name = "MailEnabled", nullable = true)
    private Boolean mailEnabled;

    @Basic
    @Column(name = "MailNickname", nullable = true)
    private String mailNickname;

    /**
     * No fetch type is given, so the JPA default for ManyToOne applies and the type group loads
     * eagerly with the group.
     */
    @ManyToOne
    @JoinColumn(name = "Office365TypeGroupId", nullable = false)
    private Office365TypeGroup office365TypeGroup;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;


    @Override
    public Hierarchical getParent() {
        // Links this group to its owning discovery item in the Hierarchical tree.
        return discoveryItem;
    }

    @Override
    public boolean isAccessible() {
        return this.getCondition() != null && this.getCondition().isNormal();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    @Override
    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }

    public Office365Group setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public Office365Group setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public Office365Group setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        // The uuid is the stored guid, not a generated value.
        return this.guid;
    }

    @Override
    public Long getCapacityKb() {
        // Capacity is a constant 0 and allocation is CommonConstants.NO_DATA, so size reporting
        // never reads anything from the group.
        return 0L;
    }

    @Override
    public Long getAllocatedKb() {
        return (long) CommonConstants.NO_DATA;
    }

    public String getGuid() {
        return guid;
    }

    public Office365Group setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public Office365Group setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getMail() {
        return mail;
    }

    public Office365Group setMail(String mail) {
        this.mail = mail;
        return this;
    }

    public Boolean getMailEnabled() {
        return mailEnabled;
    }

    public Office365Group setMailEnabled(Boolean mailEnabled) {
        this.mailEnabled = mailEnabled;
        return this;
    }

    public String getMailNickname() {
        return mailNickname;
    }

    public Office365Group setMailNickname(String mailNickname) {
        this.mailNickname = mailNickname;
        return this;
    }

    public Office365TypeGroup getOffice365TypeGroup() {
        return office365TypeGroup;
    }

    public Office365Group setOffice365TypeGroup(Office365TypeGroup office365TypeGroup) {
        this.office365TypeGroup = office365TypeGroup;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Office365Group setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public Office365Group setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    /**
     * Builds a one-element set. Its identifier combines the OFFICE365 hypervisor type, the
     * OFFICE365_GROUP type name, the guid, the name and the vid from InventoryTypeService.toVid.
     * Because String.valueOf turns a null guid into the text "null", the identifier always has a
     * non-null key string.
     */
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {

        return CollectionUtils.set(
                new LicensedUnitIdentifier(CommonConstants.HvType.OFFICE365,
                        Office365Constants.TYPE.OFFICE365_GROUP.name(),
                        String.valueOf(this.guid),
                        this.getName(),
                        InventoryTypeService.toVid(this)
                )
        );
    }

    @Override
    public String toString() {
        // Covers the scalar columns only; discoveryItem and office365TypeGroup are not included,
        // so printing a group does not touch those associations.
        final StringBuilder sb = new StringBuilder("Office365Group{");
        sb.append("id=").append(id);
        sb.append(", name='").append(name).append('\'');
        sb.append(", guid='").append(guid).append('\'');
        sb.append(", condition=").append(condition);
        sb.append(", description='").append(description).append('\'');
        sb.append(", mail='").append(mail).append('\'');
        sb.append(", mailEnabled=").append(mailEnabled);
        sb.append(", mailNickname='").append(mailNickname).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
