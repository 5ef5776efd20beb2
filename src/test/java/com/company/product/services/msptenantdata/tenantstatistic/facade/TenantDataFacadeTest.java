package com.company.product.services.msptenantdata.tenantstatistic.facade;

import com.company.product.services.core.dao.Filter;
import com.company.product.services.core.dao.FilterCriterion;
import com.company.product.services.msptenantdata.tenantstatistic.mining.integration.h2.H2TenantStatisticDataMiningDao;
import com.company.product.services.msptenantdata.tenantstatistic.mining.integration.postgresql.PostgreSqlTenantStatisticDataMiningDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static com.company.product.bootstrap.RunningProgram.assertRefused;
import static com.company.product.bootstrap.RunningProgram.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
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
        String agenda = call("TenantAgendaManagement", "getTenantAgendaActivitiesStatistic", "[" + (now - 86400000) + "," + (now + 86400000) + ",0,null]");
        assertTrue(agenda.contains("\"result\":{\"list\":[]}"), agenda);
        assertRefused(call("TenantAgendaManagement", "getTenantAgendaActivitiesStatistic", "[null," + now + ",0,null]"), "The value fromDate is empty.");
    }

    @Test
    void theTenantsEventsLicencesAndStatisticsAreRefusedToTheAdministrator() throws Exception {
        assertRefused(call("TenantEventManagement", "listEvents", "[{}]"), "Access is denied");
        assertRefused(call("TenantLicenseManagement", "getListTenantLicense", "[{}]"), "Access is denied");
        assertRefused(call("TenantStatisticManagement", "getSummaryTenantsStatistic", "[]"), "Access is denied");
    }

    /**
     * The tenant list's query on either database binds each name of an OR group to its own condition.
     */
    @Test
    void anOrGroupOfTwoTenantNamesKeepsBothNames() {
        Filter filter = Filter.create(FilterCriterion.create(null, FilterCriterion.TYPE.OR).setCriteria(
                FilterCriterion.create("tenantName", FilterCriterion.TYPE.ILIKE, "Alpha"),
                FilterCriterion.create("tenantName", FilterCriterion.TYPE.ILIKE, "Beta")));
        List<Object> h2Bound = new ArrayList<>();
        List<Object> postgreSqlBound = new ArrayList<>();

        new H2TenantStatisticDataMiningDao() {
            @Override
            protected int getTotalCount(String querySql, Map<String, Object> params) {
                return bind(querySql, params, h2Bound);
            }
        }.getTenantStatisticByCriteria(filter, Collections.emptyList(), Collections.emptySet());
        new PostgreSqlTenantStatisticDataMiningDao() {
            @Override
            protected int getTotalCount(String querySql, Map<String, Object> params) {
                return bind(querySql, params, postgreSqlBound);
            }
        }.getTenantStatisticByCriteria(filter, Collections.emptyList(), Collections.emptySet());

        assertEquals(Arrays.asList("%alpha%", "%beta%"), h2Bound);
        assertEquals(Arrays.asList("%alpha%", "%beta%"), postgreSqlBound);
    }

    // The value each named parameter of the query gets, in the query's order; no tenant matches.
    private static int bind(String querySql, Map<String, Object> params, List<Object> bound) {
        Matcher parameter = Pattern.compile(":(\\w+)").matcher(querySql);
        while (parameter.find()) {
            bound.add(params.get(parameter.group(1)));
        }
        return 0;
    }
}
