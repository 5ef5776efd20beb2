/*
 * Holds the fallback user-data settings as a Properties object filled in an instance initializer.
 * It covers the H2 database connection, network ports taken from other constant classes, and flags
 * for production mode, language and licensing.
 */
package com.company.product.constants;

import com.company.product.PlatformConstants;

import java.util.Properties;

public class DefaultSettings {
    public static final String DEFAULT_SYSTEM_LANG_LANG = "en";
    public static final String DEFAULT_SYSTEM_LANG_COUNTRY = "US";

    /**
     * A single shared instance that is neither final nor copied, so any caller that puts into it
     * changes the defaults every other caller sees.
     */
    public static Properties DEFAULT_USERDATA = new Properties() {
        {
            // The _PATH_ token in the URL is left as written; nothing in this class replaces it.
            put("database.url", "jdbc:h2:_PATH_;MVCC=TRUE;MV_STORE=FALSE;MULTI_THREADED=0;LOCK_MODE=3;LOCK_TIMEOUT=20000;TRACE_LEVEL_FILE=1");
            put("database.path", "userdata/db/product01");
            put("database.dialect", "org.hibernate.dialect.H2Dialect");
            put("database.driverclass", "org.h2.Driver");
            put("database.usr", "");
            put("database.pass", "");
            put("database.use.second.level.cache", "true");

            put("webui.port", PlatformConstants.DEFAULT_PORT.toString());
            put("transporter.port1", String.valueOf(CommonConstants.DEFAULT_TRANSPORTER_PORT));
            put("transporter.range1Start", String.valueOf(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START));
            put("transporter.range1End", String.valueOf(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END));
            put("flag.production", "true");
            put("system.mt", "false");
            // Joins the two language constants with an underscore, giving en_US.
            put("system.lang", DEFAULT_SYSTEM_LANG_LANG + "_" + DEFAULT_SYSTEM_LANG_COUNTRY);
            put("med", "");
            put("licenseUuid", "");
            put("services.disable.action.config", "");
        }
    };
}
