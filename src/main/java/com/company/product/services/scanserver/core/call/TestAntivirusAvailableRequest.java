/*
 * Bundles a scan server id, a CreateAgentRequest and a needCorrectPlatform flag, with chainable
 * Lombok setters and toString.
 */
package com.company.product.services.scanserver.core.call;

import com.company.product.services.rts.rts.core.call.CreateAgentRequest;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@ToString
public class TestAntivirusAvailableRequest {

  private Long scanServerId;

  private CreateAgentRequest createAgentRequest;

  /**
   * Primitive, so it is false unless set.
   */
  private boolean needCorrectPlatform;
}
