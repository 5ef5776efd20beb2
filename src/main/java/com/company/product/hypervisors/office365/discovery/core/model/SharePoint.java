/*
 * Maps one row of office365_SharePoints: a SharePoint site that belongs to a discovery item and a
 * required type group, and can point to a parent site and a top-level site. getParent uses the
 * parent site when there is one, otherwise the type group. isAccessible needs this site's own
 * normal condition and then walks up sites, groups and finally the discovery item. Members are
 * kept as one colon-joined string. getLicensedUnitIdentifiers turns them into one user licensing
 * unit each, unless the site is group-owned. Setters return this for chaining.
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

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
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

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "office365_SharePoints")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class SharePoint implements O365Item, SourceItem, DiscoveryItemAware<Office365DiscoveryItem>, HasSize {

    /**
     * Entity field names for property-based queries; for example, COLUMN_TOP_LEVEL_SITE is the
     * field, not the "TopLevelSiteId" column.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_TYPE_GROUP = "office365TypeGroup";
    public static final String COLUMN_SITE_ID = "siteId";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_TOP_LEVEL_SITE = "topLevelSite";
    public static final String COLUMN_PARENT_SITE = "parentSite";

    @Override
    public Hierarchical getParent() {
        // Example: a subsite with parentSite set returns that site; a top-level site has no
        // parentSite and returns its type group, whose column is non-nullable.
        return parentSite == null ? office365TypeGroup : parentSite;
    }

    @Override
    public boolean isAccessible() {
        // The && stops early, so the lazy parent is only loaded when this site's condition is
        // normal. A subsite's answer flows subsite, then parent site, then type group, then
        // discovery item.
        return getCondition().isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    //relation to discoveryItem
    @Override
    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUuid() {
        return guid;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }
    //attributes

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "DiscoveryItemId", nullable = false)
    private Office365DiscoveryItem discoveryItem;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "Guid", nullable = false)
    private String guid;

    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    // entity properties
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "ParentSiteId", nullable = true)
    private SharePoint parentSite;

    @Basic
    @Column(name = "SiteId", nullable = true)
    private String siteId;

    @Basic
    @Column(name = "SiteUrl", nullable = true)
    private String siteUrl;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "TopLevelSiteId", nullable = true)
    private SharePoint topLevelSite;

    @Basic
    @Column(name = "WebId", nullable = true)
    private String webId;

    @Basic
    @Column(name = "DriveId", nullable = true)
    private String driveId;

    /**
     * Written only by setMembers as values joined with ":"; empty input is stored as "", not null.
     */
    @Basic
    @Column(name = "Members", nullable = true)
    private String members; // singleLine with : separator

    /**
     * Required, and read by getCapacityKb.
     */
    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;


    /**
     * Required, and with no fetch mode given it loads eagerly. It is the parent for every site
     * without a parentSite, so isAccessible depends on it being set.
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

    @Basic
    @Column(name = "OwnerType", nullable = true)
    private Office365Constants.OWNER_TYPE ownerType;

    public SharePoint setId(Long id) {
        this.id = id;
        return this;
    }

    public SharePoint setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public SharePoint setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public SharePoint setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    public SharePoint getParentSite() {
        return parentSite;
    }

    public SharePoint setParentSite(SharePoint parentSite) {
        this.parentSite = parentSite;
        return this;
    }

    public String getSiteId() {
        return siteId;
    }

    public SharePoint setSiteId(String siteId) {
        this.siteId = siteId;
        return this;
    }

    public String getSiteUrl() {
        return siteUrl;
    }

    public SharePoint setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
        return this;
    }

    public SharePoint getTopLevelSite() {
        return topLevelSite;
    }

    public SharePoint setTopLevelSite(SharePoint topLevelSite) {
        this.topLevelSite = topLevelSite;
        return this;
    }

    public String getWebId() {
        return webId;
    }

    public SharePoint setWebId(String webId) {
        this.webId = webId;
        return this;
    }

    public String getDriveId() {
        return driveId;
    }

    public SharePoint setDriveId(String driveId) {
        this.driveId = driveId;
        return this;
    }

    public List<String> getMembers() {
        // StringUtils.split treats runs of ":" as one separator and drops empty tokens: "a::b"
        // gives [a, b], and null or "" gives an empty list. The list from Arrays.asList is
        // fixed-size, so add and remove throw. A member text containing ":" splits into two
        // members, so members must not contain one.
        return members != null && !members.isEmpty() ? Arrays.asList(StringUtils.split(members, ":"))
        : Collections.<String>emptyList();
    }

    public SharePoint setMembers(Collection<String> members) {
        // The inverse of getMembers: ["a", "b"] becomes "a:b", and null or an empty collection
        // becomes "".
        this.members = members == null || members.size() == 0 ? "" : StringUtils.join(members.iterator(), ":");
        return this;
    }

    public Office365TypeGroup getOffice365TypeGroup() {
        return office365TypeGroup;
    }

    public SharePoint setOffice365TypeGroup(Office365TypeGroup office365TypeGroup) {
        this.office365TypeGroup = office365TypeGroup;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public SharePoint setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public SharePoint setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Office365Constants.OWNER_TYPE getOwnerType() {
        return ownerType;
    }

    public SharePoint setOwnerType(Office365Constants.OWNER_TYPE ownerType) {
        this.ownerType = ownerType;
        return this;
    }

    @Override
    public Long getCapacityKb() {
        // Truncating division: 3000 gives 2, and null gives 0.
        return size == null ? 0L : size / 1024;
    }

    @Override
    public Long getAllocatedKb() {
        // Allocated size is not tracked for sites, so NO_DATA is reported as a long.
        return (long) CommonConstants.NO_DATA;
    }

    public Long getSize() {
        return size;
    }

    public SharePoint setSize(Long size) {
        this.size = size;
        return this;
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // Group-owned sites give no licensing units. Unlike OneDrive, there is no ignore flag
        // here.
        if (Office365Constants.OWNER_TYPE.GROUP.equals(ownerType)) {
            return Collections.emptySet();
        }
        // Each member text serves as both the identifier id and its display name. No members gives
        // an empty mutable set.
        List<String> members = getMembers();
        Set<LicensedUnitIdentifier> licensedUnitIdentifiers = new HashSet<>();
        for (String member : members) {
            licensedUnitIdentifiers.add(
                    new LicensedUnitIdentifier(
                            CommonConstants.HvType.OFFICE365,
                            Office365Constants.TYPE.OFFICE365_USER.name(),
                            String.valueOf(member),
                            member,
                            InventoryTypeService.toVid(this)));
        }
        return licensedUnitIdentifiers;
    }

    @Override
    public String toString() {
        // Leaves out the associations, members and owner type, so printing does not load the lazy
        // parent, top-level or discovery item references.
        return "SharePoint{\n" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", guid='" + guid + '\'' +
                ", condition=" + condition +
                ", siteId=" + siteId + '\'' +
                ", siteUrl=" + siteUrl + '\'' +
                ", webId=" + webId + '\'' +
                ", driveId=" + driveId + '\'' +
                ", size=" + size + '\'' +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
}
