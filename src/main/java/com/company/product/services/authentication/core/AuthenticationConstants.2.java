package com.company.product.services.authentication.core;

import java.util.Arrays;
import java.util.List;

/**
 * Holds permission names as string constants, grouped by job or recovery kind between BEGIN and
 * END markers. Every literal is spelled exactly like its field name. Renaming a field without its
 * literal, or the reverse, breaks that match. Kinds with several rights also carry a list of their
 * short names.
 */
public class AuthenticationConstants {

	public static final String PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_SCHEDULE = "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_SCHEDULE";
	
	/**
	 * Within a group, a long name ending in __FULL_ACCESS usually sits just above the short name
	 * it pairs with. The spellings differ beyond word order, for example RUN_STOP against
	 * START_STOP and NETWORKS against NETWORK. Neither can be built from the other by rearranging
	 * words.
	 */
	public static final String PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_RETENTION__FULL_ACCESS = "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_RETENTION__FULL_ACCESS";

	public static final String PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_RETENTION = "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_RETENTION";

	public static final String PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_OPTIONS__FULL_ACCESS = "PERMISSION_JOB_REAL_TIME_REPLICATION_EDIT_OPTIONS__FULL_ACCESS";

	public static final String PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_OPTIONS = "PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_OPTIONS";
	
	/**
	 * Every list must stay below all the constants it names, because a static initializer that
	 * refers by simple name to a static field declared further down does not compile.
	 * Arrays.asList gives a fixed-size list in the order written. add and remove throw
	 * UnsupportedOperationException, while set replaces an entry for every reader of this shared
	 * field. Duplicates are kept, so a name listed twice appears twice.
	 */
	public static final List<String> LIST_PERMISSION_OF_REAL_TIME_REPLICATION_JOB = Arrays.asList( 
			 
			PERMISSION_VIEW_REAL_TIME_REPLICATION_JOB
			
			,PERMISSION_START_STOP_REAL_TIME_REPLICATION_JOB	
			
			,PERMISSION_CREATE_REAL_TIME_REPLICATION_JOB
			
			,PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_SOURCE	
			
			,PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_TARGET	
			
			,PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_NETWORK	
			
			,PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_RE_IP	
			
			,PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_SCHEDULE
			
			,PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_RETENTION
			
			,PERMISSION_EDIT_REAL_TIME_REPLICATION_JOB_OPTIONS
			
	);
	
	//<!--- @END permissions of real time replication job ---------------------------------------------------------------!
	
	
	//!--- @BEGIN full recovery job ------------------------------------------------------------------------------------->
	
	public static final String PERMISSION_JOB_RECOVERY_FULL_VIEW__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FULL_VIEW__FULL_ACCESS";
	
	public static final String PERMISSION_VIEW_FULL_RECOVERY_JOB = "PERMISSION_VIEW_FULL_RECOVERY_JOB";

	public static final String PERMISSION_JOB_RECOVERY_FULL_RUN_STOP__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FULL_RUN_STOP__FULL_ACCESS";

	public static final String PERMISSION_START_STOP_FULL_RECOVERY_JOB = "PERMISSION_START_STOP_FULL_RECOVERY_JOB";

	public static final String PERMISSION_JOB_RECOVERY_FULL_CREATE__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FULL_CREATE__FULL_ACCESS";

	public static final String PERMISSION_CREATE_FULL_RECOVERY_JOB = "PERMISSION_CREATE_FULL_RECOVERY_JOB";
	
	public static final String PERMISSION_EDIT_ENABLED_FULL_RECOVERY_JOB_STATE = "PERMISSION_EDIT_ENABLED_FULL_RECOVERY_JOB_STATE";

	public static final String PERMISSION_MANAGE_FULL_RECOVERY_JOB = "PERMISSION_MANAGE_FULL_RECOVERY_JOB";

	public static final String PERMISSION_JOB_RECOVERY_FULL_EDIT_SOURCE__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FULL_EDIT_SOURCE__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FULL_RECOVERY_JOB_SOURCE = "PERMISSION_EDIT_FULL_RECOVERY_JOB_SOURCE";

