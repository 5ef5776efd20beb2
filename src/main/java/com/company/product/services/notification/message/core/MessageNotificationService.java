/*
 * Creates e-mail notifications as Notification records and either leaves them stored for later
 * sending or sends right away. queueNotification and sendNotification both return false with a
 * warning when the e-mail service is not configured. Otherwise they store the record through
 * create inside gr.write and wrap any failure in MessageNotificationServiceException.
 * sendNotification then runs SendQueuedNotificationsOperation immediately, while queued records
 * wait for sendQueuedNotifications. Only queueNotification replaces a missing recipient list with
 * the configured default. create fills in a default title and description from message keys,
 * truncates the title and adds one NotificationAttachment per map entry.
 */
package com.company.product.services.notification.message.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.notification.message.core.model.Notification;
import com.company.product.services.notification.message.core.model.NotificationAttachment;
import com.company.product.services.notification.message.core.operations.SendQueuedNotificationsOperation;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.report.NotificationReportService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class MessageNotificationService {

    //
    // Fields
    //

    @Autowired @Qualifier("AlerterMain") private Alerter alerter;
    @Autowired private EmailService emailService;
    @Autowired private GenericResolver gr;

    @Autowired private MessageNotificationSettingsResolver messageNotificationSettingsResolver;
    @Autowired private SendQueuedNotificationsOperation sendQueuedNotificationsOperation;
    @Autowired NotificationReportService notificationReportService;

    /**
     * create uses this value minus one as the end index, so stored titles are at most 254
     * characters long.
     */
    private final int MAX_NOTIFICATION_TITLE_LENGTH = 255;

    //
    // Business Methods
    //

    /**
     * @return true if system is capable to send message notifications
     */
    public boolean isConfigured() {
        return emailService.isConfigured();
    }

    public boolean queueNotification(
            final String title,
            final String description,
            final @N String recipientList,
            final @N Map<String, Boolean> attachmentToKillFlag,
            final boolean useHtml
    ) throws MessageNotificationServiceException {
        try {
            if (!emailService.isConfigured()) {
                // Nothing is stored when e-mail is unconfigured, so the notification is dropped
                // rather than kept for later.
                alerter.l7warn("services.notification.cannot.send");
                return false;
            }

            String finalAddress = recipientList;

            // Only a null or empty list is replaced by the configured default address; if that
            // default is also missing, the call warns and returns false.
            if (recipientList == null || recipientList.isEmpty()) {
                String defaultNotificationAddress = messageNotificationSettingsResolver.getRecipientsAddress();
                if (defaultNotificationAddress == null || defaultNotificationAddress.isEmpty()) {
                    alerter.l7warn("services.notification.cannot.send.address");
                    return false;
                }
                finalAddress = defaultNotificationAddress;
            }

            // An effectively final copy, so the lambda passed to gr.write can capture it.
            final String recipientListFinal = finalAddress;

            gr.write(() -> create(
                                title, description,
                                recipientListFinal, attachmentToKillFlag,
                                useHtml)
            );
            // True means gr.write returned without throwing; it does not mean the mail was sent.
            return true;
        } catch (Throwable t) {
            throw new MessageNotificationServiceException(t);
        }
    }

    public boolean sendNotification(
            final String title,
            final String description,
            final @N String recipientList,
            final @N Map<String, Boolean> attachmentToKillFlag,
            final boolean useHtml
    ) throws MessageNotificationServiceException {
        try {
            if (!emailService.isConfigured()) {
                alerter.l7warn("services.notification.cannot.send");
                return false;
            }

            // Unlike queueNotification, this stores the recipient list exactly as given, with no
            // fallback to the default address.
            gr.write(() -> create(title, description, recipientList, attachmentToKillFlag, useHtml));

            // The send operation runs only after gr.write has returned, so the new record has
            // already been written when sending starts.
            sendQueuedNotificationsOperation.run();
            return true;
        } catch (Throwable t) {
            throw new MessageNotificationServiceException(t);
        }
    }

    private void create(
            final @N String title,
            final @N String description,
            final @N String recipientList,
            final @N Map<String, Boolean> attachmentToKillFlag,
            final boolean useHtml
    ) throws MessageNotificationServiceException {
        try {
            DateTime now = DatetimeUtils.getCurrentDatetime();
            // Only a null title gets the default text; an empty title is kept as it is.
            String finalTitle = title == null? Lang.get("services.notification.default.title") : title;
            // For example, a 300-character title keeps characters 0 to 253, which is 254
            // characters; shorter titles are unchanged.
            finalTitle = StringUtils.substring(finalTitle, 0, MAX_NOTIFICATION_TITLE_LENGTH - 1);
            Notification notification = new Notification()
                    .setTitle(finalTitle)
                    .setDescription(ObjectUtils.firstNonNull(
                            description,
                            Lang.get("services.notification.default.description"))
                    )
                    .setRetryCount(0)
                    .setLastTry(null)
                    .setRecipientList(recipientList)
                    .setState(Notification.STATE.CREATED)
                    .setUseRichFormat(useHtml)
                    .setAdded(now);

            // Each map key is a file path, and its Boolean value is passed along with it to
            // NotificationAttachment. A null map leaves the attachments unset, while an empty map
            // sets an empty list.
            if (attachmentToKillFlag != null) {
                List<NotificationAttachment> attachments = new ArrayList<>(attachmentToKillFlag.size());
                for (String filePath : attachmentToKillFlag.keySet()) {
                    attachments.add(new NotificationAttachment(
                                filePath,
                                attachmentToKillFlag.get(filePath),
                                notification,
                                now)
                    );
                }
                notification.setAttachments(attachments);
            }

            gr.save(notification);
        } catch (Throwable t) {
            throw new MessageNotificationServiceException(t);
        }
    }

    /**
     * Sends pending message notifications
     */
    void sendQueuedNotifications() {
        sendQueuedNotificationsOperation.run();
    }

    /**
     * When e-mail is not configured, resets the notification report settings through
     * RunAsClosure.runAsSystem for the given tenant. Any failure is passed to the alerter instead
     * of being thrown.
     */
    private void checkNotificationReportSettings(final String tenantUuid) {
        try {
            if (!emailService.isConfigured()) {
                new RunAsClosure() {
                    @Override
                    public <T> T execute() throws Exception {
                        notificationReportService.resetNotificationReportsSettings();
                        return null;
                    }
                }.runAsSystem(tenantUuid);
            }
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

}
