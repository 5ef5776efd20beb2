/*
 * A JPA entity holding one discovered Office 365 mailbox, with its user details, its type, its
 * license flags and a deprecated size. It belongs to a required discovery item and may also belong
 * to an Office365TypeGroup. Nearly all setters return the instance so calls can be chained. The
 * hierarchy methods treat the type group, when present, as the parent and otherwise fall back to
 * the discovery item. License identifiers, accessibility and capacity are all derived on request
 * from the stored fields.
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

import java.util.Arrays;
import java.util.Collections;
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

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Field access means Hibernate reads and writes the fields directly, so logic added to getters or
 * setters does not affect what is persisted. The read-write second-level cache shares loaded
 * instances across sessions.
 */
@Entity
@Table(name = "office365_ExchangeMailboxes")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ExchangeMailbox implements O365Item, SourceItem, DiscoveryItemAware<Office365DiscoveryItem>, HasSize {
    public enum TYPE {
        MICROSOFT_ACCOUNT , EXCHANGE
    }

    public enum USER_TYPE {
        MEMBER("Member"),
        GUEST("Guest");

        private String value;

        USER_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * Matching is exact and case-sensitive, and any other input, null included, falls back to
         * MEMBER. For example, "Guest" gives GUEST, while "guest" gives MEMBER.
         */
        public static USER_TYPE fromValue(String text) {
            for (USER_TYPE b : USER_TYPE.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return MEMBER;
        }
    }

    /**
     * This enum is also stored by ordinal in MailboxType, so new constants belong at the end.
     */
    public enum MAILBOX_TYPE {
        UNKNOWN("unknown"),
        USER("user"),
        LINKED("linked"),
        SHARED("shared"),
        EQUIPMENT("equipment"),
        ROOM("room"),
        GROUP("group");

        private String value;

        MAILBOX_TYPE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }

        /**
         * Unlike USER_TYPE.fromValue, null input returns null, so callers must handle that case.
         * Unmatched text gives UNKNOWN, for example "Shared" because of its capital letter.
         */
        public static MAILBOX_TYPE fromValue(String text) {
            if (text == null) {
                return null;
            }
            for (MAILBOX_TYPE b : MAILBOX_TYPE.values()) {
                if (String.valueOf(b.value).equals(text)) {
                    return b;
                }
            }
            return UNKNOWN;
        }
    }

    /**
     * These hold the Java field names rather than the database column names, as in "discoveryItem"
     * versus DiscoveryItemId. Queries that use them must therefore go through the entity mapping.
     */
    public static final String COLUMN_DI = "discoveryItem";
    public static final String COLUMN_SIZE = "size";
    public static final String COLUMN_GUID = "guid";
    public static final String COLUMN_TYPE_GROUP = "office365TypeGroup";

    /**
     * The id stays null until the database assigns it on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * This association is lazy, so reading it outside an open session may fail. It is also the
     * fallback parent in getParent.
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
     * isAccessible reads this condition and requires it to be normal.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    @Basic
    @Column(name = "GivenName", nullable = true)
    private String givenName;

    @Basic
    @Column(name = "JobTitle", nullable = true)
    private String jobTitle;

    @Basic
    @Column(name = "Mail", nullable = true)
    private String mail;

    @Basic
    @Column(name = "MobilePhone", nullable = true)
    private String mobilePhone;

    @Basic
    @Column(name = "OfficeLocation", nullable = true)
    private String officeLocation;

    @Basic
    @Column(name = "PreferredLanguage", nullable = true)
    private String preferredLanguage;

    @Basic
    @Column(name = "Surname", nullable = true)
    private String surname;

    @Basic
    @Column(name = "UserPrincipalName", nullable = false)
    private String userPrincipalName;

    @Basic
    @Column(name = "BusinessPhones", nullable = true)
    private String businessPhones;

    /**
     * getCapacityKb derives kilobytes from this value by dividing it by 1024.
     */
    @Basic
    @Deprecated
    @Column(name = "Size", nullable = false)
    private Long size;

    /**
     * When this is non-null it replaces the discovery item as the parent in getParent.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "Office365TypeGroupId", nullable = true)
    private Office365TypeGroup office365TypeGroup;

    /**
     * Both timestamps are mapped through a custom Hibernate type rather than a standard date
     * column.
     */
    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "HasLicense", nullable = false)
    private boolean hasLicense;

    @Basic
    @Column(name = "UserType", nullable = false)
    private USER_TYPE userType;

    @Basic
    @Column(name = "MailboxType", nullable = false)
    private MAILBOX_TYPE mailboxType;

    @Basic
    @Column(name = "OwnerType", nullable = true)
    private Office365Constants.OWNER_TYPE ownerType;

    /**
     * When true, getLicensedUnitIdentifiers returns an empty set whatever the owner or mailbox
     * type.
     */
    @Basic
    @Column(name = "IgnoreLicenseCounting", nullable = false)
    private boolean ignoreLicenseCounting;

    @Override
    public Long getId() {
        return id;
    }

    /**
     * Like most setters here, it returns this so that calls can be chained.
     */
    public ExchangeMailbox setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public Office365DiscoveryItem getDiscoveryItem() {
        return discoveryItem;
    }

    public ExchangeMailbox setDiscoveryItem(Office365DiscoveryItem discoveryItem) {
        this.discoveryItem = discoveryItem;
        return this;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    public ExchangeMailbox setGuid(String guid) {
        this.guid = guid;
        return this;
    }

    @Override
    public String getName() {
        return name;
    }

    public ExchangeMailbox setName(String name) {
        this.name = name;
        return this;
    }

    public String getGivenName() {
        return givenName;
    }

    public ExchangeMailbox setGivenName(String givenName) {
        this.givenName = givenName;
        return this;
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public ExchangeMailbox setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
        return this;
    }

    public String getMail() {
        return mail;
    }

    public ExchangeMailbox setMail(String mail) {
        this.mail = mail;
        return this;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public ExchangeMailbox setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
        return this;
    }

    public String getOfficeLocation() {
        return officeLocation;
    }

    public ExchangeMailbox setOfficeLocation(String officeLocation) {
        this.officeLocation = officeLocation;
        return this;
    }

    public String getPreferredLanguage() {
        return preferredLanguage;
    }

    public ExchangeMailbox setPreferredLanguage(String preferredLanguage) {
        this.preferredLanguage = preferredLanguage;
        return this;
    }

    public String getSurname() {
        return surname;
    }

    public ExchangeMailbox setSurname(String surname) {
        this.surname = surname;
        return this;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    public ExchangeMailbox setUserPrincipalName(String userPrincipalName) {
        this.userPrincipalName = userPrincipalName;
        return this;
    }

    public List<String> getBusinessPhones() {
        // A null or empty column, as an empty list stores, gives an empty list. Otherwise the -1
        // limit keeps trailing empty entries, so "a,,b," gives [a, "", b, ""]. Phone numbers that
        // contain commas come back split apart.
        return businessPhones == null || businessPhones.isEmpty() ? Collections.emptyList() : Arrays.asList(businessPhones.split(",", -1));
    }

    /**
     * The list must not be null, because String.join throws a NullPointerException on a null
     * iterable. An empty list and the list [""] both store "", and the getter reads either one
     * back as an empty list.
     */
    public ExchangeMailbox setBusinessPhones(List<String> businessPhones) {
        this.businessPhones = String.join(",", businessPhones);
        return this;
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    /**
     * This returns void rather than this, unlike the other setters, so it cannot be chained.
     */
    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    /**
     * The uuid and the guid are always the same value.
     */
    @Override
    public String getUuid() {
        return guid;
    }

    /**
     * If both the type group and the discovery item are null, this returns null.
     */
    @Override
    public Hierarchical getParent() {
        return office365TypeGroup != null ? office365TypeGroup : discoveryItem;
    }

    /**
     * This needs a non-null condition and a non-null parent. Because it recurses through
     * getParent().isAccessible(), every ancestor's state also counts.
     */
    @Override
    public boolean isAccessible() {
        return getCondition().isNormal() && getParent().isAccessible();
    }

    /**
     * A mailbox counts as one OFFICE365_USER unit unless three conditions fail: its owner is not
     * GROUP, its type is not SHARED, and ignore is off. A null ownerType passes the first check,
     * since GROUP.equals(null) is false. A null guid becomes the text "null" through
     * String.valueOf. For example, a USER mailbox with a GROUP owner gives an empty set.
     */
    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        if (!Office365Constants.OWNER_TYPE.GROUP.equals(ownerType) && !MAILBOX_TYPE.SHARED.equals(mailboxType) && !isIgnoreLicenseCounting()) {
            return CollectionUtils.set(new LicensedUnitIdentifier(
                CommonConstants.HvType.OFFICE365,
                Office365Constants.TYPE.OFFICE365_USER.name(),
                String.valueOf(guid),
                getName(),
                InventoryTypeService.toVid(this))
            );
        }
        return Collections.emptySet();
    }

    public Office365TypeGroup getOffice365TypeGroup() {
        return office365TypeGroup;
    }

    public ExchangeMailbox setOffice365TypeGroup(Office365TypeGroup office365TypeGroup) {
        this.office365TypeGroup = office365TypeGroup;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }

    public ExchangeMailbox setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    public DateTime getUpdated() {
        return updated;
    }

    /**
     * This overrides a method from one of the implemented interfaces and keeps the chained return
     * type.
     */
    @Override
    public ExchangeMailbox setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public ExchangeMailbox setSize(Long size) {
        this.size = size;
        return this;
    }

    public boolean isHasLicense() {
        return hasLicense;
    }

    public ExchangeMailbox setHasLicense(boolean hasLicense) {
        this.hasLicense = hasLicense;
        return this;
    }

    public USER_TYPE getUserType() {
        return userType;
    }

    public ExchangeMailbox setUserType(USER_TYPE userType) {
        this.userType = userType;
        return this;
    }

    public MAILBOX_TYPE getMailboxType() {
        return mailboxType;
    }

    public ExchangeMailbox setMailboxType(MAILBOX_TYPE mailboxType) {
        this.mailboxType = mailboxType;
        return this;
    }

    public Office365Constants.OWNER_TYPE getOwnerType() {
        return ownerType;
    }

    public ExchangeMailbox setOwnerType(Office365Constants.OWNER_TYPE ownerType) {
        this.ownerType = ownerType;
        return this;
    }

    public boolean isIgnoreLicenseCounting() {
        return ignoreLicenseCounting;
    }

    public ExchangeMailbox setIgnoreLicenseCounting(boolean ignoreLicenseCounting) {
        this.ignoreLicenseCounting = ignoreLicenseCounting;
        return this;
    }

    /**
     * Integer division truncates the result, so a size of 5000 gives 4 and a size of 1023 gives 0.
     * A null size gives 0.
     */
    @Override
    public Long getCapacityKb() {
        return size == null ? 0 : size / 1024;
    }

    /**
     * This always reports the NO_DATA constant and never uses the stored fields.
     */
    @Override
    public Long getAllocatedKb() {
        return Long.valueOf(CommonConstants.NO_DATA);
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.OFFICE365;
    }

    /**
     * The result spans several lines. It leaves out discoveryItem, office365TypeGroup, userType
     * and ownerType, so printing it does not touch the lazy associations.
     */
    @Override
    public String toString() {
        return "ExchangeMailbox{" + "\n" +
            "id=" + id +
            ",\n name='" + name + '\'' +
            ",\n guid='" + guid + '\'' +
            ",\n condition=" + condition +
            ",\n givenName='" + givenName + '\'' +
            ",\n jobTitle='" + jobTitle + '\'' +
            ",\n mail='" + mail + '\'' +
            ",\n mobilePhone='" + mobilePhone + '\'' +
            ",\n officeLocation='" + officeLocation + '\'' +
            ",\n preferredLanguage='" + preferredLanguage + '\'' +
            ",\n surname='" + surname + '\'' +
            ",\n userPrincipalName='" + userPrincipalName + '\'' +
            ",\n businessPhones='" + businessPhones + '\'' +
            ",\n size=" + size + '\'' +
            ",\n added=" + added +
            ",\n updated=" + updated +
            ",\n hasLicense=" + hasLicense +
            ",\n mailboxType=" + mailboxType +
            ",\n ignoreLicenseCounting=" + ignoreLicenseCounting +
            '}';
    }
}
