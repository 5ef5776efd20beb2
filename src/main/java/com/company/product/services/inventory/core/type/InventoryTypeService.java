/*
 * Keeps a registry of inventory types that maps model classes, type names and numeric type uuids
 * to TypeInfo records, and uses it to build and parse vids of the form typeName-id. A fixed
 * built-in list fills three lookup maps once, when the class loads. Each lookup tries its map
 * first, then each InventoryTypeProvider registered through addProvider. On a miss it then builds
 * an UNKNOWN placeholder or returns null or false, depending on the method. Subtypes, display
 * names and type-class checks such as isVm follow the same local-then-provider path, so extra
 * types resolve only once their provider has been added.
 */
package com.company.product.services.inventory.core.type;

import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.constants.CommonConstants.HvType;
import com.company.product.constants.ResourceConstants;
import com.company.product.constants.ResourceConstants.TYPE;
import com.company.product.dto.ImmutablePair;
import com.company.product.dto.Pair;
import com.company.product.hypervisors.aws.encryption.core.model.KmsKey;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertHistory;
import com.company.product.hypervisors.vmware.monitoring.alert.core.model.AlertTemplate;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReport;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportContainer;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportGroup;
import com.company.product.hypervisors.vmware.monitoring.report.core.model.MonitoringReportObject;
import com.company.product.services.activity.core.model.Activity;
import com.company.product.services.authentication.user.model.User;
import com.company.product.services.backup.object.model.BackupObject;
import com.company.product.services.backup.repository.execution.model.MaintenanceExecution;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.core.model.IdentifiableUuid;
import com.company.product.services.core.model.IdentifiableVid;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.group.group.model.Group;
import com.company.product.services.inventory.core.type.InventoryTypeProvider.TYPE_CLASS;
import com.company.product.services.job.executionStep.model.JobExecutionStep;
import com.company.product.services.job.jobExecution.model.JobExecution;
import com.company.product.services.job.jobStatistics.model.JobSummaryObservation;
import com.company.product.services.job.management.core.model.ChildJobObject;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobObject;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsObject;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetailsObject;
import com.company.product.services.job.management.core.model.VirtualContainer;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping;
import com.company.product.services.job.reip.core.model.ReIpRule;
import com.company.product.services.licensing.license.model.License;
import com.company.product.services.multitenancy.tenant.model.Tenant;
import com.company.product.services.savepoint.core.model.Disk;
import com.company.product.services.savepoint.core.model.Nic;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.scanserver.core.model.ScanServer;
import com.company.product.services.security.ad.addomain.core.model.ADDomain;
import com.company.product.services.security.ad.adgroup.core.model.ADGroup;
import com.company.product.services.security.role.core.model.Role;
import com.company.product.services.selfbackup.core.model.SelfBackupOptions;
import com.company.product.services.selfbackup.execution.model.SelfBackupExecution;
import com.company.product.services.support.bundle.model.SupportBundle;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryChanger;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibraryMailSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibraryNormalSlot;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;
import com.company.product.services.transporterPool.core.model.TransporterPool;
import com.company.product.services.util.expert.automation.core.action.shell.core.model.RunShellScriptAction;
import com.company.product.services.util.expert.automation.core.model.AutomationWorkflow;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.ValidationUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Every member is static: state lives in fields filled at class initialization plus the provider
 * set, so all callers share one view of the known types.
 */
public final class InventoryTypeService {

