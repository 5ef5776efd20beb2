/*
 * Persistent tape device entity, stored in one table for all subclasses and told apart by an
 * integer type column, that keeps each editable setting twice: the value in effect and a desired
 * value awaiting application. An edit fills the desired fields; areCriticalChanges reports whether
 * transporter, uuid, path or compression would change, applyEditChanges copies desired into
 * current, and rollbackEditChanges copies current back over desired. Health comes from the
 * attached StateInfo, read by isAccessible, getCondition, isOnline and getState. Equality rests on
 * the database id alone.
 */
package com.company.product.services.tape.device.core.model;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.core.state.Stateful;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.core.model.TargetTapeBackupStorage;
import com.company.product.services.tape.location.core.model.TapeLocation;
import com.company.product.services.tape.pool.core.model.TapeMediaPool;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.List;
import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.apache.commons.lang3.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

/**
 * Single-table inheritance: all subclasses share the TapeDevices table and the integer type column
 * tells the rows apart.
 */
@Entity
@Table(name = "TapeDevices")
@Access(AccessType.FIELD)
@Cache (usage = CacheConcurrencyStrategy.READ_WRITE)
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name="type", discriminatorType = DiscriminatorType.INTEGER)
public class TapeDevice implements Stateful, TargetTapeBackupStorage {

    // These strings match the ordinals of TYPE (TAPE_STANDALONE_DRIVE is 0, TAPE_LIBRARY is 1),
    // since the type field is an enum read by ordinal from the same discriminator column.
    public static final String TAPE_STANDALONE_DRIVE_TYPE_VALUE = "0";
    public static final String TAPE_LIBRARY_TYPE_VALUE = "1";
    // Each constant equals the name of a mapped field in this class, or for CARTRIDGES_ID_FIELD a
    // dotted path through cartridges, so renaming a field means changing its constant too.
    public static final String TYPE_FIELD = "type";
    public static final String UUID_FIELD = "uuid";
    public static final String ASSIGNED_TRANSPORTER_FIELD = "assignedTransporter";
    public static final String ASSIGNED_TRANSPORTER_DESIRED_FIELD = "assignedTransporterDesired";
    public static final String MEDIA_POOL_FIELD = "defaultMediaPool";
    public static final String LOCATION_FIELD = "location";
    public static final String PATH_FIELD = "path";
    public static final String CARTRIDGES_FIELD = "cartridges";
    public static final String CARTRIDGES_ID_FIELD = "cartridges.id";


    // Order matters: the type column holds the ordinal, so moving a constant would misread every
    // stored row; the same holds for TAPE_COMPRESSION in the compression columns.
    public enum TYPE { TAPE_STANDALONE_DRIVE, TAPE_LIBRARY }

    public enum TAPE_COMPRESSION { DISABLED, HARDWARE_BASED, SOFTWARE_BASED_FAST, SOFTWARE_BASED_MEDIUM, SOFTWARE_BASED_BEST }

    @Id @GeneratedValue(strategy = GenerationType.IDENTITY) @Column(name = "Id") private Long id;

    // Read-only mapping of the discriminator column: JPA never writes it from this field and there
    // is no setter, so its value comes only from the stored row.
    @Basic @Column(name = TYPE_FIELD, nullable = false, insertable=false, updatable=false) private TYPE type;

    @Basic @Column(name = "Name", nullable = false) private String name;
    // Each X / XDesired pair holds the value in effect and the value requested by a pending edit;
    // applyEditChanges and rollbackEditChanges move values between them.
    @Basic @Column(name = "NameDesired", nullable = true) private String nameDesired;
    @Basic @Column(name = "Uuid") private String uuid;
    @Basic @Column(name = "UuidDesired") private String uuidDesired;
    @Basic @Column(name = "DeviceName") private String deviceName;
    @Basic @Column(name = "DeviceNameDesired") private String deviceNameDesired;
    @Basic @Column(name = "Path") private String path;
    @Basic @Column(name = "PathDesired") private String pathDesired;
    @Basic @Column(name = "Compression", nullable = false) private TAPE_COMPRESSION compression;
    @Basic @Column(name = "CompressionDesired", nullable = true) private TAPE_COMPRESSION compressionDesired;

