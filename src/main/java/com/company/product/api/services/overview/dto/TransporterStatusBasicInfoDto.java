/*
 * Int counts returned by getTransporterStatus; totalCount is stored, not derived from the three
 * state counts.
 */
package com.company.product.api.services.overview.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Transporters by their state.
 */
@Data
@Accessors(chain = true)
public class TransporterStatusBasicInfoDto {

    private int totalCount;

    private int inaccessibleCount;

    private int workingCount;

    private int idleCount;
}
