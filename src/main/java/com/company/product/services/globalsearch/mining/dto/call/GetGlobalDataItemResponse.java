/*
 * Result of a global search: the found items in list and a count in total, which is set
 * independently of the list's size.
 */
package com.company.product.services.globalsearch.mining.dto.call;

import com.company.product.services.globalsearch.mining.dto.GlobalDataItemDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class GetGlobalDataItemResponse {
    private List<GlobalDataItemDto> list;
    private long total;
}