	/**
	 * Extension points consulted after the built-in maps miss. Lookups take the first provider
	 * that answers non-null, and because the backing set is a HashSet that order follows hashing,
	 * not registration order. Adding an equal provider twice keeps one entry.
	 */
	private static final Set<InventoryTypeProvider> providers = Collections
			.synchronizedSet(new HashSet<>(3));
	/**
	 * Built-in types, each tying a TYPE constant and model class to a string key, with hypervisor
	 * type NONE for every entry here. The static block indexes each entry; TapeDrive.class is
	 * listed twice, so the class map keeps the later TAPE_STANDALONE_DRIVE entry, while the name
	 * and uuid maps hold both as long as their keys differ.
	 */
	private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(
			TypeInfo.construct(TYPE.JOB,
					Job.class, "common.type.job",
					HvType.NONE),
			TypeInfo.construct(
					TYPE.JOB_OBJECT,
					JobObject.class, "common.type.job_object",
					HvType.NONE),
			TypeInfo.construct(
					TYPE.CHILD_JOB_OBJECT,
					ChildJobObject.class,
					"common.type.child.job_object",
					HvType.NONE),
			TypeInfo.construct(
					TYPE.SITE_RECOVERY_ACTION,
					SiteRecoveryAction.class,
					"common.type.site_recovery_action", HvType.NONE),
			TypeInfo.construct(
					TYPE.SITE_RECOVERY_FAILOVER_ACTION_OBJECT,
					SiteRecoveryFailoverActionDetailsObject.class,
					"common.type.site_recovery_failover_action_object",
					HvType.NONE),
			TypeInfo.construct(
					TYPE.SITE_RECOVERY_FAILBACK_ACTION_OBJECT,
					SiteRecoveryFailbackActionDetailsObject.class,
					"common.type.site_recovery_failback_action_object", HvType.NONE),
			TypeInfo.construct(TYPE.JOB_EXECUTION,
					JobExecution.class, "common.type.je",
					HvType.NONE),
			TypeInfo.construct(
					TYPE.JOB_EXECUTION_STEP,
					JobExecutionStep.class, "common.type.jes",
					HvType.NONE),
			TypeInfo.construct(
					TYPE.JOB_SUMMARY_OBSERVATION,
					JobSummaryObservation.class, "common.type.jso",
					HvType.NONE),
			TypeInfo.construct(TYPE.USER,
					User.class, "common.type.user",
					HvType.NONE),
			TypeInfo.construct(
					TYPE.BACKUP_OBJECT,
					BackupObject.class, "common.type.bo",
					HvType.NONE),
			TypeInfo.construct(
					TYPE.BACKUP_REPOSITORY,
					BackupRepository.class, "common.type.br",
					HvType.NONE),
			TypeInfo.construct(
					TYPE.BACKUP_REPOSITORY_PHY,
					PluginBackupRepository.class,
					"common.type.br.phy", HvType.NONE),
			TypeInfo.construct(
					TYPE.REPO_MAINTENANCE_EXECUTION,
					MaintenanceExecution.class, "common.type.rme",
					HvType.NONE),
			TypeInfo.construct(
					TYPE.SAVEPOINT,
					Savepoint.class,
					"common.type.sp", HvType.NONE),
			TypeInfo.construct(
					TYPE.SAVEPOINT_DISK,
					Disk.class,
					"common.type.sp_disk", HvType.NONE),
			TypeInfo.construct(
					TYPE.SAVEPOINT_NIC,
					Nic.class,
					"common.type.sp_nic", HvType.NONE),
			TypeInfo.construct(
					TYPE.TRANSPORTER,
					TransporterHost.class,
					"common.type.transporter", HvType.NONE),
			TypeInfo.construct(
					TYPE.TRANSPORTER_POOL,
					TransporterPool.class,
					"common.type.transporter_pool", HvType.NONE),
			TypeInfo.construct(TYPE.GROUP,
					Group.class, "common.type.group", HvType.NONE),
			TypeInfo.construct(TYPE.LICENSE, License.class,
					"common.type.license", HvType.NONE),
			TypeInfo.construct(TYPE.EVENT,
					Event.class, "common.type.event", HvType.NONE),
			TypeInfo.construct(
					TYPE.TENANT,
					Tenant.class, "common.type.tenant", HvType.NONE),
			TypeInfo.construct(
					TYPE.SUPPORT_BUNDLE,
					SupportBundle.class, "common.type.sb",
					HvType.NONE),
			TypeInfo.construct(TYPE.CREDENTIAL,
					Credential.class,
					"common.type.credential", HvType.NONE),
			TypeInfo.construct(
					TYPE.RE_IP_RULE,
					ReIpRule.class,
					"common.type.re_ip_rule", HvType.NONE),
			TypeInfo.construct(
					TYPE.NETWORK_MAPPING,
					NetworkMapping.class,
					"common.type.network_mapping", HvType.NONE),
			TypeInfo.construct(
					TYPE.SCAN_SERVER,
					ScanServer.class,
					"common.type.scan_server", HvType.NONE),
			TypeInfo.construct(
					TYPE.AD_DOMAIN,
					ADDomain.class,
					"common.type.addomain", HvType.NONE),
			TypeInfo.construct(
					TYPE.ROLE,
					Role.class,
					"common.type.role", HvType.NONE),
			TypeInfo.construct(
					TYPE.AD_GROUP,
					ADGroup.class,
					"common.type.adgroup", HvType.NONE),
			TypeInfo.construct(
					TYPE.VIRTUAL_CONTAINER,
					VirtualContainer.class,
					"common.type.virtual_container", HvType.NONE),
			TypeInfo.construct(TYPE.TAPE_DEVICE,
					TapeDrive.class,
					"common.type.tapedevice", HvType.NONE),
			TypeInfo.construct(
					TYPE.TAPE_STANDALONE_DRIVE,
					TapeDrive.class,
					"common.type.tapestandalonedrive", HvType.NONE),
			TypeInfo.construct(
					TYPE.TAPE_LIBRARY,
					TapeLibrary.class,
					"common.type.tapelibrary", HvType.NONE),
			TypeInfo.construct(
					TYPE.TAPE_LIBRARY_CHANGER,
					TapeLibraryChanger.class,
					"common.type.tapelibrarychanger", HvType.NONE),
			TypeInfo.construct(
					TYPE.TAPE_LIBRARY_DRIVE,
					TapeLibraryDrive.class,
					"common.type.tapelibrarydrive", HvType.NONE),
			TypeInfo.construct(
					TYPE.TAPE_LIBRARY_SLOT,
					TapeLibrarySlot.class,
					"common.type.tapelibraryslot", HvType.NONE),
			TypeInfo.construct(
					TYPE.TAPE_LIBRARY_NORMAL_SLOT,
					TapeLibraryNormalSlot.class,
					"common.type.tapelibrarynormalslot", HvType.NONE),
			TypeInfo.construct(
					TYPE.TAPE_LIBRARY_MAIL_SLOT,
					TapeLibraryMailSlot.class,
					"common.type.tapelibrarymailslot", HvType.NONE),
			TypeInfo.construct(TYPE.TAPE_CARTRIDGE,
					TapeCartridge.class,
					"common.type.tapecartridge", HvType.NONE),
			TypeInfo.construct(
					TYPE.TAPE_LOCATION,
					TapeLocation.class,
					"common.type.tapelocation", HvType.NONE),
			TypeInfo.construct(
					TYPE.TAPE_MEDIA_POOL,
					TapeMediaPool.class,
					"common.type.tapemediapool", HvType.NONE),
			TypeInfo.construct(
					TYPE.SELF_BACKUP_EXECUTION,
					SelfBackupExecution.class,
					"common.type.self_backup_execution", HvType.NONE),
			TypeInfo.construct(
					TYPE.AUTOMATION_WORKFLOW,
					AutomationWorkflow.class,
					"common.type.automation_workflow", HvType.NONE),
			TypeInfo.construct(
					TYPE.RUN_SHELL_SCRIPT_ACTION,
					RunShellScriptAction.class,
					"common.type.run_shell_script_action", HvType.NONE),
			TypeInfo.construct(
					TYPE.CERTIFICATE,
					Certificate.class,
					"common.type.certificate", HvType.NONE),
			TypeInfo.construct(
					TYPE.ALERT_TEMPLATE,
					AlertTemplate.class,
					"common.type.alert_template", HvType.NONE),
			TypeInfo.construct(
					TYPE.ALERT_HISTORY,
					AlertHistory.class,
					"common.type.alert_history", HvType.NONE),
			TypeInfo.construct(
					TYPE.MONITORING_REPORT,
					MonitoringReport.class,
					"common.type.monitoring_report", HvType.NONE),
			TypeInfo.construct(
					TYPE.MONITORING_REPORT_GROUP,
					MonitoringReportGroup.class,
					"common.type.monitoring_report_group", HvType.NONE),
			TypeInfo.construct(
					TYPE.MONITORING_REPORT_OBJECT,
					MonitoringReportObject.class,
					"common.type.monitoring_report_object", HvType.NONE),
			TypeInfo.construct(
					TYPE.MONITORING_REPORT_CONTAINER,
					MonitoringReportContainer.class,
					"common.type.monitoring_report_container", HvType.NONE),
			TypeInfo.construct(
					TYPE.AWS_KMS,
					KmsKey.class,
					"common.type.kms_key", HvType.NONE),
			TypeInfo.construct(
					TYPE.ACTIVITY,
					Activity.class,
					"common.type.activity", HvType.NONE),
			TypeInfo.construct(
					TYPE.SELF_BACKUP_OPTIONS,
					SelfBackupOptions.class,
					"common.type.self_backup_options", HvType.NONE));

