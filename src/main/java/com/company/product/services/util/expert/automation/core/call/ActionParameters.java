/*
 * Carries the values for a workflow run, keyed by parameter; chained setters return the instance,
 * which lets EMPTY be built in one expression around an immutable empty map.
 */
package com.company.product.services.util.expert.automation.core.call;

import com.company.product.services.util.expert.automation.core.ExpertAutomationConstants;

import java.util.Collections;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@ToString
@Getter
@Setter
@Accessors(chain = true)
public class ActionParameters {

    public static final ActionParameters EMPTY = new ActionParameters().setMapping(Collections.emptyMap());

    private Map<ExpertAutomationConstants.PARAMETER, Object> mapping;
}
