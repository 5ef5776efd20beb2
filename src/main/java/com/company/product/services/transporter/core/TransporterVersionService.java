/*
 * Decides whether a transporter host's reported version is below the accepted minimum or above the
 * accepted maximum, and whether it supports backup encryption or upgrade through the API. Two
 * static flags are loaded from settings at startup and kept current by setting-change events on
 * the master tenant; they can switch off the old or new checks entirely. The minimum and maximum
 * versions are static state set from outside through setTransporterMinMaxVersion, and when no
 * minimum has been set the product version is used on first read. Hosts of the IO filter daemon
 * type are instead compared, for both checks, against the first entry of the IO filter daemon
 * installer version list, after dropping any suffix after a dash.
 */
package com.company.product.services.transporter.core;

import com.company.product.constants.RemoteDeployConstants;
import com.company.product.services.authentication.runas.closures.RunAsClosure;
import com.company.product.services.event.annotations.EventListener;
import com.company.product.services.multitenancy.core.MultitenancyInfoService;
import com.company.product.services.settings.VersionComparator;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.settings.core.events.SettingChangedEvent;
import com.company.product.services.transporter.transporterHost.model.RuntimeInfo;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.util.logging.Alerter;
import com.company.product.services.util.version.VersionService;

import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class TransporterVersionService {

	@Autowired
	@Qualifier("SettingsService")
	private SettingsService settingsService;

	@Autowired
	@Qualifier("AlerterTransporter")
	private Alerter alerter;

	/**
	 * Static so the static checks can read them, and volatile so a change made by the event
	 * listener is seen by other threads without locking; both stay false until settings load, and
	 * also when loading fails.
	 */
	private static volatile boolean allowOldTransporters = false;
	private static volatile boolean allowNewTransporters = false;

	/**
	 * Either may be null until setTransporterMinMaxVersion runs; only the minimum has a fallback.
	 */
	private static volatile String transporterMinimumVersion;
	private static volatile String transporterMaximumVersion;

	private static final String BACKUP_ENCRYPTION_RELEASE_VERSION = "11.0.0";

	@PostConstruct
	public void init() {
		alerter.addListenersForInstance(this);

		// settings are read as the master system
		new RunAsClosure() {

			@Override
			public <T> T execute() throws Exception {
				// Failures are caught inside initializeSettings, so startup continues with both
				// flags still false.
				initializeSettings();
				return null;
			}
		}.runAsMasterSystemNoException();
	}

	@EventListener
	private void onSettingChanged(SettingChangedEvent event) {
		// Only master-tenant changes update the flags, matching init, which reads the values as
		// the master system; the flags are static, so they are shared by every tenant.
		if(!MultitenancyInfoService.isMasterTenant()) {
			return;
		}

		if("system.transporter.allow.old".equals(event.getName())) {
			// parseBoolean gives false for null or any text other than "true" in any letter case.
			allowOldTransporters = Boolean.parseBoolean(event.getNewValue());
		} else if("system.transporter.allow.new".equals(event.getName())) {
			allowNewTransporters = Boolean.parseBoolean(event.getNewValue());
		}

	}

	private void initializeSettings() {
		try {
			// The returned list is read by position, so index 0 holds the allow-old value and
			// index 1 the allow-new value, in the order the names are passed.
			List<String> values = settingsService.getValues("system.transporter.allow.old", "system.transporter.allow.new");

			allowOldTransporters = Boolean.parseBoolean(values.get(0));
			allowNewTransporters = Boolean.parseBoolean(values.get(1));

			alerter.l7info("services.transporter.version.allow.old.new", allowOldTransporters, allowNewTransporters, "system.transporter.allow.old", "system.transporter.allow.new");

		} catch (Exception e) {
			alerter.error(e);
		}
	}

	/**
	 * Checks if transporter host is outdated
	 * @param checkBuildNumberToo if true and the host can be upgraded, the build number is compared too
	 */
	public static boolean isOutdated(TransporterHost transporterHost, boolean checkBuildNumberToo) {
		// When old transporters are allowed, no host counts as outdated whatever its version; a
		// host with no runtime info is likewise never reported.
		if(allowOldTransporters) {
			return false;
		}

		RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();
		if(runtimeInfo == null) {
			return false;
		}


		if (TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(transporterHost.getType())) {
			String version = Optional.ofNullable(runtimeInfo.getVersion())
					.map(v -> v.split("-"))
					.filter(v -> v.length > 0)
					.map(v -> v[0])
					.orElse(null);
			return version != null && VersionComparator.compare(version, RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0), 4) < 0;
		}else {
			String version = runtimeInfo.getVersion();
			boolean canUpgrade = transporterHost.canBeUpgraded();
			// The build number is compared (4 instead of 3) only when the host can be upgraded and
			// the caller asks for it; otherwise a host differing only in build number is not
			// outdated.
			return version != null && VersionComparator.compare(version, getTransporterMinimumVersionStatic(), canUpgrade && checkBuildNumberToo ? 4 : 3) < 0;
		}
	}

	public static boolean isOutdated(String version, boolean checkBuildNumberToo) {
		if(allowOldTransporters) {
			return false;
		}
		// Same rule as the host variant but without the upgrade check, so checkBuildNumberToo
		// alone decides whether the build number counts.
		return version != null && VersionComparator.compare(version, getTransporterMinimumVersionStatic(), checkBuildNumberToo ? 4 : 3) < 0;
	}

	/**
	 * Unlike isOutdated, this ignores the allow-old flag; e.g. "10.9.0" is below "11.0.0" and
	 * returns true, while a missing version returns false.
	 */
	public static boolean isOutdatedBackupEncryptionFeature(TransporterHost transporterHost) {
		RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();
		if(runtimeInfo == null) {
			return false;
		}
		String version = runtimeInfo.getVersion();

		return version != null && VersionComparator.compare(version, BACKUP_ENCRYPTION_RELEASE_VERSION, 3) < 0;
	}

	public static boolean isTooNew(TransporterHost transporterHost) {
		// Mirrors isOutdated, but a host counts only when its version is greater than the limit;
		// the allow-new flag turns the check off.
		if(allowNewTransporters) {
			return false;
		}
		RuntimeInfo runtimeInfo = transporterHost.getRuntimeInfo();
		if(runtimeInfo == null) {
			return false;
		}

		if (TransporterHost.TYPE.VMWARE_IO_FILTER_DAEMON.equals(transporterHost.getType())) {
			String version = null;
			if(runtimeInfo.getVersion() != null) {
				String[] versionSplit = runtimeInfo.getVersion().split("-");
				version = versionSplit.length > 0 ? versionSplit[0] : null;
			}
			return version != null && VersionComparator.compare(version, RemoteDeployConstants.VERSION_IO_FILTER_DAEMON_INSTALLER.get(0), 4) > 0;
		} else {
			String version = runtimeInfo.getVersion();
			// Compared at 3 rather than 4, so per the isOutdated doc the build number is not part
			// of this check.
			return version != null && VersionComparator.compare(version, transporterMaximumVersion, 3) > 0;
		}
	}

	public static boolean isTooNew(String version) {
		if(allowNewTransporters) {
			return false;
		}
		return version != null && VersionComparator.compare(version, transporterMaximumVersion, 3) > 0;
	}

	/**
	 * Sets both limits together; passing null for the minimum makes the next read fall back to the
	 * product version again.
	 */
	public static void setTransporterMinMaxVersion(String minVersion, String maxVersion) {
		TransporterVersionService.transporterMinimumVersion = minVersion;
		TransporterVersionService.transporterMaximumVersion = maxVersion;
	}

	public String getTransporterMinimumVersion() {
		return getTransporterMinimumVersionStatic();
	}

	private static String getTransporterMinimumVersionStatic() {
		// The fallback is stored in the shared field, so later reads return it until
		// setTransporterMinMaxVersion replaces it.
		if(transporterMinimumVersion == null) {
			// defaults to the product version
			transporterMinimumVersion = VersionService.getProductVersion().getVersion();
		}
		return transporterMinimumVersion;
	}

	public String getTransporterMaximumVersion() {
		return transporterMaximumVersion;
	}

	/**
	 * Checks whether the transporter can be upgraded through the API
	 */
	public static boolean supportsUpgradeViaApi(TransporterHost th) {
		RuntimeInfo ri = th.getRuntimeInfo();

		// All four conditions must hold: a version at least "10.8" at two components (e.g. "10.7"
		// fails), command execution support, a non-empty password, and not running on FreeBSD.
		return ri != null && VersionComparator.compare(ri.getVersion(), "10.8", 2) >= 0
				&& ri.isExecuteCommandSupport()
				&& !StringUtils.isEmpty(ri.getPassword())
				&& !ri.isFreeBsd();
	}
}
