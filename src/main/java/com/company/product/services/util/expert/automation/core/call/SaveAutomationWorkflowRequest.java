/*
 * Carries a workflow's id, name, description, enabled flag and single trigger condition, plus its
 * actions.
 */
package com.company.product.services.util.expert.automation.core.call;

import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflowAction;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class SaveAutomationWorkflowRequest {

    private Long id;

    private String name;

    private String description;

    private Boolean enabled;

    private ExpertAutomationConstants.TRIGGER_CONDITION triggerCondition;

    /**
     * The wildcard accepts a list of any concrete action type, such as RunShellScriptAction, but
     * allows adding nothing except null through it.
     */
    private List<? extends AutomationWorkflowAction> actions;
}
