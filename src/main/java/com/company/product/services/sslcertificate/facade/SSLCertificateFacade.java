/*
 * Remote API facade for SSL certificate management: each public method is a permission-checked
 * remoting action that delegates to SslCertificateService, SettingsService or
 * ActiveDirectConnectService, and most wrap failures in SSLCertificateManagementException. toDto
 * turns certificate reads into DTOs and adds a days-to-expiry count. installNewCertificate takes
 * the uploaded files by position and can record a queue certificate type. For a new queue
 * certificate it polls the queue install before deciding whether the server install runs. The
 * queue type lives in the setting "system.product.queue.ssl.certificate.type", which
 * installNewCertificate and updateQueueCertificateType write and getQueueCertificateType reads.
 */
package com.company.product.services.sslcertificate.facade;

import com.company.product.api.services.core.dto.OperationCheckResponseDto;
import com.company.product.api.services.sslcertificate.SSLCertificateManagement;
import com.company.product.api.services.sslcertificate.SSLCertificateManagementException;
import com.company.product.api.services.sslcertificate.dto.InstallStateDto;
import com.company.product.api.services.sslcertificate.dto.SSLCertificateDto;
import com.company.product.constants.CommonConstants;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.misc.OperationCheckResponse;
import com.company.product.services.directconnect.active.core.ActiveDirectConnectService;
import com.company.product.services.settings.core.SettingServiceException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.sslcertificate.core.SslCertificateService;
import com.company.product.services.sslcertificate.core.call.GetSslCertificateResponse;
import com.company.product.services.sslcertificate.core.call.InstallSslCertificateRequest;
import com.company.product.services.sslcertificate.core.dto.InstallState;
import com.company.product.utils.DatetimeUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;
import org.thymeleaf.util.StringUtils;

@Service
@RemotingApiAction(SSLCertificateManagement.class)
public class SSLCertificateFacade implements SSLCertificateManagement {

