/*
 * Declares the remote calls that list, read, save, enable or disable, and delete alert templates.
 * Each call is tied to a hypervisor type, passed either as a parameter or inside a request object.
 * Most calls fail with AlertTemplateManagementException. getAlertTemplateNodes alone declares
 * InventoryManagementException and returns InventoryNode entries rather than template DTOs.
 */
package com.company.product.api.services.monitoring.alert;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.inventory.InventoryManagementException;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateStateRequestDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplateSummaryDto;
import com.company.product.api.services.monitoring.alert.dto.AlertTemplatesRequestDto;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remoting API of the AlertTemplateManagement action; AlertTemplateFacade implements it.
 */
public interface AlertTemplateManagement {

    ListResponse<AlertTemplateDto> listAlertTemplates(AlertTemplatesRequestDto requestDto) throws AlertTemplateManagementException;

    AlertTemplateSummaryDto getAlertTemplateSummary(ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    /**
     * Looks up one template by vid and hvType, the same pair that AlertTemplateStateRequestDto
     * carries for updateAlertTemplateState.
     */
    AlertTemplateDto getAlertTemplate(String vid, ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    void saveAlertTemplate(AlertTemplateDto dto) throws AlertTemplateManagementException;

    void updateAlertTemplateState(AlertTemplateStateRequestDto requestDto) throws AlertTemplateManagementException;

    /**
     * Deletes several templates at once, named by an array of vids for one hypervisor type.
     */
    void deleteAlertTemplate(String[] vids, ApiConstants.HvType hvType) throws AlertTemplateManagementException;

    /**
     * Takes varargs, so a caller passes an array or separate vids, and Java hands the method an
     * empty array when none are given.
     */
    ListResponse<InventoryNode> getAlertTemplateNodes(boolean fillInExtendedInfo, String... vidList) throws InventoryManagementException;
}
