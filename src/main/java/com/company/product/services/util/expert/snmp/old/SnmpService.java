/*
 * Starts the SNMP agent, either from the command line or by a call to init, which builds an Agent
 * and runs its whole start sequence.
 */
package com.company.product.services.util.expert.snmp.old;

import com.company.product.services.util.expert.snmp.old.agent.Agent;

import java.io.IOException;

public class SnmpService {

    public static void main(String[] args) throws IOException {
        init();
    }

    public static void init() throws IOException {
        Agent agent = new Agent();
        agent.start();
    }
}
