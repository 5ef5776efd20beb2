/*
 * Keeps the userdata configuration in one static Properties map loaded from
 * userdata/config.properties, and a separate optional maintenance-mode map loaded from
 * userdata/maintenance_mode. setup must run first: it loads the config, fills in missing defaults,
 * sets the locale from system.lang and then reloads the maintenance file. Setters change the
 * shared map and rewrite the whole file under FILE_LOCK, while the typed getters read the map
 * directly and turn empty or missing values into null or a caller default. The static helpers and
 * the Spring service instance share this same state.
 */
package com.company.product.services.settings.core;

import com.company.product.services.core.annotations.N;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LangPlatform;
import com.company.product.services.i18n.LocaleService;
import com.company.product.services.settings.UserdataSettingsService;
import com.company.product.services.util.logging.SimpleLogger;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

import static com.company.product.constants.DefaultSettings.DEFAULT_USERDATA;
import static java.nio.charset.StandardCharsets.UTF_8;

@Service
public class UserdataSettingsServiceImpl implements UserdataSettingsService {
    /**
     * Final and refilled in place on reload, so anyone holding this reference keeps seeing current
     * values.
     */
    private static final Properties config = new Properties();
    /**
     * Null when no maintenance file was found or after it was deleted; otherwise the properties
     * last read or saved.
     */
    private static Properties maintenanceModeConfig = null;
    /**
     * Guards file writes and changes to both maps; reads of config do not take it.
     */
    private static final Object FILE_LOCK = new Object();
    /**
     * Prefixed to sensitive values before they are hashed for log output.
     */
    private static final String TO_STRING_SALT = "40287D815B37D20C015B37D20CD40000";

    /**
     * Order matters: initI18n reads system.lang from config, so the config must be loaded before
     * it.
     */
    public static void setup() {
        Logger logger = LogManager.getLogger("Main");
        reloadConfigFile(logger);
        initI18n(logger);
        reloadMaintenanceModeFile();
    }

    /**
     * Returns the live map, not a copy; null means no maintenance file was found.
     */
    public static Properties getMaintenanceModeConfig() {
        return maintenanceModeConfig;
    }

