/*
 * Reports the outcome of a connection test and can only be built through the fail and succeed
 * factories, because the constructor is private.
 */
package com.company.product.services.externaldatabase.core.call;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@ToString
@Accessors(chain = true)
public class TestConnectionResponse {
  /**
   * For a boolean field named isOk, Lombok generates isOk() and setOk().
   */
  private boolean isOk;
  private String reason;
  private String productVersion;

  private TestConnectionResponse() {
    super();
  }

  public static TestConnectionResponse fail(String reason) {
    return new TestConnectionResponse()
        .setOk(false)
        .setReason(reason);
  }

  /**
   * Reason is an empty string rather than null here. After fail, productVersion stays null.
   */
  public static TestConnectionResponse succeed(String productVersion) {
    return new TestConnectionResponse()
        .setOk(true)
        .setReason("")
        .setProductVersion(productVersion);
  }
}
