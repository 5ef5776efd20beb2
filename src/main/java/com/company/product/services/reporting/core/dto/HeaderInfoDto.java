/*
 * Carries the text, logo and icon position for a report header; every field stays null until its
 * chained setter is called.
 */
package com.company.product.services.reporting.core.dto;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class HeaderInfoDto {
    private String logo;
    private String reportName;
    private Integer iconPos;
    private String timestamp;
    private String line1;
    private String line2;
}
