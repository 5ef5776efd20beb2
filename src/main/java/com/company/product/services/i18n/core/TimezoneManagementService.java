package com.company.product.services.i18n.core;

import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.core.model.TimezoneInfo;
import com.company.product.services.settings.interfaces.TimezoneMultitenancyServiceAware;
import com.company.product.services.util.logging.Alerter;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TimezoneManagementService implements TimezoneMultitenancyServiceAware {

    @Autowired
    @Qualifier("AlerterMain")
    private Alerter alerter;

    /**
     * Per-locale cache, filled on first request and never cleared. An empty list from a failed
     * load is cached too.
     */
    private final Map<Locale, List<TimezoneInfo>> cachedTimezoneInfoMap = new HashMap<>();

    /**
     * %s takes Locale.toString(), so Locale.US gives "/misc/timezones_en_US.json".
     */
    private static final String TIMEZONES_WITH_NAME_PATH = "/misc/timezones_%s.json";
    private static final String TIMEZONES_WITH_VALUE_PATH = "/misc/timezones.json";

    private static final String SOUTHERN_HEMISPHERE = "s";
    private static final String NORTHERN_HEMISPHERE = "n";

    /**
     * Returned by getDefaultTimezone and by detectTimezone when no entry matches, in which case a
     * warning is raised.
     */
    private static final String DEFAULT_TIMEZONE = "PST";

    /**
     * Detects the default time zone: an exact id match first, otherwise the first entry with
     * the same raw offset (and the same hemisphere, where the entry requires it).
     * @return the time zone ID of the default time zone selection for the user
     */
    public String detectTimezone() {
        final TimeZone defaultTimezone = TimeZone.getDefault();
        final List<TimezoneInfo> timezoneInfos = getTimezonesForLocale(Lang.getLocale());
        TimezoneInfo timezoneInfo = timezoneInfos.stream()
                .filter(tz -> tz.getValue().equals(defaultTimezone.getID()))
                .findFirst().orElse(null);
        if (timezoneInfo != null) {
            return timezoneInfo.getValue();
        }
        final String hemisphere = detectHemisphere(defaultTimezone);
        for (final TimezoneInfo info : timezoneInfos) {
            // The entry offset is in hours and is converted to milliseconds to compare with
            // TimeZone.getRawOffset. For example, 5.5 gives 19800000. The int cast drops any
            // fraction of a millisecond.
            final int offset = (int) (info.getRawOffset() * 3600000);
            if (offset != defaultTimezone.getRawOffset()) {
                continue;
            }
            // Entries that don't check the hemisphere match on offset alone. The first match wins,
            // so file order decides between equal offsets.
            if (!info.isCheckHemisphere()) {
                timezoneInfo = info;
                break;
            }
            // A zone without DST gives a null hemisphere, so entries that require a hemisphere
            // never match it.
            if (hemisphere != null && hemisphere.equalsIgnoreCase(info.getHemisphere())) {
                timezoneInfo = info;
                break;
            }
        }
        if (timezoneInfo == null) {
            alerter.l7warn("services.timezone.cannot.detect", DEFAULT_TIMEZONE);
        }
        return timezoneInfo == null ? DEFAULT_TIMEZONE : timezoneInfo.getValue();
    }

    /**
     * Returns JSON string representation of available timezones for current system locale.
     * @return JSON string
     */
    @Override
    public String getRawTimezoneList() {
        List<TimezoneInfo> timezoneInfos = getTimezonesForLocale(Lang.getLocale());
        return SerializationUtils.getSharedGsonInstance().toJson(timezoneInfos);
    }

    /**
     * Return default timezone
     * @return timezone id
     */
    @Override
    public String getDefaultTimezone() {
        return DEFAULT_TIMEZONE;
    }

    /**
     * Load timezones from resource file and parse it to timezone container
     * @param filePath path to timezones resource file
     * @return list of timezones or empty list in case of error
     */
    private List<TimezoneInfo> loadTimezonesFromFile(String filePath) {
        // The leading slash resolves from the classpath root. A missing file throws here and ends
        // up as an empty list.
        try (InputStream inputStream = this.getClass().getResourceAsStream(filePath)) {
            if (inputStream == null)
                throw new IllegalArgumentException(Lang.get("services.timezone.file.not.found", filePath));

            final String jsonContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
            return SerializationUtils.getSharedGsonInstance().fromJson(jsonContent, new TypeToken<List<TimezoneInfo>>() {}.getType());
        } catch (Exception e) {
            alerter.error(e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Load timezones lists (resource files contents) and merge with names
     * @param locale current locale
     * @return merged list of timezones, named for the US locale if the given locale has no names file
     */
    private List<TimezoneInfo> loadAndMergeTimezones(Locale locale) {
        List<TimezoneInfo> timeZonesWithName = loadTimezonesFromFile(String.format(TIMEZONES_WITH_NAME_PATH, locale));

        // Falls back to the en_US names when the locale file is missing, unreadable or empty.
        if (timeZonesWithName.isEmpty()) {
            timeZonesWithName = loadTimezonesFromFile(String.format(TIMEZONES_WITH_NAME_PATH, Locale.US.toString()));
        }

        final List<TimezoneInfo> timezonesWithValue = loadTimezonesFromFile(TIMEZONES_WITH_VALUE_PATH);

        // Duplicate ids in the names file make toMap throw IllegalStateException. This happens
        // outside the load try block, so it reaches the caller.
        final Map<Integer, TimezoneInfo> timezoneMapById = timeZonesWithName.stream()
                .collect(Collectors.toMap(TimezoneInfo::getId, tz -> tz));

        // The value file decides which entries exist. Names only overwrite, and entries without a
        // named match keep their own name.
        for (final TimezoneInfo timezone1 : timezonesWithValue) {
            final TimezoneInfo timezone2 = timezoneMapById.get(timezone1.getId());
            if (timezone2 != null && timezone2.getName() != null)
                timezone1.setName(timezone2.getName());
        }

        return timezonesWithValue;
    }

    /**
     * Load time zones for current locale
     * @param locale current locale
     * @return list of time zones with translated names
     */
    public synchronized List<TimezoneInfo> getTimezonesForLocale(Locale locale) {
        if (!cachedTimezoneInfoMap.containsKey(locale)) {
            List<TimezoneInfo> timezoneInfoList = loadAndMergeTimezones(locale);
            cachedTimezoneInfoMap.put(locale, timezoneInfoList);
        }

        return cachedTimezoneInfoMap.get(locale);
    }

    private String detectHemisphere(TimeZone defaultTimezone) {
        final DateTime now = DateTime.now();
        // Compares offsets on Jan 1 and Jul 1 of the current year. A larger January offset (DST in
        // January) means southern. Equal offsets mean no DST and a null result.
        final int januaryOffset = defaultTimezone.getOffset(now.withMonthOfYear(1).withDayOfMonth(1).withTimeAtStartOfDay().getMillis());
        final int julyOffset = defaultTimezone.getOffset(now.withMonthOfYear(7).withDayOfMonth(1).withTimeAtStartOfDay().getMillis());
        return (januaryOffset == julyOffset)
                ? null
                : (januaryOffset > julyOffset)
                ? SOUTHERN_HEMISPHERE
                : NORTHERN_HEMISPHERE;
    }
}