	public static final String PERMISSION_JOB_RECOVERY_FULL_EDIT_TARGET__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FULL_EDIT_TARGET__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FULL_RECOVERY_JOB_TARGET = "PERMISSION_EDIT_FULL_RECOVERY_JOB_TARGET";

	public static final String PERMISSION_JOB_RECOVERY_FULL_EDIT_OPTIONS__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FULL_EDIT_OPTIONS__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS = "PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS";
	
	/**
	 * Only short names go into this list. The __FULL_ACCESS strings,
	 * PERMISSION_EDIT_ENABLED_FULL_RECOVERY_JOB_STATE and PERMISSION_MANAGE_FULL_RECOVERY_JOB stay
	 * out, and there is no schedule entry. A constant added above this group does not reach the
	 * list unless it is also added here.
	 */
	public static final List<String> LIST_PERMISSION_OF_FULL_RECOVERY_JOB = Arrays.asList( 
			 
			PERMISSION_VIEW_FULL_RECOVERY_JOB
			
			,PERMISSION_START_STOP_FULL_RECOVERY_JOB	
			
			,PERMISSION_CREATE_FULL_RECOVERY_JOB
			
			,PERMISSION_EDIT_FULL_RECOVERY_JOB_SOURCE	
			
			,PERMISSION_EDIT_FULL_RECOVERY_JOB_TARGET	
			
			,PERMISSION_EDIT_FULL_RECOVERY_JOB_OPTIONS
			
	);
	
	//<!--- @END full recovery job --------------------------------------------------------------------------------------!
	
	
	//!--- @BEGIN flash boot job ---------------------------------------------------------------------------------------->
	
	public static final String PERMISSION_JOB_RECOVERY_FLASH_BOOT_VIEW__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FLASH_BOOT_VIEW__FULL_ACCESS";
	
	public static final String PERMISSION_VIEW_FLASH_BOOT_JOB = "PERMISSION_VIEW_FLASH_BOOT_JOB";

	public static final String PERMISSION_JOB_RECOVERY_FLASH_BOOT_RUN_STOP__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FLASH_BOOT_RUN_STOP__FULL_ACCESS";

	public static final String PERMISSION_START_STOP_FLASH_BOOT_JOB = "PERMISSION_START_STOP_FLASH_BOOT_JOB";

	public static final String PERMISSION_JOB_RECOVERY_FLASH_BOOT_CREATE__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FLASH_BOOT_CREATE__FULL_ACCESS";

	public static final String PERMISSION_CREATE_FLASH_BOOT_JOB = "PERMISSION_CREATE_FLASH_BOOT_JOB";
	
	public static final String PERMISSION_EDIT_ENABLED_FLASH_BOOT_JOB_STATE = "PERMISSION_EDIT_ENABLED_FLASH_BOOT_JOB_STATE";

	public static final String PERMISSION_MANAGE_FLASH_BOOT_JOB = "PERMISSION_MANAGE_FLASH_BOOT_JOB";

	public static final String PERMISSION_JOB_RECOVERY_FLASH_BOOT_EDIT_SOURCE__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FLASH_BOOT_EDIT_SOURCE__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FLASH_BOOT_JOB_SOURCE = "PERMISSION_EDIT_FLASH_BOOT_JOB_SOURCE";

	public static final String PERMISSION_JOB_RECOVERY_FLASH_BOOT_EDIT_TARGET__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FLASH_BOOT_EDIT_TARGET__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FLASH_BOOT_JOB_TARGET = "PERMISSION_EDIT_FLASH_BOOT_JOB_TARGET";
	
	public static final String PERMISSION_JOB_RECOVERY_FLASH_BOOT_EDIT_SCHEDULE__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FLASH_BOOT_EDIT_SCHEDULE__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FLASH_BOOT_JOB_SCHEDULE = "PERMISSION_EDIT_FLASH_BOOT_JOB_SCHEDULE";

	public static final String PERMISSION_JOB_RECOVERY_FLASH_BOOT_EDIT_OPTIONS__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FLASH_BOOT_EDIT_OPTIONS__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS = "PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS";
	
