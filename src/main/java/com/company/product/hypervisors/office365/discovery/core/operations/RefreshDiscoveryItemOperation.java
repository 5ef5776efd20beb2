/*
 * Refreshes one Office 365 discovery item: it takes an exclusive lock, re-reads the tenant's
 * users, mailboxes, groups, OneDrives, Teams and SharePoint sites through Microsoft Graph, and
 * then reconciles the stored inventory. Control runs from run through doRefresh into
 * runExchangeDiscovery, which checks account uniqueness and permissions, stores type groups, and
 * then calls one discover method per enabled service. The single startDate taken in doRefresh is
 * passed as the timestamp to every discover request and to the marking step, which returns the
 * items planned for removal. Failures are turned into a specific alarm or an alert attached to the
 * item, and the item is set INACCESSIBLE.
 */
package com.company.product.hypervisors.office365.discovery.core.operations;

import com.company.product.constants.CommonConstants;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.discovery.core.call.RefreshDiscoveryItemRequest;
import com.company.product.hypervisors.office365.discovery.core.events.EventError312;
import com.company.product.hypervisors.office365.discovery.core.events.EventError356;
import com.company.product.hypervisors.office365.discovery.core.events.EventError358;
import com.company.product.hypervisors.office365.discovery.core.events.EventError392;
import com.company.product.hypervisors.office365.discovery.core.events.Office365AccessDeniedAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365CannotConnectAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365CannotEditParametersAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365HasNoLicenseAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365InvalidLoginAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365MicrosoftPersonalAccountAlarm;
import com.company.product.hypervisors.office365.discovery.core.events.Office365ThrottlingAlarm;
import com.company.product.hypervisors.office365.discovery.core.exception.DifferentOffice365AccountException;
import com.company.product.hypervisors.office365.discovery.core.exception.DuplicateOffice365AccountException;
import com.company.product.hypervisors.office365.discovery.core.exception.InsufficientPermissionsException;
import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.hypervisors.office365.discovery.core.model.Office365DiscoveryItem;
import com.company.product.hypervisors.office365.discovery.core.model.Office365TypeGroup;
import com.company.product.hypervisors.office365.discovery.core.model.StateInfo;
import com.company.product.hypervisors.office365.discovery.core.parse.Office365UniquenessDetector;
import com.company.product.hypervisors.office365.discovery.core.parse.UniquenessAssessmentResult;
import com.company.product.hypervisors.office365.discovery.core.services.ExchangeMailboxService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365DiscoveryItemService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365GroupService;
import com.company.product.hypervisors.office365.discovery.core.services.Office365TypeGroupService;
import com.company.product.hypervisors.office365.discovery.core.services.OneDriveService;
import com.company.product.hypervisors.office365.discovery.core.services.SharePointService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamChannelService;
import com.company.product.hypervisors.office365.discovery.core.services.TeamService;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverGroupRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverMailboxRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverOneDriveRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverRootSharePointRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamChannelRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTeamRequest;
import com.company.product.hypervisors.office365.discovery.core.services.call.DiscoverTypeGroupRequest;
import com.company.product.hypervisors.office365.util.Office365Utils;
import com.company.product.libs.office365.services.Office365LibraryConstants;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphServiceException;
import com.company.product.libs.office365.services.graph.exception.ExchangeGraphThrottlingException;
import com.company.product.libs.office365.services.graph.model.CertificateInfo;
import com.company.product.libs.office365.services.graph.model.ExchangeGraphHostInfo;
import com.company.product.libs.office365.services.graph.model.response.GetOneDrivesResponse;
import com.company.product.libs.office365.services.graph.model.response.GetSharePointsResponse;
import com.company.product.libs.office365.services.graph.service.ExchangeGraphService;
import com.company.product.libs.office365.services.graph.service.LoggerInfo;
import com.company.product.libs.office365.services.graph.utils.ExchangeUtils;
import com.company.product.libs.office365.services.graph.utils.SharePointUtils;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.core.event.EventError63;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryService;
import com.company.product.services.hypervisor.core.dto.DiscoveryItemEventInfo;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateFailedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdateStartedEvent;
import com.company.product.services.hypervisor.core.event.DiscoveryItemUpdatedEvent;
import com.company.product.services.i18n.Lang;
import com.company.product.services.ict.IctService;
import com.company.product.services.ict.call.RunIctOnAllJobsRequest;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.task.TaskExecutorService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.company.product.utils.string.ToStringRecursiveStyle;
import com.microsoft.graph.models.Channel;
import com.microsoft.graph.models.Drive;
import com.microsoft.graph.models.Group;
import com.microsoft.graph.models.Site;
import com.microsoft.graph.models.Team;
import com.microsoft.graph.models.User;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Spring bean under its own name, so other Office 365 beans can inject it by qualifier; run is its
 * only public entry point.
 */
@Component("Office365RefreshDiscoveryItemOperation")
public class RefreshDiscoveryItemOperation extends AbstractOffice365DiscoveryOperation {

  @Autowired
  private IctService ictService;

  @Autowired
  private HypervisorDiscoveryService hypervisorDiscoveryService;

  @Autowired
  private ExchangeMailboxService exchangeMailboxService;

  @Autowired
  private Office365GroupService office365GroupService;

  @Autowired
  private OneDriveService oneDriveService;

  @Autowired
  private SharePointService sharePointService;

  @Autowired
  private TeamService teamService;

  @Autowired
  private TeamChannelService teamChannelService;

  @Autowired
  private Office365DiscoveryItemService office365DiscoveryItemService;

  @Autowired
  private Office365UniquenessDetector office365UniquenessDetector;

  @Autowired
  private Office365TypeGroupService office365TypeGroupService;

  /**
   * Runs after discovery inside the Graph service's lifetime and returns, keyed by type, the ids
   * of stored items that this run did not confirm.
   */
  @Autowired
  @Qualifier("Office365MarkInventoryItemsOperation")
  private MarkInventoryItemsOperation markInventoryItemsOperation;

  /**
   * Receives the planned-removal map and changes it in place before the removal step reads it.
   */
  @Autowired
  @Qualifier("Office365FilterRemoveListOperation")
  private FilterRemoveListOperation filterRemoveListOperation;

  /**
   * Deletes the items that are still in the planned-removal map after filtering.
   */
  @Autowired
  @Qualifier("Office365RemoveNotFoundItemsOperation")
  private RemoveNotFoundItemsOperation removeNotFoundItemsOperation;

  /**
   * Used only in handleFailure, to clear the contents of an item whose first discovery failed.
   */
  @Autowired
  private RemoveDiscoveryItemOperation removeDiscoveryItemOperation;

  /**
   * Second logger; the Graph library gets it through LoggerInfo, and isDriveValid writes object
   * dumps to it in debug mode.
   */
  @Autowired
  @Qualifier("AlerterDump")
  protected Alerter alerterDump;

  /**
   * Supplies the feature switches and the thread count read during discovery; each key has its
   * default given at the call site.
   */
  @Autowired
  @Qualifier("SettingsService")
  protected SettingsService settingsService;

  /**
   * Runs the SharePoint site and team tasks concurrently; the caller limits their number with a
   * semaphore.
   */
  @Autowired
  private TaskExecutorService taskExecutorService;

  /**
   * Total budget in milliseconds for polling auto-granted permissions; only failed checks count
   * against it, so at most 300000 / 5000 = 60 checks are made.
   */
  private static final long MAX_WAIT_TIME = 300000;

  /**
   * Pause in milliseconds after each check that finds permissions missing.
   */
  private static final long WAIT_RATE = 5000;

  /**
   * One further pause in milliseconds after permissions are first seen, before discovery starts.
   */
  private static final long WAIT_DELAY = 30000;

