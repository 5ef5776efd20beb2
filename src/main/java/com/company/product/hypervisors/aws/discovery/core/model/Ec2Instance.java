/*
 * Persists one discovered EC2 instance as a JPA entity in aws_Ec2Instances and presents it through
 * the generic VirtualMachine contract used elsewhere. Plain attributes are filled through fluent
 * setters that return the instance, so calls can be chained. Region, subnet, availability zone,
 * volumes, interfaces, savepoints and tags are lazy associations, so derived methods such as
 * getCapacityKb, getNetworks, getHostNameOrIps and isAccessible navigate them and need them loaded
 * or a live session. The instance sits under its Region in the Hierarchical tree, and parent,
 * accessibility and discovery item are all resolved through that region.
 */
package com.company.product.hypervisors.aws.discovery.core.model;

import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.hypervisor.interfaces.DiscoveryItemAware;
import com.company.product.services.hypervisor.interfaces.LicensedUnitIdentifier;
import com.company.product.services.hypervisor.interfaces.VirtualHost;
import com.company.product.services.hypervisor.interfaces.VirtualMachine;
import com.company.product.services.hypervisor.interfaces.VmSummaryProvider;
import com.company.product.services.hypervisor.interfaces.VmVirtualDisk;
import com.company.product.services.hypervisor.interfaces.VmVirtualNic;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.savepoint.core.model.Savepoint;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.OrderBy;
import org.hibernate.annotations.Type;
import org.joda.time.DateTime;