	/**
	 * Unlike the full recovery list, this one includes the schedule permission, giving seven
	 * entries. The enable-state and manage names again stay outside.
	 */
	public static final List<String> LIST_PERMISSION_OF_FLASH_BOOT_JOB = Arrays.asList( 
			 
			PERMISSION_VIEW_FLASH_BOOT_JOB
			
			,PERMISSION_START_STOP_FLASH_BOOT_JOB	
			
			,PERMISSION_CREATE_FLASH_BOOT_JOB
			
			,PERMISSION_EDIT_FLASH_BOOT_JOB_SOURCE	
			
			,PERMISSION_EDIT_FLASH_BOOT_JOB_TARGET	
			
			,PERMISSION_EDIT_FLASH_BOOT_JOB_SCHEDULE

			,PERMISSION_EDIT_FLASH_BOOT_JOB_OPTIONS
			
	);
	
	//<!--- @END flash boot job -----------------------------------------------------------------------------------------!
	
	
	//!--- @BEGIN bmr --------------------------------------------------------------------------------------------------->
	
	public static final String PERMISSION_BMR__FULL_ACCESS = "PERMISSION_BMR__FULL_ACCESS";

	/**
	 * The bmr, file, sql, ad, exchange, cross platform, universal and office365 groups have no
	 * list. Their run permission is a plain constant next to the group's __FULL_ACCESS string.
	 */
	public static final String PERMISSION_RUN_BMR = "PERMISSION_RUN_BMR";
	
	//<!--- @END bmr ----------------------------------------------------------------------------------------------------!
	
	
	//!--- @BEGIN file -------------------------------------------------------------------------------------------------->
	
	public static final String PERMISSION_JOB_RECOVERY_FILE__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FILE__FULL_ACCESS";

	public static final String PERMISSION_RUN_FLR = "PERMISSION_RUN_FLR";
	
	//<!--- @END file ---------------------------------------------------------------------------------------------------!
	
	
	//!--- @BEGIN sql --------------------------------------------------------------------------------------------------->
	
	public static final String PERMISSION_JOB_RECOVERY_SQL__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_SQL__FULL_ACCESS";

	public static final String PERMISSION_RUN_OLR_MS_SQL = "PERMISSION_RUN_OLR_MS_SQL";
	
	//<!--- @END sql ----------------------------------------------------------------------------------------------------!
	
	
	//!--- @BEGIN ad ---------------------------------------------------------------------------------------------------->
	
	public static final String PERMISSION_JOB_RECOVERY_AD__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_AD__FULL_ACCESS";

	public static final String PERMISSION_RUN_OLR_MS_AD = "PERMISSION_RUN_OLR_MS_AD";
	
	//<!--- @END ad -----------------------------------------------------------------------------------------------------!
	
	
	//!--- @BEGIN exchange ---------------------------------------------------------------------------------------------->
	
	public static final String PERMISSION_JOB_RECOVERY_EXCHANGE__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_EXCHANGE__FULL_ACCESS";
	
	/**
	 * Exchange has a __CUSTOM string beside __FULL_ACCESS, and each sub-right comes in a
	 * __FULL_ACCESS and a __NO_ACCESS form. These are distinct literals, so a comparison against
	 * one form never matches the other.
	 */
	public static final String PERMISSION_JOB_RECOVERY_EXCHANGE__CUSTOM = "PERMISSION_JOB_RECOVERY_EXCHANGE__CUSTOM";
	
	public static final String PERMISSION_JOB_RECOVERY_EXCHANGE_VIEW_MESSAGE_CONTENT__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_EXCHANGE_VIEW_MESSAGE_CONTENT__FULL_ACCESS";
	
	public static final String PERMISSION_JOB_RECOVERY_EXCHANGE_VIEW_MESSAGE_CONTENT__NO_ACCESS = "PERMISSION_JOB_RECOVERY_EXCHANGE_VIEW_MESSAGE_CONTENT__NO_ACCESS";
	
	public static final String PERMISSION_JOB_RECOVERY_EXCHANGE_RECOVER_TO_DIFFERENT_MAILBOX__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_EXCHANGE_RECOVER_TO_DIFFERENT_MAILBOX__FULL_ACCESS";
	
	public static final String PERMISSION_JOB_RECOVERY_EXCHANGE_RECOVER_TO_DIFFERENT_MAILBOX__NO_ACCESS = "PERMISSION_JOB_RECOVERY_EXCHANGE_RECOVER_TO_DIFFERENT_MAILBOX__NO_ACCESS";
	
