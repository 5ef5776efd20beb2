/*
 * Collects alert history entries that still need an email, groups them by recipient address, and
 * sends each recipient one HTML summary mail. The history service supplies the pending entries.
 * run flags the entries it addresses as mailed, builds one de-duplicated list per address and
 * hands each list to sendMail, then saves every entry it loaded. sendMail renders the product info
 * line, a table of rows and a subject with per-severity counts. Failures in either method are
 * rethrown as VmwareMonitoringReportServiceException.
 */
package com.company.product.hypervisors.vmware.monitoring.alert.core.operation;

import com.company.product.hypervisors.vmware.monitoring.alert.core.MonitoringAlertHistoryService;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.report.core.exception.VmwareMonitoringReportServiceException;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class VmwareAlertTemplateTriggeredSendEmailOperation {


    @Autowired
    private EmailService emailService;
    @Autowired
    private MonitoringAlertHistoryService monitoringAlertHistoryService;
    @Autowired
    private BrandingResolver brandingResolver;

    /**
     * The mailed flag is set before any mail goes out, and save runs only after every address has
     * been mailed, so a failing send skips the save entirely.
     */
    public void run() throws VmwareMonitoringReportServiceException {
        try {

            List<AlertHistory> alertHistories = this.monitoringAlertHistoryService.getHistoryToSendMail();

            if (alertHistories.isEmpty()){
                return;
            }

            Set<String> emails = new HashSet<String>();
            for (AlertHistory alertHistory : alertHistories){
                // Entries with an empty address string are neither collected nor flagged, but they
                // are still in the list passed to save.
                if (alertHistory.getEmailAddress().isEmpty()){
                    continue;
                }
                // The split on commas does no trimming, so "a@x,b@x" adds two recipients, and the
                // set drops addresses shared by several entries.
                Collections.addAll(emails, alertHistory.getEmailAddress().split(","));
                alertHistory.setHasSentMail(true);
            }

            List<AlertHistory> historiesForMail = null;
            for (String email : emails){
                // A fresh list for each recipient, later reduced to one entry per alert and
                // source.
                historiesForMail = new ArrayList<AlertHistory>();
                for (AlertHistory history : alertHistories){
                    // Uses the same exact-token split, so an entry is mailed to every address it
                    // lists.
                    if (Arrays.asList(history.getEmailAddress().split(",")).contains(email)){

                        // keep only the latest triggered history per alert and source
                        boolean isExist = false;
                        // Linear scan for an entry with the same alert id (null-tolerant) and
                        // source id. For example, entries for one alert and source triggered at
                        // 1000 ms and 2000 ms leave only the 2000 ms one.
                        for (int i = 0; i < historiesForMail.size(); i++){
                            if (Objects.equals(historiesForMail.get(i).getAlertId(), history.getAlertId())
                                    && historiesForMail.get(i).getSourceVid().equals(history.getSourceVid())){
                                isExist = true;
                                if (historiesForMail.get(i).getTriggered().getMillis() < history.getTriggered().getMillis()){
                                    historiesForMail.set(i, history);
                                }
                            }
                        }

                        if (!isExist){
                            historiesForMail.add(history);
                        }
                    }
                }
                this.sendMail(email, historiesForMail);
            }

            // Persists all loaded entries together with the mailed flags set above.
            this.monitoringAlertHistoryService.save(alertHistories);

        } catch (Throwable t){
            throw new VmwareMonitoringReportServiceException(t);
        }
    }


    /**
     * Builds one HTML mail for a single address: the product line followed by the table body, with
     * a subject that carries the total and per-severity counts.
     */
    private void sendMail(String email, List<AlertHistory> alertHistories) throws VmwareMonitoringReportServiceException {
        try {

            ProductVersion pv = VersionService.getProductVersion();
            String productInfo = Lang.get("monitoring.alerttemplate.email.message.product",
                    new Object[]{this.brandingResolver.getProductName(),
                            pv.getVersion()});

            String message = productInfo;
            String rows = "";
            int totalCritical = 0;
            int totalError = 0;
            int totalCaution = 0;

            for (AlertHistory history : alertHistories) {
                // Source and alert names are HTML-escaped because the mail is sent as HTML, and
                // the trigger time is formatted with the timestamp format.
                rows += Lang.get("monitoring.alerttemplate.email.message.table.row", new Object[]{
                        com.company.product.services.i18n.RenderingUtils.escapeHtml(history.getSourceName()),
                        com.company.product.services.i18n.RenderingUtils.escapeHtml(history.getName()),
                        RenderingUtils.prettyDate(history.getTriggered(), LocaleUtils.getTimestampFormat6())});

                // Any severity other than CRITICAL or ERROR counts as caution; one CRITICAL and
                // two other entries give critical 1, error 0, caution 2.
                if (AlertHistory.SEVERITY_TYPE.CRITICAL.equals(history.getSeverity())) {
                    totalCritical++;
                } else if (AlertHistory.SEVERITY_TYPE.ERROR.equals(history.getSeverity())) {
                    totalError++;
                } else {
                    totalCaution++;
                }
            }

            message += Lang.get("monitoring.alerttemplate.email.message.body", new Object[]{
                    Lang.get("monitoring.alerttemplate.email.source.title", new Object[0]),
                    Lang.get("monitoring.alerttemplate.email.alertname.title", new Object[0]),
                    Lang.get("monitoring.alerttemplate.email.triggered.title", new Object[0]),
                    rows});

            // Each count is followed by its plural suffix, so the subject template receives eight
            // arguments in the order total, critical, error, caution.
            String mailSubject = Lang.get("monitoring.alerttemplate.email.subject",
                    new Object[]{alertHistories.size(), com.company.product.services.i18n.RenderingUtils.pluralSuffix(alertHistories.size()),
                            totalCritical, com.company.product.services.i18n.RenderingUtils.pluralSuffix(totalCritical),
                            totalError, com.company.product.services.i18n.RenderingUtils.pluralSuffix(totalError),
                            totalCaution, com.company.product.services.i18n.RenderingUtils.pluralSuffix(totalCaution)});

            SendEmailRequest sendEmailRequest = new SendEmailRequest()
                    .setTo(email)
                    .setSubject(mailSubject)
                    .setMessage(message)
                    .useHtml();

            // A failure here is wrapped and propagates out of run, so later recipients are not
            // mailed.
            this.emailService.sendEmail(sendEmailRequest);

        } catch (Throwable t){
            throw new VmwareMonitoringReportServiceException(t);
        }
    }

}
