/*
 * One page of alert template DTOs. total is set independently of items, so it need not equal
 * items.size().
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.api.services.monitoring.alert.dto.AlertTemplateDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class AlertTemplatesResponse {

    private List<AlertTemplateDto> items;

    private int total;

    public AlertTemplatesResponse(List<AlertTemplateDto> items, int total) {
        this.items = items;
        this.total = total;
    }
}
