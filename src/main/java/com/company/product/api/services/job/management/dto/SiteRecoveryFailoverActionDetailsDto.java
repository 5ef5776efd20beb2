/*
 * Groups the objects and containers of a failover step with its exclusions and options. Unlike
 * failback, it has no target location choice and carries a PolicyRuleGroupDto for selecting
 * objects by rule.
 */
package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * What a failover step recovers: its objects and containers, the items left out and the rules that
 * select objects.
 */
@Data
@Accessors(chain = true)
public class SiteRecoveryFailoverActionDetailsDto {

    private List<SiteRecoveryFailoverActionDetailsObjectDto> objects;
    private List<SiteRecoveryFailoverActionDetailsContainerDto> containers;
    private boolean powerSourceVmsOff;
    private String[] excludedVid;
    private PolicyRuleGroupDto policyRuleGroup;
}
