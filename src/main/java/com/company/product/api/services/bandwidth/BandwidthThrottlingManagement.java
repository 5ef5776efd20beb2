/*
 * Service contract for bandwidth limit rules: a paged list, create or change, fetch by id, and
 * bulk remove, disable and enable by id. Every call declares
 * BandwidthThrottlingManagementException.
 */
package com.company.product.api.services.bandwidth;

import com.company.product.api.services.bandwidth.dto.BandwidthThrottlingRuleDto;
import com.company.product.api.services.bandwidth.dto.SaveBandwidthThrottlingRuleRequestDto;
import com.company.product.ui.api.filter.ListRequest;
import com.company.product.ui.api.filter.ListResponse;

/**
 * Remoting API of the BandwidthThrottlingManagement action; BandwidthThrottlingFacade implements it.
 */
public interface BandwidthThrottlingManagement {

    ListResponse<BandwidthThrottlingRuleDto> getBandwidthThrottlingRules(ListRequest request) throws BandwidthThrottlingManagementException;

    Long save(SaveBandwidthThrottlingRuleRequestDto requestDto) throws BandwidthThrottlingManagementException;

    BandwidthThrottlingRuleDto get(Long id) throws BandwidthThrottlingManagementException;

    /**
     * Varargs: callers may pass several ids, one, or none, in which case the array is empty;
     * disable and enable take ids the same way.
     */
    void remove(Long... ids) throws BandwidthThrottlingManagementException;

    void disable(Long... ids) throws BandwidthThrottlingManagementException;

    void enable(Long... ids) throws BandwidthThrottlingManagementException;
}
