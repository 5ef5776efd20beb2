/*
 * Maps a library drive in the TapeLibraryDrives table, cached in Hibernate's second-level cache
 * with read-write concurrency. It adds uuid, path, device name and serial number to the shared
 * container columns and answers the Drive interface. Its own setters return TapeLibraryDrive,
 * while the inherited ones return the abstract type.
 */
package com.company.product.services.tape.device.library.core.model;

import com.company.product.services.i18n.Lang;
import com.company.product.services.tape.device.core.model.Drive;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A drive of a library, numbered by its index in the library's changer; the transporter reaches
 * it through its path.
 */
@Entity
@Table(name = "TapeLibraryDrives")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class TapeLibraryDrive extends AbstractTapeLibraryCartridgeContainer implements Drive {

    @Basic
    @Column(name = "Uuid")
    private String uuid;

    @Basic
    @Column(name = "Path")
    private String path;

    @Basic
    @Column(name = "DeviceName")
    private String deviceName;

    @Basic
    @Column(name = "SerialNumber")
    private String serialNumber;

    @Override
    public String getName() {
        // The name is the localized drive label with the index as its argument, so a drive with
        // index 2 gets the label filled with 2; a null index is passed as null.
        return Lang.get("services.tape.library.drive.name", getIndex());
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public TapeLibraryDrive setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getPath() {
        return path;
    }

    /**
     * Returns TapeLibraryDrive, so a chain such as setPath(p).setUuid(u) compiles only when these
     * setters come before inherited ones.
     */
    public TapeLibraryDrive setPath(String path) {
        this.path = path;
        return this;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public TapeLibraryDrive setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public TapeLibraryDrive setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    @Override
    public String toString() {
        // Leaves out the library, the inserted cartridge, the device name and the serial number,
        // so printing a drive never loads a lazy association.
        return "TapeLibraryDrive{id=" + getId() + ", index=" + getIndex() + ", path='" + path + '\'' + ", uuid='" + uuid + '\''
                + ", desired=" + getDesired() + '}';
    }
}
