/*
 * Tracks one switch or migration run: its kind, its lifecycle state, a failure reason and the
 * listener for its progress.
 */
package com.company.product.services.externaldatabase.core.dto;

import com.company.product.services.core.progress.ProgressListener;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
public class SwitchDatabaseState {
  public enum STATE {
    ABSENT, RUNNING, FAILED, SUCCEEDED
  }

  public enum TYPE {
    SWITCH, MIGRATE
  }

  private TYPE type;
  private STATE state;
  /**
   * Nothing here ties failureReason to FAILED, so the setters accept any combination.
   */
  private String failureReason;
  private ProgressListener progressListener;
}
