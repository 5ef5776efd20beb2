package com.company.product.services.directconnect.active.facade;

import com.company.product.emulation.plugin.universal.transporter.ActiveDirectConnectEmulator;
import com.nakivo.nbr.controller.remote.protocol.PrimaryProtocol;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.apache.mina.core.service.IoConnector;
import org.junit.jupiter.api.Test;
import org.springframework.util.ReflectionUtils;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The active direct connect through the running program's router: its installer and its server stand behind
 * the licence, which this program doesn't hold. The emulated active transporter that the server runs outside
 * production queues the server's requests for new sockets.
 */
class ActiveDirectConnectFacadeTest {

    @Test
    void theInstallerNeedsALicence() throws Exception {
        assertRefused(call("ActiveDirectConnectManagement", "prepareDownload", "[{\"enable\":true,\"ipAddress\":\"127.0.0.1\",\"port\":9443},true]"),
                "FeatureNotLicensed");
    }

    @Test
    void aNewSocketRequestThatArrivesWhileAnotherIsOpenWaitsItsTurn() throws Exception {
        ActiveDirectConnectEmulator emulator = new ActiveDirectConnectEmulator();
        Field logger = ReflectionUtils.findField(ActiveDirectConnectEmulator.class, "logger");
        ReflectionUtils.makeAccessible(logger);
        ReflectionUtils.setField(logger, emulator, Logger.getLogger("test"));
        IoConnector connector = emulator.doConnect();
        try {
            for (String id : new String[]{"first", "second"}) {
                connector.getHandler().messageReceived(null, PrimaryProtocol.Request.newBuilder().setId(id).setCommand(147).build());
            }
        } finally {
            connector.dispose();
        }
        assertEquals(List.of("first", "second"), new ArrayList<>(emulator.getNewSockets()));
    }
}
