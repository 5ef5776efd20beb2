/*
 * Declares one call with no result, so a caller learns of failure only through the checked
 * exception.
 */
package com.company.product.api.services.util.expert.snmp;

/**
 * Remoting API of the ExpertSnmpIntegrationManagement action; ExpertSnmpIntegrationFacade implements it.
 */
public interface ExpertSnmpIntegrationManagement {

    void downloadTrapsMib() throws ExpertSnmpIntegrationManagementException;
}
