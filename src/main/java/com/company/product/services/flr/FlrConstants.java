/*
 * Holds shared constants for file-level and item-level recovery: cache limits, numeric item type
 * codes, list modes, filters, result and status enums, and a few string keys. Type codes are
 * floats, and some variants sit at .1 or .2 above a whole base code, as with Exchange mailboxes
 * and SharePoint sites. FlrUtils compares TYPE_FOLDER with == against a DTO's type when it sorts
 * search results, and maps APP_TYPE and LIST_FILTER values when it builds session state and list
 * pages.
 */
package com.company.product.services.flr;

import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.itemrestore.model.NamedRestorableItem;

/**
 * Flr service constants
 */
public class FlrConstants {

    /**
     * Cache limits: at most ten cached entries, and ten thousand result items.
     */
    public static final int CACHE_MAX_ENTRIES = 10;
    public static final int CACHE_MAX_RESULT_ITEM_COUNT = 10000;

    /**
     * Whole-number codes for file-system nodes, from the root down to a single file.
     */
    public static final float TYPE_ROOT = 0;
    public static final float TYPE_DISK = 1;
    public static final float TYPE_PART = 2;
    public static final float TYPE_FOLDER = 3;
    public static final float TYPE_FILE = 4;
    public static final float NOT_SUPPORTED = 1;

    public static final float TYPE_EXCHANGE_MAILBOX = 5;
    /**
     * Computed in float arithmetic as 5 + 0.1f, so it equals the float 5.1f; a comparison against
     * the double literal 5.1 would not match, because the float widens to a slightly different
     * double.
     */
    public static final float TYPE_EXCHANGE_USER_MAILBOX = TYPE_EXCHANGE_MAILBOX + .1f;
    public static final float TYPE_EXCHANGE_OTHER_MAILBOX = TYPE_EXCHANGE_MAILBOX + .2f;
    public static final float TYPE_EXCHANGE_FOLDER = 6;
    public static final float TYPE_EXCHANGE_EMAIL = 7;
    public static final float TYPE_EXCHANGE_CONTACT = 8;
    public static final float TYPE_EXCHANGE_CALENDAR = 9;
    public static final float TYPE_EXCHANGE_DATABASE = 10;
    public static final float TYPE_EXCHANGE_CLEAR_TEMP_RECOVERING_DATA = 11;
    public static final float TYPE_EXCHANGE_TARGET_MAILBOX = 12;
    public static final float TYPE_EXCHANGE_ITEM = 13;
    public static final float TYPE_EXCHANGE_ITEM_DEFAULT = 14;

    public static final float TYPE_DOWNLOAD_ATTACHMENT = 15;

    public static final float TYPE_MS_AD_DOMAIN = 15;
    /**
     * 15 + 1, so an organizational unit is 16.
     */
    public static final float TYPE_MS_AD_OU = TYPE_MS_AD_DOMAIN + TYPE_DISK;
    public static final float TYPE_MS_AD_GROUP = 17;
    public static final float TYPE_MS_AD_USER = 18;
    public static final float TYPE_MS_AD_COMPUTER = 19;
    public static final float TYPE_MS_AD_CONTACT = 20;
    public static final float TYPE_MS_AD_SHARED_FOLDER = 21;
    public static final float TYPE_MS_AD_PRINTER = 22;
    public static final float TYPE_MS_AD_SITE_CONTAINER = 23;
    public static final float TYPE_MS_AD_SITE = 24;
    public static final float TYPE_MS_AD_SUBNET_CONTAINER = 25;
    public static final float TYPE_MS_AD_SUBNET = 26;
    public static final float TYPE_MS_AD_SITE_LINK = 27;
    public static final float TYPE_MS_AD_EX_CONTAINER = 28;
    public static final float TYPE_MS_AD_EX_OBJECT = 29;

    public static final float TYPE_MS_SQL_FOLDER = 50;
    /**
     * 50 + 1, so a table is 51.
     */
    public static final float TYPE_MS_SQL_TABLE = TYPE_MS_SQL_FOLDER + TYPE_DISK;
    public static final float TYPE_MS_SQL_RECORD = 52;
    public static final float TYPE_MS_SQL_DATABASE = 53;

    public static final float TYPE_ONE_DRIVE_DRIVE = 60;
    public static final float TYPE_ONE_DRIVE_FOLDER = 61;
    public static final float TYPE_ONE_DRIVE_FILE = 62;

