/*
 * Handles a failed refresh of a discovery item by logging the error, reporting it either as an
 * alarm or as an alert attached to the item, and then marking the item inaccessible. The reporting
 * step picks an ErrorEventProvider from the exception's class and type, so each recognised failure
 * gets its own event text. Anything unrecognised falls back to the internal-error provider.
 * Whether an alarm or an alert is raised depends on the request's preferred error target.
 */
package com.company.product.hypervisors.nimble.discovery.core.exception.handler;

import com.company.product.hypervisors.nimble.discovery.core.exception.HpeNimbleDiscoveryException;
import com.company.product.hypervisors.nimble.discovery.core.model.HpeNimbleDiscoveryItem;
import com.company.product.hypervisors.nimble.discovery.core.operation.CrudDiscoveryItemOperation;
import com.company.product.lib.nimble.error.handler.HpeNimbleApiException;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.state.Alert;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.core.model.AbstractEvent;
import com.company.product.services.hypervisor.core.HypervisorDiscoveryServiceException;
import com.company.product.services.hypervisor.core.call.RefreshRequest;
import com.company.product.services.hypervisor.core.operation.ManageStateOperation;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.Utils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class DiscoveryItemRefreshErrorHandler {
    /**
     * Alerter chosen by the AlerterDiscovery qualifier; used both to log errors and to raise
     * alarms.
     */
    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter<EventConstants.SOURCE> alerter;

    @Autowired
    private ManageStateOperation manageStateOperation;
    @Autowired
    private CrudDiscoveryItemOperation crudOperation;

    @Autowired
    private IncorrectCredentialEventProvider incorrectCredentialEventProvider;

    @Autowired
    private ServerCannotConnectEventProvider cannotConnectEventProvider;

    @Autowired
    private DuplicateEntryEventProvider duplicateEntryEventProvider;

    @Autowired
    private InternalErrorEventProvider internalErrorEventProvider;

    @Autowired
    private InsufficientPermissionEventProvider insufficientPermissionEventProvider;

    @Autowired
    private SystemNotSupportedErrorProvider systemNotSupportedErrorProvider;

    @Autowired
    private GenericResolver gr;

    /**
     * Expects the request to hold an HpeNimbleDiscoveryItem; any other item type fails the cast
     * with ClassCastException.
     */
    public void handle(Throwable exception, RefreshRequest request) {
        HpeNimbleDiscoveryItem discoveryItem = (HpeNimbleDiscoveryItem) request.getDiscoveryItem();

        alerter.error(exception);
        notifyEvent(exception, request);
        // Notification runs first, on the request's own instance; the state change is then applied
        // to the object returned by reattach rather than to that instance.
        discoveryItem = gr.reattach(discoveryItem);
        crudOperation.changeDiscoveryItemState(discoveryItem, Stateful.STATE.INACCESSIBLE);
    }

    private void notifyEvent(Throwable exception, RefreshRequest request) {
        HpeNimbleDiscoveryItem discoveryItem = (HpeNimbleDiscoveryItem) request.getDiscoveryItem();
        ErrorEventProvider errorEventProvider = getErrorEventProvider(exception);
        // Alarms go straight to the alerter, while alerts are attached to the item's state. A
        // failure to attach is only logged, so handle still goes on to mark the item inaccessible.
        if (request.getPreferredErrorTarget().isAlarm()) {
            AbstractEvent alarm = errorEventProvider.createAlarm(discoveryItem, exception);
            alerter.alarmError(EventConstants.SOURCE.DISCOVERY, alarm);
        } else {
            Alert alert = errorEventProvider.createAlert(discoveryItem, exception);
            try {
                manageStateOperation.attachAlert(discoveryItem, alert);
            } catch (HypervisorDiscoveryServiceException e) {
                alerter.error(e);
            }
        }
    }

    /**
     * DUPLICATE_DISCOVERY_ITEM and VERSION_NOT_SUPPORTED discovery exceptions, and
     * UNAUTHENTICATED, UNAUTHORIZED and SERVICE_UNAVAILABLE API exceptions, each get a dedicated
     * provider. Any other type of those two exception classes falls through to the internal-error
     * provider without the connection check. For example, a DISCOVERY_NOT_FOUND exception yields
     * internalErrorEventProvider.
     */
    private ErrorEventProvider getErrorEventProvider(Throwable exception) {
        if (exception instanceof HpeNimbleDiscoveryException) {
            HpeNimbleDiscoveryException discoveryException = (HpeNimbleDiscoveryException)exception;
            if (discoveryException.getExceptionType() == HpeNimbleDiscoveryException.ExceptionType.DUPLICATE_DISCOVERY_ITEM) {
                return duplicateEntryEventProvider;
            } else if (discoveryException.getExceptionType() == HpeNimbleDiscoveryException.ExceptionType.VERSION_NOT_SUPPORTED) {
                return systemNotSupportedErrorProvider;
            }
        } else if (exception instanceof HpeNimbleApiException) {
            HpeNimbleApiException apiException = (HpeNimbleApiException)exception;
            if (apiException.getType() == HpeNimbleApiException.ExceptionType.UNAUTHENTICATED) {
                return incorrectCredentialEventProvider;
            } else if (apiException.getType() == HpeNimbleApiException.ExceptionType.UNAUTHORIZED) {
                return insufficientPermissionEventProvider;
            } else if (apiException.getType() == HpeNimbleApiException.ExceptionType.SERVICE_UNAVAILABLE) {
                return cannotConnectEventProvider;
            }
        } else if (isServerDisconnectException(exception)) {
            return cannotConnectEventProvider;
        }
        return internalErrorEventProvider;
    }

    boolean isServerDisconnectException(Throwable exception) {
        return Utils.isConnectionException(exception);
    }
}