	/**
	 * The short sub-rights are spelled PERMISSION_EXCHANGE_..., without the JOB_RECOVERY part of
	 * their long forms.
	 */
	public static final String PERMISSION_EXCHANGE_VIEW_MESSAGE_CONTENT = "PERMISSION_EXCHANGE_VIEW_MESSAGE_CONTENT";
	
	public static final String PERMISSION_EXCHANGE_RECOVER_TO_DIFFERENT_MAILBOX = "PERMISSION_EXCHANGE_RECOVER_TO_DIFFERENT_MAILBOX";
	
	public static final String PERMISSION_RUN_OLR_MS_EXCHANGE = "PERMISSION_RUN_OLR_MS_EXCHANGE";
	
	//<!--- @END exchange ------------------------------------------------------------------------------------------------!
	
	
	//!--- @BEGIN cross platform ---------------------------------------------------------------------------------------->
	
	public static final String PERMISSION_JOB_RECOVERY_CROSS_PLATFORM__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_CROSS_PLATFORM__FULL_ACCESS";

	public static final String PERMISSION_RUN_BACKUP_EXPORT = "PERMISSION_RUN_BACKUP_EXPORT";
	
	//<!--- @END cross platform -----------------------------------------------------------------------------------------!
	
	
	//!--- @BEGIN universal --------------------------------------------------------------------------------------------->
	
	public static final String PERMISSION_JOB_RECOVERY_UNIVERSAL__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_UNIVERSAL__FULL_ACCESS";

	public static final String PERMISSION_RUN_DISK_MOUNT = "PERMISSION_RUN_DISK_MOUNT";
	
	//<!--- @END universal ----------------------------------------------------------------------------------------------!
	
	
	//!--- @BEGIN office365 --------------------------------------------------------------------------------------------->
	
	public static final String PERMISSION_JOB_RECOVERY_OFFICE365__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_OFFICE365__FULL_ACCESS";
	
	/**
	 * Office365 repeats the Exchange layout with its own literals. The two groups share no
	 * strings, so changing one leaves the other as it is.
	 */
	public static final String PERMISSION_JOB_RECOVERY_OFFICE365__CUSTOM = "PERMISSION_JOB_RECOVERY_OFFICE365__CUSTOM";
	
	public static final String PERMISSION_JOB_RECOVERY_OFFICE365_VIEW_MESSAGE_CONTENT__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_OFFICE365_VIEW_MESSAGE_CONTENT__FULL_ACCESS";
	
	public static final String PERMISSION_JOB_RECOVERY_OFFICE365_VIEW_MESSAGE_CONTENT__NO_ACCESS = "PERMISSION_JOB_RECOVERY_OFFICE365_VIEW_MESSAGE_CONTENT__NO_ACCESS";
	
	public static final String PERMISSION_JOB_RECOVERY_OFFICE365_RECOVER_TO_DIFFERENT_MAILBOX__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_OFFICE365_RECOVER_TO_DIFFERENT_MAILBOX__FULL_ACCESS";
	
	public static final String PERMISSION_JOB_RECOVERY_OFFICE365_RECOVER_TO_DIFFERENT_MAILBOX__NO_ACCESS = "PERMISSION_JOB_RECOVERY_OFFICE365_RECOVER_TO_DIFFERENT_MAILBOX__NO_ACCESS";
	
	public static final String PERMISSION_OFFICE365_VIEW_MESSAGE_CONTENT = "PERMISSION_OFFICE365_VIEW_MESSAGE_CONTENT";
	
	public static final String PERMISSION_OFFICE365_RECOVER_TO_DIFFERENT_MAILBOX = "PERMISSION_OFFICE365_RECOVER_TO_DIFFERENT_MAILBOX";
	
	public static final String PERMISSION_RUN_OFFICE365_RECOVERY = "PERMISSION_RUN_OFFICE365_RECOVERY";
	
	//<!--- @END office365 -----------------------------------------------------------------------------------------------!
	
	
	//!--- @BEGIN failover to replica job ------------------------------------------------------------------------------->
	
	public static final String PERMISSION_JOB_RECOVERY_FAILOVER_VIEW__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FAILOVER_VIEW__FULL_ACCESS";
	
