/*
 * Runs an item recovery for an existing session on a background task and reports its lifecycle as
 * events. run only queues the work; doRecover registers an operation in the session context, sends
 * a started event, builds the session-specific request through createSession and passes it to the
 * session's recover call. Progress, start and completion events are built by the subclass hooks,
 * and errors while sending them are logged rather than propagated. A stop callback on the
 * registered request sets a stop flag on the session request. The session is closed after both
 * success and failure.
 */
package com.company.product.services.flr.core.operations;

import com.company.product.api.plugin.features.itemrestore.call.RecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.call.SessionRecoveryRequest;
import com.company.product.api.plugin.features.itemrestore.model.Session;
import com.company.product.api.plugin.misc.progress.ItemProgressListener;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.CommonRecoveryRequest;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.services.authentication.runas.BasicAccountInfo;
import com.company.product.services.authentication.runas.RunAsService;
import com.company.product.services.event.EventConstants;
import com.company.product.services.event.PlatformEventConstants;
import com.company.product.services.event.core.interfaces.BasicEvent;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.flr.core.ItemRecoveryServiceException;
import com.company.product.services.flr.core.events.dto.SessionRequestDto;
import com.company.product.services.flr.core.model.AbstractSessionContext;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.call.RecoveryResponse;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * T is the session context bound to session type S; CommonRecoveryReq is the incoming request and
 * SessionRecoveryReq the per-session form that createSession builds from it.
 */
