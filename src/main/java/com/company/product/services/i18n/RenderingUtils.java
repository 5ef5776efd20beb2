/*
 * Turns domain values into display and log text: localized labels through Lang, schedule
 * summaries, relative report icon paths and masked forms of secrets. The helpers are static and
 * hold no state beyond constant tables, the Gson instance guarded by GSON_LOCK and one shared hex
 * encoder. renderSchedule is the main path: it picks a wording branch from the schedule type and
 * the retention type, builds the pieces with renderDays, renderScheduleTime and renderTimezone,
 * then appends the effective date and retention counts and prefixes a name and type label. The
 * masking helpers read GlobalSettingsService on every call, so their output follows the current
 * debug-mode and log-passwords settings.
 */
package com.company.product.services.i18n;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;
import com.company.product.constants.CommonConstants;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.services.job.management.core.scheduling.JobScheduleConstants;
import com.company.product.services.settings.core.GlobalSettingsService;
import com.company.product.services.tape.TapeConstants;
import com.company.product.services.util.schedule.ScheduleConstants;
import com.company.product.services.util.schedule.util.ScheduleUtils;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.DatetimeUtils;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.sql.Time;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import name.wramner.util.HexDumpEncoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RenderingUtils {
	
	/**
	 * One Gson instance serves every caller; serialize reaches it only while holding GSON_LOCK.
	 */
	private static final Gson gson = SerializationUtils.createGsonSerializer().create();
	private static final Object GSON_LOCK = new Object();
	/**
	 * A single encoder instance is shared by encodeCharArray and encodeByteArray for the hex dumps
	 * of logged passwords.
	 */
	private static final HexDumpEncoder HEX_DUMP_ENCODER = new HexDumpEncoder();
	/**
	 * Mask that replaces each secret string, list element and map key when the relevant setting is
	 * off.
	 */
	private static final String SENSITIVE_STRING = "[*********]";
	private static final String SENSITIVE_OBJECT = "<value present>";
	private static final String EMPTY_STRING = "<empty string>";
	private static final String NULL_STRING = "<null string>";
	private static final String NULL_OBJECT = "<null object>";
	private static final String EMPTY_BYTE_ARRAY = "<empty byte array>";
	private static final String NULL_BYTE_ARRAY = "<null byte array>";
	private static final String EMPTY_ARRAY = "[]";
	
	/**
	 * Pixel sizes for report icons; the number is appended straight to the icon file name, e.g.
	 * SZ_32 gives a name ending in 32.png.
	 */
	public enum ICON_SIZE {
		
		SZ_24(24), SZ_32(32), SZ_48(48);
		private final int size;
		
		ICON_SIZE(int size) {
			this.size = size;
		}
		
		public int getSize() {
			return size;
		}
	}
	
	/**
	 * Maps each DAY_MASK value to the i18n key of the full weekday name.
	 */
	private static Map<Integer, String> dayMaskValueToI18n = CollectionUtils.map(
		ScheduleConstants.DAY_MASK.MON.getValue(), "common.WEEKDAYS.MON",
		ScheduleConstants.DAY_MASK.TUE.getValue(), "common.WEEKDAYS.TUE",
		ScheduleConstants.DAY_MASK.WED.getValue(), "common.WEEKDAYS.WED",
		ScheduleConstants.DAY_MASK.THU.getValue(), "common.WEEKDAYS.THU",
		ScheduleConstants.DAY_MASK.FRI.getValue(), "common.WEEKDAYS.FRI",
		ScheduleConstants.DAY_MASK.SAT.getValue(), "common.WEEKDAYS.SAT",
		ScheduleConstants.DAY_MASK.SUN.getValue(), "common.WEEKDAYS.SUN"
	);

	/**
	 * Maps each DAY_MASK value to the short weekday key; renderDays looks up labels here by the
	 * constant's value.
	 */
	private static Map<Integer, String> dayMaskValueToI18nShort = CollectionUtils.map(
		ScheduleConstants.DAY_MASK.MON.getValue(), "common.WEEKDAYS_SHORT.MON",
		ScheduleConstants.DAY_MASK.TUE.getValue(), "common.WEEKDAYS_SHORT.TUE",
		ScheduleConstants.DAY_MASK.WED.getValue(), "common.WEEKDAYS_SHORT.WED",
		ScheduleConstants.DAY_MASK.THU.getValue(), "common.WEEKDAYS_SHORT.THU",
		ScheduleConstants.DAY_MASK.FRI.getValue(), "common.WEEKDAYS_SHORT.FRI",
		ScheduleConstants.DAY_MASK.SAT.getValue(), "common.WEEKDAYS_SHORT.SAT",
		ScheduleConstants.DAY_MASK.SUN.getValue(), "common.WEEKDAYS_SHORT.SUN"
	);
	
	/**
	 * Falls back to common.na only when the object or its name is null; an empty name is returned
	 * as is.
	 */
	public static String prettyEmpty(Identifiable value) {
		return value != null && value.getName() != null
			? value.getName() : Lang.get("common.na");
	}
	
	/**
	 * Unlike the single-argument overload, this one also treats an empty name as missing and uses
	 * the caller's key.
	 */
	public static String prettyEmpty(Identifiable value, String i18nKey) {
		return value != null && value.getName() != null &&  !(value.getName().isEmpty())
				? value.getName() : Lang.get(i18nKey);
	}
	
	public static String prettyEmpty(String value) {
		return value != null && !value.isEmpty() ? value : Lang.get("common.na");
	}
	
	/**
	 * The common.na fallback is cut to maxChars as well, since the truncation is applied after the
	 * fallback.
	 */
	public static String prettyEmpty(String value, int maxChars) {
		return ellipsis(prettyEmpty(value), maxChars);
	}
	
	/**
	 * Null gives common.na and an empty list gives "[]"; otherwise each element goes on its own
	 * line, with commons-lang joining null elements as empty text.
	 */
	public static String prettyList(List values) {
		String result;
		if (values == null) {
			result = Lang.get("common.na");
		} else if (values.isEmpty()) {
			result = EMPTY_ARRAY;
		} else {
			result = StringUtils.join(values, "\n");
		}
		return result;
	}
	
	public static String prettyArray(Object[] values) {
		String result;
		if (values == null) {
			result = Lang.get("common.na");
		} else if (values.length == 0) {
			result = EMPTY_ARRAY;
		} else {
			result = StringUtils.join(values, "\n");
		}
		return result;
	}
	
	public static String obfuscate(String value) {
		return GlobalSettingsService.isDebugMode()
			? value == null ? NULL_STRING : (value.isEmpty() ? EMPTY_STRING : value)
			: value != null && !value.isEmpty() ? SENSITIVE_STRING : String.valueOf(value);
	}
	
	/**
	 * This function obfuscates an input non-char password object and checks if password logging is enabled.
	 * <br>If password logging is enabled, then the string form of the input object is returned.
	 * <br>If input object is null and password logging is enabled then, <null object> is returned.
	 * <br>If password logging is disabled then, <value present> is returned.
	 *
	 * @param value input object to be obfuscated
	 * @return string form of the object if password logging is enabled, <value present> otherwise
	 */
	public static String obfuscatePasswordObject(Object value) {
		return GlobalSettingsService.isLogPasswords()
			? value == null ? NULL_OBJECT : String.valueOf(value)
			: SENSITIVE_OBJECT;
	}
	
	/**
	 * This function obfuscates an input password and checks if password logging is enabled.
	 * <br>If password logging is enabled, then input string is returned as is.
	 * <br>If input string is null and password logging is enabled then, <null string> is returned.
	 * <br>If input string is empty and password logging is enabled then, <empty string> is returned.
	 * <br>If password logging is disabled then, obfuscated string is returned i.e. "[*********]".
	 *
	 * @param value input string to be obfuscated
	 * @return actual string if password logging is enabled, obfuscated password "[*********]" otherwise
	 */
	public static String obfuscatePassword(String value) {
		return GlobalSettingsService.isLogPasswords()
			? value == null ? NULL_STRING : (value.isEmpty() ? EMPTY_STRING : value)
			: SENSITIVE_STRING;
	}
	
	/**
	 * This function obfuscates an input password and checks if password logging is enabled.
	 * <br>If password logging is enabled, then input char-array is returned as a hex dump of its UTF-8 bytes.
	 * <br>If input char-array is null and password logging is enabled then, <null string> is returned.
	 * <br>If input char-array is empty and password logging is enabled then, <empty string> is returned.
	 *
	 * @param value input char-array
	 * @return hex dump if password logging is enabled, obfuscated password "[*********]" otherwise
	 */
	public static String obfuscatePassword(char[] value) {
		return GlobalSettingsService.isLogPasswords()
			? value == null ? NULL_STRING : (value.length == 0 ? EMPTY_STRING : encodeCharArray(value))
			: SENSITIVE_STRING;
	}

	/**
	 * This function obfuscates an input password and checks if password logging is enabled.
	 * <br>If password logging is enabled, then input byte-array is returned as a hex dump.
	 * <br>If input byte-array is null and password logging is enabled then, <null byte array> is returned.
	 * <br>If input byte-array is empty and password logging is enabled then, <empty byte array> is returned.
	 *
	 * @param value input byte-array
	 * @return hex dump of the byte-array if password logging is enabled, obfuscated password "[*********]" otherwise
	 */
	public static String obfuscatePassword(byte[] value) {
		return GlobalSettingsService.isLogPasswords()
				? value == null ? NULL_BYTE_ARRAY : (value.length == 0 ? EMPTY_BYTE_ARRAY : encodeByteArray(value))
				: SENSITIVE_STRING;
	}

	/**
	 * The chars are turned into UTF-8 bytes first, so a non-ASCII character appears as more than
	 * one byte in the dump.
	 */
	private static String encodeCharArray(char[] value) {
		return HEX_DUMP_ENCODER.encode(new String(value).getBytes(StandardCharsets.UTF_8));
	}

	private static String encodeByteArray(byte[] value) {
		return HEX_DUMP_ENCODER.encode(value);
	}
	
	/**
	 * This method shows "[*********]" for each element instead of logging secure information,
	 * unless debug mode is enabled.
	 * @param list values to render
	 * @return masked list representation
	 */
	public static String obfuscate(List<String> list) {
		// Debug mode prints the list in plain form, and a null list becomes "null" here rather
		// than "[]".
		if (GlobalSettingsService.isDebugMode()) {
			return String.valueOf(list);
		}
		
		if (list == null) {
			return EMPTY_ARRAY;
		}
		// if it is an empty list return empty array
		Iterator<String> it = list.iterator();
		// An empty list gets the same "[]" as a null one.
		if (!it.hasNext()) {
			return EMPTY_ARRAY;
		}
		
		// The output copies the list's own toString layout with every element masked, e.g. three
		// elements give "[[*********], [*********], [*********]]". The element values are never
		// read.
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		for (;;) {
	          it.next();
	          sb.append(SENSITIVE_STRING);
	          if (!it.hasNext())
	              return sb.append(']').toString();
	          sb.append(',').append(' ');
		}
	}
	
	/**
	 * Masks the keys and leaves the values readable; e.g. {user=a, pw=b} renders as
	 * {[*********]=a, [*********]=b}. Debug mode prints the whole map unchanged.
	 */
	public static String obfuscateKeys(Map map) {
		if (GlobalSettingsService.isDebugMode()) {
			return String.valueOf(map);
		}
		
		if (map == null) {
			return "{}";
		}
        Iterator<Map.Entry<Object,Object>> i = map.entrySet().iterator();
        if (!i.hasNext()) {
			return "{}";
		}

        StringBuilder sb = new StringBuilder();
        sb.append('{');
        for (;;) {
	        Map.Entry<Object,Object> e = i.next();
	        Object key = e.getKey();
	        Object value = e.getValue();
	        // A map that contains itself as key or value prints "(this Map)", so rendering does
	        // not recurse into itself.
	        sb.append(key   == map ? "(this Map)" : SENSITIVE_STRING);
	        sb.append('=');
	        sb.append(value == map ? "(this Map)" : String.valueOf(value));
            if (!i.hasNext())
                return sb.append('}').toString();
            sb.append(',').append(' ');
         }
	}
	
	/**
	 * The Time's millisecond value goes into a Joda DateTime in the default zone and is formatted
	 * with the locale's short time pattern.
	 */
	public static String timeStr(Time value) {
		return new DateTime(value).toString(LocaleUtils.getShortTimeFormat());
	}
	
	/**
	 * English ordinal suffix for a day of the month: 1, 21 and 31 get st; 2 and 22 get nd; 3 and
	 * 23 get rd; every other value, including 11 to 13, gets th.
	 */
	public static String getDaySuffix(int day) {
		switch (day) {
			case 1:
			case 21:
			case 31:
				return "st";
			case 2:
			case 22:
				return "nd";
			case 3:
			case 23:
				return "rd";
			default:
				return "th";
		}
	}
	
	/**
	 * The masks 127, 31 and 96 have dedicated labels: all days, working days and weekends. Any
	 * other mask is built from the short day labels.
	 */
	private static String renderDays(int onMask) {
		switch (onMask) {
			case 127:
				return Lang.get("service.rendering.D_ALL"); 
			case  31:
				return Lang.get("service.rendering.D_WORK");
			case  96:
				return Lang.get("service.rendering.D_WEEKENDS");
			default:
				// dayArr collects the finished output pieces. lastSpan holds the current run of
				// consecutive selected days. prevDay is the label of the day iterated just before.
				List<String> dayArr = new ArrayList<String>(6);
				List<String> lastSpan = new ArrayList<String>(6);
				String prevDay = null;
				for(ScheduleConstants.DAY_MASK key : ScheduleConstants.DAY_MASK.values()) {
					// A day counts as selected only if all of its bits are set in onMask.
					if((key.getValue() & onMask) == key.getValue()) {
						// If the current run does not end on the day just before this one, the run
						// is broken and is flushed before a new run starts.
						if(!lastSpan.isEmpty() && !lastSpan.get(lastSpan.size() - 1).equals(prevDay)) {
							// Runs of one or two days are listed one by one, and longer runs
							// collapse to "first-last". If the constants run in weekday order,
							// selecting Mon, Tue, Wed and Fri gives "Mon-Wed,Fri", while Mon, Tue
							// and Thu gives "Mon,Tue,Thu".
							if(lastSpan.size() < 3) {
								dayArr.addAll(lastSpan);
							} else {
								dayArr.add(lastSpan.get(0) + "-" + lastSpan.get(lastSpan.size() - 1));
							}
							lastSpan = new ArrayList<String>(6);
						}
						lastSpan.add(Lang.get(dayMaskValueToI18nShort.get(key.getValue())));
					}
					// prevDay is updated for every day, selected or not, so a gap shows up as a
					// mismatch with the run's last label. Runs therefore depend on the short
					// labels being distinct.
					prevDay = Lang.get(dayMaskValueToI18nShort.get(key.getValue()));
				}
				// The run still open when the loop ends is flushed with the same rule of fewer
				// than three days listed, three or more as a range.
				if(lastSpan.size() < 3) {
					dayArr.addAll(lastSpan);
				} else {
					dayArr.add(lastSpan.get(0) + "-" + lastSpan.get(lastSpan.size() - 1));
				}
				
				return StringUtils.join(dayArr, ",");
		}
	}
	
	/**
	 * Builds a one-line summary of a schedule. Each branch is chosen when either the schedule type
	 * or the retention type matches, and the checks are tried in order, so a NONE on either side
	 * wins over everything else. timezoneOffset is in milliseconds and feeds renderTimezone.
	 * triggerItemName is shown only for trigger schedules. omitTime drops the time range from the
	 * weekly branch and from the non-day periodic branch.
	 */
	public static String renderSchedule(ScheduleDto schedule, int timezoneOffset, 
			String triggerItemName, boolean omitTime) {
		// A disabled schedule returns the on-demand text at once, skipping the name and type
		// prefix added at the end.
		if (!schedule.getEnabled()) {
			return Lang.get("service.rendering.SUMMARY_DEMAND"); 
		}
		String result = null;
		ApiConstants.ScheduleType sType = schedule.getType();
		ApiConstants.ScheduleRetentionType rType = schedule.getScheduleRetentionType();
		if (ApiConstants.ScheduleType.NONE.equals(sType) || ApiConstants.ScheduleRetentionType.NONE.equals(rType)) {
			// NONE.
			result = Lang.get("service.rendering.SUMMARY_DEMAND");
		} else if (ApiConstants.ScheduleType.TRIGGER.equals(sType) 
				|| ApiConstants.ScheduleRetentionType.RUN_AFTER_JOB.equals(rType)) {
			// AFTER_JOB
			String runTimeFormat = "";
			// The run-type text is added only when a trigger run type is set. Any value other than
			// IMMEDIATELY is described as delayed.
			if (schedule.getTriggerRunType() != null) {
				runTimeFormat = ApiConstants.TriggerRunType.IMMEDIATELY.equals(schedule.getTriggerRunType()) 
						? Lang.get("service.rendering.SUMMARY_TRIGGER_IMMEDIATELY") 
						: Lang.get("service.rendering.SUMMARY_TRIGGER_DELAYED");
				runTimeFormat = Lang.get("service.rendering.SUMMARY_TRIGGER_RUN_TYPE", runTimeFormat);
			}
			String triggerEventFormat = "";
			// Events other than success, failure and stop are ignored. If none are recognised, the
			// event part is left out together with its separating comma.
			if (schedule.getTriggerEvents() !=  null) {
				List<String> eventRunTypes = new ArrayList<>(3);
				for (ApiConstants.TriggerEvent item : schedule.getTriggerEvents()) {
					if (ApiConstants.TriggerEvent.RUN_SUCCESS.equals(item)) {
						eventRunTypes.add(Lang.get("service.rendering.SUMMARY_TRIGGER_RUN_SUCCESS"));
					} else if (ApiConstants.TriggerEvent.RUN_FAILURE.equals(item)) {
						eventRunTypes.add(Lang.get("service.rendering.SUMMARY_TRIGGER_RUN_FAILURE"));
					} else if (ApiConstants.TriggerEvent.RUN_STOP.equals(item)) {
						eventRunTypes.add(Lang.get("service.rendering.SUMMARY_TRIGGER_RUN_STOP"));
					}
				}
				if (!eventRunTypes.isEmpty()) {
					triggerEventFormat = Lang.get("service.rendering.SUMMARY_TRIGGER_RUN_EVENT", 
							String.join(", ", eventRunTypes));
				}
			}
			result = Lang.get("service.rendering.SUMMARY_TRIGGER", prettyEmpty(triggerItemName)) 
					+ (runTimeFormat.isEmpty() ? "" : ", " + runTimeFormat) 
					+ (triggerEventFormat.isEmpty() ? "" : ", " + triggerEventFormat);
		} else if (ApiConstants.ScheduleType.DAILY.equals(sType) 
				|| ApiConstants.ScheduleRetentionType.WEEKLY.equals(rType)) {
			// WEEKLY
			String dayStr = renderDays(schedule.getOn());
			// An interval of 1 week or less uses the fixed single-week wording, and larger values
			// are passed into the message.
			String everyWeeks = schedule.getEvery() > 1
				? Lang.get("service.rendering.EVERY_MORE_ONE_WEEK", schedule.getEvery())
				: Lang.get("service.rendering.EVERY_ONE_WEEK");
			if (omitTime) {
				result = Lang.get("service.rendering.SUMMARY_DAILY_NO_TIME", everyWeeks, dayStr);
			} else {
				result = Lang.get("service.rendering.SUMMARY_DAILY", everyWeeks, dayStr, renderScheduleTime(schedule, timezoneOffset));
			}
		} else if (ApiConstants.ScheduleType.PERIODICALLY.equals(sType) 
				|| ApiConstants.ScheduleRetentionType.PERIODIC.equals(rType)) {
			// PERIOD
			String everyStr;
			// A null every type makes this switch throw NullPointerException, and any unhandled
			// type is rejected with FeatureNotSupportedException.
			switch(schedule.getEveryType()) {
				case SECOND:
					everyStr = Lang.get("service.rendering.E_SEC", schedule.getEvery());
					break;
				case MINUTE:
					everyStr = Lang.get("service.rendering.E_MIN", schedule.getEvery());
					break;
				case HOUR:
					everyStr = Lang.get("service.rendering.E_HR", schedule.getEvery());
					break;
				case DAY:
					everyStr = Lang.get("service.rendering.E_DAY", schedule.getEvery());
					break;
				default:
					throw new FeatureNotSupportedException("Unknown schedule every type: " + schedule.getEveryType());
			}
			String dayStr = renderDays(schedule.getOn());
			// Day-based periods show only the interval and time; the selected weekdays and
			// omitTime are not used in this case.
			if (schedule.getEveryType().equals(ApiConstants.EveryType.DAY)) {
				result = Lang.get("service.rendering.SUMMARY_PERIOD_DAY", everyStr, renderScheduleTime(schedule, timezoneOffset));
			} else if (omitTime) {
				result = Lang.get("service.rendering.SUMMARY_PERIOD_NO_TIME", everyStr, dayStr);
			} else {
				result = Lang.get("service.rendering.SUMMARY_PERIOD", everyStr, dayStr, renderScheduleTime(schedule, timezoneOffset));
			}
		} else if (ApiConstants.ScheduleType.MONTHLY_YEARLY.equals(sType) 
				|| ApiConstants.ScheduleRetentionType.MONTHLY.equals(rType)
				|| ApiConstants.ScheduleRetentionType.YEARLY.equals(rType)) {
			// MONTHLY / YEARLY
			String timezoneId = ScheduleUtils.resolveTimezone(DtoHelperService.convertTo(ScheduleConstants.ScheduleType.class, schedule.getType()), schedule.getTimezone());
			DateTime nowTz = DatetimeUtils.getCurrentDatetimeInTz(timezoneId);
			String first;
			String third;
			// A month of 0 means a monthly schedule; any other value is taken as a Joda month
			// number (1 to 12) for a yearly schedule. The "every N months" wording appears only
			// for a MONTHLY retention type with an interval above 1.
			if (schedule.getMonth() == 0) {
				first = Lang.get("service.rendering.SUMMARY_MONTHLY_MONTH");
				third = (schedule.getEvery() > 1 && ApiConstants.ScheduleRetentionType.MONTHLY.equals(rType))
					? Lang.get("service.rendering.SUMMARY_MONTHLY_EVERY_MONTH", schedule.getEvery())
					: Lang.get("service.rendering.SUMMARY_MONTHLY_EVERY_ONE_MONTH");
			} else {
				first = Lang.get("service.rendering.SUMMARY_MONTHLY_YEAR");
				DateTime date = nowTz.withMonthOfYear(schedule.getMonth());
				third = Lang.get("service.rendering.SUMMARY_MONTHLY_EVERY_SELECTED_MONTH", date.toString("MMMM"));
			}
			String second;
			// For the DAY kind, the day number is shown with its ordinal suffix, e.g. 22 gives
			// 22nd. Other kinds print the lower-cased enum name followed by the weekday name.
			if (schedule.getMonthlyEveryType() == ApiConstants.MonthlyEveryType.DAY) {
				second = Lang.get("service.rendering.SUMMARY_MONTHLY_DAY_OF_MONTH", 
						schedule.getDayOfMonth(), getDaySuffix(schedule.getDayOfMonth()));
			} else {
				// withDayOfWeek takes the Joda numbering, 1 for Monday through 7 for Sunday, and
				// rejects values outside that range.
				DateTime date = nowTz.withDayOfWeek(schedule.getDayOfWeek());
				second = Lang.get("service.rendering.SUMMARY_MONTHLY_DAY_OF_WEEK", 
						schedule.getMonthlyEveryType().toString().toLowerCase(), date.toString("EEEE"));
			}
			result = Lang.get("service.rendering.SUMMARY_MONTHLY_YEARLY", 
					first, second, third, renderScheduleTime(schedule, timezoneOffset));
		} else {
			throw new FeatureNotSupportedException("Unknown schedule type:" + sType + ", schedule retention type: " + rType);
		}
		
		// The effective date is converted into the same resolved zone used by the monthly branch
		// before it is formatted.
		if (schedule.getEffectiveDate() != null) {
			String timezoneId = ScheduleUtils.resolveTimezone(DtoHelperService.convertTo(ScheduleConstants.ScheduleType.class, schedule.getType()), schedule.getTimezone());
			DateTimeZone zone =  DateTimeZone.forID(timezoneId);
			String dateFormat = com.company.product.utils.RenderingUtils.prettyDate(schedule.getEffectiveDate().toDateTime(zone), LocaleUtils.getTimestampFormat2());
			result += ", " + Lang.get("service.rendering.EFFECTIVE_FROM", dateFormat);
		}

		// The unit label gets "{0}" appended and goes through MessageFormat, so under the US
		// locale a count other than 1 adds "s". For example, if the DAY label reads day, a count
		// of 3 gives days. Apostrophes in a label would be read as MessageFormat quotes.
		if (result != null && schedule.getCustomKeepSavepointCount() != null) {
			Integer spCounts = schedule.getCustomKeepSavepointCount();
			String cksTypeFormat = "";
			switch (schedule.getCustomKeepSavepointType()) {
				case DAYS:
					cksTypeFormat = Lang.get("service.rendering.DAY");
				break;
				case WEEKS:
					cksTypeFormat = Lang.get("service.rendering.WEEK");
				break;
				case MONTHS:
					cksTypeFormat = Lang.get("service.rendering.MONTH");
				break;
				case YEARS:
					cksTypeFormat = Lang.get("service.rendering.YEAR");
				break;
				default:
				throw new FeatureNotSupportedException("Unknown custom keep savepoint type: " + schedule.getCustomKeepSavepointType());

			}
			cksTypeFormat = pluralFormat(cksTypeFormat + "{0}", spCounts);
			result += " " + Lang.get("service.rendering.keep.SAVEPOINT", spCounts, cksTypeFormat);
		}

		// The immutable retention period is always expressed in days, pluralized the same way.
		if (result != null && schedule.getKeepImmutableSavepointCount() != null) {
			Integer iCounts = schedule.getKeepImmutableSavepointCount();
			String cksTypeFormat = Lang.get("service.rendering.DAY");
			cksTypeFormat = pluralFormat(cksTypeFormat + "{0}", iCounts);
			result += ", " + Lang.get("service.rendering.keep.IMMUTABLE", iCounts, cksTypeFormat);
		}

		String displayName = "";
		if (result != null && schedule.getName() != null && !schedule.getName().isEmpty()) {
			displayName = Lang.get("service.rendering.NAME", schedule.getName());
		}
		String srTypeFormat = "";
		// A null retention type adds no type label. NONE also adds none, but an unknown value
		// throws.
		if (rType != null) {
			switch (rType) {
				case WEEKLY:
					srTypeFormat = Lang.get("service.rendering.TYPE", Lang.get("service.rendering.WEEKLY"));
					break;
				case MONTHLY:
					srTypeFormat = Lang.get("service.rendering.TYPE", Lang.get("service.rendering.MONTHLY"));
					break;
				case YEARLY:
					srTypeFormat = Lang.get("service.rendering.TYPE", Lang.get("service.rendering.YEARLY"));
					break;
				case PERIODIC:
					srTypeFormat = Lang.get("service.rendering.TYPE", Lang.get("service.rendering.PERIODIC"));
					break;
				case RUN_AFTER_JOB:
					srTypeFormat = Lang.get("service.rendering.TYPE", Lang.get("service.rendering.AFTER_JOB"));
					break;
				case NONE:
					srTypeFormat = "";
					break;
				default:
					throw new FeatureNotSupportedException("Unknown schedule retention type: " + rType.toString());
			}
		}

		// The final text is ordered as name, then type, then the summary built above, with each
		// prefix only present when non-empty.
		result = (displayName.isEmpty() ? "" : displayName + ", ")
				+ (srTypeFormat.isEmpty() ? "" : srTypeFormat + ", ")
				+ result;

		return result;
	}

	/**
	 * Gives the same unit labels as the custom-keep switch inside renderSchedule. A null argument
	 * makes the switch throw NullPointerException.
	 */
	public static String renderKeepSavepointType(JobScheduleConstants.CustomKeepSavepointType keepSavepointType) {
		String keepSavepointTypeText = "";
		switch (keepSavepointType) {
			case DAYS:
				keepSavepointTypeText = Lang.get("service.rendering.DAY");
				break;
			case WEEKS:
				keepSavepointTypeText = Lang.get("service.rendering.WEEK");
				break;
			case MONTHS:
				keepSavepointTypeText = Lang.get("service.rendering.MONTH");
				break;
			case YEARS:
				keepSavepointTypeText = Lang.get("service.rendering.YEAR");
				break;
			default:
				throw new FeatureNotSupportedException("Unknown custom keep savepoint type: " + keepSavepointType);
		}
		return keepSavepointTypeText;
	}

	private static String renderScheduleTime(ScheduleDto schedule, int timezoneOffset) {
		// Without an end time only the start is shown (TIME2); with one, the start and end are
		// shown as a range (TIME1).
		String timeRange = schedule.getEndTime() == null
			? Lang.get("service.rendering.TIME2", timeStr(schedule.getStartTime()))
			: Lang.get("service.rendering.TIME1", timeStr(schedule.getStartTime()), timeStr(schedule.getEndTime()));
		String zoneName = renderTimezone(schedule.getTimezone(), timezoneOffset);
		return Lang.get("service.rendering.TIME_STR", timeRange, zoneName);
	}
	
	private static String renderTimezone(String name, int timezoneOffset) {
		// The offset is in milliseconds. For 19800000, hrs is 5 and mins is 1800000/60000, which
		// is 30, giving "+05:30". For -12600000, integer division gives -3 and -30, and the
		// absolute values with the "-" sign give "-03:30".
		int hrs = Math.abs(timezoneOffset / 3600000);
		int mins = Math.abs(timezoneOffset % 3600000 / 60000);
		String utcStr = (timezoneOffset >= 0 ? "+" : "-")
			+ (hrs < 10 ? "0" + hrs : hrs)
			+ ":" + (mins < 10 ? "0" + mins : mins);
		return Lang.get("service.rendering.ZONE_NAME", utcStr, name);
	}
	
	/**
	 * Returns the icon path and a position number for the job state: null gives 3, STOPPED gives
	 * 1, FAILED gives 2 and every other state gives 0.
	 */
	public static Pair<String, Integer> getIconAndPos(ICON_SIZE size, String vid, String subType, @N ApiConstants.JOB_OBJECT_STATE state
		, IconParametersResolver resolver) {
		String icon = processIconPath(size, InventoryTypeService.getTypeInfoFromVid(vid),
			subType, vid, resolver);
		int iconPos;
		if (state == null) {
			iconPos = 3;
		} else {
			switch (state) {
				case STOPPED:
					iconPos = 1;
					break;
				case FAILED:
					iconPos = 2;
					break;
				default:
					iconPos = 0;
					break;
			}
		}
		return new ImmutablePair<>(icon, iconPos);
	}

	public static ImmutablePair<String, Integer> getStorageIconAndPos(ICON_SIZE size, String vid, @N ApiConstants.STATE state,
			IconParametersResolver resolver, String subType) {

		String icon = processIconPath(size, InventoryTypeService.getTypeInfoFromVid(vid), subType, vid, resolver);

		int iconPos;
		// Null and INACCESSIBLE both map to 3, WARNING to 1, ERROR to 2 and other states to 0.
		if (null == state) {
			iconPos = 3;
		} else {
			switch (state) {
			case WARNING:
				iconPos = 1;
				break;
			case ERROR:
				iconPos = 2;
				break;
			case INACCESSIBLE:
				iconPos = 3;
				break;
			default:
				iconPos = 0;
				break;
			}
		}
		return new ImmutablePair<>(icon, iconPos);
	}

	/**
	 * The checks run in order (backup, VM, storage, file share), and only types matching none of
	 * them are sent to the resolver. Every branch except backup reads typeInfo's hypervisor type.
	 */
	private static String processIconPath(ICON_SIZE size, TypeInfo typeInfo, String subType, String vid, IconParametersResolver resolver) {
		String icon;
		if (InventoryTypeService.isBackup(vid)) {
			icon = constructIconPath(size, CommonConstants.HvType.NONE, null, "bo");
		} else if (InventoryTypeService.isVm(vid)) {
			// Physical machines put the lower-cased subType into the file name, so subType must be
			// non-null here.
			if (typeInfo.getHvType().equals(CommonConstants.HvType.PHYSICAL)) {
				icon = constructIconPath(size, typeInfo.getHvType(), subType.toLowerCase(), "pm");
			} else if(VmwareConstants.VM_TYPE.TEMPLATE.toString().equals(subType)) {
				icon = constructIconPath(size, typeInfo.getHvType(), null, "template");
			} else {
				icon = constructIconPath(size, typeInfo.getHvType(), null, "vm");
			}
		} else if (InventoryTypeService.isStorage(vid)) {
			// Only a FEDERATED subtype, matched case-insensitively, gets its own storage icon; any
			// other subtype uses the plain storage icon.
			if (isSupportStorageSubType(subType)) {
				icon = constructIconPath(size, typeInfo.getHvType(), subType, "storage");
			} else {
				icon = constructIconPath(size, typeInfo.getHvType(), null, "storage");
			}
		} else if (InventoryTypeService.isFileShare(vid)) {
			icon = constructIconPath(size, typeInfo.getHvType(), null, "fileshare");
		} else {
			// The resolver supplies icon names for all other types, and a null name means the type
			// is not supported.
			String iconName = resolver.resolveName(vid);
			if (iconName == null) {
				throw new FeatureNotSupportedException("unknown resource type: " + vid);
			}
			icon = constructIconPath(size, typeInfo.getHvType(), subType == null ? null : subType.toLowerCase(), iconName);
		}
		return icon;
	}
	
	/**
	 * Turns a slash-separated path into breadcrumb text, e.g. "a/b/c" becomes "a > b > c". Null
	 * gives an empty string.
	 */
	public static String renderDtoPath(String rawPath) {
		if (rawPath != null) {
			return rawPath.replace("/", " > ");
		}
		return "";
	}
	
	/**
	 * Uses XML 1.1 escaping from commons-text for HTML output.
	 */
	public static String escapeHtml(String value) {
		return StringEscapeUtils.escapeXml11(value);
	}
	
	private static String constructIconPath(ICON_SIZE size, CommonConstants.HvType hvType, String subType, String name) {
		// A null hypervisor type is treated as NONE, which selects the root folder without a hv
		// subfolder.
		if (hvType == null) {
			hvType = CommonConstants.HvType.NONE;
		}
		String rootPath = CommonConstants.HvType.NONE.equals(hvType) ? "../img/reports/"
			: "../img/reports/hv/" + hvType.toString().toLowerCase() + "/";
		// The file name is the lower-cased type, then the optional lower-cased subType, then the
		// name and pixel size. For example, NONE with name bo at SZ_32 gives
		// ../img/reports/entity/ followed by the lower-cased NONE text and _bo32.png.
		if (subType == null || subType.isEmpty()) {
			return rootPath + "entity" + "/" + hvType.toString().toLowerCase() 
				+ "_" + name + size.getSize() + ".png";
		} else {
			return rootPath + "entity" + "/" + hvType.toString().toLowerCase() 
				+ "_" + subType.toLowerCase() + "_" + name + size.getSize() + ".png";
		}
	}
	
	/**
	 * Null and unlisted states each have their own i18n key rather than throwing.
	 */
	public static String getRunStateDescription(@N ApiConstants.JOB_OBJECT_STATE runState) {
		String key;
		if (runState == null) {
			key = "service.rendering.run.state.null";
		} else {
			switch (runState) {
				case STOPPED:
					key = "service.rendering.run.state.stopped";
					break;
				case FAILED:
					key = "service.rendering.run.state.failed";
					break;
				case SCHEDULED:
					key = "service.rendering.run.state.scheduled";
					break;
				case DEMAND:
					key = "service.rendering.run.state.demand";
					break;
				case WAITING:
					key = "service.rendering.run.state.waiting";
					break;
				case RUNNING:
					key = "service.rendering.run.state.running";
					break;
				case SUCCEEDED:
					key = "service.rendering.run.state.success";
					break;
				case SKIPPED:
					key = "service.rendering.run.state.skipped";
					break;
				default:
					key = "service.rendering.run.state.unknown";
					break;
			}
		}
		return Lang.get(key);
	}
		
	/**
	 * All serialization goes through GSON_LOCK, so concurrent callers take turns on the shared
	 * instance.
	 */
	public static String serialize(Object o) {
		synchronized (GSON_LOCK) {
			return gson.toJson(o);
		}
	}
	
	/**
	 * Keeps the result at maxLength characters including the dots. For example, "abcdefghij" with
	 * maxLength 8 gives "abcde...", while strings at or under the limit and null are returned
	 * unchanged.
	 */
	public static String ellipsis(String value, int maxLength) {
		if (value != null && value.length() > maxLength) {
			return value.substring(0, maxLength - 3) + "...";
		}
		return value;
	}
	
	/**
	 * The pattern's {0} is filled with "s" only under the US default locale and a count other than
	 * 1, so 0 gives "s". Every other locale gets an empty suffix.
	 */
	public static String pluralFormat(String pattern, int num) {
		return MessageFormat.format(pattern, num == 1
			|| !Lang.US_LOCALE.equals(Lang.getDefaultLocale()) ? "" : "s");
	}
	
	/**
	 * Here a count of 0 or less takes the singular text. Only the US default locale ever gets
	 * pluralText.
	 */
	public static String pluralText(int num, String singularText, String pluralText) {
		return num <= 1
			|| !Lang.US_LOCALE.equals(Lang.getDefaultLocale()) ? singularText : pluralText;
	}
	
	public static String pluralSuffix(int num) {
		return num == 1
			|| !Lang.US_LOCALE.equals(Lang.getDefaultLocale()) ? "" : "s";
	}
	
	/**
	 * A TAPE_DEVICE that is not a standalone drive, including a null device type, is shown as a
	 * library. For example, TAPE_MEDIAPOOL at SZ_24 gives
	 * ../img/reports/entity/tape_mediapool24.png.
	 */
	public static String getTapeTargetStorageIconPath(ICON_SIZE size, CommonConstants.TARGET_TAPE_STORAGE type, TapeConstants.DEVICE_TYPE device_type) {
		String rootPath = "../img/reports/entity/";
		String iconName;
		switch (type) {
			case TAPE_DEVICE:
				if (TapeConstants.DEVICE_TYPE.TAPE_STANDALONE_DRIVE == device_type) {
					iconName = "tape_device";
				} else {
					iconName = "tape_library";
				}
				break;
			case TAPE_MEDIAPOOL:
				iconName = "tape_mediapool";
				break;
			default:
				throw new FeatureNotSupportedException("tape storage type unsupported: " + type);
		}
		return rootPath + iconName + size.getSize() + ".png";
	}
	
	private static boolean isSupportStorageSubType(String subType) {
		return subType != null && subType.equalsIgnoreCase(BackupRepository.TYPE.FEDERATED.name()); 
	}
	
	public static final List<String> ENCRYPTION_KEYS = new ArrayList<String>() {{
		add("salt");
		add("iv");
		add("hash");
		add("kmsUuid");
		add("accountUuid");
		add("regionUuid");
		add("kHash");
		add("pHash");
		add("pSalt");
		add("pIv");
	}};
	
	/**
	 * Works only when log-passwords is off, and the text passes through unchanged when it is on.
	 */
	public static String obfuscateEncryptionInfo(String inputString) {
		if (!GlobalSettingsService.isLogPasswords()) {
			for (String key : ENCRYPTION_KEYS) {
            // The pattern needs the exact form "key": "value" with one space after the colon. It
            // stops at the first closing quote and does not match an empty value. The leading
            // quote keeps salt from matching pSalt. For example, "salt": "abc" becomes "salt":
            // "[*********]". The mask contains no $ or backslash, so replaceAll inserts it
            // literally.
            inputString = inputString.replaceAll("\"" + key + "\": \"(.+?)\"", "\"" + key + "\": \"" + SENSITIVE_STRING + "\"");
         }
      }
      return inputString;
	}
}
