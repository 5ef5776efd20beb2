/*
 * Stores a snapshot of the identifiers a VM was discovered with, copied in from a VmIdentityInfo
 * and read back out as one. update copies every value onto the entity, and cloneVmIdentityInfo
 * builds a new VmIdentityInfo from the stored fields, so a fresh discovery can be compared with
 * the stored identity without holding the entity. The MAC list is the only value that changes
 * form: it is flattened into one string on the way in and split back into a list on the way out.
 */
package com.company.product.hypervisors.vmware.discovery.core.model;

import com.company.product.hypervisors.vmware.discovery.core.services.vm.VmIdentityInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The identity a VM was last discovered with, owned one-to-one by VirtualMachine and saved and
 * deleted with it. The MAC addresses are kept in device order, comma separated.
 */
@Entity
@Table(name = "vmware_VmsIdentityInfo")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class VirtualMachineIdentityInfo {

    /**
     * Used both to join and to split, so the list [aa, bb] is stored as "aa,bb".
     */
    private static final String MAC_SEPARATOR = ",";

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Name", nullable = true)
    private String name;

    @Basic
    @Column(name = "MorId", nullable = true)
    private String morId;

    @Basic
    @Column(name = "HwUuid", nullable = true)
    private String hwUuid;

    @Basic
    @Column(name = "InstanceUuid", nullable = true)
    private String instanceUuid;

    @Basic
    @Column(name = "LocationId", nullable = true)
    private String locationId;

    /**
     * VmPathName and MacAddresses allow 2048 characters; the other string columns take JPA's
     * default length of 255.
     */
    @Basic
    @Column(name = "VmPathName", nullable = true, length = 2048)
    private String vmPathName;

    @Basic
    @Column(name = "GuestId", nullable = true)
    private String guestId;

    @Basic
    @Column(name = "Version", nullable = true)
    private String version;

    @Basic
    @Column(name = "MacAddresses", nullable = true, length = 2048)
    private String macAddresses;

    @Basic
    @Column(name = "CustomUuid", nullable = true)
    private String customUuid;

    /**
     * A primitive boolean, so it reads false until update runs and is never null in the row.
     */
    @Basic
    @Column(name = "FtEnabled", nullable = false)
    private boolean ftEnabled;

    public VirtualMachineIdentityInfo() {
    }

    /**
     * The new entity has no id until persisted, so saving it inserts a fresh row.
     */
    public VirtualMachineIdentityInfo(VmIdentityInfo identityInfo) {
        update(identityInfo);
    }

    /**
     * Overwrites every field, nulls included, and keeps the id, so the same row is updated.
     */
    public void update(VmIdentityInfo identityInfo) {
        this.name = identityInfo.getName();
        this.morId = identityInfo.getMorId();
        this.hwUuid = identityInfo.getHwUuid();
        this.instanceUuid = identityInfo.getInstanceUuid();
        this.locationId = identityInfo.getLocationId();
        this.vmPathName = identityInfo.getVmPathName();
        this.guestId = identityInfo.getGuestId();
        this.version = identityInfo.getVersion();
        // String.join throws NullPointerException on a null list, so the source must supply a
        // list, possibly empty; an empty list is stored as an empty string.
        this.macAddresses = String.join(MAC_SEPARATOR, identityInfo.getMacAddresses());
        this.customUuid = identityInfo.getCustomUuid();
        this.ftEnabled = identityInfo.isFtEnabled();
    }

    /**
     * A detached copy of the stored identity.
     */
    public VmIdentityInfo cloneVmIdentityInfo() {
        // Goes through getMacAddresses, so the copy gets its own list instead of sharing state
        // with this entity.
        return new VmIdentityInfo(name, morId, hwUuid, instanceUuid, locationId, vmPathName, guestId, version,
                getMacAddresses(), customUuid, ftEnabled);
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getMorId() {
        return morId;
    }

    public String getHwUuid() {
        return hwUuid;
    }

    public String getInstanceUuid() {
        return instanceUuid;
    }

    public String getLocationId() {
        return locationId;
    }

    public String getVmPathName() {
        return vmPathName;
    }

    public String getGuestId() {
        return guestId;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Builds a new mutable list on every call, so edits to it never reach the stored string; a
     * null or empty column gives an empty list. String.split drops trailing empty pieces, so a
     * stored "aa,bb," gives [aa, bb].
     */
    public List<String> getMacAddresses() {
        return macAddresses == null || macAddresses.isEmpty() ? new ArrayList<>()
                : new ArrayList<>(Arrays.asList(macAddresses.split(MAC_SEPARATOR)));
    }

    public String getCustomUuid() {
        return customUuid;
    }

    public boolean isFtEnabled() {
        return ftEnabled;
    }

    @Override
    public String toString() {
        return "VirtualMachineIdentityInfo{" + cloneVmIdentityInfo() + ", id=" + id + '}';
    }
}
