/*
 * Exposes Exchange item-recovery operations as remoting API methods, each guarded by the
 * PERMISSION_RUN_OLR_MS_EXCHANGE permission, and delegates the work to ExchangeService and
 * RtsItemRecoveryService. The session id (sid) ties the calls together: list, getExtendedInfo,
 * getExtendedInfoResult, getOperationStatus and remove all resolve their state from it, and the
 * last three also take an operationId. Every method except recover checks its string arguments for
 * emptiness before doing any work. Every method except clearTempRecoveringData and download
 * rethrows any Throwable from the delegated work as ExchangeRecoveryException, so callers see a
 * single checked exception type.
 */
package com.company.product.services.rts.exchange.facade;

import com.company.product.api.plugin.features.itemrestore.call.Result;
import com.company.product.api.plugin.features.itemrestore.call.util.FilesystemObjectNameResolver;
import com.company.product.api.plugin.features.itemrestore.model.RestorableItem;
import com.company.product.api.plugin.features.olr.exchange.model.Calendar;
import com.company.product.api.plugin.features.olr.exchange.model.Contact;
import com.company.product.api.plugin.features.olr.exchange.model.Email;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItemExtendedInfo;
import com.company.product.api.services.recovery.ItemRecoveryManagementException;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.dto.OlrExtendedInfoDto;
import com.company.product.api.services.recovery.dto.OlrGetExtendedInfoResultDto;
import com.company.product.api.services.recovery.dto.OperationStatusDto;
import com.company.product.api.services.recovery.dto.mssql.FolderDto;
import com.company.product.api.services.recovery.exchange.ExchangeRecoveryException;
import com.company.product.api.services.recovery.exchange.ExchangeRecoveryManagement;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.flr.core.model.FlrSessionListResult;
import com.company.product.services.flr.core.model.ItemRecoveryOperation;
import com.company.product.services.flr.facade.ItemDtoFactory;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.exchange.core.ExchangeService;
import com.company.product.services.rts.rts.core.RtsItemRecoveryService;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.util.RtsUtils;
import com.company.product.utils.StringUtils;
import com.company.product.utils.ValidationUtils;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

/**
 * Entry point of {@link ExchangeRecoveryManagement}
 */
@RemotingApiAction(ExchangeRecoveryManagement.class)
@Service
public class ExchangeRecoveryFacade implements ExchangeRecoveryManagement {

    /**
     * Used only by getExtendedInfoResult, to turn an item's ApplicationItemExtendedInfo into the
     * DTO sent back to the caller.
     */
    @Autowired
    private ItemDtoFactory itemDtoFactory;

    /**
     * Handles recovery, temp-data cleanup, mailbox listing, extended-info requests and downloads
     * for Exchange.
     */
    @Autowired
    private ExchangeService exchangeService;

    /**
     * Supplies per-sid session contexts, name resolvers, database listings and operation removal.
     */
    @Autowired
    private RtsItemRecoveryService rtsItemRecoveryService;

    @RemotingApiMethod
    @Override
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public String recover(ExchangeRecoveryRequest request) throws ExchangeRecoveryException {
        try {
            // The request is passed on without validation, so any checks happen inside
            // ExchangeService.
            return exchangeService.recover(request);
        } catch (Throwable th) {
            // Catching Throwable means runtime exceptions and errors also reach the caller wrapped
            // as ExchangeRecoveryException.
            throw new ExchangeRecoveryException(th);
        }
    }

    @RemotingApiMethod
    @Override
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public void clearTempRecoveringData(String sid) {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");
        // There is no try/catch here, so both a validation failure and any exception from the
        // service propagate as thrown.
        exchangeService.clearTempRecoveringData(sid);
    }

    @RemotingApiMethod
    @Override
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public List<FolderDto> list(String sid, String database) throws ExchangeRecoveryException {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");
        try {
            AgentSessionContext context = rtsItemRecoveryService.getSessionContext(sid);
            List<Folder> folders;
            // A null or empty database lists the databases themselves, with null passed as the
            // second argument. Otherwise the code lists the target mailboxes inside the named
            // database.
            if (StringUtils.isEmpty(database)) {
                folders = rtsItemRecoveryService.listDatabases(context, null, Folder.class);
            } else {
                folders = exchangeService.getTargetMailboxes(context, database);
            }
            // Only uuid and name are copied into each FolderDto; any other Folder data is dropped.
            return folders.stream().map(n -> {
                FolderDto dto = new FolderDto();
                dto.setUuid(n.getUuid());
                dto.setName(n.getName());
                return dto;
            }).collect(Collectors.toList());
        } catch (Throwable th) {
            throw new ExchangeRecoveryException(th);
        }
    }

