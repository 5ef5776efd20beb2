/*
 * One page of alert history DTOs. total is set independently of items, so it need not equal
 * items.size().
 */
package com.company.product.services.monitoring.alert.core.call;

import com.company.product.api.services.monitoring.alert.dto.AlertHistoryDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class AlertHistoriesResponse {

    private List<AlertHistoryDto> items;

    private int total;

    public AlertHistoriesResponse(List<AlertHistoryDto> items, int total) {
        this.items = items;
        this.total = total;
    }
}
