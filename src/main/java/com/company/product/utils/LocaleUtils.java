package com.company.product.utils;

import com.company.product.constants.CommonConstants;
import com.company.product.services.i18n.Lang;
import com.company.product.services.i18n.LocaleResolver;

import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * The date and time patterns that the product writes times with. They come from the resolver
 * that the settings install at startup; until then the first format of each kind is used.
 */
public final class LocaleUtils {

    private static volatile LocaleResolver localeResolver = new DefaultFormats();

    private LocaleUtils() {
    }

    public static void setLocaleResolver(LocaleResolver resolver) {
        localeResolver = resolver == null ? new DefaultFormats() : resolver;
    }

    /**
     * The time written with the pattern, in English whatever the product's language.
     */
    public static String toStringEnglish(DateTime dateTime, String pattern) {
        if (dateTime == null) {
            return null;
        }
        return DateTimeFormat.forPattern(pattern).withLocale(Locale.US).print(dateTime);
    }

    public static String getTimestampFormat1() {
        return localeResolver.getTimestampFormat1();
    }

    public static String getTimestampFormat2() {
        return localeResolver.getTimestampFormat2();
    }

    public static String getTimestampFormat3() {
        return localeResolver.getTimestampFormat3();
    }

    public static String getTimestampFormat3En() {
        return localeResolver.getTimestampFormat3En();
    }

    public static String getTimestampFormat4() {
        return localeResolver.getTimestampFormat4();
    }

    public static String getTimestampFormat4En() {
        return localeResolver.getTimestampFormat4En();
    }

    public static String getTimestampFormat5() {
        return localeResolver.getTimestampFormat5();
    }

    public static String getTimestampFormat6() {
        return localeResolver.getTimestampFormat6();
    }

    public static String getTimestampFormat7() {
        return localeResolver.getTimestampFormat7();
    }

    public static String getTimestampFormat7En() {
        return localeResolver.getTimestampFormat7En();
    }

    public static String getTimestampFormat8() {
        return localeResolver.getTimestampFormat8();
    }

    public static String getTimestampFormat9() {
        return localeResolver.getTimestampFormat9();
    }

    public static String getTimestampFormat9En() {
        return localeResolver.getTimestampFormat9En();
    }

    public static String getTimestampFormat10() {
        return localeResolver.getTimestampFormat10();
    }

    public static String getTimestampFormat10En() {
        return localeResolver.getTimestampFormat10En();
    }

    public static String getTimestampFormat11() {
        return localeResolver.getTimestampFormat11();
    }

    public static String getTimestampFormat12() {
        return localeResolver.getTimestampFormat12();
    }

    public static String getShortDateFormat() {
        return localeResolver.getShortDateFormat();
    }

    public static String getLongDateFormat() {
        return localeResolver.getLongDateFormat();
    }

    public static String getShortTimeFormat() {
        return localeResolver.getShortTimeFormat();
    }

    public static String getLongTimeFormat() {
        return localeResolver.getLongTimeFormat();
    }

    public static DecimalFormatSymbols getDecimalFormatSymbols() {
        return localeResolver.getDecimalFormatSymbols();
    }

    /**
     * The formats before the settings are read: the first format of each kind, in the same
     * shapes as the settings' formats.
     */
    private static final class DefaultFormats implements LocaleResolver {

        private static final String UTC = "('UTC' ZZ)";
        private static final String AT = "'at'";

        private static String longDateNy() {
            return CommonConstants.LONG_DATE_NY_FORMAT.values()[0].getValue();
        }

        private static String at() {
            return Lang.get("common.at");
        }

        private static String join(Object... parts) {
            StringBuilder pattern = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                pattern.append(i == 0 ? "{0}" : " {" + i + "}");
            }
            return MessageFormat.format(pattern.toString(), parts);
        }

        @Override
        public String getTimestampFormat1() {
            return "EEE, " + join(longDateNy(), at(), getShortTimeFormat());
        }

        @Override
        public String getTimestampFormat2() {
            return "EEE, " + longDateNy();
        }

        @Override
        public String getTimestampFormat3() {
            return "EEE, " + join(longDateNy(), at(), getShortTimeFormat(), UTC);
        }

        @Override
        public String getTimestampFormat3En() {
            return "EEE, " + join(longDateNy(), AT, getShortTimeFormat(), UTC);
        }

        @Override
        public String getTimestampFormat4() {
            return join(longDateNy(), at(), getShortTimeFormat(), UTC);
        }

        @Override
        public String getTimestampFormat4En() {
            return join(longDateNy(), AT, getShortTimeFormat(), UTC);
        }

        @Override
        public String getTimestampFormat5() {
            return join(longDateNy(), at(), getShortTimeFormat());
        }

        @Override
        public String getTimestampFormat6() {
            return join(getLongDateFormat(), at(), getShortTimeFormat());
        }

        @Override
        public String getTimestampFormat7() {
            return join(getLongDateFormat(), at(), getShortTimeFormat(), UTC);
        }

        @Override
        public String getTimestampFormat7En() {
            return join(getLongDateFormat(), AT, getShortTimeFormat(), UTC);
        }

        @Override
        public String getTimestampFormat8() {
            return longDateNy();
        }

        @Override
        public String getTimestampFormat9() {
            return "EEE, " + join(getLongDateFormat(), at(), getShortTimeFormat(), UTC);
        }

        @Override
        public String getTimestampFormat9En() {
            return "EEE, " + join(getLongDateFormat(), AT, getShortTimeFormat(), UTC);
        }

        @Override
        public String getTimestampFormat10() {
            return "EEE, " + join(getLongDateFormat(), at(), getLongTimeFormat(), UTC);
        }

        @Override
        public String getTimestampFormat10En() {
            return "EEE, " + join(getLongDateFormat(), AT, getLongTimeFormat(), UTC);
        }

        @Override
        public String getTimestampFormat11() {
            return getLongDateFormat();
        }

        @Override
        public String getTimestampFormat12() {
            return join(longDateNy(), at(), getLongTimeFormat(), UTC);
        }

        @Override
        public String getShortDateFormat() {
            return CommonConstants.SHORT_DATE_FORMAT.values()[0].getValue();
        }

        @Override
        public String getLongDateFormat() {
            return CommonConstants.LONG_DATE_FORMAT.values()[0].getValue();
        }

        @Override
        public String getShortTimeFormat() {
            return CommonConstants.SHORT_TIME_FORMAT.values()[0].getValue();
        }

        @Override
        public String getLongTimeFormat() {
            return CommonConstants.LONG_TIME_FORMAT.values()[0].getValue();
        }

        @Override
        public DecimalFormatSymbols getDecimalFormatSymbols() {
            return new DecimalFormatSymbols(Lang.getLocale());
        }
    }
}
