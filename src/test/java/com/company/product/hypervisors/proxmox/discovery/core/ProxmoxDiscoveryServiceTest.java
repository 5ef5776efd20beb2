package com.company.product.hypervisors.proxmox.discovery.core;

import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxDiscoveryItem;
import com.company.product.hypervisors.proxmox.discovery.core.model.ProxmoxHost;
import com.company.product.hypervisors.proxmox.discovery.core.model.StateInfo;
import com.company.product.hypervisors.proxmox.discovery.core.services.host.HostService;
import com.company.product.hypervisors.proxmox.discovery.core.services.vm.VirtualMachineService;
import com.company.product.services.core.closure.ExecuteClosure;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.hypervisor.core.dto.HostInfo;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProxmoxDiscoveryServiceTest {

    private static void set(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    @Test
    void theSupportInformationReportsEachHostsVersion() throws Exception {
        ProxmoxDiscoveryItem di = new ProxmoxDiscoveryItem().setStateInfo(new StateInfo().setChangeStatus(StateInfo.CHANGE_STATUS.NONE));
        List<ProxmoxHost> hosts = List.of(new ProxmoxHost().setVersion("8.2.4").setSocketCount(2), new ProxmoxHost().setVersion("8.1.3").setSocketCount(1));
        ProxmoxDiscoveryService service = new ProxmoxDiscoveryService();
        set(service, "gr", new GenericResolver() {
            @Override
            public void read(ExecuteClosure closure) throws Exception {
                closure.execute();
            }

            @Override
            @SuppressWarnings("unchecked")
            public <T> List<T> getAll(Class<T> clazz) {
                return (List<T>) List.of(di);
            }
        });
        set(service, "hostService", new HostService() {
            @Override
            public List<ProxmoxHost> getByDiscoveryItem(ProxmoxDiscoveryItem item) {
                return hosts;
            }
        });
        set(service, "virtualMachineService", new VirtualMachineService() {
            @Override
            public int countByHost(ProxmoxHost host) {
                return 3;
            }
        });

        List<HostInfo> infos = service.collectSupportInformationForHosts().getHostInfoList();

        assertEquals(2, infos.size());
        assertEquals("8.2.4", infos.get(0).getHwVersion());
        assertEquals("8.1.3", infos.get(1).getHwVersion());
    }
}
