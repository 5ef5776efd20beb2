package com.company.product.services.tape.cartridge.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.tape.backup.core.model.TapeBackup;
import com.company.product.services.tape.device.core.model.TapeDevice;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrarySlot;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.utils.CollectionUtils;

import java.util.List;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Details about a particular tape cartridge in the tape system.
 *
 */
@Entity
@Table(name = "TapeCartridges")
@Access(value = AccessType.FIELD)
public class TapeCartridge implements Identifiable, BackupObjectStorage, Hierarchical
{
	/**
	 * Entity field names for building queries. Each must match a field name below exactly.
	 */
	public static final String ID_FIELD                     = "id";
	public static final String DEVICE_FIELD                 = "device";
	public static final String UUID_FIELD                   = "uuid";
	public static final String BARCODE_FIELD                = "barcode";
	public static final String MEDIA_POOL_FIELD             = "mediaPool";
	public static final String LOCATION_FIELD               = "location";
	public static final String STATUS_FIELD                 = "status";
	public static final String STATE_FIELD                  = "state";
	public static final String TYPE_FIELD                   = "type";
	public static final String CONTENTS_FIELD               = "contents";
	public static final String PREVIOUS_UUID_FIELD          = "previousUuid";
	public static final String OVERWRITABLE_AFTER_FIELD     = "overwritableAfter";
	public static final String RETIRED_DATE_FIELD           = "retiredDate";
	public static final String MOVE_FROM_PROPERTY    = "moveFromVid";
	public static final String MOVE_TO_PROPERTY      = "moveToVid";

	/**
	 * Every status except OFFLINE. ERROR is included, so an erroring cartridge still counts as
	 * online.
	 */
	public static final List<TAPE_CARTRIDGE_STATUS> ONLINE_STATUSES = CollectionUtils.arl(new TAPE_CARTRIDGE_STATUS[]{
			TAPE_CARTRIDGE_STATUS.ONLINE, TAPE_CARTRIDGE_STATUS.SCANNING, TAPE_CARTRIDGE_STATUS.ERASING,
			TAPE_CARTRIDGE_STATUS.READING, TAPE_CARTRIDGE_STATUS.WRITING, TAPE_CARTRIDGE_STATUS.MOVING,
			TAPE_CARTRIDGE_STATUS.CLEANING, TAPE_CARTRIDGE_STATUS.ERROR
	});
	/**
	 * ONLINE_STATUSES without the idle ONLINE and the ERROR status, meaning a cartridge with an
	 * operation in progress.
	 */
	public static final List<TAPE_CARTRIDGE_STATUS> OPERATING_STATUSES = CollectionUtils.arl(new TAPE_CARTRIDGE_STATUS[]{
			TAPE_CARTRIDGE_STATUS.SCANNING, TAPE_CARTRIDGE_STATUS.ERASING, TAPE_CARTRIDGE_STATUS.READING,
			TAPE_CARTRIDGE_STATUS.WRITING, TAPE_CARTRIDGE_STATUS.MOVING, TAPE_CARTRIDGE_STATUS.CLEANING
	});

	/**
	 * These are the states in which hasBackups can be true for supported contents.
	 */
	public static final List<TAPE_CARTRIDGE_STATE> BACKUP_STATES = CollectionUtils.arl(new TAPE_CARTRIDGE_STATE[]{
			TAPE_CARTRIDGE_STATE.BACKUP, TAPE_CARTRIDGE_STATE.BACKUP_FULL
	});

    /**
     * Tape contents.
     */
    public enum TAPE_CARTRIDGE_CONTENTS
    {
        /**
         * Empty TAPE_CARTRIDGE contents.
         */
        EMPTY,

		/**
		 * TAPE_CARTRIDGE filled with alien data.
		 */
		ALIEN,

		/**
		 * TAPE_CARTRIDGE filled with supported data.
	     */
		SUPPORTED,

		/**
		 * TAPE_CARTRIDGE contents unknown.
		 */
		UNKNOWN
    }

