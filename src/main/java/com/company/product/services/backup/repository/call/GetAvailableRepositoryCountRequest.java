/*
 * Chainable request options for counting available repositories, with a federated-member flag and
 * a fencing filter of its own.
 */
package com.company.product.services.backup.repository.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetAvailableRepositoryCountRequest {
  private boolean skipFederatedRepositoryMembers;

  private FENCING_FILTER fencingFilter = FENCING_FILTER.NONE;

  /**
   * LOCAL_ONLY skips federated members and also fencing-assigned repositories; SKIP_FEDERATED only
   * skips federated members.
   */
  public static GetAvailableRepositoryCountRequest LOCAL_ONLY =
      new GetAvailableRepositoryCountRequest().setSkipFederatedRepositoryMembers(true).setFencingFilter(GetAvailableRepositoryCountRequest.FENCING_FILTER.SKIP_ASSIGNED);

  public static GetAvailableRepositoryCountRequest SKIP_FEDERATED =
      new GetAvailableRepositoryCountRequest().setSkipFederatedRepositoryMembers(true).setFencingFilter(GetAvailableRepositoryCountRequest.FENCING_FILTER.NONE);

  /**
   * A separate enum type from the one in GetAvailableRepositoriesRequest, and it has no
   * INCLUDE_ASSIGNED_ONLY value.
   */
  public enum FENCING_FILTER {
    NONE,
    SKIP_ASSIGNED
  }
}
