package com.company.product.services.authentication.core;

import com.company.product.api.constants.ApiConstants;
import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * Static permission lookup tables, built once when the class loads. Both maps are public, static
 * and mutable, so a put from any caller changes them for every later reader.
 */
public class AuthenticationConstants {

	/**
	 * Holds the map between the system permissions and their corresponding simpleGrantedAuthority to be generated only
	 * once and used later.
	 */
	public static Map<String, SimpleGrantedAuthority> defaultAuthoritiesMap = new HashMap<String, SimpleGrantedAuthority>() {
		{
			// Static fields are initialized in textual order, so systemListPermissions must
			// already hold its list when this loop runs. A duplicate permission in that list
			// collapses to a single key.
			for (final String permission : AuthenticationConstants.systemListPermissions) {
				// One SimpleGrantedAuthority is built per permission at class load, and the same
				// instance is then handed out on every lookup. Keys are matched as exact,
				// case-sensitive strings.
				put(permission, new SimpleGrantedAuthority(permission));
			}
		}
	};

	/**
	 * The inner-map of the following is used to get the permission that allows the user to edit this step in the
	 * jobEditor of a job of the given type.
	 */
	public static HashMap<ApiConstants.JOB_TYPE, Map<ApiConstants.JOB_EDITOR_STEPS, String>> jobEditablePermissionMap = new HashMap<ApiConstants.JOB_TYPE, Map<ApiConstants.JOB_EDITOR_STEPS, String>>() {
		{
			// A step left out of a job type's inner map has no permission here. get() then returns
			// null, as it does for a job type with no entry at all. For example,
			// REAL_TIME_REPLICATION lists no SCHEDULES step, and RECOVERY_VMS lists only SOURCE,
			// DESTINATION and OPTIONS.
			put(ApiConstants.JOB_TYPE.BACKUP, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_BACKUP_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.DESTINATION, "PERMISSION_EDIT_BACKUP_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.SCHEDULES, "PERMISSION_EDIT_BACKUP_JOB_SCHEDULE");
					put(ApiConstants.JOB_EDITOR_STEPS.RETENTION_POLICY, "PERMISSION_EDIT_BACKUP_JOB_RETENTION");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_BACKUP_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.BACKUP_COPY, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_BACKUP_COPY_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.DESTINATION, "PERMISSION_EDIT_BACKUP_COPY_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.SCHEDULES, "PERMISSION_EDIT_BACKUP_COPY_JOB_SCHEDULE");
					put(ApiConstants.JOB_EDITOR_STEPS.RETENTION_POLICY, "PERMISSION_EDIT_BACKUP_COPY_JOB_RETENTION");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_BACKUP_COPY_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.REPLICATION, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_REPLICATION_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.DESTINATION, "PERMISSION_EDIT_REPLICATION_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.NETWORK_MAPPING, "PERMISSION_EDIT_REPLICATION_JOB_NETWORK");
					put(ApiConstants.JOB_EDITOR_STEPS.REIP, "PERMISSION_EDIT_REPLICATION_JOB_RE_IP");
					put(ApiConstants.JOB_EDITOR_STEPS.SCHEDULES, "PERMISSION_EDIT_REPLICATION_JOB_SCHEDULE");
					put(ApiConstants.JOB_EDITOR_STEPS.RETENTION_POLICY, "PERMISSION_EDIT_REPLICATION_JOB_RETENTION");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_REPLICATION_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.REAL_TIME_REPLICATION, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.DESTINATION, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.NETWORK_MAPPING, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_NETWORK");
					put(ApiConstants.JOB_EDITOR_STEPS.REIP, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_RE_IP");
					put(ApiConstants.JOB_EDITOR_STEPS.RETENTION_POLICY, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_RETENTION");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.RECOVERY_VMS, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_FULL_RECOVERY_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.DESTINATION, "PERMISSION_EDIT_FULL_RECOVERY_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.FLASH_BOOT, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_FLASH_BOOT_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.DESTINATION, "PERMISSION_EDIT_FLASH_BOOT_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.SCHEDULES, "PERMISSION_EDIT_FLASH_BOOT_JOB_SCHEDULE");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.REPLICA_FAILOVER, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.DESTINATION, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.NETWORK_MAPPING, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK");
					put(ApiConstants.JOB_EDITOR_STEPS.REIP, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.REAL_TIME_REPLICA_FAILOVER, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					// These are the same permission strings as REPLICA_FAILOVER above. Granting
					// one of them allows editing that step for both job types, and renaming one
					// here without the other splits them.
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.DESTINATION, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.NETWORK_MAPPING, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK");
					put(ApiConstants.JOB_EDITOR_STEPS.REIP, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.REPLICA_FAILBACK, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.DESTINATION, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.NETWORK_MAPPING, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_NETWORK");
					put(ApiConstants.JOB_EDITOR_STEPS.REIP, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_RE_IP");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_REPLICA_FAILBACK_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.SITE_RECOVERY, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					// In site recovery the SOURCE step is gated by the ACTIONS permission, and
					// there is no DESTINATION step.
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_SITE_RECOVERY_JOB_ACTIONS");
					put(ApiConstants.JOB_EDITOR_STEPS.NETWORK_MAPPING, "PERMISSION_EDIT_SITE_RECOVERY_JOB_NETWORK");
					put(ApiConstants.JOB_EDITOR_STEPS.REIP, "PERMISSION_EDIT_SITE_RECOVERY_JOB_RE_IP");
					put(ApiConstants.JOB_EDITOR_STEPS.SCHEDULES, "PERMISSION_EDIT_SITE_RECOVERY_JOB_SCHEDULE");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_SITE_RECOVERY_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.RECOVERY_VMS_FROM_TAPE, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.NETWORK_MAPPING, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS");
				}
			});
			// Both tape recovery job types map to the same FROM_TAPE_TO_BACKUP permissions.
			put(ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.NETWORK_MAPPING, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS");
				}
			});
			// A second put for a key replaces the first mapping; only the last inner map stays
			// reachable.
			put(ApiConstants.JOB_TYPE.RECOVERY_BACKUPS_FROM_TAPE, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.NETWORK_MAPPING, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_FROM_TAPE_TO_BACKUP_RECOVERY_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.RECOVERY_ORACLE_DATABASE, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_ORACLE_DATABASE_RECOVERY_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_ORACLE_DATABASE_RECOVERY_JOB_OPTIONS");
				}
			});
			put(ApiConstants.JOB_TYPE.FILE_LEVEL, new HashMap<ApiConstants.JOB_EDITOR_STEPS, String>() {
				{
					// File-level jobs reuse the backup job permissions, so an editor of backup
					// jobs can also edit the same steps of file-level jobs.
					put(ApiConstants.JOB_EDITOR_STEPS.SOURCE, "PERMISSION_EDIT_BACKUP_JOB_SOURCE");
					put(ApiConstants.JOB_EDITOR_STEPS.DESTINATION, "PERMISSION_EDIT_BACKUP_JOB_TARGET");
					put(ApiConstants.JOB_EDITOR_STEPS.SCHEDULES, "PERMISSION_EDIT_BACKUP_JOB_SCHEDULE");
					put(ApiConstants.JOB_EDITOR_STEPS.RETENTION_POLICY, "PERMISSION_EDIT_BACKUP_JOB_RETENTION");
					put(ApiConstants.JOB_EDITOR_STEPS.OPTIONS, "PERMISSION_EDIT_BACKUP_JOB_OPTIONS");
				}
			});
		}
	};

}
