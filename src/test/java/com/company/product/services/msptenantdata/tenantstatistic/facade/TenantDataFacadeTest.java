/*
 * Calls the tenant data facades as the administrator through RunningProgram.call, on a program
 * that has no tenant. It checks that the agenda is empty and that the other facades refuse the
 * call.
 */
package com.company.product.services.msptenantdata.tenantstatistic.facade;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The tenant data jobs of a service provider's console through the running program, which has no tenant (the licence
 * allows none): the tenants' agenda is empty, and the tenants' events, licences and statistics are for tenant
 * managers only.
 */
class TenantDataFacadeTest {

    @Test
    void theAgendaOfNoTenantIsEmpty() throws Exception {
        long now = System.currentTimeMillis();
        // The arguments are a start one day (86400000 ms) before now and an end one day after,
        // then 0 and null. With no tenant the activity list is empty.
        String agenda = call("TenantAgendaManagement", "getTenantAgendaActivitiesStatistic", "[" + (now - 86400000) + "," + (now + 86400000) + ",0,null]");
        assertTrue(agenda.contains("\"result\":{\"list\":[]}"), agenda);
        // A null start is refused with a message that names fromDate.
        assertRefused(call("TenantAgendaManagement", "getTenantAgendaActivitiesStatistic", "[null," + now + ",0,null]"), "The value fromDate is empty.");
    }

    @Test
    void theTenantsEventsLicencesAndStatisticsAreRefusedToTheAdministrator() throws Exception {
        // Each of the three facades refuses the administrator with Access is denied, whatever
        // argument it is given.
        assertRefused(call("TenantEventManagement", "listEvents", "[{}]"), "Access is denied");
        assertRefused(call("TenantLicenseManagement", "getListTenantLicense", "[{}]"), "Access is denied");
        assertRefused(call("TenantStatisticManagement", "getSummaryTenantsStatistic", "[]"), "Access is denied");
    }
}
