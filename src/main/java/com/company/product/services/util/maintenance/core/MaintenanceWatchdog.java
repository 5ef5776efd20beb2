/*
 * A background watchdog that polls usable disk space every 30 seconds and, while enforcement is
 * on, moves the application into maintenance mode when space falls below the startup minimum.
 * Entering maintenance mode switches the web app to "loading", shuts down the MSP connection,
 * stops activities, saves the enabled tenant ids to a maintenance-mode file, and disables the
 * normal tenants and then the master tenant. The static doFreeSpaceChecking and
 * checkAndExitMaintenanceModeDuringStartup recheck space against the exit threshold and, if it is
 * enough, fetch this bean from the stored ApplicationContext and undo those steps through
 * exitMaintenanceMode. All paths share static state: CHECKING_NOW makes a second caller return at
 * once, LOCK serializes the work, and volatile flags carry free-space and retry status between
 * passes. setApplicationContext must have run before either static exit method is called.
 */
package com.company.product.services.util.maintenance.core;

import com.company.product.bootstrap.Bootstrap;
import com.company.product.constants.CommonConstants;
import com.company.product.services.activity.core.ActivityConstants;
import com.company.product.services.activity.core.ActivityService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.msp.msp.core.MspConnectionService;
import com.company.product.services.msp.msp.core.call.MSPConnectionRequest;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.MultitenancyService;
import com.company.product.services.multitenancy.core.call.SetEnabledStateRequest;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.UserdataSettingsServiceImpl;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.maintenance.core.events.ExitMaintenanceModeEvent;
import com.company.product.services.util.maintenance.core.operations.CheckApplicationHasEnoughFreeSpaceOperation;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.thread.StoppableThread;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Monitor if free space is low based on minimum free space threshold, the thread
 * will abort all operations considered as harmful.
 */
@Component
public class MaintenanceWatchdog extends StoppableThread implements ApplicationContextAware {

   /**
    * Compares usable space with the startup minimum on each enforcement pass.
    */
   @Autowired
   private CheckApplicationHasEnoughFreeSpaceOperation checkApplicationHasEnoughFreeSpaceOperation;

   @Autowired
   private MspConnectionService mspConnectionService;

   @Autowired
   protected ActivityService activityService;

   @Autowired
   protected MultitenancyInfoService multitenancyInfoService;

   @Autowired
   protected MultitenancyService multitenancyService;

   @Autowired
   @Qualifier("SettingsService")
   private SettingsService settingsService;

   @Autowired
   @Qualifier("AlerterMain")
   protected Alerter alerter;

   /**
    * prop name that stores list of tenant ids as comma separated string
    */
   private static final String TENANT_UUIDS = "tenantUuids";

   /**
    * Monitor held by enforcement and by both exit paths, so only one of them changes maintenance
    * state at a time.
    */
   private static final Object LOCK = new Object();

   /**
    * Set by whichever path starts a check and cleared in its finally block; other paths that see
    * it set return without waiting for LOCK.
    */
   private static final AtomicBoolean CHECKING_NOW = new AtomicBoolean(false);

   /**
    * Latest space verdict, written by checkEnoughFreeSpace against the exit threshold or by an
    * enforcement pass against the startup minimum.
    */
   private static volatile boolean isApplicationHasEnoughFreeSpace = true;
   /**
    * Verdict of the previous pass; maintenance mode is entered only on a change from true to
    * false, so space that stays low does not re-enter it every 30 seconds.
    */
   private static volatile boolean isApplicationHasEnoughFreeSpacePrevious = true;

   public static final int RETRIES_MAX = 3;

   /**
    * Poll interval in milliseconds, 30 seconds.
    */
   public static final int RATE_CHECK_FREE_SPACE = 30 * 1000;

   /**
    * Upper bound on waiting for activities to stop: 5 minutes in milliseconds.
    */
   private static final long TIMEOUT_WAIT_ACTIVITIES_STOPPED = 5 * 60 * 1000;

   /**
    * Tenant ids to re-enable on exit; null means no list has been captured yet. Enforcement fills
    * it only when null, so retries keep the first list, and exit clears it after re-enabling.
    */
   private volatile Set<String> enabledTenantIds = null;

