/*
 * Holds three severity counters that each start at 0L, with chained setters that return this so
 * counts can be set in one expression.
 */
package com.company.product.services.event.mining.call;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Numbers of open alarms by severity.
 */
@Data
@Accessors(chain = true)
public class CountHolder {

    private Long error = 0L;
    private Long warning = 0L;
    private Long info = 0L;
}
