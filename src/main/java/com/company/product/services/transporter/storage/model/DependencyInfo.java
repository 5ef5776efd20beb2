/*
 * Holds one dependency: a file name, a successOn int array and an optional flag. The private
 * constructor leaves the static dependsOn factory as the only way to build one, and Lombok adds
 * chained setters.
 */
package com.company.product.services.transporter.storage.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@EqualsAndHashCode
@ToString
public class DependencyInfo {

  public static DependencyInfo dependsOn(String fileName, int[] successOn, boolean optional) {
    return new DependencyInfo(fileName, successOn, optional);
  }

  private String fileName;

  private int[] successOn;

  private boolean optional;

  private DependencyInfo(String fileName, int[] successOn, boolean optional) {
    this.fileName = fileName;
    this.successOn = successOn;
    this.optional = optional;
  }

}
