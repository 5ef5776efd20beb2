/*
 * Names the original storage and the snapshot to export, plus the stop listener to use. Instances
 * come from the static factory or from the implicit public constructor followed by the chained
 * setters. Lombok supplies only the getters; each setter is written out by hand and returns this.
 */
package com.company.product.services.storagesnapshot.call;

import com.company.product.services.core.progress.StopListener;

import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(chain = true) @Getter
public class ExportStorageSnapshotRequest {

  private String originalStorageVid;
  private String snapshotId;
  private StopListener stopListener;

  /**
   * Applies the three setters in turn; none of the arguments is checked, so any of them may be
   * null.
   */
  public static ExportStorageSnapshotRequest exportStorageSnapshotRequest(String originalStorageVid,
                                                                          String snapshotId,
                                                                          StopListener stopListener) {
    return new ExportStorageSnapshotRequest().setOriginalStorageVid(originalStorageVid)
                                             .setSnapshotId(snapshotId)
                                             .setStopListener(stopListener);
  }

  public ExportStorageSnapshotRequest setOriginalStorageVid(String originalStorageVid) {
    this.originalStorageVid = originalStorageVid;
    return this;
  }

  public ExportStorageSnapshotRequest setSnapshotId(String snapshotId) {
    this.snapshotId = snapshotId;
    return this;
  }

  public ExportStorageSnapshotRequest setStopListener(StopListener stopListener) {
    this.stopListener = stopListener;
    return this;
  }
}