    @Autowired
    private SslCertificateService sslCertificateService;
    @Autowired
    private DtoHelperService dtoHelperService;

    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    @Autowired
    private ActiveDirectConnectService activeDirectConnectService;

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_SSL_CERTIFICATE_CONFIGURATION")
    @Override
    public SSLCertificateDto getCurrentCertificate() throws SSLCertificateManagementException {
        try {
            GetSslCertificateResponse response = sslCertificateService.getCurrentSslCertificate();
            return toDto(response);
        } catch (Throwable t) {
            throw new SSLCertificateManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    @Override
    public SSLCertificateDto getCurrentIntermediateCertificate() throws SSLCertificateManagementException {
        try {
            GetSslCertificateResponse response = sslCertificateService.getCurrentSslIntermediateCertificate();
            // A null response is returned as null and never reaches toDto.
            if (response == null) {
                return null;
            }
            return toDto(response);
        } catch (Throwable t) {
            throw new SSLCertificateManagementException(t);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    @Override
    public void installNewCertificate(@N String privateKeyPassword,
                                      File[] files,
                                      @N String queueCertificateType
    ) throws SSLCertificateManagementException {
        // The files are positional: [0] is the key, [1] the certificate and an optional [2] the
        // intermediate, and any further entries are ignored. This check sits outside the try, so
        // the uploaded files are not deleted when it throws.
        if (files == null || files.length < 2) {
            throw new IllegalArgumentException("At least private key and certificate files must be uploaded");
        }

        try {
            File privateKeyFile = files[0];
            File certificateFile = files[1];
            File intermediateFile = files.length > 2 ? files[2] : null;

            // The password is trimmed before use, e.g. " secret " becomes "secret".
            InstallSslCertificateRequest request = new InstallSslCertificateRequest(
                    privateKeyFile,
                    StringUtils.trim(privateKeyPassword),
                    certificateFile,
                    intermediateFile);
            request.setAsync(true);

            // Store queue certificate type if provided
            if (queueCertificateType != null) {
                // A failed settings write is only printed, and the install goes on.
                try {
                    settingsService.setValue("system.product.queue.ssl.certificate.type", queueCertificateType);
                } catch (SettingServiceException e) {
                    e.printStackTrace();
                }

                // Only NEW_CERTIFICATE starts the queue install; any other type is just stored,
                // and the server install runs.
                if (CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE.NEW_CERTIFICATE.toString().equals(queueCertificateType)){
                    sslCertificateService.installQueueSslCertificate(request);

                    // Wait for the install to complete synchronously
                    InstallState state = null;
                    int maxWaitSeconds = 300; // 5 minutes timeout
                    int waitedSeconds = 0;
                
                    // Polls at most 300 times, one second apart, reading the queue state after
                    // each sleep; e.g. SUCCEEDED seen on the 12th read ends the wait after about
                    // 12 seconds.
                    while (waitedSeconds < maxWaitSeconds) {
                        try {
                            Thread.sleep(1000); // Check every second
                            waitedSeconds++;
                            state = sslCertificateService.getInstallQueueState();
                        
                            if (state.getState() == InstallState.STATE.SUCCEEDED ||
                                state.getState() == InstallState.STATE.FAILED) {
                                break;
                            }
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag and stops waiting; state keeps the last
                            // value read, if any.
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                
                    // SUCCEEDED returns without installing the server certificate, and FAILED
                    // throws with the stored reason. Any other state after 300 seconds, such as
                    // RUNNING, falls through to the server install below.
                    if (state.getState() == InstallState.STATE.SUCCEEDED) {
                        return; // Success
                    } else if (state.getState() == InstallState.STATE.FAILED) {
                        throw new SSLCertificateManagementException(
                                "Failed to install queue SSL certificate: " + state.getFailureReason());
                    }
                }
            }

            // proceed to install the certificate
            sslCertificateService.installSslCertificate(request);
        } catch (Exception e) {
            // on exception, cleanup file
            for (File file : files) {
                // Any exception, including the queue failure thrown above, deletes every uploaded
                // file before being wrapped.
                FileUtils.deleteQuietly(file);
            }
            throw new SSLCertificateManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    @Override
    public OperationCheckResponseDto canInstallNewCertificate() throws SSLCertificateManagementException {
        try {
            // The blocking items and owning job both come from the direct-connect service and are
            // copied into the DTO.
            OperationCheckResponse response = activeDirectConnectService.canInstallNewCertificate();
            return dtoHelperService.create(response.getBlockingItems(), response.getOwningJob());
        } catch (Exception e) {
            throw new SSLCertificateManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    @Override
    public void dismissState() throws SSLCertificateManagementException {
        sslCertificateService.dismissState();
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    @Override
    public InstallStateDto getInstallState() {
        InstallState state = sslCertificateService.getInstallState();

        // convertTo maps the internal state enum onto the DTO enum; the failure reason is copied
        // unchanged.
        return new InstallStateDto()
                .setState(DtoHelperService.convertTo(InstallStateDto.STATE.class, state.getState()))
                .setFailureReason(state.getFailureReason());
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    @Override
    public void updateQueueCertificateType() {
        try {
            // Resets the stored queue type to SELF_SIGNED; a write failure is printed and
            // swallowed, so callers never see an error.
            settingsService.setValue("system.product.queue.ssl.certificate.type", String.valueOf(CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE.SELF_SIGNED));
        } catch (SettingServiceException e) {
            e.printStackTrace();

        }

    }


    private SSLCertificateDto toDto(GetSslCertificateResponse response) {
        // The expiry count is the day difference from now to notAfter plus one; e.g. a difference
        // of 29 is reported as 30.
        long expireDays = DatetimeUtils.getDateDifferenceDays(DateTime.now().getMillis(), response.getNotAfter().getMillis()) + 1;

        // A response without a queue certificate type is reported as SELF_SIGNED.
        return new SSLCertificateDto()
                .setIssuedBy(response.getIssuedBy())
                .setIssuedTo(response.getIssuedTo())
                .setSerialNumber(response.getSerialNumber())
                .setNotBefore(response.getNotBefore())
                .setNotAfter(response.getNotAfter())
                .setExpireDays(expireDays)
                .setServerTime(DatetimeUtils.getCurrentDatetime())
                .setFingerprint(response.getFingerprint())
                .setQueueCertificateType(response.getQueueCertificateType() != null ? response.getQueueCertificateType().toString() : CommonConstants.QUEUE_SSL_CERTIFICATE_TYPE.SELF_SIGNED.toString());
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    @Override
    public InstallStateDto getInstallQueueState() {
        // Same mapping as getInstallState, but reading the queue install's state.
        InstallState state = sslCertificateService.getInstallQueueState();

        return new InstallStateDto()
                .setState(DtoHelperService.convertTo(InstallStateDto.STATE.class, state.getState()))
                .setFailureReason(state.getFailureReason());
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_MANAGE_SSL_CERTIFICATE_CONFIGURATION")
    @Override
    public void dismissQueueState() throws SSLCertificateManagementException {
        sslCertificateService.dismissQueueState();
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Secured("PERMISSION_VIEW_SSL_CERTIFICATE_CONFIGURATION")
    public String getQueueCertificateType() throws SSLCertificateManagementException {
        try {
            // Returns the stored setting text as is, with no default applied.
            return settingsService.getValue("system.product.queue.ssl.certificate.type");
        } catch (Throwable t) {
            throw new SSLCertificateManagementException(t);
        }
    }
}