    // Block size has no desired counterpart, so applying or rolling back an edit never changes it.
    @Basic @Column(name = "BlockSize", nullable = false) private Integer blockSize;

    // Required, yet applyEditChanges copies assignedTransporterDesired over it, so the desired
    // value must be set before applying or the non-null column fails at flush.
    @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "AssignedTransporterId", nullable = false) private TransporterHost assignedTransporter; // Required
    @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "AssignedTransporterDesiredId", nullable = true) private TransporterHost assignedTransporterDesired;

    @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "TapeLocationId", nullable = true) private TapeLocation location;
    @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "TapeLocationDesiredId", nullable = true) private TapeLocation locationDesired;
    @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "TapeOfflineLocationId", nullable = true) private TapeLocation defaultOfflineLocation;
    @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "TapeOfflineLocationDesiredId", nullable = true) private TapeLocation defaultOfflineLocationDesired;


    @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "TapeMediaPoolId", nullable = true) private TapeMediaPool defaultMediaPool;
    @ManyToOne(fetch = FetchType.EAGER) @JoinColumn(name = "TapeMediaPoolDesiredId", nullable = true) private TapeMediaPool defaultMediaPoolDesired;

    // Cascade ALL: persisting, merging or removing the device does the same to its StateInfo,
    // which must exist because the join column is not nullable.
    @OneToOne (cascade = CascadeType.ALL, fetch = FetchType.EAGER) @JoinColumn (name = "StateInfoId", nullable = false) private StateInfo stateInfo;

    // Timestamps pass through a custom Hibernate type; added and updated are required, viewed may
    // be null.
    @Column(name = "Added", nullable = false) @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") private DateTime added;
    @Column(name = "Updated", nullable = false) @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") private DateTime updated;
    @Column(name = "Viewed") @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong") private DateTime viewed;

    // Inverse side owned by TapeCartridge.device: changing this list alone writes nothing, and
    // with orphanRemoval off, dropping a cartridge from it never deletes the cartridge.
    @OneToMany(mappedBy = "device", orphanRemoval = false, fetch = FetchType.LAZY) private List<TapeCartridge> cartridges;


    // The default media pool serves as the hierarchy parent, null when none is set.
    @Override public Hierarchical getParent() { return this.defaultMediaPool; }
    @Override public CONDITION getCondition() { return this.isAccessible() ? CONDITION.NORMAL : CONDITION.INACCESSIBLE; }
    // Condition is derived from state, so setting it is rejected with
    // FeatureNotSupportedException.
    @Override public void setCondition(CONDITION condition) { throw new FeatureNotSupportedException(); }
    // Accessible only with a StateInfo whose state is ok and whose change status is NONE; a device
    // with an ok state but CHANGE_PENDING is inaccessible, so getCondition reports INACCESSIBLE.
    @Override public boolean isAccessible() {
        return this.stateInfo != null && this.stateInfo.getState().isOk() && !this.stateInfo.getChangeStatus().hasChanges();
    }
    // Unlike isAccessible, this dereferences stateInfo and unboxes the attached Boolean directly,
    // so both must be set or a NullPointerException is thrown.
    @Override public boolean isOnline() { return this.getStateInfo().getAttached(); }

    @Override
    public Long getId() {
        return id;
    }
    public TapeDevice setId(Long id) {
        this.id = id;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    @Override
    public String getName() {
        return name;
    }
    public TapeDevice setName(String name) {
        this.name = name;
        return this;
    }

    @Override
    public String getUuid() {
        return uuid;
    }
    public TapeDevice setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public String getUuidDesired() {
        return uuidDesired;
    }
    public TapeDevice setUuidDesired(String uuidDesired) {
        this.uuidDesired = uuidDesired;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }
    public TapeDevice setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }
    public String getDeviceNameDesired() {
        return deviceNameDesired;
    }
    public TapeDevice setDeviceNameDesired(String deviceNameDesired) {
        this.deviceNameDesired = deviceNameDesired;
        return this;
    }

    // Current compression; applyEditChanges overwrites it from getCompressionDesired, so a null
    // desired value would fail the non-null Compression column.
    public TAPE_COMPRESSION getTapeCompression() {
        return compression;
    }
    public TapeDevice setTapeCompression(TAPE_COMPRESSION compression) {
        this.compression = compression;
        return this;
    }
    public TAPE_COMPRESSION getCompressionDesired() {
        return compressionDesired;
    }
    public TapeDevice setCompressionDesired(TAPE_COMPRESSION compressionDesired) {
        this.compressionDesired = compressionDesired;
        return this;
    }


    public Integer getBlockSize() {
        return blockSize;
    }
    public TapeDevice setBlockSize(Integer blockSize) {
        this.blockSize = blockSize;
        return this;
    }

    public TransporterHost getAssignedTransporter() {
        return assignedTransporter;
    }
    public TapeDevice setAssignedTransporter(TransporterHost assignedTransporter) {
        this.assignedTransporter = assignedTransporter;
        return this;
    }

    public TapeLocation getLocation() {
        return location;
    }
    public TapeDevice setLocation(TapeLocation location) {
        this.location = location;
        return this;
    }
    @Override
    public String getLocationName() {
        // A device without a location yields null instead of throwing.
        return this.location == null ? null : this.location.getName();
    }
    public TapeLocation getDefaultOfflineLocation() {
        return defaultOfflineLocation;
    }
    public TapeDevice setDefaultOfflineLocation(TapeLocation defaultOfflineLocation) {
        this.defaultOfflineLocation = defaultOfflineLocation;
        return this;
    }

    public TapeMediaPool getDefaultMediaPool() {
        return defaultMediaPool;
    }
    public TapeDevice setDefaultMediaPool(TapeMediaPool defaultMediaPool) {
        this.defaultMediaPool = defaultMediaPool;
        return this;
    }
    public TapeDevice setDefaultMediaPoolDesired(TapeMediaPool defaultMediaPoolDesired) {
        this.defaultMediaPoolDesired = defaultMediaPoolDesired;
        return this;
    }

    public TapeMediaPool getDefaultMediaPoolDesired() {
        return defaultMediaPoolDesired;
    }

    public StateInfo getStateInfo() {
        return stateInfo;
    }
    // Dereferences stateInfo without the null check isAccessible makes, so stateInfo must be set.
    @Override public STATE getState() {
        return this.stateInfo.getState();
    }
    public TapeDevice setStateInfo(StateInfo stateInfo) {
        this.stateInfo = stateInfo;
        return this;
    }

    public DateTime getAdded() {
        return added;
    }
    public TapeDevice setAdded(DateTime added) {
        this.added = added;
        return this;
    }
    @Override
    public DateTime getUpdated() {
        return updated;
    }
    public TapeDevice setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }
    public DateTime getViewed() {
        return viewed;
    }
    public TapeDevice setViewed(DateTime viewed) {
        this.viewed = viewed;
        return this;
    }

    public String getPath() {
        return path;
    }
    public TapeDevice setPath(String path) {
        this.path = path;
        return this;
    }
    public String getPathDesired() {
        return pathDesired;
    }
    public TapeDevice setPathDesired(String pathDesired) {
        this.pathDesired = pathDesired;
        return this;
    }

    public String getNameDesired() {
        return nameDesired;
    }
    public TapeDevice setNameDesired(String nameDesired) {
        this.nameDesired = nameDesired;
        return this;
    }

    public TransporterHost getAssignedTransporterDesired() {
        return assignedTransporterDesired;
    }
    public TapeDevice setAssignedTransporterDesired(TransporterHost assignedTransporterDesired) {
        this.assignedTransporterDesired = assignedTransporterDesired;
        return this;
    }
    public TapeLocation getLocationDesired() {
        return locationDesired;
    }
    public TapeDevice setLocationDesired(TapeLocation locationDesired) {
        this.locationDesired = locationDesired;
        return this;
    }
    public TapeLocation getDefaultOfflineLocationDesired() {
        return defaultOfflineLocationDesired;
    }
    public TapeDevice setDefaultOfflineLocationDesired(TapeLocation defaultOfflineLocationDesired) {
        this.defaultOfflineLocationDesired = defaultOfflineLocationDesired;
        return this;
    }

    public List<TapeCartridge> getCartridges() {
        return cartridges;
    }
    public TapeDevice setCartridges(List<TapeCartridge> cartridges) {
        this.cartridges = cartridges;
        return this;
    }
    // String.valueOf gives the enum constant name, or the text "null" when type is unset.
    @Override public String getTypeName() {
        return String.valueOf(this.type);
    }

    // Compares current and desired values with null-safe inequality (two nulls count as equal) for
    // transporter, uuid, path and compression only. Changing just the name, location or media pool
    // returns false, while a new path returns true.
    public boolean areCriticalChanges() {
        return ObjectUtils.notEqual(this.getAssignedTransporter(), this.getAssignedTransporterDesired()) ||
                ObjectUtils.notEqual(this.getUuid(), this.getUuidDesired()) ||
                ObjectUtils.notEqual(this.getPath(), this.getPathDesired()) ||
                ObjectUtils.notEqual(this.getTapeCompression(), this.getCompressionDesired());
    }
    // Copies all nine desired values into their current fields, nulls included, and returns this
    // for chaining. Name, transporter and compression map to non-null columns, so their desired
    // values must be filled first.
    public TapeDevice applyEditChanges() {
        return  this.setName(this.getNameDesired())
                    .setAssignedTransporter(this.getAssignedTransporterDesired())
                    .setUuid(this.getUuidDesired())
                    .setPath(this.getPathDesired())
                    .setDeviceName(this.getDeviceNameDesired())
                    .setTapeCompression(this.getCompressionDesired())
                    .setLocation(this.getLocationDesired())
                    .setDefaultOfflineLocation(this.getDefaultOfflineLocationDesired())
                    .setDefaultMediaPool(this.getDefaultMediaPoolDesired());
    }
    // Inverse of applyEditChanges: overwrites each desired field with its current value, so
    // afterwards areCriticalChanges is false and a later apply changes nothing.
    public TapeDevice rollbackEditChanges() {
        return  this.setNameDesired(this.getName())
                    .setAssignedTransporterDesired(this.getAssignedTransporter())
                    .setUuidDesired(this.getUuid())
                    .setPathDesired(this.getPath())
                    .setDeviceNameDesired(this.getDeviceName())
                    .setCompressionDesired(this.getTapeCompression())
                    .setLocationDesired(this.getLocation())
                    .setDefaultOfflineLocationDesired(this.getDefaultOfflineLocation())
                    .setDefaultMediaPoolDesired(this.getDefaultMediaPool());
    }

    // Saved instances compare by id, across subclasses too; an unsaved instance with a null id
    // equals only itself.
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TapeDevice)) return false;
        TapeDevice that = (TapeDevice)other;
        return this.id != null && this.id.equals(that.id);
    }

    // Hashes the id alone, consistent with equals; all unsaved instances share one hash, and the
    // hash changes once an id is assigned.
    @Override public int hashCode() {
        return Objects.hash(this.id);
    }

    @Override
    public String toString() {
        // Leaves out cartridges, stateInfo, both transporters and viewed, so printing never
        // touches the lazy cartridge list.
        return "TapeDevice{" +
                "id=" + id +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", nameDesired='" + nameDesired + '\'' +
                ", uuid='" + uuid + '\'' +
                ", uuidDesired='" + uuidDesired + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", deviceNameDesired='" + deviceNameDesired + '\'' +
                ", path='" + path + '\'' +
                ", pathDesired='" + pathDesired + '\'' +
                ", compression=" + compression +
                ", compressionDesired=" + compressionDesired +
                ", blockSize=" + blockSize +
                ", location=" + location +
                ", locationDesired=" + locationDesired +
                ", defaultOfflineLocation=" + defaultOfflineLocation +
                ", defaultOfflineLocationDesired=" + defaultOfflineLocationDesired +
                ", defaultMediaPool=" + defaultMediaPool +
                ", defaultMediaPoolDesired=" + defaultMediaPoolDesired +
                ", added=" + added +
                ", updated=" + updated +
                '}';
    }
    // Compact form with current values only: no desired fields and no timestamps.
    public String toShortString() {
        return "TapeDevice{" +
                "id=" + id +
                ", type=" + type +
                ", name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", path='" + path + '\'' +
                ", compression=" + compression +
                ", blockSize=" + blockSize +
                ", location=" + location +
                ", defaultOfflineLocation=" + defaultOfflineLocation +
                ", defaultMediaPool=" + defaultMediaPool +
                '}';
    }
}
