/*
 * Mutable Lombok bean describing one transporter for the API: address and ports, load, the
 * debug-logging cutoff, lifecycle state, locks, certificate, capability flags and one
 * deployment-info slot per platform. @Data generates accessors, equals, hashCode and toString over
 * every field, and chained setters return this, so new TransporterHostDto().setName(n).setPort(p)
 * works. Boxed fields can be null for unset, while primitive flags and counts default to false and
 * 0, so for those an unset value cannot be told apart from false or 0.
 */
package com.company.product.api.services.transporter.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.aws.transporter.dto.AwsDeploymentInfoDto;
import com.company.product.api.hypervisors.hyperv.transporter.dto.HypervDeploymentInfoDto;
import com.company.product.api.hypervisors.nutanix.transporter.dto.NutanixDeploymentInfoDto;
import com.company.product.api.hypervisors.oraclerman.transporter.dto.OracleRmanDeploymentInfoDto;
import com.company.product.api.hypervisors.physical.transporter.dto.PhysicalDeploymentInfoDto;
import com.company.product.api.hypervisors.proxmox.transporter.dto.ProxmoxDeploymentInfoDto;
import com.company.product.api.hypervisors.vmware.transporter.dto.VmwareDeploymentInfoDto;
import com.company.product.api.hypervisors.vmware.transporter.dto.VmwareIoFilterDaemonInfoDto;
import com.company.product.api.services.inventory.model.InventoryNode;

import java.sql.Time;
import java.util.Collection;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * A transporter: its address and ports, load, logging, state, the capabilities it reports, where
 * it is deployed, and its locks.
 */
@Data
@Accessors(chain = true)
public class TransporterHostDto {

    /**
     * Nothing in this class ties the chosen kind to which deployment-info field below is filled,
     * so several or none may be set.
     */
    public enum TYPE {
        GENERIC,
        AWS,
        UNIVERSAL,
        VMWARE,
        PHYSICAL,
        NUTANIX,
        VMAGENT,
        VMWARE_IO_FILTER_DAEMON
    }

    public enum LOGGING_LEVEL {
        AUTO,
        DEBUG
    }

    public enum STATUS {
        NONE,
        UPDATING,
        REFRESHING
    }

    /**
     * Held in changeStatus, a field apart from status, so an ongoing operation and a pending
     * change can both be recorded at once.
     */
    public enum CHANGE_STATUS {
        NONE,
        CREATE_PENDING,
        CHANGE_PENDING,
        DEPLOY_PENDING
    }

    public enum CERTIFICATE_STATUS {
        REJECTED,
        ACCEPTED
    }

    public enum DIRECT_CONNECT_TYPE {
        PASSIVE,
        ACTIVE
    }

    public enum DIRECT_CONNECT_STATUS {
        PENDING,
        ACCEPTED,
        FAILED
    }

    private Long id;

    private String vid;

    private String masterTenantVid;

    private String name;

    private String description;

    private TYPE type;

    private Boolean local;

    private String host;

    private Integer port;

    private String publicIp;

    private Integer publicPort;

    private Integer dataPortRangeStart;

    private Integer dataPortRangeEnd;

    private Integer loadFactor;

    private Integer additionalLoadFactor;

    /**
     * A primitive int, so it reads 0 when never set, unlike the nullable loadFactor and
     * additionalLoadFactor above.
     */
    private int currentTotalLoad;

    private Boolean preventModification;

    private String vmVid;

    private String credentialVid;

    // logging

    private LOGGING_LEVEL loggingLevel;

    /**
     * The cutoff's date, start time and timezone sit in three separate fields of different types
     * (Joda DateTime, java.sql.Time, String), and nothing here combines them.
     */
    private DateTime disableDebugLoggingDate;

    private Time disableDebugLoggingDateStartTime;

    private String disableDebugLoggingDateTimezone;

