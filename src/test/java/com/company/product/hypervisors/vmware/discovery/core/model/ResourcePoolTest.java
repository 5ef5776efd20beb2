package com.company.product.hypervisors.vmware.discovery.core.model;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ResourcePoolTest {

    @Test
    void aPoolWithNoHostOrClusterAboveItHasHardwareVersionZero() {
        ResourcePool pool = new ResourcePool().setDatacenter(new Datacenter());
        assertEquals(0L, pool.getHwVersion());
    }
}
