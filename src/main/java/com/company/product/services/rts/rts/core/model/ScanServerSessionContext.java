/*
 * Pairs an agent session context with a disk mount context; Lombok adds getters, chainable setters
 * and toString.
 */
package com.company.product.services.rts.rts.core.model;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
public class ScanServerSessionContext {
    private AgentSessionContext agentSessionContext;
    private DiskMountSessionContext diskMountSessionContext;

}
