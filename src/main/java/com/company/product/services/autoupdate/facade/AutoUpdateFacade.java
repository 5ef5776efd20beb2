/*
 * Exposes the product's auto-update operations through the remoting API and passes each call to
 * AutoUpdateService. The mutating calls that start work first run guard checks on maintenance and
 * OS support, then build an asynchronous request tagged as user-initiated. Service exceptions are
 * wrapped in AutoUpdateManagementException, while guard failures and schedule validation errors
 * are thrown before any try block. Read calls turn the service's internal state and pre-check
 * results into API DTOs. The only state kept here is the injected collaborators, so calls need no
 * set order, though progress is read through getState after a start call returns.
 */
package com.company.product.services.autoupdate.facade;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.autoupdate.AutoUpdateManagement;
import com.company.product.api.services.autoupdate.AutoUpdateManagementException;
import com.company.product.api.services.autoupdate.dto.ApplyScheduleUpdateRequest;
import com.company.product.api.services.autoupdate.dto.AutoUpdateStateDto;
import com.company.product.api.services.autoupdate.dto.PreCheckAutoUpdateResponseDto;
import com.company.product.api.services.autoupdate.dto.TransporterReason;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.authentication.core.AuthenticationService;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.autoupdate.core.AutoUpdateNotSupportedException;
import com.company.product.services.autoupdate.core.AutoUpdateService;
import com.company.product.services.autoupdate.core.AutoUpdateServiceException;
import com.company.product.services.autoupdate.core.MaintenanceHasEndedException;
import com.company.product.services.autoupdate.core.call.ApplyScheduleSettingsRequest;
import com.company.product.services.autoupdate.core.call.StartDownloadInstallerRequest;
import com.company.product.services.autoupdate.core.call.StartFullAutoUpdateRequest;
import com.company.product.services.autoupdate.core.call.StartUpdateProductAndTransportersRequest;
import com.company.product.services.autoupdate.core.call.StartUpdateRemoteTransportersRequest;
import com.company.product.services.autoupdate.core.dto.AutoUpdateState;
import com.company.product.services.autoupdate.core.dto.PreCheckAutoUpdateResponse;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.request.AbstractRequest;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(AutoUpdateManagement.class)
public class AutoUpdateFacade implements AutoUpdateManagement {

    /**
     * Every operation is delegated to this service; the facade itself keeps no update state.
     */
    @Autowired
    private AutoUpdateService autoUpdateService;