	public static final String PERMISSION_VIEW_FAILOVER_TO_REPLICA_JOB = "PERMISSION_VIEW_FAILOVER_TO_REPLICA_JOB";

	public static final String PERMISSION_JOB_RECOVERY_FAILOVER_RUN_STOP__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FAILOVER_RUN_STOP__FULL_ACCESS";

	public static final String PERMISSION_START_STOP_FAILOVER_TO_REPLICA_JOB = "PERMISSION_START_STOP_FAILOVER_TO_REPLICA_JOB";

	public static final String PERMISSION_JOB_RECOVERY_FAILOVER_CREATE__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FAILOVER_CREATE__FULL_ACCESS";

	public static final String PERMISSION_CREATE_FAILOVER_TO_REPLICA_JOB = "PERMISSION_CREATE_FAILOVER_TO_REPLICA_JOB";
	
	public static final String PERMISSION_EDIT_ENABLED_FAILOVER_TO_REPLICA_JOB_STATE = "PERMISSION_EDIT_ENABLED_FAILOVER_TO_REPLICA_JOB_STATE";

	public static final String PERMISSION_MANAGE_FAILOVER_TO_REPLICA_JOB = "PERMISSION_MANAGE_FAILOVER_TO_REPLICA_JOB";

	public static final String PERMISSION_JOB_RECOVERY_FAILOVER_EDIT_SOURCE__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FAILOVER_EDIT_SOURCE__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_SOURCE = "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_SOURCE";

	public static final String PERMISSION_JOB_RECOVERY_FAILOVER_EDIT_TARGET__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FAILOVER_EDIT_TARGET__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_TARGET = "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_TARGET";
	
	/**
	 * Here the long name says NETWORKS and the short one NETWORK. Keep each spelling as it stands,
	 * since each literal equals its own field name.
	 */
	public static final String PERMISSION_JOB_RECOVERY_FAILOVER_EDIT_NETWORKS__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FAILOVER_EDIT_NETWORKS__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK = "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK";
	
	public static final String PERMISSION_JOB_RECOVERY_FAILOVER_EDIT_RE_IP__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FAILOVER_EDIT_RE_IP__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP = "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP";

	public static final String PERMISSION_JOB_RECOVERY_FAILOVER_EDIT_OPTIONS__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_FAILOVER_EDIT_OPTIONS__FULL_ACCESS";

	public static final String PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS = "PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS";
	
	/**
	 * Eight entries: the six kinds in the full recovery list plus network and re-IP editing. There
	 * is no schedule entry.
	 */
	public static final List<String> LIST_PERMISSION_OF_FAILOVER_TO_REPLICA_JOB = Arrays.asList( 
			 
			PERMISSION_VIEW_FAILOVER_TO_REPLICA_JOB
			
			,PERMISSION_START_STOP_FAILOVER_TO_REPLICA_JOB	
			
			,PERMISSION_CREATE_FAILOVER_TO_REPLICA_JOB
			
			,PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_SOURCE	
			
			,PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_TARGET	
			
			,PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_NETWORK
			
			,PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_RE_IP
			
			,PERMISSION_EDIT_FAILOVER_TO_REPLICA_JOB_OPTIONS
			
	);
	
	//<!--- @END failover to replica job ---------------------------------------------------------------------------------!
	
	
	//!--- @BEGIN replica failback job ----------------------------------------------------------------------------------->
	
	public static final String PERMISSION_JOB_RECOVERY_REPLICA_FAILBACK_VIEW__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_REPLICA_FAILBACK_VIEW__FULL_ACCESS";
	
	public static final String PERMISSION_VIEW_REPLICA_FAILBACK_JOB = "PERMISSION_VIEW_REPLICA_FAILBACK_JOB";

	public static final String PERMISSION_JOB_RECOVERY_REPLICA_FAILBACK_RUN_STOP__FULL_ACCESS = "PERMISSION_JOB_RECOVERY_REPLICA_FAILBACK_RUN_STOP__FULL_ACCESS";

	public static final String PERMISSION_START_STOP_REPLICA_FAILBACK_JOB = "PERMISSION_START_STOP_REPLICA_FAILBACK_JOB";
	
}
