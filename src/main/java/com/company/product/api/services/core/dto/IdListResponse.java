/*
 * Wraps a list of Long ids in one object, built either empty or directly from the list.
 */
package com.company.product.api.services.core.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Accessors(chain = true)
public class IdListResponse {

    private List<Long> idList;
}
