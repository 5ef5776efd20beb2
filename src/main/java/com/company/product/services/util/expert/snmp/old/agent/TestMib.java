/*
 * Registers one read-only text scalar with an SNMP4J agent server under a fixed OID, so a GET on
 * that OID shows that the agent responds. The same object is added to and removed from the server
 * for a given context.
 */
package com.company.product.services.util.expert.snmp.old.agent;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * The agent's test MIB: one read-only scalar under the enterprise OID that names the agent, so a
 * manager can check that the agent answers.
 */
public class TestMib implements MOGroup {

    /**
     * 1.3.6.1.4.1 is the SNMP enterprises arc; the trailing 0 is the instance suffix at which a
     * scalar's value is read.
     */
    public static final OID TEST_OID = new OID(new int[] { 1, 3, 6, 1, 4, 1, SnmpAgentConstants.ENTERPRISE_ID, 1, 1, 0 });

    private final MOScalar<OctetString> testScalar = new MOScalar<>(TEST_OID, MOAccessImpl.ACCESS_READ_ONLY,
            new OctetString("NBR-Agent test"));

    @Override
    public void registerMOs(MOServer server, OctetString context) throws DuplicateRegistrationException {
        server.register(testScalar, context);
    }

    @Override
    public void unregisterMOs(MOServer server, OctetString context) {
        server.unregister(testScalar, context);
    }
}
