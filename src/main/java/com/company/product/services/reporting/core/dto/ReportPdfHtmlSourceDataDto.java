/*
 * Pairs a templating context with the name of the template it fills, as a SourceDataDto whose
 * setters chain by returning the instance.
 */
package com.company.product.services.reporting.core.dto;

import com.company.product.services.util.templating.util.TemplatingContext;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@AllArgsConstructor
public class ReportPdfHtmlSourceDataDto implements SourceDataDto {

    private TemplatingContext context;

    private String templateName;
}
