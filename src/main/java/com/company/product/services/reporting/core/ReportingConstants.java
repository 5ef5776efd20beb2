/*
 * Holds constants shared by the reporting code: a newline string, a dash used when there is no
 * data, a set of string keys prefixed VAR_, and enums for report output formats and for hour, day
 * or week units.
 */
package com.company.product.services.reporting.core;

public class ReportingConstants
{
	public static final String LINE_BREAK = "\n";

	/**
	 * Adding or reordering entries changes their ordinal() and values() order for any code that
	 * relies on them.
	 */
	public enum OUTPUT_TYPE
	{
		PDF,
		HTML,
		CSV,
		ZIP
	}

	public static final String NO_DATA = "-";

	public static final String VAR_JOB = "job";
	public static final String VAR_GROUP = "group";
	public static final String VAR_BACKUP_CODES = "backupCodes";
	public static final String VAR_QR_CODE = "qrCode";
	public static final String VAR_REPORT_NAME = "reportName";
	public static final String VAR_SECRET_KEY = "secretKey";
	public static final String VAR_HISTORY = "historyReport";
	public static final String VAR_PROTECTION_COVERAGE = "protectionCoverage";
	public static final String VAR_FAILED_MACHINE_PROTECTION = "failedMachineProtection";
	public static final String VAR_TAPE_CARTRIDGES = "tapeCartridges";
	public static final String VAR_SAVEPOINT_SIZE = "savepointSizeReport";
	public static final String VAR_FAILED_SUB_MACHINE_PROTECTION = "failedSubMachineProtection";
	public static final String VAR_MONITORING_REPORT = "monitoringReport";

	public enum FAILED_MACHINE_PROTECTION_REPORT_TIME_TYPE
	{
		HOURS,
		DAYS,
		WEEKS
	}
}
