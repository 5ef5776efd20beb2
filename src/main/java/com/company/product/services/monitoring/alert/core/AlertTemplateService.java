/*
 * Resolves the AlertTemplateServiceIntegration for a hypervisor type and forwards template calls
 * to it. Every failure is reported through the monitoring alerter and thrown as an
 * AlertTemplateServiceException that wraps the cause. Saving runs either synchronously or in a
 * queued task, and each successful save is followed by an AlertTemplateSavedEvent.
 */
package com.company.product.services.monitoring.alert.core;

import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.integration.IntegrationLocatorService;
import com.company.product.services.monitoring.alert.core.call.AlertTemplateStateRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.core.events.AlertTemplateSavedEvent;
import com.company.product.services.monitoring.alert.core.exception.AlertTemplateServiceException;
import com.company.product.services.monitoring.alert.core.integration.AlertTemplateServiceIntegration;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.task.TaskExecutorService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Routes alert template calls to the integration of their hypervisor type.
 */
@Service
public class AlertTemplateService {

    @Autowired
    @Qualifier("AlerterMonitoring")
    private Alerter alerter;

    @Autowired
    private IntegrationLocatorService integrationLocatorService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    /**
     * A type with no registered integration fails with a FeatureNotSupportedException as the
     * cause.
     */
    private AlertTemplateServiceIntegration getIntegration(CommonConstants.HvType hvType) throws AlertTemplateServiceException {
        AlertTemplateServiceIntegration integration = integrationLocatorService
                .getIntegrations(AlertTemplateServiceIntegration.class).get(hvType);
        if (integration == null) {
            throw new AlertTemplateServiceException(new FeatureNotSupportedException("no alert templates for " + hvType));
        }
        return integration;
    }

    /**
     * Catching Throwable also catches the exception from getIntegration. An unsupported type
     * therefore reaches the caller wrapped twice: an AlertTemplateServiceException around an
     * AlertTemplateServiceException around a FeatureNotSupportedException. The other forwarding
     * methods behave the same way.
     */
    public AlertTemplatesResponse listAlertTemplates(AlertTemplatesRequest request) throws AlertTemplateServiceException {
        try {
            return getIntegration(request.getHvType()).listAlertTemplates(request);
        } catch (Throwable t) {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }

    public AlertTemplateSummaryDto getAlertTemplateSummary(CommonConstants.HvType hvType) throws AlertTemplateServiceException {
        try {
            return getIntegration(hvType).getAlertTemplateSummary();
        } catch (Throwable t) {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }

    public AlertTemplateDto getAlertTemplate(String vid, CommonConstants.HvType hvType) throws AlertTemplateServiceException {
        try {
            return getIntegration(hvType).getAlertTemplate(vid);
        } catch (Throwable t) {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * Saves the template and reports it, so licensing checks monitoring again. An async request
     * is saved in a task.
     */
    public void saveAlertTemplate(SaveAlertTemplateRequest request) throws AlertTemplateServiceException {
        // Resolved before any try block, so an unsupported type is thrown straight to the caller
        // without an alert, and an async request with such a type never queues a task.
        AlertTemplateServiceIntegration integration = getIntegration(request.getHvType());
        if (request.isAsync()) {
            // The caller returns as soon as the task is queued. The outcome reaches the request
            // only through success or failure, and an exception from doSave is passed to failure
            // instead of being thrown. The task runs as the account returned by
            // BasicAccountInfo.create().
            taskExecutorService.queue(Lang.get("monitoring.service.alert.template.save.task"), BasicAccountInfo.create(), factory -> {
                try {
                    doSave(integration, request);
                    request.success();
                } catch (Throwable t) {
                    request.failure(t);
                }
            });
        } else {
            // In the synchronous case, doSave's exception reaches the caller and neither the
            // success nor the failure callback is made.
            doSave(integration, request);
        }
    }

    /**
     * The saved event is sent only after integration.save returns. If sending the event throws,
     * the save is still reported as failed, although the integration has already saved the
     * template.
     */
    private void doSave(AlertTemplateServiceIntegration integration, SaveAlertTemplateRequest request) throws AlertTemplateServiceException {
        try {
            integration.save(request);
            alerter.eventInfo(EventConstants.SOURCE.MONITORING, new AlertTemplateSavedEvent(request.getHvType()));
        } catch (Throwable t) {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * The enable flag is a Boolean passed on unchanged, so a null reaches the integration.
     */
    public void setAlertTemplateState(AlertTemplateStateRequest request) throws AlertTemplateServiceException {
        try {
            getIntegration(request.getHvType()).updateAlertTemplateState(request.getVid(), request.getEnable());
        } catch (Throwable t) {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }

    /**
     * Deletes every vid in a single integration call; an empty array is passed on like any other.
     */
    public void deleteAlertTemplate(String[] vids, CommonConstants.HvType hvType) throws AlertTemplateServiceException {
        try {
            getIntegration(hvType).deleteAlertTemplate(vids);
        } catch (Throwable t) {
            alerter.error(t);
            throw new AlertTemplateServiceException(t);
        }
    }
}
