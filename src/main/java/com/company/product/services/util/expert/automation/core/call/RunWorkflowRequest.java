/*
 * Request to run workflows, holding the trigger conditions as an array and the parameter values
 * for the run, with chained Lombok setters that return the instance.
 */
package com.company.product.services.util.expert.automation.core.call;

import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class RunWorkflowRequest {

    private ExpertAutomationConstants.TRIGGER_CONDITION[] triggerConditions;

    private ActionParameters parameters;
}
