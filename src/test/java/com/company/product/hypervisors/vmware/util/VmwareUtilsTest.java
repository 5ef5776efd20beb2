/*
 * Checks the static VMware helpers with literal inputs: license edition names, hardware and host
 * version parsing and comparison, and BIOS UUID formatting. The same goes for power state and
 * error classification, re-IP script failure detection and IO filter daemon checks. The asserted
 * pairs document the input formats each helper accepts.
 */
package com.company.product.hypervisors.vmware.util;

import com.company.product.hypervisors.shared.vmware.guest.call.GuestProgramExecutionResponse;
import com.company.product.hypervisors.vmware.discovery.core.operations.InvalidItemDetected;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectNotFound;
import com.vmware.vim25.SystemError;
import com.vmware.vim25.VirtualMachinePowerState;

import java.rmi.RemoteException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VmwareUtilsTest {

    @Test
    void onlyTheFreeHypervisorEditionsCountAsAFreeLicense() {
        assertTrue(VmwareUtils.isFreeLicense("esxBasic"));
        // The whole edition name must match: esxBasic2 is not free.
        assertFalse(VmwareUtils.isFreeLicense("esxBasic2"));
        assertTrue(VmwareUtils.isFreeLicense("esx.hypervisor.cpuPackage"));
        assertFalse(VmwareUtils.isFreeLicense("esx.enterprisePlus.cpuPackage"));
        // The cast picks the String overload; null counts as not free rather than failing.
        assertFalse(VmwareUtils.isFreeLicense((String) null));

        // The list holds as soon as any edition in it is a free one.
        assertTrue(VmwareUtils.hasEsxFreeLicense(Arrays.asList("vc.standard.instance", "esx.hypervisor.cpuPackage")));
        assertFalse(VmwareUtils.hasEsxFreeLicense(Arrays.asList("vc.standard.instance", "esx.vsan.cpuPackage")));
    }

    @Test
    void hardwareVersionsAndHostVersionsAreComparedByTheirNumbers() {
        assertEquals(19L, VmwareUtils.extractHwVersion("vmx-19"));
        // The number must follow 'vmx-'; a missing dash or a tail that isn't a number gives null.
        assertNull(VmwareUtils.extractHwVersion("vmx19"));
        assertNull(VmwareUtils.extractHwVersion("vmx-x"));
        // 22 maps to the string 9.0.0, while 99, which the helper has no entry for, comes back as
        // its own digits.
        assertEquals("9.0.0", VmwareUtils.getVmwareVersionString(22L));
        assertEquals("99", VmwareUtils.getVmwareVersionString(99L));

        assertTrue(VmwareUtils.isHigherSupportedVersion("9.1.0", "9.0.0.0"));
        assertTrue(VmwareUtils.isHigherSupportedVersion("9.0.0", "9.0.1.0"));
        assertFalse(VmwareUtils.isHigherSupportedVersion("8.0.3", "8.0.3.0"));
        // 9.0.2 is compatible with 9.0, 8.0.3 is not, and an empty bound gives false.
        assertTrue(VmwareUtils.isCompatibilitySupportedVersion("9.0.2", "9.0"));
        assertFalse(VmwareUtils.isCompatibilitySupportedVersion("8.0.3", "9.0"));
        assertFalse(VmwareUtils.isCompatibilitySupportedVersion("9.0.2", ""));
    }

    @Test
    void aBiosUuidIsPrintedInTheDashedForm() {
        // Spaces and the dash are dropped and the hex is regrouped 8-4-4-4-12, so where the
        // input's dash sits doesn't matter.
        assertEquals("421c5e3a-6f7b-8c9d-0a1b-2c3d4e5f6071",
                VmwareUtils.getPrettyBiosUuid("42 1c 5e 3a 6f 7b 8c 9d-0a 1b 2c 3d 4e 5f 60 71"));
        // Four bytes give only the first group, with no dash.
        assertEquals("421c5e3a", VmwareUtils.getPrettyBiosUuid("42 1c 5e 3a"));
        assertNull(VmwareUtils.getPrettyBiosUuid(null));
    }

    @Test
    void vspherePowerStatesAndErrorsMapToTheProductStates() {
        assertEquals(VmSummaryProvider.POWER_STATE.ON, VmwareUtils.convertPowerState(VirtualMachinePowerState.poweredOn));
        assertEquals(VmSummaryProvider.POWER_STATE.OFF, VmwareUtils.convertPowerState(VirtualMachinePowerState.poweredOff));
        assertEquals(VmSummaryProvider.POWER_STATE.SUSPENDED, VmwareUtils.convertPowerState(VirtualMachinePowerState.suspended));
        // A null power state maps to UNKNOWN.
        assertEquals(VmSummaryProvider.POWER_STATE.UNKNOWN, VmwareUtils.convertPowerState(null));

        // ManagedObjectNotFound is found two levels down the cause chain here.
        assertEquals(Hierarchical.CONDITION.NOT_FOUND,
                VmwareUtils.resolveCondition(new RuntimeException("refresh failed", new RemoteException("lookup", new ManagedObjectNotFound()))));
        // With no cause the class name inside the message is enough for NOT_FOUND.
        assertEquals(Hierarchical.CONDITION.NOT_FOUND,
                VmwareUtils.resolveCondition(new RemoteException("VI SDK invoke exception: com.vmware.vim25.ManagedObjectNotFound")));
        // An InvalidItemDetected also means NOT_FOUND.
        assertEquals(Hierarchical.CONDITION.NOT_FOUND, VmwareUtils.resolveCondition(new InvalidItemDetected("vm-42 is another VM")));
        // Other remote errors, such as a refused connection, mean INACCESSIBLE.
        assertEquals(Hierarchical.CONDITION.INACCESSIBLE, VmwareUtils.resolveCondition(new RemoteException("Connection refused")));
    }

    @Test
    void anAuthorizeSystemErrorOrAnInvalidLoginIsALoginFailure() {
        SystemError authorize = new SystemError();
        authorize.setReason("authorize exception");
        SystemError other = new SystemError();
        other.setReason("Internal error");

        // A SystemError is a login failure only with the reason 'authorize exception', also when
        // it is the cause of a RemoteException; a RemoteException with no cause is not one.
        assertTrue(VmwareUtils.isNotAuthorizedException(new InvalidLogin()));
        assertTrue(VmwareUtils.isNotAuthorizedException(authorize));
        assertTrue(VmwareUtils.isNotAuthorizedException(new RemoteException("login", authorize)));
        assertFalse(VmwareUtils.isNotAuthorizedException(other));
        assertFalse(VmwareUtils.isNotAuthorizedException(new RemoteException("login")));

        // Only a NullPointerException with the sessionManager message means the service is
        // unavailable; one without a message does not.
        assertTrue(VmwareUtils.isServiceUnavailableException(new NullPointerException("sessionManager can not be null.")));
        assertFalse(VmwareUtils.isServiceUnavailableException(new NullPointerException()));
        // An 'Unable to access file' message counts as a cannot-connect-to-host error.
        assertTrue(VmwareUtils.isCannotConnectToHostError("Unable to access file [ds1] vm/vm.vmdk"));
    }

    @Test
    void aReIpScriptFailureIsToldByItsExitCodeOrOutput() {
        // Exit code 13 alone is a permission failure; with exit code 0 the output text decides, by
        // 'permission denied' or the elevation message.
        assertEquals("vmware.services.jobrunner.job.action.reip.failed.permission.denied",
                VmwareUtils.detectReipError(new GuestProgramExecutionResponse(13, "")));
        assertEquals("vmware.services.jobrunner.job.action.reip.failed.permission.denied",
                VmwareUtils.detectReipError(new GuestProgramExecutionResponse(0, "netsh: permission denied")));
        assertEquals("vmware.services.jobrunner.job.action.reip.failed.run.as.administrator",
                VmwareUtils.detectReipError(new GuestProgramExecutionResponse(0, "The requested operation requires elevation (Run as administrator).")));
        assertNull(VmwareUtils.detectReipError(new GuestProgramExecutionResponse(0, "Ok.")));
        // Exit code 1 gives null even though the output says permission denied, so the text isn't
        // checked for that code.
        assertNull(VmwareUtils.detectReipError(new GuestProgramExecutionResponse(1, "permission denied")));
    }

    @Test
    void onlyProductIoFiltersMayBeInstalledUpgradedOrUninstalled() {
        // Install and uninstall pass for the two product filter prefixes; the remove action fails,
        // and so does a name outside those prefixes.
        assertTrue(VmwareUtils.validateIoFilterDaemon("nbrfilter-1.0", "install"));
        assertTrue(VmwareUtils.validateIoFilterDaemon("nakfilter-2.1", "uninstall"));
        assertFalse(VmwareUtils.validateIoFilterDaemon("nbrfilter-1.0", "remove"));
        assertFalse(VmwareUtils.validateIoFilterDaemon("vmwarefilter-1.0", "install"));
    }
}
