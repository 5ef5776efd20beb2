/*
 * Reads the folder tree of an Exchange mailbox through the resolver, either one level at a time or
 * whole. It also updates and stores a folder's condition. Every failure is rethrown as
 * Office365DiscoveryServiceException.
 */
package com.company.product.hypervisors.office365.discovery.core.services;

import com.company.product.hypervisors.office365.discovery.core.exception.Office365DiscoveryServiceException;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeFolder;
import com.company.product.hypervisors.office365.discovery.core.model.ExchangeMailbox;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.model.Hierarchical;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.company.product.services.core.dao.Restriction.NAME_ASC_CI;

/**
 * The stored folders of Exchange mailboxes.
 */
@Service
public class ExchangeFolderService {
    @Autowired
    private GenericResolver gr;

    /**
     * With all, every folder of the mailbox; otherwise only its top-level folders (those without a
     * parent folder). Sorted by name, ignoring case.
     */
    public List<ExchangeFolder> getByMailbox(ExchangeMailbox mailbox, boolean all)
            throws Office365DiscoveryServiceException {
        try {
            if (all) {
                // Matches on the mailbox column alone, so nested folders at every depth are
                // returned.
                return gr.getMultipleByAttribute(ExchangeFolder.class, NAME_ASC_CI,
                        ExchangeFolder.COLUMN_MAILBOX, mailbox);
            }
            // Passing null for the parent-folder column keeps only the folders that sit directly
            // under the mailbox.
            return gr.getMultipleByAttribute(ExchangeFolder.class, NAME_ASC_CI,
                    ExchangeFolder.COLUMN_MAILBOX, mailbox, ExchangeFolder.COLUMN_PARENT_FOLDER, null);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * The direct sub-folders of the folder, sorted by name, ignoring case.
     */
    public List<ExchangeFolder> getByFolder(ExchangeFolder folder) throws Office365DiscoveryServiceException {
        try {
            // Only one level down is returned; deeper folders need further calls, one per
            // sub-folder.
            return gr.getMultipleByAttribute(ExchangeFolder.class, NAME_ASC_CI,
                    ExchangeFolder.COLUMN_PARENT_FOLDER, folder);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }

    /**
     * Changes the folder object that is passed in and then saves it. If the save fails, that
     * object still carries the new condition.
     */
    public void setCondition(ExchangeFolder folder, Hierarchical.CONDITION condition)
            throws Office365DiscoveryServiceException {
        try {
            folder.setCondition(condition);
            gr.save(folder);
        } catch (Throwable t) {
            throw new Office365DiscoveryServiceException(t);
        }
    }
}