    /**
     * Tape characteristics.
     */
    public enum TAPE_CARTRIDGE_TYPE
    {
        /**
         * Readable and writable TAPE_CARTRIDGE.
         */
        RW,

	    /**
	     * TAPE_CARTRIDGE which once written cannot changed (but can changed if unwritten).
	     */
	    WORM,

        /**
         * TAPE_CARTRIDGE which is read-only irrespectively of whether it was written or not.
         */
        READ_ONLY,

	    /**
	     * A special cleaning TAPE_CARTRIDGE which doesn't support standard read/write operations.
	     */
	    CLEANING
    }

    /**
     * TAPE_CARTRIDGE statuses.
     */
    public enum TAPE_CARTRIDGE_STATUS
    {
        /**
         * Indicates that TAPE_CARTRIDGE is in archive (offline).
         */
        OFFLINE,

        /**
         * Indicates that TAPE_CARTRIDGE is in the tape device and ready for processing.
         */
        ONLINE,

        /**
         * Indicates that TAPE_CARTRIDGE is being scanned.
         */
        SCANNING,

	    /**
	     * Indicates that TAPE_CARTRIDGE is being erased.
	     */
	    ERASING,


	    /**
         * Indicates that TAPE_CARTRIDGE is being read.
         */
        READING,

        /**
         * Indicates that TAPE_CARTRIDGE is being written.
         */
        WRITING,

        /**
         * Indicates that the TAPE_CARTRIDGE is being moved.
         */
        MOVING,

	    /**
	     * Indicates that TAPE_CARTRIDGE is being cleaned.
	     */
	    CLEANING,

        /**
         * Indicates that TAPE_CARTRIDGE status is unknown.
         */
        ERROR
    }

    /**
     * TAPE_CARTRIDGE state information.
     */
    public enum TAPE_CARTRIDGE_STATE_INFO
    {
        /**
         * Everything is OK.
         */
        OK,

        /**
         * Everything is almost OK.
         * It may be possible to use cartridge but with special restrictions.
         */
        WARNING,

	    /**
	     * Tape is inaccessible.
	     */
	    INACCESSIBLE,

        /**
         * Something is wrong with this cartridge. You should not attempt to use it.
         */
        ERROR
    }

    /**
     * Status of how the tape should be used in terms of supported data.
     */
    public enum TAPE_CARTRIDGE_STATE
    {
	    /**
	     * New cartridge which was never scanned before.
	     */
	    NEW,

	    /**
	     * Cartridge cannot be properly read.
	     */
	    UNKNOWN,

	    /**
	     * Cartridge is filled with alien (unsupported) data.
	     */
	    ALIEN_DATA,

	    /**
	     * Cartridge is original (valid) and can be used for reading/writing.
	     */
	    AVAILABLE,

	    /**
	     * Cartridge contains old backup archive.
	     */
	    BACKUP_OLD,

	    /**
	     * Cartridge contained Vision header but no backups.
	     */
	    BACKUP_EMPTY,

	    /**
	     * Cartridge can be used to read and append backups.
	     */
	    BACKUP,

	    /**
	     * Cartridge contains valid backups but can neither be appended nor overwritten.
	     */
	    BACKUP_FULL,

	    /**
	     * Cartridge has recently been marked as free and is completely empty now.
	     */
	    MARKED_AS_FREE,
    }

	/**
	 * The holding device serves as the parent, so isAccessible for an online cartridge follows the
	 * device. This is null when no device is set.
	 */
	@Override
	public Hierarchical getParent()
	{
		return device;
	}

