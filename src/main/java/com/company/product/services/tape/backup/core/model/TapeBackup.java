package com.company.product.services.tape.backup.core.model;

import com.company.product.services.core.model.Identifiable;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;

import java.util.Objects;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This class represents a copy of the savepoint from {@link com.company.product.services.backup.object.model.BackupObject} on the tape cartridge
 */
@Entity
@Table(name = "TapeBackups")
@Access(AccessType.FIELD)
public class TapeBackup implements Identifiable {
    /**
     * These must match the names of the savepoint and tapeCartridge fields below, since queries
     * refer to the fields by these strings.
     */
    public static final String FIELD_SAVEPOINT = "savepoint";
    public static final String FIELD_TAPE_CARTRIDGE = "tapeCartridge";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    /**
     * Device savepoint that is copied to tape cartridge
     */
    @ManyToOne
    @JoinColumn(name = "SavepointId", nullable = false)
    private Savepoint savepoint;

    /**
     * Tape cartridge that stores this copy
     */
    @ManyToOne
    @JoinColumn(name = "TapeCartridgeId", nullable = false)
    private TapeCartridge tapeCartridge;

    /**
     * Identifier of the entity inside the savepoint. This is used for storing the path to the file within folder savepoint in case
     * the savepoint was split to multiple tape backups. In any other case it'll be null
     */
    @Basic
    @Column(name = "InternalSavepointIdentifier", nullable = true)
    private String internalSavepointIdentifier;

    /**
     * Shows that this item is last part of the split savepoint; null if the savepoint was not split
     */
    @Basic
    @Column(name = "IsLast", nullable = true)
    private Boolean isLast = null;

    /**
     * Size of the backup item that is stored on the tape
     */
    @Basic
    @Column(name = "ConsumedSize", nullable = true)
    private Long consumedSize;

    /**
     * Uncompressed size of the backup items that have been written to this tape backup
     */
    @Basic
    @Column(name = "UncompressedSize", nullable = true)
    private Long uncompressedSize;

    /**
     * State of the tape backup
     */
    @Basic
    @Column(name = "CheckState", nullable = true)
    private Savepoint.CHECK_STATE checkState;

    /**
     * @return The identifier of this record
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * @return The name of the backup item that is stored on tape
     */
    @Override
    public String getName() {
        // Requires the savepoint to be set; all parts of a split savepoint report the same name.
        return getSavepoint().getName();
    }

    /**
     * @return The savepoint this record is created for
     */
    public Savepoint getSavepoint() {
        return savepoint;
    }

    /**
     * Sets {@link Savepoint}
     *
     * @param savepoint A savepoint that is stored on a tape
     * @return A current instance to use methods chains
     */
    public TapeBackup setSavepoint(Savepoint savepoint) {
        this.savepoint = savepoint;
        return this;
    }

    /**
     * @return {@link TapeCartridge} that stores this tape backup.
     */
    public TapeCartridge getTapeCartridge() {
        return tapeCartridge;
    }

    /**
     * Sets {@link TapeCartridge}
     *
     * @param tapeCartridge A tape cartridge used to hold a backup of backup object savepoint.
     * @return A current instance
     */
    public TapeBackup setTapeCartridge(TapeCartridge tapeCartridge) {
        this.tapeCartridge = tapeCartridge;
        return this;
    }

    /**
     * @return Internal identifier of the savepoint entity.
     */
    public String getInternalSavepointIdentifier() {
        return internalSavepointIdentifier;
    }

    /**
     * Sets internal savepoint identifier of the item in the savepoint.
     *
     * @param internalSavepointIdentifier An internal savepoint identifier
     * @return A current instance
     */
    public TapeBackup setInternalSavepointIdentifier(String internalSavepointIdentifier) {
        this.internalSavepointIdentifier = internalSavepointIdentifier;
        return this;
    }

    /**
     * @return In case a savepoint had been split to multiple records, shows if this is a last part.
     */
    public Boolean getLast() {
        return isLast;
    }

    /**
     * Sets {@link #isLast} that shows that this item is last part of the split savepoint
     *
     * @param last Flag that shows that this item is the last part of a split savepoint
     * @return A current instance
     */
    public TapeBackup setLast(Boolean last) {
        isLast = last;
        return this;
    }

    public Long getConsumedSize() {
        return consumedSize;
    }

    /**
     * Sets {@link #consumedSize}
     *
     * @param consumedSize A size that this item consumes on tape backup
     * @return A current instance for methods chain
     */
    public TapeBackup setConsumedSize(Long consumedSize) {
        this.consumedSize = consumedSize;
        return this;
    }

    public Long getUncompressedSize() {
        return uncompressedSize;
    }

    /**
     * Sets {@link #uncompressedSize}
     *
     * @param uncompressedSize Uncompressed size of the savepoint
     * @return A current instance for methods chain
     */
    public TapeBackup setUncompressedSize(Long uncompressedSize) {
        this.uncompressedSize = uncompressedSize;
        return this;
    }

    /**
     * @return A state of the savepoint that is stored on tape backup
     */
    public Savepoint.CHECK_STATE getCheckState() {
        // Rows with no stored check state read as NEUTRAL, so isInaccessible and isCorrupted are
        // false for them.
        if (checkState == null)
            return Savepoint.CHECK_STATE.NEUTRAL;

        return checkState;
    }

    /**
     * Sets {@link #checkState}
     *
     * @param checkState A state of the savepoint that had been observed by check operation
     * @return A current instance for methods chain
     */
    public TapeBackup setCheckState(Savepoint.CHECK_STATE checkState) {
        this.checkState = checkState;
        return this;
    }

    /**
     * isLast is null only for a savepoint that was not split, so any non-null value marks one part
     * of a split.
     */
    public boolean isPartial() {
        return getLast() != null;
    }

    /**
     * True for an unsplit backup and for the final part of a split one, so it holds exactly once
     * per savepoint copy when all parts are present.
     */
    public boolean isLastPartial() {
        return getLast() == null || (getLast() != null && getLast());
    }

    /**
     * The opposite of isPartial.
     */
    public boolean isFullyPart() {
        return getLast() == null;
    }

    public boolean isInaccessible() {
        return getCheckState() == Savepoint.CHECK_STATE.NOT_FOUND;
    }

    public boolean isCorrupted() {
        return getCheckState() == Savepoint.CHECK_STATE.CORRUPTED;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (!(o instanceof TapeBackup))
            return false;

        TapeBackup that = (TapeBackup) o;
        // Equality ignores id, sizes and check state. Two parts of one savepoint on one cartridge
        // differ only by internalSavepointIdentifier or isLast.
        return Objects.equals(savepoint, that.savepoint) && Objects.equals(tapeCartridge, that.tapeCartridge) && Objects.equals(internalSavepointIdentifier, that.internalSavepointIdentifier) && Objects.equals(isLast, that.isLast);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields compared in equals, so equal objects always share a hash.
        // Parts of the same split savepoint all fall into one bucket.
        return Objects.hash(savepoint, tapeCartridge);
    }

    @Override
    public String toString() {
        // Requires savepoint and tapeCartridge to be set, because toShortString is called on both.
        return "TapeBackup{" +
                "id=" + id +
                ", name=" + getName() +
                ", isLast=" + isLast +
                ",\n savepoint={" + savepoint.toShortString() +
                ",\n tapeCartridge=" + tapeCartridge.toShortString() +
                "\n}";
    }
}
