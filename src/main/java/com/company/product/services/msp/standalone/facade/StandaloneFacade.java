/*
 * Serves as the remote API, open only to the master tenant, that a standalone install uses to
 * join, inspect, update and leave a managing MSP server. Each connection attempt builds an RPC
 * proxy to the remote MultitenancyManagement through MspUtils and checks credentials there. On
 * success an MSPInfo record is stored through MspService, and host and listening port are handed
 * to StandaloneSocketConnectionService, which holds the live connection state. The notify methods
 * record changes reported by the remote side (port, certificate, credentials, disabled state).
 * Recognised failures become MspConnectResponse results and all others are wrapped in
 * MspManagementException; addConnection needs a stored record, normally written first by
 * saveMspInfo.
 */
package com.company.product.services.msp.standalone.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.msp.MspManagementException;
import com.company.product.api.services.msp.dto.MspConnectRequest;
import com.company.product.api.services.msp.dto.MspConnectResponse;
import com.company.product.api.services.msp.dto.MspInfoDto;
import com.company.product.api.services.msp.dto.UpdateMspContactInfoDto;
import com.company.product.api.services.msp.standalone.StandaloneManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagement;
import com.company.product.api.services.multitenancy.MultitenancyManagementException;
import com.company.product.api.services.multitenancy.remotetenant.call.AbstractConnectionResponse;
import com.company.product.api.services.multitenancy.remotetenant.call.AskRemoveRemoteTenant;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationRequest;
import com.company.product.api.services.multitenancy.remotetenant.call.CheckRemoteTenantAuthorizationResponseDto;
import com.company.product.api.services.multitenancy.remotetenant.call.GetMspInfoResponse;
import com.company.product.direct.client.ExtDirectAdaptorBuilder;
import com.company.product.direct.client.exception.RpcConnectTimeoutException;
import com.company.product.direct.client.exception.RpcHttpHostConnectException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.event.EventConstants;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.msp.shared.exceptions.MSPHandshakeException;
import com.company.product.services.msp.standalone.core.MspService;
import com.company.product.services.msp.standalone.core.MspUtils;
import com.company.product.services.msp.standalone.event.MSPDisabledEvent;
import com.company.product.services.msp.standalone.event.MSPDisconnectedEvent;
import com.company.product.services.msp.standalone.event.MSPIncompatibleVersionEvent;
import com.company.product.services.msp.standalone.model.MSPInfo;
import com.company.product.services.msp.standalone.socket.StandaloneSocketConnectionService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.ValidationUtils;
import com.company.product.utils.certificate.CertificateUtils;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Every public method repeats the same guards: callable by the master tenant only, gated on the
 * ALLOW_ADD_MSP license property and on PERMISSION_MANAGE_MSP. The injected collaborators are
 * shared by all calls of this singleton.
 */
@Service
@RemotingApiAction(StandaloneManagement.class)
public class StandaloneFacade implements StandaloneManagement {

  /**
   * Holds the live MSP connection; its isConnected result is treated as possibly null, and null
   * means no connection was ever set up.
   */
  @Autowired
  private StandaloneSocketConnectionService standaloneSocketConnectionService;

  @Autowired
  private MspService mspService;

  /**
   * Raises MSP connection alarms and logs errors that are swallowed on best-effort paths.
   */
  @Autowired
  @Qualifier("AlerterMSPConnection")
  private Alerter alerter;

