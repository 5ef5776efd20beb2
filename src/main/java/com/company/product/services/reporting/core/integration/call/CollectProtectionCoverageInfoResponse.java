/*
 * One section of the protection coverage report per kind of item, built by a ReportingIntegration
 * and filled through chained setters. The item, parent and sub-item lists are separate
 * ProtectionInfoDto values, and the weight orders the sections. The verification counts start as
 * an empty EnumMap, so entries can be added without a null check.
 */
package com.company.product.services.reporting.core.integration.call;

import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;

import java.util.EnumMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The protection coverage of the items of one kind: which are protected (by which jobs and
 * savepoints) and which are not, with their parents and sub-items where the kind has them.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CollectProtectionCoverageInfoResponse {

    /**
     * False when the hypervisor type has nothing to report on (no inventory of it).
     */
    private boolean enabled = true;

    /**
     * What the section's title adds for this kind of item (e.g. the hypervisor's name).
     */
    private String titleSuffix;

    /**
     * The title suffix of the parent items' section, for kinds that have parents.
     */
    private String parentTitleSuffix;

    /**
     * The title suffix of the sub-items' section, for kinds that have sub-items.
     */
    private String subTypeTitleSuffix;

    /**
     * Each of the ProtectionInfoDto fields is null until an integration sets it.
     */
    private ProtectionInfoDto protectedItemsInfo;

    private ProtectionInfoDto unprotectedItemsInfo;

    private ProtectionInfoDto protectedParentItemsInfo;

    private ProtectionInfoDto unprotectedParentItemsInfo;

    private ProtectionInfoDto protectedSubItemsInfo;

    /**
     * Orders the sections of the report: lower weights come first.
     */
    private int weight;

    /**
     * How many protected items are in each state of verification.
     */
    private Map<JobExecutionStep.VERIFICATION_STATE, Integer> verificationStates = new EnumMap<>(JobExecutionStep.VERIFICATION_STATE.class);
}
