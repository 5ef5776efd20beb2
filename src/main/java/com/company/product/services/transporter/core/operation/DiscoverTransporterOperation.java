/*
 * Runs discovery of transporter hosts: probing and pinging them, optionally deploying or injecting
 * a key first, upgrading outdated ones, and turning each outcome into host state, progress,
 * events, alarms or alerts. The discovery entry points build a progress listener tied to a started
 * event and to host progress, then lead into doDiscovery. doDiscovery takes an exclusive discovery
 * lock, prepares through the host's integration, discovers through TransporterDiscoveryService or,
 * for IO filter daemons, the realtime replication service, and may upgrade and rediscover.
 * handleDiscoveryResponse maps the result and host type to at most one alarm, which is either
 * raised or, when not silent, attached to the host as an alert. Failures are described through
 * getAlarmDescription, leave a locked host INACCESSIBLE and are rethrown as
 * TransporterServiceException, except lock failures when skipOnLockFail is set, while the ping
 * methods take no locks themselves and return errors inside their responses.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.plugin.features.realtime.replication.Constants;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.constants.RemoteDeployConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.job.run.action.jobObject.events.EventErrorPvma1;
import com.company.product.services.autoupdate.core.event.EventError240;
import com.company.product.services.autoupdate.core.event.EventError373;
import com.company.product.services.core.event.EventError64;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.deploy.core.DeployUtils;
import com.company.product.services.deploy.core.PackageDeploymentServiceException;
import com.company.product.services.deploy.ssh.exception.InvalidCredentialsException;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.EventService;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.MultiTenantUtils;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn5;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.event.EventRtrn6;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.discovery.TenantTransporterDiscoverService;
import com.company.product.services.transporter.core.TransporterVersionService;
import com.company.product.services.transporter.core.call.DiscoverTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterRequest;
import com.company.product.services.transporter.core.call.PingTransporterResponse;
import com.company.product.services.transporter.core.call.PingTransporterWithKeyRequest;
import com.company.product.services.transporter.core.event.EventError119;
import com.company.product.services.transporter.core.event.EventError152;
import com.company.product.services.transporter.core.event.EventError175;
import com.company.product.services.transporter.core.event.EventError338;
import com.company.product.services.transporter.core.event.EventError60;
import com.company.product.services.transporter.core.event.EventError62;
import com.company.product.services.transporter.core.event.EventError65;
import com.company.product.services.transporter.core.event.EventError66;
import com.company.product.services.transporter.core.event.EventError67;
import com.company.product.services.transporter.core.event.EventError68;
import com.company.product.services.transporter.core.event.EventError74;
import com.company.product.services.transporter.core.event.EventError88;
import com.company.product.services.transporter.core.event.EventNovpn5;
import com.company.product.services.transporter.core.event.EventNovpn51;
import com.company.product.services.transporter.core.event.EventNovpn52;
import com.company.product.services.transporter.core.event.EventRtr34;
import com.company.product.services.transporter.core.event.EventRtr35;
import com.company.product.services.transporter.core.event.EventRtr37;
import com.company.product.services.transporter.core.event.EventRtr38;
import com.company.product.services.transporter.core.event.NoVpn3;
import com.company.product.services.transporter.core.event.NoVpn4;
import com.company.product.services.transporter.core.event.NoVpn6;
import com.company.product.services.transporter.core.event.TransporterAddedEvent;
import com.company.product.services.transporter.core.event.TransporterDeployedEvent;
import com.company.product.services.transporter.core.event.TransporterUpdateStartedEvent;
import com.company.product.services.transporter.core.event.TransporterUpdatedEvent;
import com.company.product.services.transporter.core.exception.InsufficientPermissionsException;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.core.exception.TransporterVmNoIpAddressException;
import com.company.product.services.transporter.core.exception.TransporterVmPoweredOffException;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegration;
import com.company.product.services.transporter.core.integration.TransporterServiceIntegrationException;
import com.company.product.services.transporter.core.integration.call.CleanupFailedDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.DeployTransporterResponse;
import com.company.product.services.transporter.core.integration.call.DetectOrInjectKeyResponse;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryRequest;
import com.company.product.services.transporter.core.integration.call.PrepareForDiscoveryResponse;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterRequest;
import com.company.product.services.transporter.core.integration.call.UpgradeTransporterResponse;
import com.company.product.services.transporter.discovery.TransporterDiscoveryService;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterRequest;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockServiceException;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.lock.model.LockedStatus;
import com.company.product.services.util.logging.Options;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.encryption.EncryptionUtils;

import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring component whose discovery flows share the two lock owners below; a deploy-and-discover
 * call still holds the deploy lock while the nested doDiscovery takes a separate discovery lock on
 * the same host.
 */
@Component
public class DiscoverTransporterOperation extends AbstractTransporterOperation {
  /**
   * Used only by setProgress to push progress into the started event created for a non-silent
   * discovery.
   */
  @Autowired
  private EventService eventService;

  /**
   * Probes hosts, checks key connections, finds duplicate transporters before key injection and
   * runs the instance discovery itself.
   */
  @Autowired
  private TransporterDiscoveryService transporterDiscoveryService;

  /**
   * Called near the end of each doDiscovery pass that does not throw, when multitenancy is enabled
   * and this is the master tenant.
   */
  @Autowired
  private TenantTransporterDiscoverService tenantTransporterDiscoverService;

  /**
   * Supplies the minimum and maximum transporter versions that appear in the outdated and too-new
   * log lines.
   */
  @Autowired
  private TransporterVersionService transporterVersionService;

  /**
   * Handles the IO filter daemon discovery path and the journal service check, install and ping
   * that follow an OK discovery.
   */
  @Autowired
  private RealtimeReplicationJobService realtimeReplicationJobService;

  /**
   * Resolved once at class load from the localized text; identifies the holder of the lock taken
   * in doDeployAndDiscover.
   */
  private static final LockOwner LOCK_OWNER_DEPLOY = toLockOwner(Lang.get("services.transporter.lock.deployment"));

  /**
   * Lock owner shared by doDiscovery and checkVMAgentExistingOnHost, both of which lock with the
   * DISCOVER_TRANSPORTER reason.
   */
  private static final LockOwner LOCK_OWNER_DISCOVER = toLockOwner(Lang.get("services.transporter.lock.discovery"));

  /**
   * Plain discovery: the listener created here raises a started event unless the request is
   * silent, then doDiscovery runs with injectKey false.
   */
  public void discover(DiscoverTransporterRequest request) throws TransporterServiceException {
    ProgressListener pl = createProgressListenerForDiscovery(request.getTransporterHost(), request.isSilent());
    doDiscovery(request, pl);
  }

  /**
   * Checks for an existing VM agent first and discovers with key injection only when that check
   * returns false. A true result means the alarm was raised and the host marked INACCESSIBLE; null
   * means the lock could not be taken, so nothing further happens and no error is thrown.
   */
  public void injectKeyAndDiscover(DiscoverTransporterRequest request) throws TransporterServiceException {
    ProgressListener pl = createProgressListenerForDiscovery(request.getTransporterHost(), request.isSilent());
    // The check and the discovery are given the spans 5 to 30 and 30 to 100 of one listener, and
    // each takes and releases its own lock, so the host is unlocked for a moment between them.
    Boolean result = checkVMAgentExistingOnHost(request.getTransporterHost(), request.getProxyTransporterHost(), pl.withSpan(5, 30));
    if (result != null && !result) {
      doDiscovery(request, pl.withSpan(30, 100), true);
    }
  }

