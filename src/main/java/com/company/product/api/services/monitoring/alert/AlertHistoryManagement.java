/*
 * Declares the alert history calls that a client makes remotely, each scoped to one hypervisor
 * type, and each failing with the checked AlertHistoryManagementException.
 */
package com.company.product.api.services.monitoring.alert;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertHistoryRequestDto;
import com.company.product.api.services.monitoring.alert.dto.AlertHistorySummaryDto;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remoting API of the AlertHistoryManagement action; AlertHistoryFacade implements it.
 */
public interface AlertHistoryManagement {

    ListResponse<AlertHistoryDto> listAlertHistory(AlertHistoryRequestDto requestDto) throws AlertHistoryManagementException;

    AlertHistorySummaryDto getAlertHistorySummary(ApiConstants.HvType hvType) throws AlertHistoryManagementException;

    /**
     * Dismisses several entries in one call, taking their vids as an array together with the
     * hypervisor type.
     */
    void dismissAlertHistory(String[] vids, ApiConstants.HvType hvType) throws AlertHistoryManagementException;
}
