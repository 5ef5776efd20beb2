package com.company.product.services.productusage.core;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.support.productUsageBundle.ProductUsageBundleConstants;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.home.server.CallHomeDialogService;
import com.company.product.services.home.server.call.EncryptDataChunkResponse;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.call.LicenseInfoResponse;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.multitenancy.util.TenantInfo;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.productusage.core.call.CreateEncodedProductUsageBundleResponse;
import com.company.product.services.productusage.core.call.CreateProductUsageBundleRequest;
import com.company.product.services.productusage.core.call.SendProductUsageBundleRequest;
import com.company.product.services.productusage.core.operation.CreateProductUsageBundleOperation;
import com.company.product.services.productusage.core.operation.SendProductUsageBundleOperation;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.model.Schedule;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Service for managing the usage bundles.
 *
 */
@Service
public class ProductUsageService {

    @Autowired
    private AuthenticationService authenticationService;

    @Autowired
    private TaskExecutorService taskExecutorService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private CreateProductUsageBundleOperation createProductUsageBundleOperation;

    @Autowired
    private SendProductUsageBundleOperation sendProductUsageBundleOperation;

    @Autowired
    private CallHomeDialogService callHomeDialogService;

    @Autowired
    private LicensingService licensingService;

    @Autowired
    private MultitenancyInfoService multitenancyInfoService;

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    private static final String SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID = "JK12166121R25DN4K7RY02H52481952";
    private static final String SCHEDULED_TASK_SENDING_TRIAL_PRODUCT_USAGE_BUNDLE_UUID = "JDORV84Y21R25DN4K7RY0CKDOR859GY";
    private static final String SCHEDULED_TASK_RESET_PRODUCT_USAGE_COUNTER_AFTER_ONE_YEAR_UUID = "UOD489EU54R25DN4K7EUD9H52481380";
    /**
     * Per-tenant count of consecutive failed sends, starting at 1. handleRetryWhenFail reads it to
     * choose the retry interval, and handleAfterSendingBundle resets it to 1 after a success. Each
     * tenant keeps its own value, so one tenant's failures do not change another tenant's retry
     * cadence.
     */
    private final TenantLocal<AtomicInteger> retryCounter = new TenantLocal<AtomicInteger>() {
        @Override
        protected AtomicInteger initialValue() {
            return new AtomicInteger(1);
        }
    };
    /**
     * Per-tenant in-progress flag shared by the server send and the browser-encoded path. A call
     * that sees it set returns without building a bundle.
     */
    private final TenantLocal<AtomicBoolean> SENDING_NOW = new TenantLocal<AtomicBoolean>() {
        @Override
        protected AtomicBoolean initialValue() {
            return new AtomicBoolean(Boolean.FALSE);
        }
    };

    private static final int EVERY_30_DAYS = 30;
    private static final int EVERY_DAY = 1;
    private static final int EVERY_4_HOURS = 4;
    private static final int ONE_SECOND = 1;
    private static final int EVERY_365_DAYS = 365;

    /**
     * Stored by name under "system.product.usage.status". REQUIRED is written before a send and
     * replaced by COMPLETED only after success, so a leftover REQUIRED makes shouldSendBundleNow
     * send at once on resume.
     */
    private enum PRODUCT_USAGE_STATUS {
        SEND_PRODUCT_USAGE_REQUIRED,
        SEND_PRODUCT_USAGE_COMPLETED
    }

    /**
     * Called after the product usage bundle has been sent by other means than this server.
     */
    public void markSendProductUsageBundleCompleted() throws Exception {
        // Clearing this flag makes createEncodedProductUsageBundle return null again until the
        // flag is set back to true.
        settingsService.setValue("system.cannot.send.product.usage.by.server", Boolean.FALSE.toString());

        // After sending, and received the status as OK, mark it.
        handleAfterSendingBundle();
    }

