/*
 * Stand-in for the PluginInfoService of the maker's plugin controller library, which no registry
 * serves: the plugin side's log, kept per component (each logs to the logger
 * "Plugin.<component>"), and the editing of the recovery point metadata that the plugins write.
 */
package com.nakivo.nbr.controller;

import com.company.product.api.plugin.features.job.model.BackupEncryptionInfo;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PluginInfoService {

	public enum Component {
		AWS,
		REALTIME_REPLICATION
	}

	private static final PluginInfoService SERVICE = new PluginInfoService();
	private static final String BACKUP_ENCRYPTION_INFO = "backupEncryptionInfo";

	private final Gson gson = new Gson();

	private PluginInfoService() {
	}

	public static PluginInfoService getService() {
		return SERVICE;
	}

	public void debug(Component component, String message) {
		logger(component).debug(message);
	}

	public void info(Component component, String message) {
		logger(component).info(message);
	}

	public void warn(Component component, String message) {
		logger(component).warn(message);
	}

	public void warn(Component component, Throwable throwable) {
		logger(component).warn(String.valueOf(throwable.getMessage()), throwable);
	}

	/**
	 * The recovery point metadata (JSON) with its backup encryption info replaced; an empty
	 * metadata gives an object that holds only the info.
	 */
	public String updateRecoveryPointBackupEncryptionInfo(String metadata, BackupEncryptionInfo backupEncryptionInfo) {
		JsonObject json = metadata == null || metadata.trim().isEmpty()
				? new JsonObject()
				: JsonParser.parseString(metadata).getAsJsonObject();
		json.remove(BACKUP_ENCRYPTION_INFO);
		if (backupEncryptionInfo != null) {
			json.add(BACKUP_ENCRYPTION_INFO, gson.toJsonTree(backupEncryptionInfo));
		}
		return gson.toJson(json);
	}

	private static Logger logger(Component component) {
		return LoggerFactory.getLogger("Plugin." + component.name());
	}
}
