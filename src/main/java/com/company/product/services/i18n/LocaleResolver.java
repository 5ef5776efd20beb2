/*
 * Supplies the Joda-Time pattern strings that the product's settings choose: numbered timestamp
 * formats, short and long date and time formats, and the symbols used to format numbers. Several
 * numbered formats have a companion whose name ends in En.
 */
package com.company.product.services.i18n;

import java.text.DecimalFormatSymbols;

/**
 * Gives the date, time and number formats that the product's settings choose. The formats are
 * Joda-Time patterns.
 */
public interface LocaleResolver {

    String getTimestampFormat1();

    String getTimestampFormat2();

    String getTimestampFormat3();

    String getTimestampFormat3En();

    String getTimestampFormat4();

    String getTimestampFormat4En();

    String getTimestampFormat5();

    String getTimestampFormat6();

    String getTimestampFormat7();

    String getTimestampFormat7En();

    String getTimestampFormat8();

    String getTimestampFormat9();

    String getTimestampFormat9En();

    String getTimestampFormat10();

    String getTimestampFormat10En();

    String getTimestampFormat11();

    String getTimestampFormat12();

    String getShortDateFormat();

    String getLongDateFormat();

    String getShortTimeFormat();

    String getLongTimeFormat();

    /**
     * Returns java.text symbols, such as the decimal and grouping separators, for formatting
     * numbers.
     */
    DecimalFormatSymbols getDecimalFormatSymbols();
}