  /**
   * Locks the item, refreshes it, and always unlocks; throws Office365DiscoveryServiceException
   * only for failures that reach its own catch block.
   */
  public void run(RefreshDiscoveryItemRequest request) throws Office365DiscoveryServiceException {

    // Stays null when locking fails, and the catch block uses that to tell a lock failure from a
    // later one.
    LockResult lock = null;
    Office365DiscoveryItem di = request.getDiscoveryItem();
    // Both flags are read from the request's instance before anything changes it, so the alert
    // title reflects the state as submitted.
    boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
    boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
    try {
      // If this throws, lock is still null, and the catch below treats it as a lock failure.
      lock = lockExclusively(di, LockOwner.create(Lang.get("office365.services.discovery.item.lock.discovery")),
          LockingConstants.LOCK_REASON.REFRESH);

      // From here on, di refers to the instance returned by gr.reattach, and doRefresh works on
      // that one.
      di = gr.reattach(di);

      // doRefresh catches failures of the discovery work itself and reports them there without
      // rethrowing, so the catch below sees failures from locking, reattaching, or the unguarded
      // calls in doRefresh's handler.
      doRefresh(di, request.getPreferredErrorTarget());

    } catch (Throwable t) {
      // A lock failure on a request that allows skipping ends the call quietly with no alarm; the
      // finally block still runs.
      if (lock == null) {
        if (t instanceof LockServiceException && request.isSkipOnLockFail()) {
          return;
        }
      }
      try {
        // Generic error event with a description of the throwable; it is used either as an alarm
        // or as the text of an alert.
        AbstractEvent alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(t));
        // The request chooses the target: a discovery alarm, or an alert attached to the item
        // itself.
        if (request.getPreferredErrorTarget().isAlarm()) {
          alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
        } else {
          // Picks the title from the flags read at entry: a pending create gives the add title,
          // otherwise pending changes give the edit title, otherwise the refresh title.
          String title = Lang.get(
              isNew
                  ? "office365.event.di.cannot.add.title"
                  : (hasChanges ? "office365.event.di.cannot.edit.title" : "office365.event.di.cannot.refresh.title"));
          hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
        }
      } catch (Exception e) {
        // A failure while reporting is logged, so the original throwable is still the one wrapped
        // and thrown below.
        alerter.error(e);
      }
      // The item's state is changed only when this call held the lock; after a lock failure
      // another holder may be working on the item.
      if (lock != null) {
        try {
          office365DiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
        } catch (Office365DiscoveryServiceException e) {
          alerter.error(e);
        }
      }
      // Always rethrows, wrapped, except in the skip case above.
      throw new Office365DiscoveryServiceException(t);

    } finally {
      // Runs on every path, including the skip return, with lock possibly null.
      lockService.unlock(lock);
    }
  }

  /**
   * Localized display name of this item type, used in events and error text.
   */
  private static String getDiTypeName() {
    return Lang.get("name.office365.di");
  }

  /**
   * Performs the refresh and reports its outcome as started, updated or failed events; failures
   * are handled here and never rethrown from the outer catch.
   */
  private void doRefresh(Office365DiscoveryItem di, AbstractRequest.ERROR_TARGET preferredErrorTarget) {
    // Used both for the event duration and as the shared timestamp that marks which items this run
    // saw.
    DateTime startDate = DatetimeUtils.getCurrentDatetime();
    // Read before discovery so that the updated and failed events and handleFailure all see the
    // item's original create status.
    boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();

    // The same event info object is shared by the started, updated and failed events.
    DiscoveryItemEventInfo discoveryItemEventInfo = new DiscoveryItemEventInfo();
    discoveryItemEventInfo
        .setItemType(getDiTypeName())
        .setName(di.getName())
        .setTitle(Lang.get("name.office365"));

    try {
      alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.starting", di.getTenantId(), di.getId());

      // The returned event is passed on to build the progress listener, so progress is reported
      // against it.
      Event event = alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
          new DiscoveryItemUpdateStartedEvent(discoveryItemEventInfo));

      office365DiscoveryItemService.setStatus(di, StateInfo.STATUS.UPDATING);

      ProgressListener pl = getProgressListener(event, di);

      // Certificate data is loaded only for certificate authentication; for other types the host
      // info gets null.
      CertificateInfo certificateInfo = di.getAuthType().isCertificate()
          ? Office365Utils.getCertificateInfo(gr, di.getClientCertificateVid())
          : null;
      ExchangeGraphHostInfo exchangeGraphHostInfo = new ExchangeGraphHostInfo(
          di.getTenantId(), di.getClientId(), di.getClientSecret(), certificateInfo);
      // Debug mode is read once here and passed to the Graph library with the loggers.
      LoggerInfo loggerInfo = new LoggerInfo(
          alerter.getLogger(), alerterDump.getLogger(), alerter.getExceptionLogger(),
          GlobalSettingsService.isDebugMode());

      List<Office365DiscoveryItem.DISCOVERY_SERVICE> discoveryServices = di.getDiscoveryServices();
      // For items whose permissions were granted automatically, discovery first polls until Graph
      // reports all needed permissions or the wait budget runs out; it goes ahead in either case.
      // The flag is then cleared and saved, so later refreshes skip the wait.
      if (di.isPermissionsAutoGranted()) {
        waitForPermissionsAvailable(
            exchangeGraphHostInfo, loggerInfo, getRequiredMsGraphPermissions(discoveryServices));
        di = gr.reattach(di);
        di.setPermissionsAutoGranted(false);
        gr.save(di);
      }

      // Assigned inside the try below; the catch there always throws, so it is definitely set when
      // removal runs.
      Map<HasTypeId, Set<Long>> plannedForRemoval;

      // Passed to the Graph service constructor; off by default.
      boolean skipThrottledItems =
          settingsService.getBooleanValue("system.inventory.o365.skip.throttled.items", false);
      // The Graph service is closed when discovery and marking end, so the ICT run and the removal
      // step run without it.
      try (ExchangeGraphService exchangeService =
          new ExchangeGraphService(exchangeGraphHostInfo, loggerInfo, skipThrottledItems)) {
        // Discovery gets the 0–90 part of the progress range; the rest is reported as 100 once
        // removal is done.
        runExchangeDiscovery(
            di, discoveryServices, exchangeService, exchangeGraphHostInfo, isNew, startDate, pl.withSpan(0, 90));

        plannedForRemoval = markInventoryItemsOperation.run(di, exchangeService, discoveryServices, startDate);
      } catch (Throwable t) {
        // Progress goes back to 0 before the failure is wrapped and passed to the outer catch.
        pl.report(0);
        throw new Office365DiscoveryServiceException(t);
      }
      try {
        // Runs synchronously across all jobs after discovery; a failure here is only logged and
        // does not fail the refresh.
        ictService.runIctOnAllJobs(RunIctOnAllJobsRequest.sync(
            IctService.REASON.AFTER_HYPERVISOR_DISCOVERY, CommonConstants.HvType.OFFICE365));
      } catch (Throwable t) {
        alerter.error(t);
      }
      // Removal comes after the ICT run and never throws, so a removal failure still leaves the
      // item OK.
      removeInaccessibleItems(di, plannedForRemoval);

      pl.report(100);

      // setState returns the updated item, and the updated event is built from that returned
      // instance.
      di = office365DiscoveryItemService.setState(di, Stateful.STATE.OK, false);

      DateTime finishDate = DatetimeUtils.getCurrentDatetime();
      // Duration in whole seconds via Joda; for example, a start at 10:00:00 and a finish at
      // 10:02:05.9 give 125.
      alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
          new DiscoveryItemUpdatedEvent(
              discoveryItemEventInfo,
              Seconds.secondsBetween(startDate, finishDate).getSeconds(),
              di,
              isNew));

    } catch (Throwable t) {

      // Failure path: log, emit the failed event, classify and report, and then mark the item
      // INACCESSIBLE.
      alerter.error(t);

      alerter.eventInfo(EventConstants.SOURCE.DISCOVERY,
          new DiscoveryItemUpdateFailedEvent(
              discoveryItemEventInfo,
              Seconds.secondsBetween(startDate, DatetimeUtils.getCurrentDatetime()).getSeconds(),
              di,
              isNew));
      // Guarded on its own, so a reporting failure cannot stop the state change below.
      try {
        handleFailure(di, preferredErrorTarget, t);
      } catch (Throwable t1) {
        alerter.error(t1);
      }

      // Set last, after handleFailure has had its chance to remove contents of a new item.
      try {
        office365DiscoveryItemService.setState(di, Stateful.STATE.INACCESSIBLE, false);
      } catch (Throwable t1) {
        alerter.error(t1);
      }
    }
  }

  /**
   * Builds the union of Graph permission names needed by the selected services; an empty service
   * list yields an empty list, which any permission list contains.
   */
  private static List<String> getRequiredMsGraphPermissions(
      List<Office365DiscoveryItem.DISCOVERY_SERVICE> discoveryServices) {
    // A set, because services share permissions: EXCHANGE_ONLINE plus EXCHANGE_ONLINE_GROUP adds
    // OPTIONAL_MAILBOX_PERMISSIONS only once.
    Set<String> requiredPermissions = new HashSet<>();
    for (Office365DiscoveryItem.DISCOVERY_SERVICE discoveryService : discoveryServices) {
      switch (discoveryService) {
        case EXCHANGE_ONLINE: {
          requiredPermissions.addAll(Office365LibraryConstants.USER_MAILBOX_PERMISSIONS);
          requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
          break;
        }
        case EXCHANGE_ONLINE_GROUP: {
          requiredPermissions.addAll(Office365LibraryConstants.GROUP_MAILBOX_PERMISSIONS);
          requiredPermissions.addAll(Office365LibraryConstants.OPTIONAL_MAILBOX_PERMISSIONS);
          break;
        }
        case ONE_DRIVE: {
          requiredPermissions.addAll(Office365LibraryConstants.ONE_DRIVE_PERMISSIONS);
          break;
        }
        case SHARE_POINT: {
          requiredPermissions.addAll(Office365LibraryConstants.SHARE_POINT_PERMISSIONS);
          break;
        }
        case TEAM: {
          requiredPermissions.addAll(Office365LibraryConstants.TEAM_PERMISSIONS);
          break;
        }
        // Any service not listed above aborts the whole computation, and with it the refresh.
        default:
          throw new FeatureNotSupportedException("Unsupported service: " + discoveryService);
      }
    }
    // Order is not defined; callers compare with containsAll, so order does not matter.
    return new ArrayList<>(requiredPermissions);
  }

  /**
   * Polls Graph until every listed permission appears or MAX_WAIT_TIME has been spent on failed
   * checks, and returns normally either way. For example, if permissions first appear on the third
   * check, it waits 5 s, 5 s, then 30 s, about 40 s plus call time.
   */
  private void waitForPermissionsAvailable(ExchangeGraphHostInfo exchangeGraphHostInfo,
      LoggerInfo loggerInfo,
      List<String> permissions) {
    long waited = 0;
    while (waited < MAX_WAIT_TIME) {
      // A check that throws counts as not available, so errors fall under the same 5-minute
      // budget.
      if (!arePermissionsAvailable(exchangeGraphHostInfo, loggerInfo, permissions)) {
        try {
          // An interrupted sleep is logged, and its full WAIT_RATE is still added to waited.
          Thread.sleep(WAIT_RATE);
        } catch (InterruptedException ex) {
          alerter.error(ex);
        }
        waited += WAIT_RATE;
      } else {
        try {
          // After success it pauses WAIT_DELAY once and then leaves the loop through the break.
          Thread.sleep(WAIT_DELAY);
        } catch (InterruptedException ex) {
          alerter.error(ex);
        }
        break;
      }
    }
  }

  /**
   * Opens a short-lived Graph service for one check and closes it. Returns true only if the
   * tenant's current permission list holds every requested name; any failure is logged and gives
   * false.
   */
  private boolean arePermissionsAvailable(ExchangeGraphHostInfo exchangeGraphHostInfo,
      LoggerInfo loggerInfo,
      List<String> permissions) {
    try (ExchangeGraphService exchangeService =
        new ExchangeGraphService(exchangeGraphHostInfo, loggerInfo)) {
      List<String> currentPermissions = exchangeService.getPermissionList();
      return currentPermissions.containsAll(permissions);
    } catch (Throwable t) {
      alerter.error(t);
    }
    return false;
  }

  /**
   * Validates the account and its permissions, stores the type groups, then discovers each enabled
   * service in a fixed order: user mailboxes, group mailboxes, OneDrives, Teams, SharePoint. Every
   * failure is wrapped in Office365DiscoveryServiceException.
   */
  private void runExchangeDiscovery(Office365DiscoveryItem di,
      List<Office365DiscoveryItem.DISCOVERY_SERVICE> discoveryServices,
      ExchangeGraphService exchangeGraphService,
      ExchangeGraphHostInfo exchangeGraphHostInfo,
      boolean isNew,
      DateTime timestamp,
      ProgressListener pl) throws Office365DiscoveryServiceException {
    try {

      // Used as the number of semaphore permits, and so as the limit on concurrent team and site
      // tasks.
      Integer workThreadCount =
          settingsService.getIntegerValue("system.ms365.discovery.root.objects.thread.count");

      Instant start1 = Instant.now();

      // Runs before any permission checks, so a duplicate or changed account fails early with its
      // own exception type.
      checkUniqueness(di, isNew);

      // An empty permission list fails with the same all-services message as the check further
      // down.
      if (CollectionUtils.isEmpty(exchangeGraphService.getPermissionList())) {
        throw new InsufficientPermissionsException(
            Lang.get("office365.services.discovery.no.permissions.all.services"));
      }
      // Credentials are checked explicitly only when both username and password are set and at
      // least one selected service is in the list of services that need this check.
      if (!StringUtils.isEmpty(di.getUsername()) && !StringUtils.isEmpty(di.getPassword())
          && CollectionUtils.containsAny(discoveryServices,
              Office365DiscoveryItem.DISCOVERY_SERVICE.getExplicitUsernamePasswordCheckServices())) {
        PrivateKey privateKey = null;
        X509Certificate certificate = null;
        // For certificate authentication the private key and certificate are taken from the stored
        // certificate data and its password; otherwise both are passed as null.
        if (di.getAuthType().isCertificate()) {
          CertificateInfo certificateInfo =
              Office365Utils.getCertificateInfo(gr, di.getClientCertificateVid());
          Pair<PrivateKey, X509Certificate> certificatePair = CertificateUtils.getCertificateInfo(
              certificateInfo.getCertificateData(), certificateInfo.getPassword());
          privateKey = certificatePair.getOne();
          certificate = certificatePair.getTwo();
        }
        exchangeGraphService.checkOAuth2ClientCredentialToken(di.getUsername(), di.getPassword(),
            di.getTenantId(),
            di.getClientId(), di.getClientSecret(), privateKey, certificate);
      }

      alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.detected.permissions",
          String.join(",", exchangeGraphService.getPermissionList()));

      boolean hasUserMailboxPermissions = exchangeGraphService.hasUserMailboxPermissions();
      boolean hasGroupMailboxPermissions = exchangeGraphService.hasGroupMailboxPermissions();
      boolean hasOneDrivePermissions = exchangeGraphService.hasOneDrivePermissions();
      boolean hasSharePointPermissions = exchangeGraphService.hasSharePointPermissions();
      boolean hasTeamPermissions = exchangeGraphService.hasTeamPermissions();

      boolean allowDiscoverUserMailbox =
          discoveryServices.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.EXCHANGE_ONLINE);
      boolean allowDiscoverGroupMailbox =
          discoveryServices.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.EXCHANGE_ONLINE_GROUP);
      boolean allowDiscoverOneDrive =
          discoveryServices.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.ONE_DRIVE);
      boolean allowDiscoverSharePoint =
          discoveryServices.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.SHARE_POINT);
      boolean allowDiscoverTeam =
          discoveryServices.contains(Office365DiscoveryItem.DISCOVERY_SERVICE.TEAM);

      // Fails if the tenant grants none of the five permission groups, even when not all services
      // are selected.
      if (!hasUserMailboxPermissions && !hasOneDrivePermissions && !hasSharePointPermissions
          && !hasGroupMailboxPermissions && !hasTeamPermissions) {
        throw new InsufficientPermissionsException(
            Lang.get("office365.services.discovery.no.permissions.all.services"));
      }

      // Each selected service must have its permission group. The checks run in this order, so the
      // first missing one decides the message.
      if (allowDiscoverUserMailbox && !hasUserMailboxPermissions) {
        throw new InsufficientPermissionsException(
            Lang.get("office365.services.discovery.no.permissions.user.mailbox"));
      }

      if (allowDiscoverGroupMailbox && !hasGroupMailboxPermissions) {
        throw new InsufficientPermissionsException(
            Lang.get("office365.services.discovery.no.permissions.group.mailbox"));
      }

      if (allowDiscoverOneDrive && !hasOneDrivePermissions) {
        throw new InsufficientPermissionsException(
            Lang.get("office365.services.discovery.no.permissions.onedrive"));
      }

      if (allowDiscoverSharePoint && !hasSharePointPermissions) {
        throw new InsufficientPermissionsException(
            Lang.get("office365.services.discovery.no.permissions.sharepoint"));
      }

      if (allowDiscoverTeam && !hasTeamPermissions) {
        throw new InsufficientPermissionsException(
            Lang.get("office365.services.discovery.no.permissions.teams"));
      }

      // Parents are added before their children so that discoverTypeGroups stores a parent before
      // a child that refers to it.
      List<Office365TypeGroup> office365TypeGroups = new ArrayList<>();

      // One mailbox parent group is shared by the user, other and group mailbox children.
      if (allowDiscoverUserMailbox || allowDiscoverGroupMailbox) {
        Office365TypeGroup mailBoxTypeGroup = Office365Utils.getMailboxTypeGroup();
        office365TypeGroups.add(mailBoxTypeGroup);

        if (allowDiscoverUserMailbox) {
          Office365TypeGroup userMailBoxTypeGroup =
              Office365Utils
                  .getUserMailboxTypeGroup().setParentTypeGroup(mailBoxTypeGroup);
          office365TypeGroups.add(userMailBoxTypeGroup);
          Office365TypeGroup otherMailBoxTypeGroup =
              Office365Utils
                  .getOtherMailboxTypeGroup().setParentTypeGroup(mailBoxTypeGroup);
          office365TypeGroups.add(otherMailBoxTypeGroup);
        }

        if (allowDiscoverGroupMailbox) {
          Office365TypeGroup groupMailBoxTypeGroup =
              Office365Utils
                  .getGroupMailboxTypeGroup().setParentTypeGroup(mailBoxTypeGroup);
          office365TypeGroups.add(groupMailBoxTypeGroup);
        }
      }

      if (allowDiscoverOneDrive) {
        Office365TypeGroup oneDriveTypeGroup = Office365Utils.getOneDriveTypeGroup();
        Office365TypeGroup userDriveTypeGroup =
            Office365Utils
                .getUserOneDriveTypeGroup().setParentTypeGroup(oneDriveTypeGroup);

        office365TypeGroups.add(oneDriveTypeGroup);
        office365TypeGroups.add(userDriveTypeGroup);
      }

      if (allowDiscoverSharePoint) {
        Office365TypeGroup sharePointSiteTypeGroup = Office365Utils.getSharePointSiteTypeGroup();
        Office365TypeGroup sharePointPersonalTypeGroup =
            Office365Utils
                .getSharePointPersonalTypeGroup().setParentTypeGroup(sharePointSiteTypeGroup);
        Office365TypeGroup sharePointNonPersonalTypeGroup =
            Office365Utils
                .getSharePointNonPersonalTypeGroup().setParentTypeGroup(sharePointSiteTypeGroup);
        Office365TypeGroup sharePointGroupTypeGroup =
            Office365Utils
                .getSharePointSiteGroupTypeGroup().setParentTypeGroup(sharePointSiteTypeGroup);

        // SharePoint children are added as non-personal, personal, then group, all after the site
        // parent.
        office365TypeGroups.add(sharePointSiteTypeGroup);
        office365TypeGroups.add(sharePointNonPersonalTypeGroup);
        office365TypeGroups.add(sharePointPersonalTypeGroup);
        office365TypeGroups.add(sharePointGroupTypeGroup);
      }

      if (allowDiscoverTeam) {
        office365TypeGroups.add(Office365Utils.getTeamTypeGroup());
      }

      // Type groups must be stored before item discovery, because each discover method below looks
      // up its group by item and type.
      discoverTypeGroups(di, office365TypeGroups, timestamp);

      // Progress within this 0–90 span moves by fixed steps capped at 100. With every service
      // enabled: 5, user mailboxes 5–35, group mailboxes 35–65, OneDrives 65–95, Teams 95–100, and
      // SharePoint reaches the cap, so its spans are 100–100.
      int currentProgress = 0;
      pl.report(currentProgress = increaseProgressShort(currentProgress));

      // Defaults stay empty when a service is skipped, so later steps that read them see nothing
      // rather than null.
      List<User> users = new ArrayList<>();
      List<User> usersWithMail = new ArrayList<>();
      List<String> licensedUserIds = new ArrayList<>();
      Map<String, String> mailboxTypeMap = new HashMap<>();
      List<String> ignoreLicenceCountingUsers = new ArrayList<>();
      List<Group> groups = new ArrayList<>();
      List<String> groupIds = new ArrayList<>();

      // Users are fetched only for user mailboxes, OneDrive or SharePoint; group-only and
      // team-only runs skip this call.
      if (allowDiscoverUserMailbox || allowDiscoverOneDrive || allowDiscoverSharePoint) {
        users =
            exchangeGraphService.getUsers().getUsers();
        // Only users with a mail address are treated as mailbox owners.
        usersWithMail = users.stream().filter(u -> u.mail != null).collect(Collectors.toList());
        alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.detected.users", users.size());

        // If mailbox types cannot be read, the map stays empty. licensedUserIds then comes out
        // empty, because it needs each user to be in the map.
        try {
          mailboxTypeMap = getMailboxTypeMap(usersWithMail, exchangeGraphService);
        } catch (Exception ex) {
          alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.cannot.get.user.type");
          alerter.error(ex);
        }

        if (allowDiscoverOneDrive || allowDiscoverSharePoint) {
          // Only OneDrive and SharePoint use this list, so it is computed only for them.
          ignoreLicenceCountingUsers = getIgnoreLicenceCountingUsers(users);

          alerter.l7info(Options.prefixedBy(di),
              "office365.services.discovery.detected.users.ignore.license.counting",
              String.join(",", ignoreLicenceCountingUsers));
        }

        // Effectively final copy so the lambda below can read the map.
        Map<String, String> finalMailboxTypeMap = mailboxTypeMap;
        // A user counts here only if they are a MEMBER, hold a license, appear in the mailbox type
        // map, and have a USER mailbox type. A licensed guest or a shared mailbox is left out. The
        // list is used for SharePoint.
        licensedUserIds =
            usersWithMail.stream().filter(
                user -> ExchangeMailbox.USER_TYPE.MEMBER.equals(ExchangeMailbox.USER_TYPE.fromValue(user.userType))
                    && Office365Utils.hasLicense(user) && finalMailboxTypeMap.containsKey(user.id)
                    && ExchangeMailbox.MAILBOX_TYPE.USER.equals(
                        ExchangeMailbox.MAILBOX_TYPE.fromValue(finalMailboxTypeMap.get(user.id))))
                .map(user -> user.id)
                .collect(Collectors.toList());
      }

      if (allowDiscoverUserMailbox || allowDiscoverGroupMailbox || allowDiscoverOneDrive) {
        if (allowDiscoverUserMailbox) {
          discoverUserMailboxes(
              di, usersWithMail, mailboxTypeMap, timestamp,
              pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)));
        } else {
          alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.exchange.skip");
        }

        if (allowDiscoverGroupMailbox) {
          // These groups and their non-empty ids are kept, so the SharePoint step can reuse them
          // instead of fetching them again.
          groups =
              exchangeGraphService.getGroups().getGroups();
          alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.detected.groups", groups.size());

          groupIds = groups.stream()
              .filter(group -> !StringUtils.isEmpty(group.id))
              .map(group -> group.id)
              .collect(Collectors.toList());

          discoverGroupMailboxes(
              di, groups, timestamp,
              pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)));
        } else {
          alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.exchange.skip");
        }

        if (allowDiscoverOneDrive) {
          // OneDrive uses all licensed member users, including those without mail and regardless
          // of mailbox type, unlike licensedUserIds.
          List<String> licensedUserIdsForOneDrive = users.stream()
              .filter(user -> ExchangeMailbox.USER_TYPE.MEMBER.equals(
                  ExchangeMailbox.USER_TYPE.fromValue(user.userType)) && Office365Utils.hasLicense(user))
              .map(user -> user.id).collect(Collectors.toList());

          GetOneDrivesResponse getUserOneDrivesResponse =
              getOneDrives(di, exchangeGraphService, licensedUserIdsForOneDrive);
          List<Drive> userOneDrives = getUserOneDrivesResponse.getDrives();
          alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.detected.onedrives",
              userOneDrives.size());

          discoverUserOneDrives(
              exchangeGraphService, di, userOneDrives, ignoreLicenceCountingUsers, timestamp,
              pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)));
        } else {
          alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.onedrive.skip");
        }
      }

      if (allowDiscoverTeam) {
        Instant start = Instant.now();

        List<Team> teamList =
            exchangeGraphService.getTeams();
        alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.detected.teams", teamList.size(),
            workThreadCount);

        // With no teams, no span is used and currentProgress is not advanced.
        if (!teamList.isEmpty()) {
          discoverTeams(di, exchangeGraphService, teamList, mailboxTypeMap, timestamp,
              pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)), workThreadCount);
        }

        Instant end = Instant.now();
        Duration duration = Duration.between(start, end);
        alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.detected.duration", "Teams",
            duration.toMinutes() + "/" + duration.toMillis());
      } else {
        alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.teams.skip");
      }

      if (allowDiscoverSharePoint) {
        Instant start = Instant.now();

        // The SharePoint listing takes the account credentials, the licensed user ids and the host
        // info; a short progress step follows it.
        GetSharePointsResponse getSharePointsResponse =
            exchangeGraphService.getSharePointSites(
                di.getUsername(), di.getPassword(), licensedUserIds, exchangeGraphHostInfo);
        pl.report(currentProgress = increaseProgressShort(currentProgress));
        alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.detected.sites",
            getSharePointsResponse.getRootSites().size(), workThreadCount);

        // Groups are fetched here only if the group mailbox step did not load them, or loaded
        // none.
        if (groups.isEmpty() && groupIds.isEmpty()) {

          groups =
              exchangeGraphService.getGroups().getGroups();
          alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.detected.groups", groups.size());

          groupIds = groups.stream()
              .filter(group -> !StringUtils.isEmpty(group.id))
              .map(group -> group.id)
              .collect(Collectors.toList());
        }

        // Copy of the licensed users minus those flagged to skip license counting; licensedUserIds
        // itself is left unchanged.
        List<String> allLicenceCountingUsers =
            new ArrayList<>(licensedUserIds);
        allLicenceCountingUsers.removeAll(ignoreLicenceCountingUsers);

        discoverSharePoints(di, getSharePointsResponse,
            exchangeGraphService, timestamp,
            pl.withSpan(currentProgress, currentProgress = increaseProgressLong(currentProgress)),
            allLicenceCountingUsers,
            mailboxTypeMap, groupIds, workThreadCount);

        Instant end = Instant.now();
        Duration duration = Duration.between(start, end);
        alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.detected.duration", "SharePoint",
            duration.toMinutes() + "/" + duration.toMillis());
      } else {
        alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.sharepoint.skip");
      }

      pl.report(100);

      Instant end1 = Instant.now();
      Duration duration1 = Duration.between(start1, end1);
      alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.detected.duration", "Inventory",
          duration1.toMinutes() + "/" + duration1.toMillis());

    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
  }

  /**
   * Fetches each user's OneDrive one call at a time and keeps only non-null drives that pass
   * isDriveValid; an empty id list gives an empty response.
   */
  private GetOneDrivesResponse getOneDrives(
      Office365DiscoveryItem di, ExchangeGraphService exchangeGraphService, List<String> userIds)
      throws ExchangeGraphServiceException {

    List<Drive> drives = new ArrayList<>();

    for (String userId : userIds) {
      Drive drive = exchangeGraphService.getOneDrive(userId);
      if (drive != null) {
        if (isDriveValid(di, drive, userId)) {
          drives.add(drive);
        }
      }
    }

    return new GetOneDrivesResponse(drives);
  }

  /**
   * Returns false for a drive whose owner user id is null, logs a warning with the requested user
   * id, and in debug mode dumps the whole drive object.
   */
  private boolean isDriveValid(
      Office365DiscoveryItem di, Drive drive, String userId) {
    // a drive without an owner user id is skipped
    if (drive.owner.user.id == null) {
      alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.onedrive.incorrect",
          userId);
      if (GlobalSettingsService.isDebugMode()) {
        alerterDump.l7info(Options.prefixedBy(di), "office365.services.discovery.item.start.dump",
            Office365Utils.getClassName(drive),
            ReflectionToStringBuilder.toString(drive, ToStringRecursiveStyle.getInstance()));
      }
      return false;
    }
    return true;
  }

  /**
   * Short progress step: adds 5 and caps at 100, so 98 gives 100.
   */
  private static int increaseProgressShort(int currentProgress) {
    return Math.min(currentProgress + 5, 100);
  }

  /**
   * Long progress step: adds 30 and caps at 100, so 95 gives 100.
   */
  private static int increaseProgressLong(int currentProgress) {
    return Math.min(currentProgress + 30, 100);
  }

  /**
   * Stores each type group in list order; the first failure stops the loop and is wrapped.
   */
  private void discoverTypeGroups(
      Office365DiscoveryItem di, List<Office365TypeGroup> office365TypeGroups, DateTime timestamp)
      throws Office365DiscoveryServiceException {
    try {
      for (Office365TypeGroup typeGroup : office365TypeGroups) {
        DiscoverTypeGroupRequest typeGroupRequest = new DiscoverTypeGroupRequest(typeGroup, di, timestamp);
        office365TypeGroupService.discover(typeGroupRequest);
      }
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
  }

  /**
   * Discovers each mail-enabled user's mailbox, one at a time. A SHARED mailbox type goes under
   * the other-mailbox group and every other type under the user group. A null result is only a
   * warning, while any exception stops the loop.
   */
  private void discoverUserMailboxes(
      Office365DiscoveryItem di,
      List<User> mailboxes,
      Map<String, String> mailboxTypeMap,
      DateTime timestamp,
      ProgressListener pl) throws Office365DiscoveryServiceException {
    try {
      int total = mailboxes.size();
      AtomicInteger counter = new AtomicInteger(0);
      Office365TypeGroup typeGroupUser =
          office365TypeGroupService.getByDiscoveryItemAndType(
              di,
              Office365TypeGroup.TYPE.USER_MAILBOX);
      Office365TypeGroup typeGroupOther =
          office365TypeGroupService.getByDiscoveryItemAndType(
              di,
              Office365TypeGroup.TYPE.OTHER_MAILBOX);
      for (User physicalMailbox : mailboxes) {
        // Integer percentage within this span: for 3 mailboxes it reports 33, 66, 100. An empty
        // list never enters the loop, so total is never a divisor of zero.
        int progress = 100 * counter.incrementAndGet() / total;
        pl.report(progress);

        // A user missing from the map gives a null type string, which goes to
        // MAILBOX_TYPE.fromValue as is.
        String mailboxTypeString = mailboxTypeMap.get(physicalMailbox.id);
        ExchangeMailbox.MAILBOX_TYPE mailboxType = ExchangeMailbox.MAILBOX_TYPE.fromValue(mailboxTypeString);

        DiscoverMailboxRequest mailboxDiscoverRequest =
            new DiscoverMailboxRequest(
                physicalMailbox,
                mailboxType,
                (mailboxType == ExchangeMailbox.MAILBOX_TYPE.SHARED) ? typeGroupOther : typeGroupUser,
                di,
                timestamp);
        ExchangeMailbox mailbox = exchangeMailboxService.discover(mailboxDiscoverRequest);
        if (mailbox == null) {
          alerter.l7warn(
              Options.prefixedBy(di),
              "office365.services.discovery.no.mailbox",
              physicalMailbox.displayName,
              Office365Constants.OWNER_TYPE.USER.getValue());
        }
      }
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
    pl.report(30);
  }

  /**
   * Discovers each group's mailbox under the GROUP_MAILBOX type group, one at a time; a null
   * result logs a warning naming the group, and any exception stops the loop.
   */
  private void discoverGroupMailboxes(Office365DiscoveryItem di, List<Group> mailboxes, DateTime timestamp,
      ProgressListener pl) throws Office365DiscoveryServiceException {
    try {
      int total = mailboxes.size();
      AtomicInteger counter = new AtomicInteger(0);
      Office365TypeGroup typeGroup =
          office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.GROUP_MAILBOX);
      for (Group physicalMailbox : mailboxes) {
        int progress = 100 * counter.incrementAndGet() / total;
        pl.report(progress);

        DiscoverGroupMailboxRequest groupMailboxDiscoverRequest =
            new DiscoverGroupMailboxRequest(physicalMailbox, typeGroup, di, timestamp);
        ExchangeMailbox mailbox =
            exchangeMailboxService.discover(groupMailboxDiscoverRequest);
        if (mailbox == null) {
          alerter.l7warn(
              Options.prefixedBy(di),
              "office365.services.discovery.no.mailbox",
              physicalMailbox.displayName,
              Office365Constants.OWNER_TYPE.GROUP.getValue());
        }
      }
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
    pl.report(30);
  }

  /**
   * Discovers each group through the group service with the same per-item progress, finishing with
   * a report of 100; the first failure stops the loop.
   */
  private void discoverGroups(
      Office365DiscoveryItem di, List<Group> groups, DateTime timestamp, ProgressListener pl)
      throws Office365DiscoveryServiceException {
    try {
      int total = groups.size();
      AtomicInteger counter = new AtomicInteger(0);
      for (Group group : groups) {
        int progress = 100 * counter.incrementAndGet() / total;
        pl.report(progress);

        DiscoverGroupRequest discoverGroupRequest = new DiscoverGroupRequest(group, di, timestamp);
        office365GroupService.discover(discoverGroupRequest);
      }
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
    pl.report(100);
  }

  /**
   * Discovers each user OneDrive under the USER_DRIVE type group, passing the ignore list so the
   * service can skip license counting for those users; the open Graph service is passed along.
   */
  private void discoverUserOneDrives(
      ExchangeGraphService exchangeGraphService,
      Office365DiscoveryItem di,
      List<Drive> oneDrives,
      List<String> ignoreLicenceCountingUsers,
      DateTime timestamp,
      ProgressListener pl) throws Office365DiscoveryServiceException {
    try {
      int total = oneDrives.size();
      AtomicInteger counter = new AtomicInteger(0);
      Office365TypeGroup typeGroup =
          office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.USER_DRIVE);
      for (Drive oneDrive : oneDrives) {
        int progress = 100 * counter.incrementAndGet() / total;
        pl.report(progress);

        DiscoverOneDriveRequest discoverOneDriveRequest = new DiscoverOneDriveRequest(
            oneDrive,
            typeGroup,
            di,
            timestamp, ignoreLicenceCountingUsers);
        oneDriveService.discoverUserOneDrive(exchangeGraphService, discoverOneDriveRequest);
      }
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
    pl.report(60);
  }

  /**
   * Same loop as for user drives but under GROUP_DRIVE and without a Graph service argument.
   */
  private void discoverGroupOneDrives(Office365DiscoveryItem di, List<Drive> oneDrives,
      List<String> ignoreLicenceCountingUsers,
      DateTime timestamp, ProgressListener pl) throws Office365DiscoveryServiceException {
    try {
      int total = oneDrives.size();
      AtomicInteger counter = new AtomicInteger(0);
      Office365TypeGroup typeGroup =
          office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.GROUP_DRIVE);
      for (Drive oneDrive : oneDrives) {
        int progress = 100 * counter.incrementAndGet() / total;
        pl.report(progress);

        DiscoverOneDriveRequest discoverOneDriveRequest =
            new DiscoverOneDriveRequest(oneDrive, typeGroup, di, timestamp, ignoreLicenceCountingUsers);
        oneDriveService.discoverGroupOneDrive(discoverOneDriveRequest);
      }
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
    pl.report(60);
  }

  /**
   * Discovers root sites concurrently, with at most siteThreadCount tasks at once. Each site is
   * classed as a group, personal or non-personal site. Task failures are logged and collected, and
   * after all tasks end one of them is rethrown, wrapped.
   */
  private void discoverSharePoints(Office365DiscoveryItem di,
      GetSharePointsResponse getSharePointsResponse,
      ExchangeGraphService exchangeGraphService,
      DateTime timestamp, ProgressListener pl, List<String> allLicenceCountingUsers,
      Map<String, String> mailboxTypeMap,
      List<String> groupIds, int siteThreadCount) throws Office365DiscoveryServiceException {
    try {
      boolean optimizeDiscoveryTime =
          settingsService.getBooleanValue("system.inventory.optimize.discovery.time", false);
      List<Site> rootSites = getSharePointsResponse.getRootSites();

      // Ids of sites that belong to the given groups; a root site whose id is in this list is
      // treated as a group site.
      List<String> groupSiteIds = exchangeGraphService.getGroupSharePointSiteIds(groupIds);

      int total = rootSites.size();
      AtomicInteger counter = new AtomicInteger(0);
      Office365TypeGroup personalTypeGroup =
          office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.SHARE_POINT_PERSONAL);
      Office365TypeGroup nonPersonalTypeGroup =
          office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.SHARE_POINT_NON_PERSONAL);
      Office365TypeGroup groupTypeGroup =
          office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.SHARE_POINT_GROUP);

      // Single-element arrays act as mutable holders that the task lambdas can write to.
      AtomicInteger[] failed = {new AtomicInteger(0)};
      // Each failing task overwrites this under a lock, so it holds the root cause of whichever
      // failed task stored last.
      Throwable[] firstFoundException = {null};
      // Permits bound the number of site tasks in flight; each task returns its permit in its
      // finally block.
      Semaphore siteDiscoverySemaphore = new Semaphore(siteThreadCount);

      for (Site rootSite : rootSites) {
        // Blocks the loop until a running task finishes when all permits are taken; an interrupt
        // here is wrapped by the catch below.
        siteDiscoverySemaphore.acquire();
        // The label falls back to the site URL only when both displayName and name are null.
        String taskName =
            (rootSite.displayName == null) && (rootSite.name == null)
                ? rootSite.webUrl
                : rootSite.name + " site discovery";
        alerter.info(taskName);
        taskExecutorService.queue(
            taskName,
            BasicAccountInfo.create(),
            (factory) -> {
              try {
                // Runs on executor threads, so the counter is atomic and progress reports may
                // arrive out of order.
                int progress = 100 * counter.incrementAndGet() / total;
                pl.report(progress);

                DiscoverRootSharePointRequest request;

                // Group sites are matched by id and owned by GROUP; other sites go to the personal
                // or non-personal group by SharePointUtils.isPersonalSite and are owned by USER.
                if (groupSiteIds.contains(rootSite.id)) {
                  request =
                      new DiscoverRootSharePointRequest(
                          di, groupTypeGroup, rootSite, getSharePointsResponse,
                          exchangeGraphService, timestamp, optimizeDiscoveryTime, allLicenceCountingUsers,
                          Office365Constants.OWNER_TYPE.GROUP, mailboxTypeMap, null);
                } else {
                  request =
                      new DiscoverRootSharePointRequest(
                          di,
                          SharePointUtils.isPersonalSite(rootSite) ? personalTypeGroup : nonPersonalTypeGroup,
                          rootSite,
                          getSharePointsResponse, exchangeGraphService, timestamp, optimizeDiscoveryTime,
                          allLicenceCountingUsers, Office365Constants.OWNER_TYPE.USER, mailboxTypeMap, null);
                }
                sharePointService.discoverRootSite(request);
              } catch (Throwable t1) {
                alerter.error(t1);
                Throwable rootCause = Utils.getRootCause(t1);
                failed[0].incrementAndGet();
                synchronized (firstFoundException) {
                  firstFoundException[0] = rootCause;
                }
              } finally {
                siteDiscoverySemaphore.release();
              }
            });
      }

      // waits until all queued tasks have released their permits
      siteDiscoverySemaphore.acquire(siteThreadCount);
      // Taking every permit succeeds only once every queued task has released its permit; the
      // permits are then handed back.
      siteDiscoverySemaphore.release(siteThreadCount);

      if (firstFoundException[0] != null) {
        // Rethrows the stored root cause, not the wrapped task exception; the catch below wraps it
        // again.
        throw firstFoundException[0];
      }
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
    pl.report(60);
  }

  /**
   * Discovers teams concurrently with the same semaphore scheme as sites. Each task stores the
   * team and then, in the same task, each of its channels one after another. Task failures are
   * collected and one is rethrown after all tasks end.
   */
  private void discoverTeams(Office365DiscoveryItem di, ExchangeGraphService exchangeGraphService,
      List<Team> teamList,
      Map<String, String> mailboxTypeMap,
      DateTime timestamp, ProgressListener pl, int siteThreadCount) throws Office365DiscoveryServiceException {
    try {
      int total = teamList.size();
      AtomicInteger counter = new AtomicInteger(0);
      Office365TypeGroup typeGroup =
          office365TypeGroupService.getByDiscoveryItemAndType(di, Office365TypeGroup.TYPE.TEAM);

      AtomicInteger[] failed = {new AtomicInteger(0)};
      Throwable[] firstFoundException = {null};
      Semaphore teamDiscoverySemaphore = new Semaphore(siteThreadCount);

      for (Team team : teamList) {
        teamDiscoverySemaphore.acquire();
        // Falls back to the team URL when displayName is null.
        String taskName =
            (team.displayName == null) ? team.webUrl : team.displayName + " team discovery";
        alerter.info(taskName);
        taskExecutorService.queue(
            taskName,
            BasicAccountInfo.create(),
            (factory) -> {
              try {
                int progress = 100 * counter.incrementAndGet() / total;
                pl.report(progress);

                DiscoverTeamRequest discoverTeamRequest =
                    new DiscoverTeamRequest(
                        team, mailboxTypeMap, typeGroup,
                        di,
                        exchangeGraphService,
                        timestamp);

                com.company.product.hypervisors.office365.discovery.core.model.Team localTeam =
                    teamService.discover(discoverTeamRequest);

                // A team the service did not store is skipped with a warning; the return still
                // runs the finally, which releases the permit.
                if (localTeam == null) {
                  alerter.l7warn(Options.prefixedBy(di), "office365.services.discovery.no.team", team.displayName);
                  return;
                }

                // Channels are looked up by the stored team's guid, not by the Graph team object.
                List<Channel> channels =
                    exchangeGraphService.getChannelsOfTeam(localTeam.getGuid());

                // A null or empty channel list only logs a warning; the stored team is kept.
                if (channels == null || channels.isEmpty()) {
                  alerter.l7warn(Options.prefixedBy(di),
                      "office365.services.discovery.team.has.no.channel", localTeam.getName());
                  return;
                }

                for (Channel channel : channels) {
                  DiscoverTeamChannelRequest discoverTeamChannelRequest =
                      new DiscoverTeamChannelRequest(
                          channel, localTeam, di, exchangeGraphService, timestamp);
                  teamChannelService.discover(discoverTeamChannelRequest);
                }
              } catch (Throwable t1) {
                alerter.error(t1);
                Throwable rootCause = Utils.getRootCause(t1);
                failed[0].incrementAndGet();
                synchronized (firstFoundException) {
                  firstFoundException[0] = rootCause;
                }
              } finally {
                teamDiscoverySemaphore.release();
              }
            });
      }

      // waits until all queued tasks have released their permits
      teamDiscoverySemaphore.acquire(siteThreadCount);
      // Succeeds only after every team task has released its permit, then returns the permits.
      teamDiscoverySemaphore.release(siteThreadCount);

      if (firstFoundException[0] != null) {
        throw firstFoundException[0];
      }
    } catch (Throwable t) {
      throw new Office365DiscoveryServiceException(t);
    }
    pl.report(60);
  }

  /**
   * Classifies the root cause of a refresh failure, picks one alarm for it, and reports it either
   * as an alarm or as an alert on the item. Newly created items also have their contents removed.
   * Reporting errors are logged, not thrown.
   */
  private void handleFailure(
      Office365DiscoveryItem di,
      AbstractRequest.ERROR_TARGET preferredErrorTarget,
      Throwable originalException) {
    boolean isDuplicate = false;
    boolean isDifferent = false;
    boolean isKeyExpired = false;
    boolean isCertificateExpired = false;
    boolean isCertificateInvalid = false;
    boolean isAccessDenied = false;
    boolean isNotLicensed = false;
    boolean isInvalidLogin = false;
    boolean isEnabledMfa = false;
    boolean isThrottling = false;
    boolean isMicrosoftPersonalAccount = false;
    boolean hasChanges = di.getStateInfo().getChangeStatus().hasChanges();
    boolean isNew = di.getStateInfo().getChangeStatus().createIsPending();
    Office365DiscoveryItem existingDi = null;
    // All checks use the innermost cause, so wrapping by the discover methods does not hide the
    // real error.
    Throwable rootCause = Utils.getRootCause(originalException);

    // Nested checks set at most one of these flags: the first matching test in this order wins.
    if (Office365Utils.isKeyExpiredException(rootCause)) {
      isKeyExpired = true;
    } else {
      if (Office365Utils.isCertificateExpiredException(rootCause)) {
        isCertificateExpired = true;
      } else {
        if (Office365Utils.isCertificateInvalidException(rootCause)) {
          isCertificateInvalid = true;
        } else {
          if (Office365Utils.isAccessDeniedException(rootCause) ||
              Office365Utils.isAccessDeniedSharePointException(rootCause) ||
              Office365Utils.isNotConsentedClienIdException(rootCause)) {
            isAccessDenied = true;
          } else {
            if (Office365Utils.isNotLicensedException(rootCause)) {
              isNotLicensed = true;
            } else {
              if (Office365Utils.isEnabledMfaException(rootCause)) {
                isEnabledMfa = true;
              } else {
                if (Office365Utils.isNotAuthorizedException(rootCause) ||
                    Office365Utils.isNotAuthorizedSharePointException(rootCause) ||
                    Office365Utils.isInvalidClientSecret(rootCause)) {
                  isInvalidLogin = true;
                } else {
                  if (rootCause instanceof DuplicateOffice365AccountException) {
                    isDuplicate = true;
                    existingDi =
                        ((DuplicateOffice365AccountException) rootCause).getExistingDi();
                  } else {
                    if ((Object) rootCause instanceof ExchangeGraphThrottlingException) {
                      isThrottling = true;
                    } else {
                      if (Office365Utils.isMicrosoftPersonalAccountException(rootCause)) {
                        isMicrosoftPersonalAccount = true;
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Checked apart from the chain above and only for existing items, so a new item never gets
    // this flag.
    if (!isNew && rootCause instanceof DifferentOffice365AccountException) {
      isDifferent = true;
    }
    // Alarm priority differs from the check order: MFA, invalid login, access denied, changed
    // account, key, certificate expired, certificate invalid, duplicate, connection, license,
    // throttling, personal account, then generic. For example, a
    // DifferentOffice365AccountException on an existing item yields the cannot-edit alarm unless
    // one of the first three flags was also set.
    AbstractEvent alarm;
    if (isEnabledMfa) {
      alarm = new EventError392(di);
    } else if (isInvalidLogin) {
      alarm = new Office365InvalidLoginAlarm(di);
    } else if (isAccessDenied) {
      alarm = new Office365AccessDeniedAlarm(di);
    } else if (isDifferent) {
      alarm = new Office365CannotEditParametersAlarm(di);
    } else if (isKeyExpired) {
      alarm = new EventError312(di);
    } else if (isCertificateExpired) {
      alarm = new EventError356(di);
    } else if (isCertificateInvalid) {
      alarm = new EventError358(di);
    } else if (isDuplicate) {
      alarm = new EventError64(di, getDiTypeName(), existingDi);
    } else if (Utils.isConnectionException(rootCause)) {
      alarm = new Office365CannotConnectAlarm(di);
    } else if (isNotLicensed) {
      alarm = new Office365HasNoLicenseAlarm(di);
    } else if (isThrottling) {
      alarm = new Office365ThrottlingAlarm(di);
    } else if (isMicrosoftPersonalAccount) {
      alarm = new Office365MicrosoftPersonalAccountAlarm(di);
    } else {
      alarm = new EventError63(di, getDiTypeName(), Utils.getDescription(rootCause));
    }

    try {
      if (preferredErrorTarget.isAlarm()) {
        alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
      } else {
        // Same title choice as in run: add for a pending create, edit for pending changes, refresh
        // otherwise.
        String title =
            Lang.get(
                isNew
                    ? "office365.event.di.cannot.add.title"
                    : (hasChanges ? "office365.event.di.cannot.edit.title" : "office365.event.di.cannot.refresh.title"));
        hypervisorDiscoveryService.attachAlert(di, new Alert(0L, title, alarm.getDescription()));
      }
      // Only a pending create is cleared out; an existing item keeps its contents and is set
      // INACCESSIBLE by the caller.
      if (isNew) {
        removeDiscoveryItemOperation.removeDiscoveryItemContents(di);
      }
    } catch (Exception e) {
      alerter.error(e);
    }
  }

  /**
   * NOTHING_FOUND is accepted only for a new item; for an existing one it means the account
   * changed. DUPLICATE_FOUND fails unless the allow-duplicated setting is on, MATCH_FOUND always
   * passes, and any other result aborts.
   */
  private void checkUniqueness(Office365DiscoveryItem di, boolean isNew)
      throws DifferentOffice365AccountException,
      DuplicateOffice365AccountException,
      Office365DiscoveryServiceException {
    UniquenessAssessmentResult result = office365UniquenessDetector.isAccountUnique(di);
    switch (result.getResult()) {
      case NOTHING_FOUND:
        if (!isNew) {
          throw new DifferentOffice365AccountException();
        }
        break;
      case MATCH_FOUND:
        break;
      case DUPLICATE_FOUND:
        boolean allowDuplicated =
            settingsService.getBooleanValue("system.inventory.allow.duplicated", false);
        if (!allowDuplicated) {
          // The exception carries the existing item, so handleFailure can name it in the duplicate
          // event.
          throw new DuplicateOffice365AccountException(result.getExistingDi());
        }
        break;
      default:
        throw new FeatureNotSupportedException();
    }
  }



  /**
   * Logs the planned-removal map before and after filtering, filters it in place, and removes what
   * remains. Any failure is logged only, so the refresh still ends OK.
   */
  private void removeInaccessibleItems(
      Office365DiscoveryItem di, Map<HasTypeId, Set<Long>> plannedForRemoval) {

    try {

      if (!plannedForRemoval.isEmpty()) {
        alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.removal.dump1",
            new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
      }

      // plannedForRemoval will be updated there
      filterRemoveListOperation.run(plannedForRemoval);

      if (!plannedForRemoval.isEmpty()) {
        alerter.l7info(Options.prefixedBy(di), "office365.services.discovery.removal.dump2",
            new SerializationUtils.PrettyPrintingMap(plannedForRemoval).toString());
      }

      // Gets the map as filtered in place by the previous step.
      removeNotFoundItemsOperation.run(di, plannedForRemoval);
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Returns the mailbox type per user id from Graph; an empty user list returns an immutable empty
   * map without calling Graph.
   */
  private Map<String, String> getMailboxTypeMap(
      List<User> users, ExchangeGraphService exchangeGraphService)
      throws ExchangeGraphServiceException, IOException {
    if (users.isEmpty()) {
      return Collections.emptyMap();
    }
    List<String> userIds = users.stream().map(user -> user.id).collect(Collectors.toList());
    return exchangeGraphService.getMailboxTypeMap(userIds);
  }

  /**
   * Collects the ids of users that ExchangeUtils says should be left out of license counting;
   * users without an id are skipped, and an empty input returns an immutable empty list.
   */
  private List<String> getIgnoreLicenceCountingUsers(List<User> users) {
    if (users.isEmpty()) {
      return Collections.emptyList();
    }
    List<String> ignoreLicenceCountingUsers = new ArrayList<>();
    for (User user : users) {
      if (user.id != null && ExchangeUtils.shouldIgnoreLicenceCounting(user)) {
        ignoreLicenceCountingUsers.add(user.id);
      }
    }

    return ignoreLicenceCountingUsers;
  }
}
