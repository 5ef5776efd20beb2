/*
 * Turns the system's stored format settings into enum values, date-time pattern strings and number
 * symbols. The setting getters read their setting anew through getSettingValue on every call and
 * convert the text with the enum's valueOf, so this class caches nothing and each result follows
 * the current setting values. The Ny date formats are derived from the short or long date format,
 * both time formats from the clock format, and the timestamp patterns join these pieces with
 * MessageFormat. Once constructed, the instance registers itself with LocaleUtils as the locale
 * resolver.
 */
package com.company.product.services.i18n.core;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LocaleResolver;
import com.company.product.services.i18n.core.model.SystemFormatsInfo;
import com.company.product.services.multitenancy.core.lifecycle.TenantLifecycleAware;
import com.company.product.services.settings.interfaces.SystemFormatsMultitenancyServiceAware;
import com.company.product.services.settings.util.AbstractSettingResolver;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.LocaleUtils;

import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Component;

@Component
public class SystemFormatsResolver extends AbstractSettingResolver implements LocaleResolver, SystemFormatsMultitenancyServiceAware, TenantLifecycleAware {

    /**
     * Keys of the six settings this resolver reads. getMonitoredSettings hands them to the base
     * resolver, and each getter below looks one up by the same literal key, so a renamed key must
     * change in both places.
     */
    private static final Set<String> MONITORED_SETTINGS = CollectionUtils.set("system.clock.format",
            "system.short.date.format", "system.long.date.format", "system.first.day.of.week", "system.decimal.symbol",
            "system.default.timezone"
    );

    /**
     * LocaleUtils receives this instance only after Spring has finished constructing the bean.
     */
    @PostConstruct
    private void init() {
        LocaleUtils.setLocaleResolver(this);
    }

    @Override
    protected Set<String> getMonitoredSettings() {
        return MONITORED_SETTINGS;
    }

    /**
     * The stored value must be the exact name of a CLOCK_FORMAT constant, or valueOf throws
     * IllegalArgumentException. A null setting value throws NullPointerException at toString. The
     * same holds for the other enum getters.
     */
    public CommonConstants.CLOCK_FORMAT getClockFormat() { return CommonConstants.CLOCK_FORMAT.valueOf(getSettingValue("system.clock.format").toString()); }

    public CommonConstants.SHORT_DATE_FORMAT getShortDateFormatInner() {
        return CommonConstants.SHORT_DATE_FORMAT.valueOf(getSettingValue("system.short.date.format").toString());
    }

    public CommonConstants.LONG_DATE_FORMAT getLongDateFormatInner() {
        return CommonConstants.LONG_DATE_FORMAT.valueOf(getSettingValue("system.long.date.format").toString());
    }

    public CommonConstants.FIRST_DAY_OF_WEEK getFirstDayOfWeek() { return CommonConstants.FIRST_DAY_OF_WEEK.valueOf(getSettingValue("system.first.day.of.week").toString()); }

    public CommonConstants.DECIMAL_SYMBOL getDecimalSymbol() { return CommonConstants.DECIMAL_SYMBOL.valueOf(getSettingValue("system.decimal.symbol").toString()); }

    public String getDefaultTimezone() { return getSettingValue("system.default.timezone").toString(); }

    /**
     * Builds a new snapshot by calling each of the six setting getters once.
     */
    @Override
    public SystemFormatsInfo getSystemFormatsInfo() {
        return new SystemFormatsInfo()
                .setClockFormat(getClockFormat())
                .setShortDateFormat(getShortDateFormatInner())
                .setLongDateFormat(getLongDateFormatInner())
                .setFirstDayOfWeek(getFirstDayOfWeek())
                .setDecimalSymbol(getDecimalSymbol())
                .setDefaultTimezone(getDefaultTimezone());
    }

    /**
     * The Ny variants have no setting of their own. They are looked up from the chosen date
     * format, so changing system.short.date.format or system.long.date.format changes them too.
     */
    private CommonConstants.SHORT_DATE_NY_FORMAT getShortDateNyFormatInner() {
        return CommonConstants.SHORT_DATE_NY_FORMAT.getByShortDateFormat(getShortDateFormatInner());
    }

    private CommonConstants.LONG_DATE_NY_FORMAT getLongDateNyFormatInner() {
        return CommonConstants.LONG_DATE_NY_FORMAT.getByLongDateFormat(getLongDateFormatInner());
    }

    /**
     * Both time patterns derive from the single system.clock.format setting.
     */
    private CommonConstants.SHORT_TIME_FORMAT getShortTimeFormatInner() {
        return CommonConstants.SHORT_TIME_FORMAT.getByClockFormat(getClockFormat());
    }

    private CommonConstants.LONG_TIME_FORMAT getLongTimeFormatInner() {
        return CommonConstants.LONG_TIME_FORMAT.getByClockFormat(getClockFormat());
    }

    /**
     * The grouping symbol is the opposite of the decimal one. DOT as decimal gives COMMA grouping,
     * and every other decimal symbol, COMMA included, gives DOT, so the two are never the same
     * constant.
     */
    private CommonConstants.DECIMAL_SYMBOL getDigitGroupingSymbol() {
        if (getDecimalSymbol() == CommonConstants.DECIMAL_SYMBOL.DOT) {
            return CommonConstants.DECIMAL_SYMBOL.COMMA;
        }
        return CommonConstants.DECIMAL_SYMBOL.DOT;
    }

    /**
     * The format strings are inserted into the template unchanged. The result is a date pattern
     * made of the EEE day-of-week field, a comma, the Ny long date, the translated common.at word
     * and the short time. Here the translated word goes in without quotes.
     */
    public String getTimestampFormat1() {
        return MessageFormat.format("{0}, {1} {2} {3}",
                "EEE",
                getLongDateNyFormat(),
                Lang.get("common.at"),
                getShortTimeFormat()
        );
    }

