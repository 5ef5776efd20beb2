/*
 * Lists Exchange databases only. getDatabases reads the open result of the virtual mount session,
 * registers each database in the agent session context and returns it as a folder.
 * getItemListDescriptor with an empty path returns that same list. Every other operation throws a
 * localized CommonException. Spring creates this bean only when the emulator profile is not
 * active.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.virtualmount.call.VirtualMountOpenResult;
import com.company.product.api.plugin.features.virtualmount.model.VirtualMountFile;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.api.services.recovery.data.CommonException;
import com.company.product.api.services.recovery.data.ExceptionCode;
import com.company.product.services.i18n.Lang;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.DatabaseInfo;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.ItemListDescriptor;
import com.company.product.services.rts.util.RtsUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * Stand-in for the Exchange database engine of the recovery target (outside this program): the
 * Exchange databases found in a virtual mount session are listed for real; reading mailboxes,
 * folders and items, and recovering or downloading them, needs that engine and is refused with a
 * clear error. The emulator profile serves generated data instead (ExchangeServiceEmul).
 */
@Service
@Profile("!emulator")
public class ExchangeServiceImpl extends AbstractExchangeService implements ExchangeService {

    /**
     * One message key shared by every refused operation.
     */
    private static final String ENGINE_NOT_AVAILABLE = "services.rts.exchange.engine.not.available";

    /**
     * The criteria of a path of ids: "/database/mailbox/folder" gives the three ids in order.
     */
    public static ExchangeDto toDto(String path) {
        ExchangeDto dto = new ExchangeDto();
        List<String> paths = new ArrayList<>();
        if (path != null) {
            // Example: "/db1/mb2/inbox" splits into "", "db1", "mb2", "inbox", and the empty part
            // is dropped, giving [db1, mb2, inbox]. Doubled slashes add no ids, and null or "/"
            // give an empty list, which is the database level.
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    paths.add(part);
                }
            }
        }
        return dto.setPaths(paths);
    }

    /**
     * The Exchange database files found in the virtual mount session of the agent session, each
     * by its path in the session and its name.
     */
    @Override
    public List<Folder> getDatabases(AgentSessionContext context) {
        VirtualMountSessionContext virtualMountSessionContext = context.getVirtualMountSessionContext();
        List<Folder> databases = new ArrayList<>();
        // A session without a virtual mount gives an empty list instead of failing.
        if (virtualMountSessionContext == null) {
            return databases;
        }
        VirtualMountOpenResult openResult = RtsUtils.findOpenOperationResult(virtualMountSessionContext);
        // No open result, or one without databases, also gives an empty list.
        if (openResult == null || openResult.getDatabases() == null) {
            return databases;
        }
        for (VirtualMountFile file : openResult.getDatabases()) {
            // Joins the file's folder path and name with "/". Example: path "dir" and name
            // "mail.edb" give "dir/mail.edb", and getBaseName gives the display name "mail".
            String path = file.getPath() + "/" + file.getName();
            // Registered under the same path that the returned folder carries as its id, so a
            // lookup by that id finds the DatabaseInfo. Each listing calls addDatabaseInfo again
            // for the same paths.
            context.addDatabaseInfo(path, new DatabaseInfo(FilenameUtils.getBaseName(file.getName()), path));
            databases.add(new Folder(path, FilenameUtils.getBaseName(file.getName()), Folder.TYPE.DATABASE));
        }
        return databases;
    }

    @Override
    public List<Folder> getMailboxes(AgentSessionContext context, String path, String searchCondition) {
        throw engineNotAvailable();
    }

    @Override
    public List<Folder> getTargetMailboxes(AgentSessionContext context, String path) {
        throw engineNotAvailable();
    }

    @Override
    public ItemListDescriptor<? extends ExchangeItem> getFolderListDescriptor(AgentSessionContext context, ExchangeDto criteria) {
        throw engineNotAvailable();
    }

    @Override
    public ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(VirtualMountSessionContext virtualMountSessionContext,
            String path, Integer start, Integer limit, String searchCondition) {
        // start, limit and searchCondition are copied unchanged; only the path is split, by toDto.
        ExchangeDto exchangeDto = toDto(path)
                .setStart(start)
                .setLimit(limit)
                .setSearchCondition(searchCondition);
        // The virtual mount session must carry its agent session context, because the database
        // level is read from that context.
        return getItemListDescriptor(virtualMountSessionContext.getAgentSessionContext(), exchangeDto);
    }

    /**
     * At the database level the databases of the session are listed; deeper levels need the
     * Exchange engine.
     */
    @Override
    public ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(AgentSessionContext context, ExchangeDto criteria) {
        // At this level paging and the search condition are ignored: all databases are returned,
        // and the count equals the list size.
        if (criteria.getPaths().isEmpty()) {
            List<Folder> databases = getDatabases(context);
            return new ItemListDescriptor<>(databases, databases.size());
        }
        // Any non-empty path is refused, even one naming only a database.
        throw engineNotAvailable();
    }

    @Override
    public File download(DownloadRequest request) {
        throw engineNotAvailable();
    }

    /**
     * Nothing is left on the recovery target while no recovery can run.
     */
    @Override
    public void clearTempRecoveringData(String sid) {
        // Only checks that the session exists, so an unknown sid still throws the no-session
        // error.
        getSessionContext(sid);
    }

    @Override
    public String recover(ExchangeRecoveryRequest request) {
        throw engineNotAvailable();
    }

    @Override
    public String getExtendedInfo(String sid, String path) {
        throw engineNotAvailable();
    }

    /**
     * Returns the exception instead of throwing it, so each method can write "throw
     * engineNotAvailable()" and still compile without a return value.
     */
    private static CommonException engineNotAvailable() {
        return new CommonException(ExceptionCode.DEFAULT, Lang.get(ENGINE_NOT_AVAILABLE));
    }
}
