package com.company.product.services.util.expert.snmp.facade;

import com.company.product.bootstrap.RunningProgram;
import com.company.product.services.event.core.interfaces.GenericEventListener;
import com.company.product.services.multitenancy.MultitenancyConstants;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationService;
import com.company.product.services.util.logging.core.AlerterImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;
import org.springframework.util.ReflectionUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The SNMP integration: through the running program, the traps MIB is sent as the download; and the
 * integration service as the master tenant's setting changes reach it.
 */
class ExpertSnmpIntegrationFacadeTest {

    private static void inject(Object target, String name, Object value) {
        Field field = ReflectionUtils.findField(target.getClass(), name);
        ReflectionUtils.makeAccessible(field);
        ReflectionUtils.setField(field, target, value);
    }

    @Test
    void theTrapsMibIsDownloadedWithTheEventTrapAndItsFields() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String mib = admin.router("ExpertSnmpIntegrationManagement", "downloadTrapsMib", "[]");
        assertTrue(mib.contains("DEFINITIONS ::= BEGIN") && mib.contains("NOTIFICATION-TYPE")
                && mib.contains("{ enterprises 99999 }") && mib.contains("{ directorEventFields 21 }"), mib);
    }

    @Test
    void aNewV3UsernameAndPasswordReachTheTrapUserWhileTheIntegrationStaysOn() throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("system.events.snmp.host", "localhost");
        settings.put("system.events.snmp.version", "V3");
        settings.put("system.events.snmp.username", "first");
        settings.put("system.events.snmp.password", "first-password");
        settings.put("system.events.snmp.security.level", "AUTH_NOPRIV");
        settings.put("system.events.snmp.authentication.protocol", "HMAC192SHA256");
        SnmpIntegrationService service = new SnmpIntegrationService();
        inject(service, "alerter", new AlerterImpl(LoggerFactory.getLogger("test"), LoggerFactory.getLogger("test"), null) {
            @Override
            public void on(Class eventClass, GenericEventListener listener) {
            }
        });
        inject(service, "settingsService", Proxy.newProxyInstance(SettingsService.class.getClassLoader(), new Class<?>[]{SettingsService.class},
                (proxy, method, args) -> Arrays.stream((String[]) args[0]).map(settings::get).collect(Collectors.toList())));
        Method onSettingChanged = SnmpIntegrationService.class.getDeclaredMethod("onSettingChanged", SettingChangedEvent.class);
        ReflectionUtils.makeAccessible(onSettingChanged);
        MultitenancyInfoService.setTenantIdentifier(MultitenancyConstants.MASTER_TENANT_UUID);
        try {
            onSettingChanged.invoke(service, new SettingChangedEvent("system.events.use.snmp.integration", "false", "true"));
            onSettingChanged.invoke(service, new SettingChangedEvent("system.events.snmp.username", "first", "second"));
            onSettingChanged.invoke(service, new SettingChangedEvent("system.events.snmp.password", "first-password", "second-password"));
        } finally {
            MultitenancyInfoService.setTenantIdentifierEvenIfEmpty(null);
        }

        USM usm = (USM) SecurityModels.getInstance().getSecurityModel(new Integer32(SecurityModel.SECURITY_MODEL_USM));
        UsmUserEntry user = usm.getUserTable().getUser(new OctetString("second"));
        assertNotNull(user, "the traps now sent as \"second\" have no user to be signed with");
        assertEquals(new OctetString("second-password"), user.getUsmUser().getAuthenticationPassphrase());
    }
}
