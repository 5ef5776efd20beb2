/*
 * Returns a page of tenant events with total, server time and a limit flag. The all-args
 * constructor takes items, total, serverTime and limitReached in declaration order, so reordering
 * fields changes its parameters.
 */
package com.company.product.api.services.msptenantdata.tenantevent.call;

import com.company.product.api.services.msptenantdata.tenantevent.dto.TenantEventDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

/**
 * A page of tenant events, and whether the stored tenant events reached the collect limit.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GetTenantEventResponse {

    private List<TenantEventDto> items;

    private int total;

    private DateTime serverTime;

    private boolean limitReached;
}
