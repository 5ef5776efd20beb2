/*
 * Describes one create or destroy operation on a storage snapshot. The constructor and setters are
 * private, so callers can get instances only from the two factories and cannot change the fields
 * afterwards; only the getters are public.
 */
package com.company.product.services.storagesnapshot.call;

import com.company.product.services.core.progress.StopListener;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true) @Getter @Setter(AccessLevel.PRIVATE)
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class DoStorageSnapshotActionRequest {

  /**
   * Final and fixed by whichever factory is used; it is the only constructor argument.
   */
  private final SNAPSHOT_ACTION action;

  private String storageVid;
  private String snapshotId;
  private String exportedVolumeId;
  private String snapshotDescription;
  private StopListener stopListener;
  private int currentRunCount;

  /**
   * Sets the storage, snapshot and exported-volume ids; the description and stop listener stay
   * null and currentRunCount stays 0.
   */
  public static DoStorageSnapshotActionRequest destroySnapshotRequest(String storageVid, String snapshotId, String exportedVolumeId) {
    return new DoStorageSnapshotActionRequest(SNAPSHOT_ACTION.DESTROY).setStorageVid(storageVid).setSnapshotId(snapshotId).setExportedVolumeId(exportedVolumeId);
  }

  /**
   * Leaves exportedVolumeId null and passes the caller's run count through unchanged.
   */
  public static DoStorageSnapshotActionRequest createSnapshotRequest(String storageVid,
                                                                     String snapshotId,
                                                                     String snapshotDescription,
                                                                     StopListener stopListener,
                                                                     int currentRunCount) {
    return new DoStorageSnapshotActionRequest(SNAPSHOT_ACTION.CREATE).setStorageVid(storageVid)
                                                     .setSnapshotId(snapshotId)
                                                     .setSnapshotDescription(snapshotDescription)
                                                     .setStopListener(stopListener)
                                                     .setCurrentRunCount(currentRunCount);
  }

  public enum SNAPSHOT_ACTION { CREATE, DESTROY }
}
