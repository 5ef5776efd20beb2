/*
 * Describes one antivirus program: its name, launch command and arguments, service names and known
 * exit codes, with chainable Lombok setters.
 */
package com.company.product.services.scanserver.core.call;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@ToString
public class AntivirusInfo {

  private String name;

  private String commandLineParameters;

  private String executableFilePath;

  private String serviceName;

  private String serviceOtherName;

  /**
   * Null until set, since no default list is created.
   */
  private List<AntivirusExitCodeInfo> exitCodes;
}
