package com.company.product.services.util.expert.snmp.old.agent;

import org.junit.jupiter.api.Test;
import org.snmp4j.log.ConsoleLogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OctetString;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AgentTest {

    @Test
    void theSnmpV3UserTakesThePasswordsThatAreSet() {
        LogFactory logFactory = LogFactory.getLogFactory();
        System.setProperty("snmp.agent.auth.password", "auth-set-here");
        System.setProperty("snmp.agent.priv.password", "priv-set-here");
        try {
            USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
            new Agent().addUsmUser(usm);
            UsmUser user = usm.getUserTable().getUser(new OctetString("user")).getUsmUser();
            assertEquals("auth-set-here", user.getAuthenticationPassphrase().toString());
            assertEquals("priv-set-here", user.getPrivacyPassphrase().toString());
        } finally {
            System.clearProperty("snmp.agent.auth.password");
            System.clearProperty("snmp.agent.priv.password");
            // the agent class turns on the console debug log of the SNMP library for the whole JVM
            LogFactory.setLogFactory(logFactory);
            ConsoleLogAdapter.setDebugEnabled(false);
        }
    }
}
