/*
 * Carries a success flag, a reason, an agent session id and antivirus details, with chainable
 * setters.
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
public class TestAntivirusAvailableResponse {

  /**
   * Lombok names its accessors isSuccess() and setSuccess().
   */
  private boolean isSuccess = false;

  private String reason;

  private String agentSessionUuid;

  private AntivirusInfo antivirusInfo;
}
