/*
 * Sends generated report files by message notification and cleans up after them. Each send method
 * turns the target files of one or more GeneratedReport objects into a message body and an
 * attachment map. An HTML file becomes the body text, and every other output type becomes an
 * attachment keyed by its absolute path. After the send, successful or not, only the HTML files
 * are deleted, so attachment files stay on disk unless a subclass calls deleteAllFiles. The
 * remaining helpers build a GeneratedReport from files and read host details for subclasses.
 */
package com.company.product.services.reporting.core.operations;

import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.NetUtils;
import com.company.product.utils.RenderingUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class AbstractSendReportOperation {
    @Qualifier("AlerterMain")
    protected final Alerter alerter;

    protected final MessageNotificationService messageNotificationService;

    public AbstractSendReportOperation(@Qualifier("AlerterMain") Alerter alerter,
            MessageNotificationService messageNotificationService) {
        this.alerter = alerter;
        this.messageNotificationService = messageNotificationService;
    }

    /**
     * Reads the HTML output as UTF-8 text for the body. If there is no HTML but there are
     * attachments, a localized description is used instead. Any failure, including a false result
     * from sendNotification, leaves as a ReportingServiceException wrapping the cause.
     */
    public void sendReport(String recipientList, String title, GeneratedReport report) throws ReportingServiceException{
        try {
            String message = null;
            Map<String, Boolean> attachments = new HashMap<>();

            Map<ReportingConstants.OUTPUT_TYPE, File> files = report.getTargetFiles();
            for (ReportingConstants.OUTPUT_TYPE type : files.keySet()) {
                if (type == ReportingConstants.OUTPUT_TYPE.HTML) {
                    message = FileUtils.readFileToString(files.get(type), StandardCharsets.UTF_8);
                } else {
                    attachments.put(files.get(type).getAbsolutePath(), true);
                }
            }

            // With neither HTML nor attachments, message stays null and is passed on as null.
            if (message == null && !attachments.isEmpty()) {
                message = Lang.get("service.reporting.all.report.description");
            }

            if (!messageNotificationService.sendNotification(title, message, recipientList, attachments, true)) {
                throw new ReportingServiceException(Lang.get("service.reporting.cannot.send"));
            }
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        } finally {
            // Runs even when sending fails, so the HTML file is removed in every case while the
            // other outputs are kept.
            deleteHtmlFile(report);
        }
    }

    /**
     * Merges all reports into one notification. Attachments from every report go into one map, and
     * each HTML file read replaces the previous body, so with several HTML reports the one reached
     * last supplies the message.
     */
    public void sendReports(String recipientList, String title, List<GeneratedReport> reports) throws ReportingServiceException{
        try {
            String message = null;
            Map<String, Boolean> attachments = new HashMap<>();

            for (GeneratedReport report : reports) {
                Map<ReportingConstants.OUTPUT_TYPE, File> files = report.getTargetFiles();
                for (ReportingConstants.OUTPUT_TYPE type : files.keySet()) {
                    if (type == ReportingConstants.OUTPUT_TYPE.HTML) {
                        message = FileUtils.readFileToString(files.get(type), StandardCharsets.UTF_8);
                    } else {
                        attachments.put(files.get(type).getAbsolutePath(), true);
                    }
                }
            }

            if (message == null && !attachments.isEmpty()) {
                message = Lang.get("service.reporting.all.report.description");
            }

            if (!messageNotificationService.sendNotification(title, message, recipientList, attachments, true)) {
                throw new ReportingServiceException(Lang.get("service.reporting.cannot.send"));
            }
        } catch (Throwable t) {
            throw new ReportingServiceException(t);
        } finally {
            // Deletes each report's HTML file whatever the outcome; deleteHtmlFile skips null
            // entries in the list.
            for (GeneratedReport report : reports) {
                deleteHtmlFile(report);
            }
        }
    }

    /**
     * Deletes quietly, so a missing HTML entry or a failed delete raises nothing.
     */
    protected void deleteHtmlFile(GeneratedReport report) {
        if (report != null) {
            File htmlFile = report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.HTML);
            FileUtils.deleteQuietly(htmlFile);
        }
    }

    /**
     * Removes every target file of the report, ignoring failures, for callers that no longer need
     * the attachments either.
     */
    protected void deleteAllFiles(GeneratedReport report) {
        if (report != null) {
            for (File file : report.getTargetFiles().values()) {
                FileUtils.deleteQuietly(file);
            }
        }
    }

    /**
     * The map holds the main output under outputType, plus htmlReport under HTML when it is
     * non-null. If outputType is HTML itself, a non-null htmlReport replaces that entry.
     */
    protected GeneratedReport toGeneratedReport(ReportingConstants.OUTPUT_TYPE outputType, File report, File htmlReport) {
        Map<ReportingConstants.OUTPUT_TYPE, File> map = CollectionUtils.map(outputType, report);
        if (htmlReport != null) {
            map.put(ReportingConstants.OUTPUT_TYPE.HTML, htmlReport);
        }
        return new GeneratedReport(map);
    }

    /**
     * Both host helpers pass the raw value through RenderingUtils.prettyEmpty before returning it.
     */
    protected String getHostIp() {
        return RenderingUtils.prettyEmpty(NetUtils.getLocalIp().getIp());
    }

    protected String getHostname() {
        return RenderingUtils.prettyEmpty(NetUtils.getHostname());
    }
}
