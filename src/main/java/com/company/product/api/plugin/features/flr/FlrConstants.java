package com.company.product.api.plugin.features.flr;

/**
 * Constants of the plugin file-level recovery feature. The enums keep the names of their product
 * counterparts, which they are converted to by name.
 */
public class FlrConstants {

    /**
     * The application whose items a recovery session looks for in the backed-up file system.
     */
    public enum APP_TYPE {EXCHANGE, MS_AD, MS_SQL, NONE, ONE_DRIVE, SHARE_POINT, O365_GROUP, O365_TEAMS}

    /**
     * What happens when a recovered file already exists at the target.
     */
    public enum OVERWRITE_BEHAVIOUR {RENAME, SKIP, OVERWRITE}
}
