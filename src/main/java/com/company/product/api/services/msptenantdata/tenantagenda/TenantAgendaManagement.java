/*
 * Declares the two agenda calls: collecting a tenant's agenda changes into a
 * CollectTenantAgendaDataResponse, and listing agenda entries of the tenants in a date range.
 */
package com.company.product.api.services.msptenantdata.tenantagenda;

import com.company.product.api.services.msptenantdata.tenantagenda.call.CollectTenantAgendaDataResponse;
import com.company.product.api.services.msptenantdata.tenantagenda.call.TenantAgendaCollectRequest;
import com.company.product.api.services.msptenantdata.tenantagenda.call.TenantAgendaStatisticResponse;

import org.joda.time.DateTime;

/**
 * Remoting API of the TenantAgendaManagement action; TenantAgendaFacade implements it.
 */
public interface TenantAgendaManagement {

    CollectTenantAgendaDataResponse collectTenantAgendaData(TenantAgendaCollectRequest request) throws TenantAgendaManagementException;

    /**
     * fromDate and toDate bound the range; clientTimeOffsetToUtc is a primitive int and cannot be
     * null, while searchText may be.
     */
    TenantAgendaStatisticResponse getTenantAgendaActivitiesStatistic(DateTime fromDate, DateTime toDate, int clientTimeOffsetToUtc, String searchText) throws TenantAgendaManagementException;
}
