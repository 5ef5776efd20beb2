/*
 * Probes remote transporter hosts through a per-tenant plugin transporter service, classifies the
 * outcome, and runs remote operations on those hosts. Most public methods take a TransporterHost,
 * which is re-attached through the resolver, or a ready TransporterHostInfo. They convert it to
 * the plugin's host type, optionally routed through a proxy transporter, call the plugin, and log
 * through the alerter. Discovery maps probe responses and plugin connection errors onto
 * DISCOVER_RESULT. When a discovery succeeds, it writes the reported identity, certificate and
 * capability data back through TransporterHostService. Two tenant-scoped values are shared, the
 * plugin service instance and a liveness cache; both are guarded by a static lock and dropped
 * together when a tenant is disabled.
 */
package com.company.product.services.transporter.discovery;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.realtime.replication.call.PingResponse;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.api.plugin.plugins.universal.plugin.UniversalPlugin;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.facade.PluginDtoHelperService;
import com.company.product.services.core.progress.ProgressListener;
import com.company.product.services.core.progress.StopListener;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.job.runRealtimeReplicationActions.utils.RealtimeReplicationJobService;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.util.TenantLocal;
import com.company.product.services.plugin.core.PluginService;
import com.company.product.services.plugin.core.PluginServiceException;
import com.company.product.services.plugin.core.services.PluginLogServiceImpl;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterRequest;
import com.company.product.services.transporter.discovery.call.DiscoverPhysicalTransporterResponse;
import com.company.product.services.transporter.discovery.call.ExecuteCommandResponse;
import com.company.product.services.transporter.discovery.call.ExecuteFileIndexingCommandRequest;
import com.company.product.services.transporter.discovery.dto.AliveStatus;
import com.company.product.services.transporter.transporterHost.TransporterHostService;
import com.company.product.services.transporter.transporterHost.TransporterHostServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring singleton bean; per-tenant state lives in the TenantLocal fields. FILE_COUNTER is the
 * exception: it is shared across tenants, so generated archive names keep distinct suffixes for as
 * long as the bean lives.
 */
@Service
public class TransporterDiscoveryService {

  /**
   * Main logger for every start, response, success and failure message in this class; it is also
   * handed to the plugin log service.
   */
  @Autowired
  @Qualifier("AlerterTransporter")
  private Alerter alerter;
  
  /**
   * Only used, together with alerter, to build the PluginLogServiceImpl given to each tenant's
   * plugin instance.
   */
  @Autowired
  @Qualifier("AlerterDump")
  private Alerter alerterDump;
  
  @Autowired
  private PluginService pluginService;
  
  /**
   * Used to re-attach detached TransporterHost entities before their fields are read, and to look
   * up runtime info and hosts by uuid or attribute.
   */
  @Autowired
  private GenericResolver gr;
  
  @Autowired
  private TransporterHostService transporterHostService;
  
  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;
  
  /**
   * Consulted only by discoverInstance, to decide which journal service version gets stored for a
   * host.
   */
  @Autowired
  private RealtimeReplicationJobService realtimeReplicationJobService;
  
  /**
   * Suffix appended to every log and repository metadata archive name. incrementAndGet makes the
   * first file end in _1.zip, the next in _2.zip, and so on, so two archives for the same host in
   * one directory do not overwrite each other.
   */
  private final AtomicInteger FILE_COUNTER = new AtomicInteger(0);
  
  /**
   * Interpreter for executeCommandLinux; the caller's argument array is passed to it unchanged.
   */
  private static final String BIN_SH = "/bin/sh";
  private static final String POWERSHELL_EXE = "powershell.exe";

  /**
   * Outcome of a discovery or key-based connection check. OK means the host answered, its uuid is
   * not owned by another record and the certificate checks passed. OTHER covers null responses,
   * unmapped plugin errors and caught exceptions in handleConnectionWithKey. The three
   * DIRECT_CONNECT variants distinguish a host being added, one being edited, and an existing one.
   */
  public enum DISCOVER_RESULT {
    OK,
    OTHER,
    HOST_UNREACHABLE,
    CONNECTION_REFUSED,
    NO_RESPONSE,
    CERTIFICATE_ABSENT,
    DUPLICATE_TRANSPORTER,
    CERTIFICATE_CHANGED,
    CERTIFICATE_EXPIRED,
    CERTIFICATE_NOT_YET_VALID,
    CONNECTION_NOT_SECURE,
    CA_CERTIFICATE_ABSENT,
    DIRECT_CONNECT_UNSUPPORTED,
    DIRECT_CONNECT_UNSUPPORTED_FORADD,
    DIRECT_CONNECT_UNSUPPORTED_FOREDIT,
    CERTIFICATE_FORGED,
    CERTIFICATE_CHAIN_FORGED,
    IO_FILTER_PRE_SHARED_KEY_CHANGED,
    IO_FILTER_CERTIFICATE_EXPIRED_CHANGED
  }
  
  /**
   * Static, so it is shared by every instance and every tenant. It is held only briefly: for cache
   * map lookups and inserts, and for tenant teardown. It is never held during a network probe.
   */
  private final static Object LOCK = new Object();
  /**
   * Built lazily on the first get() for each tenant by creating a universal plugin instance whose
   * log service feeds both alerters. A plugin creation failure surfaces as an unchecked
   * RuntimeException from get(). Methods that catch Throwable convert it to
   * TransporterDiscoveryServiceException, while the execute* methods, which catch only
   * GenericException, let it escape.
   */
  private final TenantLocal<TransporterService> pluginTransporterService = new TenantLocal<TransporterService>() {
    @Override
    protected TransporterService initialValue() {
      try {
        PluginLogServiceImpl pluginLogService = new PluginLogServiceImpl(alerter, alerterDump);
        final UniversalPlugin plugin = (UniversalPlugin) pluginService.createPluginInstance(PluginConstants.PLUGIN_TYPE.UNIVERSAL, pluginLogService);
        return plugin.getTransporterService();
      } catch (PluginServiceException e) {
        // initialValue cannot throw checked exceptions, so the PluginServiceException is wrapped
        // unchecked; the failure repeats on every later get() because no value gets stored.
        throw new RuntimeException("Fatal error: cannot setup plugin transporter service for the tenant", e);
      }
    }
  };
  
