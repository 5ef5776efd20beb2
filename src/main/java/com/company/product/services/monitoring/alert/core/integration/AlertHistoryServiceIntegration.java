/*
 * Per-hypervisor contract behind AlertHistoryService, which selects an implementation by
 * hypervisor type. Every method reports failures as AlertHistoryServiceIntegrationException.
 */
package com.company.product.services.monitoring.alert.core.integration;

import com.company.product.api.services.monitoring.alert.dto.AlertHistorySummaryDto;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesResponse;

/**
 * The alerts raised on the monitored items of one hypervisor type.
 */
public interface AlertHistoryServiceIntegration {

    AlertHistorySummaryDto getAlertHistorySummary() throws AlertHistoryServiceIntegrationException;

    /**
     * Receives the vids of the alerts to dismiss, as passed on by AlertHistoryService.
     */
    void dismissAlertHistory(String[] vidList) throws AlertHistoryServiceIntegrationException;

    /**
     * The request also carries the hypervisor type that the service used to pick this integration.
     */
    AlertHistoriesResponse listAlertHistories(AlertHistoriesRequest request) throws AlertHistoryServiceIntegrationException;

    /**
     * Mails the alerts raised since the last mail to the addresses of their templates.
     */
    void sendMail() throws AlertHistoryServiceIntegrationException;
}
