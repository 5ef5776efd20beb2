/*
 * Holds two lists of vids, leaf then container, which is also the argument order of the all-args
 * constructor. Neither list has a default, so both start null.
 */
package com.company.product.api.services.multitenancy.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Vids of the leaf and container inventory items that other tenants have assigned.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AssignedInventoriesFromOthersDto {

    private List<String> leafVids;

    private List<String> containerVids;
}
