/*
 * Extends SNMP4J's CommandProcessor to log each incoming PDU and outgoing response, then passes
 * both unchanged to the base class. Agent installs it as its command processor.
 */
package com.company.product.services.util.expert.snmp.old.agent;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.mo.snmp.CoexistenceInfo;
import org.snmp4j.log.LogAdapter;
import org.snmp4j.log.LogFactory;
import org.snmp4j.smi.OctetString;

public class SnmpCommandProcessor extends CommandProcessor {

    /**
     * Logs under CommandProcessor's category, so these lines appear alongside the base class's
     * output.
     */
    private static final LogAdapter logger = LogFactory.getLogger(CommandProcessor.class);

    public SnmpCommandProcessor(OctetString contextEngineID) {
        super(contextEngineID);
    }

    @Override
    protected void dispatchCommand(CommandResponderEvent command, CoexistenceInfo cinfo) {
        if (logger.isDebugEnabled()) {
            // Prints "null" instead of throwing when the event or its PDU is missing.
            logger.info("*** Incoming message: " + ((command == null || command.getPDU() == null) ? null : command.getPDU().toString()));
        }
        // Delegation happens whether or not logging is on, so the logging never changes request
        // handling.
        super.dispatchCommand(command, cinfo);
    }

    @Override
    protected void sendResponse(CommandResponderEvent requestEvent, PDU response) {
        if (logger.isDebugEnabled()) {
            logger.info("***        /**/Outgoing message: " + ((response == null) ? null : response.toString()));
        }
        super.sendResponse(requestEvent, response);
    }
}
