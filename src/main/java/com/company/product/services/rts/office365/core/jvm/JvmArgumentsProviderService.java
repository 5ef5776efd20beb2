/*
 * Builds the command-line arguments for another JVM from system settings and exposes them through
 * a JvmArgumentsProvider. getJvmArgumentsValues calls loadSettings, which first reads the settings
 * source as master and then reads ten values either in the caller's context or as master. Each
 * value goes to one converter that turns it into a flag or an empty string. Free-form extra
 * arguments and, in debug mode, DEBUG logger levels are added to the same set. The provider field
 * delegates to these methods and to getJvmRamRequirementValue, which reads a single RAM setting.
 */
package com.company.product.services.rts.office365.core.jvm;

import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.company.product.api.transporter.CommandLineArgumentNames;
import com.company.product.constants.CommonConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosureNoReturn;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.CollectionUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class JvmArgumentsProviderService {

    /**
     * Source of every value read here; used both in the caller's context and inside run-as-master
     * closures.
     */
    @Autowired
    @Qualifier("SettingsService")
    private SettingsService settingsService;

    /**
     * Receives settings failures, which are logged and replaced by defaults instead of
     * propagating.
     */
    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Package prefixes that get a DEBUG logging level in debug mode; each entry becomes one
     * option.
     */
    private static final String [] DEFAULT_LOGGER_NAME = {
            "com.company"
    };

    // jvm arguments
    private static final String JVM_ARG_SERVER_OPTION = "-server";
    /**
     * Filled in with one logger name per option by getDebugLoggerOptions.
     */
    private static final String JVM_ARG_DEBUG_OPTION_PATTERN = "-Dlogging.level.%s=DEBUG";
    private static final String JVM_ARG_ENCODING_SYSTEM_PROPERTY_OPTION = "-Dfile.encoding=";
    private static final String JVM_ARG_ENCODING_SYSTEM_PROPERTY_DEFAULT_VALUE = "UTF-8";
    private static final String JVM_ARG_THREAD_STACK_SIZE_OPTION = "-Xss";
    private static final String JVM_ARG_INITIAL_HEAP_SIZE_OPTION = "-Xms";
    private static final String JVM_ARG_MAXIMUM_HEAP_SIZE_OPTION = "-Xmx";
    private static final String CUSTOM_PROPERTY_PREFIX = "-D";
    private static final String CUSTOM_PROPERTY_EQUALS = "=";

    /**
     * Unit suffixes appended to the parsed numbers: megabytes for the heap sizes, kilobytes for
     * the stack size.
     */
    private static final String SIZE_MB = "m";
    private static final String SIZE_KB = "k";

    public JvmArgumentsProvider getJvmArgumentsProvider() {
        return provider;
    }

    /**
     * Converters read settings by position, so index n here must match the n-th key in the
     * getValues call in loadSettings. A converter given a null or empty value returns "", and
     * because the result is a Set, all such blanks collapse into one "" entry. A non-numeric value
     * for a numeric setting makes parseInt or parseLong throw NumberFormatException out of this
     * method.
     */
    public Collection<String> getJvmArgumentsValues(boolean debugMode) {
        List<String> settings = loadSettings();
        Set<String> jvmArguments = CollectionUtils.set(
                JVM_ARG_SERVER_OPTION,
                getJvmArgumentsEncoding(),
                getJvmArgumentsInitialHeapSize(settings.get(0)),
                getJvmArgumentsMaximumHeapSize(settings.get(1)),
                getJvmArgumentsThreadStackSize(settings.get(2)),
                getJvmArgumentsJobThreadCount(settings.get(3)),
                getJvmArgumentsServiceThreadCount(settings.get(4)),
                getJvmArgumentsThreadPoolSize(settings.get(5)),
                getJvmIdleTimeout(settings.get(6)),
                getJvmArgumentsSkipZeroSize(settings.get(7)),
                getJvmArgumentsSkippedItemsHideNotification(settings.get(8))
        );
        // getJvmArguments already collapses the free-form setting to single spaces, so splitting
        // on " " yields no empty tokens. For example, "  -Da=1   -Db=2 " adds "-Da=1" and "-Db=2".
        String arguments = getJvmArguments(settings.get(9));
        if (!arguments.trim().isEmpty()) {
            jvmArguments.addAll(Arrays.asList(arguments.trim().split(" ")));
        }
        if (debugMode) {
            jvmArguments.addAll(getDebugLoggerOptions());
        }
        return jvmArguments;
    }

    /**
     * Adapter returned by getJvmArgumentsProvider. Each call re-reads the settings, so changed
     * settings apply to the next request for arguments.
     */
    private final JvmArgumentsProvider
            provider = new JvmArgumentsProvider() {

        @Override
        public Collection<String> getJvmArguments(boolean debugMode) {
            return getJvmArgumentsValues(debugMode);
        }

        // Yields 0 when the RAM setting cannot be read.
        public long getJvmRamRequirement() {
            return getJvmRamRequirementValue();
        }
    };

    // internal

    private List<String> loadSettings() {
        // One-element arrays let the anonymous closures assign results, since captured locals must
        // be effectively final.
        final List<String>[] values = new List[1];
        try {
            final CommonConstants.SETTINGS_SOURCE[] settingsSource = new CommonConstants.SETTINGS_SOURCE[1];
            // The settings source itself is always read as master, before deciding how the
            // remaining values are read.
            new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    settingsSource[0] = settingsService.getEnumValue(
                            "system.transporter.modern.settings.source",
                            CommonConstants.SETTINGS_SOURCE.CURRENT_TENANT,
                            CommonConstants.SETTINGS_SOURCE.class);
                }
            }.runAsMaster();

            // Declared once, then either executed directly in the caller's context or under
            // runAsMaster, depending on the configured source.
            RunAsClosureNoReturn closure = new RunAsClosureNoReturn() {
                @Override
                public void execute() throws Exception {
                    values[0] = settingsService.getValues(
                            "system.transporter.modern.min.heap.size.megabyte",
                            "system.transporter.modern.max.heap.size.megabyte",
                            "system.transporter.modern.thread.stack.size.kilobyte",
                            "system.transporter.modern.job.handler.max.thread.count",
                            "system.transporter.modern.service.handler.max.thread.count",
                            "system.transporter.modern.thread.pool.size",
                            "system.transporter.modern.idle.timeout",
                            "system.job.skip.zero.byte",
                            "system.job.skipped.items.hide.notifications",
                            "system.transporter.modern.arguments"
                    );
                }
            };
            // A null source makes this switch throw NullPointerException; like the
            // unsupported-source exception, it is caught below.
            switch (settingsSource[0]) {
                case CURRENT_TENANT:
                    closure.execute();
                    break;
                case MASTER_TENANT:
                    closure.runAsMaster();
                    break;
                default:
                    throw new FeatureNotSupportedException("Unsupported settings source: " + settingsSource[0]);
            }
        } catch (Throwable t) {
            // On any failure the error is alerted and an empty list is returned instead of
            // throwing.
            alerter.error(t);
            values[0] = Collections.emptyList();
        }
        return values[0];
    }

    private Set<String> getDebugLoggerOptions() {
        // With the single default name this yields one option,
        // "-Dlogging.level.com.company=DEBUG".
        Set<String> loggerNames = CollectionUtils.set(DEFAULT_LOGGER_NAME);
        return loggerNames.stream().map(
                loggerName -> String.format(JVM_ARG_DEBUG_OPTION_PATTERN, loggerName)
        ).collect(Collectors.toSet());
    }

    private long getJvmRamRequirementValue() {
        long value = 0;
        try {
            // Read in the caller's context, not as master; a failure is alerted and leaves the
            // value at 0.
            value = settingsService.getLongValue("system.transporter.jvm.ram.requirement");
        } catch (Throwable t) {
            alerter.error(t);
        }
        return value;
    }

    // jvm arguments implementation

    public String getJvmArgumentsEncoding() {
        // The encoding does not depend on any setting: the result is always
        // "-Dfile.encoding=UTF-8".
        return JVM_ARG_ENCODING_SYSTEM_PROPERTY_OPTION + JVM_ARG_ENCODING_SYSTEM_PROPERTY_DEFAULT_VALUE;
    }

    public String getJvmArgumentsInitialHeapSize(
            @N String value
    ) {
        // Surrounding whitespace is trimmed before parsing, so " 512" gives "-Xms512m". A
        // whitespace-only value is not empty, so it reaches parseInt and throws
        // NumberFormatException.
        return value != null && !value.isEmpty() ?
                JVM_ARG_INITIAL_HEAP_SIZE_OPTION + Integer.parseInt(value.trim()) + SIZE_MB
                : "";
    }

    public String getJvmArgumentsMaximumHeapSize(
            @N String value
    ) {
        return value != null && !value.isEmpty() ?
                JVM_ARG_MAXIMUM_HEAP_SIZE_OPTION + Integer.parseInt(value.trim()) + SIZE_MB
                : "";
    }

    public String getJvmArgumentsThreadStackSize(
            @N String value
    ) {
        // Uses the kilobyte suffix, so "1024" gives "-Xss1024k".
        return value != null && !value.isEmpty() ?
                JVM_ARG_THREAD_STACK_SIZE_OPTION + Integer.parseInt(value.trim()) + SIZE_KB
                : "";
    }

    public String getJvmArguments(
            @N String value
    ) {
        // Collapses every run of whitespace, including tabs and newlines, into one space; a
        // whitespace-only value becomes "".
        if (value != null && !value.isEmpty()) {
            return value.trim().replaceAll("\\s+", " ");
        }
        return "";
    }

    public String getJvmArgumentsJobThreadCount(
            @N String value
    ) {
        // Builds -D<name>=<int>, taking the property name from CommandLineArgumentNames. Parsing
        // normalizes the number, so " 08" is written as 8.
        return value != null && !value.isEmpty() ?
                CUSTOM_PROPERTY_PREFIX +
                        CommandLineArgumentNames.ARGUMENT_NAME.JOB_HANDLER_MAX_THREAD_NUMBER.getValue() +
                        CUSTOM_PROPERTY_EQUALS +
                        Integer.parseInt(value.trim())
                : "";
    }

    public String getJvmArgumentsServiceThreadCount(
            @N String value
    ) {
        return value != null && !value.isEmpty() ?
                CUSTOM_PROPERTY_PREFIX +
                        CommandLineArgumentNames.ARGUMENT_NAME.SERVICE_HANDLER_MAX_THREAD_NUMBER.getValue() +
                        CUSTOM_PROPERTY_EQUALS +
                        Integer.parseInt(value.trim())
                : "";
    }

    public String getJvmArgumentsThreadPoolSize(
            @N String value
    ) {
        return value != null && !value.isEmpty() ?
                CUSTOM_PROPERTY_PREFIX +
                        CommandLineArgumentNames.ARGUMENT_NAME.SESSION_FACTORY_THREAD_POOL_SIZE.getValue() +
                        CUSTOM_PROPERTY_EQUALS +
                        Integer.parseInt(value.trim())
                : "";
    }

    public String getJvmIdleTimeout(
            @N String value
    ) {
        // Parsed as long, so timeouts beyond the int range are accepted.
        return value != null && !value.isEmpty() ?
                CUSTOM_PROPERTY_PREFIX +
                        CommandLineArgumentNames.ARGUMENT_NAME.JVM_IDLE_TIMEOUT.getValue() +
                        CUSTOM_PROPERTY_EQUALS +
                        Long.parseLong(value.trim())
                : "";
    }

    public String getJvmArgumentsSkipZeroSize(
            @N String value
    ) {
        // Boolean.parseBoolean yields true only for "true" in any letter case. Any other text,
        // such as "yes" or "1", produces "=false" rather than an empty result.
        return value != null && !value.isEmpty() ?
                CUSTOM_PROPERTY_PREFIX +
                        CommandLineArgumentNames.ARGUMENT_NAME.JOB_SKIP_ZERO_SIZE.getValue() +
                        CUSTOM_PROPERTY_EQUALS +
                        Boolean.parseBoolean(value.trim())
                : "";
    }

    public String getJvmArgumentsSkippedItemsHideNotification(
            @N String value
    ) {
        return value != null && !value.isEmpty() ?
                CUSTOM_PROPERTY_PREFIX +
                        CommandLineArgumentNames.ARGUMENT_NAME.JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS.getValue() +
                        CUSTOM_PROPERTY_EQUALS +
                        Boolean.parseBoolean(value.trim())
                : "";
    }
}