public abstract class AbstractRecoveryOperation<
        T extends AbstractSessionContext<T, S>,
        S extends Session<?, ?, ?, ?, ?, ?, ?>,
        CommonRecoveryReq extends CommonRecoveryRequest,
        SessionRecoveryReq extends SessionRecoveryRequest>
        extends AbstractItemRecoveryOperation<T, S>
        implements CloseableItemRecoveryOperation<T, S> {

    /**
     * A throw from here is caught in doRecover and reported as a FAILED completion with the
     * throwable's message.
     */
    protected abstract SessionRecoveryReq createSession(CommonRecoveryReq recoveryReq)
            throws ItemRecoveryServiceException;

    /**
     * sessionRequestDto carries the context's hypervisor, target, save point and application type,
     * with OLR support and app scan set to false.
     */
    protected abstract BasicEvent prepareStartedEvent(CommonRecoveryReq recoveryReq,
                                                      T sessionContext, String operationUuid,
                                                      SessionRequestDto sessionRequestDto);

    /**
     * recoveredObject receives the totalFound count reported to the progress listener.
     */
    protected abstract BasicEvent prepareProgressEvent(String operationUuid, long recoveredObject,
                                                       T sessionContext);

    protected abstract BasicEvent prepareCompleteEvent(T sessionContext, String operationUuid,
                                                       FlrConstants.OPERATION_STATUS operationStatus, String reason);

    /**
     * Used by the progress listener to send events under the account captured when the listener
     * was built.
     */
    @Autowired
    protected RunAsService runAsService;


    /**
     * Returns once the task is queued. Any throwable from doRecover is only logged on the
     * executor, so only a failure to queue reaches the caller, wrapped in a CommonException.
     */
    public void run(CommonRecoveryReq recoveryReq) throws ItemRecoveryManagementException {
        try {
            taskExecutorService.queue(Lang.get("services.rts.recovery.task"),
                    BasicAccountInfo.create(),
                    (factory) -> {
                        try {
                            doRecover(recoveryReq);
                        } catch (Throwable th) {
                            alerter.error(th);
                        }
                    });
        } catch (Throwable th) {
            throw new CommonException(ExceptionCode.DEFAULT, th);
        }
    }


    private void doRecover(final CommonRecoveryReq recoveryReq) throws ItemRecoveryServiceException {

        final T sessionContext = retrieveContext(recoveryReq.getSessionUuid());
        RecoveryRequest recoveryRequest = new RecoveryRequest();
        // setRecoveryCompletedStatus later reads isStop from this request, which decides whether
        // the run is reported as STOPPED.
        ItemRecoveryOperation operation = new ItemRecoveryOperation(false).setRequest(recoveryRequest);
        String operationUuid = operation.getId();

        // operationUuid is the key in the context's operation map and also the id carried by every
        // event of this recovery.
        sessionContext.getOperations().put(operationUuid, operation);
        alerter.l7info("services.rts.recovery.request", recoveryReq);

        // ************** ASYNC **************
        notifyOnStart(recoveryReq, sessionContext, operationUuid);

        try {
            // The started event is already sent, so any failure from here on still ends with a
            // completion event.
            operation.setStarted();
            SessionRecoveryReq sessionRecoveryRequest = this.createSession(recoveryReq);
            // The callback only sets the stop flag on the session request; it does not interrupt
            // the recover call.
            recoveryRequest.setStopCallback(() -> this.sendStopSignal(sessionRecoveryRequest));

            sessionRecoveryRequest.setProgressListener(this.notifyOnProgress(sessionContext, operationUuid));
            // recover catches its own errors and returns a failed response, so a session failure
            // goes through setRecoveryCompletedStatus rather than the catch below.
            RecoveryResponse recoveryResponse = recover(sessionRecoveryRequest, sessionContext);
            alerter.l7info("services.rts.response", recoveryResponse);
            this.setRecoveryCompletedStatus(sessionContext, operation, recoveryResponse);
            this.closeSession(sessionContext);
        }
        catch (Throwable th) {
            // Reached for errors outside the session call, such as from createSession. The reason
            // here is the throwable's own message, whereas recover prefers the cause's message.
            operation.setFailed()
                    .setReason(th.getMessage());
            this.setRecoveryFailedStatus(sessionContext, operation, new RecoveryResponse(true, th.getMessage()));
            this.closeSession(sessionContext);
        }
    }


    private ItemProgressListener notifyOnProgress(T sessionContext, String operationUuid) {

        // ************** ASYNC **************
        final BasicAccountInfo accountInfo = BasicAccountInfo.create();

        return (totalFound, progress) -> {
            try {
                // Runs as the account captured when the listener was created, since progress can
                // be reported from another thread. Each call reports its recovered count in an
                // event of the operation's own kind. Event errors are logged and do not stop the
                // recovery.
                runAsService.runAsNoException(() -> alerter.eventInfo(EventConstants.SOURCE.RTS,
                        this.prepareProgressEvent(operationUuid, totalFound, sessionContext)), accountInfo);
            } catch (Throwable th) {
                alerter.error(th);
            }
        };
    }


    private void notifyOnStart(CommonRecoveryReq recoveryReq, T sessionContext, String operationUuid) {

        // ************** ASYNC **************
        SessionRequestDto sessionRequestDto = new SessionRequestDto()
                .setHvType(sessionContext.getHvType())
                .setTargetType(sessionContext.getTargetType())
                .setTargetId(sessionContext.getTargetId())
                .setSavePointId(sessionContext.getSpId())
                .setOlrSupport(false)
                .setAppScan(false)
                .setAppType(sessionContext.getApplicationType());

        // This call is outside the try, so an exception from it leaves doRecover before the
        // operation is started and is only logged by the queued task.
        BasicEvent event = this.prepareStartedEvent(recoveryReq, sessionContext, operationUuid, sessionRequestDto);

        try {
            alerter.eventInfo(EventConstants.SOURCE.RTS, event);
        } catch (Throwable th) {
            alerter.error(th);
        }
    }


    private void sendStopSignal(SessionRecoveryReq sessionRecoveryRequest) {
        sessionRecoveryRequest.setStop(true);
    }


    /**
     * Never throws. Success yields a response with the session and request uuids; a failure is
     * logged and turned into a failed response whose reason comes from
     * prepareRecoveryResponseReason.
     */
    private RecoveryResponse recover(SessionRecoveryReq sessionRecoveryRequest, T sessionContext) {
        try {
            // Recover the requested items
            sessionContext.getSession().recover(sessionRecoveryRequest);
            return RecoveryResponse.success(sessionRecoveryRequest.getSessionUuid(), sessionRecoveryRequest.getRequestUuid());
        } catch (Throwable th) {
            alerter.error(th);
            return new RecoveryResponse(true,
                                        prepareRecoveryResponseReason(th, sessionRecoveryRequest, sessionContext),
                                        sessionRecoveryRequest.getSessionUuid(),
                                        sessionRecoveryRequest.getRequestUuid());
        }
    }


    /**
     * Looks one level down: a wrapper whose cause has message "x" yields "x". Without a cause, the
     * throwable's own message is used, which may be null.
     */
    protected String prepareRecoveryResponseReason(final Throwable throwable, SessionRecoveryReq sessionRecoveryRequest, T sessionContext) {
        Throwable cause = throwable.getCause();
        Throwable th = Objects.nonNull(cause) ? cause : throwable;
        return th.getMessage();
    }


    /**
     * Both ends of doRecover call this, passing true to the inherited two-argument overload.
     */
    private void closeSession(T sessionContext) {
        this.closeSession(sessionContext, true);
    }


    /**
     * A stop takes precedence: a stopped run is marked succeeded with status STOPPED even if the
     * response failed. Otherwise a failed response gives FAILED with its reason, and any other
     * response gives COMPLETED.
     */
    private void setRecoveryCompletedStatus(T sessionContext, ItemRecoveryOperation operation, RecoveryResponse recoveryResponse) {
        final FlrConstants.OPERATION_STATUS operationStatus;
        if (operation.getRequest().isStop()) {
            operation.setSucceeded();
            operationStatus = FlrConstants.OPERATION_STATUS.STOPPED;
        }
        else {
            if (recoveryResponse.isFailed()) {
                operation.setFailed()
                        .setReason(recoveryResponse.getReason());

                operationStatus = FlrConstants.OPERATION_STATUS.FAILED;
            } else {
                operation.setSucceeded();
                operationStatus = FlrConstants.OPERATION_STATUS.COMPLETED;
            }
        }

        this.notifyOnCompletion(sessionContext, operation.getId(), operationStatus, operation.getReason());
    }


    private void setRecoveryFailedStatus(T sessionContext, ItemRecoveryOperation operation, RecoveryResponse recoveryResponse) {
        // doRecover always passes a response here, so the reason sent is the response's, which is
        // the throwable's message.
        this.notifyOnCompletion(sessionContext, operation.getId(), FlrConstants.OPERATION_STATUS.FAILED, Objects.isNull(recoveryResponse) ? operation.getReason() : recoveryResponse.getReason());
    }


    private void notifyOnCompletion(T sessionContext, String operationUuid, FlrConstants.OPERATION_STATUS operationStatus, String operationReason) {
        // The event is built outside the try, so an exception from prepareCompleteEvent is not
        // caught here.
        BasicEvent event = this.prepareCompleteEvent(sessionContext, operationUuid, operationStatus, operationReason);
        try {
            // Only FAILED is sent at ERROR severity; STOPPED and COMPLETED go out as INFO.
            PlatformEventConstants.SEVERITY severity = operationStatus == FlrConstants.OPERATION_STATUS.FAILED ? PlatformEventConstants.SEVERITY.ERROR : PlatformEventConstants.SEVERITY.INFO;
            alerter.event(severity, EventConstants.SOURCE.RTS, event);
        } catch (Throwable th) {
            alerter.error(th);
        }
    }

}
