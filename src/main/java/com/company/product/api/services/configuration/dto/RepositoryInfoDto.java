/*
 * Describes one repository by storage type and a map from capability type to Boolean; a capability
 * missing from the map yields null from get.
 */
package com.company.product.api.services.configuration.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RepositoryInfoDto {

    private ApiConstants.REPOSITORY_DATA_STORAGE_TYPE dataStorageType;
    private Map<ApiConstants.REPOSITORY_CAPABILITY_TYPE, Boolean> repositoryCaps;
}
