package com.company.product.hypervisors.office365.job.run.action.jobObject.listener;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.PluginEventHolder;
import com.company.product.api.plugin.factory.services.notification.PluginEventListener;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.LongNumberHint;
import com.company.product.api.plugin.factory.services.notification.hints.StringHint;
import com.company.product.services.authentication.model.AccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.dto.ReportCsvSourceDataDto;
import com.company.product.services.reporting.core.writer.CsvReportWriter;
import com.company.product.services.reporting.core.writer.ReportWriter;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the items that a Microsoft 365 backup skipped, as the plugin reports them, into a CSV
 * list of the job execution step (one row per item: time, notification, details, reason). The list
 * is written again after each reported item and its file name is kept on the step, where the job's
 * skipped items report reads it.
 */
public class Office365JobSkippedItemsReportListener implements PluginEventListener {

    private static final String[] HEADER = {"Time", "Notification", "Details", "Reason"};

    private final AccountInfo accountInfo;
    private final String reportName;
    private final CsvReportWriter csvReportWriter;
    private final RunAsService runAsService;
    private final JobExecutionStep jobExecutionStep;
    private final GenericResolver gr;
    private final Alerter alerter;
    private final List<String[]> rows = new ArrayList<>();
    private String fileName;

    public Office365JobSkippedItemsReportListener(AccountInfo accountInfo, String reportName, CsvReportWriter csvReportWriter,
                                                  RunAsService runAsService, JobExecutionStep jobExecutionStep,
                                                  GenericResolver gr, Alerter alerter) {
        this.accountInfo = accountInfo;
        this.reportName = reportName;
        this.csvReportWriter = csvReportWriter;
        this.runAsService = runAsService;
        this.jobExecutionStep = jobExecutionStep;
        this.gr = gr;
        this.alerter = alerter;
        this.rows.add(HEADER);
    }

    @Override
    public PluginEventHolder create(NotificationService.ID id, Exception exception, Hint... hints) {
        return new SkippedItem(id, exception, hints);
    }

    @Override
    public PluginEventHolder create(NotificationService.ID id, Hint... hints) {
        return new SkippedItem(id, null, hints);
    }

    /**
     * Adds the item to the list and writes the list again. A failure is logged; the backup goes on.
     */
    @Override
    public synchronized void post(PluginEventHolder holder) {
        if (!(holder instanceof SkippedItem)) {
            return;
        }
        SkippedItem item = (SkippedItem) holder;
        rows.add(new String[]{
                DatetimeUtils.getCurrentDatetime().toString(),
                String.valueOf(item.getId()),
                describe(item.hints),
                item.exception == null ? "" : String.valueOf(item.exception.getMessage())
        });
        try {
            writeReport();
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * A listed item stays listed.
     */
    @Override
    public void dismiss(PluginEventHolder holder) {
    }

    private void writeReport() throws Exception {
        if (fileName != null) {
            csvReportWriter.delete(ReportWriter.DEFAULT_TARGET_PATH, fileName);
        }
        GeneratedReport report = csvReportWriter.write(ReportWriter.DEFAULT_TARGET_PATH, reportName,
                ReportingConstants.OUTPUT_TYPE.CSV, new ReportCsvSourceDataDto(new ArrayList<>(rows)));
        File file = report.getTargetFiles().get(ReportingConstants.OUTPUT_TYPE.CSV);
        String newFileName = file.getName();
        if (!newFileName.equals(fileName)) {
            fileName = newFileName;
            runAsService.runAs(() -> gr.write(() -> {
                JobExecutionStep step = gr.reattach(jobExecutionStep);
                step.setSkippedItemsReportFileName(newFileName);
                gr.save(step);
            }), accountInfo);
        }
    }

    private static String describe(Hint[] hints) {
        if (hints == null) {
            return "";
        }
        List<String> texts = new ArrayList<>();
        for (Hint hint : hints) {
            if (hint instanceof StringHint) {
                texts.add(((StringHint) hint).getText());
            } else if (hint instanceof LocalizedStringHint) {
                LocalizedStringHint localized = (LocalizedStringHint) hint;
                texts.add(Lang.get(localized.getKey(), localized.getParameters()));
            } else if (hint instanceof LongNumberHint) {
                texts.add(String.valueOf(((LongNumberHint) hint).getValue()));
            }
        }
        return String.join("; ", texts);
    }

    /**
     * One skipped item as the plugin reported it.
     */
    private final class SkippedItem implements PluginEventHolder {
        private final NotificationService.ID id;
        private final Exception exception;
        private final Hint[] hints;
        private Object persistedInstance;

        private SkippedItem(NotificationService.ID id, Exception exception, Hint[] hints) {
            this.id = id;
            this.exception = exception;
            this.hints = hints;
        }

        @Override
        public NotificationService.ID getId() {
            return id;
        }

        @Override
        public NotificationService.ID getOriginalId() {
            return id;
        }

        @Override
        public NotificationService.SEVERITY getSeverity() {
            return NotificationService.SEVERITY.WARNING;
        }

        @Override
        public Object getInstance() {
            return this;
        }

        @Override
        public Object getPersistedInstance() {
            return persistedInstance;
        }

        @Override
        public void setPersistedInstance(Object persistedInstance) {
            this.persistedInstance = persistedInstance;
        }

        @Override
        public void post() {
            Office365JobSkippedItemsReportListener.this.post(this);
        }
    }
}
