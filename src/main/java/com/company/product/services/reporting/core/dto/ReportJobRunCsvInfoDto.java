/*
 * Carries one CSV table: a header array and a list of row arrays, set through the constructor or
 * chained setters.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class ReportJobRunCsvInfoDto {

    private String[] headers;

    private List<String[]> rows;
}