	/**
	 * Three indexes over TYPE_INFO_LIST with its length as initial capacity; they are written only
	 * in the static block and read without locking afterwards.
	 */
	private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
	private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(
			TYPE_INFO_LIST.size());
	private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(
			TYPE_INFO_LIST.size());

	static {
		// Later entries overwrite earlier ones on equal keys, so list order decides which TypeInfo
		// a repeated class, name or uuid resolves to.
		for (TypeInfo typeInfo : TYPE_INFO_LIST) {
			CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
			TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
			TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
		}
	}

	/**
	 * Providers added here are seen by lookups made afterwards; nothing in this class removes one.
	 */
	public static void addProvider(InventoryTypeProvider typeProvider) {
		synchronized (providers) {
			providers.add(typeProvider);
		}
	}

	/**
	 * Joins type and id with a hyphen, e.g. type abc and id 42 give abc-42. fromVid splits at the
	 * first hyphen, so only hyphen-free type names round-trip.
	 */
	public static String toVid(String type, Long id) {
		if (type == null || id == null) {
			throw new NullPointerException();
		}
		return type + "-" + id;
	}

	/**
	 * Same format, taking the name from the HasTypeId; TypeInfo is itself a HasTypeId, which is
	 * how toVid(Long, Long) ends up here.
	 */
	public static String toVid(HasTypeId type, Long id) {
		if (type == null || id == null) {
			throw new NullPointerException();
		}
		return type.getTypeName() + "-" + id;
	}

