/*
 * Holds the inputs for a disk scan: agent session, scan type, timeout, disks to scan, backup and
 * job identifiers, and a StopListener.
 */
package com.company.product.services.scanserver.core.call;

import com.company.product.services.core.progress.StopListener;
import com.company.product.services.job.management.core.model.JobOptions;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@ToString
public class ScanDisksRequest {

  private String agentSession;

  private JobOptions.SCAN_TYPE scanType;

  /**
   * Boxed Integer, so it stays null when no timeout is set.
   */
  private Integer scanTimeout;

  private Map<String, String> disks;

  private String backupName;

  private String jobObjectVid;

  private StopListener stopListener;
}