  /**
   * Deploys first and then discovers; doDeployAndDiscover holds the lock and handles failures.
   */
  public void deployAndDiscover(DiscoverTransporterRequest request) throws TransporterServiceException {
    ProgressListener pl = createProgressListenerForDiscovery(request.getTransporterHost(), request.isSilent());
    doDeployAndDiscover(request, pl);
  }
  /**
   * Sweeps the outdated candidates of each integration; failures of single hosts are logged and do
   * not stop the sweep.
   */
  public void discoverOutdatedTransporters() throws TransporterServiceException {
    doDiscoverOutdatedTransporters();
  }

  /**
   * Lightweight probe by host info that takes no lock and stores nothing. Both no error and
   * CERTIFICATE_NOT_YET_VALID count as reachable, so in the second case the response carries the
   * identity data together with that error.
   */
  public PingTransporterResponse ping(TransporterHostInfo hostInfo, String masterPassword) throws TransporterServiceException {
    PingTransporterResponse result = new PingTransporterResponse();
    try {
      String key = null;
      ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(hostInfo);
      if (response.getError() == null || response.getError() == TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID) {
        if (response.getError() == TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID) {
          result.setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_NOT_YET_VALID);
        }
        // The pre-shared key is derived from the probed UUID and the master password and
        // hex-encoded; with an empty password the key stays null.
        if (!StringUtils.isEmpty(masterPassword)) {
          byte[] keyInBytes = EncryptionUtils.generatePresharedKey(response.getUuid(), masterPassword);
          key = DeployUtils.encodeHex(keyInBytes);
        }
        result.setUuid(response.getUuid())
                .setFingerprint(response.getFingerprint())
                .setMasterPassword(masterPassword)
                .setKey(key)
                .setHost(hostInfo.getHost())
                .setCertificate(response.getCertificate())
                .setVersion(response.getVersion());
      } else {
        // Any other probe error is converted to the ping response's error type and only the host
        // is filled in.
        PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error = DtoHelperService.convertTo(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.class, response.getError());
        result.setError(error)
                .setHost(hostInfo.getHost());
      }
    } catch (Throwable t) {
      // Every throwable is logged and reported as OTHER, so callers read failures from the
      // response rather than catching them.
      alerter.error(t);
      result.setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OTHER);
    }
    return result;
  }

  /**
   * Probes a host from a request and decides whether its certificate and key can be accepted. A
   * host whose id is not valid is treated as new and compared with nothing; an existing host is
   * compared with its stored record, from which a missing host name is also taken.
   */
  public PingTransporterResponse ping(PingTransporterRequest request) throws TransporterServiceException {
    PingTransporterResponse result = new PingTransporterResponse();
    try {
      TransporterHost th = request.getTransporterHost();//previous request params
      TransporterHost proxyTransporterHost = request.getProxyTransporterHost();
      boolean isNew = !ValidationUtils.isValidId(th.getId());
      TransporterHost originalTh = null; // previous DB state
      if (!isNew) {
        originalTh = gr.get(TransporterHost.class, th.getId());
        if (th.getHost() == null) {
          th.setHost(originalTh.getHost());
        }
      }

      String password = th.getRuntimeInfo().getPassword();
      String key = null;
      // The literal $FAKE_PASSWORD$ on an existing host is replaced by the stored password. For a
      // new host the marker stays, which below leaves both the key and the returned master
      // password null.
      if (!isNew && "$FAKE_PASSWORD$".equals(password)) {
        password = originalTh.getRuntimeInfo().getPassword();
      }

      // The request's single timeout is passed as both timeoutInMilliseconds and
      // writeTimeoutInMilliseconds.
      ProbeTransporterRequest.ProbeTransporterRequestBuilder builder = ProbeTransporterRequest.builder()
              .retries(request.getRetries())
              .timeoutInMilliseconds(request.getTimeoutInMilliseconds())
              .writeTimeoutInMilliseconds(request.getTimeoutInMilliseconds());
      ProbeTransporterResponse response = transporterDiscoveryService.probeTransporter(th, proxyTransporterHost, builder);

      if (response.getError() == null) {
        // the probed version is needed for the outdated / too new checks below
        th.getRuntimeInfo().setVersion(response.getVersion());
        boolean isOutdated = th.isOutdated();
        boolean isTooNew = th.isTooNew();
        // An outdated version only sets OUT_OF_DATE on the existing response, keeping its identity
        // data, whereas a too-new version replaces the whole response with a bare NEWER_VERSION
        // one; isAvailable then decides whether the host goes on to the certificate check.
        if (isOutdated) {
          response.setError(TransporterConstants.TRANSPORTER_CONNECTION_ERROR.OUT_OF_DATE);
        }
        if (isTooNew) {
          response = new ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR.NEWER_VERSION);
        }
        // The certificate is accepted when any listed condition holds. Example: an existing host
        // with a stored fingerprint, state checking on and any-certificate off, probed with a
        // different fingerprint, matches none of them and falls to CERTIFICATE_CHANGED.
        if (response.isAvailable()) {
          if (isNew
                  || !request.isCheckState()
                  || request.isAllowAnyCertificate()
                  || StringUtils.isEmpty(originalTh.getRuntimeInfo().getFingerprint())
                  || response.getFingerprint().equals(originalTh.getRuntimeInfo().getFingerprint())) {
            // A real password produces a fresh key from the probed UUID; otherwise an existing
            // host that stores no password keeps its stored key, and in every other case the key
            // is null.
            if (!StringUtils.isEmpty(password) && !"$FAKE_PASSWORD$".equals(password)) {
              byte[] keyInBytes = EncryptionUtils.generatePresharedKey(response.getUuid(), password);
              key = DeployUtils.encodeHex(keyInBytes);
            } else if (!isNew && StringUtils.isEmpty(originalTh.getRuntimeInfo().getPassword())) {
              key = originalTh.getRuntimeInfo().getKey();
            }
            // The probe error is still converted here, so if an outdated response counts as
            // available it returns its data together with OUT_OF_DATE.
            return result.setUuid(response.getUuid())
                    .setFingerprint(response.getFingerprint())
                    .setMasterPassword(!"$FAKE_PASSWORD$".equals(password) ? password : null)
                    .setKey(key)
                    .setHost(th.getHost())
                    .setCertificate(response.getCertificate())
                    .setVersion(response.getVersion())
                    .setError(DtoHelperService.convertTo(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.class, response.getError()));
          } else {
            response = new ProbeTransporterResponse(TransporterConstants.TRANSPORTER_CONNECTION_ERROR.CERTIFICATE_CHANGED);
          }
        }
      }

      // Reached for probe errors, too-new hosts, unavailable responses and changed certificates;
      // only the error, host and certificate are filled.
      PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR error = DtoHelperService.convertTo(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.class, response.getError());
      result.setError(error)
              .setHost(th.getHost())
              .setCertificate(response.getCertificate());
    } catch (Throwable t) {
      alerter.error(t);
      result.setError(PingTransporterResponse.TRANSPORTER_CONNECTION_ERROR.OTHER);
    }
    return result;
  }

  /**
   * Translates the key handshake result, made through the given proxy, into the response enum case
   * by case; any result not listed becomes OTHER.
   */
  public PingWithKeyResponse pingWithKey(PingTransporterWithKeyRequest request) {
    TransporterHost proxyTransporterHost = request.getProxyTransporterHost();
    TransporterDiscoveryService.DISCOVER_RESULT handleResult = transporterDiscoveryService.handleConnectionWithKey(request.getTransporterHost(), proxyTransporterHost);
    PingWithKeyResponse.RESULT result;
    switch (handleResult) {
      case OK:
        result = PingWithKeyResponse.RESULT.OK;
        break;
      case CONNECTION_NOT_SECURE:
        result = PingWithKeyResponse.RESULT.CONNECTION_NOT_SECURE;
        break;
      case CONNECTION_REFUSED:
        result = PingWithKeyResponse.RESULT.CONNECTION_REFUSED;
        break;
      case HOST_UNREACHABLE:
        result = PingWithKeyResponse.RESULT.HOST_UNREACHABLE;
        break;
      case CERTIFICATE_EXPIRED:
        result = PingWithKeyResponse.RESULT.CERTIFICATE_EXPIRED;
        break;
      case CERTIFICATE_NOT_YET_VALID:
        result = PingWithKeyResponse.RESULT.CERTIFICATE_NOT_YET_VALID;
        break;
      case CERTIFICATE_FORGED:
        result = PingWithKeyResponse.RESULT.CERTIFICATE_FORGED;
        break;
      case CERTIFICATE_CHAIN_FORGED:
        result = PingWithKeyResponse.RESULT.CERTIFICATE_CHAIN_FORGED;
        break;
      case CA_CERTIFICATE_ABSENT:
        result = PingWithKeyResponse.RESULT.CA_CERTIFICATE_ABSENT;
        break;
      default:
        result = PingWithKeyResponse.RESULT.OTHER;
        break;
    }
    return new PingWithKeyResponse(result);
  }

  /**
   * Same mapping for a host given by info and without a proxy; CA_CERTIFICATE_ABSENT is not listed
   * here, so it falls to OTHER.
   */
  public PingWithKeyResponse pingWithKey(TransporterHostInfo thi) {
    TransporterDiscoveryService.DISCOVER_RESULT handleResult = transporterDiscoveryService.handleConnectionWithKey(thi);
    PingWithKeyResponse.RESULT result;
    switch (handleResult) {
      case OK:
        result = PingWithKeyResponse.RESULT.OK;
        break;
      case CONNECTION_NOT_SECURE:
        result = PingWithKeyResponse.RESULT.CONNECTION_NOT_SECURE;
        break;
      case CONNECTION_REFUSED:
        result = PingWithKeyResponse.RESULT.CONNECTION_REFUSED;
        break;
      case HOST_UNREACHABLE:
        result = PingWithKeyResponse.RESULT.HOST_UNREACHABLE;
        break;
      case CERTIFICATE_EXPIRED:
        result = PingWithKeyResponse.RESULT.CERTIFICATE_EXPIRED;
        break;
      case CERTIFICATE_NOT_YET_VALID:
        result = PingWithKeyResponse.RESULT.CERTIFICATE_NOT_YET_VALID;
        break;
      case CERTIFICATE_FORGED:
        result = PingWithKeyResponse.RESULT.CERTIFICATE_FORGED;
        break;
      case CERTIFICATE_CHAIN_FORGED:
        result = PingWithKeyResponse.RESULT.CERTIFICATE_CHAIN_FORGED;
        break;
      default:
        result = PingWithKeyResponse.RESULT.OTHER;
        break;
    }
    return new PingWithKeyResponse(result);
  }

  /**
   * Deploys the transporter under the deploy lock and then runs discovery, with the deployment
   * given span 0 to 90 of the progress and the discovery 90 to 100.
   */
  private void doDeployAndDiscover(DiscoverTransporterRequest request, ProgressListener pl) throws TransporterServiceException {
    LockResult lock = null;
    TransporterHost th = gr.reattach(request.getTransporterHost());
    boolean silent = request.isSilent();

    try {
      // Acquiring the lock is the first step that can fail, so lock is still null when a lock
      // failure reaches the catch block, which is what the skipOnLockFail check there tests.
      lock = lockExclusively(th, LOCK_OWNER_DEPLOY, LockingConstants.LOCK_REASON.DEPLOY_TRANSPORTER);
      th = gr.reattach(th);
      // status is set explicitly once the lock is held
      transporterHostService.setStatus(th, StateInfo.STATUS.UPDATING);
      TransporterServiceIntegration integration = getIntegration(th);
      // Start time for the seconds reported by TransporterDeployedEvent.
      DateTime startTime = DatetimeUtils.getCurrentDatetime();
      DeployTransporterResponse deployResponse = integration.deploy(th, pl.withSpan(0, 90),
              request.getProxyTransporterHost());

      // any exception here is wrapped by the alarm in the catch block below
      createPostDeployEvent(th, silent, startTime, deployResponse);

      // The post-deploy event is raised just before this; an unsupported deploy result throws
      // FeatureNotSupportedException there, and its message becomes the alarm reason through
      // getAlarmDescription. A key returned by the deployment is stored before the change status
      // is set and discovery runs.
      if (deployResponse.getKey() != null) {
        transporterHostService.updateKey(th, deployResponse.getKeyAsString());
      }

      // a freshly deployed transporter is discovered in CREATE_PENDING mode
      transporterHostService.setChangeStatus(th, StateInfo.CHANGE_STATUS.CREATE_PENDING);

      // call actual discoverer
      doDiscovery(request, pl.withSpan(90, 100));
    } catch (Throwable t) {
      // in case of LockServiceException, if skipOnLockFail = true, then it's not an error
      if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
        // A lock failure before acquiring, with skipOnLockFail set, ends the call quietly; the
        // finally block still runs.
        return;
      }

      // The failure is reported either as an EventError119 alarm with the short reason or as an
      // alert on the host with the full description, depending on the preferred error target; a
      // failure while attaching is only logged, so the original error is still rethrown.
      try {
        Pair<String, String> alarmDescription = getAlarmDescription(t);
        if (request.getPreferredErrorTarget().isAlarm()) {
          alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new EventError119(th, alarmDescription.getOne()).setTransient(silent));
        } else {
          transporterHostService.attachAlert(th, new Alert(0L, Lang.get("services.transporter.update.alert.title4"), alarmDescription.getTwo()));
        }
      } catch (TransporterHostServiceException e) {
        alerter.error(e);
      }

      // Only a call that held the lock marks the host INACCESSIBLE, so a lock failure does not
      // change the state of a host locked by another operation.
      if (lock != null) {
        try {
          transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);
        } catch (TransporterHostServiceException e) {
          alerter.error(e);
        }
      }
      // The original throwable is wrapped and rethrown after reporting, so callers see every
      // failure that was not a skipped lock failure.
      throw new TransporterServiceException(t);
    } finally {
      // Unlock also runs on the early return and after a failed lock, when lock is still null.
      lockService.unlock(lock);
    }
  }

  /**
   * Discovery without forced key injection; injectKey may still become true inside when the
   * request asks for injection and the host has no key.
   */
  private void doDiscovery(DiscoverTransporterRequest request, ProgressListener pl) throws TransporterServiceException {
    doDiscovery(request, pl, false);
  }
  /**
   * Core discovery pass. It returns early without locking when a certificate-changed alarm blocks
   * calls, a direct connect is pending, the proxy is being discovered, or the integration refuses
   * to start; otherwise it locks, prepares, may inject a key, discovers, may upgrade and
   * rediscover, then applies state, alarms and follow-up work. Failures are reported, cleaned up
   * and rethrown as TransporterServiceException unless they are skipped lock failures.
   */
  private void doDiscovery(DiscoverTransporterRequest request, ProgressListener pl, boolean injectKey) throws TransporterServiceException {
    LockResult lock = null;
    TransporterHost th = gr.reattach(request.getTransporterHost());
    TransporterHost proxyTransporter = null;
    // Guard run before any lock: an undismissed EventError67 on a host not in OK state stops the
    // call unless all certificates are accepted.
    if (willStopCallToTransporter(th, request.isAcceptAllCertificateForTransporter())) {
      return;
    }

    // A host whose direct connect is still PENDING is left alone.
    if (th.getDirectConnectStatus() != null &&
            th.getDirectConnectStatus() == TransporterHost.DIRECT_CONNECT_STATUS.PENDING) {
      return;
    }

    // Change flags are read before discovery changes the host, so the catch block picks its alert
    // title from the state the request started with.
    StateInfo.CHANGE_STATUS changeStatus = th.getStateInfo().getChangeStatus();
    boolean hasChanges = changeStatus.hasChanges();
    boolean changeIsPending = changeStatus.changeIsPending();
    boolean isNew = changeStatus.createIsPending();
    boolean silent = request.isSilent();

    TransporterServiceIntegration integration = null;
    PrepareForDiscoveryResponse prepareResponse = null;
    try {
      // The proxy from the request wins; otherwise it comes from the host's deployment info, and
      // it may be null.
      if (Objects.isNull(request.getProxyTransporterHost())) {
        proxyTransporter = th.getProxyTransporterFromDeploymentInfo(gr);
      } else {
        proxyTransporter = request.getProxyTransporterHost();
      }
      if (proxyTransporter != null) {
        proxyTransporter = gr.reattach(proxyTransporter);
        // When the proxy is a different endpoint, by host or by port, and is itself locked for
        // discovery, this host is skipped with an info log instead of waiting. A proxy with the
        // same host and port as the transporter is not checked.
        if (!proxyTransporter.getHostBaseOnActiveDirectConnect().equals(th.getHostBaseOnActiveDirectConnect())
                || !(proxyTransporter.getPort().equals(th.getPort()))) {
          LockedStatus lockedStatus = lockService.getLockedStatus(proxyTransporter);
          boolean lockedByDiscovery = lockedStatus.getLockReasons().stream().anyMatch(i -> i == LockingConstants.LOCK_REASON.DISCOVER_TRANSPORTER);
          if (lockedByDiscovery) {
            alerter.l7info(Options.prefixedBy(th), "services.transporter.refresh.skip1", th.getName(), proxyTransporter.getName());
            return;
          }
        }
      }
      // The integration decides before the lock whether this discovery may start at all, so a
      // refusal takes no lock.
      integration = getIntegration(th);
      // checked before taking the lock
      if (!integration.canStartDiscovery(request)) {
        alerter.l7info(Options.prefixedBy(th), "services.transporter.refresh.skip", th.getName());
        return;
      }
      alerter.l7info("services.transporter.discovery.start.dump", request.getInitiator(), silent, changeStatus, request.isSkipOnLockFail(), String.valueOf(th));
      // A lock failure here leaves lock null; with skipOnLockFail set the catch block returns
      // quietly.
      lock = lockExclusively(th, LOCK_OWNER_DISCOVER, LockingConstants.LOCK_REASON.DISCOVER_TRANSPORTER);

      th = gr.reattach(th);
      // status is set explicitly once the lock is held
      transporterHostService.setStatus(th, StateInfo.STATUS.UPDATING);
      // Runs after UPDATING is set under the lock and before the start time is taken, so its
      // duration is not part of the reported seconds.
      transporterService.refreshTransporterInfo(th);

      DateTime startTime = DatetimeUtils.getCurrentDatetime();

      // Discovery reports its own progress: 5 here, and 100 just before the response is handled.
      pl.report(5);

      PrepareForDiscoveryRequest prepareRequest = new PrepareForDiscoveryRequest()
              .setTransporterHost(th)
              .setProgressListener(pl)
              .setNew(isNew)
              .setChangeIsPending(changeIsPending);
      // The prepare response is kept so a failed pass can be cleaned up through
      // cleanupFailedDiscovery; the host is reattached afterwards before its key is read.
      prepareResponse = integration.prepareForDiscovery(prepareRequest);
      th = gr.reattach(th);

      // A request flag turns key injection on for a host that has no key yet, in addition to the
      // injectKey argument.
      if (request.isInjectKeyIfNotExist() && th.getRuntimeInfo().getKey() == null) {
        injectKey = true;
      }
      // Injection happens only in production mode and only when checkDuplicateTransporter returns
      // false; the returned key is stored only when the result is INJECTED.
      if (VersionService.isProductionMode() && injectKey && !transporterDiscoveryService.checkDuplicateTransporter(th, proxyTransporter)) {
          DetectOrInjectKeyResponse injectKeyResponse = integration.injectKey(th, proxyTransporter);
          if (injectKeyResponse != null && injectKeyResponse.getResult().equals(DetectOrInjectKeyResponse.RESULT.INJECTED)) {
            transporterHostService.updateKey(request.getTransporterHost(), injectKeyResponse.getKey());
          }
        th = gr.reattach(th);
      }

      DiscoverPhysicalTransporterResponse response;
      // Discovery uses the request's key and certificate settings and the resolved proxy.
      DiscoverPhysicalTransporterRequest discoverRequest = new DiscoverPhysicalTransporterRequest(th, pl, request.isUseKeyForTransporter(), request.isAcceptAllCertificateForTransporter());
      discoverRequest.setProxyTransporterHost(proxyTransporter);
      boolean isIoFilterNotSupportSSL = false;
      // IO filter daemons are discovered by the realtime replication service.
      // isIoFilterNotSupportSSL is true only when a non-empty version is recorded and
      // isIoFilterVersionLessThanConstantVersion returns false; with no recorded version it stays
      // false.
      if (TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType())) {
        isIoFilterNotSupportSSL = th.getRuntimeInfo() != null &&
                th.getRuntimeInfo().getVersion() != null &&
                !th.getRuntimeInfo().getVersion().isEmpty() &&
                !realtimeReplicationJobService.isIoFilterVersionLessThanConstantVersion(th.getRuntimeInfo().getVersion());
        response = realtimeReplicationJobService.discoverVmwareIoFilterDaemon(pl, th, isIoFilterNotSupportSSL);
      } else {
        response = transporterDiscoveryService.discoverInstance(discoverRequest);
      }
      // The reattached host is written back so callers holding the request see it as it stands
      // after discovery.
      th = gr.reattach(th);
      request.setTransporterHost(th);

      // Outdated and too new are judged only on an OK result. A forced upgrade or the IO filter
      // flag counts as outdated whatever the version; for example an OK result with forceUpgrade
      // set makes isOutdated true even for a current version.
      boolean isOutdated = response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK && (request.isForceUpgrade() || isIoFilterNotSupportSSL || th.isOutdated());
      boolean isTooNew = response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK && th.isTooNew();
      // The upgrade path is skipped for IO filter daemons, so they stay outdated and are handled
      // through the EventRtr37 branch of handleDiscoveryResponse.
      if (isOutdated && !TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType())) {
        alerter.l7info(Options.prefixedBy(th), "services.transporter.update.outdated",
                th.getRuntimeInfo().getVersion(),
                transporterVersionService.getTransporterMinimumVersion(),
                request.isForceUpgrade());
        // Upgrade runs only in production mode, when the upgrade mode asks for it, the integration
        // allows it and the host is not assigned to a tenant; in any other case the host stays
        // outdated.
        if (VersionService.isProductionMode()) {
          if (request.getUpgradeMode().upgradeIsPending()) {
            if (integration.canStartUpgrade(request)) {
              if (!MultiTenantUtils.isAssignedTransporter(th)) {
                UpgradeTransporterRequest upgradeRequest = new UpgradeTransporterRequest().setTransporterHost(th).setProgressListener(pl).setUpgradeMode(request.getUpgradeMode()).setProxyTransporterHost(proxyTransporter);
                UpgradeTransporterResponse upgradeResponse = integration.upgrade(upgradeRequest);
                // After a successful upgrade a changed key is stored, the host is rediscovered,
                // and isOutdated is recomputed from the version alone, so forceUpgrade no longer
                // counts. isTooNew is not recomputed.
                if (upgradeResponse.getResult().equals(UpgradeTransporterResponse.RESULT.SUCCEEDED)) {
                  String key = upgradeResponse.getKeyAsString();
                  if (key != null && !key.equals(th.getRuntimeInfo().getKey())) {
                    transporterHostService.updateKey(th, key);
                  }
                  DiscoverPhysicalTransporterRequest discoverPhysicalTransporterRequest = new DiscoverPhysicalTransporterRequest(th, pl, request.isUseKeyForTransporter(), request.isAcceptAllCertificateForTransporter());
                  // The rediscovery goes through the same proxy that was given to the upgrade,
                  // which is the resolved proxy.
                  discoverPhysicalTransporterRequest.setProxyTransporterHost(upgradeRequest.getProxyTransporterHost());
                  response = transporterDiscoveryService.discoverInstance(discoverPhysicalTransporterRequest);
                  th = gr.reattach(th);
                  isOutdated = response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK && th.isOutdated();
                }
              }
            }
          }
        }
      }
      // Too new is only logged here; IO filter daemons are compared with the first entry of the
      // installer version list rather than the service maximum.
      if (isTooNew) {
        alerter.l7info(Options.prefixedBy(th), "services.transporter.update.too.new",
                th.getRuntimeInfo().getVersion(),
                th.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON ?
                        RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0) :
                        transporterVersionService.getTransporterMaximumVersion());
      }

      pl.report(100);

      // Picks and raises at most one alarm or alert for this result before the success check and
      // the state change.
      handleDiscoveryResponse(th, request, response, isOutdated, isTooNew);

      // Success requires an OK result that is neither outdated nor too new; anything else runs
      // cleanupFailedDiscovery with the prepare response.
      boolean successfulUpdate = !isOutdated && !isTooNew && response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK;
      if (successfulUpdate) {
        integration.handleSucceededDiscovery(th);

        // A PHYSICAL host whose discovered version is not a physical transporter version gets
        // EventError338 and is switched to UNIVERSAL.
        if (TransporterHost.TYPE.PHYSICAL.equals(th.getType()) && !DeployUtils.isPhysicalTransporter(th.getRuntimeInfo().getVersion())) {
          alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, new EventError338(th));
          transporterHostService.changeType(th, TransporterHost.TYPE.UNIVERSAL);
        }
      } else {
        cleanupFailedDiscovery(integration, prepareResponse, th);
        // Cleared so the catch block does not clean up the same preparation a second time if a
        // later step throws.
        prepareResponse = null;
      }

      // alarms that are kept when the state is changed
      Class[] basePreserveAlarms = {EventError67.class, EventError74.class, EventError338.class};
      // Example: an outdated IO filter daemon adds EventRtr37 to EventError67, EventError74 and
      // EventError338 in the preserved list, and is set to OK rather than INACCESSIBLE, so it
      // stays usable while its outdated alarm is passed as preserved.
      Class[] preserveAlarms = isOutdated && TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType()) ?
              Stream.concat(Arrays.stream(basePreserveAlarms), Stream.of(EventRtr37.class)).toArray(Class[]::new) :
              basePreserveAlarms;
      th = transporterHostService.setState(th, successfulUpdate ? Stateful.STATE.OK : (isOutdated && TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType()) ? Stateful.STATE.OK : Stateful.STATE.INACCESSIBLE), preserveAlarms);
      // The out-of-date flag follows the final isOutdated, after any upgrade and rediscovery.
      transporterHostService.setIsOutOfDate(th, isOutdated);

      // The journal service step runs after the state is set and only for an OK result on a host
      // that supports it; it catches its own failures, so it cannot send this pass into the catch
      // block.
      if (response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK &&
              th.getRuntimeInfo().isJournalServiceSupport()) {
        upgradeRealtimeReplicationJournalService(th, response.getCertificate(), silent);
      }

      // The updated event reports whole seconds from just after the lock and refresh to now,
      // including any upgrade and rediscovery.
      if (successfulUpdate) {
        DateTime endTime = DatetimeUtils.getCurrentDatetime();
        int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();
        alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterUpdatedEvent(th, secondsSpent).setTransient(silent));
      }

      // in multitenancy mode the master tenant also updates the local transporters
      if (MultitenancyInfoService.isMultitenancyModeEnabled() && MultitenancyInfoService.isMasterTenant()) {
        tenantTransporterDiscoverService.doUpdateLocalTransporters(th, true);
      }
    } catch (Throwable t) {
      // in case of LockServiceException, if skipOnLockFail = true, then it's not an error
      if (lock == null && t instanceof LockServiceException && request.isSkipOnLockFail()) {
        // Same quiet exit as in doDeployAndDiscover when the lock was never acquired.
        return;
      }

      try {
        Pair<String, String> alarmDescription = getAlarmDescription(t);
        if (request.getPreferredErrorTarget().isAlarm()) {
          // With an alarm target the root cause picks the alarm: deployment exit codes for a
          // non-empty mount folder or lack of space, or a message containing the resources text in
          // any case, give EventError373; other failures give EventError119 with a generic reason
          // when a proxy was resolved, EventRtr35 for IO filter daemons, and EventError119 with
          // the short reason otherwise.
          Throwable rootCause = Utils.getRootCause(t);
          if (rootCause instanceof PackageDeploymentServiceException &&
                  (((PackageDeploymentServiceException) rootCause).getExitCode() == PackageDeploymentServiceException.MOUNT_FOLDER_NOT_EMPTY_EXIT_CODE ||
                          ((PackageDeploymentServiceException) rootCause).getExitCode() == PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE)) {
            AbstractEvent event = new EventError373(th, ((PackageDeploymentServiceException) rootCause).getExitCode());
            alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, event);
          }
          else if (rootCause.getMessage() != null && rootCause.getMessage().toLowerCase()
                  .contains("transporter host resources are insufficient")) {
            // The message match reuses the no-space exit code, so both paths produce the same
            // alarm.
            AbstractEvent event = new EventError373(th, PackageDeploymentServiceException.NOT_ENOUGH_SPACE_EXIT_CODE);
            alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, event);
          }
          else {
            boolean hasProxyTransporter = Objects.nonNull(proxyTransporter);
            if (hasProxyTransporter) {
              alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new EventError119(th, Lang.get("notification.error119.text.reason")).setTransient(silent));
            } else if ((th != null) && (TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(th.getType()))) {
              alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new EventRtr35(th, alarmDescription.getOne()).setTransient(silent));
            } else {
              alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new EventError119(th, alarmDescription.getOne()).setTransient(silent));
            }
          }

        } else {
          // With an alert target, the title depends on the change flags read at the start: new,
          // changed, or neither.
          transporterHostService.attachAlert(th, new Alert(0L, Lang.get(isNew ? "services.transporter.update.alert.title1" : (hasChanges ? "services.transporter.update.alert.title2" : "services.transporter.update.alert.title3")), alarmDescription.getTwo()));
        }
      } catch (TransporterHostServiceException e) {
        alerter.error(e);
      }

      // Nothing is cleaned when the failure came before the integration was found or before
      // preparation, or after the success-path cleanup cleared prepareResponse.
      cleanupFailedDiscovery(integration, prepareResponse, th);

      // As in doDeployAndDiscover, only a locked pass marks the host INACCESSIBLE on failure.
      if (lock != null) {
        try {
          transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);
        } catch (TransporterHostServiceException e) {
          alerter.error(e);
        }
      }
      throw new TransporterServiceException(t);
    } finally {
      lockService.unlock(lock);
    }
  }

  /**
   * Keeps the journal service on a host at a version from the installer list and records or alarms
   * on the result of pinging it. A running service is pinged when its recorded version is listed,
   * and reinstalled when that version is missing or unlisted or the ping reports an unlisted
   * version; an installed but stopped service is reinstalled only when no version is recorded;
   * when no service exists nothing is done. Failures are logged and not thrown.
   */
  private void upgradeRealtimeReplicationJournalService(TransporterHost th, X509Certificate certificate, boolean silent) {
    try {
      RealtimeReplicationJobService.CheckJournalStatusResponse checkJournalStatusResponse = realtimeReplicationJobService.isJournalServiceInstalled(th);
      PingResponse pingResponse = null;
      RuntimeInfo runtimeInfo = th.getRuntimeInfo();
      if (checkJournalStatusResponse.isExist() && checkJournalStatusResponse.isRunning()) {
        if (runtimeInfo.getJournalServiceVersion() != null &&
                RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.contains(runtimeInfo.getJournalServiceVersion())) {
          // The ping uses the stored fingerprint bytes; its reported version is compared with the
          // list below.
          pingResponse = realtimeReplicationJobService.pingJournalService(th.getHost(), runtimeInfo.getFingerprintInBytes());
        }
        // Example: the recorded version is listed but the ping reports an unlisted one, so the
        // service is reinstalled and pinged again, and that second ping decides the outcome.
        if (runtimeInfo.getJournalServiceVersion() == null ||
                !RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.contains(runtimeInfo.getJournalServiceVersion()) ||
                (pingResponse != null && !RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.contains(pingResponse.getVersion()))) {
          alerter.l7info("services.transporter.journal.service.updated", RemoteDeployConstants.VERSION_JOURNAL_SERVICE_INSTALLER.get(0));
          realtimeReplicationJobService.installNewJournalService(th, checkJournalStatusResponse);
          pingResponse = realtimeReplicationJobService.pingJournalService(th.getHost(), runtimeInfo.getFingerprintInBytes());
        }
      } else if (checkJournalStatusResponse.isExist() && !checkJournalStatusResponse.isRunning()) {
        if (runtimeInfo.getJournalServiceVersion() == null) {
          realtimeReplicationJobService.installNewJournalService(th, checkJournalStatusResponse);
        } else {
          alerter.l7info("services.transporter.journal.service.ignore.updated");
          // A stopped service with a recorded version is left alone and no ping result is used.
          pingResponse = null;
        }
      }
      // A successful ping stores the reported version; a failed one becomes an alarm chosen by the
      // error and host type, and errors not listed raise nothing.
      if (pingResponse != null && pingResponse.isSuccessful()) {
        alerter.l7info("services.transporter.journal.service.updated.version", th.getName(), pingResponse.getVersion());
        transporterHostService.updateJournalServiceVersion(th, pingResponse.getVersion(), true);
      } else if (pingResponse != null && !pingResponse.isSuccessful()) {
        Constants.ERROR apiError = pingResponse.getError();
        AbstractEvent alarm = null;
        boolean isAlarmError = true;
        switch (apiError) {
          case CERTIFICATE_CHANGED:
            alarm = new EventError67(th);
            break;
          case CERTIFICATE_EXPIRED:
            // The expiry date comes from the certificate passed in from the discovery response.
            alarm = new EventError88(th, new DateTime(certificate.getNotAfter()));
            break;
          case AUTHENTICATION_FAILED:
            alarm = new EventError68(th);
            break;
          case CONNECTION_REFUSED:
            if (th.getType().equals(TransporterHost.TYPE.PHYSICAL)) {
              alarm = new EventError62(th);
            } else if (th.getType().equals(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON)) {
              alarm = new EventRtr35(th, Lang.get("notification.rtr35.text.reason"));
            } else {
              alarm = new EventError119(th, Lang.get("notification.error119.text.reason"));
            }
            break;
          case NO_RESPONSE:
            if (th.getIsProxyTransporter()) {
              alarm = new EventError60(th);
            } else if (th.getType().equals(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON)) {
              alarm = new EventRtr34(th);
            } else {
              alarm = new EventError62(th);
            }
            break;
          default:
            break;
        }
        if (alarm != null) {
          if (isAlarmError) {
            alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, alarm.setTransient(silent));
          } else {
            alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, alarm.setTransient(silent));
          }
        }
      }
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Cleanup needs both an integration and a prepare response; when either is missing the call does
   * nothing. Cleanup errors are only logged, so on the failure path the original error is still
   * the one rethrown.
   */
  private void cleanupFailedDiscovery(TransporterServiceIntegration integration, PrepareForDiscoveryResponse prepareResponse, TransporterHost th) {
    if (integration != null && prepareResponse != null) {
      try {
        CleanupFailedDiscoveryRequest cleanupRequest = new CleanupFailedDiscoveryRequest().setTransporterHost(th).setResponse(prepareResponse);
        integration.cleanupFailedDiscovery(cleanupRequest);
      } catch (TransporterServiceIntegrationException e) {
        alerter.error(e);
      }
    }
  }

  /**
   * A candidate is rediscovered only when it has no pending changes, valid runtime info and an
   * outdated version. Its proxy, if any, is discovered first through transporterService.discover,
   * then the host itself through doDiscovery; a proxy shared by several candidates is discovered
   * once per candidate.
   */
  private void doDiscoverOutdatedTransporters() throws TransporterServiceException {
    try {
      Collection<TransporterServiceIntegration> integrations = integrationLocatorService.getIntegrations(TransporterServiceIntegration.class).getIntegrations();
      for (TransporterServiceIntegration integration : integrations) {
        List<TransporterHost> transporterHosts = integration.getOutdatedTransportersCandidates();
        for (TransporterHost transporterHost : transporterHosts) {
          if (!transporterHost.getStateInfo().getChangeStatus().hasChanges()
                  && transporterHostService.isValidRuntimeInfo(transporterHost.getRuntimeInfo())
                  && transporterHost.isOutdated()) {
            TransporterHost proxyTransporter = transporterHost.getProxyTransporterFromDeploymentInfo(gr);
            if (proxyTransporter != null) {
              doDiscoverOutdatedProxyTransporter(proxyTransporter);
            }
            doDiscoverOutdatedTransporter(transporterHost);
          }
        }
      }
    } catch (Throwable t) {
      // Failures while listing integrations or candidates are wrapped here; failures of single
      // discoveries are already logged inside the two helpers.
      throw new TransporterServiceException(t);
    }
  }

  /**
   * System-initiated, silent, synchronous discovery that must upgrade an outdated host and skips
   * quietly when the host is already locked. No started event is created because the request is
   * silent.
   */
  private void doDiscoverOutdatedTransporter(TransporterHost transporterHost) {
    DiscoverTransporterRequest discoveryRequest = new DiscoverTransporterRequest().
            setTransporterHost(transporterHost).
            setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
    discoveryRequest.setAsync(false).setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);

    try {
      ProgressListener pl = createProgressListenerForDiscovery(discoveryRequest.getTransporterHost(), discoveryRequest.isSilent());
      // Exceptions are only logged, so one host cannot stop the sweep.
      doDiscovery(discoveryRequest, pl);
    } catch (Throwable t) {
      // failures are only logged, no alert is generated here
      alerter.error(t);
    }
  }

  /**
   * Same request shape as for the host, plus the key and certificate settings read from
   * transporterService, and run through transporterService.discover instead of doDiscovery.
   */
  private void doDiscoverOutdatedProxyTransporter(TransporterHost transporterHost) {
    try {
      DiscoverTransporterRequest discoverRequest = new DiscoverTransporterRequest()
              .setTransporterHost(transporterHost)
              .setUpgradeMode(DiscoverTransporterRequest.UPGRADE_MODE.MUST_UPGRADE_OUTDATED);
      discoverRequest.setAsync(false).setSilent(true).setSkipOnLockFail(true).setInitiator(AbstractRequest.INITIATOR.SYSTEM);
      discoverRequest.setUseKeyForTransporter(transporterService.isPresharedKeyEnabled());
      discoverRequest.setAcceptAllCertificateForTransporter(transporterService.isAllowAnyCertificate());

      transporterService.discover(discoverRequest);
    } catch (Throwable t) {
      alerter.error(t);
    }
  }

  /**
   * Chooses the event from the deploy result: DEPLOYED reports the seconds since startTime,
   * ALREADY_EXIST reports the host as added, and any other result throws
   * FeatureNotSupportedException, which doDeployAndDiscover reports as a failure.
   */
  private void createPostDeployEvent(TransporterHost transporterHost, boolean silent, DateTime startTime, DeployTransporterResponse deployResponse) {
    DateTime endTime = DatetimeUtils.getCurrentDatetime();
    // Seconds.secondsBetween counts whole seconds, so a deployment of 90.7 seconds reports 90.
    int secondsSpent = Seconds.secondsBetween(startTime, endTime).getSeconds();

    BasicEvent event;
    switch (deployResponse.getResult()) {
      case DEPLOYED:
        event = new TransporterDeployedEvent(transporterHost, secondsSpent).setTransient(silent);
        break;
      case ALREADY_EXIST:
        event = new TransporterAddedEvent(transporterHost).setTransient(silent);
        break;
      default:
        throw new FeatureNotSupportedException("unsupported result: " + deployResponse.getResult());
    }

    alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, event);
  }

  /**
   * Maps a discovery result to at most one alarm and an optional alert text, then delivers it. An
   * OK result is checked for outdated first and too new second; other results go through the
   * switch, and an OK result that is neither, or a result not listed, leaves the alarm null so
   * nothing is raised.
   */
  private void handleDiscoveryResponse(TransporterHost transporterHost, DiscoverTransporterRequest request, DiscoverPhysicalTransporterResponse response, boolean isOutdated, boolean isTooNew) throws EventServiceException {
    boolean hasChanges = transporterHost.getStateInfo().getChangeStatus().hasChanges();
    boolean isNew = transporterHost.getStateInfo().getChangeStatus().createIsPending();
    boolean silent = request.isSilent();

    AbstractEvent alarm = null;
    boolean isAlarmError = true;
    String alert = null;

    if (response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK && isOutdated) {
      if (transporterHost.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
        alarm = new EventRtr37(transporterHost);
      } else {
        alarm = new EventError66(transporterHost);
      }
      // This outdated text replaces the alarm description when the outcome goes to an alert.
      alert = Lang.get("services.transporter.update.alert.text6", transporterHost.getHost());
      // GENERIC hosts that cannot upgrade through the API get EventError373 with no exit code when
      // no password is stored, and EventError240 otherwise, in place of the plain outdated alarm.
      if (TransporterHost.TYPE.GENERIC.equals(transporterHost.getType()) && !TransporterVersionService.supportsUpgradeViaApi(transporterHost)) {
        if (StringUtils.isEmpty(transporterHost.getRuntimeInfo().getPassword())) {
          alarm = new EventError373(transporterHost, (Integer) null);
        } else {
          alarm = new EventError240(transporterHost);
        }
      }
    } else if (response.getResult() == TransporterDiscoveryService.DISCOVER_RESULT.OK && isTooNew) {
      if (transporterHost.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
        alarm = new EventRtr38(transporterHost);
      } else {
        alarm = new EventError175(transporterHost);
      }
    } else {
      switch (response.getResult()) {
        case CONNECTION_NOT_SECURE:
          // VMAGENT hosts get EventErrorPvma1 with a reason text in most branches, so for them the
          // switch mainly varies the reason.
          if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("services.transporter.reason.pre.shared.key.missing"));
          } else {
            alarm = new NoVpn3(transporterHost, Lang.get("services.transporter.reason.pre.shared.key.missing"));
          }
          break;
        case CONNECTION_REFUSED:
          if (transporterHost.getType().equals(TransporterHost.TYPE.PHYSICAL)) {
            alarm = new EventError62(transporterHost);
          } else if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("notification.error119.text.reason"));
          } else if (transporterHost.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON) {
            alarm = new EventRtr35(transporterHost, Lang.get("notification.rtr35.text.reason"));
          } else {
            // A refused proxy transporter raises NoVpn4 or NoVpn6 directly, depending on the
            // licensing check, and only when no earlier event of that class exists or the last one
            // was dismissed, so an open alarm is not repeated. alarm stays null, so the delivery
            // step adds nothing, even for an alert target.
            if (transporterHost.getIsProxyTransporter()) {
              final boolean isLicensed = licensingService.canDo(LicensingConstants.PROPERTY.ALLOW_CALL_TO_MOTHERSHIP, false);
              if (!isLicensed) {
                  Event noVpn4Event = alerter.getLastEventFor(transporterHost, NoVpn4.class);
                  if (noVpn4Event == null || (noVpn4Event != null && noVpn4Event.getDismissed())) {
                    alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new NoVpn4(transporterHost, brandingResolver));
                  }
              } else {
                Event noVpn6Event = alerter.getLastEventFor(transporterHost, NoVpn6.class);
                if (noVpn6Event == null || (noVpn6Event != null && noVpn6Event.getDismissed())) {
                  alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, new NoVpn6(transporterHost, Lang.get("notification.novpn6.reason.active.transporter.disconnected", transporterHost.getHost(), transporterHost.getPort())));
                }
              }
            } else {
            alarm = new EventError119(transporterHost, Lang.get("notification.error119.text.reason"));
             }
          }
          break;
        case HOST_UNREACHABLE:
          if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.reason.host.unreachable"));
          } else {
            alarm = new EventError68(transporterHost);
          }
          break;
        case CERTIFICATE_EXPIRED:
          if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.connection.certificate.expired"));
          } else {
            // Expiry and not-before dates come from the certificate returned with the discovery
            // response.
            alarm = new EventError88(transporterHost, new DateTime(response.getCertificate().getNotAfter()));
          }
          break;
        case CERTIFICATE_NOT_YET_VALID:
          if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.connection.not.yet.valid"));
          } else {
            alarm = new EventError152(transporterHost, new DateTime(response.getCertificate().getNotBefore()));
          }
          break;
        case CA_CERTIFICATE_ABSENT:
          if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("services.transporter.reason.ca.certificate.absent"));
          } else {
            alarm = new NoVpn3(transporterHost, Lang.get("services.transporter.reason.ca.certificate.absent"));
          }
          break;
        case NO_RESPONSE:
          if (transporterHost.getIsProxyTransporter()) {
            alarm = new EventError60(transporterHost);
          } else if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.connection.no.response.short"));
          } else if (transporterHost.getType().equals(TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON)) {
            alarm = new EventRtr34(transporterHost);
          } else{
            alarm = new EventError62(transporterHost);
          }
          break;
        case DUPLICATE_TRANSPORTER:
          // The existing transporter from the response is named in the duplicate alarm.
          alarm = new EventError64(transporterHost, Lang.get("common.type.node"), response.getExistingTransporter());
          break;
        case CERTIFICATE_ABSENT:
          if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.connection.certificate.absent"));
          } else {
            // Certificate absence also sets its own alert text for the alert target.
            alarm = new EventError65(transporterHost);
            alert = Lang.get("services.transporter.update.alert.text7", transporterHost.getHost());
          }
          break;
        case CERTIFICATE_CHANGED:
          if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.connection.certificate.changed"));
          } else {
            alarm = new EventError67(transporterHost);
          }
          break;
        case IO_FILTER_CERTIFICATE_EXPIRED_CHANGED:
          alarm = new EventRtrn5(transporterHost);
          break;
        case IO_FILTER_PRE_SHARED_KEY_CHANGED:
          alarm = new EventRtrn6(transporterHost);
          break;
        case DIRECT_CONNECT_UNSUPPORTED:
          if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.direct.connect.not.support"));
          } else {
              alarm = new EventNovpn5(transporterHost);
          }
          break;
        case DIRECT_CONNECT_UNSUPPORTED_FORADD:
          if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.direct.connect.not.support"));
          } else {
            alarm = new EventNovpn51(transporterHost);
          }
          break;
        case DIRECT_CONNECT_UNSUPPORTED_FOREDIT:
         if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
           alarm = new EventErrorPvma1(transporterHost, Lang.get("services.vm.agent.direct.connect.not.support"));
         } else {
            alarm = new EventNovpn52(transporterHost);
         }
          break;
        case OTHER:
          if (transporterHost.getType() == TransporterHost.TYPE.VMAGENT) {
            alarm = new EventErrorPvma1(transporterHost, Lang.get("services.transporter.reason.other"));
          } else if (transporterHost.getType() == TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON){
            alarm = new EventRtr35(transporterHost, Lang.get("services.transporter.reason.other"));
          } else {
            alarm = new EventError119(transporterHost, Lang.get("services.transporter.reason.other"));
          }
          break;
      }
    }

    // Delivery: an alarm target raises the alarm, marked transient when silent; an alert target
    // attaches an alert only for a non-silent request, titled by whether the host is new or
    // changed, with the specific alert text when one was set and the alarm description otherwise.
    try {
      if (request.getPreferredErrorTarget().isAlarm()) {
        if (alarm != null) {
          if (isAlarmError) {
            alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, alarm.setTransient(silent));
          } else {
            alerter.alarmWarning(EventConstants.SOURCE.TRANSPORTER, alarm.setTransient(silent));
          }
        }
      } else if (!silent) {
        if (alarm != null) {
          transporterHostService.attachAlert(transporterHost, new Alert(0L, Lang.get(isNew ? "services.transporter.update.alert.title1" : (hasChanges ? "services.transporter.update.alert.title2" : "services.transporter.update.alert.title3")), alert != null ? alert : alarm.getDescription()));
        }
      }
    } catch (TransporterHostServiceException e) {
      // don't fail operation because of attaching alert
      alerter.error(e);
    }
  }

  /**
   * Returns the short reason first and the full description second, chosen by the root cause.
   * Credential, permission, powered-off and no-IP failures use fixed localized texts,
   * FeatureNotSupportedException uses its message for both, and anything else wraps
   * Utils.getDescription of the original throwable in a generic text.
   */
  private Pair<String, String> getAlarmDescription(Throwable t) {
    Throwable rootCause = Utils.getRootCause(t);
    String reason, fullDescription;
    if (rootCause instanceof InvalidCredentialsException) {
      reason = Lang.get("services.transporter.update.alert.text2.reason1");
      fullDescription = Lang.get("services.transporter.update.alert.text2", reason);
    } else if (rootCause instanceof InsufficientPermissionsException) {
      reason = Lang.get("services.transporter.update.alert.text3.reason1");
      fullDescription = Lang.get("services.transporter.update.alert.text3", reason);
    } else if (rootCause instanceof TransporterVmPoweredOffException) {
      reason = Lang.get("services.transporter.update.alert.text4");
      fullDescription = reason;
    } else if (rootCause instanceof TransporterVmNoIpAddressException) {
      reason = Lang.get("services.transporter.update.alert.text5");
      fullDescription = reason;
    } else if (rootCause instanceof FeatureNotSupportedException) {
      reason = rootCause.getMessage();
      fullDescription = reason;
    } else {
      reason = Utils.getDescription(t);
      fullDescription = Lang.get("services.transporter.update.alert.text1", reason);
    }

    return new ImmutablePair<>(reason, fullDescription);
  }

  /**
   * A silent discovery creates no started event, so only the host progress is updated.
   */
  private ProgressListener createProgressListenerForDiscovery(final TransporterHost transporterHost, boolean isSilent) {
    final Event event = isSilent ? null : alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterUpdateStartedEvent(transporterHost));
    return ProgressListener.create(progress -> {
        try {
          // Errors while storing progress are logged and swallowed, so a failed progress update
          // does not abort a discovery.
          setProgress(transporterHost, event, progress);
        } catch (Exception e) {
          alerter.error(e);
        }
    });
  }

  private void setProgress(TransporterHost transporterHost, final Event event, int progress) throws EventServiceException, TransporterHostServiceException {
    if (event != null) {
      eventService.updateProgressAndDescription(event, progress, null);
    }
    transporterHostService.setProgress(transporterHost, progress);
  }

  /**
   * Returns true when a VM agent already exists on the host, after raising a non-transient
   * EventError119 and marking the host INACCESSIBLE; false when none was found; and null when the
   * lock could not be taken. UPDATING is set and progress 5 reported before locking, so a null
   * result leaves that status in place.
   */
  private Boolean checkVMAgentExistingOnHost(TransporterHost th, TransporterHost proxyTransporterHost, ProgressListener pl) throws TransporterServiceException {
    LockResult lock = null;
    try {
      transporterHostService.setStatus(th, StateInfo.STATUS.UPDATING);
      pl.report(5);
      lock = lockExclusively(th, LOCK_OWNER_DISCOVER, LockingConstants.LOCK_REASON.DISCOVER_TRANSPORTER);
      if (transporterService.checkVmAgentExistingOnHost(th.getHost(), proxyTransporterHost)) {
        AbstractEvent alarm = new EventError119(th, Lang.get("notification.error.vmagent.existed.text"));
        alerter.alarmError(EventConstants.SOURCE.TRANSPORTER, alarm.setTransient(false));
        transporterHostService.setState(th, Stateful.STATE.INACCESSIBLE);
        return true;
      }
      pl.report(100);
    } catch (Throwable t) {
      // A lock failure before acquiring returns null; any other failure, or one after the lock was
      // held, is rethrown wrapped.
      if (lock != null || !(t instanceof LockServiceException)) {
        throw new TransporterServiceException(t);
      }
      return null;
    } finally {
      // The lock is released on every exit, including the true result, before the caller starts
      // its own locked discovery.
      lockService.unlock(lock);
    }
    return false;
  }

  /**
   * Decides whether calls to a host should stop because its certificate changed. A host in OK
   * state has its last EventError67 dismissed and is always called; a host in another state is
   * stopped only when all-certificate acceptance is off and that alarm is present and not
   * dismissed.
   */
  private boolean willStopCallToTransporter(TransporterHost th, boolean acceptAllCertificateForTransporter) throws TransporterServiceException {
    try {
      Event certificateChangeTransporterEvent = alerter.getLastEventFor(th, EventError67.class);
      if (th.getState() == Stateful.STATE.OK) {
        alerter.dismissAlarm(certificateChangeTransporterEvent);
        return false;
      } else {
        if (!acceptAllCertificateForTransporter && certificateChangeTransporterEvent != null && !certificateChangeTransporterEvent.getDismissed()) {
          alerter.l7info("services.transporter.stop.polling", th.getName());
          return true;
        }
      }
    } catch (Throwable t) {
      throw new TransporterServiceException(t);
    }
    return false;
  }
}
