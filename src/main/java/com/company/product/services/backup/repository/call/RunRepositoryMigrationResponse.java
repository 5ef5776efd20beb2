/*
 * Outcome of a repository migration run: a result of OK, FAILED or STOPPED, plus reason texts and
 * flags for retrying and continuing.
 */
package com.company.product.services.backup.repository.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class RunRepositoryMigrationResponse {
  public enum ERROR_TYPE {
    BM001,
    BM002,
    BM003,
    BM005,
    BM006,
    BM007,
    BM008,
    BM009,
    BM009REPO,
    BM012,
    BM013,
    BM014,
    BM015,
    BM016,
    BM017,
    BM018
  }

  /**
   * Package-private, so code outside this package builds results with the static factories and
   * reads them through isSuccess, isStopped and isFailed.
   */
  enum RESULT {
    OK,
    FAILED,
    STOPPED
  }

  private RESULT result;
  private String reason;
  private String federatedRepositoryReason;
  private boolean retry;
  /**
   * Stays true unless a caller sets it; none of the factories change it or
   * relatedToTargetRepository.
   */
  private boolean continueToOtherBackups = true;
  private boolean relatedToTargetRepository = false;

  public static RunRepositoryMigrationResponse succeeded() {
    return new RunRepositoryMigrationResponse().setResult(RESULT.OK);
  }

  /**
   * Only a failure carries a retry flag; the other factories leave it false.
   */
  public static RunRepositoryMigrationResponse failed(boolean retry) {
    return new RunRepositoryMigrationResponse().setResult(RESULT.FAILED).setRetry(retry);
  }

  public static RunRepositoryMigrationResponse stopped() {
    return new RunRepositoryMigrationResponse().setResult(RESULT.STOPPED);
  }

  /**
   * On an instance built without a factory, result is null and isSuccess, isStopped and isFailed
   * all return false.
   */
  public boolean isSuccess() {
    return RESULT.OK.equals(getResult());
  }

  public boolean isStopped() {
    return RESULT.STOPPED.equals(getResult());
  }

  public boolean isFailed() {
    return RESULT.FAILED.equals(getResult());
  }

  @Override
  public String toString() {
    // Includes every field except federatedRepositoryReason.
    return "RunRepositoryMigrationResponse{" +
        "result=" + result +
        ", reason=" + reason +
        ", retry=" + retry +
        ", continueToOtherBackups=" + continueToOtherBackups +
        ", relatedToTargetRepository=" + relatedToTargetRepository +
        '}';
  }
}
