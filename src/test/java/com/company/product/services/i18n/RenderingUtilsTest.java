/*
 * Tests how schedules and secrets are turned into text. Each expected string is built from the
 * same Lang message keys the renderer uses, so the tests fix which key, which arguments and which
 * order are chosen rather than the wording. renderSchedule takes the schedule, an offset in
 * milliseconds, an optional source name used by trigger schedules, and a boolean that selects the
 * no time summaries. Other tests cover masking of secret values and small text helpers.
 */
package com.company.product.services.i18n;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import java.sql.Time;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RenderingUtilsTest {

    private static String day(String name) {
        return Lang.get("common.WEEKDAYS_SHORT." + name);
    }

    /**
     * A daily schedule that repeats every week on the days set in the mask; bit 0 is Monday up to
     * bit 6 for Sunday, as the expectations below show.
     */
    private static ScheduleDto weekly(int onMask) {
        return new ScheduleDto().setEnabled(true).setType(ApiConstants.ScheduleType.DAILY).setOn(onMask).setEvery(1);
    }

    /**
     * Renders the mask with the no time form and strips the fixed summary prefix, formed with an
     * empty day part, leaving only the days text; the prefix check fails if the day text is not
     * last.
     */
    private static String days(int onMask) {
        String weeks = Lang.get("service.rendering.EVERY_ONE_WEEK");
        String text = RenderingUtils.renderSchedule(weekly(onMask), 0, null, true);
        String prefix = Lang.get("service.rendering.SUMMARY_DAILY_NO_TIME", weeks, "");
        assertEquals(prefix, text.substring(0, prefix.length()));
        return text.substring(prefix.length());
    }

    @Test
    void weekDaysAreGroupedIntoRunsOfThreeOrMore() {
        // Runs of three or more consecutive days collapse to first-last, so 1|2|4 becomes
        // Monday-Wednesday, while Friday, bit 16, stays on its own after a comma.
        assertEquals(day("MON") + "-" + day("WED") + "," + day("FRI"), days(1 | 2 | 4 | 16));
        // Two adjacent days, Monday and Tuesday, stay a comma list because the run is shorter than
        // three.
        assertEquals(day("MON") + "," + day("TUE") + "," + day("SUN"), days(1 | 2 | 64));
        // Wednesday to Sunday is five days and is not one of the named sets, so it becomes a
        // range.
        assertEquals(day("WED") + "-" + day("SUN"), days(4 | 8 | 16 | 32 | 64));
        // Whole sets get their own words: 31 is Monday to Friday, 96 is Saturday and Sunday, and
        // 127 is all seven days.
        assertEquals(Lang.get("service.rendering.D_WORK"), days(31));
        assertEquals(Lang.get("service.rendering.D_WEEKENDS"), days(96));
        assertEquals(Lang.get("service.rendering.D_ALL"), days(127));
    }

    @Test
    void aScheduleSummaryCarriesItsNameRetentionTypeTimeZoneAndKeepCounts() {
        // A weekly retention schedule every two weeks on Monday at 10:30 in Asia/Kolkata, keeping
        // three weeks of savepoints.
        ScheduleDto schedule = new ScheduleDto().setEnabled(true).setName("Gold")
                .setScheduleRetentionType(ApiConstants.ScheduleRetentionType.WEEKLY)
                .setOn(1).setEvery(2).setStartTime(Time.valueOf("10:30:00")).setTimezone("Asia/Kolkata")
                .setCustomKeepSavepointCount(3).setCustomKeepSavepointType(ApiConstants.CUSTOM_KEEP_SAVEPOINT_TYPE.WEEKS);

        // The offset 19800000 ms is 5.5 hours, shown as +05:30 next to the zone id.
        String time = Lang.get("service.rendering.TIME_STR",
                Lang.get("service.rendering.TIME2", RenderingUtils.timeStr(schedule.getStartTime())),
                Lang.get("service.rendering.ZONE_NAME", "+05:30", "Asia/Kolkata"));
        String summary = Lang.get("service.rendering.SUMMARY_DAILY",
                Lang.get("service.rendering.EVERY_MORE_ONE_WEEK", 2), day("MON"), time);
        // The parts come as name, retention type and summary joined by commas, then a space and
        // the keep count, where the unit gets a plain s for a count of 3.
        assertEquals(Lang.get("service.rendering.NAME", "Gold") + ", "
                        + Lang.get("service.rendering.TYPE", Lang.get("service.rendering.WEEKLY")) + ", "
                        + summary + " "
                        + Lang.get("service.rendering.keep.SAVEPOINT", 3, Lang.get("service.rendering.WEEK") + "s"),
                RenderingUtils.renderSchedule(schedule, 19800000, null, false));

        // Without a name, retention type or keep count only the summary is left; every 1 switches
        // to the one week text, and -12600000 ms is minus 3.5 hours, shown as -03:30.
        schedule.setName(null).setScheduleRetentionType(null).setType(ApiConstants.ScheduleType.DAILY).setEvery(1)
                .setCustomKeepSavepointCount(null).setTimezone("America/St_Johns");
        assertEquals(Lang.get("service.rendering.SUMMARY_DAILY", Lang.get("service.rendering.EVERY_ONE_WEEK"), day("MON"),
                        Lang.get("service.rendering.TIME_STR",
                                Lang.get("service.rendering.TIME2", RenderingUtils.timeStr(schedule.getStartTime())),
                                Lang.get("service.rendering.ZONE_NAME", "-03:30", "America/St_Johns"))),
                RenderingUtils.renderSchedule(schedule, -12600000, null, false));

        // A disabled schedule renders as on demand, even with a name set.
        assertEquals(Lang.get("service.rendering.SUMMARY_DEMAND"),
                RenderingUtils.renderSchedule(schedule.setEnabled(false).setName("Gold"), 0, null, false));
    }

    @Test
    void periodicSchedulesByTheDayAlwaysShowTheTimeAndOthersTheDays() {
        // An hourly period with the flag set leaves out the time and lists the days, here the
        // weekend set for 96.
        ScheduleDto hourly = new ScheduleDto().setEnabled(true).setType(ApiConstants.ScheduleType.PERIODICALLY)
                .setEveryType(ApiConstants.EveryType.HOUR).setEvery(4).setOn(96);
        assertEquals(Lang.get("service.rendering.SUMMARY_PERIOD_NO_TIME", Lang.get("service.rendering.E_HR", 4),
                        Lang.get("service.rendering.D_WEEKENDS")),
                RenderingUtils.renderSchedule(hourly, 0, null, true));

        // hourly is changed in place, so daily is the same object; a period of days shows the
        // start time and zone instead of days, even with the flag set.
        ScheduleDto daily = hourly.setEveryType(ApiConstants.EveryType.DAY).setEvery(2)
                .setStartTime(Time.valueOf("01:00:00")).setTimezone("UTC");
        assertEquals(Lang.get("service.rendering.SUMMARY_PERIOD_DAY", Lang.get("service.rendering.E_DAY", 2),
                        Lang.get("service.rendering.TIME_STR",
                                Lang.get("service.rendering.TIME2", RenderingUtils.timeStr(daily.getStartTime())),
                                Lang.get("service.rendering.ZONE_NAME", "+00:00", "UTC"))),
                RenderingUtils.renderSchedule(daily, 0, null, true));

        // A trigger summary names the source passed in, then the run type, then its events joined
        // by commas.
        ScheduleDto trigger = new ScheduleDto().setEnabled(true).setType(ApiConstants.ScheduleType.TRIGGER)
                .setTriggerRunType(ApiConstants.TriggerRunType.IMMEDIATELY)
                .setTriggerEvents(new ApiConstants.TriggerEvent[]{ApiConstants.TriggerEvent.RUN_SUCCESS, ApiConstants.TriggerEvent.RUN_FAILURE});
        assertEquals(Lang.get("service.rendering.SUMMARY_TRIGGER", "Backup A") + ", "
                        + Lang.get("service.rendering.SUMMARY_TRIGGER_RUN_TYPE", Lang.get("service.rendering.SUMMARY_TRIGGER_IMMEDIATELY")) + ", "
                        + Lang.get("service.rendering.SUMMARY_TRIGGER_RUN_EVENT",
                        Lang.get("service.rendering.SUMMARY_TRIGGER_RUN_SUCCESS") + ", " + Lang.get("service.rendering.SUMMARY_TRIGGER_RUN_FAILURE")),
                RenderingUtils.renderSchedule(trigger, 0, "Backup A", false));
    }

    @Test
    void secretsAreMaskedOutsideDebugMode() {
        // Any non empty string becomes the same fixed mask, an empty string stays empty and a null
        // string becomes the text null.
        assertEquals("[*********]", RenderingUtils.obfuscate("s3cret"));
        assertEquals("", RenderingUtils.obfuscate(""));
        assertEquals("null", RenderingUtils.obfuscate((String) null));
        assertEquals("[*********]", RenderingUtils.obfuscatePassword("s3cret"));
        // A null password object still yields the fixed value present text.
        assertEquals("<value present>", RenderingUtils.obfuscatePasswordObject(null));
        // A list is rendered with each element masked.
        assertEquals("[[*********], [*********]]", RenderingUtils.obfuscate(Arrays.asList("a", "b")));

        Map<String, Object> map = new LinkedHashMap<>();
        map.put("user", "admin");
        map.put("password", 42);
        // Keys are masked and values are kept, in the map's own order.
        assertEquals("{[*********]=admin, [*********]=42}", RenderingUtils.obfuscateKeys(map));

        // In encryption info JSON only the salt and pSalt values are masked; other fields keep
        // their text.
        assertEquals("{\"salt\": \"[*********]\", \"pSalt\": \"[*********]\", \"name\": \"key1\"}",
                RenderingUtils.obfuscateEncryptionInfo("{\"salt\": \"abc\", \"pSalt\": \"def\", \"name\": \"key1\"}"));
    }

    @Test
    void textHelpersCutPluralizeAndOrdinalize() {
        // The cut keeps the result within the length: for 6, three characters plus three dots. A
        // string that already fits is returned unchanged.
        assertEquals("abc...", RenderingUtils.ellipsis("abcdefgh", 6));
        assertEquals("abcdef", RenderingUtils.ellipsis("abcdef", 6));
        // The suffix follows the last digit except for the teens, so 21 gives st and 23 gives rd
        // but 12 gives th.
        assertEquals("st", RenderingUtils.getDaySuffix(21));
        assertEquals("th", RenderingUtils.getDaySuffix(12));
        assertEquals("rd", RenderingUtils.getDaySuffix(23));
        // The placeholder becomes s for any count but 1, 0 included.
        assertEquals("days", RenderingUtils.pluralFormat("day{0}", 0));
        assertEquals("day", RenderingUtils.pluralFormat("day{0}", 1));
        // Each path segment gets a separator in front, which gives the result a leading one.
        assertEquals(" > a > b", RenderingUtils.renderDtoPath("/a/b"));
    }
}
