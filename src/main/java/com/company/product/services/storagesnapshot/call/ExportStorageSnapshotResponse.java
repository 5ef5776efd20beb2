/*
 * Reports whether a snapshot export succeeded and holds the volume WWN, exported volume id, target
 * name and a failure reason. The factories set only the result and the optional reason. Callers
 * fill in the other fields through the hand-written chained setters, and Lombok generates the
 * getters.
 */
package com.company.product.services.storagesnapshot.call;

import static com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse.RESULT.FAILED;
import static com.company.product.services.storagesnapshot.call.ExportStorageSnapshotResponse.RESULT.SUCCEEDED;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(chain = true) @Getter
public class ExportStorageSnapshotResponse {

  public enum RESULT {SUCCEEDED, FAILED}

  private RESULT result;
  private String volumeWwn;
  private String exportedVolumeId;
  private String targetName;
  private String reason;

  /**
   * The volume and target fields of the returned response stay null until the caller sets them.
   */
  public static ExportStorageSnapshotResponse succeeded() {
    return new ExportStorageSnapshotResponse().setResult(SUCCEEDED);
  }

  public static ExportStorageSnapshotResponse failed() {
    return new ExportStorageSnapshotResponse().setResult(FAILED);
  }

  public static ExportStorageSnapshotResponse failed(String reason) {
    return new ExportStorageSnapshotResponse().setResult(FAILED).setReason(reason);
  }

  /**
   * A null result, as left by the implicit constructor, makes both this method and isFailed return
   * false.
   */
  public boolean isSucceeded() {
    return SUCCEEDED.equals(result);
  }

  public boolean isFailed() {
    return FAILED.equals(result);
  }

  public ExportStorageSnapshotResponse setResult(RESULT result) {
    this.result = result;
    return this;
  }

  public ExportStorageSnapshotResponse setVolumeWwn(String volumeWwn) {
    this.volumeWwn = volumeWwn;
    return this;
  }

  public ExportStorageSnapshotResponse setExportedVolumeId(String exportedVolumeId) {
    this.exportedVolumeId = exportedVolumeId;
    return this;
  }

  public ExportStorageSnapshotResponse setTargetName(String targetName) {
    this.targetName = targetName;
    return this;
  }

  public ExportStorageSnapshotResponse setReason(String reason) {
    this.reason = reason;
    return this;
  }
}
