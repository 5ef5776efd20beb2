/*
 * Renders a PDF report of two-factor backup codes, or of a pairing key, for a user. The run method
 * fills a TemplatingContext with the codes, secret key, QR image, timestamp and header info. It
 * then picks a template and file name pattern by whether a secret key is present, hands the data
 * to PdfHtmlReportWriter and wraps the resulting GeneratedReport in the response.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.services.authentication.user.model.User;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportRequest;
import com.company.product.services.reporting.core.call.CreateUserAuthenticationBackupCodeReportResponse;
import com.company.product.services.reporting.core.dto.HeaderInfoDto;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.writer.PdfHtmlReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.templating.util.TemplatingContext;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.net.MalformedURLException;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateUserAuthenticationBackupCodeReportOperation extends AbstractCreateReportOperation {

    @Autowired
    private PdfHtmlReportWriter writer;

    private static final String TEMPLATE_BACKUP_CODES = "backup-codes";

    private static final String TEMPLATE_PAIRING_KEY = "pairing-key";

    public CreateUserAuthenticationBackupCodeReportResponse run(CreateUserAuthenticationBackupCodeReportRequest request) throws ReportingServiceException, MalformedURLException {
        HeaderInfoDto headerInfo = new HeaderInfoDto().
                setIconPos(20).
                setLogo(brandingResolver.getLogoPath());

        TemplatingContext context = new TemplatingContext();

        User user = null;

        // The user is looked up only when the request names one; without a user only the request
        // codes are listed.
        if(request.getUserId() != null){
            user = gr.get(User.class, request.getUserId());
        }

        // request.getBackupCodes() must be non-null, since StringBuilder throws on a null string.
        // Codes already stored on the user are appended after a comma, so request "a,b" and stored
        // "c" give "a,b,c", which is split into ["a","b","c"] for the template.
        StringBuilder tempBackupCodes = new StringBuilder(request.getBackupCodes());

        if(user!= null && user.getTwoFaInfo().getBackupCodes() != null){
            tempBackupCodes.append(","+ user.getTwoFaInfo().getBackupCodes());
        }

        context.putVariable("backupCodes",tempBackupCodes.toString().split(","));
        context.putVariable("secretKey",request.getSecretKey());
        // The request QR code is placed after a PNG data URI prefix, so it must already be
        // base64-encoded PNG bytes.
        context.putVariable("qrCode","data:image/png;base64," + request.getQrCode());
        context.putVariable("reportName","backupCodes");

        DateTime now = DatetimeUtils.getCurrentDatetime();

        ReportPdfHtmlSourceDataDto data;

        String fileName;

        // A null secret key selects the backup-codes template and file pattern, and any secret key
        // selects the pairing-key ones. Both file names embed the current time in the English
        // timestamp format, while the "time" variable uses the localized format.
        if(request.getSecretKey() == null){
            data = new ReportPdfHtmlSourceDataDto(context,TEMPLATE_BACKUP_CODES);
            fileName = Lang.get("service.reporting.backupCodes.file.pattern", RenderingUtils.prettyDateEn(now, LocaleUtils.getTimestampFormat3En()));
        }else {
            data =  new ReportPdfHtmlSourceDataDto(context,TEMPLATE_PAIRING_KEY);
            fileName = Lang.get("service.reporting.pairing.key.file.pattern", RenderingUtils.prettyDateEn(now, LocaleUtils.getTimestampFormat3En()));
        }

        context.putVariable("time", RenderingUtils.prettyDate(now, LocaleUtils.getTimestampFormat3()));
        context.putVariable("headerInfo", headerInfo);

        // Passes the name through renderFilename with "_" as its second argument before writing.
        fileName = RenderingUtils.renderFilename(fileName, "_");

        GeneratedReport report = writer.write(fileName, ReportingConstants.OUTPUT_TYPE.PDF, data);

        return new CreateUserAuthenticationBackupCodeReportResponse(report);
    }
}
