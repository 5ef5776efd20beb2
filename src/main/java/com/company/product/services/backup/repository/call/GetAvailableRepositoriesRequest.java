/*
 * Chainable request options for listing available repositories: whether to skip federated
 * repository members, and how to filter by fencing assignment.
 */
package com.company.product.services.backup.repository.call;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class GetAvailableRepositoriesRequest {
  private boolean skipFederatedRepositoryMembers;

  /**
   * Defaults to NONE, so a new request applies no fencing filter unless one is set.
   */
  private FENCING_FILTER fencingFilter = FENCING_FILTER.NONE;

  /**
   * ALL keeps every default; SKIP_FEDERATED changes only the federated flag.
   */
  public static GetAvailableRepositoriesRequest ALL = new GetAvailableRepositoriesRequest();

  public static GetAvailableRepositoriesRequest SKIP_FEDERATED =
      new GetAvailableRepositoriesRequest().setSkipFederatedRepositoryMembers(true);

  public enum FENCING_FILTER {
    NONE,
    SKIP_ASSIGNED,
    INCLUDE_ASSIGNED_ONLY
  }
}
