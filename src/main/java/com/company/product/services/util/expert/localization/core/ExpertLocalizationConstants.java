/*
 * Shared constants for localization modules: the default en_US module's identity, how metadata and
 * UI script files are named, text markers that frame the UI localization scripts, and the UI
 * folders that hold those scripts.
 */
package com.company.product.services.util.expert.localization.core;

import java.util.Arrays;
import java.util.List;

public class ExpertLocalizationConstants {

    public enum FILE_TYPE {
        JAVASCRIPT, JAVA_PROPERTIES
    }

    /**
     * Metadata files are named by module identifier plus this extension, as in the metadata
     * service.
     */
    public static String METADATA_FILE_EXTENSION = ".txt";

    /**
     * Built once at class initialization from the extension, giving "metadata.txt".
     */
    public static String METADATA_FILE_NAME_FOR_EXPORT = "metadata" + METADATA_FILE_EXTENSION;

    /**
     * Identifier of the builtin default module; its metadata file is this value plus ".txt".
     */
    public static String DEFAULT_MODULE_IDENTIFIER = "2C9B709187A7B6E40187A7B6E4DF0000";

    public static String DEFAULT_LOCALE = "en_US";

    public static String DEFAULT_DISPLAY_NAME = "English (US)";

    /**
     * Minimum free space on the local disk, in MB.
     */
    public static final long MINIMUM_LOCAL_DISK_FREE_SPACE_MB = 10;

    public static final String LOCALIZATION_BUNDLE_PREFIX = "localization bundle";

    public static final String IMPORT_LOCALIZATION_BUNDLE_PREFIX = "localization-bundle";

    /**
     * Positional placeholders {0}, {1} and {2} are filled in by callers, in MessageFormat style.
     */
    public static final String LOCALIZATION_BUNDLE_EXPORT_NAME = "localization bundle {0} for {1} ({2})";

    public static final String UI_LOCALIZATION_FILE_NAME = "messages";

    /**
     * Resolves to "messages_en_US.js".
     */
    public static final String LOCALIZATION_FILE_NAME_DEFAULT = UI_LOCALIZATION_FILE_NAME + "_" + DEFAULT_LOCALE + ".js";

    /**
     * Two positional placeholders: formatting with "a" and "b" gives "messages_a_b.js".
     */
    public static final String LOCALIZATION_FILE_NAME = UI_LOCALIZATION_FILE_NAME + "_{0}_{1}.js";

    /**
     * Text markers: the start string opens a UI localization script, and either of the two end
     * strings may close it.
     */
    public static final String JAVASCRIPT_START = "Ext.apply(Lang";
    public static final String JAVASCRIPT_END = "});";
    public static final String JAVASCRIPT_END2 = ");";

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> UI_LOCALIZATION_PATHS = Arrays.asList(
            "/js/app/localization",
            "/js/app/hypervisors/vmware/localization",
            "/js/app/hypervisors/aws/localization",
            "/js/app/hypervisors/hyperv/localization",
            "/js/app/hypervisors/physical/localization",
            "/js/app/hypervisors/nutanix/localization",
            "/js/app/hypervisors/office365/localization",
            "/js/app/hypervisors/oraclerman/localization",
            "/js/app/hypervisors/hpe/localization",
            "/js/app/hypervisors/netapp/localization",
            "/js/app/hypervisors/vcloud/localization",
            "/js/app/hypervisors/nas/localization",
            "/js/app/hypervisors/azure/localization",
            "/js/app/hypervisors/wasabi/localization",
            "/js/app/hypervisors/backblaze/localization",
            "/js/app/hypervisors/s3compatible/localization",
            "/js/app/hypervisors/proxmox/localization"
    );

}
