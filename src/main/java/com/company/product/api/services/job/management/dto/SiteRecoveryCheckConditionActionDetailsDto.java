/*
 * Configures a conditional step. It sets the condition kind and the resource type. It also sets
 * how the resource is matched, by name or id, with an equals, contains, starts-with or ends-with
 * test against searchString, or else the ip or hostname to reach. Finally it sets what the plan
 * does for a true and for a false result.
 */
package com.company.product.api.services.job.management.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The condition a step checks (a VM or instance exists or runs, an address answers) and what the
 * plan does when it holds and when it does not.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryCheckConditionActionDetailsDto {

    public enum CONDITION_TYPE {
        RESOURCE_EXISTS,
        RESOURCE_RUNNING,
        IP_HOSTNAME_REACHABLE
    }

    public enum RESOURCE_TYPE {
        VMWARE_VM,
        HYPERV_VM,
        EC2_INSTANCE
    }

    public enum IDENTIFICATION_METHOD {
        NAME,
        ID
    }

    public enum IDENTIFICATION_METHOD_OPTIONS {
        EQUALS,
        CONTAINS,
        STARTS_WITH,
        ENDS_WITH
    }

    public enum SOURCE_ENDPOINT {
        DIRECTOR,
        TRANSPORTER
    }

    public enum ACTION_TYPE {
        CONTINUE,
        STOP_AND_FAIL,
        END_SUCCESSFULLY,
        GO_TO_ANOTHER_ACTION
    }

    private CONDITION_TYPE conditionType;
    private RESOURCE_TYPE resourceType;
    private IDENTIFICATION_METHOD identificationMethod;
    private IDENTIFICATION_METHOD_OPTIONS identificationMethodOption;
    private String searchString;
    private SOURCE_ENDPOINT sourceEndpoint;
    private Long transporterId;
    private String ipHostname;
    /**
     * Each outcome has its own ACTION_TYPE. With GO_TO_ANOTHER_ACTION, the matching target uuid
     * names the step to jump to by that step's uuid.
     */
    private ACTION_TYPE actionIfTrueType;
    private String actionIfTrueTargetActionUuid;
    private ACTION_TYPE actionIfFalseType;
    private String actionIfFalseTargetActionUuid;
}