    public String getTimestampFormat2() {
        return MessageFormat.format("{0}, {1}",
                "EEE",
                getLongDateNyFormat()
        );
    }

    public String getTimestampFormat3() {
        return MessageFormat.format("{0}, {1} {2} {3} {4}",
                "EEE",
                getLongDateNyFormat(),
                Lang.get("common.at"),
                getShortTimeFormat(),
                "('UTC' ZZ)"
        );
    }

    /**
     * The En variants put the word in single quotes, so a date formatter reading the pattern
     * prints at literally instead of treating its letters as pattern fields. ('UTC' ZZ) works the
     * same way, adding the quoted UTC text and the ZZ zone field in parentheses.
     */
    public String getTimestampFormat3En() {
        return MessageFormat.format("{0}, {1} {2} {3} {4}",
                "EEE",
                getLongDateNyFormat(),
                "'at'",
                getShortTimeFormat(),
                "('UTC' ZZ)"
        );
    }

    public String getTimestampFormat4() {
        return MessageFormat.format("{0} {1} {2} {3}",
                getLongDateNyFormat(),
                Lang.get("common.at"),
                getShortTimeFormat(),
                "('UTC' ZZ)"
        );
    }

    public String getTimestampFormat4En() {
        return MessageFormat.format("{0} {1} {2} {3}",
                getLongDateNyFormat(),
                "'at'",
                getShortTimeFormat(),
                "('UTC' ZZ)"
        );
    }

    public String getTimestampFormat5() {
        return MessageFormat.format("{0} {1} {2}",
                getLongDateNyFormat(),
                Lang.get("common.at"),
                getShortTimeFormat()
        );
    }

    /**
     * Patterns 6, 7, 7En, 9, 9En, 10, 10En and 11 use the long date format instead of its Ny
     * counterpart.
     */
    public String getTimestampFormat6() {
        return MessageFormat.format("{0} {1} {2}",
                getLongDateFormat(),
                Lang.get("common.at"),
                getShortTimeFormat()
        );
    }

    public String getTimestampFormat7() {
        return MessageFormat.format("{0} {1} {2} {3}",
                getLongDateFormat(),
                Lang.get("common.at"),
                getShortTimeFormat(),
                "('UTC' ZZ)"
        );
    }

    public String getTimestampFormat7En() {
        return MessageFormat.format("{0} {1} {2} {3}",
                getLongDateFormat(),
                "'at'",
                getShortTimeFormat(),
                "('UTC' ZZ)"
        );
    }

    /**
     * Pattern 8 is just the Ny long date, with no template.
     */
    public String getTimestampFormat8() {
        return getLongDateNyFormat();
    }

    public String getTimestampFormat9() {
        return MessageFormat.format("{0}, {1} {2} {3} {4}",
                "EEE",
                getLongDateFormat(),
                Lang.get("common.at"),
                getShortTimeFormat(),
                "('UTC' ZZ)"
        );
    }

    public String getTimestampFormat9En() {
        return MessageFormat.format("{0}, {1} {2} {3} {4}",
                "EEE",
                getLongDateFormat(),
                "'at'",
                getShortTimeFormat(),
                "('UTC' ZZ)"
        );
    }

    /**
     * Patterns 10, 10En and 12 use the long time format. Every other timestamp pattern that
     * includes a time uses the short one.
     */
    public String getTimestampFormat10() {
        return MessageFormat.format("{0}, {1} {2} {3} {4}",
                "EEE",
                getLongDateFormat(),
                Lang.get("common.at"),
                getLongTimeFormat(),
                "('UTC' ZZ)"
        );
    }

    public String getTimestampFormat10En() {
        return MessageFormat.format("{0}, {1} {2} {3} {4}",
                "EEE",
                getLongDateFormat(),
                "'at'",
                getLongTimeFormat(),
                "('UTC' ZZ)"
        );
    }

    /**
     * A template with a single placeholder and a String argument returns the long date format
     * unchanged.
     */
    public String getTimestampFormat11() {
        return MessageFormat.format("{0}",
                getLongDateFormat()
        );
    }

    public String getTimestampFormat12() {
        return MessageFormat.format("{0} {1} {2} {3}",
                getLongDateNyFormat(),
                Lang.get("common.at"),
                getLongTimeFormat(),
                "('UTC' ZZ)"
        );
    }

    /**
     * These getters return the getValue text of the resolved enum, which is what the timestamp
     * patterns embed.
     */
    public String getShortDateFormat() {
        return getShortDateFormatInner().getValue();
    }

    public String getShortDateNyFormat() {
        return getShortDateNyFormatInner().getValue();
    }

    public String getLongDateFormat() { return getLongDateFormatInner().getValue(); }

    public String getLongDateNyFormat() {
        return getLongDateNyFormatInner().getValue();
    }

    public String getShortTimeFormat() {
        return getShortTimeFormatInner().getValue();
    }

    public String getLongTimeFormat() {
        return getLongTimeFormatInner().getValue();
    }

    /**
     * Starts from the symbols of the current language locale and overrides only the two
     * separators. Each separator is the first character of its symbol's value. Every call builds a
     * new instance, so a caller can modify the result without affecting later calls.
     */
    public DecimalFormatSymbols getDecimalFormatSymbols() {
        DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols(Lang.getLocale());
        decimalFormatSymbols.setDecimalSeparator(getDecimalSymbol().getValue().charAt(0));
        decimalFormatSymbols.setGroupingSeparator(getDigitGroupingSymbol().getValue().charAt(0));
        return decimalFormatSymbols;
    }
}
