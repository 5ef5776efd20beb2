/*
 * For each enabled local tenant plus the master, this code runs a digest step as the system user
 * under that tenant id. The step only proceeds when message notifications are configured, errors
 * or warnings are enabled, and a recipient list is set. Stored throttling settings then decide
 * whether a digest is due. If it is, the step asks the event mining service twice, once for
 * non-critical and once for critical events newer than separate stored event-id cursors. It saves
 * the new cursors and builds and sends one HTML email for each non-empty result. The settings
 * "system.email.last.max.event.id", "system.email.last.max.critical.event.id",
 * "system.email.last.creation.datetime" and "system.email.notifications.in.current.hour" carry
 * state from one run to the next.
 */
package com.company.product.services.event.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.branding.core.BrandingResolver;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.mining.EventDataMiningService;
import com.company.product.services.event.mining.call.GetDigestEmailInfoRequest;
import com.company.product.services.event.mining.call.GetDigestEmailInfoResponse;
import com.company.product.services.event.mining.dto.DigestEmailInfo;
import com.company.product.services.event.mining.dto.DigestEmailNotificationGroup;
import com.company.product.services.event.mining.dto.DigestEmailNotificationItem;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.RenderingUtils;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.notification.message.core.MessageNotificationService;
import com.company.product.services.notification.message.core.MessageNotificationServiceException;
import com.company.product.services.notification.message.core.MessageNotificationSettingsResolver;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.NetUtils;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreateDigestEmailOperation {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter                                alerter;

    @Autowired
    private MessageNotificationSettingsResolver    messageNotificationSettingsResolver;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService                        settingsService;

    @Autowired
    private EventDataMiningService                 eventDataMiningService;

    @Autowired
    private MultitenancyInfoService                multitenancyInfoService;

    @Autowired
    private MessageNotificationService             messageNotificationService;

    @Autowired
    private BrandingResolver                       brandingResolver;

    /**
     * Every template goes through MessageFormat, where a single quote starts a quoted section, so
     * each literal quote in the HTML is written doubled; for example style=''color'' comes out as
     * style='color'.
     */
    private static final String CRITICAL_HEADER = "<h4 style=''color: #d04437''>{0}</h4>";
    private static final String GROUPS_NAME_ROW_FORMAT = "<h4 style=''margin-bottom: 10px;''>{0}</h4>";
    private static final String GROUP_NAME_ROW_FORMAT = "<li>{0}<ul style=''margin: 6px''>";
    private static final String GROUP_NAME_ROW_END_TAG = "</ul></li>";
    private static final String DATE_AND_TITLE_ROW_FORMAT = "<li>{0} {1}</li>";
    private static final String DESCRIPTION_ROW_FORMAT = "<div style=''margin-bottom: 10px;''>{0}</div>";
    private static final String OMITTED_TEXT_ROW_FORMAT = "<p>{0}</p>";
    private static final String ROW_BREAK = "<br/>";

    /**
     * The tenant map is fetched once per run, and its keys are the tenant ids passed to each
     * closure.
     */
    public void run() {
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();

        for (String tid : tenants.keySet()) {
            try {
                // The anonymous closure only wraps createDigestEmails, so that all settings and
                // service calls inside it happen under tenant tid.
                new RunAsClosure() {

                    public <T> T execute() throws Exception {
                        createDigestEmails();
                        return null;
                    }

                }.runAsSystemNoException(tid);

            } catch (Throwable t) {
                // Catching Throwable per tenant means that a failing tenant is reported and the
                // loop still reaches the remaining tenants.
                alerter.error(t);
            }
        }
    }

    private void createDigestEmails() throws SettingServiceException, EventServiceException, MessageNotificationServiceException {

        // Returning here leaves every stored setting untouched, including the throttling time and
        // the event-id cursors.
        if (messageNotificationService.isConfigured() == false) {
            return;
        }

        Boolean sendErrors = messageNotificationSettingsResolver.isSendErrors();
        Boolean sendWarnings = messageNotificationSettingsResolver.isSendWarnings();
        String emailNotificationsRecipients = messageNotificationSettingsResolver.getRecipientsAddress();

        // The two flags are unboxed by ||, so the resolver must not return null for them. A null
        // or empty recipient string disables sending even when both flags are on.
        boolean sendNotificationsEnabled = (sendErrors || sendWarnings) && (emailNotificationsRecipients != null && emailNotificationsRecipients.isEmpty() == false);

        if (sendNotificationsEnabled == false) {
            return;
        }

        Boolean isLimitEmailNotification = messageNotificationSettingsResolver.isLimitEmailNotification();

        Integer emailNotificationFrequency = messageNotificationSettingsResolver.getEmailNotificationFrequency();
        Integer notificationsPerHour = messageNotificationSettingsResolver.getEmailNotificationsPerHour();
        // This interval, in minutes, only matters when limiting is off; otherwise
        // emailNotificationFrequency is used.
        Integer defaultDigestEmailCreationInterval = CommonConstants.DEFAULT_DIGEST_EMAIL_CREATION_INTERVAL;
        Integer notificationsInCurrentHour = messageNotificationSettingsResolver.getEmailNotificationsInCurrentHour();
        DateTime lastCreationDateTime = messageNotificationSettingsResolver.getEmailLastCreationDateTime();

        List<String> skippedEventNameList = messageNotificationSettingsResolver.getSkippedEventNameList();

        // This check can write settings itself: the first creation time, the hourly counter reset,
        // and, when limiting allows a digest, the new counter and time.
        Boolean shouldCreateDigestEmailNow = shouldCreateDigestEmailNow(isLimitEmailNotification, emailNotificationFrequency, notificationsPerHour, notificationsInCurrentHour,
                defaultDigestEmailCreationInterval, lastCreationDateTime);

        if (shouldCreateDigestEmailNow == false) {
            return;
        }

        String lastMaxEventIdSetting = settingsService.getValue("system.email.last.max.event.id");
        // A missing or empty setting means cursor 0, so the query starts from the beginning.
        // Non-numeric text throws NumberFormatException and ends this tenant's run.
        Long lastMaxEventId = (lastMaxEventIdSetting != null && !lastMaxEventIdSetting.isEmpty()) ? Long.parseLong(lastMaxEventIdSetting) : 0l;

        String lastMaxCriticalEventIdSetting = settingsService.getValue("system.email.last.max.critical.event.id");
        Long lastMaxCriticalEventId = (lastMaxCriticalEventIdSetting != null && !lastMaxCriticalEventIdSetting.isEmpty()) ? Long.parseLong(lastMaxCriticalEventIdSetting) : 0l;

        alerter.l7info("services.event.create.digest.emails.starts", new Object[] { String.join(",", skippedEventNameList), sendErrors, sendWarnings });

        // The error, warning and skip-list fields are set once. Each query below then sets its own
        // critical flag and cursor on this same builder chain.
        GetDigestEmailInfoRequest request = new GetDigestEmailInfoRequest()
                        .setIsSendErrors(sendErrors)
                        .setIsSendWarnings(sendWarnings)
                        .setSkipEventNames(skippedEventNameList);

        // Non-critical and critical events keep independent cursors, so one kind of event never
        // advances the other's position.
        GetDigestEmailInfoResponse response = eventDataMiningService.getDigestEmailInfo(request.setCritical(false).setLastMaxEventId(lastMaxEventId));

        GetDigestEmailInfoResponse responseCritical = eventDataMiningService.getDigestEmailInfo(request.setCritical(true).setLastMaxEventId(lastMaxCriticalEventId));

        Long maxEventId = response.getMaxEventId();
        // A cursor is only written when the response reports a positive id; for example, a null or
        // 0 result keeps the stored value. The ids are saved before either email is built.
        if (maxEventId != null && maxEventId > 0) {
            settingsService.setValue("system.email.last.max.event.id", maxEventId.toString());
        }

        Long maxCriticalEventId = responseCritical.getMaxEventId();
        if (maxCriticalEventId != null && maxCriticalEventId > 0) {
            settingsService.setValue("system.email.last.max.critical.event.id", maxCriticalEventId.toString());
        }

        // The non-critical digest is sent before the critical one, and each decides independently
        // whether it has anything to send.
        createDigestEmail(response.getDigestEmailInfo(), false, emailNotificationsRecipients);
        createDigestEmail(responseCritical.getDigestEmailInfo(), true, emailNotificationsRecipients);

    }

    /**
     * A null or empty digest is only logged. Otherwise the host name feeds both the title and the
     * body, and the email goes out only when the built body is non-empty.
     */
    private void createDigestEmail(DigestEmailInfo digestEmailInfo, boolean isCritical, String emailNotificationsRecipients) throws MessageNotificationServiceException {
        if (digestEmailInfo == null || digestEmailInfo.isEmptyNotificationAndAlarm()) {
            alerter.l7info("services.event.task.not.create.digest.emails", new Object[] { getDigestEmailMessage(digestEmailInfo) });
        } else {
            String hostname = NetUtils.getHostname();

            String title = getDigestEmailTitle(digestEmailInfo, hostname, isCritical);
            String description = getDigestEmailDescription(digestEmailInfo, hostname, isCritical);

            if (!description.isEmpty()) {
                messageNotificationService.sendNotification(title, description, emailNotificationsRecipients, null, true);
            }
        }
    }

    /**
     * The log text tells apart a null result from the mining service and a result that had no new
     * alarms or notifications.
     */
    private String getDigestEmailMessage(DigestEmailInfo digestEmailInfo) {
        return digestEmailInfo == null ? Lang.get("services.event.digest.emails.info.null") : Lang.get("services.event.digest.emails.new.alarm.and.notification.empty");
    }

    /**
     * The HTML body is assembled in this order: critical header, product, version and host line,
     * optional tenant line, the system group, job groups, item groups, and an omitted-messages
     * note. Sections whose data is null or empty are left out.
     */
    private String getDigestEmailDescription(DigestEmailInfo digestEmailInfo, String hostname, boolean isCritical) {
        String DATE_FORMAT = LocaleUtils.getTimestampFormat4();

        StringBuilder descriptionBuilder = new StringBuilder();

        if (isCritical) {
            descriptionBuilder.append(MessageFormat.format(CRITICAL_HEADER, Lang.get("services.event.digest.emails.critical.error.text")));
        }

        // RenderingUtils.prettyEmpty receives the host name, which may be null or empty here,
        // unlike in the title where an empty host is dropped.
        descriptionBuilder.append(Lang.get("services.event.digest.emails.product.version", brandingResolver.getProductName(), VersionService.getProductVersion().getVersion(),
                RenderingUtils.prettyEmpty(hostname)));

        String tenantName = getTenantName();
        if (tenantName != null && tenantName.isEmpty() == false) {
            descriptionBuilder.append(ROW_BREAK).append(Lang.get("services.event.digest.emails.tenant.name", tenantName));
        }

        DigestEmailNotificationGroup systemGroup = digestEmailInfo.getSystemDigestEmailNotificationGroup();
        if (systemGroup != null) {
            // Group names, titles and descriptions come from event data and are HTML-escaped
            // before insertion. Localized section headings are inserted as they are.
            descriptionBuilder.append(MessageFormat.format(GROUPS_NAME_ROW_FORMAT, RenderingUtils.escapeHtml(systemGroup.getNotificationGroupName())));

            List<DigestEmailNotificationItem> details = systemGroup.getDigestEmailNotificationItems();
            // Collections.sort reorders the DTO's own list in place using the items' natural
            // ordering, so the list must be non-null and modifiable.
            Collections.sort(details);
            for (DigestEmailNotificationItem detail : details) {
                descriptionBuilder.append(MessageFormat.format(DATE_AND_TITLE_ROW_FORMAT,
                        com.company.product.utils.RenderingUtils.prettyDate(detail.getNotificationDate(), DATE_FORMAT),
                        RenderingUtils.escapeHtml(detail.getTitle())));
                descriptionBuilder.append(MessageFormat.format(DESCRIPTION_ROW_FORMAT, RenderingUtils.escapeHtml(detail.getDescription())));
            }
        }

        List<DigestEmailNotificationGroup> jobGroups = digestEmailInfo.getJobDigestEmailNotificationGroups();
        // The "jobs" heading is only written when there is at least one job group. The groups are
        // sorted in place before appending.
        if (jobGroups != null && jobGroups.size() > 0) {
            descriptionBuilder.append(MessageFormat.format(GROUPS_NAME_ROW_FORMAT, Lang.get("services.event.digest.emails.group.jobs")));

            Collections.sort(jobGroups);
            appendGroupsToDescription(DATE_FORMAT, descriptionBuilder, jobGroups);
        }

        List<DigestEmailNotificationGroup> itemGroups = digestEmailInfo.getItemDigestEmailNotificationGroups();
        // Item groups follow the same layout as job groups, under their own heading.
        if (itemGroups != null && itemGroups.size() > 0) {
            descriptionBuilder.append(MessageFormat.format(GROUPS_NAME_ROW_FORMAT, Lang.get("services.event.digest.emails.group.items")));

            Collections.sort(itemGroups);
            appendGroupsToDescription(DATE_FORMAT, descriptionBuilder, itemGroups);
        }

        Integer olderMessagesOmitted = digestEmailInfo.getOlderMessagesOmitted();
        // A null or zero count adds nothing. A positive count, for example 12, adds one paragraph
        // with the localized note built from 12.
        if (olderMessagesOmitted != null && olderMessagesOmitted > 0) {
            String omittedNote = Lang.get("services.event.digest.emails.older.messages.omitted", olderMessagesOmitted);
            descriptionBuilder.append(MessageFormat.format(OMITTED_TEXT_ROW_FORMAT, omittedNote));
        }

        return descriptionBuilder.toString();
    }

    /**
     * Each group becomes an <li> holding a nested <ul> of date and title rows, each followed by a
     * description div. The closing tag after the items keeps the nesting balanced. The loop
     * variable name jobGroup is also used for item groups.
     */
    private void appendGroupsToDescription(String DATE_FORMAT, StringBuilder descriptionBuilder, List<DigestEmailNotificationGroup> groupList) {
        for (DigestEmailNotificationGroup jobGroup : groupList) {
            descriptionBuilder.append(MessageFormat.format(GROUP_NAME_ROW_FORMAT, RenderingUtils.escapeHtml(jobGroup.getNotificationGroupName())));

            List<DigestEmailNotificationItem> details = jobGroup.getDigestEmailNotificationItems();
            Collections.sort(details);
            for (DigestEmailNotificationItem detail : details) {
                descriptionBuilder.append(MessageFormat.format(DATE_AND_TITLE_ROW_FORMAT, com.company.product.utils.RenderingUtils.prettyDate(detail.getNotificationDate(), DATE_FORMAT), RenderingUtils.escapeHtml(detail.getTitle())));
                descriptionBuilder.append(MessageFormat.format(DESCRIPTION_ROW_FORMAT, RenderingUtils.escapeHtml(detail.getDescription())));
            }

            descriptionBuilder.append(GROUP_NAME_ROW_END_TAG);
        }
    }

    /**
     * The title is built as optional critical prefix, then host prefix, then tenant prefix, then
     * the count title. A null or empty host or tenant name leaves out its prefix.
     */
    private String getDigestEmailTitle(DigestEmailInfo digestEmailInfo, String hostname, boolean isCritical) {
        String hostnamePrefix = "";
        String tenantPrefix = "";
        // Both counts are auto-unboxed when passed to getEmailTitle(int, int), so a null count
        // throws NullPointerException.
        Integer numberOfAlarms = digestEmailInfo.getNumberOfAlarms();
        Integer numberOfNotifications = digestEmailInfo.getNumberOfNotifications();

        String title = getEmailTitle(numberOfAlarms, numberOfNotifications);

        if (hostname != null && hostname.isEmpty() == false) {
            hostnamePrefix = Lang.get("services.event.digest.emails.prefix", hostname);
        }

        String tenantName = getTenantName();
        if (tenantName != null && tenantName.isEmpty() == false) {
            tenantPrefix = Lang.get("services.event.digest.emails.prefix", tenantName);
        }

        title = (isCritical ? Lang.get("services.event.digest.emails.warning.prefix") : "") + hostnamePrefix + tenantPrefix + title;

        return title;
    }

    /**
     * The title key is chosen from the counts. For example, 3 alarms and 2 notifications use the
     * combined key with both counts. 3 alarms and 0 notifications use the single key with 3 and
     * the alarm text. 0 alarms always use the single key with the notification count, even when
     * that count is 0.
     */
    private String getEmailTitle(int numberOfAlarms, int numberOfNotifications) {
        String alarmText = RenderingUtils.pluralText(numberOfAlarms, Lang.get("common.alarm"), Lang.get("common.alarms"));
        String notificationText = RenderingUtils.pluralText(numberOfNotifications, Lang.get("common.notification"), Lang.get("common.notifications"));

        String title;
        if (numberOfAlarms > 0) {
            if (numberOfNotifications > 0) {
                title = Lang.get("services.event.digest.emails.alarm.and.notification.title", numberOfAlarms, alarmText, numberOfNotifications, notificationText);
            } else {
                title = Lang.get("services.event.digest.emails.alarm.or.notification.title", numberOfAlarms, alarmText);
            }
        } else {
            title = Lang.get("services.event.digest.emails.alarm.or.notification.title", numberOfNotifications, notificationText);
        }
        return title;
    }

    /**
     * Returns true when a digest is due. Without limiting, the default interval must have passed
     * since the stored creation time. With limiting, the frequency must have passed and the hourly
     * quota must still have room. For example, with a frequency of 30, a quota of 4, last creation
     * at 10:00 and 4 sent this hour, a run at 10:45 returns false.
     */
    private Boolean shouldCreateDigestEmailNow(Boolean isLimitEmailNotification, Integer emailNotificationFrequency, Integer notificationsPerHour, Integer notificationsInCurrentHour,
                    Integer defaultDigestEmailCreationInterval, DateTime lastCreationDateTime) throws SettingServiceException {
        DateTime now = DatetimeUtils.getCurrentDatetime();
        if (lastCreationDateTime == null) {
            // When no time is stored, the current time is saved and used, so with a positive
            // interval the first digest waits one full interval.
            setLastCreationDateTime(now);
            lastCreationDateTime = now;
        }
        // the hourly counter is reset at the start of each hour
        if (now.getMinuteOfHour() == 0) {
            // The stored setting and the local copy are both reset, so the quota check below
            // already sees zero in this same run.
            setNotificationsInCurrentHour(0);
            notificationsInCurrentHour = 0;
        }

        boolean shouldCreateDigestEmail;
        // The limit flag is unboxed by this comparison, so it must not be null.
        if (isLimitEmailNotification == false) {
            shouldCreateDigestEmail = (lastCreationDateTime.plusMinutes(defaultDigestEmailCreationInterval).getMillis() <= now.getMillis());
        } else {
            // Both conditions must hold. A digest allowed here increments the hourly counter and
            // moves the creation time to now, which starts the next wait.
            if ((lastCreationDateTime.plusMinutes(emailNotificationFrequency).getMillis() <= now.getMillis()) && (notificationsPerHour > notificationsInCurrentHour)) {
                shouldCreateDigestEmail = true;
                setNotificationsInCurrentHour(notificationsInCurrentHour + 1);
                setLastCreationDateTime(now);
            } else {
                shouldCreateDigestEmail = false;
            }
        }
        return shouldCreateDigestEmail;
    }

    private void setNotificationsInCurrentHour(Integer notificationsInCurrentHour) throws SettingServiceException {
        settingsService.setValue("system.email.notifications.in.current.hour", notificationsInCurrentHour.toString());
    }

    private void setLastCreationDateTime(DateTime lastCreationDateTime) throws SettingServiceException {
        // Joda DateTime.toString writes ISO 8601 text, which is stored as the setting value.
        settingsService.setValue("system.email.last.creation.datetime", lastCreationDateTime.toString());
    }

    private String getTenantName() {
        // Outside multitenancy mode this returns an empty string, which makes both the title and
        // the body skip the tenant part.
        return MultitenancyInfoService.isMultitenancyModeEnabled() ? multitenancyInfoService.getTenantInfo().getName() : "";
    }
}
