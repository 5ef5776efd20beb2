/*
 * Maps one backed-up source, such as a VM or a mailbox, to the BackupObjects table, with its
 * repository, savepoints, embedded VM, stats and state records, and federated repository members.
 * Savepoints load lazily, ordered oldest first by creation time. Most derived answers, such as the
 * last usable savepoint, the parent, accessibility, subtype and storages, walk that ordered list
 * from one end. The parent comes from the repository, or from a tape cartridge when there is no
 * repository. Child object UUIDs are kept as one comma-joined column and split again on read. Most
 * setters return this so calls can be chained.
 */
package com.company.product.services.backup.object.model;

import com.company.product.constants.CommonConstants;
import com.company.product.services.backup.object.BackupObjectService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.HasSavepoints;
import com.company.product.services.hypervisor.interfaces.HypervisorTypeAware;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmTemplateAware;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Entities are kept in Hibernate's second-level cache with a read-write strategy, so changes made
 * outside Hibernate are not seen by the cache.
 */
@Entity
@Table(name = "BackupObjects")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class BackupObject implements Identifiable, HasSavepoints, HypervisorTypeAware, VmSummaryProvider, Hierarchical,
		VmTemplateAware {
	/**
	 * These constants hold the same text as the field names below; the last one is a dotted path
	 * into the federated members' id.
	 */
	public static final String FIELD_ID = "id";
	public static final String FIELD_UUID = "uuid";
	public static final String FIELD_SOURCE_TYPE = "sourceType";
	public static final String FIELD_HVTYPE = "hvType";
	public static final String FIELD_REPOSITORY = "repository";
	public static final String FIELD_SAVE_POINTS = "savepoints";
	public static final String FIELD_FEDERATED_REPOSITORY_MEMBER = "federatedRepositoryMembers";
	public static final String FIELD_FEDERATED_REPOSITORY_MEMBER_ID = "federatedRepositoryMembers.id";

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "Id")
	private Long id;

	@Basic
	@Column(name = "Name", nullable = false)
	private String name;

	@Basic
	@Column(name = "uuid", nullable = false)
	private String uuid;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "BackupRepositoryId", nullable = true)
	private BackupRepository repository;

	@Basic
	@Column(name = "SourceType", nullable = false)
	private SOURCE_TYPE sourceType;

	@Basic
	@Column(name = "HvType", nullable = false)
	private CommonConstants.HvType hvType;

	/**
	 * VM info, stats and state info are loaded with the object and saved or deleted with it
	 * through cascade ALL.
	 */
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "BackupObjectVmInfoId", nullable = true)
	private BackupObjectVmInfo vmInfo;

	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "BackupObjectStatsId", nullable = true)
	private BackupObjectStats stats;

	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	@JoinColumn(name = "BackupObjectStateInfoId", nullable = true)
	private BackupObjectStateInfo stateInfo;

	/**
	 * Orphan removal deletes a savepoint once it is taken out of this list; the created ASC order
	 * puts the newest savepoint last, which the last-savepoint lookups rely on.
	 */
	@OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinColumn(name = "BackupObjectSavepointId", nullable = true)
	@OrderBy(clause = "created ASC")
	private List<Savepoint> savepoints;

	@Column(name = "Updated")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;

	@Basic
	@Column(name = "Condition", nullable = false)
	private CONDITION condition;

	@Basic
	@Column(name = "JobName", nullable = true)
	private String jobName;

	@Basic
	@Column(name = "JobUuid", nullable = true)
	private String jobUuid;

	/**
	 * Stored as one comma-separated string, or null when there are no children; use the List
	 * setter and getChildBackupObjectUuidList to convert.
	 */
	@Basic
	@Column(name = "ChildBackupObjectUuids", nullable = true)
	private String childBackupObjectUuids;

	@Basic
	@Column(name = "IsChild", nullable = false)
	private Boolean isChild;

	@Basic
	@Column(name = "IsVmTemplate", nullable = true)
	private Boolean isVmTemplate;

	/**
	 * Many-to-many style link through a join table keyed by this object's Id column; not cascaded,
	 * so repositories are neither saved nor deleted with this object.
	 */
	@OneToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "BackupObjectFederatedRepositoryMembers", joinColumns = @JoinColumn(name = "Id"))
	private List<BackupRepository> federatedRepositoryMembers;

	public enum SOURCE_TYPE {
		VM_BACKUP, SELF_BACKUP, OUTLOOK, ONE_DRIVE, SHARE_POINT, VCLOUD_VAPP, VCLOUD_VM, O365_GROUP,
		SHARE_POINT_GROUP, OUTLOOK_USER, OUTLOOK_OTHER, SHARE_POINT_PERSONAL, O365_TEAMS, FILE_LEVEL;

		/**
		 * Copies all 14 constants into a list; the static block, which runs after this initializer
		 * in textual order, then removes SELF_BACKUP, leaving 13.
		 */
		public static final List<SOURCE_TYPE> ALL_EXCEPT_SELF_BACKUP = Stream.of(SOURCE_TYPE.values())
				.collect(Collectors.toList());

		static {
			ALL_EXCEPT_SELF_BACKUP.remove(SELF_BACKUP);
		}

		/**
		 * True only for VM_BACKUP, VCLOUD_VAPP, VCLOUD_VM and FILE_LEVEL.
		 */
		public boolean shouldCheckUncommittedSavepoint() {
			return VM_BACKUP.equals(this) || VCLOUD_VAPP.equals(this) || VCLOUD_VM.equals(this)
					|| FILE_LEVEL.equals(this);
		}
	}

	public enum VM_TYPE {
		VM, TEMPLATE
	}

	public enum  REMOVE_ACTION {
        MANUALLY, BULK_REMOVE, JOB_LEGACY_RETENTION, SCHEDULE_RETENTION, REMOVE_LAST_SAVEPOINT, SELF_BACKUP,
        OLD_SAVEPOINT, EDIT_JOB, REMOVE_JOB, VAPP_CLEAN_UP, SITE_RECOVERY_CLEAN_UP, FAILBACK_CLEAN_UP,
        VOLATILE_OBJECT, REAL_TIME_REPLICATION_CLEAN_UP, REMOVE_PENDING_REMOVAL
    }

	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public BackupObject setName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	public BackupObjectStats getStats() {
		return stats;
	}

	public BackupObject setStats(BackupObjectStats stats) {
		this.stats = stats;
		return this;
	}

	public BackupObject setUuid(String uuid) {
		this.uuid = uuid;
		return this;
	}

	public String getChildBackupObjectUuids() {
		return childBackupObjectUuids;
	}

	/**
	 * The list must not be null; an empty list stores null rather than an empty string, and
	 * ["a","b"] is stored as "a,b".
	 */
	public BackupObject setChildBackupObjectUuids(List<String> childBackupObjectUuids) {
		this.childBackupObjectUuids = childBackupObjectUuids.isEmpty() ? null : String.join(",", childBackupObjectUuids);
		return this;
	}
	
	public BackupObject setChildBackupObjectUuids(String childBackupObjectUuids) {
		this.childBackupObjectUuids = childBackupObjectUuids;
		return this;
	}

	/**
	 * Splits the stored string on commas, so "a,b" gives a modifiable list ["a","b"]; null or
	 * empty gives an unmodifiable empty list, which callers must not add to.
	 */
	public List<String> getChildBackupObjectUuidList() {
		final List<String> uuidList;
		if (!StringUtils.isEmpty(childBackupObjectUuids)) {
			uuidList = new ArrayList<>(Arrays.asList(childBackupObjectUuids.split(",")));
		} else {
			uuidList = Collections.emptyList();
		}
		return uuidList;
	}

	public Boolean isChild() {
		return isChild;
	}

	public BackupObject setIsChild(Boolean isChild) {
		this.isChild = isChild;
		return this;
	}

	public SOURCE_TYPE getSourceType() {
		return sourceType;
	}

	public BackupObject setSourceType(SOURCE_TYPE sourceType) {
		this.sourceType = sourceType;
		return this;
	}

	@Override
	public CommonConstants.HvType getHvType() {
		return hvType;
	}

	public BackupObject setHvType(CommonConstants.HvType hvType) {
		this.hvType = hvType;
		return this;
	}

	@Override
	public List<Savepoint> getSavepoints() {
		return savepoints;
	}

	public BackupObject setSavepoints(List<Savepoint> savepoints) {
		this.savepoints = savepoints;
		return this;
	}

	public DateTime getUpdated() {
		return updated;
	}

	public BackupObject setUpdated(DateTime updated) {
		this.updated = updated;
		return this;
	}

	public BackupObjectVmInfo getVmInfo() {
		return vmInfo;
	}

	public BackupObject setVmInfo(BackupObjectVmInfo vmInfo) {
		this.vmInfo = vmInfo;
		return this;
	}

	public BackupObjectStateInfo getStateInfo() {
		return stateInfo;
	}

	public BackupObject setStateInfo(BackupObjectStateInfo stateInfo) {
		this.stateInfo = stateInfo;
		return this;
	}

	public BackupRepository getRepository() {
		return repository;
	}

	public BackupObject setRepository(BackupRepository repository) {
		this.repository = repository;
		return this;
	}

	public String getJobName() {
		return jobName;
	}

	public BackupObject setJobName(String jobName) {
		this.jobName = jobName;
		return this;
	}

	public String getJobUuid() {
		return jobUuid;
	}

	public BackupObject setJobUuid(String jobUuid) {
		this.jobUuid = jobUuid;
		return this;
	}

	@Override
	public boolean isVmTemplate() {
		// A null column value counts as not a template.
		return isVmTemplate != null && isVmTemplate;
	}

	public BackupObject setVmTemplate(Boolean vmTemplate) {
		isVmTemplate = vmTemplate;
		return this;
	}

	/**
	 * Sums the consumed size of every savepoint, counting a null size as 0; for sizes 100, null
	 * and 50 the result is 150.
	 */
	public long getTotalSavepointConsumedSize() {
		if (savepoints == null || savepoints.isEmpty()) {
			return 0;
		}
		return savepoints.stream().mapToLong(sp -> sp.getConsumed() == null ? 0 : sp.getConsumed()).sum();
	}

	/**
	 * Adds up the consumed size of every tape backup of every savepoint, with null sizes as 0;
	 * each savepoint's tape backup list must be non-null, since it is iterated directly.
	 */
	public long getTotalTapeSavepointConsumedSize() {
		long total = 0;
		if (getSavepoints() == null || getSavepoints().size() <= 0) {
			return 0;
		}
		for (Savepoint sp : getSavepoints()) {
			List<TapeBackup> tapeBackups = sp.getTapeBackups();
			for (TapeBackup tapeBackup : tapeBackups) {
				total += tapeBackup.getConsumedSize() == null ? 0 : tapeBackup.getConsumedSize();
			}
		}
		return total;
	}

	public List<BackupRepository> getFederatedRepositoryMembers() {
		return federatedRepositoryMembers;
	}

	public BackupObject setFederatedRepositoryMembers(List<BackupRepository> federatedRepositoryMembers) {
		this.federatedRepositoryMembers = federatedRepositoryMembers;
		return this;
	}

	@Override
	@Deprecated
	public String getLastSavepointUuid() {
		Savepoint sp = getLastSavepoint();
		if (sp == null) {
			return null;
		} else {
			return sp.getUuid();
		}
	}

	@Override
	@Deprecated
	public Savepoint getLastSavepoint() {
		if(savepoints != null && !savepoints.isEmpty()) {
			for (int i = savepoints.size() - 1; i >= 0; i--) {
				Savepoint savepoint = savepoints.get(i);
				if(!(savepoint.getCheckState().isFederatedRepositoryInvalidState()) && !savepoint.isPendingRemoval()) {
					return savepoint;
				}
			}
		}
		return null;
	}

	@Override
	public String getLastSavepointHasRootDiskUuid() {
		Savepoint hasRootDiskSavepoint = getLastSavepointHasRootDisk();
		return hasRootDiskSavepoint != null ? hasRootDiskSavepoint.getUuid() : null;
	}

	@Override
	public Savepoint getLastSavepointHasRootDisk() {
		if(this.savepoints != null && !this.savepoints.isEmpty()) {
			for(int i = this.savepoints.size() - 1; i >= 0; --i) {
				Savepoint savepoint = this.savepoints.get(i);
				if(savepoint.hasRootDisk() && !(savepoint.getCheckState().isFederatedRepositoryInvalidState())) {
					return savepoint;
				}
			}
		}
		return null;
	}

	@Override
	public Hierarchical getParent() {
		// The repository wins when set; otherwise the parent is the cartridge of the first tape
		// backup of the last usable savepoint, which needs that tape list to be non-empty.
		if (repository != null) {
			return repository;
		}

		if (getLastSavepoint() != null && getLastSavepoint().getTapeBackups() != null) {
			return getLastSavepoint().getTapeBackups().get(0).getTapeCartridge();
		}

		return null;
	}

	@Override
	public boolean isAccessible() {
		// The condition column is non-nullable, and both branches require it to be normal; without
		// a repository or tape parent the result is false.
		if (repository != null) {
			return condition.isNormal() && repository.isAccessible();
		}
		Hierarchical parent = getParent();
		return condition.isNormal() && parent != null && parent.isAccessible();
	}

	@Override
	public CONDITION getCondition() {
		return condition;
	}

	@Override
	public void setCondition(CONDITION condition) {
		this.condition = condition;
	}

	@Override
	public Long getCapacityKb() {
		// Capacity is computed by BackupObjectService from this object rather than stored in a
		// column.
		return BackupObjectService.getBackupObjectDiskCapacityKb(this);
	}

	@Override
	public Long getAllocatedKb() {
		return (long) CommonConstants.NO_DATA;
	}

	@Override
	public POWER_STATE getPowerState() {
		return POWER_STATE.UNKNOWN;
	}

	@Override
	public Collection<String> getStorages() {
		// Prefers the repository name; otherwise uses the first tape backup of the oldest
		// savepoint (index 0 of the created-ascending list), not of the last one as getParent
		// does.
		if (getRepository() != null) {
			return CollectionUtils.arl(getRepository().getName());
		}

		if (savepoints != null && !savepoints.isEmpty()) {
			return CollectionUtils.arl(savepoints.get(0).getTapeBackups().get(0).getName());
		}

		return Collections.emptyList();
	}

	@Override
	public Collection<String> getNetworks() {
		return Collections.emptyList();
	}

	@Override
	public String getSubType() {
		// A template reports "TEMPLATE"; otherwise the OS of the last usable savepoint, or null
		// when there is none.
		if (isVmTemplate != null && isVmTemplate) {
			return VM_TYPE.TEMPLATE.toString();
		}

		Savepoint sp = getLastSavepoint();
		if (sp != null) {
			return sp.getOs();
		}

		return null;
	}

	@Override
	public boolean hasRootDisk() {
		boolean hasRootDisk = false;
		// Only AWS objects can report a root disk; for any other hypervisor type this stays false
		// whatever the savepoints hold.
		if (supportsRootDisk() && savepoints != null) {
			for (Savepoint savepoint : savepoints) {
				if (savepoint.hasRootDisk()) {
					hasRootDisk = true;
					break;
				}
			}
		}
		return hasRootDisk;
	}

	@Override
	public boolean supportsRootDisk() {
		return hvType == CommonConstants.HvType.AWS;
	}

	public boolean isAccessibleBoInTape(TapeCartridge cartridge) {
		// Only objects without a repository can be reached through a cartridge; any object with a
		// repository returns false.
		if (repository == null) {
			return condition.isNormal() && cartridge.isAccessible();
		}

		return false;
	}

	@Override
	public String toString() {
		// Prints only id, name and uuid; toFullString adds the other plain columns but, like this,
		// touches none of the associations.
		return "BackupObject{" + "id='" + id + '\'' + ", name='" + name + '\'' + ", uuid='" + uuid + '\'' + '}';
	}

	public String toFullString() {
		return "BackupObject{" + "id=" + id + ", name='" + name + '\'' + ", uuid='" + uuid + '\'' + ", sourceType="
				+ sourceType + ", hvType=" + hvType + ", updated=" + updated + ", condition=" + condition + ", jobName='"
				+ jobName + '\'' + ", jobUuid='" + jobUuid + '\'' + ", childBackupObjectUuids='"
				+ childBackupObjectUuids + '\'' + ", isChild=" + isChild + ", isVmTemplate=" + isVmTemplate + '}';
	}
}
