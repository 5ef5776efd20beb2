/*
 * Holds the connection, identity and credential settings for one SNMP endpoint. Lombok generates
 * the getters, setters, equals, hashCode, toString and the no-argument constructor. isValid checks
 * that the common fields and the credentials for the chosen version are present, and hasUserInfo
 * reports whether a v3 username is set.
 */
package com.company.product.services.util.expert.snmp.core.dto;

import com.company.product.constants.CommonConstants;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants.AUTHENTICATION_PROTOCOL;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants.PRIVACY_PROTOCOL;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants.SECURITY_LEVEL;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants.TRANSPORT;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationConstants.VERSION;
import com.company.product.utils.StringUtils;

import java.net.InetAddress;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class SnmpConfiguration {

    private String host;
    private InetAddress resolvedHost;
    private int port;
    private TRANSPORT transport;
    private int requestTimeoutWithRetries;
    private int retries;
    private VERSION version;
    private byte[] localEngineId;
    private String sysName;
    private String sysContact;
    private String sysLocation;
    private String sysDescription;
    private String localHostname;

    // V2c details
    private String communityString;

    // V3 details
    private String username;
    private String password;
    private String encryptionPassword;
    private SECURITY_LEVEL securityLevel;
    private AUTHENTICATION_PROTOCOL authenticationProtocol;
    private PRIVACY_PROTOCOL privacyProtocol;

    /**
     * The port must be strictly between 0 and MAX_NETWORK_PORT_NUMBER, so a port equal to that
     * constant fails. V2C needs a non-empty community string. V3 needs only a security level,
     * because username and passwords are not checked here. A null or any other version returns
     * false.
     */
    public boolean isValid() {
        return !StringUtils.isEmpty(host)
                && port > 0 && port < CommonConstants.MAX_NETWORK_PORT_NUMBER
                && localEngineId != null && transport != null
                && ((version == VERSION.V2C && !StringUtils.isEmpty(communityString))
                || (version == VERSION.V3 && securityLevel != null));
    }

    /**
     * A username set while the version is V2C is ignored here and gives false.
     */
    public boolean hasUserInfo() {
        return version == VERSION.V3 && !StringUtils.isEmpty(username);
    }
}
