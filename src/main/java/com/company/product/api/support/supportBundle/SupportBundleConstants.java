/*
 * Fixed folder and file names that lay out a support bundle; the class holds only constants and
 * its private constructor blocks instances.
 */
package com.company.product.api.support.supportBundle;

/**
 * Names of the folders and files inside a support bundle.
 */
public final class SupportBundleConstants {

    /**
     * Folder names hold no placeholders and are used as they stand.
     */
    public static final String FOLDER_STATE = "state";
    public static final String FOLDER_EVENTS = "events";
    public static final String FOLDER_ATTACHMENTS = "attachments";
    public static final String FOLDER_DATABASES = "databases";

    /**
     * The events of one tenant; {0} is the tenant id.
     */
    public static final String FILE_EVENT_INFO = "events-{0}.txt";
    /**
     * Unlike the per-tenant event file, these names have no placeholder and so name exactly one
     * entry each.
     */
    public static final String FILE_TASK_EXECUTOR_INFO = "task-executor.txt";
    public static final String FILE_SYSTEM_INFO = "system-info.txt";
    public static final String FILE_THREAD_DUMP = "thread-dump.txt";
    public static final String FILE_API_CLIENT_INFO = "api-client-info.txt";
    public static final String FILE_DB_ERROR = "database-error.txt";

    private SupportBundleConstants() {
    }
}