    @RemotingApiMethod
    @Override
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public String getExtendedInfo(String sid, String path) throws ExchangeRecoveryException {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");
        ValidationUtils.assertNotEmpty(path, "common.error.empty.value", "path");
        try {
            // The path is refined before the resolver converts it, so a path such as "///Inbox/a"
            // reaches convertPath as "/Inbox/a".
            path = refinePath(path);
            // The resolver is tied to the session, so the same path can convert differently for
            // different sids.
            FilesystemObjectNameResolver resolver = rtsItemRecoveryService.getNameResolver(sid);
            path = RtsUtils.convertPath(path, resolver, false);
            return exchangeService.getExtendedInfo(sid, path);
        } catch (Throwable th) {
            throw new ExchangeRecoveryException(th);
        }
    }

    // strips leading slashes until the path no longer starts with "//"
    private String refinePath(String path) {
        // A null path is returned unchanged. Callers in this class have already rejected empty
        // paths.
        if (Objects.nonNull(path)) {
            final String doublePathSeparatorFlr = "//";
            // The loop removes one character per pass and stops once a single leading slash
            // remains: "///x" becomes "//x" and then "/x"; "/x" is left alone.
            while (path.indexOf(doublePathSeparatorFlr) == 0) {
                path = path.substring(1);
            }
        }
        return path;
    }

    /**
     * @param sid         Contains mount/recovery context.
     * @param operationId Contains result of operation.
     * @return Extended info of the first item in the operation result.
     * @throws ExchangeRecoveryException
     */
    @RemotingApiMethod
    @Override
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public OlrGetExtendedInfoResultDto getExtendedInfoResult(String sid, String operationId) throws ExchangeRecoveryException {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try {
            VirtualMountSessionContext context = rtsItemRecoveryService.getSessionContext(sid);
            // The operation is looked up by id in the session's operations and its stored Result
            // is read.
            Result result = context.getOperations().get(operationId).getResult();
            ApplicationItemExtendedInfo info;
            // Only a list result can carry items. This exception is thrown inside the try, so the
            // catch below wraps it once more in another ExchangeRecoveryException.
            if (!(result instanceof FlrSessionListResult)) {
                throw new ExchangeRecoveryException(Lang.get("services.olr.wrong.operation.result.type"));
            }
            RestorableItem[] objects = ((FlrSessionListResult) result).getObjects();
            if (objects.length == 0) {
                throw new ExchangeRecoveryException(Lang.get("services.olr.empty.operation.result"));
            }
            // Only the first item is used. The exact-class comparisons mean a subclass of Email,
            // Contact or Calendar falls through to the wrong-path error.
            RestorableItem object = objects[0];
            if (object.getClass() == Email.class) {
                info = ((Email) object).getInfo();
            } else if (object.getClass() == Contact.class) {
                info = ((Contact) object).getInfo();
            } else if (object.getClass() == Calendar.class) {
                info = ((Calendar) object).getInfo();
            } else {
                throw new ExchangeRecoveryException(Lang.get("services.olr.wrong.path"));
            }
            OlrExtendedInfoDto infoDto = itemDtoFactory.createExtendedInfo(info);
            return new OlrGetExtendedInfoResultDto(infoDto);
        } catch (Throwable th) {
            throw new ExchangeRecoveryException(th);
        }
    }

    @RemotingApiMethod
    @Override
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public OperationStatusDto getOperationStatus(String sid, String operationId) throws ExchangeRecoveryException {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try {
            // The operation state is read through RtsUtils using the same service and sid, so an
            // unknown sid or operation surfaces as a wrapped exception.
            return RtsUtils.getOperationState(rtsItemRecoveryService, sid, operationId);
        } catch (Throwable th) {
            throw new ExchangeRecoveryException(th);
        }
    }

    @RemotingApiMethod
    @Override
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public void remove(String sid, String operationId) throws ExchangeRecoveryException {
        ValidationUtils.assertNotEmpty(sid, "common.error.empty.value", "sid");
        ValidationUtils.assertNotEmpty(operationId, "common.error.empty.value", "operationId");
        try {
            rtsItemRecoveryService.removeOperation(sid, operationId);
        } catch (Throwable th) {
            throw new ExchangeRecoveryException(th);
        }
    }

    @RemotingApiMethod(skipResponseWrite = true, killFile = true)
    @Override
    @Secured("PERMISSION_RUN_OLR_MS_EXCHANGE")
    public File download(DownloadRequest downloadRequest) throws ItemRecoveryManagementException {
        // A range of 1 to 1 demands exactly one path. Unlike the other methods, download does not
        // wrap its exceptions.
        ValidationUtils.assertInRange(downloadRequest.getPaths(), 1, 1, "common.error.not.in.valid.range", "downloadRequest.paths");
        return exchangeService.download(downloadRequest);
    }

}
