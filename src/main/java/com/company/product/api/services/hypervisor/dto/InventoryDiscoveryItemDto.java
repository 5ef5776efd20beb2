/*
 * Flattens every kind of discovery item into one bean for inventory listings: the common discovery
 * fields come first, then connection, storage, cloud account, Office 365 and vCloud fields, most
 * of which stay null for kinds that don't use them. It repeats DiscoveryItemDto's fields except
 * confirmed, so a change to one may need the same change in the other. Lombok generates the
 * accessors and the chained setters.
 */
package com.company.product.api.services.hypervisor.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.hypervisors.vcloud.discovery.dto.VirtualCenterDiscoveryItemDto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A discovery item as the inventory lists it: the common fields of its discovery item and the
 * details of its hypervisor, of which each kind fills its own. id is the position in the list;
 * realId is the stored id.
 */
@Data
@Accessors(chain = true)
public class InventoryDiscoveryItemDto {

    /**
     * Primitive int and long, so both read 0 when never set.
     */
    private int id;
    private long realId;
    private String vid;
    private String masterVid;
    private String name;
    private ApiConstants.HvType hvType;
    private String itemTypeDisplay;
    private ApiConstants.STATE state;
    private ApiConstants.DISCOVERY_ITEM_STATUS status;
    private ApiConstants.DISCOVERY_ITEM_CHANGE_STATUS changeStatus;
    private Boolean preventModification;
    private Boolean locked;
    private Boolean confirmToProceed;
    private ApiConstants.DISCOVERY_ITEM_TRANSPORTER_CONFIRM_REASON confirmReason;
    private Boolean wasDiscoveredOnce;
    private Boolean wasEdited;
    private Integer progress;
    private String targetVid;
    private Integer hostCount;
    private Integer vmCount;
    private Integer vmTemplateCount;
    private String subType;
    private Long alertErrorCode;
    private String alertTitle;
    private String alertDescription;
    /**
     * Declared as Object, so any value can be stored; readers must cast it to whatever the filling
     * code puts there.
     */
    private Object type;
    private String host;
    private Integer port;
    private Integer sshPort;
    private String username;
    private String password;
    private String proxyTransporterVid;
    private Boolean skipHttpsListenerConfig;
    private String temporaryFileLocation;
    private Long sizeKb;
    private Boolean useExistingAgent;
    private String credentialVid;
    private ApiConstants.PROTOCOL_TYPE protocolType;
    private Integer volumeCount;
    private Integer snapshotCount;
    private String model;
    private String systemVersion;
    private String storageAccount;
    private ApiConstants.AZURE_STORAGE_ACCOUNT_TYPE storageAccountType;
    private Integer azureBlobContainerCount;
    private String tenantId;
    private String clientId;
    private String clientSecret;
    private String accessKey;
    /**
     * region holds one value and regions a list; each is set on its own and either may be null.
     */
    private String region;
    private List<String> regions;
    private String endpoint;
    private Integer bucketCount;
    private ApiConstants.OFFICE365_AUTH_TYPE authType;
    private String clientCertificateVid;
    private List<ApiConstants.OFFICE365_DISCOVERY_SERVICE> discoveryServices;
    private Integer mailboxCount;
    private Integer oneDriveCount;
    private Integer siteCount;
    private Integer teamCount;
    private Long sizeByte;
    /**
     * These two are primitives, so they read false for kinds that never set them, while the
     * Boolean flags above stay null.
     */
    private boolean enabledMfa;
    private boolean enabledTeamsExportApi;
    /**
     * vCenter entries reuse VirtualCenterDiscoveryItemDto, so one item can carry a nested list of
     * them; the list is null when unset.
     */
    private List<VirtualCenterDiscoveryItemDto> vCenterDtos;
    private Integer orgCount;
    private Integer vdcCount;
    private Integer vappCount;
}
