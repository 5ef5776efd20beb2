/*
 * Holds display strings for one item row of a site recovery action; setters return the object for
 * chaining.
 */
package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class ReportSiteRecoveryActionItemInfo {
    private String name;
    private String state;
    private String started;
    private String finished;
    private String duration;
}