    public static final float TYPE_SHARE_POINT_SITE = 70;
    //Non-pure type! May be TYPE_SHARE_POINT_SITE | TYPE_SHARE_POINT_GROUP_SITE | TYPE_SHARE_POINT_PERSONAL_SITE.
    public static final float TYPE_SHARE_POINT_GROUP_SITE = TYPE_SHARE_POINT_SITE + .1f;
    public static final float TYPE_SHARE_POINT_PERSONAL_SITE = TYPE_SHARE_POINT_SITE + .2f;
    /**
     * Built up from the site code: subsite 71, document library 72, list 73, list item 74.
     */
    public static final float TYPE_SHARE_POINT_SUBSITE = TYPE_SHARE_POINT_SITE + TYPE_DISK;
    public static final float TYPE_SHARE_POINT_DOCUMENT_LIBRARY = TYPE_SHARE_POINT_SITE + TYPE_DISK + TYPE_DISK;
    public static final float TYPE_SHARE_POINT_LIST = TYPE_SHARE_POINT_SITE + TYPE_DISK + TYPE_DISK + TYPE_DISK;
    public static final float TYPE_SHARE_POINT_LIST_ITEM = TYPE_SHARE_POINT_SITE + TYPE_DISK + TYPE_DISK + TYPE_DISK + TYPE_DISK;

    public static final float TYPE_GROUP = 80;
    public static final float TYPE_GROUP_FOLDER = 81;
    public static final float TYPE_GROUP_TASK = 82;

    public static final float TYPE_ONE_NOTE_NOTEBOOK = 90;
    /**
     * 90 + 1, so a section is 91.
     */
    public static final float TYPE_ONE_NOTE_SECTION = TYPE_ONE_NOTE_NOTEBOOK + TYPE_DISK;
    public static final float TYPE_ONE_NOTE_PAGE = 92;

    public static final float TYPE_TEAM = 100;
    public static final float TYPE_TEAM_CHANNEL = 101;
    public static final float TYPE_TEAM_CHANNEL_FOLDER = 102;
    public static final float TYPE_TEAM_CHANNEL_TAB = 103;
    public static final float TYPE_TEAM_CHANNEL_MESSAGE = 104;

    /**
     * getState converts these values to ApiConstants.RECOVERY_APP_TYPE by means of
     * DtoHelperService.
     */
    public enum APP_TYPE {
        EXCHANGE, MS_AD, MS_SQL, NONE, ONE_DRIVE, SHARE_POINT, O365_GROUP, O365_TEAMS
    };

    public enum LIST_MODE {
        NORMAL, FS_ROOT, APP_ROOT, APP_CONTENTS
    }

    /**
     * Drives prepareWrappedFlrListResult: keep every item, only containers, or only
     * non-containers.
     */
    public enum LIST_FILTER {
        NORMAL, CONTAINERS_ONLY, NON_CONTAINERS_ONLY
    }

    /**
     * The list result stored on FlrSessionListResult is converted to
     * ApiConstants.RECOVERY_LIST_RESULT when pages are wrapped.
     */
    public enum LIST_RESULT {
        OK, GENERIC_ERROR, INCORRECT_VERSION, INCORRECT_FORMAT, PERMISSIONS, STOPPED_INSTANCE, MS_AD_OBJECT_NOT_FOUND,
        MS_AD_CANNOT_MOUNT
    }

    public enum OPERATION_STATUS {
        RUNNING, COMPLETED, FAILED, STOPPED
    }

    /**
     * A zero-length FlrFile array typed as NamedRestorableItem[]. Having no slots, it can never
     * hit an ArrayStoreException.
     */
    public static final NamedRestorableItem[] EMPTY_LIST = new FlrFile[0];

    /**
     * Source key under which session contexts are kept in the ephemeral data store;
     * getStateAndProlong reads them with it.
     */
    public static final String SOURCE_ITEM_RECOVERY_SERVICE = "ITEM_RECOVERY_SERVICE";

    public static final String FLR = "flr";
    public static final String FAKE_PASSWORD_PLACEHOLDER = "$FAKE_PASSWORD$";
    public static final String ARCHIVE_FILE_NAME_KEY = "services.flr.file.name";

    public static final int MAXIMUM_SIZE_IN_BATCH = 10;

}
