package com.company.product.services.event.facade;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.company.product.bootstrap.RunningProgram;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The event jobs through the router of the running program; the start itself logs events, and the removal of all
 * of them comes last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EventFacadeTest {

    private static final String ALL = "[{\"loadTotalCount\":true,\"filter\":{\"start\":0,\"count\":500}}]";

    private static String ok(String answer) {
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        return answer;
    }

    @Test
    @Order(1)
    void theEventsOfTheStartAreListedAndCounted() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String list = ok(admin.router("EventManagement", "listEvents", ALL));
        assertTrue(list.contains("\"name\":\"licensing.license.loaded\""), list);
        Matcher total = Pattern.compile("\"total\":(\\d+)").matcher(list);
        assertTrue(total.find() && Integer.parseInt(total.group(1)) > 0, list);
        assertTrue(ok(admin.router("EventManagement", "getNumberEvents", "[{}]")).contains("\"count\":"), list);
    }

    @Test
    @Order(2)
    void aDismissedEventIsListedDismissed() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String list = ok(admin.router("EventManagement", "listEvents", ALL));
        Matcher id = Pattern.compile("\\{\"id\":(\\d+),\"name\":\"[^\"]+\",\"type\":\"EVENT\"[^{]*\"dismissible\":true,\"dismissed\":false").matcher(list);
        assertTrue(id.find(), list);
        ok(admin.router("EventManagement", "dismissEvent", "[" + id.group(1) + "]"));
        String after = ok(admin.router("EventManagement", "listEvents", ALL));
        assertTrue(Pattern.compile("\\{\"id\":" + id.group(1) + ",[^{]*\"dismissed\":true").matcher(after).find(), after);
    }

    @Test
    @Order(2)
    void aLaterPageOfTheSearchHoldsTheEventsThatFollowTheFirstPage() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        String page = "[{\"loadTotalCount\":true,\"searchByFilter\":true,"
                + "\"filter\":{\"start\":%d,\"count\":%d,\"sort\":\"updated\",\"sortAsc\":true}}]";
        List<String> firstFour = eventIds(ok(admin.router("EventManagement", "listEvents", String.format(page, 0, 4))));
        assertEquals(4, firstFour.size(), firstFour.toString());
        assertEquals(firstFour.subList(2, 4), eventIds(ok(admin.router("EventManagement", "listEvents", String.format(page, 2, 2)))));
    }

    private static List<String> eventIds(String answer) {
        List<String> ids = new ArrayList<>();
        Matcher id = Pattern.compile("\\{\"id\":(\\d+),\"name\":\"[^\"]+\",\"type\":\"").matcher(answer);
        while (id.find()) {
            ids.add(id.group(1));
        }
        return ids;
    }

    @Test
    @Order(3)
    void removingAllEventsLeavesNone() throws Exception {
        RunningProgram.Session admin = RunningProgram.get().adminSession();
        ok(admin.router("EventManagement", "removeAllEvents", "[]"));
        assertTrue(ok(admin.router("EventManagement", "getNumberEvents", "[{}]")).contains("\"count\":0"));
        assertTrue(ok(admin.router("EventManagement", "getCountByAlarmSeverity", "[]")).contains("{\"error\":0,\"warning\":0,\"info\":0}"));
    }
}
