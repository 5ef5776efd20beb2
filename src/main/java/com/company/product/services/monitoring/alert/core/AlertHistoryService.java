/*
 * Looks up the AlertHistoryServiceIntegration registered for a hypervisor type and forwards list,
 * summary and dismiss calls to it. Each public method catches only
 * AlertHistoryServiceIntegrationException, reports it through the monitoring alerter and rethrows
 * the same instance. Callers therefore see the original exception, while runtime exceptions pass
 * through without being reported.
 */
package com.company.product.services.monitoring.alert.core;

import com.company.product.api.services.monitoring.alert.dto.AlertHistorySummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertHistoriesResponse;
import com.company.product.services.monitoring.alert.core.integration.AlertHistoryServiceIntegration;
import com.company.product.services.monitoring.alert.core.integration.AlertHistoryServiceIntegrationException;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Routes alert history calls to the integration of their hypervisor type.
 */
@Service
public class AlertHistoryService {

    /**
     * The monitoring alerter, selected by its qualifier.
     */
    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    /**
     * Resolves the integration from the locator's registry on every call. A type with no
     * registered integration becomes an AlertHistoryServiceIntegrationException whose cause is a
     * FeatureNotSupportedException, so it is alerted and rethrown like any integration failure.
     */
    private AlertHistoryServiceIntegration getIntegration(CommonConstants.HvType hvType) throws AlertHistoryServiceIntegrationException {
        AlertHistoryServiceIntegration integration = integrationLocatorService
                .getIntegrations(AlertHistoryServiceIntegration.class).get(hvType);
        if (integration == null) {
            throw new AlertHistoryServiceIntegrationException(new FeatureNotSupportedException("no alerts for " + hvType));
        }
        return integration;
    }

    /**
     * Takes the hypervisor type from the request, while the other two methods take it as a
     * separate argument.
     */
    public AlertHistoriesResponse listAlertHistories(AlertHistoriesRequest request) throws AlertHistoryServiceIntegrationException {
        try {
            return getIntegration(request.getHvType()).listAlertHistories(request);
        } catch (AlertHistoryServiceIntegrationException e) {
            alerter.error(e);
            throw e;
        }
    }

    public AlertHistorySummaryDto getAlertHistorySummary(CommonConstants.HvType hvType) throws AlertHistoryServiceIntegrationException {
        try {
            return getIntegration(hvType).getAlertHistorySummary();
        } catch (AlertHistoryServiceIntegrationException e) {
            alerter.error(e);
            throw e;
        }
    }

    /**
     * The vid array is passed on as given; nothing here checks it for null or emptiness.
     */
    public void dismissAlertHistory(String[] vids, CommonConstants.HvType hvType) throws AlertHistoryServiceIntegrationException {
        try {
            getIntegration(hvType).dismissAlertHistory(vids);
        } catch (AlertHistoryServiceIntegrationException e) {
            alerter.error(e);
            throw e;
        }
    }
}
