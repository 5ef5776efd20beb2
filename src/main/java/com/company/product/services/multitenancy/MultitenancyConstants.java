package com.company.product.services.multitenancy;

import com.company.product.PlatformConstants;

public final class MultitenancyConstants {

    public static enum STATE_CHANGE_REASON {
        MANUAL,
        STARTUP, // in case of error starting the tenant properly
        EXPORT, // state change is due export action
        IMPORT, // state change is due import action
        LIMITED, // Disabled due to limited by license
        SWITCH, // temporarily switched
        MAINTENANCE
    }

    // the key identifies the object used for authentication which is the source of the AnonymousAuthenticationFilter.
    // We need this so that the subsequent AnonymousAuthenticationFilter instances can identify whether this filter has
    // processed HttpServletRequests
    public static final String ANON_AUTH_KEY = "key_to_identify_tokens_created_by_this_filter";

    public static final String LOG4J_FILE_TOKEN = "MT_UUID";
    public static final Long MASTER_TENANT_ID = PlatformConstants.MASTER_TENANT_ID;
    /**
     * Tenant ids are compared against this value to route lookups to the master tenant entry
     * instead of the tenant map.
     */
    public static final String MASTER_TENANT_UUID = "0";
    public static final String MASTER_TENANT_NAME = "MASTER_TENANT";

    // delays per tenant type
    public static final int STARTUP_DELAY_MT = 5 * 1000;
    public static final int STARTUP_DELAY_ST = 1 * 1000;
    
    // delays when several tenants are started in sequence
    public static final int TENANTS_START_DELAY = 35 * 1000;
    /**
     * Milliseconds, like the other delays and timeouts here, so 35 * 1000 is 35 seconds.
     */
    public static final int TENANT_START_DELAY = 10 * 1000;
    public static final int REMOTE_TENANT_START_DELAY = 1 * 1000;

    public static final int MSP_CLIENT_SOCKET_TIMEOUT = 60 * 1000;
    public static final int MSP_SERVER_SOCKET_TIMEOUT = 60 * 1000;

    public static final int PERIODIC_PING_RATE = 15 * 1000;

    public static final int MAX_DELETE_ROWS_PER_RUN = 1000;
    public static final int MAX_DELETE_ROUNDS = 100;
    
    public static final int MAX_ROWS_PRE_CREATE = 10000;
    public static final int MAX_ROWS_BATCH_SIZE_PRE_CREATE = 500;

    /**
     * 2 * 60 * 1000 milliseconds is two minutes.
     */
    public static final int DB_CONNECTION_CHECKOUT_TIMEOUT = 2 * 60 * 1000;

}
