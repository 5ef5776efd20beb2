package com.company.product.services.reporting.core.operations.failedmachineprotection.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ProtectedHypervisorInfoDto;
import com.company.product.services.reporting.core.dto.ProtectionInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportProtectionCoverageInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.integration.call.CollectProtectionCoverageInfoResponse;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the templating context for PDF and HTML output of the failed machine protection report:
 * for each hypervisor type, in the order of the types, one part per kind of failed item (machines,
 * templates, vApps) that the type's reporting integration filled. It is rendered with the
 * "failed-protected-machine" template, which reads the report under the variable
 * "failedProtectedMachineReport"; the report's total is the number of failed machines.
 */
@Service
public class FailedProtectedMachineReportPdfHtmlDataCollector implements FailedProtectedMachineReportDataCollector {

    private static final String TEMPLATE_FAILED_PROTECTED_MACHINE = "failed-protected-machine";
    private static final String REPORT_VARIABLE = "failedProtectedMachineReport";

    @Autowired
    protected BrandingResolver brandingResolver;

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.PDF || outputType == ReportingConstants.OUTPUT_TYPE.HTML;
    }

    @Override
    public SourceDataDto collectData(DateTimeZone clientZone, Map<CommonConstants.HvType, CollectProtectionCoverageInfoResponse> failedMachines)
            throws ReportingServiceException {
        try {
            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            HeaderInfoDto headerInfo = new HeaderInfoDto()
                    .setTimestamp(RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat7()))
                    .setLogo(getLogoPath())
                    .setLine2(Lang.get("service.reporting.failed.pc.report.title"));

            List<ProtectedHypervisorInfoDto> details = new ArrayList<>();
            int failedCount = 0;
            for (CollectProtectionCoverageInfoResponse response : new TreeMap<>(failedMachines).values()) {
                failedCount += addDetail(details, response.getTitleSuffix(), response.getProtectedItemsInfo());
                failedCount += addDetail(details, response.getSubTypeTitleSuffix(), response.getProtectedSubItemsInfo());
                failedCount += addDetail(details, response.getParentTitleSuffix(), response.getProtectedParentItemsInfo());
            }

            ReportProtectionCoverageInfoDto info = new ReportProtectionCoverageInfoDto()
                    .setHeaderInfo(headerInfo)
                    .setTotalItemAmount(failedCount)
                    .setDetailList(details);

            TemplatingContext context = new TemplatingContext();
            context.putVariable(REPORT_VARIABLE, info);
            return new ReportPdfHtmlSourceDataDto(context, TEMPLATE_FAILED_PROTECTED_MACHINE);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Adds the part of one kind of failed item, when the integration filled it; gives its number
     * of rows.
     */
    private static int addDetail(List<ProtectedHypervisorInfoDto> details, String titleSuffix, ProtectionInfoDto info) {
        if (info == null) {
            return 0;
        }
        details.add(new ProtectedHypervisorInfoDto()
                .setProtectedTitle(Lang.get("service.reporting.failed.pc.title", titleSuffix))
                .setNoProtectedTitle(Lang.get("service.reporting.failed.pc.no.title", titleSuffix))
                .setProtectedItemsInfo(info));
        return info.getRows() == null ? 0 : info.getRows().size();
    }

    /**
     * The configured logo file as a file: URL, for the report header, or null when no logo is set.
     */
    protected String getLogoPath() throws MalformedURLException {
        return brandingResolver.getLogoPath();
    }
}
