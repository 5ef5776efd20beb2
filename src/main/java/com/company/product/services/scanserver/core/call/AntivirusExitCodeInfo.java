/*
 * Holds one antivirus exit code with its description and type; Lombok makes the setters chainable
 * by returning this.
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
public class AntivirusExitCodeInfo {

  private Integer value;

  private String description;

  private String type;
}