    private static void reloadMaintenanceModeFile() {
        synchronized (FILE_LOCK) {
            File maintenanceModeFile = new File("userdata/maintenance_mode");
            // Cleared first so a missing file leaves null. If the file exists but cannot be opened
            // it stays null; a failure during load leaves a partly filled map, because the map is
            // assigned before load runs.
            maintenanceModeConfig = null;
            if (maintenanceModeFile.exists()) {
                try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(maintenanceModeFile.toPath()), UTF_8)) {
                    maintenanceModeConfig = new Properties();
                    maintenanceModeConfig.load(reader);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    private static void reloadConfigFile(Logger logger) {
        synchronized (FILE_LOCK) {
            File configFile = new File("userdata/config.properties");
            if (!configFile.exists()) {
                configFile = createDefaultConfigFile(logger);
            }
            // Tells checkSettings whether writing the added defaults back to disk is allowed.
            boolean loaded = false;
            try (InputStreamReader reader = new InputStreamReader(Files.newInputStream(configFile.toPath()), UTF_8)) {
                // The map is replaced only once the whole file has loaded, so a file that cannot be
                // opened or read keeps the previous values.
                Properties loadedConfig = new Properties();
                loadedConfig.load(reader);
                config.clear();
                config.putAll(loadedConfig);
                loaded = true;
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Logged even after a failed read, in which case it shows the previous in-memory
            // values.
            logger.info(Lang.get("settings.userdata.loaded.config", dumpConfigMapToString(config)));
            try {
                // Adds only the keys that are missing, taking them from DEFAULT_USERDATA. Existing
                // keys are never overwritten, even when empty. A file that did not load is not
                // written back.
                checkSettings(logger, loaded);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        logger.info(Lang.get("settings.userdata.final.config", dumpConfigMapToString(config)));
    }

    /**
     * Writes DEFAULT_USERDATA as the new config file. On an IOException it returns null; the
     * caller's open then throws inside its try, so the previous in-memory values stay.
     */
    private static File createDefaultConfigFile(Logger logger) {
        logger.warn(Lang.get("settings.userdata.default.config"));

        try {
            return saveUserdataSettingsFile(DEFAULT_USERDATA, logger::info);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Falls back to en_US when system.lang is empty or LocaleService finds no match. The chosen
     * locale is written back into config in normalised form such as en_US, but only in memory; the
     * file is not rewritten here. Lang and LangPlatform get the same default.
     */
    public static void initI18n(Logger logger) {
        String localeName = config.getProperty("system.lang");
        Locale locale = null;
        if (!localeName.isEmpty()) {
            locale = LocaleService.findLocaleMatch(localeName);
        }

        if (locale == null) {
            locale = new Locale("en", "US");
        }

        config.setProperty("system.lang", locale.getLanguage() + "_" + locale.getCountry());
        Lang.setDefaultLocale(locale);
        LangPlatform.setDefaultLocale(locale);

        logger.info(Lang.get("settings.userdata.default.language", locale));
    }

    private static void checkSettings(Logger logger, boolean save) throws IOException {
        boolean wasModified = false;
        for (Object key : DEFAULT_USERDATA.keySet()) {
            // A default is skipped when getProperty returns null for it, which Properties does for
            // non-String values.
            if (!config.containsKey(key) && DEFAULT_USERDATA.getProperty(key.toString()) != null) {
                config.put(key, DEFAULT_USERDATA.getProperty(key.toString()));
                wasModified = true;
            }
        }

        if (wasModified && save) {
            // FILE_LOCK is reentrant, so this works while reloadConfigFile already holds it.
            synchronized (FILE_LOCK) {
                saveUserdataSettingsFile(config, logger::info);
            }
        }
    }

    /**
     * Writes the file first and only then replaces the in-memory map, so a failed write leaves the
     * old map; the caller's object is kept by reference.
     */
    public static void saveMaintenanceModeFile(Properties props) throws IOException {
        synchronized (FILE_LOCK) {
            File file = new File("userdata/maintenance_mode");
            StringWriter writer = new StringWriter();
            props.store(writer, "");
            String content = writer.getBuffer().toString();
            FileUtils.writeStringToFile(file, content, UTF_8);
            maintenanceModeConfig = props;
        }
    }

    /**
     * The in-memory map is cleared even if the file could not be deleted.
     */
    public static void deleteMaintenanceModeFile() {
        synchronized (FILE_LOCK) {
            System.out.println("About to delete maintenance mode file.");
            File file = new File("userdata/maintenance_mode");
            if (!FileUtils.deleteQuietly(file)) {
                System.out.println("Failed to delete maintenance mode file.");
            }
            maintenanceModeConfig = null;
        }
    }

    /**
     * Serialises into memory first so the content length can be logged before writing. Each caller
     * holds FILE_LOCK around this call.
     */
    private static File saveUserdataSettingsFile(Properties props, SimpleLogger logger) throws IOException {
        File file = new File("userdata/config.properties");
        StringWriter writer = new StringWriter();
        props.store(writer, "");
        String content = writer.getBuffer().toString();
        logger.log(Lang.get("settings.userdata.writing.config", file.getName(), content.length()));
        FileUtils.writeStringToFile(file, content, UTF_8);
        return file;
    }

    /**
     * Keys that are absent are ignored, but the file is rewritten in every case, even for an empty
     * key list.
     */
    @Override
    public void removeSettings(String... keys) throws IOException {
        Logger logger = LogManager.getLogger("Main");
        synchronized (FILE_LOCK) {
            for (String key : keys) {
                config.remove(key);
            }
            saveUserdataSettingsFile(config, logger::info);
        }
    }

    /**
     * Replaces any existing value for the key; the whole map is then written back.
     */
    @Override
    public void addSetting(String key, String value) throws IOException {
        Logger logger = LogManager.getLogger("Main");
        synchronized (FILE_LOCK) {
            config.put(key, value);
            saveUserdataSettingsFile(config, logger::info);
        }
    }

    @Override
    public String getValue(String key) {
        return getValueInternal(key);
    }

    /**
     * Results keep the order of the keys; missing keys give null entries.
     */
    public List<String> getValues(String... keys) {
        List<String> results = new ArrayList<>(keys.length);
        for (String key : keys) {
            String setting = getValueInternal(key);
            results.add(setting);
        }
        return results;
    }

    /**
     * Empty or missing gives null; text that is not a long throws NumberFormatException.
     */
    @Override
    public Long getLongValue(String key) {
        String val = getValueInternal(key);
        return val == null || val.isEmpty() ? null : Long.valueOf(val);
    }

    public Integer getIntegerValue(String key) {
        return getIntegerValue(key, null);
    }

    /**
     * For example an empty value returns defaultValue, while "12" returns 12 and "x" throws
     * NumberFormatException.
     */
    @Override
    public Integer getIntegerValue(String key, @N Integer defaultValue) {
        String val = getValueInternal(key);
        return val == null || val.isEmpty()
               ? defaultValue
               : Integer.valueOf(val);
    }

    /**
     * Any non-empty text other than true, ignoring case, gives false, so "yes" yields false rather
     * than the default.
     */
    @Override
    public Boolean getBooleanValue(String key, @N Boolean defaultValue) {
        String val = getValueInternal(key);
        return val == null || val.isEmpty()
               ? defaultValue
               : Boolean.valueOf(val);
    }

    private static String getValueInternal(String key) {
        return config.getProperty(key);
    }

    /**
     * A missing key parses to false.
     */
    public static boolean isProductionMode() {
        return Boolean.parseBoolean(getValueInternal("flag.production"));
    }

    public static boolean isMultitenantMode() {
        return Boolean.parseBoolean(getValueInternal("system.mt"));
    }

    public static String getDatabaseDialect() {
        return getValueInternal("database.dialect");
    }

    /**
     * Builds a log string like {a=1, b=2} in which the value of database.encryption.key is
     * replaced by an MD5 hash of TO_STRING_SALT plus the value, or by [****] if hashing throws.
     */
    private static String dumpConfigMapToString(Properties config) {
        Set<String> sensitiveValues = CollectionUtils.set("database.encryption.key");
        // max is the index of the last entry and the loop returns there, so next() is not called
        // past the end. With three entries max is 2 and separators follow entries 0 and 1.
        int max = config.size() - 1;
        if (max == -1) {
            return "{}";
        } else {
            StringBuilder sb = new StringBuilder();
            Iterator<Map.Entry<Object, Object>> it = config.entrySet().iterator();
            sb.append('{');
            int i = 0;

            while (true) {
                Map.Entry<Object, Object> entry = it.next();
                Object key = entry.getKey();
                Object value = entry.getValue();
                // The (this Map) checks stop a map that contains itself from recursing into its
                // own toString.
                sb.append(key == config ? "(this Map)" : key.toString());
                sb.append('=');
                if (sensitiveValues.contains(key.toString())) {
                    try {
                        sb.append(value == config ? "(this Map)" : "VALUE HASH=[" + Utils.md5(TO_STRING_SALT + value) + "]");
                    } catch (Exception ex) {
                        sb.append(value == config ? "(this Map)" : "[****]");
                    }
                } else {
                    sb.append(value == config ? "(this Map)" : value.toString());
                }

                if (i == max) {
                    return sb.append('}').toString();
                }

                sb.append(", ");
                ++i;
            }
        }
    }

}
