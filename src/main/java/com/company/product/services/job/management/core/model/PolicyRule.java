/*
 * Stores one search rule of a policy rule group as a JPA entity and works out derived values from
 * its columns. A rule has a search type, a condition with criteria text, an optional second
 * condition and criteria pair, and optional size, power-state and location fields. Every setter
 * returns the same instance, so a rule can be built in one chained expression. The derived methods
 * read through the getters rather than the fields: getSizeInMb, getSizeInByte, getHvType,
 * isNegativeSearchConditions and isSearchByNumberValue.
 */
package com.company.product.services.job.management.core.model;

import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.core.model.Identifiable;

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

/**
 * Field access means the persistence provider reads and writes the fields directly, so the
 * chaining setters are not called when rows are loaded. The NONE strategy keeps this entity out of
 * the second-level cache.
 */
@Entity
@Table(name = "PolicyRules")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.NONE)
public class PolicyRule implements Identifiable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * The join column is neither inserted nor updated through this mapping. Setting the group here
     * changes only the in-memory reference, not the stored PolicyRuleGroupId. The group is loaded
     * lazily on first access.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "PolicyRuleGroupId", insertable = false, updatable = false)
    private PolicyRuleGroup policyRuleGroup;

    @Basic
    @Column(name = "Type", nullable = false)
    private SEARCH_TYPE type;

    @Basic
    @Column(name = "Condition", nullable = false)
    private SEARCH_CONDITION condition;

    @Basic
    @Column(name = "SizeType")
    private SEARCH_SIZE_TYPE sizeType;

    /**
     * A plain count with no unit of its own; getSizeInMb reads its unit from sizeType.
     */
    @Basic
    @Column(name = "Size")
    private Long size;

    @Basic
    @Column(name = "PowerState")
    private POWER_STATE powerState;

    @Basic
    @Column(name = "LocationType")
    private LOCATION_TYPE locationType;

    @Basic
    @Column(name = "LocationTargetVid")
    private String locationTargetVid;

    @Basic
    @Column(name = "Criteria")
    private String criteria;

    /**
     * The column is not null, so a rule must have a position before it is persisted.
     */
    @Basic
    @Column(name = "Position", nullable = false)
    private Integer position;

    /**
     * Used together with secondCriteria. isNegativeSearchConditions looks at this condition only
     * when secondCriteria is non-empty.
     */
    @Basic
    @Column(name = "SecondCondition")
    private SEARCH_CONDITION secondCondition;

    @Basic
    @Column(name = "SecondCriteria")
    private String secondCriteria;


    public SEARCH_TYPE getType() {
        return type;
    }

    public PolicyRule setType(SEARCH_TYPE type) {
        this.type = type;
        return this;
    }

    public SEARCH_CONDITION getCondition() {
        return condition;
    }

    public PolicyRule setCondition(SEARCH_CONDITION condition) {
        this.condition = condition;
        return this;
    }

    public SEARCH_SIZE_TYPE getSizeType() {
        return sizeType;
    }

    public PolicyRule setSizeType(SEARCH_SIZE_TYPE sizeType) {
        this.sizeType = sizeType;
        return this;
    }

    public Long getSize() {
        return size;
    }

    /**
     * Converts size to megabytes using 1024-based factors chosen by sizeType. Both sizeType and
     * size must be non-null: switching on a null enum or unboxing a null size throws
     * NullPointerException.
     */
    public Long getSizeInMb() {

        Long rate = 1L;

        switch (getSizeType()) {
            case MB:
                rate = 1L;
                break;
            // GB and GIB share the same factor, so both count 1024 MB per unit.
            case GB:
            case GIB:
                rate = 1024L;
                break;
            case TB:
                rate = 1024L * 1024L;
                break;
        }

        // Example: a size of 2 with TB gives 2 * 1,048,576 = 2,097,152 MB, and a size of 3 with MB
        // returns 3. The multiplication is on long values and is not overflow-checked.
        return this.size * rate;
    }

    public Long getSizeInByte() {
        // Multiplies the megabyte figure by 1024 twice. For example, 1 GB becomes 1024 MB and then
        // 1,073,741,824 bytes. Past 2^23 TB the long product wraps around.
        return getSizeInMb() * 1024L * 1024L;
    }

    public PolicyRule setSize(Long size) {
        this.size = size;
        return this;
    }

    public POWER_STATE getPowerState() {
        return powerState;
    }

    public PolicyRule setPowerState(POWER_STATE powerState) {
        this.powerState = powerState;
        return this;
    }

    public LOCATION_TYPE getLocationType() {
        return locationType;
    }

    public PolicyRule setLocationType(LOCATION_TYPE locationType) {
        this.locationType = locationType;
        return this;
    }

    public String getLocationTargetVid() {
        return locationTargetVid;
    }

    public PolicyRule setLocationTargetVid(String locationTargetVid) {
        this.locationTargetVid = locationTargetVid;
        return this;
    }

    public String getCriteria() {
        return criteria;
    }

    public PolicyRule setCriteria(String criteria) {
        this.criteria = criteria;
        return this;
    }

    public Integer getPosition() {
        return position;
    }

    public PolicyRule setPosition(Integer position) {
        this.position = position;
        return this;
    }

    @Override
    public Long getId() {
        return id;
    }

    public PolicyRule setId(Long id) {
        this.id = id;
        return this;
    }

    /**
     * Rules have no display name, so callers of Identifiable.getName receive null for this entity.
     */
    @Override
    public String getName() {
        return null;
    }

    public PolicyRuleGroup getPolicyRuleGroup() {
        return policyRuleGroup;
    }

    public PolicyRule setPolicyRuleGroup(PolicyRuleGroup policyRuleGroup) {
        this.policyRuleGroup = policyRuleGroup;
        return this;
    }

    public SEARCH_CONDITION getSecondCondition() {
        return secondCondition;
    }

    public PolicyRule setSecondCondition(SEARCH_CONDITION secondCondition) {
        this.secondCondition = secondCondition;
        return this;
    }

    public String getSecondCriteria() {
        return secondCriteria;
    }

    public PolicyRule setSecondCriteria(String secondCriteria) {
        this.secondCriteria = secondCriteria;
        return this;
    }

    /**
     * Works out the hypervisor family by matching each HvType's string form as a prefix of the
     * search type's name. It tries VMWARE, HYPERV, AWS and PHYSICAL in that order and returns the
     * first match. Any type that matches none returns NONE. A null type throws
     * NullPointerException.
     */
    public HvType getHvType(){
        String searchType = getType().toString();
        if (searchType.startsWith(HvType.VMWARE.toString())) {
            return HvType.VMWARE;
        }
        if (searchType.startsWith(HvType.HYPERV.toString())) {
            return HvType.HYPERV;
        }
        if (searchType.startsWith(HvType.AWS.toString())) {
            return HvType.AWS;
        }
        if (searchType.startsWith(HvType.PHYSICAL.toString())) {
            return HvType.PHYSICAL;
        }
        return HvType.NONE;
    }

    /**
     * With a non-empty second criteria, the rule counts as negative only when both conditions are
     * negative. With null or empty second criteria, only the first condition decides. For example,
     * DOES_NOT_CONTAIN plus EQUAL with second criteria set gives false.
     */
    public boolean isNegativeSearchConditions(){
        if (StringUtils.isNotEmpty(getSecondCriteria())) {
            return isNegativeSearchCondition(getCondition()) && isNegativeSearchCondition(getSecondCondition());
        }
        return isNegativeSearchCondition(getCondition());
    }

    /**
     * Only DOES_NOT_EQUAL, DOES_NOT_CONTAIN and IS_NOT count as negative. A null condition throws
     * NullPointerException from the switch, including a null secondCondition reached because
     * secondCriteria is set.
     */
    private static boolean isNegativeSearchCondition(SEARCH_CONDITION searchCondition) {
        switch (searchCondition) {
            case DOES_NOT_EQUAL:
            case DOES_NOT_CONTAIN:
            case IS_NOT:
                return true;
            default:
                return false;
        }
    }

    /**
     * The rule counts as numeric as soon as size is set, whatever its search type or sizeType.
     */
    public boolean isSearchByNumberValue() {
        return getSize() != null;
    }

    @Override
    public String toString() {
        // Puts each field on its own line, and wraps the string fields and both second-condition
        // fields in single quotes.
        return "PolicyRule{" +
                "\nid=" + id +
                ",\n position=" + position +
                ",\n type=" + type +
                ",\n condition=" + condition +
                ",\n sizeType=" + sizeType +
                ",\n size=" + size +
                ",\n powerState=" + powerState +
                ",\n locationType=" + locationType +
                ",\n locationTargetVid='" + locationTargetVid + '\'' +
                ",\n criteria='" + criteria + '\'' +
                ",\n secondCondition='" + secondCondition + '\'' +
                ",\n secondCriteria='" + secondCriteria + '\'' +
                '}';
    }

    /**
     * Stored by ordinal, so new constants must go at the end. Reordering or inserting them changes
     * the meaning of saved rules. The leading word of each name is what getHvType matches against
     * HvType, so renaming a constant can change the family it returns.
     */
    public enum SEARCH_TYPE {
        BACKUP_OBJECT_NAME,
        BACKUP_OBJECT_LOCATION,

        VMWARE_VM_NAME,
        VMWARE_VM_TAG,
        VMWARE_VM_LOCATION,
        VMWARE_NAME_OF_VM_DATASTORE,
        VMWARE_NAME_OF_VM_NETWORK,
        VMWARE_SIZE_OF_VM,
        VMWARE_AMOUNT_OF_VM_RAM,
        VMWARE_NUMBER_OF_CPU,
        VMWARE_VM_POWER_STATE,
        VMWARE_IP_ADDRESS,
        VMWARE_REPLICA_NAME,
        VMWARE_REPLICA_LOCATION,
        VMWARE_NAME_OF_REPLICA_DATASTORE,
        VMWARE_NAME_OF_REPLICA_NETWORK,
        VMWARE_SIZE_OF_REPLICA,
        VMWARE_AMOUNT_OF_REPLICA_RAM,
        VMWARE_NUMBER_OF_REPLICA_CPU,

        HYPERV_VM_NAME,
        HYPERV_VM_LOCATION,
        HYPERV_VM_PATH,
        HYPERV_NAME_OF_NETWORK,
        HYPERV_SIZE_OF_VM,
        HYPERV_AMOUNT_OF_VM_RAM,
        HYPERV_NUMBER_OF_CPU,
        HYPERV_VM_POWER_STATE,
        HYPERV_IP_ADDRESS,
        HYPERV_REPLICA_NAME,
        HYPERV_REPLICA_LOCATION,
        HYPERV_REPLICA_PATH,
        HYPERV_NAME_OF_REPLICA_NETWORK,
        HYPERV_SIZE_OF_REPLICA,
        HYPERV_AMOUNT_OF_REPLICA_RAM,
        HYPERV_NUMBER_OF_REPLICA_CPU,

        AWS_EC2INSTANCE_NAME,
        AWS_EC2INSTANCE_TAG,
        AWS_EC2INSTANCE_LOCATION,
        AWS_EC2INSTANCE_NAME_OF_NETWORK,
        AWS_SIZE_OF_EC2INSTANCE,
        AWS_EC2INSTANCE_AMOUNT_OF_RAM,
        AWS_EC2INSTANCE_NUMBER_OF_CPU,
        AWS_EC2INSTANCE_POWER_STATE,
        AWS_EC2INSTANCE_IP_ADDRESS,
        AWS_REPLICA_NAME,
        AWS_REPLICA_LOCATION,
        AWS_SIZE_OF_REPLICA,

        PHYSICAL_SERVER_NAME,
        PHYSICAL_IP_ADDRESS,
        PHYSICAL_AMOUNT_OF_RAM,
        PHYSICAL_NUMBER_OF_CPU,
        PHYSICAL_SIZE,

        VMWARE_VM_TEMPLATE_NAME,
        VMWARE_VM_TEMPLATE_LOCATION,
        VMWARE_NAME_OF_VM_TEMPLATE_DATASTORE,
        VMWARE_NAME_OF_VM_TEMPLATE_NETWORK,
        VMWARE_SIZE_OF_VM_TEMPLATE
    }

    /**
     * Stored by ordinal like the other enums here. Only the three entries checked in
     * isNegativeSearchCondition are treated as negations.
     */
    public enum SEARCH_CONDITION {
        CONTAIN,
        DOES_NOT_CONTAIN,
        EQUAL,
        DOES_NOT_EQUAL,
        START_WITH,
        END_WITH,
        IS_MORE_THAN,
        IS_LESS_THAN,
        IS,
        IS_NOT
    }

    /**
     * Selects the multiplier in getSizeInMb: MB 1, GB and GIB 1024, TB 1,048,576.
     */
    public enum SEARCH_SIZE_TYPE {
        MB,
        GB,
        GIB,
        TB
    }

    public enum LOCATION_TYPE {
        VMWARE_HOST_AND_CLUSTER,
        VMWARE_VM_AND_TEMPLATES,
        HYPERV_HOSTS_AND_CLUSTERS,
        AWS_ACCOUNT,
        JOB_AND_GROUP,
        BACKUP_REPOSITORY
    }

    public enum POWER_STATE {
        ON,
        OFF,
        SUSPENDED,
        UNKNOWN
    }
}
