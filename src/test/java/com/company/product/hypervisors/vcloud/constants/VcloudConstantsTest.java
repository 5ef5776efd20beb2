/*
 * Checks that the vCloud inventory type enum maps each type to its model class and back, both from
 * an instance and from its string value. It also checks which vApp and VM status strings count as
 * running.
 */
package com.company.product.hypervisors.vcloud.constants;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VcloudConstantsTest {

    @Test
    void everyInventoryTypeWithAModelClassIsFoundAgainFromAnInstanceOfIt() throws Exception {
        int mapped = 0;
        for (VcloudConstants.TYPE type : VcloudConstants.TYPE.values()) {
            // These three types are left out of the round trip; the discovery item type has no
            // model class, as asserted below.
            if (type == VcloudConstants.TYPE.VCLOUD_SNAPSHOT || type == VcloudConstants.TYPE.VCLOUD_BACKUP_OBJECT_PHY
                    || type == VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM) {
                continue;
            }
            Class<?> modelClass = VcloudConstants.TYPE.getClassByType(type);
            // Each model class needs an accessible no-argument constructor for this test to build
            // an instance.
            Object item = modelClass.getDeclaredConstructor().newInstance();
            assertEquals(type, VcloudConstants.TYPE.getByClass(item), modelClass.getName());
            assertEquals(type, VcloudConstants.TYPE.getByValue(type.getValue()));
            mapped++;
        }
        // Fourteen types take part in the round trip, so adding a type with a model class changes
        // this count.
        assertEquals(14, mapped);
        assertNull(VcloudConstants.TYPE.getClassByType(VcloudConstants.TYPE.VCLOUD_DISCOVERY_ITEM));
        // getByClass throws for an object of no mapped class, while getByValue returns null for a
        // value no type has.
        assertThrows(FeatureNotSupportedException.class, () -> VcloudConstants.TYPE.getByClass("vm"));
        assertNull(VcloudConstants.TYPE.getByValue("VMWARE_VM"));
    }

    @Test
    void aVappOrVmCountsAsRunningUnlessItsStatusIsAStoppedOrUnsettledOne() {
        assertTrue(VcloudConstants.VAPP_VM_STATUS.isRunning("POWERED_ON"));
        // SUSPENDED still counts as running; only states such as POWERED_OFF, FAILED_CREATION and
        // RESOLVED do not.
        assertTrue(VcloudConstants.VAPP_VM_STATUS.isRunning("SUSPENDED"));
        assertFalse(VcloudConstants.VAPP_VM_STATUS.isRunning("POWERED_OFF"));
        assertFalse(VcloudConstants.VAPP_VM_STATUS.isRunning("FAILED_CREATION"));
        assertFalse(VcloudConstants.VAPP_VM_STATUS.isRunning("RESOLVED"));
    }
}
