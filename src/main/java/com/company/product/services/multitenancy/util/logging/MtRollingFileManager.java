package com.company.product.services.multitenancy.util.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.rolling.RollingFileManager;
import org.apache.logging.log4j.core.appender.rolling.RolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;

/**
 * The rolling log file of one tenant. The tenants' files of one MtAppender share its rollover
 * strategy, so a change to the strategy applies to all of them; each file has its own copy of a
 * size-based triggering policy.
 */
public class MtRollingFileManager extends RollingFileManager {

    private static final int BUFFER_SIZE = 8192;

    protected MtRollingFileManager(LoggerContext loggerContext, String fileName, String pattern, FileOutputStream os,
                                   long size, long initialTime, TriggeringPolicy policy, RolloverStrategy strategy,
                                   Layout<? extends Serializable> layout) {
        super(loggerContext, fileName, pattern, os, true, false, size, initialTime, policy, strategy, null, layout,
                null, null, null, true, ByteBuffer.allocate(BUFFER_SIZE));
    }

    /**
     * Opens the file for appending, creating its folder when needed.
     */
    public static MtRollingFileManager create(LoggerContext loggerContext, String fileName, String pattern,
                                              TriggeringPolicy policy, RolloverStrategy strategy,
                                              Layout<? extends Serializable> layout) throws IOException {
        File file = new File(fileName);
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create the log folder " + parent);
        }
        long size = file.exists() ? file.length() : 0L;
        long initialTime = file.exists() ? file.lastModified() : System.currentTimeMillis();
        MtRollingFileManager manager = new MtRollingFileManager(loggerContext, fileName, pattern,
                new FileOutputStream(file, true), size, initialTime, policy, strategy, layout);
        manager.initialize();
        return manager;
    }

    public RolloverStrategy getStrategy() {
        return getRolloverStrategy();
    }
}
