/*
 * Wraps CSV rows as string arrays; rows is fixed at construction, while only the bom flag, true by
 * default, can be changed.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@RequiredArgsConstructor
@Accessors(chain = true)
@Getter
public class ReportCsvSourceDataDto implements SourceDataDto{
    private final List<String[]> rows;
    @Setter
    private boolean bom = true;
}
