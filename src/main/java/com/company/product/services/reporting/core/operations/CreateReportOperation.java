package com.company.product.services.reporting.core.operations;

import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.util.logging.Alerter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Renders a report template with the context that the caller built (HTML, or PDF from it).
 */
@Component
public class CreateReportOperation extends AbstractCreateReportOperation {

    @Autowired
    private PdfHtmlReportWriter writer;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    public CreateReportResponse run(CreateReportRequest request) throws ReportingServiceException {
        alerter.l7info("service.reporting.report.request", request.getTemplate(), request.getOutputType());
        return new CreateReportResponse(writer.write(request.getFileName(), request.getOutputType(),
                new ReportPdfHtmlSourceDataDto(request.getContext(), request.getTemplate())));
    }
}
