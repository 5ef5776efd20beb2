/*
 * Response wrapper for the folder listing that NasDiscovery.getFolders returns; items is null
 * until set.
 */
package com.company.product.api.hypervisors.nas.discovery.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ListNasFolderResponseDto {

    private List<NasFolderItemDto> items;
}