	/**
	 * The order of checks matters. An INACCESSIBLE or ERROR state info always wins. An OFFLINE
	 * cartridge counts as accessible whatever device it last sat in. Any other status defers to
	 * the holding device, and counts as inaccessible when no device is set.
	 */
	@Override
	public boolean isAccessible()
	{
		if (TAPE_CARTRIDGE_STATE_INFO.INACCESSIBLE == getStateInfo()
				|| TAPE_CARTRIDGE_STATE_INFO.ERROR == getStateInfo()
		) {
			return false;

		} else if (TAPE_CARTRIDGE_STATUS.OFFLINE == getStatus()) {
			return true;

		} else {
			//get parent's accessibility if cartridge is online
			return getParent() != null && getParent().isAccessible();
		}
	}

	/**
	 * An inaccessible cartridge reports INACCESSIBLE; every other cartridge reports NORMAL.
	 */
	@Override
	public CONDITION getCondition()
	{
		return isAccessible() ? CONDITION.NORMAL : CONDITION.INACCESSIBLE;
	}

	/**
	 * Condition is always derived from state info, status and device, so it cannot be stored.
	 */
	@Override
	public void setCondition(final CONDITION condition)
	{
		//not supported for cartridges; condition depends on other fields
		throw new FeatureNotSupportedException();
	}


	/**
	 * This stays null until the row is inserted, and equals and hashCode depend on it.
	 */
	@Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;


	@Basic
	@Column(name = "Uuid", nullable = true)
	private String uuid;


	/**
	 * The UUID of the prior EMPTY version of this tape, since the UUID gets replaced for initializable tapes as it transitions to EMPTY contents.
	 * Note that this property is only set for TAPE_CARTRIDGES with contents modified by Vision. Otherwise it will remain null even if the
	 * TAPE_CARTRIDGE was previously filled with Vision or non-Vision data.
	 */
    @Basic
    @Column(name = "PreviousUuid", nullable = true)
    private String previousUuid;


	@Basic
	@Column(name = "Name", nullable = true)
	private String name;


    @Basic
    @Column(name = "Barcode", nullable = true)
    private String barcode;


	@Basic
	@Column(name = "Label", nullable = true)
	private String label;


	@Basic
	@Column(name = "Contents", nullable = true)
	private TAPE_CARTRIDGE_CONTENTS contents;


	@Basic
	@Column(name = "Type", nullable = true)
	private TAPE_CARTRIDGE_TYPE type;


    /**
     * This must be set before persisting, since the column does not accept null.
     */
    @Basic
    @Column(name = "Status", nullable = false)
    private TAPE_CARTRIDGE_STATUS status;


	@Basic
	@Column(name = "State", nullable = true)
	private TAPE_CARTRIDGE_STATE state;


	@Basic
	@Column(name = "StateInfo", nullable = true)
	private TAPE_CARTRIDGE_STATE_INFO stateInfo;


	@Basic
	@Column(name = "NumberOfBackups", nullable = true)
	private Integer numberOfBackups;
    

	@Basic
	@Column(name = "Capacity", nullable = true)
	private Long capacity;


	@Basic
	@Column(name = "FreeSpace", nullable = true)
	private Long freeSpace;


	@Basic
	@Column(name = "UsedSpace", nullable = true)
	private Long usedSpace;


