/*
 * Represents one item line as a name and its list of state strings, used as the values in
 * ReportJobExecutionByWeekDto's map.
 */
package com.company.product.services.reporting.core.dto;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@NoArgsConstructor
@Accessors(chain = true)
@Getter
@Setter
public class ReportJobExecutionItemLineDto {

   private String itemName;
   private List<String> states;
}
