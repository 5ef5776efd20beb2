package com.company.product.services.tape.device.library.core.operation;

import com.company.product.api.plugin.features.tape.library.call.UnloadCartridgeRequest;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.tape.cartridge.core.TapeCartridgeService;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.TapeService;
import com.company.product.services.tape.device.library.core.TapeLibraryOperationService;
import com.company.product.services.tape.device.library.core.TapeLibraryPluginService;
import com.company.product.services.tape.device.library.core.TapeLibraryService;
import com.company.product.services.tape.device.library.core.call.UnloadTapeCartridgeRequest;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.util.lock.LockService;
import com.company.product.services.util.logging.core.AlerterImpl;
import com.company.product.services.util.operation.OperationServiceImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class UnloadTapeCartridgeOperationTest {

    private static void inject(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    @AfterEach
    void tearDown() {
        MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
    }

    @Test
    void anUnloadWithoutATargetSlotGoesToTheFreeSlotThatItLocked() throws Exception {
        MultitenancyInfoService.setTenantIdentifier(MultitenancyConstants.MASTER_TENANT_UUID);
        AlerterImpl alerter = new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null);
        TapeLibrary library = (TapeLibrary) new TapeLibrary().setId(1L);
        TapeCartridge cartridge = new TapeCartridge().setId(2L);
        TapeLibraryDrive drive = (TapeLibraryDrive) new TapeLibraryDrive().setIndex(0).setInsertedCartridge(cartridge).setId(3L);
        TapeLibrarySlot freeSlot = (TapeLibrarySlot) new TapeLibraryNormalSlot().setIndex(7).setId(4L);
        TapeLibraryChanger changer = new TapeLibraryChanger().setId(5L);
        Map<Long, Object> items = Map.of(3L, drive, 4L, freeSlot, 5L, changer);
        GenericResolver gr = new GenericResolver() {
            @Override
            @SuppressWarnings("unchecked")
            public <S, T extends S> T reattach(S item) {
                return (T) item;
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> T get(Class<T> clazz, Long id) {
                return (T) items.get(id);
            }
        };
        TapeLibraryService libraries = new TapeLibraryService() {
            @Override
            public TapeLibrary getByAssignedCartridge(TapeCartridge c) {
                return library;
            }

            @Override
            public TapeLibraryDrive getDriveByInsertedCartridge(TapeCartridge c) {
                return drive;
            }

            @Override
            public TapeLibraryChanger getChanger(TapeLibrary l) {
                return changer;
            }

            @Override
            public List<TapeLibrarySlot> getSlots(TapeLibrary l, boolean useDesiredValues) {
                return List.of(freeSlot);
            }
        };
        LockService locks = new LockService();
        inject(locks, "alerter", alerter);
        TapeLibraryOperationService lockings = new TapeLibraryOperationService();
        inject(lockings, "lockService", locks);
        inject(lockings, "tapeLibraryService", libraries);
        inject(lockings, "tapeService", new TapeService() {
            @Override
            public long getWaitTimeOutInMilliseconds() {
                return 0;
            }
        });
        OperationServiceImpl operations = new OperationServiceImpl();
        inject(operations, "alerter", alerter);
        UnloadCartridgeRequest[] unloaded = new UnloadCartridgeRequest[1];
        com.company.product.api.plugin.features.tape.library.TapeLibraryService plugin =
                (com.company.product.api.plugin.features.tape.library.TapeLibraryService) Proxy.newProxyInstance(getClass().getClassLoader(),
                        new Class<?>[]{com.company.product.api.plugin.features.tape.library.TapeLibraryService.class}, (proxy, method, args) -> {
                            if (method.getName().equals("unloadCartridge")) {
                                unloaded[0] = (UnloadCartridgeRequest) args[0];
                            }
                            return null;
                        });
        UnloadTapeCartridgeOperation operation = new UnloadTapeCartridgeOperation();
        inject(operation, "alerter", alerter);
        inject(operation, "gr", gr);
        inject(operation, "tapeLibraryService", libraries);
        inject(operation, "tapeLibraryOperationService", lockings);
        inject(operation, "operationService", operations);
        inject(operation, "lockService", locks);
        inject(operation, "tapeCartridgeService", new TapeCartridgeService() {
            @Override
            public TapeCartridge updateStatus(TapeCartridge c, TapeCartridge.TAPE_CARTRIDGE_STATUS status) {
                return c;
            }

            @Override
            public TapeCartridge unloadCartridge(TapeCartridge c, TapeLibraryDrive d, TapeLibrarySlot s, boolean clearAlarms) {
                return c;
            }
        });
        inject(operation, "tapeLibraryPluginService", new TapeLibraryPluginService() {
            @Override
            public com.company.product.api.plugin.features.tape.library.TapeLibraryService getPluginTapeLibraryService(Long id) {
                return plugin;
            }
        });

        operation.run((UnloadTapeCartridgeRequest) new UnloadTapeCartridgeRequest().setTapeCartridge(cartridge));
        assertEquals(7, unloaded[0].getToSlot().getIndex());
        assertFalse(locks.isLocked(freeSlot));
    }
}
