/*
 * Pairs an agent session's state with the applications opened in it. Lombok builds both
 * constructors, and the all-arguments one takes the state first, then the list.
 */
package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * State of an agent session, with the applications opened in it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentSessionStateDto {

    private ApiConstants.RECOVERY_SESSION_STATE state;

    private List<OlrSessionInfoDto> olrSessions;
}
