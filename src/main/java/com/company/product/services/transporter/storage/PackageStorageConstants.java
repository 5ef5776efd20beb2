/*
 * Defines the enums that describe a package by type, form, operating system and architecture, plus
 * a combined key enum and a list of dependency file names. It holds only constants and shared
 * static data.
 */
package com.company.product.services.transporter.storage;

import java.util.ArrayList;
import java.util.List;

public class PackageStorageConstants {
	public enum PACKAGE_TYPE { TRANSPORTER, AGENT, TRANSPORTER_JAVA, BARE_METAL_RECOVERY_IMAGE, REAL_TIME_REPLICATION_IO_FILTER_VAIO7, REAL_TIME_REPLICATION_IO_FILTER_VAIO8, REAL_TIME_REPLICATION_JOURNAL_SERVICE, ACTIVE_TRANSPORTER };
	public enum PACKAGE_FORM { INSTALLER, ARCHIVE_ZIP, ARCHIVE_7Z, OVA, DISK, ISO };
	public enum PACKAGE_OS { WINDOWS, AWS_LINUX, LINUX, PHYSICAL_LINUX, PHYSICAL_WINDOWS };

	public enum PACKAGE_ARCHITECTURE { x86, x86_64, arm64 };

	/**
	 * Each name joins a PACKAGE_TYPE, PACKAGE_OS, PACKAGE_FORM and PACKAGE_ARCHITECTURE value in
	 * that order, such as TRANSPORTER_LINUX_OVA_x86_64. Only thirteen combinations are listed, and
	 * none use the REAL_TIME_REPLICATION types.
	 */
	public enum KEY {
		TRANSPORTER_LINUX_OVA_x86_64,
		TRANSPORTER_LINUX_DISK_x86_64,
		AGENT_WINDOWS_INSTALLER_x86,
		AGENT_LINUX_INSTALLER_x86_64,
		AGENT_LINUX_INSTALLER_x86,

		TRANSPORTER_JAVA_WINDOWS_ARCHIVE_7Z_x86_64,

		TRANSPORTER_WINDOWS_ARCHIVE_7Z_x86_64,
		TRANSPORTER_PHYSICAL_WINDOWS_ARCHIVE_7Z_x86_64,
		TRANSPORTER_LINUX_INSTALLER_x86_64,
		BARE_METAL_RECOVERY_IMAGE_LINUX_ISO_x86_64,

		TRANSPORTER_AWS_LINUX_INSTALLER_x86_64,

		ACTIVE_TRANSPORTER_WINDOWS_INSTALLER_x86_64,
		ACTIVE_TRANSPORTER_LINUX_INSTALLER_x86_64
	};

	// Dependency files that may be downloaded alongside a package
	public static List<String> DEPENDENT_FILES_DOWNLOAD_SUPPORTED;
	static {
		// Filled once by this static block when the class loads. It holds plain file names in
		// insertion order.
		DEPENDENT_FILES_DOWNLOAD_SUPPORTED = new ArrayList<>();
		DEPENDENT_FILES_DOWNLOAD_SUPPORTED.add("vcredist_v90_x64.exe");
		DEPENDENT_FILES_DOWNLOAD_SUPPORTED.add("vcredist_v120_x64.exe");
		DEPENDENT_FILES_DOWNLOAD_SUPPORTED.add("vcredist_v170_x64.exe");
	}
}
