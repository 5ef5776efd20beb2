/*
 * Same shape as ProtectionInfoDto: the constructor takes headers, then rows, and chained setters
 * can replace either later.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@Getter
@Setter
@AllArgsConstructor
public class RecoveryPointInfoDto {
    private String[] headers;
    private List<String[]> rows;
}