@Entity
@Table(name = "aws_Ec2Instances")
@Access(AccessType.FIELD)
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Ec2Instance implements VirtualMachine, DiscoveryItemAware<AwsDiscoveryItem> {

    /**
     * These constants equal the Java field names (name, nameTag, instanceId, region, subnet,
     * state), not the capitalised physical column names such as "Name"; COLUMN_REGION and
     * COLUMN_SUBNET name association fields rather than plain columns.
     */
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NAME_TAG = "nameTag";
    public static final String COLUMN_INSTANCE_ID = "instanceId";
    public static final String COLUMN_REGION = "region";
    public static final String COLUMN_SUBNET = "subnet";
    public static final String COLUMN_STATE = "state";

    /**
     * The database assigns this on insert (IDENTITY strategy), so it stays null on a new instance
     * until it is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "Id")
    private Long id;

    @Basic
    @Column(name = "Uuid", nullable = false)
    private String uuid;

    @Basic
    @Column(name = "Name", nullable = false)
    private String name;

    @Basic
    @Column(name = "NameTag", nullable = true)
    private String nameTag;

    @Basic
    @Column(name = "InstanceId", nullable = false)
    private String instanceId;

    /**
     * Must be set before isAccessible is called, because that method dereferences it directly; the
     * column is also non-nullable.
     */
    @Basic
    @Column(name = "Condition", nullable = false)
    private Hierarchical.CONDITION condition;

    /**
     * getPowerState switches on this value, so a null state makes that switch, and isPoweredOn
     * with it, throw NullPointerException.
     */
    @Basic
    @Column(name = "State", nullable = false)
    private STATE state;

    @Basic
    @Column(name = "Size", nullable = false)
    private Long size;

    @Basic
    @Column(name = "MemorySize", nullable = false)
    private Long memorySize;

    @Basic
    @Column(name = "CoreCount", nullable = false)
    private Integer coreCount;

    /**
     * Mandatory lazy parent; getParent, getDiscoveryItem and isAccessible all go through it.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "RegionId", nullable = false)
    private Region region;

    @Column(name = "Added")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime added;

    @Column(name = "Updated")
    @Type(type = "com.company.product.utils.hibernate.date.PersistentDateTimeAsMillisLong")
    private DateTime updated;

    @Basic
    @Column(name = "PublicIp", nullable = true)
    private String publicIp;

    @Basic
    @Column(name = "PublicDns", nullable = true)
    private String publicDns;

    @Basic
    @Column(name = "PrivateIp", nullable = true)
    private String privateIp;

    @Basic
    @Column(name = "PrivateDns", nullable = true)
    private String privateDns;

    @Basic
    @Column(name = "InstanceType", nullable = false)
    private String instanceType;

    @Basic
    @Column(name = "VirtualizationType", nullable = false)
    private String virtualizationType;

    @Basic
    @Column(name = "Platform", nullable = true)
    private String platform;

    @Basic
    @Column(name = "MarketplaceId", nullable = true)
    private String marketplaceId;

    @Basic
    @Column(name = "KeyPairName", nullable = true)
    private String keyPairName;

    /**
     * Optional, but getNetworks reads its name whenever the instance has no subnet, so an instance
     * with neither would fail there.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "AvailabilityZoneId", nullable = true)
    private AvailabilityZone availabilityZone;

    /**
     * Optional; when it is null, getVpc returns null and getNetworks falls back to the
     * availability zone.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "SubnetId", nullable = true)
    private Subnet subnet;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "aws_Ec2InstanceSecurityGroups", joinColumns = @JoinColumn(name = "Id"))
    private List<SecurityGroup> securityGroups;

    /**
     * Lifecycle states, each paired with an upper-case text value; only SHUTTING_DOWN has a value
     * that differs from its constant name, using a hyphen ("SHUTTING-DOWN").
     */
    public enum STATE{

        PENDING("PENDING"),
        RUNNING("RUNNING"),
        SHUTTING_DOWN("SHUTTING-DOWN"),
        TERMINATED("TERMINATED"),
        STOPPING("STOPPING"),
        STOPPED("STOPPED");

        private String value;

        private STATE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return value;
        }

        /**
         * Upper-cases the input and compares it with each stored value, so "running" and
         * "shutting-down" match, but "shutting_down" returns null. Unknown text returns null
         * rather than throwing, and a null argument throws NullPointerException from toUpperCase.
         */
        public static STATE getByValue(String value) {
            value = value.toUpperCase();
            for (STATE val : values()) {
                if (val.getValue().equals(value)) {
                    return val;
                }
            }
            return null;
        }

        public boolean isPending() {
            return (this == PENDING);
        }
    }

    /**
     * Owned by the ec2Instance side of Volume; removing this instance cascades the removal to its
     * volumes, which load ordered by device. Starting with an empty list means a new instance
     * reports zero capacity, not null.
     */
    @OneToMany(mappedBy = "ec2Instance", cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
    @OrderBy(clause = "device")
    private List<Volume> volumes = new ArrayList<>(1);

    @OneToMany(mappedBy = "ec2Instance", cascade = CascadeType.REMOVE, fetch = FetchType.LAZY)
    @OrderBy(clause = "name")
    private List<NetworkInterface> networkInterfaces = new ArrayList<>(1);

    /**
     * Unidirectional, joined through Ec2InstanceId on the savepoint side, and loaded oldest first
     * by created, which getLastSavepoint relies on. Because of orphanRemoval, a savepoint taken
     * out of this list is deleted.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL, orphanRemoval = true)
    @JoinColumn(name = "Ec2InstanceId", nullable = true)
    @OrderBy(clause = "created ASC")
    private List<Savepoint> savepoints;

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "aws_Ec2InstanceTags", joinColumns = @JoinColumn(name = "Id"))
    private List<Tag> tags;

    /**
     * Stored address strings kept in aws_IpAddress, written by setIpAddresses and returned
     * unchanged by getIpAddresses. They are separate from collectIpAddresses, which builds a fresh
     * list from the address fields and interfaces.
     */
    @ElementCollection
    @CollectionTable(name = "aws_IpAddress", joinColumns = @JoinColumn(name = "Ec2InstanceId"))
    @Column(name="IpAddress")
    private List<String> ipAddress;

    @Override
    public Long getId() {
        return this.id;
    }

    public Ec2Instance setId(Long id) {
        this.id = id;
        return this;
    }

    @Override
    public String getUuid() {
        return this.uuid;
    }

    public Ec2Instance setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String getName() {
        return this.name;
    }

    public Ec2Instance setName(String name) {
        this.name = name;
        return this;
    }

    public String getNameTag() {
        return this.nameTag;
    }

    public Ec2Instance setNameTag(String nameTag) {
        this.nameTag = nameTag;
        return this;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public Ec2Instance setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public Region getRegion() {
        return this.region;
    }

    public Ec2Instance setRegion(Region region) {
        this.region = region;
        return this;
    }

    public STATE getState() {
        return this.state;
    }

    public Ec2Instance setState(STATE state) {
        this.state = state;
        return this;
    }

    public Long getSize() {
        return size;
    }

    public Ec2Instance setSize(Long size) {
        this.size = size;
        return this;
    }

    public Long getMemorySize() {
        return memorySize;
    }

    public Ec2Instance setMemorySize(Long memorySize) {
        this.memorySize = memorySize;
        return this;
    }

    public Integer getCoreCount(){
        return coreCount;
    }

    public Ec2Instance setCoreCount(Integer coreCount){
        this.coreCount = coreCount;
        return this;
    }

    @Override
    public DateTime getAdded() {
        return this.added;
    }

    public Ec2Instance setAdded(DateTime added) {
        this.added = added;
        return this;
    }

    @Override
    public DateTime getUpdated() {
        return this.updated;
    }

    @Override
    public Ec2Instance setUpdated(DateTime updated) {
        this.updated = updated;
        return this;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public Ec2Instance setPublicIp(String publicIp) {
        this.publicIp = publicIp;
        return this;
    }

    public String getPublicDns() {
        return publicDns;
    }

    public Ec2Instance setPublicDns(String publicDns) {
        this.publicDns = publicDns;
        return this;
    }

    public String getPrivateIp() {
        return privateIp;
    }

    public Ec2Instance setPrivateIp(String privateIp) {
        this.privateIp = privateIp;
        return this;
    }

    public String getPrivateDns() {
        return privateDns;
    }

    public Ec2Instance setPrivateDns(String privateDns) {
        this.privateDns = privateDns;
        return this;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public Ec2Instance setInstanceType(String instanceType) {
        this.instanceType = instanceType;
        return this;
    }

    public String getVirtualizationType() {
        return virtualizationType;
    }

    public Ec2Instance setVirtualizationType(String virtualizationType) {
        this.virtualizationType = virtualizationType;
        return this;
    }

    public String getPlatform() {
        return platform;
    }

    public Ec2Instance setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public String getMarketplaceId() {
        return marketplaceId;
    }

    public Ec2Instance setMarketplaceId(String marketplaceId) {
        this.marketplaceId = marketplaceId;
        return this;
    }

    /**
     * Checks only for null, so an empty marketplace id still counts as present.
     */
    public Boolean hasMarketplaceId() {
        return marketplaceId != null;
    }

    public String getKeyPairName() {
        return keyPairName;
    }

    public Ec2Instance setKeyPairName(String keyPairName) {
        this.keyPairName = keyPairName;
        return this;
    }

    public AvailabilityZone getAvailabilityZone() {
        return availabilityZone;
    }

    public Ec2Instance setAvailabilityZone(AvailabilityZone availabilityZone) {
        this.availabilityZone = availabilityZone;
        return this;
    }

    /**
     * Derived from the subnet, not stored on the instance, so with no subnet there is no VPC.
     */
    public Vpc getVpc() {
        return subnet == null ? null : subnet.getVpc();
    }

    public Subnet getSubnet() {
        return subnet;
    }

    public Ec2Instance setSubnet(Subnet subnet) {
        this.subnet = subnet;
        return this;
    }

    public List<SecurityGroup> getSecurityGroups() {
        return this.securityGroups;
    }

    public Ec2Instance setSecurityGroups(List<SecurityGroup> securityGroups) {
        this.securityGroups = securityGroups;
        return this;
    }

    public List<Volume> getVolumes() {
        return this.volumes;
    }

    public Ec2Instance setVolumes(List<Volume> volumes) {
        this.volumes = volumes;
        return this;
    }

    public List<NetworkInterface> getNetworkInterfaces() {
        return this.networkInterfaces;
    }

    public Ec2Instance setNetworkInterfaces(List<NetworkInterface> networkInterfaces) {
        this.networkInterfaces = networkInterfaces;
        return this;
    }

    public List<Tag> getTags() {
        return this.tags;
    }

    public Ec2Instance setTags(List<Tag> tags) {
        this.tags = tags;
        return this;
    }

    public Ec2Instance setIpAddresses(List<String> ipAddresses){
        this.ipAddress = ipAddresses;
        return this;
    }

    @Override
    public CommonConstants.HvType getHvType() {
        return CommonConstants.HvType.AWS;
    }

    /**
     * No hypervisor host is modelled for an EC2 instance, so callers always get null here.
     */
    @Override
    public VirtualHost getHost() {
        return null;
    }

    /**
     * Exposes the same volume list as getVolumes, typed as virtual disks.
     */
    @Override
    public List<? extends VmVirtualDisk> getVirtualDisks() {
        return getVolumes();
    }

    /**
     * Returns null rather than an empty list, unlike getVirtualNics, so callers must null-check
     * this result.
     */
    @Override
    public List<? extends com.company.product.services.hypervisor.interfaces.Volume> getVirtualVolumes() {
        return null;
    }

    @Override
    public List<? extends VmVirtualNic> getVirtualNics() {
        return Collections.emptyList();
    }

    /**
     * A one-element set that identifies the instance for licensing by hypervisor type, the
     * AWS_EC2INSTANCE type name, the uuid, the name and the id from InventoryTypeService.toVid.
     * String.valueOf turns a null uuid into the text "null" instead of throwing.
     */
    @Override
    public Set<LicensedUnitIdentifier> getLicensedUnitIdentifiers() {
        return CollectionUtils.set(
                new LicensedUnitIdentifier(
                        CommonConstants.HvType.AWS,
                        AwsConstants.TYPE.AWS_EC2INSTANCE.name(),
                        String.valueOf(uuid),
                        getName(),
                        InventoryTypeService.toVid(this)
                )
        );
    }

    /**
     * The plugin identifier is the AWS instance id, not the internal uuid or database id.
     */
    @Override
    public String getPluginIdentifier() {
        return getInstanceId();
    }

    @Override
    public List<Savepoint> getSavepoints() {
        return savepoints;
    }

    public void setSavepoints(List<Savepoint> savepoints) {
        this.savepoints = savepoints;
    }

    /**
     * Takes the last element, which is the newest given the created ASC load order. For example,
     * with [s1, s2, s3] the size is 3, the index is 2 and s3's uuid is returned. An empty or null
     * list gives null.
     */
    @Override
    public String getLastSavepointUuid() {
        return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1).getUuid();
    }

    @Override
    public Savepoint getLastSavepoint() {
        return savepoints == null || savepoints.size() == 0 ? null : savepoints.get(savepoints.size() - 1);
    }

    @Override
    public Hierarchical getParent() {
        return this.region;
    }

    /**
     * True only when this instance's condition is normal and the region chain above it is
     * accessible, recursing through Region up to its discovery item. The && short-circuits, so the
     * lazy region is not touched when the condition is not normal. A null condition or region
     * throws.
     */
    @Override
    public boolean isAccessible() {
        return this.condition.isNormal() && getParent().isAccessible();
    }

    @Override
    public Hierarchical.CONDITION getCondition() {
        return condition;
    }

    @Override
    public void setCondition(Hierarchical.CONDITION condition) {
        this.condition = condition;
    }

    /**
     * Sums each volume's capacity into a primitive long, so a null or empty list gives 0; the size
     * field is not used. For example, volumes of 8388608 KB and 1048576 KB give 9437184.
     */
    @Override
    public Long getCapacityKb() {
        long sizeInKb = 0;
        if (volumes != null) {
            for (Volume volume : volumes) {
                sizeInKb += volume.getCapacityInKb();
            }
        }
        return sizeInKb;
    }

    /**
     * Always returns CommonConstants.NO_DATA widened to long, because the entity holds no
     * allocation figure.
     */
    @Override
    public Long getAllocatedKb() {
        return (long) CommonConstants.NO_DATA;
    }

    /**
     * Only RUNNING maps to ON; every transitional or finished state, including PENDING and
     * STOPPING, maps to OFF. All six constants are listed, so the default branch is reached only
     * if a constant is added without a case here.
     */
    @Override
    public POWER_STATE getPowerState() {
        POWER_STATE powerState;

        switch (state) {
            case RUNNING:
                powerState = VmSummaryProvider.POWER_STATE.ON;
                break;
            case STOPPING:
            case SHUTTING_DOWN:
            case STOPPED:
            case PENDING:
            case TERMINATED:
                powerState = VmSummaryProvider.POWER_STATE.OFF;
                break;
            default:
                throw new FeatureNotSupportedException();
        }

        return powerState;
    }

    @Override
    public Collection<String> getStorages() {
        return Collections.emptyList();
    }

    /**
     * With a VPC, the result is [VPC name, subnet name]; without one, it is the availability zone
     * name alone. Since the VPC comes from the subnet, the first branch always has a subnet, but
     * the second needs an availability zone to be set.
     */
    @Override
    public Collection<String> getNetworks() {
        List<String> networks = new ArrayList<>();
        if (this.getVpc() != null) {
            networks.add(this.getVpc().getName());
            networks.add(this.getSubnet().getName());
        } else {
            networks.add(this.getAvailabilityZone().getName());
        }

        return networks;
    }

    @Override
    public String getSubType() {
        return null;
    }

    /**
     * Replication is not modelled for EC2 instances; both the getter and the setter throw
     * FeatureNotSupportedException.
     */
    @Override
    public REPLICATION_STATE getReplicationState() {
        throw new FeatureNotSupportedException();
    }

    @Override
    public void setReplicationState(REPLICATION_STATE replicationState) {
        throw new FeatureNotSupportedException();
    }

    /**
     * Passes the four address fields to CommonUtils.firstNonEmpty in the order public IP, public
     * DNS, private IP, private DNS, and that order decides which one is preferred.
     */
    public String getHostNameOrIp() {
        return CommonUtils.firstNonEmpty(getPublicIp(), getPublicDns(), getPrivateIp(), getPrivateDns());
    }

    public List<String> getHostNameOrIps() {
        Set<String> hostNameOrIps = new LinkedHashSet<>(3);
        if (!StringUtils.isEmpty(publicIp)) {
            hostNameOrIps.add(publicIp);
        }
        if (!StringUtils.isEmpty(publicDns)) {
            hostNameOrIps.add(publicDns);
        }
        if (!StringUtils.isEmpty(privateIp)) {
            hostNameOrIps.add(privateIp);
        }
        if (networkInterfaces != null) {
            for (NetworkInterface networkInterface : networkInterfaces) {
                hostNameOrIps.addAll(networkInterface.getPrivateIpAddresses());
            }
        }
        return new ArrayList<>(hostNameOrIps);
    }

    /**
     * Follows the same steps as getHostNameOrIps but leaves out the public DNS name, so only IP
     * fields and interface private addresses remain.
     */
    public List<String> collectIpAddresses() {
        Set<String> ipAddresses = new LinkedHashSet<>(3);
        if (!StringUtils.isEmpty(publicIp)) {
            ipAddresses.add(publicIp);
        }
        if (!StringUtils.isEmpty(privateIp)) {
            ipAddresses.add(privateIp);
        }
        if (networkInterfaces != null) {
            for (NetworkInterface networkInterface : networkInterfaces) {
                ipAddresses.addAll(networkInterface.getPrivateIpAddresses());
            }
        }
        return new ArrayList<>(ipAddresses);
    }

    /**
     * Inspects the list passed in, not the field. It returns true at the first volume whose root
     * flag is Boolean.TRUE, so a null flag counts as not root, and a null list gives false.
     */
    public boolean hasRootDisk(List<Volume> volumes) {
        boolean hasRootDisk = false;
        if (volumes != null) {
            for (Volume volume : volumes) {
                if (Boolean.TRUE.equals(volume.getIsRoot())) {
                    hasRootDisk = true;
                    break;
                }
            }
        }

        return hasRootDisk;
    }

    /**
     * Only the exact lower-case platform "windows" maps to WINDOWS; "Windows", any other value or
     * null gives UNKNOWN. No other OS type is ever returned.
     */
    @Override
    public OS_TYPE getOsType() {
        if (platform != null && platform.equals("windows")) {
            return VirtualMachine.OS_TYPE.WINDOWS;
        }
        return VirtualMachine.OS_TYPE.UNKNOWN;
    }

    @Override
    public boolean isWindowsPlatform() {
        return getOsType().equals(VirtualMachine.OS_TYPE.WINDOWS);
    }

    public boolean isRunning() {
        return STATE.RUNNING.equals(state);
    }

    /**
     * Delegates to the region, so it loads the lazy region and fails if none is set.
     */
    @Override
    public AwsDiscoveryItem getDiscoveryItem() {
        return getRegion().getDiscoveryItem();
    }

    @Override
    public boolean hasRootDisk() {
        return hasRootDisk(volumes);
    }

    @Override
    public boolean supportsRootDisk() {
        return true;
    }

    @Override
    public List<String> getIpAddresses() { return ipAddress; }

    @Override
    public boolean isReplica() {
        return false;
    }

    /**
     * Derived from getPowerState, so it throws in the same cases, such as a null state.
     */
    @Override
    public boolean isPoweredOn() {
        return POWER_STATE.ON.equals(getPowerState());
    }

    @Override
    public boolean supportsCbt() {
        return false;
    }

    @Override
    public Boolean getCbtEnabled() {
        return false;
    }

    /**
     * Matches a savepoint to this instance by exact, case-sensitive name equality rather than by
     * uuid. A savepoint without a name never matches, and a null argument throws.
     */
    @Override
    public boolean isSourceItemCandidate(Savepoint savepoint) {
        return savepoint.getName() != null && savepoint.getName().equals(getName());
    }

    /**
     * Uses only scalar fields, so printing an instance does not load any lazy association.
     */
    @Override
    public String toString() {
        return "Ec2Instance{" +
                "name='" + name + '\'' +
                ", uuid='" + uuid + '\'' +
                ", state='" + state + '\'' +
                ", instanceType='" + instanceType + '\'' +
                ", virtualizationType='" + virtualizationType + '\'' +
                ", platform='" + platform + '\'' +
                '}';
    }
}