    /**
     * Boxed Boolean with an is prefix, so Lombok keeps the prefix and names the accessors
     * getIsExpiredDebugLoggingDate and setIsExpiredDebugLoggingDate.
     */
    private Boolean isExpiredDebugLoggingDate;

    // state

    private ApiConstants.STATE state;

    private STATUS status;

    private CHANGE_STATUS changeStatus;

    /**
     * Primitive boolean flags get Lombok getters named isX, for example isOutOfDate and
     * isWasEdited, while boxed Boolean fields get getX.
     */
    private boolean outOfDate;

    private boolean wasEdited;

    private boolean wasDiscoveredOnce;

    private boolean wasDeployed;

    private Boolean wasAutoPoweredOff;

    private Integer progress;

    private Long alertErrorCode;

    private String alertTitle;

    private String alertDescription;

    /**
     * Shared and exclusive locks are two independent flags, so as far as this class goes both can
     * be true at once.
     */
    private boolean lockedShared;

    private boolean lockedExclusive;

    private Collection<ApiConstants.LOCK_REASON> lockReasons;

    /**
     * Items that keep the transporter from being removed.
     */
    private InventoryNode[] blockingItems;

    // proxy, direct connect and pool

    private boolean proxyTransporter;

    private DIRECT_CONNECT_TYPE directConnectType;

    private DIRECT_CONNECT_STATUS directConnectStatus;

    /**
     * The pool is held by both name and id, and this class does not check that the two agree.
     */
    private String transporterPoolName;

    private Long transporterPoolId;

    /**
     * These two are boxed and may be null, whereas the capability flags further down are
     * primitives that default to false.
     */
    private Boolean allowVmwarevSphereCapability;

    private Boolean allowRepositoryManagementCapability;

    private boolean hasAssignedBackupRepositories;

    private boolean hasAssignedDiscoveryItems;

    private boolean hasAssignedNasDiscoveryItems;

    private int tenantCount;

    // runtime information and certificate

    private String version;

    private String os;

    private String fingerprint;

    private CERTIFICATE_STATUS certificate;

    /**
     * Start and end of the certificate's validity as Joda DateTime values; either may be null when
     * not set.
     */
    private DateTime notBefore;

    private DateTime notAfter;

    /**
     * Asks for the new certificate of the transporter to be accepted.
     */
    private boolean changeCertificate;

    private String preSharedKey;

    private String masterPassword;

    /**
     * All capability flags are primitive, so any capability not set reads as false.
     */
    private boolean vmwarevSphereSupport;

    private boolean msHypervSupport;

    private boolean nutanixSupport;

    private boolean awsEc2Support;

    private boolean repositoryManagementSupport;

    private boolean cifsShareSupport;

    private boolean nfsShareSupport;

    private boolean awsS3Support;

    private boolean hpeStoreOnceCatalystSupport;

    private boolean repositoryEncryptionSupport;

    private boolean windowsGuestsRecoverySupport;

    private boolean linuxGuestsRecoverySupport;

    private boolean flashVmBootSupport;

    private boolean saaSRepositorySupport;

    private boolean olrSupport;

    private boolean azureBlobSupport;

    private boolean directConnectSupport;

    private boolean freeBsd;

    private boolean executeCommandSupport;

    private boolean journalServiceSupport;

    private String journalServiceVersion;

    // deployment

    private VmwareDeploymentInfoDto vmwareDeploymentInfo;

    private VmwareIoFilterDaemonInfoDto vmwareIoFilterDaemonInfo;

    private AwsDeploymentInfoDto awsDeploymentInfo;

    private NutanixDeploymentInfoDto nutanixDeploymentInfo;

    private HypervDeploymentInfoDto hypervDeploymentInfo;

    private PhysicalDeploymentInfoDto physicalDeploymentInfo;

    private OracleRmanDeploymentInfoDto oracleRmanDeploymentInfo;

    private ProxmoxDeploymentInfoDto proxmoxDeploymentInfo;
}
