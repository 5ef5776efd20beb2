/*
 * Holds one page of items of any type with total and server time; the all-args constructor takes
 * items, total and serverTime in that order.
 */
package com.company.product.api.services.msptenantdata.tenantevent.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

/**
 * A page of tenant events, with the total count and the server time of the query.
 *
 * @param <T> the kind of the listed events
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TenantEventListDto<T> {

    private List<T> items;

    private int total;

    private DateTime serverTime;
}