    /**
     * This is called before system sending product usage bundle.
     */
    private void handleBeforeSendingBundle() throws Exception {
        // Mark that we need to send product usage bundle.
        settingsService.setValue("system.product.usage.status", PRODUCT_USAGE_STATUS.SEND_PRODUCT_USAGE_REQUIRED.toString());
    }

    /**
     * Called when resuming the sending of product usage bundles.
     * If the system is ordered to send a bundle, this method returns true so that the system will send a product usage bundle now.
     * Otherwise, check the last sent time with the current to decide again !.
     */
    private boolean shouldSendBundleNow() throws Exception {
        // Read the recorded status
        String status = settingsService.getValue("system.product.usage.status");

        // If the system was required to send a product usage bundle, then do it now.
        if (PRODUCT_USAGE_STATUS.SEND_PRODUCT_USAGE_REQUIRED.toString().equals(status)) {
            return true;
        }

        // With no recorded send time this returns false, and resumeSendProductUsageBundle then
        // schedules nothing either.
        String lastSentTime = settingsService.getValue("system.product.usage.last.sent.time");

        if (lastSentTime != null) {
            DateTime lastSent = DateTime.parse(lastSentTime);

            int every = isTrialLicense() ? EVERY_DAY : EVERY_30_DAYS;

            // Due once the full interval has elapsed, including exactly at the boundary. For
            // example, last sent on day 0 with the 30-day interval is due from day 30 on; on trial
            // the interval is 1 day.
            if (!lastSent.plusDays(every).isAfterNow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * If no product usage bundle was sent yet from this database, return false
     */
    private boolean atLeastOneBundleWasSent() throws Exception {
        String lastSentTime = settingsService.getValue("system.product.usage.last.sent.time");
        return lastSentTime != null;
    }

    /**
     * This is called when the system completed sent a product usage bundle.
     * Here we mark the system "finished sending product usage" and schedule the next sending.
     */
    private void handleAfterSendingBundle() throws Exception {
        // Mark that we have sent product usage bundle successfully.
        settingsService.setValue("system.product.usage.status", PRODUCT_USAGE_STATUS.SEND_PRODUCT_USAGE_COMPLETED.toString());

        // Record the current time that we have sent product usage bundle.
        DateTime now = DatetimeUtils.getCurrentDatetime();
        settingsService.setValue("system.product.usage.last.sent.time", now.toString());

        // Schedule a job for sending product usage bundle in future
        scheduleSendProductUsageBundle();

        // Because we succeed, reset the retryCounter
        retryCounter.get().set(1);
    }

    /**
     * This will be called in periodic sending, retries and sending upon uninstall !!! be careful!!
     */
    public void createAndSendProductUsageBundle(boolean isUninstall) throws ProductUsageServiceException {
        // Returning before the try skips the finally below, so this call does not clear the flag
        // owned by the call in progress.
        if (SENDING_NOW.get().get() == true) return;
        try {
            SENDING_NOW.get().set(true);

            // This return happens inside the try, so the outer finally still clears the flag.
            if (isDisableDataCollection()) {
                return;
            }

            File bundleFile = null;

            try {
                // Before sending, mark the status
                handleBeforeSendingBundle();

                bundleFile = createProductUsageBundle(isUninstall, ProductUsageBundleConstants.TRANSFER_TYPE.SERVER);

                // A failed send throws an exception
                sendProductUsageBundleOperation.run(new SendProductUsageBundleRequest(bundleFile));

                // Reached only if the send did not throw. It marks COMPLETED, records the time,
                // schedules the next periodic send and resets the retry counter.
                handleAfterSendingBundle();

            } catch (Exception e) {
                // Connection failures are logged as a localized message with the error
                // description, and any other failure is passed whole to alerter.error. A retry is
                // scheduled in both cases.
                if (Utils.isConnectionException(e)) {
                    alerter.l7error("services.productusage.cannot.send", new Object[]{Utils.getDescription(e)});
                } else {
                    alerter.error(e);
                }
                // Replaces the pending periodic task with a retry schedule under the same task id.
                handleRetryWhenFail();
            } finally {
                // The bundle file is deleted whether or not the send succeeded. It is still null
                // here if creation failed.
                FileUtils.deleteQuietly(bundleFile);
            }
        } catch (Exception e) {
            // Send failures are absorbed by the inner catch, so only errors outside it, such as
            // from isDisableDataCollection, are wrapped here.
            throw new ProductUsageServiceException(e);
        } finally {
            SENDING_NOW.get().set(false);
        }
    }

    /**
     * Sends the product usage bundle right away when uninstalling, otherwise queues a task that sends it.
     */
    public void sendProductUsageBundle(boolean isUninstall) {
        if (isDisableDataCollection()) {
            return;
        }

        // On uninstall the bundle is sent on the calling thread, so the send finishes before this
        // method returns.
        if (isUninstall) {
            try {
                createAndSendProductUsageBundle(true);
            } catch (Exception e) {
                alerter.error(e);
            }
        } else {
            String name = Lang.get("services.productusage.task.send.usage.bundle");
            // Runs later as the system account, and the SENDING_NOW check still applies at that
            // time.
            taskExecutorService.queue(name, BasicAccountInfo.createSystem(), factory -> {
                try {
                    createAndSendProductUsageBundle(false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        }
    }

    public void sendProductUsageBundlesForEnabledTenants(boolean isUninstall) {
        if (isDisableDataCollection()) {
            return;
        }

        // Trial installs send to all tenants through the delayed 4-hour schedule, while uninstall
        // always sends at once.
        if (isTrialLicense() && !isUninstall) {
            scheduleSendTrialProductUsageBundlesForEnabledTenants();
        } else {
            doSendProductUsageBundlesForEnabledTenants(isUninstall);
        }
    }

    private void scheduleSendTrialProductUsageBundlesForEnabledTenants() {
        try {
            taskExecutorService.removeTask(SCHEDULED_TASK_SENDING_TRIAL_PRODUCT_USAGE_BUNDLE_UUID);

            String nameSendEveryDay = Lang.get("services.productusage.task.send.trial.usage.bundle.after.4h");

            // Reference time one second in the past
            DateTime referenceTime = DateTime.now().minusSeconds(ONE_SECOND);

            Schedule scheduleSendUsage = Schedule.createPeriodical(
                    SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID,
                    nameSendEveryDay,
                    ScheduleConstants.EveryType.HOUR,
                    EVERY_4_HOURS,
                    referenceTime)
                    .runOnce();

            taskExecutorService.queueUnique(nameSendEveryDay, BasicAccountInfo.createSystem(), scheduleSendUsage, factory -> {
                try {
                    doSendProductUsageBundlesForEnabledTenants(false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    private void doSendProductUsageBundlesForEnabledTenants(boolean isUninstall) {
        // Each enabled local tenant is handled in its own system run-as context. A failure for one
        // tenant is logged and the loop continues with the next.
        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();

        for (String tid: tenants.keySet()) {
            try {
                new RunAsClosureNoReturn() {
                    @Override
                    public void execute() {
                        sendProductUsageBundle(isUninstall);
                    }
                }.runAsSystem(tid);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    public void resumeSendProductUsageBundle() {
        try {
            if (shouldSendBundleNow()) {
                sendProductUsageBundle(false);
            } else {
                // When no send is due, the next one is scheduled from the recorded last send time.
                // A database that has never sent gets no schedule here.
                if (atLeastOneBundleWasSent()) {
                    scheduleSendProductUsageBundle();
                }
            }
        } catch (Exception e) {
            alerter.error(e);
        }
    }

    public void resumeSendProductUsageBundleForEnabledTenants() {
        if (isDisableDataCollection()) {
            return;
        }

        Map<String, TenantInfo> tenants = multitenancyInfoService.getEnabledLocalTenantsWithMaster();

        for (String tid: tenants.keySet()) {
            try {
                new RunAsClosureNoReturn() {
                    @Override
                    public void execute() {
                        resumeSendProductUsageBundle();
                    }
                }.runAsSystem(tid);
            } catch (Throwable t) {
                alerter.error(t);
            }
        }
    }

    /** Return true if we should not collect any usage and send any usage */
    public boolean isDisableDataCollection() {
        // A missing license disables collection before the license bit or the user setting is
        // consulted.
        LicenseInfoResponse response = licensingService.getLicenseInfo();
        // If license is not installed then disable this feature.
        if (!response.isInstalled()) {
            return true;
        }

        // Check License Bit, this is SYS_CAN_AUTOSEND_PRODUCT_USAGE_DATA bit
        boolean licenseAllows = licensingService.canDo(LicensingConstants.PROPERTY.SYS_CAN_AUTOSEND_PRODUCT_USAGE_DATA, false);

        // Check User setting of the master tenant
        boolean[] userAllows = {true};
        // The setting is always read in the master tenant's context, so one switch governs every
        // tenant. It defaults to false when unset, and if the closure does not reach the
        // assignment, the initial true remains. Collection is disabled if any one holds: the user
        // setting is off, the license bit is off, the license is in limited mode, or the client
        // string contains the NFR purpose name.
        new RunAsClosureNoReturn() {
            @Override
            public void execute() {
                userAllows[0] = settingsService.getBooleanValue("system.product.usage.enable.data.collection", false);
            }
        }.runAsMasterSystemNoException();

        // Return true according to conditions
        return
                !userAllows[0] ||
                !licenseAllows ||
                response.isLimitedMode() ||
                response.getClient().contains(LicensingConstants.PURPOSE.NFR.name());
    }

    /**
     * This method takes no parameters for now, its sole purpose is to encrypt the current product usage bundle
     * so that it can be sent over the user browser.
     * The returned object also contains the encryption key required for the decryption to succeed.
     *
     * @return null if the server is not set to send usage bundle by browser, data collection is disabled or a
     * bundle is being sent now, otherwise, return encrypted bundle and its encryption key.
     */
    public CreateEncodedProductUsageBundleResponse createEncodedProductUsageBundle() throws Exception {
        // The browser path is offered only after the server has been flagged as unable to send by
        // itself. Otherwise this returns null.
        boolean cannotSendByServer = settingsService.getBooleanValue("system.cannot.send.product.usage.by.server", false);
        if (!cannotSendByServer) {
            return null;
        }

        if (isDisableDataCollection()) {
            return null;
        }

        // This is the same per-tenant guard as the server send. Returning here, before the try,
        // leaves the other call's flag set.
        if (SENDING_NOW.get().get() == true) return null;
        SENDING_NOW.get().set(true);

        File bundleFile = null;
        try {
            // The bundle is built as a non-uninstall bundle with BROWSER transfer type. The plain
            // file is deleted in the finally once it has been read.
            bundleFile = createProductUsageBundle(false, ProductUsageBundleConstants.TRANSFER_TYPE.BROWSER);
            byte[] fileContents = FileUtils.readFileToByteArray(bundleFile);

            // The caller receives the encryption key along with the encrypted bytes, because
            // decryption needs both.
            EncryptDataChunkResponse encryptResponse = callHomeDialogService.encryptDataChunk(fileContents);

            return new CreateEncodedProductUsageBundleResponse()
                    .setBundleFileContents(encryptResponse.getEncryptedData())      // The encrypted product usage bundle
                    .setKey(encryptResponse.getEncryptionKey());                    // The encryption key that was used to encrypted the content

        } finally {
            FileUtils.deleteQuietly(bundleFile);
            SENDING_NOW.get().set(false);
        }
    }


    private File createProductUsageBundle(boolean isUninstall, ProductUsageBundleConstants.TRANSFER_TYPE transferType) throws Exception {
        // The oldest master-tenant user that has an email is preferred, and the system user is
        // used as a fallback with a warning.
        User user = authenticationService.getOldestMasterTenantUserWithEmail();
        Tenant tenant = null;

        if (user == null) {
            alerter.l7warn("services.productusage.using.system.user");
            user = authenticationService.getSystemUser();
        }

        alerter.l7info("services.productusage.using.detected.user",
                new Object[]{user, MultitenancyInfoService.getTenantIdentifier(), Thread.currentThread().getId()});

        // The tenant is taken from the current context, so callers must already be running in the
        // target tenant.
        tenant = multitenancyInfoService.getCurrentLocalTenant();
        CreateProductUsageBundleRequest request = new CreateProductUsageBundleRequest()
                .setUser(user)
                .setTransferType(transferType)
                .setUninstall(isUninstall)
                .setTenant(tenant);

        return createProductUsageBundleOperation.run(request);
    }

    public void scheduleSendProductUsageBundle() {
        try {
            if (isDisableDataCollection()) {
                return;
            }

            // Removing the task first means the send and retry schedules, which share this id,
            // leave only one pending task.
            taskExecutorService.removeTask(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID);

            String nameSendInDays = isTrialLicense()? Lang.get("services.productusage.task.send.trial.usage.bundle.every.day") :
                    Lang.get("services.productusage.task.send.usage.bundle.every.30d");

            // Get the last sent time, plus interval time so that it will be the time to send product usage bundle.
            String lastSentTime = settingsService.getValue("system.product.usage.last.sent.time");

            // If lastSentTime is before now (most cases), get it.
            DateTime referenceTime = DateTime.parse(lastSentTime);

            // If the referenceTime is in the future (some manually changing by someone)
            // Then minus 1 seconds to create schedule so that it is in past
            if (!referenceTime.isBeforeNow()) {
                referenceTime = referenceTime.minusSeconds(ONE_SECOND);
            }

            int every = isTrialLicense() ? EVERY_DAY : EVERY_30_DAYS;
            Schedule scheduleSendUsage = Schedule.createPeriodical(
                    SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID,
                    nameSendInDays,
                    ScheduleConstants.EveryType.DAY,
                    every,
                    referenceTime);

            taskExecutorService.queueUnique(nameSendInDays, BasicAccountInfo.createSystem(), scheduleSendUsage, factory -> {
                try {
                    createAndSendProductUsageBundle(false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * This method handles retry in 4 hours times 6 and then each day when failed to send product usage bundle.
     */
    public void handleRetryWhenFail() {
        try {
            if (isDisableDataCollection()) {
                return;
            }

            taskExecutorService.removeTask(SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID);

            String nameSendRetry = isTrialLicense()? Lang.get("services.productusage.task.retry.send.trial.usage.bundle") :
                    Lang.get("services.productusage.task.retry.send.usage.bundle");

            DateTime now = DatetimeUtils.getCurrentDatetime();
            // As elsewhere here, the reference time is one second in the past.
            DateTime referenceTime = now.minusSeconds(ONE_SECOND);
            Schedule scheduleSendRetry;
            // getAndIncrement returns the value before incrementing. Because the counter starts at
            // 1, calls seeing 1 through 6 give six 4-hourly retries, and from the seventh
            // consecutive failure on the retries are daily.
            if (retryCounter.get().getAndIncrement() <= 6) {
                scheduleSendRetry = Schedule.createPeriodical(
                        SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID,
                        nameSendRetry,
                        ScheduleConstants.EveryType.HOUR,
                        EVERY_4_HOURS,
                        referenceTime);
            } else {
                scheduleSendRetry = Schedule.createPeriodical(
                        SCHEDULED_TASK_SENDING_PRODUCT_USAGE_BUNDLE_UUID,
                        nameSendRetry,
                        ScheduleConstants.EveryType.DAY,
                        EVERY_DAY,
                        referenceTime);
            }
            taskExecutorService.queueUnique(nameSendRetry, BasicAccountInfo.createSystem(), scheduleSendRetry, factory -> {
                try {
                    createAndSendProductUsageBundle(false);
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    /**
     * Removes the tenant-local data of the given tenant.
     */
    public void removeTenantData(String tid) {
        // Drops the tenant's counter and flag, so the next access for that tenant id starts again
        // at 1 and not-sending.
        retryCounter.remove(tid);
        SENDING_NOW.remove(tid);
    }

    public void resetProductUsageCounter() throws SettingServiceException {
        // Counters are stored as the string "0".
        String zeroInString = String.valueOf(0);
        // Reset usage counters
        settingsService.setValues(
                "system.product.usage.auto.update.run.count", zeroInString,
                "system.product.usage.live.chat.started.count", zeroInString,
                "system.product.usage.self.backup.run.count", zeroInString,
                "system.product.usage.job.created.from.calendar.count", zeroInString,
                "system.product.usage.global.search.run.count", zeroInString,
                "system.product.usage.api.called.by.user.count", zeroInString,
                "system.product.usage.local.user.created.count", zeroInString,
                "system.product.usage.custom.role.created.count", zeroInString,
                "system.product.usage.brand.configuration.updated.count", zeroInString
        );

        // scheduleResetProductUsageCounterAfterOneYear adds 365 days to this time to decide when
        // the next reset is due.
        settingsService.setValue("system.product.usage.last.reset.counter.time", new DateTime().toString());
    }

    public void scheduleResetProductUsageCounterAfterOneYear() {
        try {
            taskExecutorService.removeTask(SCHEDULED_TASK_RESET_PRODUCT_USAGE_COUNTER_AFTER_ONE_YEAR_UUID);

            String nameResetCounter = Lang.get("services.productusage.task.reset.usage.counter.after.one.year");
            String lastResetCounterTime = settingsService.getValue("system.product.usage.last.reset.counter.time");
            // Due 365 days after the last reset. For example, a reset on day 0 is due again from
            // day 365, including that exact moment.
            DateTime referenceTime = DateTime.parse(lastResetCounterTime).plusDays(EVERY_365_DAYS);

            //If we need to reset counter, just reset it now, then schedule it for future
            if (!referenceTime.isAfterNow()) {
                // Reset counters now
                resetProductUsageCounter();
                // The next reset is counted from now rather than from the overdue time, so it
                // lands 365 days ahead instead of in the past.
                referenceTime = new DateTime().plusDays(EVERY_365_DAYS);
            }

            Schedule scheduleResetCounter = Schedule.createPeriodical(
                    SCHEDULED_TASK_RESET_PRODUCT_USAGE_COUNTER_AFTER_ONE_YEAR_UUID,
                    nameResetCounter,
                    ScheduleConstants.EveryType.DAY,
                    EVERY_365_DAYS,
                    referenceTime);

            taskExecutorService.queueUnique(nameResetCounter, BasicAccountInfo.createSystem(), scheduleResetCounter, factory -> {
                try {
                    resetProductUsageCounter();
                } catch (Exception e) {
                    alerter.error(e);
                }
            });
        } catch (Throwable t) {
            alerter.error(t);
        }
    }

    public void scheduleResetProductUsageCounterAfterOneYearForEnabledTenants() {
        // The reset is scheduled in each enabled local tenant's system context. Unlike the send
        // paths, it does not check isDisableDataCollection.
        multitenancyInfoService
                .getEnabledLocalTenantsWithMaster()
                .keySet()
                .stream()
                .forEach(tid -> new RunAsClosureNoReturn() {
                    @Override
                    public void execute() {
                        scheduleResetProductUsageCounterAfterOneYear();
                    }
                }.runAsSystemNoException(tid));
    }

    private boolean isTrialLicense() {
        // The license type is read on every call, so a license change takes effect at the next
        // schedule or send decision.
        return licensingService.getLicenseInfo().getType() == LicensingConstants.TYPE.TRIAL;
    }
}
