/*
 * Checks that stopping all operations from a thread with no tenant still reaches an operation that
 * was registered under the master tenant. The service is built directly, with its alerter injected
 * by reflection, and the tenant is cleared after each test.
 */
package com.company.product.services.util.operation;

import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.util.logging.core.AlerterImpl;
import com.company.product.services.util.operation.model.Operation;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;

class OperationServiceImplTest {

    @AfterEach
    void tearDown() {
        // Clears the tenant the test set, so it does not carry over into later tests.
        MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
    }

    @Test
    void theProgramsStopWorksForNoTenantAndStopsTheOperationsOfTheSingleTenantProgram() throws Exception {
        OperationServiceImpl operations = new OperationServiceImpl();
        // The service is created here without a container, so its alerter field is filled by
        // reflection with an alerter that logs to a test logger.
        Field alerter = ReflectionUtils.findField(OperationServiceImpl.class, "alerter");
        ReflectionUtils.makeAccessible(alerter);
        ReflectionUtils.setField(alerter, operations, new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null));
        Operation running = new Operation("running", null);
        MultitenancyInfoService.setTenantIdentifier(MultitenancyConstants.MASTER_TENANT_UUID);
        operations.register(running);

        // as InitiateProductShutdownOperation does from the thread that stops the program
        MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
        // Called with 0 and with no tenant set, stopAll must still mark the master tenant's
        // operation as stopped.
        operations.stopAll(0);
        assertTrue(running.isStopped());
    }
}