   /**
    * Set when the last enforcement pass could not stop every activity or disable every tenant;
    * checkMaintenanceModeInProgress turns these flags into inProgress.
    */
   private volatile boolean failToStopActivities = false;
   private volatile boolean failToDisableTenants = false;
   /**
    * True while a partly failed entry is being retried; it forces further enforcement passes and
    * makes doFreeSpaceChecking return without exiting.
    */
   private static volatile boolean inProgress = false;

   private final AtomicInteger failRetries = new AtomicInteger(0);

   /**
    * Refreshed from settings on each loop; if reading the setting throws, the previous value
    * stays, which is false before the first successful read.
    */
   private static volatile boolean doEnforce = false;

   /**
    * While false, doFreeSpaceChecking does not exit maintenance mode and instead polls every 5
    * seconds until this turns true.
    */
   private static volatile boolean enableExitMaintenance = true;

   /**
    * Static so the static exit methods can look up the singleton bean.
    */
   private static ApplicationContext applicationContext;

   @Override
   public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
      this.applicationContext = applicationContext;
   }

   /**
    * Runs as tenant "0": prints the banner, then repeats refresh setting, enforce, sleep. An
    * interrupt during the sleep ends the loop, and a shutdown noticed after enforcement returns
    * without sleeping.
    */
   @Override
   public void run() {
      setName("MaintenanceWatchdog");
      MultitenancyInfoService.setTenantIdentifier("0");
      final long minStartupFreeSpace = CommonConstants.MIN_STARTUP_FREE_SPACE; // 1 GB default
      printStartupBanner(minStartupFreeSpace);
      while (!isShutdown() && !Thread.currentThread().isInterrupted()) {
         try {
            doEnforce = settingsService.getBooleanValue("system.product.min.free.space.enforce", true);
         } catch (Exception ex) {
         }
         if (doEnforce) {
            enforceMinimumFreeSpace(minStartupFreeSpace);

            if ((isShutdown() || Thread.currentThread().isInterrupted())) {
               return;
            }
         }
         try {
            Thread.sleep(RATE_CHECK_FREE_SPACE);
         } catch (InterruptedException ex) {
            break;
         }
      }
   }

   /**
    * Returns at once if another check is running or an entry attempt is still being retried.
    * Otherwise it measures space against the exit threshold; when there is enough and exiting is
    * allowed, it exits only if enforcement is on or a maintenance-mode file exists, and restores
    * the tenant list from that file when present. Afterwards it waits, outside the lock, until the
    * master tenant is enabled.
    */
   public static void doFreeSpaceChecking(final boolean switchToMainApp) {
      try {
         if (CHECKING_NOW.get()) {
            return;
         }

         CHECKING_NOW.set(true);
         synchronized (LOCK) {
            System.out.println("About to exit maintenance mode (inProgress= " + inProgress + ").");
            if (isMaintenanceModeInProgress()) {
               return;
            }

            checkEnoughFreeSpace();
            System.out.println("About to exit maintenance mode (isApplicationHasEnoughFreeSpace= " + isApplicationHasEnoughFreeSpace + ", enableExitMaintenance= " + enableExitMaintenance + ").");
            if (isApplicationHasEnoughFreeSpace) {
               if (MaintenanceWatchdog.enableExitMaintenance) {
                  final MaintenanceWatchdog robot = MaintenanceWatchdog.applicationContext.getBean(MaintenanceWatchdog.class);
                  MultitenancyInfoService.setTenantIdentifier("0");
                  if (doEnforce || UserdataSettingsServiceImpl.getMaintenanceModeConfig() != null) {
                     if (UserdataSettingsServiceImpl.getMaintenanceModeConfig() != null) {
                        robot.enabledTenantIds = getEnableTenantIds();
                     }
                     robot.exitMaintenanceMode(switchToMainApp);
                  }
               } else {
                  // Holds LOCK and CHECKING_NOW while polling every 5 seconds, so enforcement
                  // passes return immediately meanwhile; once exiting is allowed it breaks without
                  // calling exitMaintenanceMode itself.
                  while (true) {
                     try {
                        Thread.sleep(5000);
                     } catch (InterruptedException ex) {
                        // ignore
                        break;
                     }
                     MaintenanceWatchdog.checkEnoughFreeSpace();
                     if (!MaintenanceWatchdog.enableExitMaintenance) {
                        // continue checking
                        continue;
                     }
                     break;
                  }
               }
            }
         }
      } finally {
         CHECKING_NOW.set(false);
      }
      // wait till the master tenant is enabled
      if (isApplicationHasEnoughFreeSpace) {
         // Polls every 200 ms and returns on interrupt; the space flag is read again here, so a
         // recheck in the 5-second loop that found too little space skips this wait.
         for (; true;) {
            try {
               Thread.sleep(200);
            } catch (InterruptedException ex) {
               return;
            }

            if (!MultitenancyInfoService.isMasterTenantEnabled()) {
               continue;
            }
            break;
         }
         System.out.println("Done to exit maintenance mode.");
      }
   }

   /**
    * Startup variant: it ignores inProgress and the enforce setting, exits only when a
    * maintenance-mode file exists and space reaches the exit threshold, and passes false so the
    * web app and MSP connection are not switched here.
    */
   public static void checkAndExitMaintenanceModeDuringStartup() {
      try {
         if (CHECKING_NOW.get()) {
            return;
         }

         CHECKING_NOW.set(true);
         synchronized (LOCK) {
            checkEnoughFreeSpace();
            if (isApplicationHasEnoughFreeSpace) {
               // only exit maintenance mode if maintenance mode is active
               if (UserdataSettingsServiceImpl.getMaintenanceModeConfig() != null) {
                  final MaintenanceWatchdog robot = MaintenanceWatchdog.applicationContext.getBean(MaintenanceWatchdog.class);
                  robot.enabledTenantIds = getEnableTenantIds();
                  robot.exitMaintenanceMode(false);
               }
            }
         }
      } finally {
         CHECKING_NOW.set(false);
      }
   }

   /**
    * Measures usable space of the file store holding the relative "userdata" folder, falling back
    * to File.getUsableSpace when the NIO lookup throws; that fallback returns 0 for a path that
    * does not name a partition, which reads as not enough space.
    */
   public static void checkEnoughFreeSpace() {
      final File productFolder = new File("userdata");
      long freeSpace;
      try {
         FileStore store = Files.getFileStore(productFolder.toPath());
         freeSpace = store.getUsableSpace();
      } catch (Throwable ex) {
         freeSpace = productFolder.getUsableSpace();
      }
      isApplicationHasEnoughFreeSpace = freeSpace >= CommonConstants.MIN_EXIT_MAINTENANCE_MODE_FREE_SPACE;
      // Copying the verdict into the previous flag means the next enforcement pass enters
      // maintenance mode only if this check found enough space.
      isApplicationHasEnoughFreeSpacePrevious = isApplicationHasEnoughFreeSpace;
   }

   /**
    * Splits the tenantUuids property of the maintenance-mode file on commas, trimming entries and
    * skipping blanks: "a, b,,c" gives {a, b, c}, and a missing property gives an empty set. Both
    * callers check that the file's properties are non-null first.
    */
   private static Set<String> getEnableTenantIds() {
      Set<String> tenantIds = new HashSet<>();
      final String text = UserdataSettingsServiceImpl.getMaintenanceModeConfig().getProperty(TENANT_UUIDS);
      if (text != null) {
         tenantIds = new HashSet<>();
         final String[] list = text.split(",");
         for (String tenantId : list) {
            if (!tenantId.trim().isEmpty()) {
               tenantIds.add(tenantId.trim());
            }
         }
      }
      return tenantIds;
   }

   /**
    * Logs whether enforcement is on, the startup minimum in readable units, and the setting key
    * that controls it.
    */
   private void printStartupBanner(final long minStartupFreeSpace) {
      alerter.l7info("services.maintenance.startup.note", new Object[]{settingsService.getBooleanValue("system.product.min.free.space.enforce", true), RenderingUtils.prettyBytes(minStartupFreeSpace), "system.product.min.free.space.enforce"});
   }

   /**
    * Enables the master tenant first, then in multitenancy mode re-enables the saved tenants with
    * failOnError off and starts enabled local tenants that are not running. Any exception marks
    * allEnabled false and is logged. With switchToMainApp it then reverses the "loading" switch.
    * The exit event is raised whether or not re-enabling succeeded.
    */
   private void exitMaintenanceMode(final boolean switchToMainApp) {
      final long minExitMaintenanceModeFreeSpace = CommonConstants.MIN_EXIT_MAINTENANCE_MODE_FREE_SPACE; // 2 GB default
      alerter.l7info("services.maintenance.exit.maintenance.mode", new Object[]{RenderingUtils.prettyBytes(null, minExitMaintenanceModeFreeSpace, DecimalFormatSymbols.getInstance())});
      boolean allEnabled = true;
      try {
         multitenancyService.setMasterTenantState(true, MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE);

         final boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
         if (multitenancyModeEnabled) {
            // Null when no list was captured or loaded; then only the master tenant is re-enabled.
            if (enabledTenantIds != null) {
               final List<String> enabledTenantIdList = new ArrayList<>(enabledTenantIds);
               alerter.l7info("services.maintenance.enable.tenants.list", new Object[]{enabledTenantIdList.toString()});
               SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest()
                  .setEnable(true)
                  .setOldReason(MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE)
                  .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE)
                  .setTargetTenantUuids(enabledTenantIdList)
                  .setFailOnError(false);
               multitenancyService.setEnabledState(setEnabledRequest);
               multitenancyService.startEnabledNonStartedLocalTenants(MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE);
               // Clearing the list makes the next entry capture a fresh set of enabled tenants.
               enabledTenantIds = null;
            }
         }
      } catch (Exception ex) {
         allEnabled = false;
         alerter.l7info("services.maintenance.cannot.enable.all.disabled.tenants", new Object[]{});
         alerter.error(ex);
      }
      if (switchToMainApp) {
         // wait till the master tenant is enabled
         for (; true;) {
            try {
               Thread.sleep(200);
            } catch (InterruptedException ex) {
               // ignore
               break;
            }

            if (!MultitenancyInfoService.isMasterTenantEnabled()) {
               continue;
            }

            mspConnectionService.start();
            Bootstrap.getCatalina().installCatalinaApplication("default");
            break;
         }
      }

      // Deleted only when re-enabling succeeded, so a failure leaves the file for the
      // startup exit path.
      if (allEnabled) {
         UserdataSettingsServiceImpl.deleteMaintenanceModeFile();
      }

      alerter.eventInfo(EventConstants.SOURCE.MAINTENANCE, new ExitMaintenanceModeEvent());
   }

   /**
    * Checks space against the startup minimum and acts only on a drop from enough to not enough,
    * or while a failed attempt is being retried. Example: previous true, now false, no retry
    * pending, so it switches to "loading", shuts down MSP, stops activities and disables tenants;
    * if an activity will not stop, failToStopActivities is set and the next pass sees inProgress
    * and repeats only the stop and disable steps.
    */
   private void enforceMinimumFreeSpace(long minStartupFreeSpace) {
      try {
         if (CHECKING_NOW.get()) {
            return;
         }

         CHECKING_NOW.set(true);
         synchronized (LOCK) {
            boolean enoughFreeSpace = false;
            enoughFreeSpace = checkApplicationHasEnoughFreeSpaceOperation.checkFreeSpaceMinimum(minStartupFreeSpace, false);

            checkMaintenanceModeInProgress();

            if ((isApplicationHasEnoughFreeSpacePrevious && !enoughFreeSpace) || inProgress) {
               alerter.info("About to enter maintenance mode (inProgress= " + inProgress + ", failRetries= " + failRetries.get() + ", enoughFreeSpace= " + enoughFreeSpace + ").");
               // Counts this pass as a retry; if the count passes RETRIES_MAX, the failure flags
               // and the counter are cleared and the pass returns before the previous-state flag
               // is updated.
               if (inProgress && failRetries.incrementAndGet() > MaintenanceWatchdog.RETRIES_MAX) {
                  failRetries.set(0);
                  failToStopActivities = false;
                  failToDisableTenants = false;
                  return;
               }

               isApplicationHasEnoughFreeSpace = enoughFreeSpace;

               // Only a fresh drop outside a retry switches the web app and shuts down MSP, so
               // these happen once per entry.
               if (isApplicationHasEnoughFreeSpacePrevious && !enoughFreeSpace && !inProgress) {
                  failRetries.set(0);
                  // only go to maintenance mode if about to switch to maintenance mode, in some case fail to stop activities and fail to disable tenants
                  // cause inProgress == true
                  alerter.l7info("services.maintenance.enter.maintenance.mode", new Object[]{RenderingUtils.prettyBytes(minStartupFreeSpace)});
                  Bootstrap.getCatalina().installCatalinaApplication("loading");
                  mspConnectionService.shutdown(MSPConnectionRequest.MSPInstallmentType.OTHERS);
               }

               failToStopActivities = false;
               boolean isStoppedAll = stopAllActivities();
               if (!isStoppedAll) {
                  failToStopActivities = true;
                  alerter.l7info("services.maintenance.cannot.stop.all.activities", new Object[]{});
               }

               try {
                  failToDisableTenants = false;
                  // Taken only on the first attempt so retries keep the original list; tenant "0"
                  // is removed because the master tenant is handled by setMasterTenantState.
                  if (enabledTenantIds == null) {
                     enabledTenantIds = multitenancyInfoService.getEnabledLocalTenants().keySet();
                     enabledTenantIds.remove("0");
                  }

                  Properties props = new Properties();
                  props.setProperty(TENANT_UUIDS, StringUtils.join(enabledTenantIds.toArray(new String[]{}), ","));
                  // The file is saved before any tenant is disabled, so a failure partway still
                  // leaves the list for the exit paths to restore.
                  UserdataSettingsServiceImpl.saveMaintenanceModeFile(props);

                  // disable all normal tenants
                  final boolean multitenancyModeEnabled = MultitenancyInfoService.isMultitenancyModeEnabled();
                  if (multitenancyModeEnabled) {
                     // failOnError is on, so a tenant that cannot be disabled throws into the
                     // catch below, which sets failToDisableTenants and leads to a retry.
                     SetEnabledStateRequest setEnabledRequest = new SetEnabledStateRequest().setEnable(false)
                     .setFailOnError(true)
                     .setReason(MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE);
                     multitenancyService.setEnabledState(setEnabledRequest);
                  }
                  multitenancyService.setMasterTenantState(false, MultitenancyConstants.STATE_CHANGE_REASON.MAINTENANCE);
               } catch (Exception ex) {
                  failToDisableTenants = true;
                  alerter.l7info("services.maintenance.cannot.disable.all.enabled.tenants", new Object[]{});
               }
            }
            // Updated on every completed pass, even when nothing was done, so a reading that stays
            // low does not trigger entry again.
            isApplicationHasEnoughFreeSpacePrevious = enoughFreeSpace;
         }
      } finally {
         CHECKING_NOW.set(false);
      }
   }

   private void checkMaintenanceModeInProgress() {
      // With RETRIES_MAX 3, retries run while failRetries is 0, 1 or 2; once it reaches 3,
      // inProgress turns false and passes stop retrying until space recovers and drops again.
      inProgress = (failToStopActivities || failToDisableTenants) && failRetries.get() < MaintenanceWatchdog.RETRIES_MAX;
      if (inProgress) {
         alerter.l7info("services.maintenance.in.progress.to.disable.tenants.and.activities", new Object[]{});
      }
   }

   /**
    * Interrupts the watchdog thread; an interrupt during the 30-second sleep ends the run loop.
    */
   @Override
   protected void onShutdown(final Thread t, final Enum reason, final String reasonDescription) {
      Utils.interruptPeacefully(t);
   }

   public static boolean isMaintenanceModeInProgress() {
      return inProgress;
   }

   public static boolean isApplicationHasEnoughFreeSpace() {
      return isApplicationHasEnoughFreeSpace;
   }

   /**
    * While set to false, doFreeSpaceChecking holds off exiting and keeps rechecking space every 5
    * seconds.
    */
   public static void setEnableExitMaintenance(boolean enable) {
      enableExitMaintenance = enable;
   }

   /**
    * Stop running activities before going into maintenance mode.
    *
    * @return true if all activities stopped.
    */
   protected boolean stopAllActivities() {
      try {
         final String reason = Lang.get("services.maintenance.activity.stop.reason", new Object[]{});
         activityService.sendStopSignalToAllActivities(ActivityConstants.STOP_REASON.MAINTENANCE, reason);
         boolean isStoppedAll = activityService.countActivitiesRunning() == 0;

         // wait for the activities to stop, up to the timeout
         final long start = System.currentTimeMillis();
         // Rechecks once a second until no activity runs or 300000 ms have passed; activities
         // still running at that point make the method return false.
         while (!isStoppedAll && (System.currentTimeMillis() - start <= MaintenanceWatchdog.TIMEOUT_WAIT_ACTIVITIES_STOPPED)) {
            Thread.sleep(1000);
            isStoppedAll = activityService.countActivitiesRunning() == 0;
         }

         return isStoppedAll;
      } catch (Throwable th) {
         alerter.error(th);
         return false; //failed to confirm running activities are all stopped
      }
   }
}
