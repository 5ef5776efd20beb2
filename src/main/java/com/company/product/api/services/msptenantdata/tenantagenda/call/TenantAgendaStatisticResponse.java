package com.company.product.api.services.msptenantdata.tenantagenda.call;

import com.company.product.api.services.msptenantdata.tenantagenda.dto.TenantAgendaDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The agenda entries of the tenants in a date range.
 */
@Data
@Accessors(chain = true)
public class TenantAgendaStatisticResponse {

    private List<TenantAgendaDto> list;
}