	/**
	 * Date/time when this TAPE_CARTRIDGE was marked as read-only.
	 */
	@Column(name = "ProtectedDate", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime protectedDate;


	/**
	 * Date/time when this TAPE_CARTRIDGE was retired.
	 * Indicates whether TAPE_CARTRIDGE is retired. Retired means that the TAPE_CARTRIDGE
	 * should not be used anymore.
	 */
	@Column(name = "RetiredDate", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime retiredDate;


	/**
	 * Date/time when this TAPE_CARTRIDGE was marked as free.
	 */
	@Column(name = "MarkedAsFreeDate", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime markedAsFreeDate;


	/**
	 * Date/time when this TAPE_CARTRIDGE was marked as cleaning.
	 */
	@Column(name = "MarkedAsCleaningDate", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime markedAsCleaningDate;


	/**
	 * TapeDevice that holds this cartridge. This is either a drive or a slot.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TapeDeviceId", nullable = true)
	private TapeDevice device;


	/**
	 * TAPE_DRIVE in which this TAPE_CARTRIDGE is currently mounted.
	 */
	@OneToOne(mappedBy = "insertedCartridge", fetch = FetchType.LAZY, optional = true)
	private TapeLibraryDrive libraryDrive;


	/**
	 * Slot in which this TAPE_CARTRIDGE is currently located.
	 */
	@OneToOne(mappedBy = "insertedCartridge", fetch = FetchType.LAZY, optional = true)
	private TapeLibrarySlot librarySlot;


	/**
	 * The ID (VID) of the last container that this TAPE_CARTRIDGE was present in.
	 * This will be null until the TAPE_CARTRIDGE has been moved at least once.
	 */
	@Basic
	@Column(name = "PreviousContainerVid", nullable = true)
	private String previousContainerVid;


	/**
	 * A location to which a TAPE_CARTRIDGE is expected to be moved in order to be off-site.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TapeLocationId", nullable = true)
	private TapeLocation location;


	/**
	 * Pool assigned to this TAPE_CARTRIDGE (in case of pooled media)
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "TapeMediaPoolId", nullable = true)
	private TapeMediaPool mediaPool;


	/**
	 * Earliest date/time when this TAPE_CARTRIDGE can be overwritten.
	 */
	@Column(name = "OverwritableAfter", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime overwritableAfter;


	@Column(name = "LastWritten", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime lastWritten;


	/**
	 * Date/time that this TAPE_CARTRIDGE was added to the system or created within the system.
	 */
	@Column(name = "Added", nullable = false)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime added;


	/**
	 * Date/time that this TAPE_CARTRIDGE was last updated.
	 */
	@Column(name = "Updated", nullable = true)
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime updated;


	/**
	 * Date/time that this information shown to user was last updated.
	 */
	@Column(name = "Viewed")
	@Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
	private DateTime viewed;


	/**
	 * Backups on this TAPE_CARTRIDGE.
	 */
	@OneToMany(mappedBy = "tapeCartridge", fetch = FetchType.LAZY, orphanRemoval = true)
	private List<TapeBackup> tapeBackups;


	@Basic
	@Column(name = "BlockSize", nullable = true)
	private Integer blockSize;


    /**
     * JPA needs a no-argument constructor to create instances when loading rows.
     */
    public TapeCartridge()
    {

    }


	@Override
	public Long getId()
	{
		return id;
	}

	public TapeCartridge setId(final Long id)
	{
		this.id = id;
		return this;
	}

	/**
	 * Falls back to the UUID when no name is stored, so it returns null only when both are null.
	 */
	@Override
	public String getName()
	{
		return name != null ? name : getUuid();
	}

	public TapeCartridge setName(final String name)
	{
		this.name = name;
		return this;
	}

	@Override
	public String getUuid()
	{
		return uuid;
	}

	public TapeCartridge setUuid(final String uuid)
	{
		this.uuid = uuid;
		return this;
	}

	/**
	 * Trimming here as well as in the setter matters because field access lets Hibernate load the
	 * column without going through setBarcode. toString still prints the raw stored value.
	 */
	public String getBarcode()
	{
		return barcode!=null ? barcode.trim() : null;
	}

	public TapeCartridge setBarcode(final String barcode)
	{
		this.barcode = barcode!=null ? barcode.trim() : null;
		return this;
	}

	public String getLabel()
	{
		return label;
	}

	public TapeCartridge setLabel(final String label)
	{
		this.label = label;
		return this;
	}

    public TAPE_CARTRIDGE_CONTENTS getContents()
    {
        return contents;
    }

    public TapeCartridge setContents(final TAPE_CARTRIDGE_CONTENTS contents)
    {
        this.contents = contents;
        return this;
    }

    public TAPE_CARTRIDGE_STATUS getStatus()
    {
        return status;
    }

    public TapeCartridge setStatus(final TAPE_CARTRIDGE_STATUS status)
    {
        this.status = status;
        return this;
    }

	public TAPE_CARTRIDGE_STATE getState()
	{
		return state;
	}

	public TapeCartridge setState(final TAPE_CARTRIDGE_STATE state)
	{
		this.state = state;
		return this;
	}

	public TAPE_CARTRIDGE_STATE_INFO getStateInfo()
	{
		return stateInfo;
	}

	/**
	 * Contents must be set before the state info. An OK state info is stored as WARNING while
	 * contents are UNKNOWN, but setContents does not revisit it, so setting contents afterwards
	 * leaves the earlier result unchanged.
	 */
	public TapeCartridge setStateInfo(final TAPE_CARTRIDGE_STATE_INFO stateInfo)
	{
		this.stateInfo = stateInfo;

		if (stateInfo == TAPE_CARTRIDGE_STATE_INFO.OK && contents == TAPE_CARTRIDGE_CONTENTS.UNKNOWN) {
			this.stateInfo = TAPE_CARTRIDGE_STATE_INFO.WARNING;
		}
		return this;
	}

	public Integer getNumberOfBackups()
    {
        return numberOfBackups;
    }

	public TapeCartridge setNumberOfBackups(final Integer numberOfBackups)
	{
		this.numberOfBackups = numberOfBackups;
		return this;
	}

	public TapeDevice getDevice()
	{
		return device;
	}

	public TapeCartridge setDevice(final TapeDevice device)
	{
		this.device = device;
		return this;
	}

	public TapeLibrarySlot getLibrarySlot()
	{
		return librarySlot;
	}

	public TapeCartridge setLibrarySlot(final TapeLibrarySlot librarySlot)
	{
		this.librarySlot = librarySlot;
		return this;
	}

	public String getPreviousContainerVid()
	{
		return previousContainerVid;
	}

	public TapeCartridge setPreviousContainerVid(final String previousContainerVid)
	{
		this.previousContainerVid = previousContainerVid;
		return this;
	}

    public TapeLibraryDrive getLibraryDrive()
    {
        return libraryDrive;
    }

    public TapeCartridge setLibraryDrive(final TapeLibraryDrive libraryDrive)
    {
        this.libraryDrive = libraryDrive;
        return this;
    }

	public TapeLocation getLocation()
	{
		return location;
	}

	public TapeCartridge setLocation(final TapeLocation location)
	{
		this.location = location;
		return this;
	}

	public TapeMediaPool getMediaPool()
	{
		return mediaPool;
	}

	public TapeCartridge setMediaPool(final TapeMediaPool mediaPool)
	{
		this.mediaPool = mediaPool;
		return this;
	}

	public DateTime getOverwritableAfter()
	{
		return overwritableAfter;
	}

	public TapeCartridge setOverwritableAfter(final DateTime overwritableAfter)
	{
		this.overwritableAfter = overwritableAfter;
		return this;
	}

	public DateTime getLastWritten()
	{
		return lastWritten;
	}

	public TapeCartridge setLastWritten(final DateTime lastWritten)
	{
		this.lastWritten = lastWritten;
		return this;
	}

    public DateTime getAdded()
    {
        return added;
    }

    public TapeCartridge setAdded(final DateTime added)
    {
        this.added = added;
        return this;
    }

    public DateTime getUpdated()
    {
        return updated;
    }

    public TapeCartridge setUpdated(final DateTime updated)
    {
        this.updated = updated;
        return this;
    }

    public DateTime getViewed()
    {
        return viewed;
    }

    public TapeCartridge setViewed(final DateTime viewed)
    {
        this.viewed = viewed;
        return this;
    }

    public TAPE_CARTRIDGE_TYPE getType()
    {
        return type;
    }

    public TapeCartridge setType(final TAPE_CARTRIDGE_TYPE type)
    {
        this.type = type;
        return this;
    }

    public String getPreviousUuid()
    {
        return previousUuid;
    }

    public TapeCartridge setPreviousUuid(final String previousUuid)
    {
        this.previousUuid = previousUuid;
        return this;
    }

	public DateTime getProtectedDate()
	{
		return protectedDate;
	}

	public TapeCartridge setProtectedDate(final DateTime protectedDate)
	{
		this.protectedDate = protectedDate;
		return this;
	}

	public DateTime getRetiredDate()
    {
        return retiredDate;
    }

    public TapeCartridge setRetiredDate(final DateTime retiredDate)
    {
        this.retiredDate = retiredDate;
        return this;
    }

	public DateTime getMarkedAsFreeDate()
	{
		return markedAsFreeDate;
	}

	public TapeCartridge setMarkedAsFreeDate(final DateTime markedAsFreeDate)
	{
		this.markedAsFreeDate = markedAsFreeDate;
		return this;
	}

	public DateTime getMarkedAsCleaningDate()
	{
		return markedAsCleaningDate;
	}

	public TapeCartridge setMarkedAsCleaningDate(final DateTime markedAsCleaningDate)
	{
		this.markedAsCleaningDate = markedAsCleaningDate;
		return this;
	}

	public List<TapeBackup> getTapeBackups()
	{
		return tapeBackups;
	}

	public TapeCartridge setTapeBackups(final List<TapeBackup> tapeBackups)
	{
		this.tapeBackups = tapeBackups;
		return this;
	}

	/**
	 * This never returns null: a missing capacity reads as 0, so callers cannot tell an unknown
	 * capacity from a zero one.
	 */
	public Long getCapacity()
	{
		return capacity==null || capacity==0 ? 0L : capacity;
	}

	public TapeCartridge setCapacity(final Long capacity)
	{
		this.capacity = capacity;
		return this;
	}

	/**
	 * A missing free space reads as 0, unlike getUsedSpace, which passes null through.
	 */
	public Long getFreeSpace()
	{
		return freeSpace==null ? 0L : freeSpace;
	}

	public TapeCartridge setFreeSpace(final Long freeSpace)
	{
		this.freeSpace = freeSpace;
		return this;
	}

	public Long getUsedSpace()
	{
		return usedSpace;
	}

	public TapeCartridge setUsedSpace(final Long usedSpace)
	{
		this.usedSpace = usedSpace;
		return this;
	}

	public Integer getBlockSize()
	{
		return blockSize;
	}

	public TapeCartridge setBlockSize(final Integer blockSize)
	{
		this.blockSize = blockSize;
		return this;
	}

    /**
     * A cartridge of any type counts as cleaning once a cleaning mark date is set.
     */
    public boolean isCleaningCartridge()
    {
        return TAPE_CARTRIDGE_TYPE.CLEANING == getType() || getMarkedAsCleaningDate()!=null;
    }

    /**
     * A protection date makes a cartridge read-only whatever its type.
     */
    public boolean isReadOnlyCartridge()
    {
        return TAPE_CARTRIDGE_TYPE.READ_ONLY == getType() || getProtectedDate()!=null;
    }

	public boolean isMarkedAsFree()
	{
		return TAPE_CARTRIDGE_STATE.MARKED_AS_FREE == getState();
	}

	/**
	 * An AVAILABLE cartridge still counts as non-empty unless its contents are EMPTY.
	 */
	public boolean isEmpty()
	{
		return TAPE_CARTRIDGE_STATE.AVAILABLE == getState()
				&& TAPE_CARTRIDGE_CONTENTS.EMPTY == getContents();
	}

	/**
	 * Both the contents and the state must agree; numberOfBackups is not consulted. The state
	 * check matches BACKUP_STATES.
	 */
	public boolean hasBackups()
	{
		return TAPE_CARTRIDGE_CONTENTS.SUPPORTED == getContents()
				&& (TAPE_CARTRIDGE_STATE.BACKUP == getState() || TAPE_CARTRIDGE_STATE.BACKUP_FULL == getState());
	}

	/**
	 * Uses the trimmed barcode, so a cartridge with either a barcode or a UUID counts as
	 * identified.
	 */
	public boolean isIdentified()
	{
		return getBarcode()!=null || getUuid()!=null;
	}

	/**
	 * The total comes from the loaded backups, not from the stored usedSpace. A backup with no
	 * consumed size adds 0, and a null or empty list gives 0. Reading the lazy list needs an open
	 * session.
	 */
	public long getTotalSizeUsed()
	{
        long totalSizeUsed = 0;

		if (getTapeBackups() != null && getTapeBackups().size() > 0) {
			for (TapeBackup tapeBackup : getTapeBackups()) {
				totalSizeUsed +=  tapeBackup.getConsumedSize()==null ? 0 : tapeBackup.getConsumedSize();
			}

        }

        return totalSizeUsed;
	}

	/**
	 * Identity is the database id alone. Two unsaved cartridges with null ids compare equal, and
	 * the hash changes once the id is generated. Instances of different runtime classes are never
	 * equal because of the getClass check.
	 */
	@Override
	public boolean equals(final Object o)
	{
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final TapeCartridge that = (TapeCartridge) o;
		return Objects.equals(id, that.id);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(id);
	}

	/**
	 * Prints only column-backed fields, so it never touches the lazy device, location, pool or
	 * backup associations.
	 */
	@Override
    public String toString()
    {
        return "TapeCartridge{" +
		       "id=" + id +
		       ", uuid='" + uuid + '\'' +
		       ", previousUuid='" + previousUuid + '\'' +
		       ", name='" + name + '\'' +
		       ", barcode='" + barcode + '\'' +
			   ", label='" + label + '\'' +
                ", contents=" + contents +
                ", type=" + type +
                ", status=" + status +
				", state=" + state +
				", protectedDate=" + protectedDate +
				", retiredDate=" + retiredDate +
				", markedAsFreeDate=" + markedAsFreeDate +
				", markedAsCleaningDate=" + markedAsCleaningDate +
				", previousContainerVid='" + previousContainerVid + '\'' +
                ", overwritableAfter=" + overwritableAfter +
                ", lastWritten=" + lastWritten +
				", blockSize=" + blockSize +
				", capacity=" + capacity +
				", freeSpace=" + freeSpace +
                ", usedSpace=" + usedSpace +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }


	/**
	 * Generates a short representation of this TAPE_CARTRIDGE which can be used when reporting errors to support.
	 */
	public String toShortString()
	{
		// Reads fields directly, so the name appears as stored, without the UUID fallback.
		return "{ " +
				"uuid='" + uuid + '\'' +
				", previousUuid='" + previousUuid + '\'' +
				", name='" + name + '\'' +
				", barcode='" + barcode + '\'' +
				", status='" + status + '\'' +
				'}';
	}


	/**
	 * Reads the retirement, protection, free and cleaning marks together with overwritableAfter,
	 * the fields listed for erase checks.
	 */
	public String toStringForEraseChecking()
	{
		return "TapeCartridge{" +
					   "uuid='" + getUuid() + '\'' +
					   ", contents=" + contents +
					   ", type=" + type +
					   ", status=" + status +
					   ", state=" + state +
					   ", protectedDate=" + protectedDate +
					   ", retiredDate=" + retiredDate +
					   ", markedAsFreeDate=" + markedAsFreeDate +
					   ", markedAsCleaningDate=" + markedAsCleaningDate +
					   ", overwritableAfter=" + overwritableAfter +
					   '}';
	}


	/**
	 * Shows both UUIDs, because initializing can replace the UUID and keep the prior one in
	 * previousUuid.
	 */
	public String toStringForInitialize()
	{
		return "TapeCartridge{" +
					   "uuid='" + getUuid() + '\'' +
					   ", previousUuid='" + getPreviousUuid() + '\'' +
					   ", contents=" + contents +
					   ", type=" + type +
					   ", state=" + state +
					   ", blockSize=" + blockSize +
					   '}';
	}

}
