/*
 * Returns collected agenda entries with the entries that may be deleted, and on failure a reason
 * and the failure itself.
 */
package com.company.product.api.services.msptenantdata.tenantagenda.call;

import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaCollectInfoDto;
import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaDeletableDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The agenda that a tenant collected for its MSP, with the entries that may be deleted there.
 */
@Data
@Accessors(chain = true)
public class CollectTenantAgendaDataResponse {

    public enum RESULT {
        SUCCEED,
        FAILED
    }

    private RESULT result;

    private String failedReason;

    /**
     * Holds the failure as a value in the response rather than throwing it.
     */
    private Throwable throwable;

    private List<TenantAgendaCollectInfoDto> tenantAgendaCollectInfoDtoList;

    /**
     * Primitive int, so it reads 0 when never set.
     */
    private int limit;

    private List<TenantAgendaDeletableDto> agendaDeletableDtoList;
}
