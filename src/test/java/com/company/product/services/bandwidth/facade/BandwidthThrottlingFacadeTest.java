package com.company.product.services.bandwidth.facade;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The BandwidthThrottlingManagement jobs through the running program's router.
 */
class BandwidthThrottlingFacadeTest {

    private static String call(String method, String data) throws Exception {
        return RunningProgram.get().adminSession().router("BandwidthThrottlingManagement", method, data);
    }

    private static long save(String name) throws Exception {
        String saved = call("save", "[{\"name\":\"" + name + "\",\"type\":\"GLOBAL\",\"limitNumber\":50,\"limitUnit\":\"MBITPS\",\"state\":\"ACTIVE\"}]");
        Matcher id = Pattern.compile("\"result\":(\\d+)").matcher(saved);
        assertTrue(id.find(), saved);
        return Long.parseLong(id.group(1));
    }

    @Test
    void aSavedRuleIsReadBackAndListed() throws Exception {
        long id = save("limit-saved");
        String rule = call("get", "[" + id + "]");
        assertTrue(rule.contains("\"name\":\"limit-saved\"") && rule.contains("\"limitNumber\":50") && rule.contains("\"state\":\"ACTIVE\""), rule);
        String list = call("getBandwidthThrottlingRules", "[null]");
        assertTrue(list.contains("\"name\":\"limit-saved\""), list);
    }

    @Test
    void aRuleWithSeveralTargetsIsListedOnce() throws Exception {
        String saved = call("save", "[{\"name\":\"limit-targets\",\"type\":\"PERJOB\",\"limitNumber\":5,\"limitUnit\":\"MBITPS\",\"state\":\"ACTIVE\",\"targetVids\":[\"JOB-1\",\"JOB-2\"]}]");
        assertTrue(saved.contains("\"result\":"), saved);
        String list = call("getBandwidthThrottlingRules", "[null]");
        assertEquals(1, list.split("\"name\":\"limit-targets\"", -1).length - 1, list);
    }

    private static String listWhere(String criterion) throws Exception {
        return call("getBandwidthThrottlingRules", "[{\"filter\":{\"sort\":\"name\",\"sortAsc\":true,\"criteria\":[" + criterion + "]}}]");
    }

    @Test
    void theRulesAreFilteredByTheirTargets() throws Exception {
        call("save", "[{\"name\":\"limit-by-target\",\"type\":\"PERJOB\",\"limitNumber\":5,\"limitUnit\":\"MBITPS\",\"state\":\"ACTIVE\",\"targetVids\":[\"TRANSPORTER-901\"]}]");
        String listed = listWhere("{\"name\":\"targetVids\",\"type\":\"IN\",\"values\":[\"TRANSPORTER-901\"]}");
        assertTrue(listed.contains("\"total\":1") && listed.contains("\"name\":\"limit-by-target\""), listed);
        String none = listWhere("{\"name\":\"targetVids\",\"type\":\"IN\",\"values\":[\"TRANSPORTER-902\"]}");
        assertTrue(none.contains("\"total\":0"), none);
    }

    @Test
    void aPageReportsTheTotalOfAllMatchingRules() throws Exception {
        save("limit-page-1");
        save("limit-page-2");
        String page = call("getBandwidthThrottlingRules", "[{\"filter\":{\"sort\":\"name\",\"sortAsc\":true,\"start\":0,\"count\":1,\"criteria\":[]}}]");
        Matcher total = Pattern.compile("\"total\":(\\d+)").matcher(page);
        assertTrue(total.find() && Integer.parseInt(total.group(1)) >= 2, page);
    }

    @Test
    void aFailedQueryReachesTheCallerAsItsError() throws Exception {
        String refused = listWhere("{\"name\":\"name\",\"type\":\"EMPTY\"}");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains("does not reference a collection"), refused);
    }

    @Test
    void saveRefusesALimitOutOfRange() throws Exception {
        String refused = call("save", "[{\"name\":\"limit-zero\",\"type\":\"GLOBAL\",\"limitNumber\":0,\"limitUnit\":\"MBITPS\",\"state\":\"ACTIVE\"}]");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains("is not in the valid range."), refused);
    }

    @Test
    void aRuleWaitingOnAScheduleNeedsASchedule() throws Exception {
        String refused = call("save", "[{\"name\":\"limit-unscheduled\",\"type\":\"GLOBAL\",\"limitNumber\":5,\"limitUnit\":\"MBITPS\",\"state\":\"WAITING_ON_SCHEDULE\"}]");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains(" is empty."), refused);
        String list = call("getBandwidthThrottlingRules", "[null]");
        assertTrue(!list.contains("limit-unscheduled"), list);
    }

    @Test
    void getRefusesAnInvalidId() throws Exception {
        String refused = call("get", "[0]");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains(" is required."), refused);
    }

    @Test
    void aDisabledRuleIsReadBackDisabled() throws Exception {
        long id = save("limit-disabled");
        assertTrue(call("disable", "[[" + id + "]]").contains("\"type\":\"rpc\""));
        String rule = call("get", "[" + id + "]");
        assertTrue(rule.contains("\"state\":\"DISABLED\""), rule);
    }

    @Test
    void aDisabledRuleIsEnabledAgain() throws Exception {
        long id = save("limit-enabled");
        call("disable", "[[" + id + "]]");
        String enabled = call("enable", "[[" + id + "]]");
        assertTrue(enabled.contains("\"type\":\"rpc\""), enabled);
        String rule = call("get", "[" + id + "]");
        assertTrue(rule.contains("\"state\":\"ACTIVE\""), rule);
    }

    @Test
    void aRemovedRuleIsNoLongerListed() throws Exception {
        long id = save("limit-removed");
        String removed = call("remove", "[[" + id + "]]");
        assertTrue(removed.contains("\"type\":\"rpc\""), removed);
        String list = call("getBandwidthThrottlingRules", "[null]");
        assertTrue(list.contains("\"type\":\"rpc\"") && !list.contains("limit-removed"), list);
    }

    @Test
    void theRulesAreNotListedWithoutSignIn() throws Exception {
        String refused = RunningProgram.get().session().router("BandwidthThrottlingManagement", "getBandwidthThrottlingRules", "[null]");
        assertTrue(refused.contains("\"type\":\"exception\"") && refused.contains("Access is denied"), refused);
    }
}
