/*
 * Lombok generates chained getters and setters that return this. The condition type and the two
 * action types are required columns; all other fields are nullable and only some of them matter
 * for a given condition type, which this class does not check itself.
 */
package com.company.product.services.job.management.core.model;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Details of a site recovery action that checks a condition (a VM exists or runs, an address
 * answers) and goes on, stops or jumps to another action by the result.
 */
@Entity
@Table(name = "SiteRecoveryCheckConditionActionDetails")
@Access(AccessType.FIELD)
@Getter
@Setter
@Accessors(chain = true)
public class SiteRecoveryCheckConditionActionDetails {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * All enums here are stored by ordinal: add new constants only at the end.
     */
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

    /**
     * Where the reachability of an IP address or host name is checked from.
     */
    public enum SOURCE_ENDPOINT {
        DIRECTOR,
        TRANSPORTER
    }

    /**
     * What the plan does after the check, for a true and for a false result.
     */
    public enum ACTION_TYPE {
        CONTINUE,
        STOP_AND_FAIL,
        END_SUCCESSFULLY,
        GO_TO_ANOTHER_ACTION
    }

    /**
     * Required, so it must be set before the row is saved.
     */
    @Basic
    @Column(name = "ConditionType", nullable = false)
    private CONDITION_TYPE conditionType;

    /**
     * Nullable, as it matters only when a resource is checked and not for reachability; the same
     * holds for the identification fields and the search string below.
     */
    @Basic
    @Column(name = "ResourceType", nullable = true)
    private RESOURCE_TYPE resourceType;

    @Basic
    @Column(name = "IdentificationMethod", nullable = true)
    private IDENTIFICATION_METHOD identificationMethod;

    @Basic
    @Column(name = "IdentificationMethodOption", nullable = true)
    private IDENTIFICATION_METHOD_OPTIONS identificationMethodOption;

    @Basic
    @Column(name = "SearchString", nullable = true)
    private String searchString;

    /**
     * Nullable; together with transporterId and ipHostname, it belongs to the reachability check.
     */
    @Basic
    @Column(name = "SourceEndpoint", nullable = true)
    private SOURCE_ENDPOINT sourceEndpoint;

    /**
     * Nullable; nothing in this class ties it to sourceEndpoint.
     */
    @Basic
    @Column(name = "TransporterId", nullable = true)
    private Long transporterId;

    @Basic
    @Column(name = "IpHostname", nullable = true)
    private String ipHostname;

    /**
     * Required for both outcomes, so a true and a false action must both be set before saving.
     */
    @Basic
    @Column(name = "ActionIfTrueType", nullable = false)
    private ACTION_TYPE actionIfTrueType;

    /**
     * Nullable; nothing in this class requires it when actionIfTrueType is GO_TO_ANOTHER_ACTION,
     * or clears it otherwise.
     */
    @Basic
    @Column(name = "ActionIfTrueTargetActionUuid", nullable = true)
    private String actionIfTrueTargetActionUuid;

    @Basic
    @Column(name = "ActionIfFalseType", nullable = false)
    private ACTION_TYPE actionIfFalseType;

    /**
     * Nullable, and like the true branch, not checked against actionIfFalseType here.
     */
    @Basic
    @Column(name = "ActionIfFalseTargetActionUuid", nullable = true)
    private String actionIfFalseTargetActionUuid;
}
