/*
 * Holds one count per alarm severity, and Lombok's chained setters let a caller fill error,
 * warning and info in a single expression.
 */
package com.company.product.api.services.event.dto;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * The number of alarms of each severity.
 */
@Data
@Accessors(chain = true)
public class EventCounterHolderDto {

    private long error;
    private long warning;
    private long info;
}
