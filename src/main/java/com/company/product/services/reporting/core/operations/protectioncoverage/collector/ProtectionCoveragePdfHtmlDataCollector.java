package com.company.product.services.reporting.core.operations.protectioncoverage.collector;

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

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Builds the templating context for PDF and HTML output of the protection coverage report. It is
 * rendered with the "protection-coverage" template, which reads the report under the variable
 * "protectionCoverageReport".
 */
@Service
public class ProtectionCoveragePdfHtmlDataCollector extends AbstractProtectionCoverageDataCollector {

    private static final String TEMPLATE_PROTECTION_COVERAGE = "protection-coverage";
    private static final String REPORT_VARIABLE = "protectionCoverageReport";

    @Autowired
    protected BrandingResolver brandingResolver;

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return outputType == ReportingConstants.OUTPUT_TYPE.PDF || outputType == ReportingConstants.OUTPUT_TYPE.HTML;
    }

    @Override
    public SourceDataDto collectData(ReportingConstants.OUTPUT_TYPE outputType, DateTimeZone clientZone) throws ReportingServiceException {
        try {
            List<CollectProtectionCoverageInfoResponse> sections = collectSections(outputType);

            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            HeaderInfoDto headerInfo = new HeaderInfoDto()
                    .setTimestamp(RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat7()))
                    .setLogo(getLogoPath())
                    .setLine2(Lang.get("service.reporting.protection.coverage.report.title"));

            List<ProtectedHypervisorInfoDto> details = new ArrayList<>();
            for (CollectProtectionCoverageInfoResponse section : sections) {
                details.add(toDetail(section.getTitleSuffix(), section.getProtectedItemsInfo(), section.getUnprotectedItemsInfo()));
                // kinds with parents (vApps) get a part of their own for the parents
                if (section.getProtectedParentItemsInfo() != null || section.getUnprotectedParentItemsInfo() != null) {
                    details.add(toDetail(section.getParentTitleSuffix(), section.getProtectedParentItemsInfo(),
                            section.getUnprotectedParentItemsInfo()));
                }
            }

            ReportProtectionCoverageInfoDto info = new ReportProtectionCoverageInfoDto()
                    .setHeaderInfo(headerInfo)
                    .setTotalItemAmount(countTotal(sections))
                    .setProtectedItemAmount(countProtected(sections))
                    .setSummaryList(getSummaryRows(sections))
                    .setDetailList(details);

            TemplatingContext context = new TemplatingContext();
            context.putVariable(REPORT_VARIABLE, info);
            return new ReportPdfHtmlSourceDataDto(context, TEMPLATE_PROTECTION_COVERAGE);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    @Override
    public int getProtectedItemAmount(SourceDataDto data) {
        return getInfo(data).getProtectedItemAmount();
    }

    @Override
    public int getTotalItemAmount(SourceDataDto data) {
        return getInfo(data).getTotalItemAmount();
    }

    private static ReportProtectionCoverageInfoDto getInfo(SourceDataDto data) {
        return (ReportProtectionCoverageInfoDto) ((ReportPdfHtmlSourceDataDto) data).getContext().getVariable(REPORT_VARIABLE);
    }

    private static ProtectedHypervisorInfoDto toDetail(String titleSuffix, ProtectionInfoDto protectedInfo, ProtectionInfoDto unprotectedInfo) {
        return new ProtectedHypervisorInfoDto()
                .setProtectedTitle(Lang.get("service.reporting.pc.protected.title", titleSuffix))
                .setNoProtectedTitle(Lang.get("service.reporting.pc.no.protected.title", titleSuffix))
                .setProtectedItemsInfo(protectedInfo)
                .setUnprotectedTitle(Lang.get("service.reporting.pc.unprotected.title", titleSuffix))
                .setNoUnprotectedTitle(Lang.get("service.reporting.pc.no.unprotected.title", titleSuffix))
                .setUnprotectedItemsInfo(unprotectedInfo);
    }

    /**
     * The configured logo file as a file: URL, for the report header, or null when no logo is set.
     */
    protected String getLogoPath() throws MalformedURLException {
        return brandingResolver.getLogoPath();
    }
}
