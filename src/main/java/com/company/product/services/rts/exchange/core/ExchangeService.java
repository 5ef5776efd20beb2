/*
 * File-level Exchange recovery over the databases in a virtual mount session. It lists databases,
 * mailboxes, folders and items, and it downloads, recovers and cleans up. Each method is bound to
 * an agent session context, a virtual mount session, a request or a session id. Recovery and
 * extended info return an operation id instead of a result.
 */
package com.company.product.services.rts.exchange.core;

import com.company.product.api.plugin.features.olr.exchange.model.ExchangeItem;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.services.recovery.call.DownloadRequest;
import com.company.product.api.services.recovery.call.ExchangeRecoveryRequest;
import com.company.product.services.rts.rts.core.model.AgentSessionContext;
import com.company.product.services.rts.rts.core.model.VirtualMountSessionContext;
import com.company.product.services.rts.rts.core.operations.ItemListDescriptor;

import java.io.File;
import java.util.List;

/**
 * Browses and recovers the Exchange databases found in a virtual mount session.
 */
public interface ExchangeService {

    List<Folder> getDatabases(AgentSessionContext context);

    List<Folder> getMailboxes(AgentSessionContext context, String path, String searchCondition);

    /**
     * The mailboxes of the database at the path that items can be recovered to.
     */
    List<Folder> getTargetMailboxes(AgentSessionContext context, String path);

    /**
     * The number of ids in the criteria paths gives the level: database, mailbox, then folders.
     */
    ItemListDescriptor<? extends ExchangeItem> getFolderListDescriptor(AgentSessionContext context, ExchangeDto criteria);

    /**
     * Takes a raw path plus paging and search. ExchangeServiceImpl splits the path into an
     * ExchangeDto and delegates to the agent-session overload.
     */
    ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(VirtualMountSessionContext virtualMountSessionContext,
            String path, Integer start, Integer limit, String searchCondition);

    ItemListDescriptor<? extends ExchangeItem> getItemListDescriptor(AgentSessionContext context, ExchangeDto criteria);

    File download(DownloadRequest request);

    /**
     * Removes what recoveries of the session left on the recovery target.
     */
    void clearTempRecoveringData(String sid);

    /**
     * @return the id of the recovery operation
     */
    String recover(ExchangeRecoveryRequest request);

    /**
     * @return the id of the operation whose result holds the item at the path
     */
    String getExtendedInfo(String sid, String path);
}