    /**
     * Used only by failToUpdate to record incoming failure messages.
     */
    @Autowired
    @Qualifier("AlerterAutoUpdate")
    private Alerter alerter;
    /**
     * Consulted only for whether maintenance has ended, which blocks every start operation.
     */
    @Autowired
    private LicensingService licensingService;
    /**
     * Supplies the logged-in user who is recorded as the initiator of a scheduled update.
     */
    @Autowired
    private AuthenticationService authenticationService;

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_AUTO_UPDATE, value = true)
    @Secured("PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE")
    public void checkUpdate() throws AutoUpdateManagementException {
        // Unlike the other wrappers this catches Throwable, so Errors raised during the check also
        // come back as AutoUpdateManagementException.
        try {
            autoUpdateService.checkUpdate();
        } catch (Throwable t) {
            throw new AutoUpdateManagementException(t);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_AUTO_UPDATE, value = true)
    @Secured("PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE")
    public void startFullAutoUpdate() throws AutoUpdateManagementException {
        // These guards sit outside the try block, so the catch below never wraps their exceptions.
        // The maintenance message is filled with the sales email from VersionService.
        if (licensingService.isMaintenanceHasEnded()) {
            throw new MaintenanceHasEndedException(Lang.get("autoupdate.maintenace.ended.note",
                            VersionService.getProductVersion().getSalesEmail()));
        }

        if (!autoUpdateService.isSupportCurrentOS()) {
            throw new AutoUpdateNotSupportedException(Lang.get("autoupdate.os.not.supported"));
        }

        try {
            // Async is set to true, so the service call is expected to return once the run is
            // started; progress is then read through getState.
            StartFullAutoUpdateRequest request = new StartFullAutoUpdateRequest();
            request
                            .setAsync(true)
                            .setInitiator(AbstractRequest.INITIATOR.USER);

            autoUpdateService.startFullAutoUpdate(request);
        } catch (Exception e) {
            throw new AutoUpdateManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_AUTO_UPDATE, value = true)
    @Secured("PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE")
    public void startDownload() throws AutoUpdateManagementException {
        // Same guards as startFullAutoUpdate: maintenance first, then OS support, both thrown
        // unwrapped.
        if (licensingService.isMaintenanceHasEnded()) {
            throw new MaintenanceHasEndedException(Lang.get("autoupdate.maintenace.ended.note",
                            VersionService.getProductVersion().getSalesEmail()));
        }

        if (!autoUpdateService.isSupportCurrentOS()) {
            throw new AutoUpdateNotSupportedException(Lang.get("autoupdate.os.not.supported"));
        }

        try {
            StartDownloadInstallerRequest request = new StartDownloadInstallerRequest();
            request.setAsync(true)
                   .setInitiator(AbstractRequest.INITIATOR.USER);

            autoUpdateService.startDownloadInstaller(request);
        } catch (Exception e) {
            throw new AutoUpdateManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_AUTO_UPDATE, value = true)
    @Secured("PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE")
    public void startUpdate() throws AutoUpdateManagementException {
        // Same unwrapped guards as the other start methods, checked before the
        // product-and-transporters request is built.
        if (licensingService.isMaintenanceHasEnded()) {
            throw new MaintenanceHasEndedException(Lang.get("autoupdate.maintenace.ended.note",
                            VersionService.getProductVersion().getSalesEmail()));
        }

        if (!autoUpdateService.isSupportCurrentOS()) {
            throw new AutoUpdateNotSupportedException(Lang.get("autoupdate.os.not.supported"));
        }

        try {
            StartUpdateProductAndTransportersRequest request = new StartUpdateProductAndTransportersRequest();
            request.setAsync(true)
                   .setInitiator(AbstractRequest.INITIATOR.USER);

            autoUpdateService.startUpdateProductAndTransporters(request);
        } catch (Exception e) {
            throw new AutoUpdateManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_AUTO_UPDATE, value = true)
    @Secured("PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE")
    public void startUpdateRemoteTransporters() throws AutoUpdateManagementException {
        // Only the maintenance guard runs here; there is no isSupportCurrentOS check before remote
        // transporters are updated.
        if (licensingService.isMaintenanceHasEnded()) {
            throw new MaintenanceHasEndedException(Lang.get("autoupdate.maintenace.ended.note",
                            VersionService.getProductVersion().getSalesEmail()));
        }

        try {
            StartUpdateRemoteTransportersRequest request = new StartUpdateRemoteTransportersRequest();
            request.setAsync(true)
                   .setInitiator(AbstractRequest.INITIATOR.USER);

            autoUpdateService.startUpdateRemoteTransporters(request);
        } catch (Exception e) {
            throw new AutoUpdateManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE")
    public void stopAll() throws AutoUpdateManagementException {
        try {
            // Carries no @Licensed annotation, unlike the start methods, so the only gate on this
            // call is the manage permission.
            autoUpdateService.stopAll();
        } catch (Exception e) {
            throw new AutoUpdateManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_AUTO_UPDATE, value = true)
    @Secured("PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE")
    public void applyScheduleUpdate(ApplyScheduleUpdateRequest request)
                    throws AutoUpdateManagementException {
        // Checks run in order: request, start, timezone, notifyUsers. The first missing value
        // stops the call before any parsing.
        ValidationUtils.assertNotNull(request, "common.error.empty.value", "request");
        ValidationUtils.assertNotEmpty(request.getStart(), "common.error.empty.value",
                        "applyScheduleUpdateRequest.start");
        ValidationUtils.assertNotEmpty(request.getTimezone(), "common.error.empty.value",
                        "applyScheduleUpdateRequest.timezone");
        ValidationUtils.assertNotNull(request.getNotifyUsers(), "common.error.empty.value",
                        "applyScheduleUpdateRequest.notifyusers");

        String start = request.getStart();
        String timezoneStr = request.getTimezone();
        try {
            // The pattern has no zone and the formatter keeps the JVM default zone, so "2030-01-15
            // 09:30" is first read as a local wall-clock time on the server.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
            // timezone string does not fail here and is treated as GMT.
            DateTimeZone timezone = DateTimeZone.forTimeZone(TimeZone.getTimeZone(timezoneStr));
            // parse(String) reads from the start of the text and ignores anything after the match,
            // so "2030-01-15 09:30xyz" is accepted.
            DateTime startDate = new DateTime(sdf.parse(start));

            DateTime effectiveDate = startDate;
            // The parsed instant is passed through DatetimeUtils.changeTimezone with the requested
            // zone before being compared with the current time in that same zone.
            effectiveDate = DatetimeUtils.changeTimezone(effectiveDate, timezone);

            DateTime now = new DateTime().withZone(timezone);
            // A start equal to now passes; only a strictly earlier time is rejected. This
            // IllegalArgumentException and the one for a parse failure are thrown outside the
            // second try, so callers receive them unwrapped.
            if (effectiveDate.isBefore(now)) {
                throw new IllegalArgumentException(
                                Lang.get("autoupdate.error.schedule.datetime.earlier.than.current"));
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException(Lang.get("autoupdate.error.schedule.datetime.invalid"));
        }

        try {
            // The parsed dates are used only for validation; the service receives the original
            // start and timezone strings unchanged.
            User user = authenticationService.getLoggedUser();
            ApplyScheduleSettingsRequest applyRequest = new ApplyScheduleSettingsRequest();
            applyRequest.setStart(request.getStart())
                        .setTimezone(request.getTimezone())
                        .setInitiatedUser(user)
                        .setNotifyUsers(request.getNotifyUsers());
            // Any failure while reading the user or saving the schedule is wrapped in
            // AutoUpdateManagementException.
            autoUpdateService.applyScheduleSettings(applyRequest);
        } catch (Exception e) {
            throw new AutoUpdateManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE")
    public void dismissState() throws AutoUpdateManagementException {
        try {
            // Carries no @Licensed annotation, so a dismiss can go through under the manage
            // permission alone.
            autoUpdateService.dismissState();
        } catch (Exception e) {
            throw new AutoUpdateManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false, disableBuffering = true)
    @Secured("PERMISSION_VIEW_PRODUCT_AUTO_UPDATE")
    public boolean checkOnlineSourceHandshake() throws AutoUpdateManagementException {
        try {
            // Only AutoUpdateServiceException is wrapped; runtime exceptions from the handshake
            // reach the caller as they are.
            return autoUpdateService.checkOnlineSourceHandshake();
        } catch (AutoUpdateServiceException e) {
            throw new AutoUpdateManagementException(e);
        }
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_VIEW_PRODUCT_AUTO_UPDATE")
    public boolean checkUpdateByServer() throws AutoUpdateManagementException {
        // Returns the service's isCheckUpdateByServerFailed flag directly, with no wrapping or
        // change.
        return autoUpdateService.isCheckUpdateByServerFailed();
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    public AutoUpdateStateDto getState() {
        // This method carries no @Secured annotation and no tenant restriction; it only reads
        // state and turns it into a DTO.
        AutoUpdateState state = autoUpdateService.getState();
        // Both enums are converted to DTO types through DtoHelperService. Progress is 0 when no
        // progress listener is attached, so the client still gets a number before work starts.
        return new AutoUpdateStateDto()
                                        .setState(
                                                        DtoHelperService.convertTo(AutoUpdateStateDto.STATE.class, state.getState()))
                                        .setUpdatingState(DtoHelperService.convertTo(AutoUpdateStateDto.UPDATING_STATE.class, state.getUpdatingState()))
                                        .setFailureReason(state.getFailureReason())
                                        .setProgress(
                                                        state.getProgressListener() != null
                                                                        ? state.getProgressListener().getCurrentProgress()
                                                                        : 0)
                                        .setExecutionId(state.getExecutionId())
                                        .setTransporterUpdatedCount(state.getTransporterUpdatedCount())
                                        .setTransporterTotal(state.getTransporterTotal());
    }

    @Override
    @RemotingApiMethod(isMasterTenantAllowed = true, isTenantAllowed = false)
    @Licensed(property = LicensingConstants.PROPERTY.SYS_CAN_USE_AUTO_UPDATE, value = true)
    @Secured("PERMISSION_MANAGE_PRODUCT_AUTO_UPDATE")
    public PreCheckAutoUpdateResponseDto preCheckAutoUpdate() throws AutoUpdateManagementException {
        try {
            // getWontUpdateList and getReasonList are read as parallel lists matched by index.
            PreCheckAutoUpdateResponse response = autoUpdateService.preCheckAutoUpdate();
            List<TransporterHost> hosts = response.getWontUpdateList();
            List<String> reasons = response.getReasonList();
            List<String> result = new ArrayList<>();
            List<TransporterReason> reasonList = new ArrayList<>();
            // For each host i, reasons.get(i) is used. If the reason list is shorter, the call
            // throws IndexOutOfBoundsException, which is wrapped below. With no hosts, both output
            // lists stay empty.
            for (int i = 0; i < hosts.size(); i++) {
                TransporterHost th = hosts.get(i);
                // Example: host "A" with reason "offline" yields one localized text line built
                // from "A" and "offline". It also yields a TransporterReason with name "A" and
                // reason "offline".
                result
                                .add(Lang.get("autoupdate.update.remote.transporter.precheck.text",
                                                th.getName(), reasons.get(i)));
                reasonList
                                .add(new TransporterReason()
                                                .setTransporterName(th.getName()).setReason(reasons.get(i)));
            }

            // Total and the IO-filter flag are copied from the service response unchanged; only
            // the host list is reshaped.
            return new PreCheckAutoUpdateResponseDto()
                            .setWontUpdateList(result)
                            .setTotal(response.getTotal())
                            .setReasonList(reasonList)
                            .setHasIoFilter(response.isHasIoFilter());
        } catch (Exception e) {
            throw new AutoUpdateManagementException(e);
        }
    }

    @RemotingApiMethod(isMasterTenantAllowed = true)
    @Override
    public void failToUpdate(String failureReason) {
        // Every incoming failure is logged at info level, whatever the current state.
        alerter.info(Lang.get("autoupdate.fail.to.update.message.received", failureReason));
        // The state is read from getStateCopy rather than getState. Calling equals on the constant
        // avoids a NullPointerException if the state is null.
        AutoUpdateState.STATE state = autoUpdateService.getStateCopy().getState();
        // The failure is applied only while the product itself is updating; in any other state the
        // message is logged and nothing else changes.
        if (AutoUpdateState.STATE.UPDATING_PRODUCT.equals(state)) {
            autoUpdateService.failToUpdateProduct(failureReason, true);
        }
    }
}
