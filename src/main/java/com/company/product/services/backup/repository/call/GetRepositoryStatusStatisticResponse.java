/*
 * Response pairing a total repository count with a RepositoryStatusDto, set through the
 * all-arguments constructor or chained setters.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.dto.RepositoryStatusDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class GetRepositoryStatusStatisticResponse {
  private int totalCount;
  private RepositoryStatusDto repoStatus;
}
