/*
 * The request that listAlertTemplates takes. It has the same four fields as AlertHistoryRequestDto
 * but is a separate type, so a change to one does not reach the other.
 */
package com.company.product.api.services.monitoring.alert.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.ui.api.filter.DataFilter;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Page, filter and sort of a list request for one hypervisor type.
 */
@Data
@Accessors(chain = true)
public class AlertTemplatesRequestDto {

    private DataFilter filter;

    private boolean loadTotalCount;

    private boolean searchByFilter;

    private ApiConstants.HvType hvType;
}
