/*
 * Extends RecoveryResponse with the outcome of scanning disks: backup and job identifiers,
 * antivirus name, log text, result type, timeout flag and disk map. Nested ScanLog groups one
 * server's scan details and infected files.
 */
package com.company.product.services.scanserver.core.call;

import com.company.product.services.rts.rts.core.call.RecoveryResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@ToString
public class ScanDiskResponse extends RecoveryResponse {

  private String backupName;

  private String jobObjectVid;

  private String scanLog;

  private String avName;

  private boolean targetHostIsScanServer;

  private SCAN_RESULT_TYPE type;

  /**
   * Lombok drops the "is" prefix, so the accessors are isTimeout() and setTimeout().
   */
  private boolean isTimeout;

  private Map<String, String> disks;

  public enum SCAN_RESULT_TYPE {
    SUCCESS,
    INFECTED,
    WARNING,
    ERROR
  }

  /**
   * Returns ScanDiskResponse instead of the parent type, so a chain such as
   * setFailed(true).setType(ERROR) still reaches this class's setters.
   */
  @Override
  public ScanDiskResponse setFailed(boolean isFailed) {
    super.setFailed(isFailed);
    return this;
  }

  @Getter
  @Setter
  @AllArgsConstructor
  @NoArgsConstructor
  @Accessors(chain = true)
  public static class ScanLog {
    private String scanServerName;

    private String antivirusName;

    private String detail;

    private String scanLogPath;

    /**
     * Starts as an empty list, so adding needs no null check unless a setter or the constructor
     * replaces it.
     */
    private List<String> infectedFiles = new ArrayList<>();
  }
}