  /**
   * Maps transporter id to its last liveness result. The HashMap is not thread-safe, so every
   * lookup and insert in isTransporterAlive happens under LOCK.
   */
  private final TenantLocal<Map<Long, AliveStatus>> aliveCache = new TenantLocal<Map<Long, AliveStatus>>() {
    @Override
    protected Map<Long, AliveStatus> initialValue() {
      return new HashMap<>(10);
    }
  };
  
  /**
   * Drops both tenant values under LOCK, so the next access for this tenant creates a fresh plugin
   * instance and an empty liveness cache instead of reusing stale ones.
   */
  public void handleTenantDisable() {
    synchronized (LOCK) {
      final String tid = MultitenancyInfoService.getTenantIdentifier();
      aliveCache.remove(tid);
      pluginTransporterService.remove(tid);
    }
  }
  
  /**
   * Runs a full discovery. It re-attaches the host and refuses early when a key is required but
   * absent. It then probes with the fingerprint included, and on success either flags a duplicate
   * uuid or checks the certificate, persists the reported data and applies the proxy
   * direct-connect rules. On failure it maps the plugin error. Every exception, including the ones
   * thrown inside the try, is logged and rewrapped at the bottom.
   */
  public DiscoverPhysicalTransporterResponse discoverInstance(DiscoverPhysicalTransporterRequest request) throws TransporterDiscoveryServiceException {
    try {
      final ProgressListener pl = request.getProgressListener();
      final TransporterHost th = gr.reattach(request.getTransporterHost());
      alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.start", th.getHost(), th.getPort());

      // Progress moves to 40 here and to 90 only on the normal exit. The early
      // CONNECTION_NOT_SECURE and HOST_UNREACHABLE returns leave it at 40.
      pl.report(40);
      
      // A host without a stored key cannot meet a request that insists on key-based connection. It
      // is reported CONNECTION_NOT_SECURE without contacting the host and without updating the
      // record.
      if(th.getRuntimeInfo().getKey() == null && request.getUseKeyForTransporter()) {
        return new DiscoverPhysicalTransporterResponse().setResult(DISCOVER_RESULT.CONNECTION_NOT_SECURE);
      }else {
      
      final TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th, request.getProxyTransporterHost());
      // Unlike the other probes in this class, this one sets both the retry interval and the
      // timeout to 5000 ms. It uses the conversion that carries the stored fingerprint.
      final ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
        ProbeTransporterRequest
          .builder()
          .retryIntervalInMilliseconds(5000)
          .timeoutInMilliseconds(5000)
          .transporter(pluginTransporter)
          .build()
      );
      
      // This exception, like the others thrown inside the try, is caught below, logged as a
      // discovery failure and wrapped again.
      if (response == null) throw new TransporterDiscoveryServiceException(Lang.get("common.plugin.no.result"));
      alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.response", response);
      
      TransporterHost existingTransporter = null;
      final X509Certificate certificate = response.getCertificate();
      DISCOVER_RESULT result;
      if (response.isAvailable()) {
        
        // An available host must report a uuid, because it is both the duplicate lookup key and a
        // value persisted by the update below.
        if (response.getUuid() == null || response.getUuid().isEmpty()) throw new TransporterDiscoveryServiceException(Lang.get("services.transporter.discovery.no.uuid"));
        // When the duplicate-uuid setting is true the lookup is skipped, thNew stays null, and the
        // duplicate branch cannot be taken.
        final TransporterHost thNew = isDuplicateTransporterUuidAllowed() ? null : transporterHostService.getByUuid(response.getUuid());
        // Finding its own uuid is not a duplicate. For example, when record 7 is probed and the
        // uuid belongs to record 7, discovery continues. When it belongs to record 9, the result
        // is DUPLICATE_TRANSPORTER with record 9 returned and nothing persisted.
        if (thNew != null && !thNew.getId().equals(th.getId())) {
          
          result = DISCOVER_RESULT.DUPLICATE_TRANSPORTER;
          existingTransporter = thNew;

        } else {
          
          // No key and no capability info is treated as unreachable and returned before any update
          // or final progress report.
          if(th.getRuntimeInfo().getKey() == null && response.getCapabilityInfo() == null)
            return new DiscoverPhysicalTransporterResponse().setResult(DISCOVER_RESULT.HOST_UNREACHABLE);
          
          result = DISCOVER_RESULT.OK;
          if (!"127.0.0.1".equals(th.getHost()) && !"localhost".equals(th.getHost())) {
            // A missing fingerprint gives CERTIFICATE_ABSENT. A stored fingerprint that is empty
            // accepts whatever the host now presents. A differing fingerprint counts only when the
            // request does not accept all certificates.
            if (response.getFingerprint() == null || response.getFingerprint().isEmpty()) 
              result = DISCOVER_RESULT.CERTIFICATE_ABSENT;
            else if(!StringUtils.isEmpty(th.getRuntimeInfo().getFingerprint()))
              if(!response.getFingerprint().equals(th.getRuntimeInfo().getFingerprint())
                  && !request.getAcceptAllCertificateForTransporter()){
                // A host with a pending create or deploy tolerates a new fingerprint, so its
                // result stays OK and the update below stores the new certificate data.
                if(!th.getStateInfo().getChangeStatus().createIsPending()
                    && !th.getStateInfo().getChangeStatus().deployIsPending())
                  result = DISCOVER_RESULT.CERTIFICATE_CHANGED;
              }
          }
          // Only OK persists anything. The certificate's validity dates are read here, so an OK
          // result needs a certificate in the response; otherwise the exception goes to the catch
          // block.
          if (result == DISCOVER_RESULT.OK) {
            // The stored journal version is an empty string when no journal service exists. When
            // one exists, the version already on record is stored. When it is running and a ping
            // succeeds, the version reported by the ping replaces it.
            RealtimeReplicationJobService.CheckJournalStatusResponse checkJournalStatusResponse = realtimeReplicationJobService.isJournalServiceSupport(th);
            String journalServiceVersion = StringUtils.EMPTY;
            if(checkJournalStatusResponse.isExist()) {
              journalServiceVersion = th.getRuntimeInfo().getJournalServiceVersion();
              if(checkJournalStatusResponse.isRunning()) {
                PingResponse pingResponse = realtimeReplicationJobService.pingJournalService(th.getHost(), th.getRuntimeInfo().getFingerprintInBytes());
                if(pingResponse.isSuccessful()) {
                  journalServiceVersion = pingResponse.getVersion();
                }
              }
            }
            // Writes uuid, BIOS serial, version, fingerprint, certificate validity window,
            // capabilities, journal presence and version, and response details onto the host
            // record.
            transporterHostService.update(th,
                  response.getUuid(),
                  response.getBiosSerialNumber(),
                  response.getVersion(),
                  response.getFingerprint(), 
                  new DateTime(response.getCertificate().getNotBefore()), 
                  new DateTime(response.getCertificate().getNotAfter()), 
                  response.getCapabilityInfo(),
                  checkJournalStatusResponse.isExist(),
                  journalServiceVersion,
                  response.getResponseDetails());
          }
          // proxy transporter whose capabilities report no direct connect support
          if(Boolean.TRUE.equals(th.getIsProxyTransporter()) && response.getCapabilityInfo() != null && 
              !response.getCapabilityInfo().isDirectConnectSupport()) {
            // This block runs after the OK update, so a proxy host can be persisted and still be
            // reported as unsupported. It also overrides CERTIFICATE_ABSENT or
            // CERTIFICATE_CHANGED. A pending create wins over a pending change.
            if(th.getStateInfo().getChangeStatus().createIsPending()){
              // new transporter, direct connect not supported
              result = DISCOVER_RESULT.DIRECT_CONNECT_UNSUPPORTED_FORADD;
            }else if(th.getStateInfo().getChangeStatus().changeIsPending()){
              // transporter is being edited
              result = DISCOVER_RESULT.DIRECT_CONNECT_UNSUPPORTED_FOREDIT;
            }else{
              result = DISCOVER_RESULT.DIRECT_CONNECT_UNSUPPORTED;
            }
          }
        }
      } else {
        // An unavailable host must come with an error to map. The certificate, if any, is still
        // returned so the caller can inspect it.
        if (response.getError() == null) throw new TransporterDiscoveryServiceException(Lang.get("services.transporter.discovery.no.error"));
        result = toDiscoverResult(response.getError(), certificate);
      }

      alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.succeeded", result);
      pl.report(90);
      return new DiscoverPhysicalTransporterResponse()
        .setResult(result)
        .setExistingTransporter(existingTransporter)
        .setCertificate(certificate);
      }
    } catch (Throwable t) {
      // Logs with the request's original host because this catch also covers failures before or
      // during the re-attach. Catching Throwable also converts errors and the plugin setup
      // RuntimeException.
      alerter.l7error(Options.prefixedBy(request.getTransporterHost()), "services.transporter.discovery.failed", Utils.getDescription(t));
      throw new TransporterDiscoveryServiceException(t);
    }
  }
  
  /**
   * Connectivity check that never throws: a null response and any caught Throwable give OTHER. The
   * probe uses the fingerprint-carrying conversion and the plugin's default retry and timeout. No
   * key with no capability info is CONNECTION_REFUSED here, and that check runs before
   * availability.
   */
  public DISCOVER_RESULT handleConnectionWithKey(final TransporterHost th, final TransporterHost proxyTransporterHost) {
    try {
      final TransporterHostInfo pluginTransporterHost = PluginDtoHelperService.toPluginTypeWithProxy(th, proxyTransporterHost);
      final ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
        ProbeTransporterRequest.builder().transporter(pluginTransporterHost).build()
      );
      
      if(response == null)
        return DISCOVER_RESULT.OTHER;
      else {
        if(th.getRuntimeInfo().getKey() == null && response.getCapabilityInfo() == null){
          return DISCOVER_RESULT.CONNECTION_REFUSED;
        }else {
          if (!response.isAvailable()) {
            if (response.getError() == null) {
              return DISCOVER_RESULT.OTHER;
            } else {
              return toDiscoverResult(response.getError(), response.getCertificate());
            }
          } else {
            return DISCOVER_RESULT.OK;
          }
        }
      }
    } catch (Throwable t) {
      alerter.error(t);
      return DISCOVER_RESULT.OTHER;
    }
  }
  
  /**
   * Same decision order as the entity-based overload, but the key is read from the prepared host
   * info and no proxy conversion is done.
   */
  public DISCOVER_RESULT handleConnectionWithKey(TransporterHostInfo thi) {
    try {
      final ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
        ProbeTransporterRequest.builder().transporter(thi).build()
      );
      if(response == null)
        return DISCOVER_RESULT.OTHER;
      else {
        if(thi.getKey() == null && response.getCapabilityInfo() == null){
          return DISCOVER_RESULT.CONNECTION_REFUSED;
        }else {
          if (!response.isAvailable()) {
            if (response.getError() == null) {
              return DISCOVER_RESULT.OTHER;
            } else {
              return toDiscoverResult(response.getError(), response.getCertificate());
            }
          } else {
            return DISCOVER_RESULT.OK;
          }
        }
      }
    } catch (Throwable t) {
      alerter.error(t);
      return DISCOVER_RESULT.OTHER;
    }
  }
  
  /**
   * Probes without the stored fingerprint and checks whether the reported uuid belongs to a
   * different record. The result is true only in that case, and false immediately when duplicates
   * are allowed. Plugin and lookup exceptions propagate unwrapped.
   */
  public boolean checkDuplicateTransporter(final TransporterHost th, final TransporterHost proxyTransporterHost) throws GenericException, TransporterHostServiceException {
    if (isDuplicateTransporterUuidAllowed()) return false;
    
    final TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeNoFingerprintWithProxy(th, proxyTransporterHost);
    final ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(
      ProbeTransporterRequest.builder().transporter(pluginTransporter).build()
    );
    final TransporterHost thNew = transporterHostService.getByUuid(response.getUuid());
    return thNew != null && !thNew.getId().equals(th.getId());
  }

  /**
   * Translates a plugin connection error into the local result. Callers check for a null error
   * first, since switching on a null enum would throw.
   */
  private DISCOVER_RESULT toDiscoverResult(final TransporterConstants.TRANSPORTER_CONNECTION_ERROR transporterError, X509Certificate certificate) {
    switch (transporterError) {
      case CERTIFICATE_EXPIRED: return DISCOVER_RESULT.CERTIFICATE_EXPIRED;
      case CERTIFICATE_NOT_YET_VALID: return DISCOVER_RESULT.CERTIFICATE_NOT_YET_VALID;
      case HOST_UNREACHABLE: return DISCOVER_RESULT.HOST_UNREACHABLE;
      case CONNECTION_REFUSED: return DISCOVER_RESULT.CONNECTION_REFUSED;
      case RESPONSE_ABSENT: return DISCOVER_RESULT.NO_RESPONSE;
      case CA_CERTIFICATE_ABSENT:return DISCOVER_RESULT.CA_CERTIFICATE_ABSENT;
      case CERTIFICATE_FORGED:return DISCOVER_RESULT.CERTIFICATE_FORGED;
      case CERTIFICATE_CHAIN_FORGED:return DISCOVER_RESULT.CERTIFICATE_CHAIN_FORGED;
      case CONNECTION_NOT_SECURE:return DISCOVER_RESULT.CONNECTION_NOT_SECURE;
      case CERTIFICATE_CHANGED:return DISCOVER_RESULT.CERTIFICATE_CHANGED;
      // Any plugin error without a local counterpart is reported as OTHER.
      default: return DISCOVER_RESULT.OTHER;
    }
  }
  
  /**
   * Lets the caller preset builder options such as retries or timeouts. The transporter field is
   * always overwritten with the converted host, which omits the stored fingerprint. The raw
   * response is returned and may be null.
   */
  public ProbeTransporterResponse probeTransporter(TransporterHost th, final TransporterHost proxyTransporterHost, ProbeTransporterRequest.ProbeTransporterRequestBuilder requestBuilder) throws TransporterDiscoveryServiceException {
    try {
      alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.probe.start", th.getHost(), th.getPort());
      final TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeNoFingerprintWithProxy(th, proxyTransporterHost);
      final ProbeTransporterRequest probeTransporterRequest = requestBuilder.transporter(pluginTransporter).build();
      final ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(probeTransporterRequest);
      alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.probe.response", response);
      return response;
    } catch (Throwable t) {
      alerter.l7error("services.transporter.discovery.probe.failed", th.getHost(), Utils.getDescription(t));
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Probes an already converted host; the logs carry no host prefix because there is no entity to
   * prefix with.
   */
  public ProbeTransporterResponse probeTransporter(final TransporterHostInfo hostInfo) throws TransporterDiscoveryServiceException {
    try {
      alerter.l7info("services.transporter.discovery.probe.start", hostInfo.getHost(), hostInfo.getPort());
      final ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(ProbeTransporterRequest.builder().transporter(hostInfo).build());
      alerter.l7info("services.transporter.discovery.probe.response", response);
      return response;
    } catch (Throwable t) {
      alerter.l7error("services.transporter.discovery.probe.failed", hostInfo.getHost(), Utils.getDescription(t));
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Same flow as the builder overload, but the converted host keeps its stored fingerprint and the
   * plugin's default request settings are used.
   */
  public ProbeTransporterResponse probeTransporterIncludeFingerprint(TransporterHost th, final TransporterHost proxyTransporterHost) throws TransporterDiscoveryServiceException {
    try {
      alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.probe.start", th.getHost(), th.getPort());
      final TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th, proxyTransporterHost);
      final ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(ProbeTransporterRequest.builder().transporter(pluginTransporter).build());
      alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.probe.response", response);
      return response;
    } catch (Throwable t) {
      alerter.l7error("services.transporter.discovery.probe.failed", th.getHost(), Utils.getDescription(t));
      throw new TransporterDiscoveryServiceException(t);
    }
  }
  
  /**
   * Returns a cached liveness answer per transporter id, re-probing when the entry is not ready or
   * is older than TRANSPORTER_ALIVE_CACHE_TIME seconds. The per-entry lock makes concurrent
   * callers for the same host wait for one probe while other hosts proceed. A null re-attached
   * host answers false without probing. A null response counts as unavailable.
   */
  public boolean isTransporterAlive(TransporterHost th, TransporterHost thProxy) throws TransporterDiscoveryServiceException {
    try {
      th = gr.reattach(th);
      thProxy = gr.reattach(thProxy);
      if (th == null) return false;
      AliveStatus result;
      synchronized (LOCK) {
        // The map is fetched from aliveCache per call, so each tenant sees only its own entries. A
        // missing entry is created as a dead status and then filled in by the probe below.
        result = aliveCache.get().get(th.getId());
        if (result == null) aliveCache.get().put(th.getId(), result = AliveStatus.dead(null));
      }
      synchronized (result.getLOCK()) {
        final DateTime now = DatetimeUtils.getCurrentDatetime();
        // With a cache time of C seconds and an entry stamped at time t, a call at t+C-1 returns
        // the cached value, while a call at t+C+1 probes again.
        if (result.isReady() && now.minusSeconds(CommonConstants.TRANSPORTER_ALIVE_CACHE_TIME).isBefore(result.getWhen())) {
          
          alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.alive.cached", result.getAvailable());
          
        } else {

          alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.alive.start");
          
          final TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th, thProxy);
          final ProbeTransporterResponse response = pluginTransporterService.get().probeTransporter(ProbeTransporterRequest.builder().transporter(pluginTransporter).build());
          
          // The timestamp is taken after the probe returns, so a slow probe does not shorten the
          // cache window.
          result.setWhen(DatetimeUtils.getCurrentDatetime());
          result.setAvailable(response != null && response.isAvailable());
          
          alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.alive.succeeded", result.getAvailable(), response);
        }
        return result.getAvailable();
      }
    } catch (Throwable t) {
      throw new TransporterDiscoveryServiceException(t);
    }
  }
  
  /**
   * Asks the transporter to probe the listed hosts. The pair's first value is whether the
   * transporter itself answered, the second the per-host availability map from the plugin. A null
   * response is turned into an exception.
   */
  public Pair<Boolean, Map<String, AvailabilityInfo>> isTransporterAvailableFor(TransporterHost th, final TransporterHost thProxy, final List<HostInfo> hosts) throws TransporterDiscoveryServiceException {
    try {
      th = gr.reattach(th);
      alerter.l7info(Options.prefixedBy(th), "services.transporter.hosts.check.start", hosts);
      final TransporterHostInfo pluginTransporter = PluginDtoHelperService.toPluginTypeWithProxy(th, thProxy);
      final ProbeHostsResponse response = pluginTransporterService.get().probeHosts(pluginTransporter, hosts);
      if (response == null) throw new TransporterDiscoveryServiceException(Lang.get("common.plugin.no.result"));
      alerter.l7info(Options.prefixedBy(th), "services.transporter.hosts.check.succeeded", response.isTransporterAvailable(), response.getAvailabilityInfo());
      
      return new ImmutablePair<Boolean, Map<String, AvailabilityInfo>>(response.isTransporterAvailable(), response.getAvailabilityInfo());
      
    } catch (Throwable t) {
      // th here is the re-attached host if re-attachment succeeded, otherwise the caller's
      // instance.
      alerter.l7error(Options.prefixedBy(th), "services.transporter.hosts.check.failed", Utils.getDescription(t));
      throw new TransporterDiscoveryServiceException(t);
    }
  }
  
  /**
   * Streams a log archive into a new file in targetDir. Passive direct connect names the file by
   * public IP, and a proxy uses the internal IP for active direct connect or the host otherwise.
   * The optional date range goes to the plugin as Unix times. The stop listener may be null, which
   * means never stopped.
   */
  public File collectTransporterLogs(TransporterHost th, final File targetDir, final StopListener stopListener, 
      final Long startDateUnixTime, final Long endDateUnixTime) throws TransporterDiscoveryServiceException {
    
    File targetFile = null;
    try {
      th = gr.reattach(th);
      alerter.l7info(Options.prefixedBy(th), "services.transporter.log.collect.start", th.getLocal());
      targetFile = createTargetFileForLogs(th.getId(), th.isPassiveDirectConnect() ? th.getPublicIp() : th.getHost(), 
                                            targetDir, th.getIsProxyTransporter(), 
                                            th.isActiveDirectConnect() ? th.getInternalIp() : th.getHost());
      // try-with-resources closes the stream before the success log, so the logged length reflects
      // everything the plugin wrote.
      try(final OutputStream stream = new FileOutputStream(targetFile)) {
        final CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(
            PluginDtoHelperService.toPluginType(gr, th), stream, () -> stopListener != null && stopListener.isStopped(), startDateUnixTime, endDateUnixTime
          );
        alerter.l7info(Options.prefixedBy(th), "services.transporter.log.collect.request", request.toString());
        pluginTransporterService.get().collectTransporterLogs(request);
      }
      alerter.l7info(Options.prefixedBy(th), "services.transporter.log.collect.succeeded", targetFile == null ? null : targetFile.getName(), targetFile == null ? null : targetFile.length());
      return targetFile;
    } catch (Throwable t) {
      // Removes a partial archive on any failure; deleteQuietly accepts null for failures before
      // the file was named.
      FileUtils.deleteQuietly(targetFile);
      alerter.l7error(Options.prefixedBy(th), "services.transporter.log.collect.failed", Utils.getDescription(t));
      throw new TransporterDiscoveryServiceException(t);
    }
  }
  
  /**
   * Variant for a prepared host info. Proxy status is confirmed in the database: runtime info is
   * looked up by uuid, then the host record that references it. When no record is found the
   * archive is named as a non-proxy with no internal IP. No date range is sent.
   */
  public File collectTransporterLogs(TransporterHostInfo th, final File targetDir, final StopListener stopListener) throws TransporterDiscoveryServiceException {
    File targetFile = null;
    try {
      alerter.l7info("services.transporter.log.collect.start", false);
      
      boolean isProxyTransporter = false;
      String internalIp = null;
      if (th.isProxyTransporter()) {
        final RuntimeInfo runtimeInfo = gr.getByUuid(RuntimeInfo.class, th.getUuid());
        final TransporterHost transporterHost = gr.getSingleByAttribute(TransporterHost.class, null, "runtimeInfo", runtimeInfo);
        isProxyTransporter = transporterHost != null;
        internalIp = transporterHost != null ? 
                      transporterHost.isActiveDirectConnect() ? transporterHost.getInternalIp() : transporterHost.getHost() : null;
      }
      targetFile = createTargetFileForLogs(null, th.isPassiveDirectConnect() ? th.getPublicIP() : th.getHost(), targetDir, isProxyTransporter, internalIp);
      try(final OutputStream stream = Files.newOutputStream(targetFile.toPath())) {
        final CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(
            th, stream, () -> stopListener != null && stopListener.isStopped()
          );
        pluginTransporterService.get().collectTransporterLogs(request);
      }
      alerter.l7info("services.transporter.log.collect.succeeded", targetFile == null ? null : targetFile.getName(), targetFile == null ? null : targetFile.length());
      return targetFile;
    } catch (Throwable t) {
      FileUtils.deleteQuietly(targetFile);
      alerter.l7error("services.transporter.log.collect.failed", Utils.getDescription(t));
      throw new TransporterDiscoveryServiceException(t);
    }
  }
  
  /**
   * Same create, stream and clean-up pattern as log collection, with the archive named from the
   * host name only and the plugin asked for repository metadata.
   */
  public File collectTransporterRepositoryMetadata(TransporterHost th, final File targetDir, final StopListener stopListener) throws TransporterDiscoveryServiceException {
    File targetFile = null;
    try {
      th = gr.reattach(th);
      alerter.l7info(Options.prefixedBy(th), "services.transporter.repository.metadata.collect.start", th.getLocal());
      targetFile = createTargetFileForRepositoryMetadata(th.getId(), th.getHost(), targetDir);
      try(final OutputStream stream = Files.newOutputStream(targetFile.toPath())) {
        final CollectTransporterFilesRequest request = new CollectTransporterFilesRequest(
            PluginDtoHelperService.toPluginType(gr, th), stream, () -> stopListener != null && stopListener.isStopped()
          );
        pluginTransporterService.get().collectTransporterRepositoryMetadata(request);
      }
      alerter.l7info(Options.prefixedBy(th), "services.transporter.repository.metadata.collect.succeeded", targetFile == null ? null : targetFile.getName(), targetFile == null ? null : targetFile.length());
      return targetFile;
    } catch (Throwable t) {
      FileUtils.deleteQuietly(targetFile);
      alerter.l7error(Options.prefixedBy(th), "services.transporter.repository.metadata.collect.failed", Utils.getDescription(t));
      throw new TransporterDiscoveryServiceException(t);
    }
  }
  
  /**
   * Rejects private key credentials before building the host info. It then returns the plugin's
   * host description and logs the elapsed time in whole seconds; integer division truncates, so
   * 2999 ms logs as 2.
   */
  public String collectHostInfo(TransporterHost th, final Credential credential, final TransporterHost proxyTransporterHost) throws TransporterDiscoveryServiceException {
    try {
      th = gr.reattach(th);
      final Instant start = Instant.now();
      alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.get.host.info.start", th.getHost(), th.getPort());
      assertNotPrivateKey(credential);
      final TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginTypeWithProxy(th, credential, proxyTransporterHost);
      final String collectHostInfo = pluginTransporterService.get().collectHostInfo(transporterHostInfo);
      final long timeElapsed = Duration.between(start, Instant.now()).toMillis() / 1000;
      alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.get.host.info.done", th.getHost(), th.getPort(), timeElapsed);
      return collectHostInfo;
    } catch (Throwable t) {
      alerter.l7error("services.transporter.discovery.get.host.info.failed", th.getHost(), Utils.getDescription(t));
      throw new TransporterDiscoveryServiceException(t);
    }
  }
  
  /**
   * Thin pass-through without logging; only the exception type is changed.
   */
  public CollectNasInfoResponse collectNasInfo(CollectNasInfoRequest collectNasInfoRequest) throws TransporterDiscoveryServiceException {
    try {
      return pluginTransporterService.get().collectNasInfo(collectNasInfoRequest);
    } catch (Throwable t) {
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * If the host name renders to a non-empty file name, proxies use fname3 with that name and the
   * internal IP, and others use fname1. Otherwise proxies use fname1 with the internal IP, and
   * others use fname2 with the id and a random UUID. A counter suffix and .zip are then appended.
   */
  private File createTargetFileForLogs(Long transporterId, String hostname, File targetDir, boolean isProxyTransporter, String internalIp) {
    String name = null;
    if (hostname != null && !hostname.isEmpty()) {
      name = RenderingUtils.renderFilename(hostname, "");
      name = FilenameUtils.normalizeNoEndSeparator(name);
    }
    if (name != null && !name.isEmpty()) {
      if (isProxyTransporter) {
        // Caps the rendered host part at 25 characters for proxies, so a 30-character host name
        // keeps only its first 25.
        name = name.length() > 25 ? name.substring(0, 25) : name;
        name = Lang.get("services.transporter.log.default.fname3", name, internalIp);
      } else {  
        name = Lang.get("services.transporter.log.default.fname1", name);
      }
    } else {
      if(isProxyTransporter) {
        name = Lang.get("services.transporter.log.default.fname1", internalIp);
      } else {
        name = Lang.get(
               "services.transporter.log.default.fname2", 
               transporterId,
               UUID.randomUUID().toString()
             );
      }
    }
    // For example, with the counter at 4 this call appends _5.zip to the chosen name.
    return new File(targetDir, name + "_" + FILE_COUNTER.incrementAndGet() + ".zip"); 
  }
  
  /**
   * Same host-name rendering as for logs; when it yields nothing, the id and a random UUID keep
   * the name unique.
   */
  private File createTargetFileForRepositoryMetadata(Long transporterId, String hostname, File targetDir) {
    String name = null;
    if (hostname != null && !hostname.isEmpty()) {
      name = RenderingUtils.renderFilename(hostname, "");
      name = FilenameUtils.normalizeNoEndSeparator(name);
    }
    if (name != null && !name.isEmpty()) {
      name = Lang.get("services.transporter.repository.metadata.default.fname1", name);
    } else {
      name = Lang.get(
             "services.transporter.repository.metadata.default.fname2", 
             transporterId,
             UUID.randomUUID().toString()
           );
    }
    return new File(targetDir, name + "_" + FILE_COUNTER.incrementAndGet() + ".zip"); 
  }

  /**
   * Runs scriptPath through cmd.exe /C on the transporter, or on the agent when the host is a VM
   * agent. The proxy comes from the host's deployment info. The credential check runs outside the
   * try, so its FeatureNotSupportedException escapes unwrapped. Only GenericException is
   * converted. The plugin result is mapped onto the local response enum along with the exit code.
   */
  public ExecuteCommandResponse executeCommand(final TransporterHost th, final Credential credential, final String scriptPath,
      final OutputStream outputStream, final Integer executeTimeout, final StopListener stopListener) throws TransporterDiscoveryServiceException {
    assertNotPrivateKey(credential);
    final TransporterHostInfo transporterHostInfo = convertTransporterHostInfo(th, credential);
    final ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(credential.getUsername()), credential.getPassword(), "cmd.exe", new String[]{"/C", scriptPath}, outputStream, () -> stopListener != null && stopListener.isStopped(), th.isVmAgent() ? ExecuteCommandRequest.TARGET.AGENT : ExecuteCommandRequest.TARGET.TRANSPORTER);
    request.setExecuteTimeout(executeTimeout);
    try {
      final com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse = pluginTransporterService.get().executeCommand(request);
      return new ExecuteCommandResponse(DtoHelperService.convertTo(ExecuteCommandResponse.RESULT.class, pluginResponse.getResult()), pluginResponse.getExitCode());
    } catch (GenericException e) {
      throw new TransporterDiscoveryServiceException(e);
    }
  }
  
  /**
   * Same as executeCommand but invokes powershell.exe with /C and the script, and always targets
   * the transporter, whatever isVmAgent reports.
   */
  public ExecuteCommandResponse executePowershellCommand(final TransporterHost th, final Credential credential, final String scriptPath,
      final OutputStream outputStream, final Integer executeTimeout, final StopListener stopListener) throws TransporterDiscoveryServiceException {
    assertNotPrivateKey(credential);
    final TransporterHostInfo transporterHostInfo = convertTransporterHostInfo(th, credential);
    final ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(credential.getUsername()), credential.getPassword(), "powershell.exe", new String[]{"/C", scriptPath}, outputStream, () -> stopListener != null && stopListener.isStopped(), ExecuteCommandRequest.TARGET.TRANSPORTER);
    request.setExecuteTimeout(executeTimeout);
    try {
      final com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse = pluginTransporterService.get().executeCommand(request);
      return new ExecuteCommandResponse(DtoHelperService.convertTo(ExecuteCommandResponse.RESULT.class, pluginResponse.getResult()), pluginResponse.getExitCode());
    } catch (GenericException e) {
      throw new TransporterDiscoveryServiceException(e);
    }
  }
  
  /**
   * The stop lambda re-reads the request's listener each time it is polled, tolerating a null
   * listener. After the plugin returns it is polled once more so the response records whether
   * indexing was stopped.
   */
  public ExecuteCommandResponse executeFileIndexing(ExecuteFileIndexingCommandRequest request) throws TransporterDiscoveryServiceException {
    try {
      final IndexFilesRequest indexFilesRequest = new IndexFilesRequest()
          .setHostInfo(request.getTransporterHostInfo())
          .setFileIndexingTasks(request.getFileIndexingTasks())
          .setListener(request.getListener())
          .setStopListener(() -> (request.getStopListener() != null && request.getStopListener().isStopped()));
      final com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse = pluginTransporterService.get().executeFileIndexing(indexFilesRequest);
      return new ExecuteCommandResponse(DtoHelperService.convertTo(ExecuteCommandResponse.RESULT.class, pluginResponse.getResult()), pluginResponse.getExitCode())
          .setStopped(indexFilesRequest.getStopListener().isStopped());
    } catch (GenericException e) {
      throw new TransporterDiscoveryServiceException(e);
    }
  }
  
  /**
   * Runs /bin/sh with exactly the caller's arguments. Target selection, the credential check and
   * exception handling are the same as in executeCommand.
   */
  public ExecuteCommandResponse executeCommandLinux(final TransporterHost th, final Credential credential, final String[] arguments, final OutputStream outputStream, final Integer executeTimeout, final StopListener stopListener) throws TransporterDiscoveryServiceException {
    assertNotPrivateKey(credential);
    final TransporterHostInfo transporterHostInfo = convertTransporterHostInfo(th, credential);
    ExecuteCommandRequest request = new ExecuteCommandRequest(transporterHostInfo, RtsUtils.convertUsername(credential.getUsername()), credential.getPassword(), BIN_SH, arguments, outputStream, () -> stopListener != null && stopListener.isStopped(), th.isVmAgent() ? ExecuteCommandRequest.TARGET.AGENT : ExecuteCommandRequest.TARGET.TRANSPORTER);
    request.setExecuteTimeout(executeTimeout);
    try {
      com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse pluginResponse = pluginTransporterService.get().executeCommand(request);
      return new ExecuteCommandResponse(DtoHelperService.convertTo(ExecuteCommandResponse.RESULT.class, pluginResponse.getResult()), pluginResponse.getExitCode());
    } catch (GenericException e) {
      throw new TransporterDiscoveryServiceException(e);
    }
  }
  
  /**
   * Streams sourceInputStream to targetPath on the transporter. Unlike the execute methods, the
   * credential check is inside the try, so a private key rejection comes back wrapped like any
   * other Exception.
   */
  public void uploadFile(final TransporterHost th, final Credential credential, final InputStream sourceInputStream, final String targetPath, final StopListener stopListener) throws TransporterDiscoveryServiceException {
    try {
      assertNotPrivateKey(credential);
      final TransporterHostInfo transporterHostInfo = convertTransporterHostInfo(th, credential);
      final UploadFileRequest request = new UploadFileRequest(transporterHostInfo, targetPath, sourceInputStream, () -> stopListener != null && stopListener.isStopped(), UploadFileRequest.TARGET.TRANSPORTER);
      pluginTransporterService.get().uploadFile(request);
    } catch (Exception e) {
      throw new TransporterDiscoveryServiceException(e);
    }
  }

  /**
   * Unchecked rejection used by every credential-taking operation here; credential must be
   * non-null.
   */
  private static void assertNotPrivateKey(final Credential credential) {
    if(credential.isPrivateKey()) {
      throw new FeatureNotSupportedException("Private key is not supported");
    }
  }
  
  /**
   * Builds one PowerShell expression listing the variables, for example names TEMP and PATH give
   * ${env:TEMP}, ${env:PATH}. It then splits the captured output on CRLF. String.split drops
   * trailing empty strings, and an empty names array sends an empty command.
   */
  public String[] getEnvironmentalVariables(final TransporterHost transporterHost, final Credential credential, final String[] names, final Integer executeTimeout, final StopListener stopListener)
      throws TransporterDiscoveryServiceException {
    StringBuilder sb = new StringBuilder();
    for(String name : names) {
      if(sb.length() > 0) {
        sb.append(", ");
      }
      sb.append("${env:").append(name).append("}");
    }
    final String command = sb.toString();
    try (final OutputStream scriptOutput = new ByteArrayOutputStream()) {
      executePowershellCommand(transporterHost, credential, command, scriptOutput, executeTimeout, stopListener);
      final String paths = scriptOutput.toString();
      // Output is decoded with the platform default charset by ByteArrayOutputStream.toString.
      return paths.split("\\r\\n");
    } catch (Throwable t) {
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Reads a remote file by printing it with cmd's TYPE and returning whatever reached the captured
   * stream. The command's result and exit code are not inspected here.
   */
  public String downloadText(TransporterHost transporterHost, Credential credential, String filePath, Integer executeTimeout, StopListener stopListener) throws TransporterDiscoveryServiceException {
    try (final OutputStream scriptOutput = new ByteArrayOutputStream()) {
      final String command = "TYPE " + quoteCmdPath(filePath);
      executeCommand(transporterHost, credential, command, scriptOutput, executeTimeout, stopListener);
      return scriptOutput.toString();
    } catch (Throwable t) {
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Creates the folder with cmd's MKDIR; the path is quoted so spaces stay in one argument.
   */
  public void createFolder(TransporterHost transporterHost, Credential credential, String folderPath, Integer executeTimeout, StopListener stopListener) throws TransporterDiscoveryServiceException {
    try (final OutputStream scriptOutput = new ByteArrayOutputStream()) {
      final String command = "MKDIR " + quoteCmdPath(folderPath);
      executeCommand(transporterHost, credential, command, scriptOutput, executeTimeout, stopListener);
    } catch (Throwable t) {
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * RMDIR with /S removes the whole tree and /Q suppresses the confirmation prompt.
   */
  public void deleteFolder(TransporterHost transporterHost, Credential credential, String folderPath, Integer executeTimeout, StopListener stopListener) throws TransporterDiscoveryServiceException {
    try (final OutputStream scriptOutput = new ByteArrayOutputStream()) {
      final String command = "RMDIR " + quoteCmdPath(folderPath) + " /S /Q ";
      executeCommand(transporterHost, credential, command, scriptOutput, executeTimeout, stopListener);
    } catch (Throwable t) {
      throw new TransporterDiscoveryServiceException(t);
    }
  }

  /**
   * Strips one pair of surrounding quotes, rejects any remaining quote, CR or LF, and re-wraps the
   * path in quotes. For example, C:\a b becomes "C:\a b", an already quoted "C:\x" comes back
   * unchanged, and C:\a"b throws. A lone quote character is too short to strip and is rejected.
   */
  private static String quoteCmdPath(final String path) {
    String unquoted = path;
    if (unquoted.length() >= 2 && unquoted.startsWith("\"") && unquoted.endsWith("\"")) {
      unquoted = unquoted.substring(1, unquoted.length() - 1);
    }
    if (unquoted.indexOf('"') >= 0 || unquoted.indexOf('\r') >= 0 || unquoted.indexOf('\n') >= 0) {
      throw new IllegalArgumentException("Invalid path: " + path);
    }
    return "\"" + unquoted + "\"";
  }
  
  /**
   * Reads the setting as the master system user, so the answer does not depend on the caller's
   * tenant permissions; it defaults to false when unset.
   */
  private boolean isDuplicateTransporterUuidAllowed() {
    return (Boolean) new RunAsClosure() {
      @SuppressWarnings("unchecked")
      @Override
      public <T> T execute() throws Exception {
        return (T) settingsService.getBooleanValue("system.transporter.allow.duplicate.uuid", false);
      }
    }.runAsMasterSystemNoException();
  }

  /**
   * Rejects private key credentials, builds the host info with credential and proxy, and delegates
   * the request to the plugin. Any failure is logged and wrapped.
   */
  public CollectFileLevelInfoResponse collectFileLevelInfo(TransporterHost th, final Credential credential, final TransporterHost proxyTransporterHost,
      final CollectFileLevelInfoRequest request) throws TransporterDiscoveryServiceException {
    try {
      th = gr.reattach(th);
      final Instant start = Instant.now();
      alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.get.file.level.info.start", th.getHost(), th.getPort());
      assertNotPrivateKey(credential);
      final TransporterHostInfo transporterHostInfo = PluginDtoHelperService.toPluginTypeWithProxy(th, credential, proxyTransporterHost);
      final long timeElapsed = Duration.between(start, Instant.now()).toMillis() / 1000;
      alerter.l7info(Options.prefixedBy(th), "services.transporter.discovery.get.file.level.info.done", th.getHost(), th.getPort(), timeElapsed);
      return pluginTransporterService.get().collectFileLevelInfo(transporterHostInfo, request);
    } catch (Throwable t) {
      alerter.l7error("services.transporter.discovery.get.file.level.info.failed", th.getHost(), Utils.getDescription(t));
      throw new TransporterDiscoveryServiceException(t);
    }
  }
  
  /**
   * Resolves the host's proxy inside a read-only transaction using the resolver.
   */
  @Transactional(readOnly = true)
  public TransporterHost getProxyTransporterFromDeploymentInfo(TransporterHost th) throws Exception {
    return th.getProxyTransporterFromDeploymentInfo(gr);
  }

  /**
   * Routes remote commands through the proxy recorded in the host's deployment info; any exception
   * from the lookup or the conversion is wrapped.
   */
  private TransporterHostInfo convertTransporterHostInfo(final TransporterHost th, final Credential credential) throws TransporterDiscoveryServiceException {
    try {
      final TransporterHost transporterHostProxy = th.getProxyTransporterFromDeploymentInfo(gr);
      return PluginDtoHelperService.toPluginTypeWithProxy(th, credential, transporterHostProxy);
    } catch (Exception e) {
      throw new TransporterDiscoveryServiceException(e);
    }
  }
  
}
