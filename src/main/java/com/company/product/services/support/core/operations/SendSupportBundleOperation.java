/*
 * Sends one made bundle as an e-mail attachment while holding an exclusive lock on it. It
 * reattaches the bundle, checks its target, its state and its file on disk, builds and sends the
 * e-mail, and then marks the bundle sent. Unless a refused lock is skipped, any failure is
 * recorded as a GENERIC error on the bundle and then thrown as a SupportServiceException.
 */
package com.company.product.services.support.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.support.bundle.SupportBundleServiceException;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.support.bundle.model.SupportBundleError;
import com.company.product.services.support.core.SupportServiceException;
import com.company.product.services.support.core.call.SendSupportBundleRequest;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * E-mails a made support bundle: to the address given for an EMAIL bundle, to support for any
 * other target. A bundle made for download only is sent just on a user's request.
 */
@Component
public class SendSupportBundleOperation extends AbstractSupportBundleOperation {

    @Autowired
    private EmailService emailService;

    @Autowired
    private StorageFolderService storageFolderService;

    public void run(SendSupportBundleRequest request) throws SupportServiceException {
        // Stays null until the lock is granted, which the catch block uses to tell a refused lock
        // apart.
        LockResult lock = null;
        // Read before the try, so the catch block can record an error on the bundle even when
        // locking fails.
        SupportBundle sb = request.getSupportBundle();
        try {
            lock = lockExclusively(sb, toLockOwner(Lang.get("services.support.lock.send")), LockingConstants.LOCK_REASON.SEND);
            sb = gr.reattach(sb);

            // Example: a NONE bundle sent with userRequested false returns here, with no error and
            // sent left false; the same bundle with userRequested true goes on and, since its
            // target is not EMAIL, is mailed to support.
            if (SupportBundle.TARGET.NONE.equals(sb.getTarget()) && !request.isUserRequested()) {
                return;
            }
            // Needs state SUCCEEDED and a filename; whether the file itself exists is checked
            // next.
            if (!sb.isFileReadyForDownload()) {
                throw new SupportServiceException(Lang.get("services.support.bundle.not.ready", sb.getName()));
            }
            File file = new File(storageFolderService.getFolder(CommonConstants.PATH_SUPPORT), sb.getFilename());
            // A record can name a file that is missing or unreadable on disk; this catches it
            // before the mail service is called.
            if (!file.exists() || !file.canRead()) {
                throw new SupportServiceException(Lang.get("services.support.bundle.not.exists", sb.getFilename()));
            }

            String to = getRecipient(sb);
            String productName = VersionService.getProductVersion().getProductName();
            // A null description or back e-mail becomes empty text in the body; the back e-mail is
            // also the reply-to, and the zip is attached under its stored file name.
            SendEmailRequest emailRequest = SendEmailRequest.textEmail(
                            Lang.get("services.support.bundle.email.subject", productName, sb.getName()),
                            Lang.get("services.support.bundle.email.text", StringUtils.defaultString(sb.getDescription()),
                                    StringUtils.defaultString(sb.getBackEmail())))
                    .setTo(to)
                    .setReplyTo(sb.getBackEmail())
                    .setAttachments(Collections.singletonList(new MessageAttachmentInfo(file, sb.getFilename(), false)));
            emailService.sendEmail(emailRequest);

            // Reached only when sendEmail returned without throwing, so a failed send leaves sent
            // unchanged.
            supportBundleService.updateSent(sb, true);
            alerter.l7info("services.support.bundle.sent", sb.getName(), to);
        } catch (Throwable t) {
            // Same rule as in remove: a refused lock is skipped silently only when the request
            // allows it, and then no error is recorded.
            if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
                return;
            }
            // The failure text is stored on the bundle; if storing it also fails, that failure
            // goes to the alerter and the original one is still thrown.
            try {
                supportBundleService.addError(sb, SupportBundleError.TYPE.GENERIC, Utils.getDescription(t));
            } catch (SupportBundleServiceException e) {
                alerter.error(e);
            }
            // Exceptions this method threw, such as not ready or file missing, keep their message;
            // all others are wrapped.
            throw t instanceof SupportServiceException ? (SupportServiceException) t : new SupportServiceException(t);
        } finally {
            lockService.unlock(lock);
        }
    }

    /**
     * Example: target EMAIL with an address returns that address; EMAIL with an empty address, or
     * AUTO, returns the product's support e-mail, or FALLBACK_SUPPORT_EMAIL when that is empty.
     */
    private String getRecipient(SupportBundle sb) {
        if (SupportBundle.TARGET.EMAIL.equals(sb.getTarget()) && StringUtils.isNotEmpty(sb.getTargetEmail())) {
            return sb.getTargetEmail();
        }
        String supportEmail = VersionService.getProductVersion().getSupportEmail();
        return StringUtils.isNotEmpty(supportEmail) ? supportEmail : CommonConstants.FALLBACK_SUPPORT_EMAIL;
    }
}
