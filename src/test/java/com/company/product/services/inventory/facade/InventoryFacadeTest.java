package com.company.product.services.inventory.facade;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The InventoryManagement jobs through the running program's router. No hypervisor is added in this
 * start: the facade's checks of the requests and its answers for unknown items.
 */
class InventoryFacadeTest {

    private static String call(String method, String data) throws Exception {
        return RunningProgram.get().adminSession().router("InventoryManagement", method, data);
    }

    @Test
    void collectNeedsAViewType() throws Exception {
        assertRefused(call("collect", "[{}]"), " is empty.");
    }

    @Test
    void anUnknownNodeIsNotFound() throws Exception {
        assertRefused(call("getNodes", "[false,[\"x\"]]"), "Item x not found");
    }

    @Test
    void pathsNeedAViewType() throws Exception {
        assertRefused(call("getPaths", "[{}]"), " is empty.");
    }

    @Test
    void listNeedsWhatToList() throws Exception {
        assertRefused(call("list", "[{}]"), " is empty.");
    }

    @Test
    void noVirtualMachineIsListedForNoItem() throws Exception {
        String machines = call("listVirtualMachines", "[[]]");
        assertTrue(machines.contains("\"result\":{}"), machines);
    }

    @Test
    void aSearchNeedsAText() throws Exception {
        assertRefused(call("search", "[{}]"), " is too short.");
    }

    @Test
    void aVirtualMachineHasNoSourceAccount() throws Exception {
        assertRefused(call("detectSourceAccount", "[\"VM\",\"u\"]"), "no source accounts for VM");
    }
}
