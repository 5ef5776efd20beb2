/*
 * Exposes file-level recovery to the remoting RPC layer: each method is a remote entry point that
 * requires the PERMISSION_RUN_FLR authority and delegates to the injected FileLevelService. Every
 * call catches any Throwable, including errors and the service's checked exceptions, and rethrows
 * it wrapped in FileLevelRecoveryException, the single exception type these methods declare. Only
 * createSession carries a licensing check. recover is the one method that changes its input: it
 * stamps a client-local, timestamped filename onto the request before delegating.
 */
package com.company.product.services.rts.filelevel.facade;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.licensing.LicensingConstants;
import com.company.product.api.services.recovery.call.CreateRequestDto;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.FileLevelRecoveryRequest;
import com.company.product.api.services.recovery.call.ForwardRequest;
import com.company.product.api.services.recovery.call.SearchRequest;
import com.company.product.api.services.recovery.dto.FlrCreateResultDto;
import com.company.product.api.services.recovery.dto.FlrListDto;
import com.company.product.api.services.recovery.dto.FlrSessionStateDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.RecoverableItemDto;
import com.company.product.api.services.recovery.filelevel.FileLevelRecoveryException;
import com.company.product.api.services.recovery.filelevel.FileLevelRecoveryManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.licensing.instrumentation.Licensed;
import com.company.product.services.rts.filelevel.core.service.FileLevelService;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(FileLevelRecoveryManagement.class)
public class FileLevelRecoveryFacade implements FileLevelRecoveryManagement {

    /**
     * Set once by Spring through the setter below; every method dereferences it, so the bean must
     * be fully wired before any remote call.
     */
    private FileLevelService fileLevelService;

    @Autowired
    public void setFileLevelService(FileLevelService fileLevelService) {
        this.fileLevelService = fileLevelService;
    }

    /**
     * Licensed applies only here, so the RECOVERY_CAN_FLR license property gates session creation,
     * while later calls on an existing session are not checked against it.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Licensed(property = LicensingConstants.PROPERTY.RECOVERY_CAN_FLR, value = true)
    @Override
    public FlrCreateResultDto createSession(CreateRequestDto createRequest) throws FileLevelRecoveryException {
        try {
            return fileLevelService.createSession(createRequest);
        } catch (Throwable t) {
            throw new FileLevelRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Override
    public FlrSessionStateDto getState(String sessionUuid) throws FileLevelRecoveryException {
        try {
            return fileLevelService.getState(sessionUuid);
        } catch (Throwable t) {
            throw new FileLevelRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Override
    public OperationStatusDto getOperationStatus(String sessionUuid, String operationId) throws FileLevelRecoveryException {
        try {
            return fileLevelService.getOperationStatus(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new FileLevelRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Override
    public FlrListDto<RecoverableItemDto> getListResult(String sessionUuid, String operationId) throws FileLevelRecoveryException {
        try {
            return fileLevelService.getListResult(sessionUuid, operationId);
        } catch (Throwable t) {
            throw new FileLevelRecoveryException(t);
        }
    }

    /**
     * path, start and limit are forwarded exactly as received, null included.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Override
    public FlrListDto<RecoverableItemDto> list(String sessionUuid,
                                               @N String path,
                                               ApiConstants.RECOVERY_LIST_FILTER listFilter,
                                               ApiConstants.RECOVERY_LIST_MODE listMode,
                                               @N Integer start,
                                               @N Integer limit) throws FileLevelRecoveryException {
        try {
            return fileLevelService.list(sessionUuid, path, listFilter, listMode, start, limit);
        } catch (Throwable t) {
            throw new FileLevelRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Override
    public String search(SearchRequest searchRequest) throws FileLevelRecoveryException {
        try {
            return fileLevelService.search(searchRequest);
        } catch (Throwable t) {
            throw new FileLevelRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Override
    public void remove(String sessionUuid, String operationUuid) throws FileLevelRecoveryException {
        try {
            fileLevelService.remove(sessionUuid, operationUuid);
        } catch (Throwable t) {
            throw new FileLevelRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Override
    public void forward(ForwardRequest forwardRequest) throws FileLevelRecoveryException {
        try {
            fileLevelService.forward(forwardRequest);
        } catch (Throwable t) {
            throw new FileLevelRecoveryException(t);
        }
    }

    /**
     * This is the only method whose remoting annotation sets skipResponseWrite to true; it returns
     * nothing and hands the request to the service to carry out the download.
     */
    @RemotingApiMethod(skipResponseWrite = true)
    @Secured("PERMISSION_RUN_FLR")
    @Override
    public void download(DownloadRequest downloadRequest) throws FileLevelRecoveryException {
        try {
            fileLevelService.download(downloadRequest);
        } catch (Throwable t) {
            throw new FileLevelRecoveryException(t);
        }
    }

    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Override
    public void recover(FileLevelRecoveryRequest fileLevelRecoveryRequest) throws FileLevelRecoveryException {
        try {

            // The client's UTC offset in milliseconds selects a fixed-offset zone; for example,
            // 7200000 gives +02:00 and -18000000 gives -05:00. Joda rejects offsets of a full day
            // or more in either direction with IllegalArgumentException, which the catch below
            // wraps.
            DateTimeZone clientZone = DateTimeZone.forOffsetMillis(fileLevelRecoveryRequest.getClientTimeOffsetToUtc());

            // The current instant is expressed in the client's zone, so the filename reflects the
            // user's local wall-clock time rather than the server's.
            DateTime nowTz = new DateTime().withZone(clientZone);

            // Renders the client-local time with the pattern from
            // LocaleUtils.getTimestampFormat12, then inserts it as the single argument of the
            // localized services.flr.file.name message.
            String dateStr = RenderingUtils.prettyDate(nowTz.withZone(clientZone), LocaleUtils.getTimestampFormat12());
            String filename = Lang.get("services.flr.file.name", new Object[]{dateStr});

            // renderFilename turns the localized message into the final filename, with "-" as its
            // second argument; this result is what the service receives.
            String resultingFilename = RenderingUtils.renderFilename(filename, "-");

            // Mutates the caller's request so the service reads the filename from the same object,
            // which means it must be set before delegating.
            fileLevelRecoveryRequest.setResultingFilename(resultingFilename);
            fileLevelService.recover(fileLevelRecoveryRequest);
        } catch (Throwable t) {
            throw new FileLevelRecoveryException(t);
        }
    }

    /**
     * force is passed through unchanged; this facade applies no extra check before closing.
     */
    @RemotingApiMethod
    @Secured("PERMISSION_RUN_FLR")
    @Override
    public void closeSession(String sessionUuid, boolean force) throws FileLevelRecoveryException {
        try {
            fileLevelService.closeSession(sessionUuid, force);
        } catch (Throwable t) {
            throw new FileLevelRecoveryException(t);
        }
    }
}
