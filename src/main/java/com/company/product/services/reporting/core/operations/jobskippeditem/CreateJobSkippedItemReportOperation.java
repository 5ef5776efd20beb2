package com.company.product.services.reporting.core.operations.jobskippeditem;

import com.company.product.services.core.dao.Restriction;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateJobEventReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.writer.CsvReportWriter;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates the report of the items a job run skipped.
 */
@Component
public class CreateJobSkippedItemReportOperation extends AbstractCreateReportOperation {

    private static final String TEMPLATE_SKIPPED_ITEMS = "job-skipped-items";
    private static final String VAR_SKIPPED = "skipped";
    private static final String VAR_HEADER = "headerInfo";

    @Autowired
    private StorageFolderService storageFolderService;

    @Autowired
    private CsvReportWriter csvReportWriter;

    @Autowired
    private PdfHtmlReportWriter pdfHtmlReportWriter;

    /**
     * The report of the items a job run skipped: the run the event tells of, or else the last run
     * of the job. The lists of skipped items its steps wrote (CSV, first row the header) are
     * joined, and written in the output type asked for.
     */
    public CreateReportResponse run(CreateJobEventReportRequest request) throws ReportingServiceException {
        try {
            JobExecution[] found = new JobExecution[1];
            gr.read(() -> found[0] = findExecution(request));
            JobExecution execution = found[0];
            if (execution == null) {
                throw new ReportingServiceException(Lang.get("service.reporting.skipped.items.no.run"));
            }
            List<String[]> rows = collectRows(execution);
            DateTimeZone clientZone = request.getClientZone() == null ? DateTimeZone.UTC : request.getClientZone();
            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            String fileName = RenderingUtils.renderFilename(Lang.get("service.reporting.skipped.items.file.pattern",
                    RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat7En())), "_");
            ReportingConstants.OUTPUT_TYPE outputType = request.getOutputType() == null ? ReportingConstants.OUTPUT_TYPE.PDF : request.getOutputType();
            GeneratedReport report;
            if (ReportingConstants.OUTPUT_TYPE.CSV.equals(outputType)) {
                report = csvReportWriter.write(fileName, outputType, new ReportCsvSourceDataDto(rows));
            } else {
                TemplatingContext context = new TemplatingContext();
                context.putVariable(VAR_HEADER, new HeaderInfoDto()
                        .setTimestamp(RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat3()))
                        .setLogo(brandingResolver.getLogoPath())
                        .setLine1(Lang.get("service.reporting.skipped.items.title"))
                        .setLine2(execution.getJob() == null ? "" : execution.getJob().getName()));
                context.putVariable(VAR_SKIPPED, rows);
                report = pdfHtmlReportWriter.write(fileName, outputType, new ReportPdfHtmlSourceDataDto(context, TEMPLATE_SKIPPED_ITEMS));
            }
            return new CreateReportResponse(report);
        } catch (ReportingServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private JobExecution findExecution(CreateJobEventReportRequest request) {
        if (request.getEventId() != null) {
            Event event = gr.get(Event.class, request.getEventId());
            if (event != null && event.getJobExecutionId() != null) {
                return gr.get(JobExecution.class, event.getJobExecutionId());
            }
        }
        Identifiable item = request.getVid() == null ? null : InventoryUtils.get(gr, request.getVid());
        if (!(item instanceof Job)) {
            return null;
        }
        return gr.getSingleByAttribute(JobExecution.class, Restriction.desc("started").max(1), "job", item);
    }

    /**
     * The rows of the skipped items lists of the run's steps, under the header of the first.
     */
    private List<String[]> collectRows(JobExecution execution) throws Exception {
        List<JobExecutionStep> steps = new ArrayList<>();
        gr.read(() -> steps.addAll(gr.getMultipleByAttribute(JobExecutionStep.class, Restriction.asc("id"), "jobExecution", execution)));
        File folder = storageFolderService.getFolder(ReportWriter.DEFAULT_TARGET_PATH);
        List<String[]> rows = new ArrayList<>();
        boolean headerTaken = false;
        for (JobExecutionStep step : steps) {
            String fileName = step.getSkippedItemsReportFileName();
            if (fileName == null) {
                continue;
            }
            File file = new File(fileName).isAbsolute() ? new File(fileName) : new File(folder, fileName);
            if (!file.isFile()) {
                continue;
            }
            try (Reader reader = new InputStreamReader(new BOMInputStream(Files.newInputStream(file.toPath())), StandardCharsets.UTF_8);
                 CSVParser parser = CSVFormat.DEFAULT.parse(reader)) {
                boolean first = true;
                for (CSVRecord record : parser) {
                    if (first) {
                        first = false;
                        if (headerTaken) {
                            continue;
                        }
                        headerTaken = true;
                    }
                    String[] row = new String[record.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = record.get(i);
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
