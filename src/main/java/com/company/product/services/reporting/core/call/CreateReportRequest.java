/*
 * Input for rendering one report file, set through chained setters. The templating context is left
 * out of toString, so logging the request does not dump the report data.
 */
package com.company.product.services.reporting.core.call;

import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.util.templating.util.TemplatingContext;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Renders a report template with its context to a file of the output type.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
public class CreateReportRequest {

    private String fileName;
    private ReportingConstants.OUTPUT_TYPE outputType;
    private String template;
    @ToString.Exclude
    private TemplatingContext context;
}
