/*
 * Shared names for the agent: COMMUNITY_NAME maps to COMMUNITY_SECURITY_NAME, and CONTEXT_NAME
 * must match the context Agent registers.
 */
package com.company.product.services.util.expert.snmp.old.agent;

public class SnmpAgentConstants {
    public static final int ENTERPRISE_ID = 99999;

    static final String CONTEXT_NAME = "public";

    static final String CONTEXT_ID = "public";
    static final String COMMUNITY_NAME = "public";

    static final String COMMUNITY_SECURITY_NAME = "cpublic";

}
