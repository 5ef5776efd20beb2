/*
 * Runs the disk update of VirtualDiskService on one flat-file VMware disk, with its collaborators
 * put into private fields by reflection, and checks the disk model attached to the VM. The stubbed
 * datastore lookup resolves the datastore reference of the disk backing to a prepared Datastore. A
 * disk with no IO filter entries must still get an empty filter string.
 */
package com.company.product.hypervisors.vmware.discovery.core.services;

import com.company.product.hypervisors.vmware.discovery.core.model.Datacenter;
import com.company.product.hypervisors.vmware.discovery.core.model.Datastore;
import com.company.product.hypervisors.vmware.discovery.core.model.VirtualMachine;
import com.company.product.services.util.logging.core.AlerterImpl;

import com.vmware.vim25.Description;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VirtualDiskServiceTest {

    /**
     * Looks the field up by name on the class or its superclasses, opens it and sets it, so the
     * service needs no Spring context; a wrong name makes findField return null and the next call
     * fail.
     */
    private static void inject(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    @Test
    void aDiskWithoutIoFiltersIsStoredWithAnEmptyIoFilter() throws Exception {
        Datastore datastore = new Datastore().setMorId("datastore-1").setType("VMFS");
        VirtualDiskService service = new VirtualDiskService();
        // The alerter gets two test loggers and null as its third argument.
        inject(service, "alerter", new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null));
        // Only the uuid datastore-1 resolves, which is the value of the backing's datastore
        // reference, so the service must pass that value on as the uuid.
        inject(service, "datastoreService", new DatastoreService() {
            @Override
            public Datastore getByUuidAndDatacenter(String uuid, Datacenter dc) {
                return "datastore-1".equals(uuid) ? datastore : null;
            }
        });

        ManagedObjectReference dsMor = new ManagedObjectReference();
        dsMor.setType("Datastore");
        dsMor.setVal("datastore-1");
        VirtualDiskFlatVer2BackingInfo backing = new VirtualDiskFlatVer2BackingInfo();
        backing.setDatastore(dsMor);
        // The file name uses the bracketed datastore name form followed by the path.
        backing.setFileName("[ds1] vm1/vm1.vmdk");
        backing.setDiskMode("persistent");
        Description label = new Description();
        label.setLabel("Hard disk 1");
        label.setSummary("");
        VirtualDisk disk = new VirtualDisk();
        disk.setKey(2000);
        disk.setControllerKey(1000);
        disk.setUnitNumber(0);
        disk.setDeviceInfo(label);
        disk.setBacking(backing);
        disk.setCapacityInKB(1024L);

        VirtualMachine vm = new VirtualMachine();
        // The update takes the datacenter, the VM model, the device list and a version string; the
        // other arguments are left null or empty here.
        service.update(new Datacenter(), vm, null, Collections.singletonList(disk), "7.0.3",
                Collections.emptyMap(), Collections.emptyMap());

        // The one disk device becomes exactly one disk on the VM model.
        assertEquals(1, vm.getVirtualDisks().size());
        // With no IO filter data the filter is an empty string, not null.
        assertEquals("", vm.getVirtualDisks().get(0).getIoFilter());
        // The datastore is the one the stub returned for the datastore-1 reference.
        assertEquals(datastore, vm.getVirtualDisks().get(0).getDatastore());
    }
}
