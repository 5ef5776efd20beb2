/*
 * Carries an agent session identifier, a running count and the agent's state, with chainable
 * Lombok setters and toString.
 */
package com.company.product.services.scanserver.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@ToString
public class RegisterScanServerObject {

  private String agentSessionUuid;

  private Integer runningCount;

  /**
   * Null until set, as no default state is given.
   */
  private AGENT_STATE agentState;

  public enum AGENT_STATE {
    NONE,
    COMPLETE,
    UNINSTALL
  }
}
