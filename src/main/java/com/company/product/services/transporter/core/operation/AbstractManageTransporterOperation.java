/*
 * Applies an edit request to a stored transporter host and checks the license limit before hosts
 * are added. update loads the host and takes an exclusive edit lock unless the host is held only
 * by a shared lock. It then copies the request fields, lets subclasses adjust deployment data
 * through updateDeploymentInfo, and either marks the host change-pending or applies the edits at
 * once. Finally it saves, logs, publishes an edit event, may trigger load rebalancing, and
 * releases the lock in finally.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.api.licensing.LicensingConstants;
import com.company.product.services.event.EventConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.core.LicensingService;
import com.company.product.services.licensing.core.exception.LicensingServiceException;
import com.company.product.services.transporter.core.call.AddTransporterRequest;
import com.company.product.services.transporter.core.call.EditTransporterResponse;
import com.company.product.services.transporter.core.event.TransporterEditedEvent;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.StateInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockResult;
import com.company.product.services.util.logging.Options;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.ValidationUtils;

import java.sql.Time;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractManageTransporterOperation extends AbstractTransporterOperation {

    @Autowired
    protected LicensingService licensingService;

    /**
     * The monitor is per instance, not static, so it only serializes assertCanAdd calls made on
     * this same object.
     */
    private final Object CREATE_LOCK = new Object();
    /**
     * Owner label for the edit lock taken by update, built once when the class loads.
     */
    protected static final LockOwner LOCK_OWNER = toLockOwner(Lang.get("services.transporter.lock.create"));

    /**
     * Holds the monitor while reading the current host count and checking it against the licensed
     * maximum. The monitor is released before any host is created, so the check alone does not
     * reserve a slot.
     */
    protected void assertCanAdd() throws LicensingServiceException {
        synchronized (CREATE_LOCK) {
            final Integer instanceCount = gr.getInstanceCount(TransporterHost.class);
            licensingService.assertCanAddMore(LicensingConstants.PROPERTY.SYS_MAX_TRANSPORTER_COUNT, instanceCount);
        }
    }

    public EditTransporterResponse update(AddTransporterRequest request) throws TransporterServiceException {
        LockResult lock = null;
        try {
            TransporterHost th = gr.get(TransporterHost.class, request.getId());
            ValidationUtils.assertNotNull(th, "common.no.item");

            // If another operation holds only a shared lock on the host, the edit runs without a
            // lock and lock stays null. Otherwise the exclusive lock must be granted or an
            // exception aborts the edit.
            lock = shouldSkipEditLock(th) ? null : lockObjectOnlyExclusively(th, LOCK_OWNER, LockingConstants.LOCK_REASON.EDIT_TRANSPORTER);

            // The change flags are computed before the setters below overwrite the host. A null
            // request value counts as unchanged; for example, a request of 5 against a stored 3
            // sets the flag.
            boolean maxLoadFactorHasChanged = request.getLoadFactor() != null && !request.getLoadFactor().equals(th.getLoadFactor());
            boolean additionalLoadFactorHasChanged = request.getAdditionalLoadFactor() != null && !request.getAdditionalLoadFactor().equals(th.getAdditionalLoadFactor());
            boolean loadFactorHasChanged = maxLoadFactorHasChanged || additionalLoadFactorHasChanged;

            // An empty name leaves the stored name as it is.
            if (!StringUtils.isEmpty(request.getName())) {
                th.setName(request.getName());
            }
            if (request.getAllowRepositoryManagementCapability() != null) {
                th.setAllowRepositoryManagementCapability(request.getAllowRepositoryManagementCapability());
            }
            if (request.getAllowVmwarevSphereCapability() != null) {
                th.setAllowVmwarevSphereCapability(request.getAllowVmwarevSphereCapability());
            }
            if (request.getMasterPassword() != null) {
                RuntimeInfo runtimeInfo = th.getRuntimeInfo();
                final String requestMasterPassword = request.getMasterPassword();
                final boolean noKey = StringUtils.isEmpty(request.getPreSharedKey());
                // This placeholder value keeps the stored password and key unchanged, while the
                // fingerprint below is still replaced.
                if (!"$FAKE_PASSWORD$".equals(requestMasterPassword)) {
                    // An empty password clears the stored one to null.
                    runtimeInfo.setPassword(StringUtils.isEmpty(requestMasterPassword) ? null : requestMasterPassword);
                    final String key;
                    // With no pre-shared key in the request, a stored key is kept. A non-empty
                    // request key replaces it, and if neither exists the key stays null.
                    if (noKey && ((runtimeInfo.getKey() != null))) {
                        key = runtimeInfo.getKey();
                    } else {
                        key = noKey ? null : request.getPreSharedKey();
                    }
                    runtimeInfo.setKey(key);
                }
                runtimeInfo.setFingerprint(request.getFingerprint());
            }

            if (request.getType() != null) {
                th.setType(request.getType());
            }

            // The request's date-time is split in two: the date is stored at 23:59:59.999 of that
            // day, and the time of day is stored separately. For example, 14:30:05 gives that date
            // at 23:59:59.999 and a start time of 14:30:05.
            final DateTime disableDebugLoggingDate = request.getDisableDebugLoggingDate();

            // Unlike the guarded fields above, these are copied unconditionally, so a null in the
            // request overwrites the stored value, load factors included.
            th
                .setDescription(request.getDescription())
                .setPort(request.getPort())
                .setDataPortRangeStart(request.getDataPortRangeStart())
                .setDataPortRangeEnd(request.getDataPortRangeEnd())
                .setLoadFactor(request.getLoadFactor())
                .setAdditionalLoadFactor(request.getAdditionalLoadFactor())
                .setLoggingLevel(request.getLoggingLevel())
                .setDisableDebugLoggingDate(disableDebugLoggingDate != null ? disableDebugLoggingDate.withTime(23, 59, 59, 999) : null)
                .setDisableDebugLoggingDateStartTime(disableDebugLoggingDate != null ? new Time(disableDebugLoggingDate.getHourOfDay(), disableDebugLoggingDate.getMinuteOfHour(), disableDebugLoggingDate.getSecondOfMinute()) : null)
                .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone())
                .setDisableDebugLoggingDateTimezone(request.getDisableDebugLoggingDateTimezone())
                .setUpdated(DatetimeUtils.getCurrentDatetime())
                .setIsProxyTransporter(request.isProxyTransporter());

            // Runs after the plain fields are copied and before the change status is decided, so
            // subclass changes take part in areCriticalChanges.
            updateDeploymentInfo(th, request);

            // Any alert on the host is cleared on every edit, whichever branch follows.
            th.getStateInfo().setAlert(null);

            // Critical edits or a certificate change are not applied here; the host is only marked
            // change-pending. All other edits are applied immediately.
            if (th.areCriticalChanges() || request.isChangeCertificate()) {
                th.getStateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.CHANGE_PENDING);
            } else {
                th.applyEditChanges();
            }

            // The instance returned by save is used from here on for logging, the event and the
            // response.
            th = gr.save(th);
            alerter.l7info(Options.prefixedBy(th), "services.transporter.modified", th.getName(), th.toString());
            alerter.eventInfo(EventConstants.SOURCE.TRANSPORTER, new TransporterEditedEvent(th));

            // Load rebalancing is triggered only when a load factor changed and the edits took
            // effect now, not when they are pending.
            if (loadFactorHasChanged && !th.getStateInfo().getChangeStatus().hasChanges()) {
                transporterService.handleTransporterLoadChanged();
            }
            return new EditTransporterResponse(th);

        } catch (Throwable t) {
            // Every failure, including validation and locking, reaches callers as a
            // TransporterServiceException.
            throw new TransporterServiceException(t);
        } finally {
            // Releases the edit lock on both success and failure paths; lock is null when locking
            // was skipped or never reached.
            lockService.unlock(lock);
        }
    }

    /**
     * Default hook that changes nothing; subclasses override it to apply request data specific to
     * their deployment.
     */
    protected void updateDeploymentInfo(TransporterHost th, AddTransporterRequest request)
        throws TransporterServiceException {

    }

}
