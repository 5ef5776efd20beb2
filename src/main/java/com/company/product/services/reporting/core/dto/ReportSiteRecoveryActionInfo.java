/*
 * Holds the display strings for one site recovery action and its item rows; setters return the
 * object so calls chain.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
public class ReportSiteRecoveryActionInfo {
    private String name;
    private String state;
    private String started;
    private String finished;
    private String duration;
    private List<ReportSiteRecoveryActionItemInfo> items;
}
