package com.company.product.services.multitenancy.util.logging;

import com.company.product.services.multitenancy.core.MultitenancyInfoService;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.DefaultConfiguration;
import org.apache.logging.log4j.core.impl.Log4jLogEvent;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.apache.logging.log4j.message.SimpleMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The per-tenant log file: with two tenants open, the file of the first rolls over by its own size.
 */
class MtAppenderTest {

    @Test
    void eachTenantsFileRollsOverByItsOwnSize(@TempDir Path dir) throws Exception {
        MtAppender appender = MtAppender.createAppender("ProductFile", dir + "/MT_UUID/product.log",
                dir + "/MT_UUID/product.%i.log", PatternLayout.newBuilder().withPattern("%m%n").build(), null,
                SizeBasedTriggeringPolicy.createPolicy("100"), null, new DefaultConfiguration());
        appender.create("tenant-a");
        appender.create("tenant-b");
        MultitenancyInfoService.setTenantIdentifierEvenIfEmpty("tenant-a");
        try {
            for (int i = 0; i < 10; i++) {
                appender.append(Log4jLogEvent.newBuilder().setMessage(new SimpleMessage("a line of the first tenant")).build());
            }
        } finally {
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
            appender.stop();
        }
        assertTrue(Files.exists(dir.resolve("tenant-a/product.1.log")));
    }
}
