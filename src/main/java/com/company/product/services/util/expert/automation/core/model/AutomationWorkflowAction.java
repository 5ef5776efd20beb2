/*
 * Declares what every workflow action shares: the workflow it belongs to and its index among that
 * workflow's actions. The setters return the action, so calls can be chained.
 */
package com.company.product.services.util.expert.automation.core.model;

import com.company.product.services.core.model.Identifiable;

/**
 * One step of an automation workflow, kept in its own table per kind of action; its index gives
 * its place among the workflow's actions.
 */
public interface AutomationWorkflowAction extends Identifiable {

    AutomationWorkflow getWorkflow();

    AutomationWorkflowAction setWorkflow(AutomationWorkflow workflow);

    Integer getIndex();

    AutomationWorkflowAction setIndex(Integer index);
}