	/**
	 * Resolves the type through getTypeInfoFromInstance, so an unregistered class still yields a
	 * vid, built from the type name of the UNKNOWN placeholder that getTypeInfo(Class) creates.
	 */
	public static String toVid(Identifiable item) {
		if (item == null) {
			throw new NullPointerException();
		}
		TypeInfo typeInfo = getTypeInfoFromInstance(item);
		return toVid(typeInfo.getTypeName(), item.getId());
	}

	/**
	 * Identifiable is checked before IdentifiableVid, so an object implementing both gets its vid
	 * rebuilt from class and id rather than read from getVid; any other object is rejected with
	 * IllegalArgumentException.
	 */
	public static String toVid(Object item) {
		if (item == null) {
			throw new NullPointerException();
		}
		if (item instanceof Identifiable) {
			return toVid((Identifiable) item);
		} else if (item instanceof IdentifiableVid) {
			return ((IdentifiableVid) item).getVid();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Empty input returns the shared immutable empty list; otherwise a new list in the
	 * collection's iteration order. A null collection or null element throws NullPointerException.
	 */
	public static List<String> toVid(Collection<? extends Identifiable> items) {
		return items.isEmpty() ? Collections.emptyList() : items.stream().map(InventoryTypeService::toVid)
				.collect(Collectors.toList());
	}

	/**
	 * Array counterpart of the list version, returning a fresh zero-length array for empty input.
	 */
	public static String[] toVidArray(Collection<? extends Identifiable> items) {
		return items.isEmpty() ? new String[0] : items.stream().map(InventoryTypeService::toVid)
				.toArray(String[]::new);
	}

	/**
	 * getTypeInfo returns null for a uuid that neither the built-in map nor any provider knows,
	 * and passing that null on makes toVid(HasTypeId, Long) throw NullPointerException.
	 */
	public static String toVid(Long typeUuid, Long id) {
		TypeInfo typeInfo = getTypeInfo(typeUuid);
		return toVid(typeInfo, id);
	}

	/**
	 * Splits at the first hyphen: abc-42 gives (abc, 42), and abc--5 gives (abc, -5) because the
	 * rest parses as a signed long. A null vid returns null. A vid with no hyphen makes
	 * substring(0, -1) throw StringIndexOutOfBoundsException, and a non-numeric id throws
	 * NumberFormatException.
	 */
	public static Pair<String, Long> fromVid(String vid) {
		if (vid == null) {
			return null;
		}
		int sepIdx = vid.indexOf("-");
		return new ImmutablePair<>(vid.substring(0, sepIdx),
				Long.valueOf(vid.substring(sepIdx + 1)));
	}

	/**
	 * Tolerates only a null vid; malformed vids still throw from fromVid.
	 */
	public static Long getIdFromVid(String vid) {
		Pair<String, Long> vidPair = fromVid(vid);
		if (vidPair == null) {
			return null;
		}
		return vidPair.getTwo();
	}

	/**
	 * Unlike the single-vid form, a null entry here throws NullPointerException, because fromVid
	 * returns null and getTwo is then called on it.
	 */
	public static List<Long> getIdFromVid(List<String> vidList) {
		return vidList.stream().map(vid -> fromVid(vid).getTwo()).collect(Collectors.toList());
	}

	/**
	 * A null vid throws NullPointerException for the same reason. An unknown prefix yields the
	 * UNKNOWN placeholder, never null.
	 */
	public static TypeInfo getTypeInfoFromVid(String vid) {
		return getTypeInfoFromTypeName(fromVid(vid).getOne());
	}

	/**
	 * Never returns null. A name missing from the built-in map and from every provider gets a
	 * fresh placeholder with uuid -1, type UNKNOWN and the given name in three of its string
	 * fields, so callers detect unknown names by uuid or type rather than by null.
	 */
	public static TypeInfo getTypeInfoFromTypeName(String typeName) {
		TypeInfo type = TYPE_NAME_TO_INFO.get(typeName);
		if (type != null) {
			return type;
		}
		for (InventoryTypeProvider provider : providers) {
			type = provider.resolve(typeName);
			if (type != null) {
				return type;
			}
		}
		return TypeInfo.direct(-1L, null, TYPE.UNKNOWN.name(), typeName, typeName, typeName, HvType.NONE, null);
	}

	/**
	 * Unlike the name and class lookups, a miss here returns null rather than a placeholder.
	 */
	public static TypeInfo getTypeInfo(Long typeUuid) {
		TypeInfo type = TYPE_UUID_TO_INFO.get(typeUuid);
		if (type != null) {
			return type;
		}
		for (InventoryTypeProvider provider : providers) {
			type = provider.resolve(typeUuid);
			if (type != null) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Resolves by uuid, so it shares the null-on-miss result; a null hasTypeId throws
	 * NullPointerException.
	 */
	public static TypeInfo getTypeInfo(HasTypeId hasTypeId) {
		return getTypeInfo(hasTypeId.getTypeUuid());
	}

	/**
	 * Providers are asked with a null second argument here and in the subtype and display-name
	 * lookups. A miss builds a placeholder from the simple class name, e.g. a class Foo yields
	 * uuid -1 and Foo in three string fields.
	 */
	public static TypeInfo getTypeInfo(Class clazz) {
		TypeInfo type = CLASS_TO_INFO.get(clazz);
		if (type != null) {
			return type;
		}
		for (InventoryTypeProvider provider : providers) {
			type = provider.resolve(clazz, null);
			if (type != null) {
				return type;
			}
		}
		String simpleName = clazz.getSimpleName();
		return TypeInfo.direct(-1L, null, TYPE.UNKNOWN.name(), simpleName, simpleName, simpleName, HvType.NONE,
				null);
	}

	/**
	 * IdentifiableVid is checked before the class, so such items resolve by the type prefix of
	 * their vid, never by class. Everything else goes through CommonUtils.resolveClass and the
	 * class lookup, and null returns TypeInfo.EMPTY.
	 */
	public static TypeInfo getTypeInfoFromInstance(Object item) {
		if (item == null) {
			return TypeInfo.EMPTY;
		} else if (item instanceof IdentifiableVid) {
			String vid = ((IdentifiableVid) item).getVid();
			return getTypeInfoFromVid(vid);
		}
		Class clazz = CommonUtils.resolveClass(item);
		return getTypeInfo(clazz);
	}

	/**
	 * Skips the vid path of getTypeInfoFromInstance and always resolves by class.
	 */
	public static TypeInfo getTypeInfo(IdentifiableUuid item) {
		if (item == null) {
			return TypeInfo.EMPTY;
		}
		Class clazz = CommonUtils.resolveClass(item);
		return getTypeInfo(clazz);
	}

	/**
	 * Only built-in classes go through resolveSubType. For any other class, the first provider
	 * that recognizes it supplies the subtype, and a class no one recognizes gives null.
	 */
	public static String getSubType(Object item) {
		if (item == null) {
			return null;
		}
		Class clazz = CommonUtils.resolveClass(item);
		if (CLASS_TO_INFO.containsKey(clazz)) {
			return resolveSubType(clazz, item);
		}
		for (InventoryTypeProvider provider : providers) {
			if (provider.resolve(clazz, null) != null) {
				return provider.resolveSubType(clazz, item);
			}
		}
		return null;
	}

	/**
	 * Pairs the resolved class with getSubType, so providers can vary the display name by subtype.
	 */
	public static String getHumanDisplayName(Object item) {
		if (item == null) {
			return null;
		}
		Class clazz = CommonUtils.resolveClass(item);
		String subType = getSubType(item);
		return getHumanDisplayName(clazz, subType);
	}

	/**
	 * Same local-then-provider order as getSubType; a class nobody recognizes gives null rather
	 * than a placeholder name.
	 */
	public static String getHumanDisplayName(Class clazz, String subType) {
		if (CLASS_TO_INFO.containsKey(clazz)) {
			return resolveHumanDisplayName(clazz, subType);
		}
		for (InventoryTypeProvider provider : providers) {
			if (provider.resolve(clazz, null) != null) {
				return provider.resolveHumanDisplayName(clazz, subType);
			}
		}
		return null;
	}

	/**
	 * Returns the registered entry's display name, the same for every subType; the caller must
	 * have checked CLASS_TO_INFO.containsKey first, or get on a missing class would yield null.
	 */
	private static String resolveHumanDisplayName(Class clazz, String subType) {
		return CLASS_TO_INFO.get(clazz).getDisplayName();
	}

	/**
	 * Each predicate like this delegates to isOfType, so a null or malformed vid answers false
	 * instead of throwing.
	 */
	public static boolean isVirtualDisk(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.VIRTUAL_DISK);
	}

	/**
	 * VOLUME is not among the four classes isOfLocalTypeClass handles, so built-in types answer
	 * false and only a provider can make this true; the same holds for NETWORK, DISCOVERY_ITEM, VM
	 * and DATABASE.
	 */
	public static boolean isVolume(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.VOLUME);
	}

	public static boolean isVirtualNic(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.VIRTUAL_NIC);
	}

	public static boolean isStorage(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.STORAGE);
	}

