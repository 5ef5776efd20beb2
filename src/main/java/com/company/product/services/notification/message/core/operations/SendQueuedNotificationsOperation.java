/*
 * Drains the queue of stored notifications for each enabled tenant by turning them into email
 * requests, handing them to the email service, and then deleting old entries. run takes a
 * non-blocking lock so that overlapping calls return at once. For each tenant id it then runs
 * sendPending followed by removeObsolete as system for that tenant. sendPending reads CREATED
 * notifications and skips those tried within the retry window. For the rest it builds a request
 * through constructRequest, sends it, and saves SUCCEDED, FAILED or a bumped retry count together
 * with the try time. Both steps catch every Throwable and report it to the alerter, so their
 * errors do not propagate into the tenant loop.
 */
package com.company.product.services.notification.message.core.operations;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.closure.ExecuteAndReturnClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.dao.MessageNotificationDao;
import com.company.product.services.notification.message.core.model.Notification;
import com.company.product.services.notification.message.core.model.NotificationAttachment;
import com.company.product.services.notification.message.email.EmailService;
import com.company.product.services.notification.message.email.EmailServiceException;
import com.company.product.services.notification.message.email.call.SendEmailRequest;
import com.company.product.services.notification.message.email.dto.MessageAttachmentInfo;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SendQueuedNotificationsOperation {


    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    @Autowired
    private EmailService emailService;

    @Autowired
    private GenericResolver gr;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;


    @Autowired
    private MessageNotificationDao messageNotificationDao;

    /**
     * Held for the whole of run; tryLock makes a caller on another thread give up instead of
     * waiting while a run is in progress.
     */
    private final Lock singleUseLock = new ReentrantLock();

    /**
     * Age in hours after which removeObsolete deletes notifications; it is also passed as the
     * argument of the cannot-send alert.
     */
    private final int MAX_NOTIFICATION_TTL = 12;
    /**
     * On the retry path a failing notification is bumped 0→1→2→3 and marked FAILED by the failure
     * that finds it at 3, which gives four send attempts in all.
     */
    private final int MAX_RETRY_COUNT = 3;
    /**
     * Minimum gap between two tries of one notification: 7200 seconds, i.e. two hours.
     */
    private final int RATE_RETRY_SECONDS = 7200;

    public void run() {

        /* Do not start another run if previous one is still running */
        if (!this.singleUseLock.tryLock()) {
            // Returning here, outside the try, keeps unlock from being called by a thread that
            // does not hold the lock.
            return;
        }

        try {

            /* Sending is only done when the master tenant is enabled */
            if (!MultitenancyInfoService.isMasterTenantEnabled()) {
                // The finally block still releases the lock on this early return.
                return;
            }

            Map<String, TenantInfo> tenantsInfoMap = this.multitenancyInfoService.getEnabledLocalTenantsWithMaster();

            /* Main loop */
            for (String tid : tenantsInfoMap.keySet()) {

                // The closure runs both steps for tenant tid; removeObsolete runs even when
                // sendPending returns early for an empty queue or missing email settings.
                new RunAsClosure() {

                    @Override
                    public <T> T execute() throws Exception {
                        sendPending();
                        removeObsolete();
                        return null;
                    }

                }.runAsSystemNoException(tid);


            }

        } finally {
            this.singleUseLock.unlock();
        }

    }

    private void sendPending() {
        try {
            // Counts every stored notification in any state, not only CREATED ones; this total
            // feeds the early-failure rule below.
            Integer totalCount = this.gr.getInstanceCount(Notification.class);

		/* Nothing to send so do nothing */
            if (totalCount == 0) {
                return;
            }

		/* If email is not configured then inform only */
            if (!this.emailService.isConfigured()) {
                // Pending notifications stay CREATED and untouched here, so they are picked up
                // once email is configured, unless removeObsolete deletes them first.
                this.alerter.l7info("services.notification.thread.cannot.send",
                        MAX_NOTIFICATION_TTL);
                return;
            }

            List<Notification> notifications = this.gr.getMultipleByAttribute(Notification.class, null,
                    "state", Notification.STATE.CREATED);

            // One timestamp for the whole batch, used only for the retry-window check; the saved
            // lastTry is read from the clock again after each send.
            DateTime now = DatetimeUtils.getCurrentDatetime();

            // Checked once before the loop, so a success earlier in this batch does not change the
            // rule for later notifications in the same batch.
            boolean existsSuccessful = this.gr.exists(Notification.class,
                    "state", Notification.STATE.SUCCEDED);

            for (Notification notification : notifications) {
                if (notification.getLastTry() != null) {
                    Seconds seconds = Seconds.secondsBetween(notification.getLastTry(), now);
                    // Example: lastTry 10:00 and now 11:30 gives 5400 s, which is under 7200, so
                    // the notification is skipped; at 12:00 exactly 7200 is not less, so it is
                    // tried again.
                    if (seconds.isLessThan(Seconds.seconds(this.RATE_RETRY_SECONDS))) {
                        continue;
                    }
                }

                /* Build the email request from the notification */
                SendEmailRequest request = constructRequest(notification);

                boolean failed = false;

                try {

                    // An HTML request with an empty body is marked FAILED without a send attempt;
                    // continue skips both the lastTry stamp and the retry logic.
                    if (request.isHtml() && StringUtils.isEmpty(request.getMessage())) {
                        this.alerter.l7info("services.notification.cannot.send3");
                        notification.setState(Notification.STATE.FAILED);
                        this.gr.save(notification);
                        continue;
                    } else {
                        this.emailService.sendEmail(request);
                    }


                } catch (EmailServiceException ese) {
                    this.alerter.error(ese);
                    this.alerter.l7info("services.notification.cannot.send2",
                            Utils.getDescription(ese));
                    failed = true;
                }

                if (failed) {
                    // Example: three stored notifications with none SUCCEDED yet, so the first
                    // failure is marked FAILED at once. With only one stored notification, or once
                    // any has succeeded, the retry counter is used instead.
                    if (!existsSuccessful && totalCount > 1) {
				/* Nothing has been sent successfully yet and more notifications
				 * are queued, so mark this one as failed without retrying */
                        notification.setState(Notification.STATE.FAILED);
                    } else if (notification.getRetryCount() == this.MAX_RETRY_COUNT) {
                        notification.setState(Notification.STATE.FAILED);
                    } else {
                        notification.setRetryCount(notification.getRetryCount() + 1);
                    }
                } else {
                    notification.setState(Notification.STATE.SUCCEDED);
                }

                // Stamped on success and failure alike, which starts the two-hour retry window for
                // rows still CREATED.
                notification.setLastTry(DatetimeUtils.getCurrentDatetime());

                // Each notification is saved on its own, so results already saved persist if a
                // later one throws.
                this.gr.save(notification);
            }
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

    /**
     * Inside a read closure of the resolver, the notification is reattached and its title,
     * description, recipients and attachments are read through that instance. Attachments stay
     * null when the notification has none. Each attachment path becomes a File named after its
     * last path component and carries the kill-file flag.
     */
    private SendEmailRequest constructRequest(Notification notification) throws Exception {

        return this.gr.readAndReturn(new ExecuteAndReturnClosure() {
            @Override
            public <T> T execute() throws Exception {
                Notification localNotification = SendQueuedNotificationsOperation.this.gr.reattach(notification);

                List<MessageAttachmentInfo> attachements = null;

                if (localNotification.getAttachments() != null) {
                    attachements = new ArrayList<>(localNotification.getAttachments().size());
                    for (NotificationAttachment na : localNotification.getAttachments()) {
                        File file = new File(na.getPath());
                        attachements.add(new MessageAttachmentInfo(file, file.getName(), na.getKillFile()));
                    }
                }

                SendEmailRequest request = new SendEmailRequest().
                        setSubject(localNotification.getTitle()).setMessage(localNotification.getDescription()).
                        setTo(localNotification.getRecipientList()).
                        setAttachments(attachements);

                // Only rich-format notifications become HTML requests, which also subjects them to
                // the empty-body check in sendPending.
                if (localNotification.getUseRichFormat()) {
                    request.useHtml("tomcat/webapp/default/templates/");
                }
                return (T) request;
            }
        });

    }

    private void removeObsolete() {
        try {
            // The deletion runs inside a write closure of the resolver; any error is logged and
            // swallowed so run goes on with the next tenant.
            this.gr.write(() -> {
				/* Remove all older than 12 hours */
                DateTime nowMinus12 = DatetimeUtils.getCurrentDatetime().minusHours(this.MAX_NOTIFICATION_TTL);
                this.messageNotificationDao.removeOlderThan(nowMinus12);
            });
        } catch (Throwable t) {
            this.alerter.error(t);
        }
    }

}
