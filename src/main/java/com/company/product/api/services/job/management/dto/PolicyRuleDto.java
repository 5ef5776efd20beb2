/*
 * Holds one selection rule in flat fields for every kind of criterion: a text criteria, a size
 * with its unit, a location with its target vid, and a power state, next to its SEARCH_TYPE and
 * SEARCH_CONDITION. Each rule also carries a boxed position, and a second condition and criteria
 * pair lets one rule hold two comparisons.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A rule that selects items for a job by name, location, size, power state or another property.
 */
@Data
@Accessors(chain = true)
public class PolicyRuleDto {

    private Long id;
    private SEARCH_TYPE type;
    private SEARCH_CONDITION condition;
    private SEARCH_SIZE_TYPE sizeType;
    /**
     * size is a boxed Long and sizeType names its unit from MB, GB, GIB or TB, so 20 with GB and
     * 20 with GIB are stored as different rules.
     */
    private Long size;
    private LOCATION_TYPE locationType;
    private String locationTargetVid;
    private POWER_STATE powerState;
    private String criteria;
    private Integer position;
    /**
     * Uses the same SEARCH_CONDITION type as the first pair; both fields may stay null.
     */
    private SEARCH_CONDITION secondCondition;
    private String secondCriteria;

    /**
     * Values are grouped by the prefixes VMWARE, HYPERV, AWS and PHYSICAL, plus two BACKUP_OBJECT
     * values. The VM template values sit at the end instead of with the other VMWARE values, so a
     * switch written prefix by prefix can miss them.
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

    public enum SEARCH_SIZE_TYPE {
        MB,
        GB,
        GIB,
        TB
    }

    /**
     * Paired with locationTargetVid. Besides hypervisor views, the values include JOB_AND_GROUP
     * and BACKUP_REPOSITORY.
     */
    public enum LOCATION_TYPE {
        VMWARE_HOST_AND_CLUSTER,
        VMWARE_VM_AND_TEMPLATES,
        HYPERV_HOSTS_AND_CLUSTERS,
        AWS_ACCOUNT,
        JOB_AND_GROUP,
        BACKUP_REPOSITORY
    }

    /**
     * Fills the powerState field. UNKNOWN is a value of its own, distinct from a field left null.
     */
    public enum POWER_STATE {
        ON,
        OFF,
        SUSPENDED,
        UNKNOWN
    }
}
