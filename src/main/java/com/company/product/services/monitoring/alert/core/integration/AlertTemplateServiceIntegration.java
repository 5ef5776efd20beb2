/*
 * Per-hypervisor contract for alert templates. AlertTemplateService picks an implementation by
 * hypervisor type and forwards saving, reading, state changes, deletion and listing to it.
 * AlertTemplateEventHandlingService calls startMonitoringAlertTemplate on every implementation
 * once a tenant is enabled. The remaining methods expose template data looked up by id or vid.
 */
package com.company.product.services.monitoring.alert.core.integration;

import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesRequest;
import com.company.product.services.monitoring.alert.core.call.AlertTemplatesResponse;
import com.company.product.services.monitoring.alert.core.call.SaveAlertTemplateRequest;
import com.company.product.services.monitoring.alert.core.operation.collect.dto.AlertTemplateCollectedDataDto;

import java.util.List;

/**
 * Alert templates of one hypervisor type: the rules that raise alerts on monitored items.
 */
public interface AlertTemplateServiceIntegration {

    /**
     * Receives the whole request, including its hypervisor type and async flag;
     * AlertTemplateService sends AlertTemplateSavedEvent only after this method returns.
     */
    void save(SaveAlertTemplateRequest request) throws AlertTemplateServiceIntegrationException;

    AlertTemplateDto getAlertTemplate(String vid) throws AlertTemplateServiceIntegrationException;

    AlertTemplateSummaryDto getAlertTemplateSummary() throws AlertTemplateServiceIntegrationException;

    /**
     * The enabled flag arrives as a Boolean straight from the state request and may be null.
     */
    void updateAlertTemplateState(String vid, Boolean enabled) throws AlertTemplateServiceIntegrationException;

    void deleteAlertTemplate(String[] vidList) throws AlertTemplateServiceIntegrationException;

    AlertTemplatesResponse listAlertTemplates(AlertTemplatesRequest request) throws AlertTemplateServiceIntegrationException;

    /**
     * Starts the periodic collection of the data the alert rules are checked against.
     */
    void startMonitoringAlertTemplate() throws AlertTemplateServiceIntegrationException;

    /**
     * Checks the collected data against the rules of the templates and records the alerts raised.
     */
    void processAlertTemplateRule(List<AlertTemplateCollectedDataDto> dtos) throws AlertTemplateServiceIntegrationException;

    /**
     * Both lookups by id take a Long and return a list of Long ids.
     */
    List<Long> getAlertTemplateHostIds(Long id) throws AlertTemplateServiceIntegrationException;

    List<Long> getAlertTemplateObjectSourceIds(Long id) throws AlertTemplateServiceIntegrationException;

    List<String> getAlertTemplateItemVids() throws AlertTemplateServiceIntegrationException;

    Integer getAlertTemplateCount() throws AlertTemplateServiceIntegrationException;

    boolean isAlertTemplateItem(String vid) throws AlertTemplateServiceIntegrationException;

    /**
     * Returns vids as strings, like getAlertTemplateItemVids.
     */
    List<String> getLicensedItemVids() throws AlertTemplateServiceIntegrationException;
}
