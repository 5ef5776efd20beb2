/*
 * Response that wraps a single StorageStatisticDto, built through the all-arguments constructor.
 */
package com.company.product.services.backup.repository.call;

import com.company.product.services.backup.repository.dto.StorageStatisticDto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class GetStorageStatisticResponse {

  private StorageStatisticDto storageStatisticDto;

}
