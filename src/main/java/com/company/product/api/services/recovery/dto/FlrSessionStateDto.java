/*
 * Reports a file level session's state, its last download operation, whether downloads are running
 * and its opened applications. The all-arguments constructor takes these in that order, and
 * activeDownloads is read through isActiveDownloads.
 */
package com.company.product.api.services.recovery.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * State of a file level recovery session: its last download and whether downloads run, with the applications opened in it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FlrSessionStateDto {

    private ApiConstants.RECOVERY_SESSION_STATE state;

    private String lastDownloadOperationId;

    private boolean activeDownloads;

    private List<OlrSessionInfoDto> olrSessions;
}
