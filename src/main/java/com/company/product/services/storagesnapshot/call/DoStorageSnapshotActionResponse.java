/*
 * Carries the outcome of a snapshot action: a result, an optional snapshot id and failure reason,
 * and a retry flag, all with public chained setters. The factories preset the result, and callers
 * test it through isSucceeded and isFailed.
 */
package com.company.product.services.storagesnapshot.call;

import static com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse.RESULT.FAILED;
import static com.company.product.services.storagesnapshot.call.DoStorageSnapshotActionResponse.RESULT.SUCCEEDED;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

public class DoStorageSnapshotActionResponse {

  public enum RESULT {SUCCEEDED, FAILED}

  @Getter @Setter @Accessors(chain = true)
  private RESULT result;

  @Getter @Setter @Accessors(chain = true)
  private String snapshotId;

  @Getter @Setter @Accessors(chain = true)
  private String reason;

  @Getter @Setter @Accessors(chain = true)
  private boolean canRetry;

  /**
   * Compares from the constant side, so a response built with new and given no result returns
   * false both here and from isFailed.
   */
  public boolean isSucceeded() {
    return SUCCEEDED.equals(result);
  }

  public boolean isFailed() {
    return FAILED.equals(result);
  }

  public static DoStorageSnapshotActionResponse succeeded() {
    return new DoStorageSnapshotActionResponse().setResult(SUCCEEDED);
  }

  /**
   * canRetry stays false unless the two-argument overload is used.
   */
  public static DoStorageSnapshotActionResponse failed() {
    return new DoStorageSnapshotActionResponse().setResult(FAILED);
  }

  public static DoStorageSnapshotActionResponse failed(String reason) {
    return new DoStorageSnapshotActionResponse().setResult(FAILED).setReason(reason);
  }

  public static DoStorageSnapshotActionResponse failed(String reason, boolean canRetry) {
    return new DoStorageSnapshotActionResponse().setResult(FAILED).setReason(reason).setCanRetry(canRetry);
  }
}
