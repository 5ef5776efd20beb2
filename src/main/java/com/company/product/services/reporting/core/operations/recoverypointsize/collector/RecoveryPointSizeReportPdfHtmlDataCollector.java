/*
 * Prepares the recovery point size report for PDF or HTML by filling a TemplatingContext for the
 * "recovery-point" template instead of building rows. collectInternal fetches the same DAO data as
 * the CSV collector for a job or a group. It gives the report, and each job, header information
 * that carries one logo path and one generation timestamp in the client's zone, and it collects
 * the summary values into a key-to-value map. The assembled ReportRecoveryPointInfoDto reaches the
 * template as the variable savepointSizeReport, and any failure reaches the caller as
 * ReportingServiceException.
 */
package com.company.product.services.reporting.core.operations.recoverypointsize.collector;

import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointInfoDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.operations.ReportingDao;
import com.company.product.services.reporting.core.operations.recoverypointsize.call.RecoveryPointSizeReportDataResponse;
import com.company.product.services.reporting.util.SavepointRenderingUtils;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RecoveryPointSizeReportPdfHtmlDataCollector implements RecoveryPointSizeReportDataCollector {

    @Autowired
    protected BrandingResolver brandingResolver;

    @Autowired
    private ReportingDao reportingDao;

    /**
     * Returned with the context in ReportPdfHtmlSourceDataDto to name the template that renders
     * it.
     */
    private static final String TEMPLATE_RECOVERY_POINT = "recovery-point";

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        // PDF and HTML share one data shape built here; CSV goes to
        // RecoveryPointSizeReportCsvDataCollector.
        return outputType == ReportingConstants.OUTPUT_TYPE.PDF || outputType == ReportingConstants.OUTPUT_TYPE.HTML;
    }

    @Override
    public SourceDataDto collectData(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone, @N DateTime startDate, @N DateTime finishDate) throws ReportingServiceException {
        try {
            // Failures were already wrapped by collectInternal and are wrapped again here.
            return collectInternal(id, type, clientZone, startDate, finishDate);
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        }
    }

    private ReportPdfHtmlSourceDataDto collectInternal(Long id, ResourceConstants.TYPE type, DateTimeZone clientZone, @N DateTime startDate, @N DateTime finishDate) throws ReportingServiceException {
        try {
            TemplatingContext context = new TemplatingContext();
            // The timestamp is taken once and the logo path is resolved once, and both are reused
            // for the report header and every job header so that they all show the same values.
            DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            String reportTimestamp = RenderingUtils.prettyDate(nowTz, LocaleUtils.getTimestampFormat7());
            String logoPath = getLogoPath();

            HeaderInfoDto headerInfo = new HeaderInfoDto()
                    .setIconPos(37)
                    .setTimestamp(reportTimestamp)
                    .setLogo(logoPath)
                    .setLine2(Lang.get("service.reporting.recovery.point"));
            ReportRecoveryPointInfoDto infoDto = new ReportRecoveryPointInfoDto()
                    .setHeaderInfo(headerInfo);

            RecoveryPointSizeReportDataResponse dataResponse;
            // This is the same dispatch as the CSV collector: GROUP uses getInfoReportForJobs and
            // JOB uses getInfoReportForJob. Any other type, null included, throws
            // FeatureNotSupportedException, which is wrapped below.
            if (ResourceConstants.TYPE.GROUP == type) {
                dataResponse = reportingDao.getInfoReportForJobs(id, startDate, finishDate);
            } else if (ResourceConstants.TYPE.JOB == type) {
                dataResponse = reportingDao.getInfoReportForJob(id, startDate, finishDate);
            } else {
                throw new FeatureNotSupportedException("unsupported type: " + type);
            }
            List<ReportRecoveryPointInfoDto.JobInfoDto> jobInfoDtoList = dataResponse.getJobInfoDtos();
            // Each job gets its own header built from its type and name, reusing the report's logo
            // and timestamp.
            jobInfoDtoList.forEach(jobInfoDto -> setHeaderInfo(jobInfoDto, logoPath, reportTimestamp));

            long countPoints = dataResponse.getTotalPoints();
            Long totalSizeBo = dataResponse.getTotalSize();
            // The backup count appears only in this output's summary and has no CSV counterpart.
            int backupCounts = dataResponse.getTotalBackups();
            String dateLong3Format = CommonConstants.LONG_DATE_FORMAT.DATELONG3.getValue();
            // Arguments alternate between a message key and its value. A missing start date,
            // finish date or total size is shown as the localized not-available text.
            Map<Object, Object> mainProps = CollectionUtils.lmap(
                    "service.reporting.recovery.point.summary.start", startDate != null ? RenderingUtils.prettyDate(startDate.withZone(clientZone), dateLong3Format) : Lang.get("common.na"),
                    "service.reporting.recovery.point.summary.end", finishDate != null ? RenderingUtils.prettyDate(finishDate.withZone(clientZone), dateLong3Format) : Lang.get("common.na"),
                    "service.reporting.recovery.point.total.backups", backupCounts,
                    "service.reporting.recovery.point.total.points", countPoints,
                    "service.reporting.recovery.point.total.size", totalSizeBo != null ? RenderingUtils.prettyBytes(totalSizeBo) : Lang.get("common.na")
            );

            infoDto.setMainProps(mainProps)
                    .setJobInfos(dataResponse.getJobInfoDtos());

            // The template reads the whole report through this variable name, so renaming it
            // requires the same change in the template.
            context.putVariable("savepointSizeReport", infoDto);
            return new ReportPdfHtmlSourceDataDto(context, TEMPLATE_RECOVERY_POINT);
        } catch (Throwable t) {
            // Errors from the DAO, the branding resolver or the unsupported-type check all leave
            // as ReportingServiceException.
            throw new ReportingServiceException(t);
        }
    }
    /**
     * The configured logo file as an absolute file: URL string, resolved by the branding resolver
     * against the working directory, or null when no logo is set. A MalformedURLException
     * propagates to the caller, and collectInternal wraps it.
     */
    protected String getLogoPath() throws MalformedURLException {
        return brandingResolver.getLogoPath();
    }

    private void setHeaderInfo(ReportRecoveryPointInfoDto.JobInfoDto jobInfoDto, String logoPath, String reportTimestamp) {
        jobInfoDto.setHeaderInfo(new HeaderInfoDto()
                .setLogo(logoPath)
                .setTimestamp(reportTimestamp)
                .setLine1(SavepointRenderingUtils.renderJobTypeName(jobInfoDto.getJobType(), jobInfoDto.getHvType()))
                .setLine2(jobInfoDto.getJobName())
                .setIconPos(SavepointRenderingUtils.renderJobIconPos(jobInfoDto.getJobType()))
        );
    }
}
