/*
 * Holds only a session's state. The no-argument constructor leaves it null, and the one-argument
 * constructor sets it.
 */
package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * State of a recovery session.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SessionStateDto {

    private ApiConstants.RECOVERY_SESSION_STATE state;
}
