/*
 * Checks that disabling a tenant drops the library operation queue while the tenant's data can
 * still be read. A stub GenericResolver returns one detached library with id 7 and fails the test
 * if it is read once the closed flag is set. The real TapeLibraryOperationService gets a queued
 * entry for that library. processOnTenantDisable runs, the flag is set, then
 * processOnTenantAfterDisable runs, and the queue must be empty at the end.
 */
package com.company.product.services.tape.device.library.core;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.multitenancy.MultitenancyConstants.STATE_CHANGE_REASON;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleRequest;
import com.company.product.services.tape.device.core.model.StateInfo;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertTrue;

class TapeLibraryServiceTest {

    /**
     * Reads a private field by name, writing it first when value is non-null, so one helper both
     * injects dependencies and fetches internal state.
     */
    private static Object field(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        if (value != null) {
            ReflectionUtils.setField(field, target, value);
        }
        return ReflectionUtils.getField(field, target);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theQueuedOperationsOfTheLibrariesAreDroppedBeforeTheTenantsDatabaseCloses() throws Exception {
        TapeLibrary library = (TapeLibrary) new TapeLibrary().setStateInfo(new StateInfo().setAttached(false)).setId(7L);
        // A one-element array, so the anonymous resolver can see a flag the test changes later.
        boolean[] closed = {false};
        GenericResolver gr = new GenericResolver() {
            @Override
            public <T> List<T> getAll(Class<T> clazz) {
                assertTrue(!closed[0], "the disabled tenant's database was read");
                return (List<T>) List.of(library);
            }
        };
        TapeLibraryOperationService operations = new TapeLibraryOperationService();
        // Reflection returns the service's own map object, so entries put here are the ones the
        // service clears, and the final check sees the result.
        Map<Long, Set<Long>> queued = (Map<Long, Set<Long>>) field(operations, "queuedOperations", null);
        // Library 7 with one queued operation, id 3.
        queued.put(7L, new HashSet<>(Set.of(3L)));
        TapeLibraryService service = new TapeLibraryService();
        field(service, "gr", gr);
        field(service, "tapeLibraryOperationService", operations);
        // A lifecycle request for tenant 0 with reason EXPORT and a null last argument.
        TenantLifecycleRequest request = new TenantLifecycleRequest("0", "master", STATE_CHANGE_REASON.EXPORT, null);

        // Any resolver read must happen in this call, while closed is still false.
        service.processOnTenantDisable(request);
        closed[0] = true;
        service.processOnTenantAfterDisable(request);
        // On failure the leftover map is printed.
        assertTrue(queued.isEmpty(), queued.toString());
    }
}
