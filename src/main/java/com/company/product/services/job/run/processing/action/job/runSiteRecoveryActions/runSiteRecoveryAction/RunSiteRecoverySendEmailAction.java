/*
 * Emails a notice about the site recovery run as a single action step, with no item executions of
 * its own. The subject and text come from localized templates filled with the job name, the
 * action's name and position, and the run type stored on the job execution. getAttachments turns
 * the action's stored attachment entries into message attachments read from the storage folder. A
 * stop request returns a stopped result before any email is built, and any failure, including a
 * failed send, is logged and returned as a failed action.
 */
package com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.runSiteRecoveryAction;

import com.company.product.services.i18n.Lang;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.management.SiteRecoveryActionUtils;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoverySendEmailActionDetails;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionRequest;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.util.storage.core.StorageFolderService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sends an email about the site recovery run, with the files attached to the action. The
 * recipients are those of the action's options; with none set, the email goes to the recipients
 * of the email settings.
 */
@Component
public class RunSiteRecoverySendEmailAction extends AbstractRunSiteRecoveryAction {

    /**
     * The folder the attachments of email actions are stored in when the action is saved.
     */
    private static final String SITE_RECOVERY_FOLDER = "site-recovery";

    @Autowired
    private EmailService emailService;

    @Autowired
    private StorageFolderService storageFolderService;

    @Override
    public RunSiteRecoveryActionResponse run(RunSiteRecoveryActionRequest request) throws Exception {
        try {
            if (isStopped(request)) {
                return handleStoppedAction(request);
            }
            SiteRecoveryAction action = request.getSiteRecoveryActionWithDetails();
            Job job = request.getJobRunContext().getJob();
            JobExecution jobExecution = gr.get(JobExecution.class, request.getJobRunContext().getJobExecutionId());
            // The run type is empty when the execution is not found or has no run type, so the
            // message then has an empty string in that place.
            String runType = jobExecution == null || jobExecution.getSiteRecoveryRunType() == null ? ""
                    : jobExecution.getSiteRecoveryRunType().name();

            String subject = Lang.get("services.jobrunner.job.action.site.recovery.action.send.email.subject", job.getName());
            String message = Lang.get("services.jobrunner.job.action.site.recovery.action.send.email.message", job.getName(),
                    SiteRecoveryActionUtils.getActionNameWithPosition(action), runType);

            // Missing options give a null recipient list here.
            String recipients = action.getOptions() == null ? null : action.getOptions().getRecipientList();
            SendEmailRequest emailRequest = SendEmailRequest.textEmail(subject, message)
                    .setTo(StringUtils.isBlank(recipients) ? null : recipients)
                    .setAttachments(getAttachments(action.getSiteRecoverySendEmailActionDetails()));

            alerter.l7info("services.jobrunner.job.action.site.recovery.action.send.email.starting",
                    StringUtils.defaultString(emailRequest.getTo()));
            emailService.sendEmail(emailRequest);
            return handleSucceededAction(request);
        } catch (Exception e) {
            alerter.error(e);
            return handleFailedAction(request, e);
        }
    }

    /**
     * Each attachment is sent under the name it was uploaded with; the stored file is kept.
     */
    private List<MessageAttachmentInfo> getAttachments(SiteRecoverySendEmailActionDetails details) throws Exception {
        List<MessageAttachmentInfo> attachments = new ArrayList<>();
        // No details, or an empty attachment map, gives an empty list, and the storage folder is
        // never looked up.
        if (details == null || details.getAttachments().isEmpty()) {
            return attachments;
        }
        // An exception from the folder lookup reaches run's catch and fails the action.
        File folder = storageFolderService.getFolder(SITE_RECOVERY_FOLDER);
        for (Map.Entry<String, String> attachment : details.getAttachments().entrySet()) {
            // The key names the stored file inside the folder and the value is the name sent. For
            // example, the entry "a1.bin" → "report.pdf" sends folder/a1.bin as report.pdf.
            attachments.add(new MessageAttachmentInfo(new File(folder, attachment.getKey()), attachment.getValue(), false));
        }
        return attachments;
    }
}
