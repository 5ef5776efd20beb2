/*
 * Maps one discovered team to the office365_Teams table, linked to the discovery item that found
 * it and placed under an Office365TypeGroup, which getParent returns as its parent in the
 * hierarchy. A team counts as accessible only when its own condition is normal and its parent is
 * accessible as well. Members are flattened into one colon-joined column by setMembers and
 * expanded again by getMembers, which getLicensedUnitIdentifiers uses to emit one Office365 user
 * identifier per member. Setters return this, so a team can be built in one chained expression,
 * and its channels are owned and persisted through it.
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
import javax.persistence.CascadeType;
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

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "office365_Teams")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Team implements O365Item, SourceItem, DiscoveryItemAware<Office365DiscoveryItem>, HasSize {

    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_DI = "discoveryItem";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Required, so a team must be given a discovery item before it is saved; it is loaded lazily.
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

    @Basic
    @Column(name = "WebUrl", nullable = true)
    private String webUrl;

    @Basic
    @Column(name = "Members", nullable = true)
    private String members;

    /**
     * Required, and read by isAccessible, which calls isNormal on it and so fails with a
     * NullPointerException if it was never set.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * Required parent link and the value getParent returns.
     */
    @ManyToOne
    @JoinColumn(name = "Office365TypeGroupId", nullable = false)
    private Office365TypeGroup office365TypeGroup;

    /**
     * The team owns its channels: cascade ALL with orphanRemoval means that dropping a channel
     * from this list deletes its row. Loaded channels come back sorted by id ascending.
     */
    @OneToMany(cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.LAZY, mappedBy = "team")
    @OrderBy(clause = "id ASC")
    private List<TeamChannel> channels;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Override
    public Hierarchical getParent() {
        return office365TypeGroup;
    }

    @Override
    public boolean isAccessible() {
        // Short-circuits, so the parent is consulted only when this team's own condition is
        // normal.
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

    /**
     * Returns the same guid as getGuid.
     */
    @Override
    public String getUuid() {
        return guid;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }

    @Override
    public Long getCapacityKb() {
        // Capacity is reported as zero, while allocated size is reported as the NO_DATA marker
        // instead.
        return 0L;
    }

    @Override
    public Long getAllocatedKb() {
        return (long) CommonConstants.NO_DATA;
    }

    public Team setId(Long id) {
        this.id = id;
        return this;
    }

    public Team setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    public Team setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public Team setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public Team setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    /**
     * Members are stored as a single colon-separated string.
     */
    public List<String> getMembers() {
        // Null and "" both yield an empty list. StringUtils.split drops empty tokens, so "a::b"
        // yields [a, b]. The list that comes back from Arrays.asList has a fixed size.
        return members == null || members.isEmpty() ? Collections.<String>emptyList() : Arrays.asList(StringUtils.split(members, ":"));
    }

    public Team setMembers(Collection<String> members) {
        // A null or empty collection is stored as "" rather than null, and getMembers reads that
        // back as an empty list. For example, [a, b] is stored as "a:b".
        this.members = members == null || members.size() == 0 ? "" : StringUtils.join(members.iterator(), ":");
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public Team setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    @Override
    public Team setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Office365TypeGroup getOffice365TypeGroup() {
        return office365TypeGroup;
    }

    public Team setOffice365TypeGroup(Office365TypeGroup office365TypeGroup) {
        this.office365TypeGroup = office365TypeGroup;
        return this;
    }

    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        // Members are parsed from the stored string again on each call, so a team with no members
        // yields an empty set.
        List<String> members = getMembers();
        Set<LicensedUnitIdentifier> licensedUnitIdentifiers = new HashSet<>();
        for (String member : members) {
            // Each member becomes an OFFICE365_USER identifier tied to this team's vid. The member
            // text is passed as both of the string arguments, since String.valueOf returns a
            // String argument's own text.
            licensedUnitIdentifiers.add(new LicensedUnitIdentifier(
                    CommonConstants.HvType.OFFICE365,
                    Office365Constants.TYPE.OFFICE365_USER.name(),
                    String.valueOf(member),
                    member,
                    InventoryTypeService.toVid(this)
                    ));
        }
        return licensedUnitIdentifiers;
    }

	@Override
	public String toString() {
		// Lists only plain column fields, so building the string touches no lazy association.
		return "Team{" +
				"id=" + id +
				", name='" + name + '\'' +
                ", guid='" + guid + '\'' +
                ", condition=" + condition +
				", webUrl='" + webUrl + '\'' +
				'}';
	}
}
