/*
 * Describes an opened application by two paths and its kind. The all-arguments constructor takes
 * uiPath, then path, then appType.
 */
package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An application opened for item recovery in a session: its path as shown and as stored, and its kind.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OlrSessionInfoDto {

    private String uiPath;

    private String path;

    private ApiConstants.RECOVERY_APP_TYPE appType;
}
