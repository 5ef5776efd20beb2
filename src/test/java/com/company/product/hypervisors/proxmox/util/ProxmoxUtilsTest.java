/*
 * Pins how ProxmoxUtils maps storage type and content, VM status, host state, exceptions and
 * version strings onto the product's models and checks. getVersion and the version checks work
 * together: a missing or empty version becomes "0", which is below the minimum.
 */
package com.company.product.hypervisors.proxmox.util;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxStorage;
import com.company.product.libs.proxmox.exception.AuthInvalidException;
import com.company.product.libs.proxmox.exception.InvalidTargetHostException;
import com.company.product.libs.proxmox.exception.ProxmoxException;
import com.company.product.libs.proxmox.exception.ProxmoxNotFoundException;
import com.company.product.libs.proxmox.model.GetVersionResponse;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxmoxUtilsTest {

    /**
     * Sets only type and content, the two fields the storage checks here are fed.
     */
    private static ProxmoxStorage storage(String type, String content) {
        ProxmoxStorage storage = new ProxmoxStorage();
        storage.setType(type);
        storage.setContent(content);
        return storage;
    }

    /**
     * Content is a comma list and must name images. An ISCSI type is refused in upper case too,
     * and null content counts as unsupported rather than failing. System storage types match PBS
     * and esxi in either case; null is not one.
     */
    @Test
    void aStorageCanTakeDisksWhenItHoldsImagesAndIsNotIscsi() {
        assertTrue(ProxmoxUtils.isSupportedStorage(storage("lvmthin", "rootdir,images")));
        assertFalse(ProxmoxUtils.isSupportedStorage(storage("dir", "iso,vztmpl,backup")));
        assertFalse(ProxmoxUtils.isSupportedStorage(storage("ISCSI", "images")));
        assertFalse(ProxmoxUtils.isSupportedStorage(storage("nfs", null)));

        assertTrue(ProxmoxUtils.isSystemStorage("PBS"));
        assertTrue(ProxmoxUtils.isSystemStorage("esxi"));
        assertFalse(ProxmoxUtils.isSystemStorage("zfspool"));
        assertFalse(ProxmoxUtils.isSystemStorage(null));
    }

    /**
     * Only running and stopped map to a power state; any other status, such as paused, is UNKNOWN.
     */
    @Test
    void theVmStatusAndHostStateMapToPowerAndOnline() {
        assertEquals(VmSummaryProvider.POWER_STATE.ON, ProxmoxUtils.resolvePowerState("running"));
        assertEquals(VmSummaryProvider.POWER_STATE.OFF, ProxmoxUtils.resolvePowerState("stopped"));
        assertEquals(VmSummaryProvider.POWER_STATE.UNKNOWN, ProxmoxUtils.resolvePowerState("paused"));
        assertTrue(ProxmoxUtils.isHostOnline("online"));
        assertFalse(ProxmoxUtils.isHostOnline("offline"));
    }

    /**
     * resolveCondition looks through a ProxmoxException to its cause, so a wrapped
     * ProxmoxNotFoundException is NOT_FOUND. isNotAuthorizedException checks only the exception
     * itself and misses an AuthInvalidException wrapped the same way. A failed login is
     * INACCESSIBLE.
     */
    @Test
    void onlyAMissingHostOrItemAtTheRootMakesItNotFound() {
        assertEquals(Hierarchical.CONDITION.NOT_FOUND,
                ProxmoxUtils.resolveCondition(new ProxmoxException(new ProxmoxNotFoundException("no such VM 101"))));
        assertEquals(Hierarchical.CONDITION.NOT_FOUND, ProxmoxUtils.resolveCondition(new InvalidTargetHostException("no such node pve2")));
        assertEquals(Hierarchical.CONDITION.INACCESSIBLE, ProxmoxUtils.resolveCondition(new AuthInvalidException("authentication failure")));

        assertTrue(ProxmoxUtils.isNotAuthorizedException(new AuthInvalidException("authentication failure")));
        assertFalse(ProxmoxUtils.isNotAuthorizedException(new ProxmoxException(new AuthInvalidException("authentication failure"))));
    }

    /**
     * 8.x is in range, 7.4.3 is below and 9.0 above; a null version counts as below.
     */
    @Test
    void proxmox8IsSupportedAndAMissingVersionReadsZero() {
        assertFalse(ProxmoxUtils.isBelowMinimumSupportedVersion("8.0.4"));
        assertTrue(ProxmoxUtils.isBelowMinimumSupportedVersion("7.4.3"));
        assertTrue(ProxmoxUtils.isBelowMinimumSupportedVersion(null));
        assertFalse(ProxmoxUtils.isAboveMaximumSupportProxmoxVersion("8.2.4"));
        assertTrue(ProxmoxUtils.isAboveMaximumSupportProxmoxVersion("9.0"));

        assertEquals("8.1.4", ProxmoxUtils.getVersion(new GetVersionResponse().setVersion("8.1.4")));
        // An empty version string becomes "0", just as a null response does.
        assertEquals("0", ProxmoxUtils.getVersion(new GetVersionResponse().setVersion("")));
        assertEquals("0", ProxmoxUtils.getVersion(null));
        assertTrue(ProxmoxUtils.isBelowMinimumSupportedVersion(ProxmoxUtils.getVersion(null)));
    }
}