  /**
   * Not used directly; it is passed through to the socket service when connecting or
   * disconnecting.
   */
  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public MspConnectResponse connect(MspConnectRequest request) throws MspManagementException {
    try {
      CheckRemoteTenantAuthorizationResponseDto response = MspUtils.checkRemoteAuthorization(request);
      return new MspConnectResponse()
          .setResult(response.getResult())
          .setReason(response.getReason());
    } catch (Throwable t) {
      // Only the direct cause is inspected, so a connect timeout wrapped one level deep by the RPC
      // layer becomes a timeout result instead of an exception.
      if (t.getCause() instanceof org.apache.http.conn.ConnectTimeoutException) {//no able to reach host
        return MspConnectResponse.connectTimeout();
      }
      // A remote MultitenancyManagementException is reported as the remote not being a compatible
      // product.
      if (t.getCause() instanceof MultitenancyManagementException) {
        return MspConnectResponse.incompatibleProduct();
      }
      throw new MspManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public MspConnectResponse connectAndGetCertificate(MspConnectRequest request) throws MspManagementException {
    try {
      MSPInfo msp = mspService.getMSP();
      ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(
          request.getHost(), request.getPort(), 5000, 120000);
      MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
      // The placeholder password is swapped for the stored one only when a record exists and the
      // request targets the same host and port. Example: stored a:443 with request a:443 sends the
      // stored password, while request b:443 sends the placeholder as typed, so the stored
      // password never goes to another endpoint.
      String password = msp != null && "$FAKE_PASSWORD$".equals(request.getPassword())
              && isStoredEndpoint(msp, request) ? msp.getPassword()
              : request.getPassword();
      // On a first connection no record exists, so both UUIDs are sent as null; the local short
      // product version is always sent.
      CheckRemoteTenantAuthorizationResponseDto response = multitenancyManagement.connectAndGetCertificate(
              new CheckRemoteTenantAuthorizationRequest()
                      .setUsername(request.getUsername())
                      .setPassword(password)
                      .setStUuid(msp != null ? msp.getStUuid() : null)
                      .setTenantUuid(msp != null ? msp.getUuid() : null)
                      .setProductVersion(VersionService.getProductVersion().getShortVersion())
      );
      // The certificate is copied into the response only when the remote reports that fetching it
      // succeeded.
      return new MspConnectResponse()
              .setResult(response.getResult())
              .setReason(response.getReason())
              .setCertificateDto(response.isGetCertificateOK() ? response.getCertificate() : null);
    } catch (Throwable t) {
      if (t.getCause() instanceof org.apache.http.conn.ConnectTimeoutException) {//no able to reach host
        return MspConnectResponse.connectTimeout();
      }
      if (t.getCause() instanceof MultitenancyManagementException) {
        return MspConnectResponse.incompatibleProduct();
      }
      throw new MspManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public MspConnectResponse saveMspInfo(MspConnectRequest request) throws MspManagementException {
    try {
      MSPInfo msp = mspService.getMSP();

      // A null request with a stored record reuses every stored value, which makes a reconnect
      // with saved settings possible; otherwise the same placeholder rule as in
      // connectAndGetCertificate applies.
      String password = (request == null && msp != null)
              || (msp!= null && "$FAKE_PASSWORD$".equals(request.getPassword()) && isStoredEndpoint(msp, request))
              ? msp.getPassword() : request.getPassword();
      String host = request == null && msp != null ? msp.getHost() : request.getHost();
      int port = request == null && msp != null ? msp.getPort() : request.getPort();
      String username = request == null && msp != null ? msp.getUsername() : request.getUsername();

      ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(
              host, port, 5000, 120000);
      MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);

      GetMspInfoResponse response = multitenancyManagement.getMspInfo(
              new CheckRemoteTenantAuthorizationRequest()
                      .setUsername(username)
                      .setPassword(password)
                      .setStUuid(msp != null ? msp.getStUuid() : null)
                      .setTenantUuid(msp != null ? msp.getUuid() : null)

      );

      // The local record is replaced only when the remote returns details; host, port, username
      // and password come from this call, everything else from the remote, and both change flags
      // are reset to false.
      if (response.getMspInfo() != null) {
        MSPInfo mspInfo = new MSPInfo()
                .setName(response.getMspInfo().getName())
                .setUuid(response.getMspInfo().getUuid())
                .setStUuid(response.getMspInfo().getStUuid())
                .setHost(host)
                .setPort(port)
                .setListeningPort(response.getMspInfo().getListeningPort())
                .setUsername(username)
                .setPassword(password)
                .setContactEmail(response.getMspInfo().getContactEmail())
                .setContactPhone(response.getMspInfo().getContactPhone())
                .setWebsite(response.getMspInfo().getWebsite())
                .setIsUserCredentialChanged(false)
                .setIsNewSSLCertificateInstalled(false);
        // add certificate
        CertificateUtils.generateCertificateFile(response.getCertificate(), "tomcat/cert/msp.cert");

        // Saved after the certificate file is written, so a failure while writing it leaves the
        // previous record untouched.
        mspService.saveMSP(mspInfo);
      }
      // On success addConnection re-reads the record just saved and its result is returned;
      // otherwise the remote result and reason pass through unchanged.
      return response.isOK() ?
                      addConnection() :
                      new MspConnectResponse().setResult(response.getResult()).setReason(response.getReason());

    } catch (Throwable t) {
      if (t.getCause() instanceof org.apache.http.conn.ConnectTimeoutException) {//no able to reach host
        return MspConnectResponse.connectTimeout();
      }
      if (t.getCause() instanceof MultitenancyManagementException) {
        return MspConnectResponse.incompatibleProduct();
      }
      throw new MspManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public void updateMspContactInfo(UpdateMspContactInfoDto request) throws MspManagementException {
    try {
      mspService.updateMSPInfo(request.getName(), request.getContactEmail(), request.getContactPhone(), request.getWebsite());
    } catch (Throwable t) {
      throw new MspManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public void notifySslCertificateChange() throws MspManagementException {
    try {
      mspService.updateMSPCertificateChanged();
    } catch (Throwable t) {
      throw new MspManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public void notifyTenantDisabled() throws MspManagementException {
    try {
      this.standaloneSocketConnectionService.setTenantDisabled(true);
    } catch (Throwable t) {
      throw new MspManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public void notifyMspRestartListening(int port) throws MspManagementException {
    try {
      if (port != -1) {
        mspService.updatePortChanged(port);
      } else {
        MSPInfo msp = mspService.getMSP();
        // The disabled warning is skipped while an incompatible-version alarm is still
        // undismissed, so the two alarms do not stack.
        if (!alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
          alerter.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisabledEvent(msp != null ? msp.getHost() : ""));
        }
      }
      // Set in both branches so the socket service reconnects after the remote restarts listening.
      this.standaloneSocketConnectionService.setMSPServerSocketRestart(true);
    } catch (Throwable t) {
      throw new MspManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public void notifyUserCredentialChange() throws MspManagementException {
    try {
      mspService.updateMSPCredentialChanged();
    } catch (Throwable t) {
      throw new MspManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public void removeMSP() throws MspManagementException {
    try {
      // Proceeds when there was never a connection (null) or when disconnect reports success; if
      // disconnect returns false nothing is removed.
      if(Objects.isNull(standaloneSocketConnectionService.isConnected())||standaloneSocketConnectionService.disconnect(alerter, settingsService)) {
        MSPInfo msp = mspService.getMSP();
        try {
          // The remote removal is best effort: any failure is only logged, and the local record is
          // still removed below.
          ExtDirectAdaptorBuilder adaptorBuilder = MspUtils.getAdaptorBuilder(
                  msp.getHost(), msp.getPort(), 5000, 5000);
          MultitenancyManagement multitenancyManagement = adaptorBuilder.build(MultitenancyManagement.class);
          multitenancyManagement.askRemoveRemoteTenant(new AskRemoveRemoteTenant()
                  .setStUuid(msp.getStUuid())
                  .setTenantUuid(msp.getUuid())
          );
        } catch (Throwable t) {
          alerter.error(t);
        }
        this.mspService.removeMSP();
      }
    } catch (Throwable t) {
      throw new MspManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public MspInfoDto getMspInfo() throws MspManagementException {
    try {
      MSPInfo msp = mspService.getMSP();
      MspInfoDto dto = null;
      if (msp!= null) {
        dto = new MspInfoDto()
                .setHost(msp.getHost())
                .setPort(msp.getPort())
                .setUsername(msp.getUsername())
                .setContactEmail(msp.getContactEmail())
                .setContactPhone(msp.getContactPhone())
                .setWebsite(msp.getWebsite())
                .setConnected(this.standaloneSocketConnectionService.isConnected());
      }
      return dto;
    } catch (Throwable t) {
      throw new MspManagementException(t);
    }
  }


  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public MspConnectResponse addConnection() throws MspManagementException {
    // Declared outside the try so the catch block can name the host in its alarm.
    MSPInfo msp = null;
    try {
      msp = mspService.getMSP();
      // With no stored record this throws, which leads to the disconnected alarm and an
      // MspManagementException below.
      ValidationUtils.assertNotNull(msp, "common.no.item");
      CheckRemoteTenantAuthorizationResponseDto response = MspUtils.checkRemoteAuthorization(mspService.getMSP());

      if (response.isOK()) {
        // -1 means the remote reported no listening port; the port is persisted only when it
        // differs, e.g. stored 8443 and reported 9443 triggers an update.
        if (response.getListeningPort() != -1 && msp.getListeningPort() != response.getListeningPort()) {//different
          mspService.updatePortChanged(response.getListeningPort());
        }
        // Connects using the listening port from the response rather than the stored one.
        standaloneSocketConnectionService.addConnection(msp.getHost(), response.getListeningPort(), alerter, settingsService);
        return MspConnectResponse.ok();
      } else {
        // A tenant deleted on the remote side drops the local record; a disabled tenant raises a
        // warning unless an incompatible-version alarm is pending.
        if (AbstractConnectionResponse.RESULT.TENANT_DELETED == response.getResult()) {
          mspService.removeMSP();
        } else if (AbstractConnectionResponse.RESULT.TENANT_DISABLED == response.getResult()) {
          if (!alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
            alerter.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisabledEvent(msp.getHost()));
          }
        }
        return new MspConnectResponse()
            .setResult(response.getResult())
            .setReason(response.getReason());
      }

    } catch (Throwable t) {
      // Unlike the other methods, the throwable itself is tested here; these three transport
      // failures become results without raising an alarm.
      if (t instanceof MSPHandshakeException) {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CERTIFICATE_NOT_FOUND);
      } else if (t instanceof RpcConnectTimeoutException) {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CONNECTION_TIME_OUT);
      } else if (t instanceof RpcHttpHostConnectException) {
        return new MspConnectResponse().setResult(AbstractConnectionResponse.RESULT.CONNECTION_REFUSED);
      }
      // Any other failure raises a disconnected alarm; if raising it fails, that error is only
      // logged so the original throwable is still rethrown.
      try {
        if (!alerter.existNotDismissed(MSPIncompatibleVersionEvent.class)) {
          alerter.alarmWarning(EventConstants.SOURCE.MSP, new MSPDisconnectedEvent(msp != null ? msp.getHost() : "", t.getMessage()));
        }
      } catch (Throwable e) {
        alerter.error(e);
      }
      throw new MspManagementException(t);
    }
  }

  @Override
  @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
  @Licensed(property = LicensingConstants.PROPERTY.ALLOW_ADD_MSP, value = true)
  @Secured({ "PERMISSION_MANAGE_MSP" })
  public void disconnect() throws MspManagementException {
    try {
      if(Objects.isNull(standaloneSocketConnectionService.isConnected())){
        throw new MspManagementException("Not connected to MSP");
      }
      standaloneSocketConnectionService.disconnect(alerter, settingsService);
    } catch (Throwable t) {
      throw new MspManagementException(t);
    }
  }

  /**
   * Compares only host and port with the stored record (the ports are boxed for Objects.equals);
   * the username does not take part.
   */
  private static boolean isStoredEndpoint(MSPInfo msp, MspConnectRequest request) {
    return Objects.equals(msp.getHost(), request.getHost())
            && Objects.equals(msp.getPort(), request.getPort());
  }

}
