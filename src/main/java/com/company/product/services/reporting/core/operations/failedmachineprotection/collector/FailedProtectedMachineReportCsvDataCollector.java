package com.company.product.services.reporting.core.operations.failedmachineprotection.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTimeZone;
import org.springframework.stereotype.Service;

/**
 * Builds the CSV form of the failed machine protection report: the title, then for each
 * hypervisor type, in the order of the types, one part per kind of failed item (machines,
 * templates, vApps) under its title and column headers, parts apart by an empty row.
 */
@Service
public class FailedProtectedMachineReportCsvDataCollector implements FailedProtectedMachineReportDataCollector {

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.CSV;
    }

    @Override
    public SourceDataDto collectData(DateTimeZone clientZone, Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> failedMachines)
            throws ReportingServiceException {
        try {
            List<String[]> rows = new ArrayList<>();
            rows.add(new String[]{Lang.get("service.reporting.failed.pc.report.title")});
            for (CollectProtectionCoverageInfoResponse response : new TreeMap<>(failedMachines).values()) {
                addPart(rows, response.getTitleSuffix(), response.getProtectedItemsInfo());
                addPart(rows, response.getSubTypeTitleSuffix(), response.getProtectedSubItemsInfo());
                addPart(rows, response.getParentTitleSuffix(), response.getProtectedParentItemsInfo());
            }
            return new ReportCsvSourceDataDto(rows);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private static void addPart(List<String[]> rows, String titleSuffix, ProtectionInfoDto info) {
        if (info == null) {
            return;
        }
        rows.add(new String[]{""});
        rows.add(new String[]{Lang.get("service.reporting.failed.pc.title", titleSuffix)});
        if (info.getHeaders() != null) {
            rows.add(info.getHeaders());
        }
        if (info.getRows() != null) {
            rows.addAll(info.getRows());
        }
    }
}
