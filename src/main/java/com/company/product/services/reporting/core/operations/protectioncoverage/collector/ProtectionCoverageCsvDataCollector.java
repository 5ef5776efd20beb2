/*
 * Produces the CSV source data of the protection coverage report as a flat list of string rows,
 * built from the sections and helpers of AbstractProtectionCoverageDataCollector. The total and
 * protected counts are kept beside the rows in a private DTO, so getTotalItemAmount and
 * getProtectedItemAmount can read them back. Those two getters accept only data returned by this
 * class's collectData; any other SourceDataDto fails with ClassCastException.
 */
package com.company.product.services.reporting.core.operations.protectioncoverage.collector;

import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Service;

/**
 * Builds the CSV form of the protection coverage report: the title, the summary table (one row
 * per section), then for each section its protected and its unprotected items, each part under
 * its title and column headers, parts apart by an empty row.
 */
@Service
public class ProtectionCoverageCsvDataCollector extends AbstractProtectionCoverageDataCollector {

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        // Only CSV is accepted here; PDF and HTML go to ProtectionCoveragePdfHtmlDataCollector.
        return outputType == ReportingConstants.OUTPUT_TYPE.CSV;
    }

    @Override
    public SourceDataDto collectData(ReportingConstants.OUTPUT_TYPE outputType, DateTimeZone clientZone) throws ReportingServiceException {
        // Any failure, including runtime exceptions from integrations or Lang, is wrapped in
        // ReportingServiceException, so callers handle a single checked type.
        try {
            List<CollectProtectionCoverageInfoResponse> sections = collectSections(outputType);
            List<String[]> rows = new ArrayList<>();
            // A single-cell row; rows in this list may have different widths.
            rows.add(new String[]{Lang.get("service.reporting.protection.coverage.report.title")});
            // These seven headers match, in order, the seven cells of each getSummaryRows row.
            rows.add(new String[]{
                    Lang.get("service.reporting.pc.summary.section"),
                    Lang.get("service.reporting.pc.summary.total"),
                    Lang.get("service.reporting.pc.summary.protected"),
                    Lang.get("service.reporting.pc.summary.unprotected"),
                    Lang.get("service.reporting.pc.summary.verification.succeeded"),
                    Lang.get("service.reporting.pc.summary.verification.failed"),
                    Lang.get("service.reporting.pc.summary.verification.stopped")});
            rows.addAll(getSummaryRows(sections));

            // Each section adds up to four parts in a fixed order: protected items, unprotected
            // items, protected parents, unprotected parents. addPart skips absent parts, so a
            // section without parents adds only two.
            for (CollectProtectionCoverageInfoResponse section : sections) {
                addPart(rows, Lang.get("service.reporting.pc.protected.title", section.getTitleSuffix()), section.getProtectedItemsInfo());
                addPart(rows, Lang.get("service.reporting.pc.unprotected.title", section.getTitleSuffix()), section.getUnprotectedItemsInfo());
                addPart(rows, Lang.get("service.reporting.pc.protected.title", section.getParentTitleSuffix()), section.getProtectedParentItemsInfo());
                addPart(rows, Lang.get("service.reporting.pc.unprotected.title", section.getParentTitleSuffix()), section.getUnprotectedParentItemsInfo());
            }
            // The counts come from the same section list as the rows, so they match the summary
            // table.
            return new ProtectionCoverageCsvSourceDataDto(rows, countTotal(sections), countProtected(sections));
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    @Override
    public int getProtectedItemAmount(SourceDataDto data) {
        return ((ProtectionCoverageCsvSourceDataDto) data).protectedItemAmount;
    }

    @Override
    public int getTotalItemAmount(SourceDataDto data) {
        return ((ProtectionCoverageCsvSourceDataDto) data).totalItemAmount;
    }

    /**
     * A part that a section doesn't have (null) adds nothing. A row is cut to the width of its
     * headers, so the placeholder cells of unprotected items don't show.
     */
    private static void addPart(List<String[]> rows, String title, ProtectionInfoDto info) {
        if (info == null) {
            return;
        }
        // The empty row comes before the title, so every part, including the first one after the
        // summary, is set apart from what precedes it.
        rows.add(new String[]{""});
        rows.add(new String[]{title});
        String[] headers = info.getHeaders();
        if (headers != null) {
            rows.add(headers);
        }
        if (info.getRows() == null) {
            return;
        }
        for (String[] row : info.getRows()) {
            // Example: with 4 headers, a row of 6 cells keeps its first 4 cells. A shorter row is
            // kept as it is, not padded, and without headers no row is cut.
            rows.add(headers != null && row.length > headers.length ? Arrays.copyOf(row, headers.length) : row);
        }
    }

    /**
     * The rows of the report with the counts of its items.
     */
    private static class ProtectionCoverageCsvSourceDataDto extends ReportCsvSourceDataDto {

        /**
         * Protected plus unprotected items, parents excluded, as computed by countTotal.
         */
        private final int totalItemAmount;
        private final int protectedItemAmount;

        ProtectionCoverageCsvSourceDataDto(List<String[]> rows, int totalItemAmount, int protectedItemAmount) {
            super(rows);
            this.totalItemAmount = totalItemAmount;
            this.protectedItemAmount = protectedItemAmount;
        }
    }
}
