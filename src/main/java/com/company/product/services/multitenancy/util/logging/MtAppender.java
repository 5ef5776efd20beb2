package com.company.product.services.multitenancy.util.logging;

import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.Core;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractOutputStreamAppender;
import org.apache.logging.log4j.core.appender.OutputStreamManager;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration;
import org.apache.logging.log4j.core.config.plugins.PluginElement;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * A rolling file appender with one file per tenant: the file name and pattern hold the tenant
 * placeholder MT_UUID. An event goes to the file of the tenant that the logging thread works for;
 * events of the master tenant, of threads without a tenant and of tenants whose file is not open
 * go to the master tenant's file, which is the appender's own manager. A tenant's file is opened
 * when the tenant is enabled and closed when it is disabled.
 */
@Plugin(name = "MtRollingFile", category = Core.CATEGORY_NAME, elementType = Appender.ELEMENT_TYPE, printObject = true)
public class MtAppender extends AbstractOutputStreamAppender<OutputStreamManager> {

    static final String TENANT_PLACEHOLDER = "MT_UUID";

    private final String fileName;
    private final String filePattern;
    private final TriggeringPolicy policy;
    private final RolloverStrategy strategy;
    private final LoggerContext loggerContext;
    private final Map<String, MtRollingFileManager> tenantManagers = new ConcurrentHashMap<>();

    protected MtAppender(String name, Layout<? extends Serializable> layout, Filter filter, MtRollingFileManager manager,
                         String fileName, String filePattern, TriggeringPolicy policy, RolloverStrategy strategy,
                         LoggerContext loggerContext) {
        super(name, layout, filter, true, true, Property.EMPTY_ARRAY, manager);
        this.fileName = fileName;
        this.filePattern = filePattern;
        this.policy = policy;
        this.strategy = strategy;
        this.loggerContext = loggerContext;
    }

    @PluginFactory
    public static MtAppender createAppender(@PluginAttribute("name") String name,
                                            @PluginAttribute("fileName") String fileName,
                                            @PluginAttribute("filePattern") String filePattern,
                                            @PluginElement("Layout") Layout<? extends Serializable> layout,
                                            @PluginElement("Filter") Filter filter,
                                            @PluginElement("Policy") TriggeringPolicy policy,
                                            @PluginElement("Strategy") RolloverStrategy strategy,
                                            @PluginConfiguration Configuration configuration) {
        if (name == null || fileName == null || filePattern == null || policy == null) {
            LOGGER.error("MtRollingFile needs a name, fileName, filePattern and a policy");
            return null;
        }
        Layout<? extends Serializable> appenderLayout = layout != null ? layout : PatternLayout.createDefaultLayout(configuration);
        RolloverStrategy appenderStrategy = strategy != null ? strategy
                : DefaultRolloverStrategy.newBuilder().withConfig(configuration).build();
        LoggerContext loggerContext = configuration == null ? null : configuration.getLoggerContext();
        try {
            MtRollingFileManager masterManager = MtRollingFileManager.create(loggerContext,
                    forTenant(fileName, MultitenancyConstants.MASTER_TENANT_UUID),
                    forTenant(filePattern, MultitenancyConstants.MASTER_TENANT_UUID), policy, appenderStrategy, appenderLayout);
            return new MtAppender(name, appenderLayout, filter, masterManager, fileName, filePattern, policy,
                    appenderStrategy, loggerContext);
        } catch (Exception e) {
            LOGGER.error("Cannot open the log file {}: {}", fileName, e.getMessage());
            return null;
        }
    }

    private static String forTenant(String name, String tid) {
        return name.replace(TENANT_PLACEHOLDER, tid);
    }

    /**
     * Opens the tenant's log file.
     */
    public void create(String tid) throws Exception {
        if (MultitenancyInfoService.isMasterTenant(tid) || tenantManagers.containsKey(tid)) {
            return;
        }
        tenantManagers.put(tid, MtRollingFileManager.create(loggerContext, forTenant(fileName, tid),
                forTenant(filePattern, tid), policyForTenant(), strategy, getLayout()));
    }

    /**
     * A policy watches the one file that it was initialized with, so each tenant's file gets its
     * own copy of a size-based policy; other policies are shared as configured.
     */
    private TriggeringPolicy policyForTenant() {
        if (policy instanceof SizeBasedTriggeringPolicy) {
            return SizeBasedTriggeringPolicy.createPolicy(String.valueOf(((SizeBasedTriggeringPolicy) policy).getMaxFileSize()));
        }
        return policy;
    }

    /**
     * Closes the tenant's log file; its events go to the master tenant's file from then on.
     */
    public void close(String tid) {
        MtRollingFileManager manager = tenantManagers.remove(tid);
        if (manager != null) {
            manager.close();
        }
    }

    @Override
    public void append(LogEvent event) {
        String tid = MultitenancyInfoService.getTenantIdentifierEvenIfEmpty();
        MtRollingFileManager manager = tid == null ? null : tenantManagers.get(tid);
        if (manager == null) {
            super.append(event);
            return;
        }
        try {
            manager.checkRollover(event);
            getLayout().encode(event, manager);
            if (getImmediateFlush() || event.isEndOfBatch()) {
                manager.flush();
            }
        } catch (RuntimeException e) {
            error("Cannot write the log event of tenant " + tid, event, e);
        }
    }

    @Override
    public boolean stop(long timeout, java.util.concurrent.TimeUnit timeUnit) {
        for (String tid : tenantManagers.keySet()) {
            close(tid);
        }
        return super.stop(timeout, timeUnit);
    }
}