	public static boolean isNetwork(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.NETWORK);
	}

	public static boolean isDiscoveryItem(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.DISCOVERY_ITEM);
	}

	public static boolean isBackup(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.BACKUP);
	}

	/**
	 * True only when the vid's type comes from a provider that lists it under VM.
	 */
	public static boolean isVm(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.VM);
	}

	/**
	 * The cast lets this reuse the uuid-based isTypeClass overload.
	 */
	public static boolean isVm(TypeInfo typeInfo) {
		return isTypeClass((HasTypeId) typeInfo, TYPE_CLASS.VM);
	}

	public static boolean isDatabase(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.DATABASE);
	}

	/**
	 * Public entry to isOfType for any TYPE_CLASS.
	 */
	public static boolean isTypeClass(String vidToCheck, TYPE_CLASS typeClass) {
		return isOfType(vidToCheck, typeClass);
	}

	/**
	 * Local types are found by uuid, but providers are asked by type name. The first provider that
	 * resolves the name alone decides the answer, even if another provider would list it under
	 * typeClass.
	 */
	public static boolean isTypeClass(HasTypeId type, TYPE_CLASS typeClass) {
		TypeInfo typeInfo = TYPE_UUID_TO_INFO.get(type.getTypeUuid());
		if (typeInfo != null) {
			return isOfLocalTypeClass(typeClass, typeInfo);
		}
		for (InventoryTypeProvider provider : providers) {
			typeInfo = provider.resolve(type.getTypeName());
			if (typeInfo != null) {
				return provider.getTypesFor(typeClass).contains(typeInfo.getTypeName());
			}
		}
		return false;
	}

	/**
	 * Validation runs first so fromVid never sees a malformed vid here. Local types are looked up
	 * by the vid's prefix; a provider type counts only if the resolving provider's getTypesFor
	 * list contains its name.
	 */
	private static boolean isOfType(String vidToCheck, TYPE_CLASS typeClass) {
		if (!ValidationUtils.isValidVid(vidToCheck)) {
			return false;
		}
		Pair<String, Long> itemInfo = fromVid(vidToCheck);
		String typeName = itemInfo.getOne();
		TypeInfo typeInfo = TYPE_NAME_TO_INFO.get(typeName);
		if (typeInfo != null) {
			return isOfLocalTypeClass(typeClass, typeInfo);
		}
		for (InventoryTypeProvider provider : providers) {
			typeInfo = provider.resolve(typeName);
			if (typeInfo != null) {
				return provider.getTypesFor(typeClass).contains(typeInfo.getTypeName());
			}
		}
		return false;
	}

	/**
	 * Built-in types belong only to these four classes, checked by name against the
	 * ResourceConstants sets; every other TYPE_CLASS answers false for them.
	 */
	private static boolean isOfLocalTypeClass(TYPE_CLASS typeClass, TypeInfo type) {
		switch (typeClass) {
		case VIRTUAL_DISK:
			return ResourceConstants.VIRTUAL_DISKS.contains(type.getTypeName());
		case VIRTUAL_NIC:
			return ResourceConstants.VIRTUAL_NICS.contains(type.getTypeName());
		case STORAGE:
			return ResourceConstants.STORAGES.contains(type.getTypeName());
		case BACKUP:
			return ResourceConstants.BACKUPS.contains(type.getTypeName());
		default:
			return false;
		}
	}

	/**
	 * Job, Credential and BackupRepository report their getType() value as text. JobObject and
	 * ChildJobObject report the type prefix of their target vid, e.g. target abc-7 gives abc, or
	 * null when there is no target. Other built-in classes have no subtype, and classes are
	 * compared exactly, so subclasses also get null.
	 */
	private static String resolveSubType(Class clazz, Object item) {
		String subType = null;
		if (clazz == Job.class) {
			subType = ((Job) item).getType().toString();
		} else if (clazz == JobObject.class) {
			subType = ((JobObject) item).getTargetVid() == null ? null
					: fromVid(((JobObject) item).getTargetVid()).getOne();
		} else if (clazz == ChildJobObject.class) {
			subType = ((ChildJobObject) item).getTargetVid() == null ? null
					: fromVid(((ChildJobObject) item).getTargetVid()).getOne();
		} else if (clazz == Credential.class) {
			subType = ((Credential) item).getType().toString();
		} else if (clazz == BackupRepository.class) {
			subType = ((BackupRepository) item).getType().toString();
		}
		return subType;
	}

	/**
	 * Like the checks below it, this is true only through a provider, since MAILBOX, DRIVE, SITE,
	 * TEAM and FILE_SHARE fall to the default branch of isOfLocalTypeClass.
	 */
	public static boolean isMailbox(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.MAILBOX);
	}

	public static boolean isDrive(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.DRIVE);
	}

	public static boolean isSite(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.SITE);
	}

	public static boolean isTeam(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.TEAM);
	}

	public static boolean isFileShare(String vidToCheck) {
		return isOfType(vidToCheck, TYPE_CLASS.FILE_SHARE);
	}
}
