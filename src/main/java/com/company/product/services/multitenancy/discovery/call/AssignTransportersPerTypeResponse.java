/*
 * Result for one transporter type. It holds a critical-error flag and the transporters whose
 * unassignment failed.
 */
package com.company.product.services.multitenancy.discovery.call;

import com.company.product.api.services.transporter.dto.TransporterHostDto;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * The outcome of assigning the transporters of one type to a tenant.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class AssignTransportersPerTypeResponse {
    private boolean hasCriticalError;
    /**
     * Starts empty, so a fresh response reports no failures. AssignTransportersResponse also
     * treats null here as empty.
     */
    private List<TransporterHostDto> transporterUnassignedFailed = new ArrayList<>();
}
