/*
 * Builds a PDF report of recovered users (MsAdUserInfo entries) and then closes the agent session
 * the recovery ran in. run passes the request's session id, user array and client time zone to
 * createReport. createReport fills a templating context through generateTemplate and
 * createHeaderInfo, asks ReportingService to render the "recovered-password" template, deletes the
 * HTML rendering and returns the PDF file. closeSession is called from a finally block, so the
 * session close is attempted whether the report succeeds or fails. A failure while closing is only
 * sent to the alerter.
 */
package com.company.product.services.rts.msad.core.operations;

import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.flr.core.call.CloseContextRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingService;
import com.company.product.services.reporting.core.call.CreateReportRequest;
import com.company.product.services.reporting.core.call.CreateReportResponse;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.operations.AbstractCreateReportOperation;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportRequest;
import com.company.product.services.rts.msad.core.call.CreateRecoveredUserReportResponse;
import com.company.product.services.rts.msad.core.dto.RecoveredUserInfoDto;
import com.company.product.services.rts.msad.core.model.MsAdUserInfo;
import com.company.product.services.rts.rts.core.RtsItemRecoveryServiceException;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.operations.AgentSessionCloseOperation;
import com.company.product.services.util.ephemeral.EphemeralDataService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MsAdCreateRecoveredUserReportOperation
        extends AbstractCreateReportOperation {

    /**
     * Receives errors raised while closing the session; those errors are logged, not thrown.
     */
    @Autowired
    @Qualifier("AlerterFlr")
    protected Alerter alerter;

    /**
     * Performs the forced, synchronous session close issued from closeSession.
     */
    @Autowired
    private AgentSessionCloseOperation sessionCloseOperation;

    /**
     * Holds the agent session contexts that closeSession looks up by session id.
     */
    @Autowired
    protected EphemeralDataService ephemeralDataService;

    @Autowired
    protected ReportingService reportingService;

    /**
     * Name of the template rendered for every report this operation creates.
     */
    private static final String TEMPLATE_RECOVERED_PASSWORD = "recovered-password";
    /**
     * Context variable under which generateTemplate stores the RecoveredUserInfoDto for the
     * template.
     */
    private static final String VAR_RECOVERED = "recovered";

    /**
     * Returns a response wrapping the generated PDF file. As a side effect, the session named in
     * the request is closed, even when report creation throws.
     */
    public CreateRecoveredUserReportResponse run(CreateRecoveredUserReportRequest request)
        throws RtsItemRecoveryServiceException {
        File file = createReport(
                request.getSessionUuid(),
                request.getRecoveredUsers(),
                request.getClientZone()
        );
        return new CreateRecoveredUserReportResponse(file);
    }

    // private

    private File createReport(String sessionUuid, Object recoveredUsers, DateTimeZone clientZone) throws RtsItemRecoveryServiceException {
        // Every Throwable from building or rendering is wrapped in
        // RtsItemRecoveryServiceException, including a ClassCastException from a wrongly typed
        // user array.
        try {
            TemplatingContext context = new TemplatingContext();
            DateTime nowTz      = DatetimeUtils.getCurrentDatetimeInTz(clientZone);
            // This timestamp is taken in the client's zone and used only for the file name; the
            // header computes its own timestamp in createHeaderInfo.
            String   reportTimestamp = RenderingUtils.prettyDateEn(nowTz, LocaleUtils.getTimestampFormat3En());
            generateTemplate(context, recoveredUsers, clientZone);

            String fileName = Lang.get("service.msad.reporting.recovered.password.file.pattern", reportTimestamp);
            // The localized pattern is formatted with the timestamp, then passed through
            // renderFilename with "_" before it becomes the report file name.
            fileName = RenderingUtils.renderFilename(fileName, "_");

            CreateReportRequest request = new CreateReportRequest()
                    .setFileName(fileName)
                    .setOutputType(ReportingConstants.OUTPUT_TYPE.PDF)
                    .setContext(context)
                    .setTemplate(TEMPLATE_RECOVERED_PASSWORD);

            // The generated report's target files are keyed by output type; both an HTML and a PDF
            // entry are read below.
            CreateReportResponse response = reportingService.createReport(request);
            GeneratedReport      report   = response.getReport();

            // Only the PDF is returned, so the HTML rendering is removed. deleteQuietly ignores a
            // null entry and swallows deletion errors.
            FileUtils.deleteQuietly(
                    report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML)
            );

            return report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.PDF);
        } catch (Throwable t) {
            throw new RtsItemRecoveryServiceException(t);
        } finally {
            //  Always close the agent session
            try {
                // Close errors are reported but not rethrown. They therefore neither hide the
                // wrapped report error nor turn a successful report into a failure.
                closeSession(sessionUuid);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /**
     * Expects recoveredUsers to be a MsAdUserInfo array. Arrays.asList wraps it as a fixed-size
     * list backed by that array, and the DTO with its header is stored under the "recovered"
     * variable.
     */
    private void generateTemplate(TemplatingContext context, Object recoveredUsers, DateTimeZone clientZone) throws MalformedURLException {
        RecoveredUserInfoDto recoveredUserInfoDto = new RecoveredUserInfoDto();
        recoveredUserInfoDto.setHeaderInfo(createHeaderInfo(clientZone));
        recoveredUserInfoDto.setUserList(Arrays.asList((MsAdUserInfo[]) recoveredUsers));

        context.putVariable(VAR_RECOVERED, recoveredUserInfoDto);
    }

    private HeaderInfoDto createHeaderInfo(DateTimeZone clientZone) throws MalformedURLException {
        final int icon = 3;
        // Takes a fresh current time in the client's zone, so it can differ slightly from the
        // file-name timestamp. It is formatted with getTimestampFormat3 rather than the En variant
        // used for the file name.
        final DateTime nowTz = new DateTime().withZone(clientZone);
        final HeaderInfoDto headerInfoDto = new HeaderInfoDto()
                .setIconPos(icon)
                .setTimestamp(RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat3()))
                .setLogo(brandingResolver.getLogoPath())
                .setLine1(Lang.get("service.msad.reporting.recovered.user.name"))
                .setLine2("");

        return headerInfoDto;
    }

    /**
     * Looks up the session context stored under the "ITEM_RECOVERY_SERVICE" key and the session
     * id. It then requests a forced, non-async close of that context under the account from
     * BasicAccountInfo.create().
     */
    private void closeSession(String sessionUuid) throws RtsItemRecoveryServiceException {
        AgentSessionContext context = (AgentSessionContext) ephemeralDataService
                .get("ITEM_RECOVERY_SERVICE", sessionUuid);

        CloseContextRequest closeRequest = (CloseContextRequest) new CloseContextRequest<AgentSessionContext>()
                .setExplicitContext(context)
                .setAccountInfo(BasicAccountInfo.create())
                .setForce(true)
                .setAsync(false);

        sessionCloseOperation.run(closeRequest);
    }
}
