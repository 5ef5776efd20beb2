/*
 * Stand-in for the Nutanix NutanixUtils of the maker's plugin controller library, which no registry
 * serves: reads Nutanix version strings as numbers. A release version such as "5.20.1.1" gives its
 * numbers run together (52011); a version that carries a build date (yyyyMMdd, e.g.
 * "master-20210614-...") gives that date (20210614).
 */
package com.nakivo.nbr.controller.nutanix.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NutanixUtils {

	private static final Pattern DATE = Pattern.compile("(?<!\\d)(\\d{8})(?!\\d)");
	private static final Pattern RELEASE = Pattern.compile("\\d+(\\.\\d+)*");

	private NutanixUtils() {
	}

	/** The version as a number; null when the text holds none. */
	public static Long getVersion(String version) {
		if (version == null) {
			return null;
		}
		Matcher date = DATE.matcher(version);
		while (date.find()) {
			Long value = Long.valueOf(date.group(1));
			if (isDateFormatVersion(value)) {
				return value;
			}
		}
		Matcher release = RELEASE.matcher(version);
		if (release.find()) {
			String digits = release.group().replace(".", "");
			try {
				return Long.valueOf(digits);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/** Whether the number is a date yyyyMMdd rather than a release number. */
	public static boolean isDateFormatVersion(Long version) {
		if (version == null || version < 19700101L || version > 29991231L) {
			return false;
		}
		try {
			LocalDate.parse(String.valueOf(version), DateTimeFormatter.BASIC_ISO_DATE);
			return true;
		} catch (DateTimeParseException e) {
			return false;
		}
	}
}
