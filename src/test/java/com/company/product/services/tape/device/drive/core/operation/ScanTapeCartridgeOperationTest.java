package com.company.product.services.tape.device.drive.core.operation;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.TapeDriveService;
import com.company.product.services.tape.device.drive.core.TapeDriveServiceException;
import com.company.product.services.tape.device.drive.core.call.ScanTapeCartridgeRequest;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.lock.LockingConstants;
import com.company.product.services.util.lock.model.LockContainer;
import com.company.product.services.util.lock.model.LockOwner;
import com.company.product.services.util.lock.model.LockRequest;
import com.company.product.services.util.logging.core.AlerterImpl;
import com.company.product.services.util.operation.OperationServiceImpl;
import com.company.product.utils.CollectionUtils;

import java.lang.reflect.Field;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ScanTapeCartridgeOperationTest {

    private static void inject(Object target, Class<?> owner, String name, Object value) {
        Field field = ReflectionUtils.findField(owner, name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    @AfterEach
    void tearDown() {
        MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
    }

    @Test
    void aStopRightAfterTheCartridgeLockReleasesTheCartridgeToo() throws Exception {
        MultitenancyInfoService.setTenantIdentifier(MultitenancyConstants.MASTER_TENANT_UUID);
        AlerterImpl alerter = new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null);
        LockService locks = new LockService();
        inject(locks, LockService.class, "alerter", alerter);
        OperationServiceImpl operations = new OperationServiceImpl();
        inject(operations, OperationServiceImpl.class, "alerter", alerter);
        TapeCartridge cartridge = new TapeCartridge().setId(5L);
        TapeDrive drive = (TapeDrive) new TapeDrive().setId(6L);
        TapeDriveService drives = new TapeDriveService() {
            @Override
            public TapeDrive getByAssignedCartridge(TapeCartridge c) {
                return drive;
            }

            @Override
            public LockContainer lockExclusive(TapeDrive d, LockOwner owner, LockingConstants.LOCK_REASON reason) {
                return locks.lock(CollectionUtils.arl(LockRequest.exclusive(d, owner, true, reason)), null);
            }
        };
        TapeCartridgeService cartridges = new TapeCartridgeService() {
            @Override
            public TapeCartridge updateStatus(TapeCartridge c, TapeCartridge.TAPE_CARTRIDGE_STATUS status) {
                return c;
            }

            @Override
            public LockContainer lockExclusiveAndExceptionIfNotGranted(TapeCartridge c, LockOwner owner,
                                                                       LockingConstants.LOCK_REASON reason, boolean bindToThread) {
                LockContainer granted = locks.lock(CollectionUtils.arl(LockRequest.exclusive(c, owner, bindToThread, reason)), null);
                // the user stops the scan just as the cartridge lock is granted
                operations.getUnique(InventoryTypeService.toVid(c)).stop();
                return granted;
            }
        };
        ScanTapeCartridgeOperation operation = new ScanTapeCartridgeOperation();
        inject(operation, ScanTapeCartridgeOperation.class, "alerter", alerter);
        inject(operation, ScanTapeCartridgeOperation.class, "gr", new GenericResolver() {
            @Override
            @SuppressWarnings("unchecked")
            public <S, T extends S> T reattach(S item) {
                return (T) item;
            }
        });
        inject(operation, ScanTapeCartridgeOperation.class, "tapeDriveService", drives);
        inject(operation, ScanTapeCartridgeOperation.class, "tapeCartridgeService", cartridges);
        inject(operation, ScanTapeCartridgeOperation.class, "operationService", operations);
        inject(operation, ScanTapeCartridgeOperation.class, "lockService", locks);

        assertThrows(TapeDriveServiceException.class,
                () -> operation.run((ScanTapeCartridgeRequest) new ScanTapeCartridgeRequest().setTapeCartridge(cartridge)));
        assertFalse(locks.isLocked(drive));
        assertFalse(locks.isLocked(cartridge), "the stopped scan kept the cartridge locked");
    }
}
