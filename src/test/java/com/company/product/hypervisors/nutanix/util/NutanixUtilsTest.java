/*
 * Pins the NutanixUtils mappings between API power states and the program's own states, the
 * mapping of API errors to item conditions and to a failed login, and the cluster version gate.
 * Every case is a direct static call with built inputs.
 */
package com.company.product.hypervisors.nutanix.util;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import io.swagger.client.model.CreateDtoUhuraVMPowerStateDTO;
import io.swagger.client.model.GetDtoUhuraVmConfigDTO;

import java.io.IOException;

import nutanix.v2.ApiException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NutanixUtilsTest {

    @Test
    void prismPowerStatesMapToOnOffOrSuspended() {
        // MIGRATING counts as ON and POWERING_ON as OFF, because only a settled on state is ON.
        // PAUSED is SUSPENDED and null is UNKNOWN.
        assertEquals(VmSummaryProvider.POWER_STATE.ON, NutanixUtils.fromNutanixPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum.ON));
        assertEquals(VmSummaryProvider.POWER_STATE.ON, NutanixUtils.fromNutanixPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum.MIGRATING));
        assertEquals(VmSummaryProvider.POWER_STATE.OFF, NutanixUtils.fromNutanixPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum.POWERING_ON));
        assertEquals(VmSummaryProvider.POWER_STATE.OFF, NutanixUtils.fromNutanixPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum.OFF));
        assertEquals(VmSummaryProvider.POWER_STATE.SUSPENDED, NutanixUtils.fromNutanixPowerState(GetDtoUhuraVmConfigDTO.PowerStateEnum.PAUSED));
        assertEquals(VmSummaryProvider.POWER_STATE.UNKNOWN, NutanixUtils.fromNutanixPowerState(null));

        assertEquals(CreateDtoUhuraVMPowerStateDTO.TransitionEnum.ON, NutanixUtils.toNutanixPowerState(VmSummaryProvider.POWER_STATE.ON));
        assertEquals(CreateDtoUhuraVMPowerStateDTO.TransitionEnum.SUSPEND, NutanixUtils.toNutanixPowerState(VmSummaryProvider.POWER_STATE.SUSPENDED));
        // Only ON and SUSPENDED have a transition shown here, and UNKNOWN throws
        // FeatureNotSupportedException.
        assertThrows(FeatureNotSupportedException.class, () -> NutanixUtils.toNutanixPowerState(VmSummaryProvider.POWER_STATE.UNKNOWN));
    }

    @Test
    void prismErrorsTellMissingItemsAndRefusedLogins() {
        // A 500 whose body says the VM "does not exist" is NOT_FOUND, even when wrapped as a
        // cause.
        ApiException serverError = new ApiException(500, "Internal Server Error", "{\"message\":\"VM abc does not exist\"}");
        assertEquals(Hierarchical.CONDITION.NOT_FOUND, NutanixUtils.resolveVmCondition(new RuntimeException("refresh", serverError)));
        // A code of 0 with the "Internal Server Error" text and no body is also NOT_FOUND.
        assertEquals(Hierarchical.CONDITION.NOT_FOUND, NutanixUtils.resolveVmCondition(new ApiException(0, "Internal Server Error", null)));
        assertEquals(Hierarchical.CONDITION.INACCESSIBLE, NutanixUtils.resolveVmCondition(new ApiException(503, "Service Unavailable", null)));
        // The same text in a plain IOException is INACCESSIBLE, so only an ApiException is read
        // this way.
        assertEquals(Hierarchical.CONDITION.INACCESSIBLE, NutanixUtils.resolveVmCondition(new IOException("Internal Server Error")));

        assertEquals(Hierarchical.CONDITION.NOT_FOUND, NutanixUtils.resolveContainerCondition(serverError));
        // For containers, a 500 whose body message is something else, here "timeout", is
        // INACCESSIBLE.
        assertEquals(Hierarchical.CONDITION.INACCESSIBLE,
                NutanixUtils.resolveContainerCondition(new ApiException(500, "Internal Server Error", "{\"message\":\"timeout\"}")));

        // 401 is found through the cause chain, and 403 is not treated as a failed login.
        assertTrue(NutanixUtils.isNotAuthorizedException(new RuntimeException(new ApiException(401, "Unauthorized", null))));
        assertFalse(NutanixUtils.isNotAuthorizedException(new ApiException(403, "Forbidden", null)));
    }

    @Test
    void aClusterIsSupportedByItsReleasePrefixOrByABuildDateFromJune2021() {
        assertTrue(NutanixUtils.isSupportedVersion("6.5.2.7"));
        assertTrue(NutanixUtils.isSupportedVersion("7.0"));
        assertFalse(NutanixUtils.isSupportedVersion("6.5"));
        assertFalse(NutanixUtils.isSupportedVersion("5.20.1.1"));
        // A build-style string is judged by the stamp at its end: the first passes and the earlier
        // stamp of the second fails.
        assertTrue(NutanixUtils.isSupportedVersion("el7.3-release-fraser-6.5.2-stable-20210614"));
        assertFalse(NutanixUtils.isSupportedVersion("el7.3-release-master-20210513"));
    }
}
