/*
 * Base of every listed recovery item, holding the fields that all kinds share. Each setter is
 * written by hand to return this base type so calls chain. Subclass setters return the subclass,
 * so a chain must call them before inherited ones: new EmailDto().setRead(true).setName(n)
 * compiles, but after setName only base setters are visible. Equality and hashing cover all nine
 * fields.
 */
package com.company.product.api.services.recovery.dto;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.joda.time.DateTime;

/**
 * An item that can be recovered: a disk, partition, file or folder, or an item of an application
 * (mail, calendar, contact, directory object, table row, site item). The type tells the kind of
 * item, as a number the client reads. The setters return the item, so calls can be chained.
 */
@Getter
@ToString
@EqualsAndHashCode
public abstract class RecoverableItemDto {

    private String uuid;

    private String name;

    private float type;

    /**
     * Type of a partition.
     */
    private String pType;

    private long size;

    private float flags;

    private DateTime modified;

    private String parentPath;

    private boolean disabledSelection;

    public RecoverableItemDto setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    public RecoverableItemDto setName(String name) {
        this.name = name;
        return this;
    }

    public RecoverableItemDto setType(float type) {
        this.type = type;
        return this;
    }

    /**
     * Spelled with a lowercase p to pair with setpType; callers and any mapping must use this
     * exact name.
     */
    public String getpType() {
        return pType;
    }

    public RecoverableItemDto setpType(String pType) {
        this.pType = pType;
        return this;
    }

    public RecoverableItemDto setSize(long size) {
        this.size = size;
        return this;
    }

    public RecoverableItemDto setFlags(float flags) {
        this.flags = flags;
        return this;
    }

    /**
     * A bare null literal passed to setModified does not compile, because it fits both this
     * overload and the Long one; cast it to choose one.
     */
    public RecoverableItemDto setModified(DateTime modified) {
        this.modified = modified;
        return this;
    }

    /**
     * The modification time as plugins give it for files and folders: seconds since the epoch.
     */
    public RecoverableItemDto setModified(Long modifiedSeconds) {
        // Seconds are scaled to the milliseconds the DateTime constructor expects, so 1500000000
        // becomes 1500000000000. A null input clears modified rather than failing on unboxing.
        this.modified = modifiedSeconds != null ? new DateTime(modifiedSeconds * 1000L) : null;
        return this;
    }

    public RecoverableItemDto setParentPath(String parentPath) {
        this.parentPath = parentPath;
        return this;
    }

    public RecoverableItemDto setDisabledSelection(boolean disabledSelection) {
        this.disabledSelection = disabledSelection;
        return this;
    }
}
