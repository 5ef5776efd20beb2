/*
 * Applies a runtime override of how many rolled log files each tenant appender keeps, and opens,
 * closes and deletes per-tenant log output as tenants are enabled, disabled and removed. On
 * startup, `init` applies the stored "system.logging.max.index" setting, and `onSettingChanged`
 * re-applies it whenever that setting changes. Both go through `applyMaxIndexSetting`, which
 * either writes a new maxIndex into every `DefaultRolloverStrategy` of an `MtAppender` or restores
 * the values that were there before. The first value seen for each appender is kept in
 * `maxIndexDefaultValue`, guarded by `LOCK`, so a reset returns to the file-loaded configuration.
 * The tenant callbacks scan the live Log4j configuration and call `create` or `close` with the
 * tenant id on each `MtAppender`, skipping the master tenant.
 */
package com.company.product.services.util.logging.core;

import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.multitenancy.core.lifecycle.TenantRemoveLifecycleRequest;
import com.company.product.services.multitenancy.util.logging.MtAppender;
import com.company.product.services.multitenancy.util.logging.MtRollingFileManager;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.logging.AbstractLoggingService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.logging.LoggingServiceException;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.OutputStreamManager;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LoggingServiceImpl extends AbstractLoggingService implements TenantLifecycleAware {

    /**
     * Supplies the stored max-index value when `applyMaxIndexSetting` is called without an
     * explicit value.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Used to register this bean's event listeners and to report each applied or reset max-index.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * if set to value, it will revert maxconfig to the config set on file-load.
     */
    private static final int USE_DEFAULT_VALUES = 0;

    /**
     * Static, so every instance serializes on it; both modify and reset hold it for the whole
     * appender scan, keeping `maxIndexDefaultValue` and the strategies' fields consistent with
     * each other.
     */
    private static final Object LOCK = new Object();

    /**
     * original maxIndex of each appender's rollover strategy, keyed by the appender's hash code.
     */
    private final Map<Integer, Integer> maxIndexDefaultValue = new HashMap<>();

    /**
     * Listener registration lets `onSettingChanged` receive events; passing null then applies
     * whatever value is currently stored.
     */
    @PostConstruct
    public void init() {
        alerter.addListenersForInstance(this);
        applyMaxIndexSetting(null);
    }

    /**
     * Ignores every other setting key; `Integer.valueOf` throws `NumberFormatException` on
     * non-integer text, while "0" leads to a reset rather than a maxIndex of zero.
     */
    @EventListener
    private void onSettingChanged(SettingChangedEvent event) {
        if (!event.is("system.logging.max.index")) {
            return;
        }
        applyMaxIndexSetting(Integer.valueOf(event.getNewValue()));
    }

    /**
     * A null value means "read the stored setting"; the work runs as the master system through
     * `runAsMasterSystemNoException`.
     */
    private void applyMaxIndexSetting(@N final Integer value) {
        new RunAsClosure() {
            @Override
            public <T> T execute() throws Exception {
                Integer valueToSet = value == null ? settingsService.getIntegerValue(
                                "system.logging.max.index") : value;
                // The `Integer` is unboxed for the comparison: 0 resets to the remembered
                // originals and logs the reset message, while e.g. 5 sets maxIndex to 5 on every
                // matching strategy and logs 5.
                if (valueToSet == USE_DEFAULT_VALUES) {
                    resetMaxIndexOfRolloverStrategy();
                    alerter.l7info("services.logging.max.index.reset");
                } else {
                    modifyMaxIndexOfRolloverStrategy(valueToSet);
                    alerter.l7info("services.logging.max.index.applied", valueToSet);
                }
                // The closure has no result to return.
                return null;
            }
        }.runAsMasterSystemNoException();
    }

    /**
     * Static, so it can run before the Spring context exists; the "Main" and "Exception" loggers
     * are looked up only after `setupLog4j` has loaded config/log4j2.xml.
     */
    public static void setup() {
        setupLog4j("config/log4j2.xml", "System.out", "System.err");
        AlerterImpl.setDefaultLoggerStatic(getLoggerByName("Main"));
        AlerterImpl.setExceptionLoggerStatic(getLoggerByName("Exception"));
    }

    /**
     * Relative path, so it resolves against the process working directory.
     */
    public static String getLogPath() {
        return "logs";
    }

    /**
     * The master tenant uses id "0", giving "logs/0".
     */
    public static String getMasterTenantLogPath() {
        return getTenantLogPath("0");
    }

    /**
     * For example, tid "t1" gives "logs/t1", the same directory that `closeLogging` deletes.
     */
    public static String getTenantLogPath(String tid) {
        return "logs/" + tid;
    }

    /**
     * `String.replace` substitutes every occurrence, e.g. "app-MT_UUID.log" with tid "t1" becomes
     * "app-t1.log".
     */
    public static String getFileNameForTenant(String fileName, String tid) {
        // MT_UUID is the tenant placeholder in configured file names
        return fileName.replace("MT_UUID", tid);
    }

    /**
     * Only `MtAppender` instances in the current configuration get per-tenant output; other
     * appenders and the master tenant are untouched.
     */
    @Override
    public void tenantEnable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            return;
        }
        Collection<Appender> allAppenderMap = getAllAppenders();
        for (Appender appender : allAppenderMap) {
            if (appender instanceof MtAppender) {
                ((MtAppender) appender).create(request.getTid());
            }
        }
    }

    /**
     * Passes false, so the tenant's appenders are closed but its log files stay on disk.
     */
    @Override
    public void tenantDisable(TenantLifecycleRequest request) throws Exception {
        if (request.isMasterTenant()) {
            return;
        }
        // will close the appenders
        closeLogging(request.getTid(), false);
    }

    /**
     * The tenant's log directory is deleted only when the request says destroy; otherwise this
     * behaves like disable.
     */
    @Override
    public void tenantRemove(TenantRemoveLifecycleRequest request) {
        if (request.isMasterTenant()) {
            return;
        }
        // will close the appenders
        closeLogging(request.getTid(), request.isDestroy());
    }

    /**
     * overrides maxIndex of every tenant rollover strategy via reflection, remembering the original values.
     */
    public void modifyMaxIndexOfRolloverStrategy(int maxIndex) throws LoggingServiceException {
        // Everything, including reflection failures, is rethrown as `LoggingServiceException`.
        try {
            synchronized (LOCK) {
                Collection<Appender> appenders = getAllAppenders();
                for (Appender appender : appenders) {
                    if (!(appender instanceof MtAppender)) {
                        continue;
                    }
                    MtAppender mtAppender = (MtAppender) appender;
                    OutputStreamManager manager = mtAppender.getManager();
                    // One `MtAppender` with another manager type aborts the loop; appenders
                    // already processed keep the new maxIndex.
                    if (!(manager instanceof MtRollingFileManager)) {
                        throw new FeatureNotSupportedException("cannot process unknown managers");
                    }
                    RolloverStrategy strategy = ((MtRollingFileManager) manager).getStrategy();
                    // Strategies of other types are skipped without error.
                    if (strategy instanceof DefaultRolloverStrategy) {
                        // maxIndex is a private field of `DefaultRolloverStrategy`, so it is read
                        // and written reflectively after `setAccessible(true)`.
                        Field maxIndexField = DefaultRolloverStrategy.class.getDeclaredField("maxIndex");
                        maxIndexField.setAccessible(true);
                        // Only the first modification records the original, e.g. original 7, then
                        // set 3, then set 10: the map still holds 7, so a reset restores 7, not 3.
                        if (!maxIndexDefaultValue.containsKey(mtAppender.hashCode())) {
                            maxIndexDefaultValue.put(mtAppender.hashCode(), (Integer) maxIndexField.get(strategy));
                        }
                        maxIndexField.set(strategy, maxIndex);
                    }
                }
            }
        } catch (Throwable t) {
            // Catching `Throwable` also wraps Errors and the `FeatureNotSupportedException` thrown
            // above.
            throw new LoggingServiceException(t);
        }
    }

    /**
     * resets to default values, or previous values.
     */
    public void resetMaxIndexOfRolloverStrategy() throws LoggingServiceException {
        try {
            synchronized (LOCK) {
                // If nothing was ever modified there is nothing to restore, so the strategies keep
                // their configured values.
                if (maxIndexDefaultValue.isEmpty()) {
                    return;
                }
                Collection<Appender> appenders = getAllAppenders();
                for (Appender appender : appenders) {
                    if (!(appender instanceof MtAppender)) {
                        continue;
                    }
                    MtAppender mtAppender = (MtAppender) appender;
                    OutputStreamManager manager = mtAppender.getManager();
                    if (!(manager instanceof MtRollingFileManager)) {
                        throw new FeatureNotSupportedException("cannot process unknown managers");
                    }
                    RolloverStrategy strategy = ((MtRollingFileManager) manager).getStrategy();
                    if (strategy instanceof DefaultRolloverStrategy) {
                        // Entries are looked up by the appender's hash code; an appender with no
                        // recorded entry is left as it is.
                        Integer defaultValue = maxIndexDefaultValue.get(mtAppender.hashCode());
                        if (defaultValue != null) {
                            Field maxIndexField = DefaultRolloverStrategy.class.getDeclaredField("maxIndex");
                            maxIndexField.setAccessible(true);
                            maxIndexField.set(strategy, defaultValue);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            throw new LoggingServiceException(t);
        }
    }

    /**
     * Repeats the master-tenant check, so no caller can close or delete the master logs through
     * this path.
     */
    private void closeLogging(String tid, boolean removeFilesToo) {
        if (MultitenancyInfoService.isMasterTenant(tid)) {
            return;
        }
        // Each `MtAppender` closes the tenant's output before any deletion, so the directory is
        // removed only after every appender has been closed for it.
        Collection<Appender> allAppenderMap = getAllAppenders();
        for (Appender appender : allAppenderMap) {
            if (appender instanceof MtAppender) {
                ((MtAppender) appender).close(tid);
            }
        }
        if (removeFilesToo) {
            // `deleteQuietly` removes the directory recursively and does not throw on failure or
            // when the directory is absent.
            FileUtils.deleteQuietly(new File(getLogPath() + File.separator + tid));
        }
    }

    /**
     * Reads the live configuration on each call, so appenders added by a reconfiguration are
     * included.
     */
    private Collection<Appender> getAllAppenders() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        return ctx.getConfiguration().getAppenders().values();
    }
}
