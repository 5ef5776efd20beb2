/*
 * Supplies the Teams answers that item recovery code obtains through RecoveryIntegration: type
 * codes to model classes, which classes are containers, listing order, and search attribute
 * resolution. The service holds no fields, so every method is independent of call order. No
 * database extensions or download options are offered, and asking for a list filter always throws
 * FeatureNotSupportedException.
 */
package com.company.product.services.flr.core.integration;

import com.company.product.api.plugin.features.olr.OlrSearchAttribute;
import com.company.product.api.plugin.features.olr.call.OlrDownloadRequest;
import com.company.product.api.plugin.features.olr.exchange.ExchangeConstants;
import com.company.product.api.plugin.features.olr.exchange.model.Folder;
import com.company.product.api.plugin.features.olr.model.ApplicationItem;
import com.company.product.api.plugin.features.olr.o365team.TeamChannelTabItem;
import com.company.product.api.plugin.features.olr.o365team.TeamChatMessageItem;
import com.company.product.api.plugin.features.olr.o365team.TeamItem;
import com.company.product.api.plugin.features.olr.onedrive.Drive;
import com.company.product.api.plugin.features.olr.onedrive.DriveItem;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.flr.FlrConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.stereotype.Service;

@Service
public class Office365TeamsRecoveryIntegration implements RecoveryIntegration {

    @Override
    public List<String> getSupportedAppDbExtensions() {
        return Collections.emptyList();
    }

    @Override
    public Map<Float, Class> getTypeToClassMapping() {
        // Keys are Float type codes, and several codes share one class: folder and file both map
        // to DriveItem, and channel and channel folder both map to Folder. The class alone
        // therefore cannot give back the code.
        return CollectionUtils.map(
                FlrConstants.TYPE_TEAM, TeamItem.class,
                FlrConstants.TYPE_ONE_DRIVE_DRIVE, Drive.class,
                FlrConstants.TYPE_ONE_DRIVE_FOLDER, DriveItem.class,
                FlrConstants.TYPE_ONE_DRIVE_FILE, DriveItem.class,
                FlrConstants.TYPE_TEAM_CHANNEL, Folder.class,
                FlrConstants.TYPE_TEAM_CHANNEL_FOLDER, Folder.class,
                FlrConstants.TYPE_TEAM_CHANNEL_TAB, TeamChannelTabItem.class,
                FlrConstants.TYPE_TEAM_CHANNEL_MESSAGE, TeamChatMessageItem.class
        );
    }

    @Override
    public List<Class> getContainerClasses() {
        // DriveItem is listed even though it also models files, so membership in this list cannot
        // tell a folder DriveItem from a file one.
        return CollectionUtils.<Class>arl(
                Folder.class,
                TeamItem.class,
                Drive.class,
                DriveItem.class
        );
    }

    @Override
    public FlrConstants.APP_TYPE getType() {
        return FlrConstants.APP_TYPE.O365_TEAMS;
    }

    /**
     * Sorts in place and leaves null or empty arrays untouched. Items are grouped by typeRank
     * first and then ordered within their group. Example: [file "b", message 10:00, folder "a",
     * team "X", message 11:00] becomes [team "X", message 11:00, message 10:00, folder "a", file
     * "b"].
     */
    @Override
    public void sortListResult(ApplicationItem[] files) {
        if (files == null || files.length == 0) {
            return;
        }
        // Teams and tabs by name, chat messages newest first, drive folders before files
        Arrays.sort(files, (f1, f2) -> {
            int r1 = typeRank(f1);
            int r2 = typeRank(f2);
            if (r1 != r2) {
                return Integer.compare(r1, r2);
            }
            if (f1 instanceof TeamItem && f2 instanceof TeamItem) {
                return ObjectUtils.compare(f1.getName(), f2.getName());
            }
            if (f1 instanceof TeamChannelTabItem && f2 instanceof TeamChannelTabItem) {
                return ObjectUtils.compare(f1.getName(), f2.getName());
            }
            if (f1 instanceof TeamChatMessageItem && f2 instanceof TeamChatMessageItem) {
                TeamChatMessageItem f1Item = (TeamChatMessageItem) f1;
                TeamChatMessageItem f2Item = (TeamChatMessageItem) f2;
                // The arguments are swapped to put the newest first. ObjectUtils.compare puts null
                // before non-null, so after the swap messages with no modified time come last.
                return ObjectUtils.compare(f2Item.getModified(), f1Item.getModified());
            }
            if (f1 instanceof DriveItem && f2 instanceof DriveItem) {
                boolean f1Folder = ((DriveItem) f1).getType() == DriveItem.TYPE.FOLDER;
                boolean f2Folder = ((DriveItem) f2).getType() == DriveItem.TYPE.FOLDER;
                if (f1Folder == f2Folder) {
                    return f1.getName().compareToIgnoreCase(f2.getName());
                } else {
                    return f1Folder ? -1 : 1;
                }
            }
            // Arrays.sort on objects is stable, so items of rank 4 keep their incoming order.
            return 0;  // stable sort
        });
    }

    /**
     * The checks run in this order and the first match wins, so an item that is an instance of
     * several of these types gets the smallest rank among them.
     */
    private static int typeRank(ApplicationItem item) {
        if (item instanceof TeamItem) {
            return 0;
        }
        if (item instanceof TeamChannelTabItem) {
            return 1;
        }
        if (item instanceof TeamChatMessageItem) {
            return 2;
        }
        if (item instanceof DriveItem) {
            return 3;
        }
        return 4;
    }

    @Override
    public OlrSearchAttribute getSearchAttribute(String searchAttribute) {
        // Resolves the name against the Exchange search attribute enum. Enum.valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException for null.
        return ExchangeConstants.SEARCH_ATTRIBUTE.valueOf(searchAttribute);
    }

    @Override
    public List<? extends OlrDownloadRequest.DownloadOption> convertSupportedOptions(Map<String, String> options) {
        return Collections.emptyList();
    }

    @Override
    public String getApplicationTypeEventDisplayName() {
        return Lang.get("services.olr.office365.teams.name");
    }

    @Override
    public FlrConstants.LIST_FILTER getListFilterByApp() {
        throw new FeatureNotSupportedException();
    }
}
