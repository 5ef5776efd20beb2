/*
 * Translates the service layer's domain objects and enums into the plugin API's transfer types,
 * and maps a few plugin types back into domain types. Most methods are static toPluginType
 * overloads, chosen by argument types. Each one either switches one enum onto another and throws
 * FeatureNotSupportedException for values it does not list, or copies a transporter host, backup
 * repository, credential, tape device or NAS item field by field into a new plugin object.
 * Overloads build on each other. Repository and NAS conversion reuse the transporter conversion.
 * Variants taking a GenericResolver convert first and then attach proxy details found through it.
 * The no-fingerprint variants blank the fingerprint after the base conversion. Hypervisor-specific
 * type mapping is delegated to per-hypervisor helper classes through a switch on HvType, and no
 * state is kept between calls.
 */
package com.company.product.services.core.facade;

import com.company.product.api.plugin.factory.PluginConstants;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.job.JobConstants;
import com.company.product.api.plugin.features.repository.RepositoryConstants;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.features.transporter.model.TransporterHostProxyInfo;
import com.company.product.api.plugin.plugins.vmware.common.Constants;
import com.company.product.constants.CommonConstants;
import com.company.product.constants.ResourceConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.plugin.AwsPluginDtoHelperService;
import com.company.product.hypervisors.hyperv.constants.HypervConstants;
import com.company.product.hypervisors.hyperv.plugin.HypervPluginDtoHelperService;
import com.company.product.hypervisors.nas.discovery.core.model.NasDiscoveryItem;
import com.company.product.hypervisors.nutanix.constants.NutanixConstants;
import com.company.product.hypervisors.nutanix.plugin.NutanixPluginDtoHelperService;
import com.company.product.hypervisors.office365.constants.Office365Constants;
import com.company.product.hypervisors.office365.plugin.Office365PluginDtoHelperService;
import com.company.product.hypervisors.physical.constants.PhysicalConstants;
import com.company.product.hypervisors.physical.plugin.PhysicalPluginDtoHelperService;
import com.company.product.hypervisors.proxmox.constants.ProxmoxConstants;
import com.company.product.hypervisors.proxmox.plugin.ProxmoxPluginDtoHelperService;
import com.company.product.hypervisors.vcloud.constants.VcloudConstants;
import com.company.product.hypervisors.vcloud.plugin.VcloudPluginDtoHelperService;
import com.company.product.hypervisors.vmware.constants.VmwareConstants;
import com.company.product.hypervisors.vmware.plugin.VmwarePluginDtoHelperService;
import com.company.product.services.backup.repository.model.BackupRepository;
import com.company.product.services.certificate.core.model.Certificate;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.core.model.HasTypeId;
import com.company.product.services.credential.core.model.Credential;
import com.company.product.services.hypervisor.interfaces.storage.BackupObjectStorage;
import com.company.product.services.job.management.core.model.Job;
import com.company.product.services.job.management.core.model.JobOptions;
import com.company.product.services.tape.cartridge.core.model.TapeCartridge;
import com.company.product.services.tape.device.drive.core.model.TapeDrive;
import com.company.product.services.tape.device.library.core.model.TapeLibrary;
import com.company.product.services.tape.device.library.core.model.TapeLibraryDrive;
import com.company.product.services.transporter.transporterHost.model.TransporterHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring bean, yet every member is static and the class has no fields, so
 * injection gives callers nothing beyond the static calls.
 */
@Service
public class PluginDtoHelperService {
   
    
    /**
     * Maps each hypervisor kind onto the plugin kind of the same name; for example HvType.NUTANIX
     * yields PLUGIN_TYPE.NUTANIX. A null hvType fails with NullPointerException at the switch, and
     * any constant not listed here reaches the default branch.
     */
    public static PluginConstants.PLUGIN_TYPE toPluginType(com.company.product.constants.CommonConstants.HvType hvType){
        PluginConstants.PLUGIN_TYPE type;
        
        switch(hvType){
            case VMWARE:
                type = PluginConstants.PLUGIN_TYPE.VMWARE;
                break;
                
            case AWS:
                type = PluginConstants.PLUGIN_TYPE.AWS;
                break;
            
            case HYPERV:
                type = PluginConstants.PLUGIN_TYPE.HYPERV;
                break;
                
            // NONE is the one case whose name changes: it becomes UNIVERSAL.
            case NONE:
                type = PluginConstants.PLUGIN_TYPE.UNIVERSAL;
                break;
                
            case PHYSICAL:
                type = PluginConstants.PLUGIN_TYPE.PHYSICAL;
                break;
                
            case NUTANIX:
                type = PluginConstants.PLUGIN_TYPE.NUTANIX;
                break;
                
            case OFFICE365:
                type = PluginConstants.PLUGIN_TYPE.OFFICE365;
                break;
                
            case VCLOUD:
                type = PluginConstants.PLUGIN_TYPE.VCLOUD;
                break;
                
            case NAS:
                type = PluginConstants.PLUGIN_TYPE.NAS;
                break;
            case PROXMOX:
            	type = PluginConstants.PLUGIN_TYPE.PROXMOX;
                break;
            default:
                throw new FeatureNotSupportedException("unknown hypervisor type " + hvType);
        }
        return type;
    }
    
    
    /**
     * Only the two recovery types listed are translated; any other value throws, and a null
     * argument fails at the switch with NullPointerException.
     */
    public static JobConstants.RECOVERY_TYPE toPluginType(JobOptions.RECOVERY_TYPE recoveryType){
        switch (recoveryType) {
            case SYNTHETIC:
                return JobConstants.RECOVERY_TYPE.SYNTHETIC;
                
            case PRODUCTION:
                return JobConstants.RECOVERY_TYPE.PRODUCTION;
                
            default:
                throw new FeatureNotSupportedException("unknown type " + recoveryType);
        }
    }
    
    
    /**
     * The address comes from getHostBaseOnActiveDirectConnect and the port is always getPort, with
     * no internal-port substitution. The host's runtime info must be present, because the key,
     * fingerprint and UUID are read from it. A null host returns null, and no proxy info is
     * attached here.
     */
    public static TransporterHostInfo toPluginType(TransporterHost transporterHost) {
        if (transporterHost == null) {
            return null;
        }

        // The constructor is positional, so the order of these fifteen arguments must match the
        // parameter order of TransporterHostInfo exactly.
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                transporterHost.getName(),
                transporterHost.getHostBaseOnActiveDirectConnect(),
                transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()), 
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                transporterHost.getIsProxyTransporter(),
                transporterHost.getPublicIp(),
                transporterHost.getPublicPort(),
                transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(),
                transporterHost.getInternalPort());

        // The constructor takes no Linux flag or internal IP, so they are set afterwards. Only
        // this builder and the methods that delegate to it set them; the proxy, credential,
        // repository and tape builders leave both unset.
        transporterHostInfo.setLinuxTransporter(transporterHost.isLinuxTransporter());
        transporterHostInfo.setInternalIp(transporterHost.getInternalIp());

        return transporterHostInfo;
    }
    
    
    /**
     * Converts the host first, then asks it for a proxy transporter through the resolver. Proxy
     * info is attached only when a proxy is found, and any exception from the lookup propagates to
     * the caller.
     */
    public static TransporterHostInfo toPluginType(GenericResolver gr, TransporterHost transporterHost) throws Exception {
        TransporterHostInfo transporterHostInfo = toPluginType(transporterHost);
        // Skipping the lookup for a null host avoids calling a method on null; the null result
        // from the base conversion is returned unchanged.
        TransporterHost proxytrans = transporterHost == null ? null
                : transporterHost.getProxyTransporterFromDeploymentInfo(gr);
        if (proxytrans != null) {
            transporterHostInfo.setTransporterHostProxyInfo(proxytrans.toTransporterHostProxyInfo());
        }
        return transporterHostInfo;
    }

    /**
     * Unlike toPluginType(TransporterHost), the caller supplies the proxy directly, so no resolver
     * lookup or checked exception is involved. The Linux flag and internal IP are not set on the
     * result.
     */
    public static TransporterHostInfo toPluginTypeWithProxy(TransporterHost transporterHost,
            TransporterHost proxyTransporterHost) {
        if (transporterHost == null) {
            return null;
        }
        // For an active-direct-connect host that has an internal port, that port replaces getPort.
        // For example, port 9000 and internal port 9001 give 9001; with active direct connect off,
        // or an internal port of null, the result is 9000. The internal port is still passed
        // separately as the last argument.
        TransporterHostInfo transporterHostInfo =  new TransporterHostInfo(
                transporterHost.getName(),
                transporterHost.getHostBaseOnActiveDirectConnect(),
                transporterHost.isActiveDirectConnect() && transporterHost.getInternalPort() != null ? transporterHost.getInternalPort() : transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()), 
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                transporterHost.getIsProxyTransporter(),
                transporterHost.getPublicIp(),
                transporterHost.getPublicPort(),
                transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(),
                transporterHost.getInternalPort());
        // When the proxy is null, proxy info is simply left unset rather than cleared.
        if(Objects.nonNull(proxyTransporterHost)) {
            transporterHostInfo.setTransporterHostProxyInfo(toTransporterHostProxyInfo(proxyTransporterHost));
        }
        return transporterHostInfo;
    }
    
    
    /**
     * When the host is non-null, the credential must be non-null too, because isPrivateKey is
     * called on it straight away. The branch chooses which constructor to use: key-based
     * credentials pass username, private key characters and key password; otherwise username and
     * password. The port is always getPort here.
     */
    public static TransporterHostInfo toPluginType(TransporterHost transporterHost, Credential credential) {
        if (transporterHost == null) {
            return null;
        }

        // This branch assumes getPrivateKey is non-null whenever isPrivateKey is true, since
        // toCharArray is called on it without a check.
        if (credential.isPrivateKey()) {
            return new TransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    credential.getUsername(),
                    credential.getPrivateKey().toCharArray(),
                    credential.getKeyPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()), 
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    null,
                    transporterHost.getIsProxyTransporter(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort());
        }
        else {
            return new TransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    credential.getUsername(),
                    credential.getPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()), 
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    null,
                    transporterHost.getIsProxyTransporter(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort());
        }
    }

    /**
     * Combines the credential choice of the previous overload with the internal-port substitution
     * and caller-supplied proxy of toPluginTypeWithProxy. Both branches attach the proxy in the
     * same way and differ only in the credential arguments.
     */
    public static TransporterHostInfo toPluginTypeWithProxy(TransporterHost transporterHost,
            Credential credential, TransporterHost proxyTransporterHost) {
        if (transporterHost == null) {
            return null;
        }
        if (credential.isPrivateKey()) {
            TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.isActiveDirectConnect() && transporterHost.getInternalPort() != null ? transporterHost.getInternalPort() : transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    credential.getUsername(),
                    credential.getPrivateKey().toCharArray(),
                    credential.getKeyPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()), 
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    null,
                    transporterHost.getIsProxyTransporter(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort());
            if(Objects.nonNull(proxyTransporterHost)) {
                transporterHostInfo.setTransporterHostProxyInfo(toTransporterHostProxyInfo(proxyTransporterHost));
            }
            return transporterHostInfo;
        } else {
            TransporterHostInfo transporterHostInfo =  new TransporterHostInfo(
                    transporterHost.getName(),
                    transporterHost.getHostBaseOnActiveDirectConnect(),
                    transporterHost.isActiveDirectConnect() && transporterHost.getInternalPort() != null ? transporterHost.getInternalPort() : transporterHost.getPort(),
                    transporterHost.getDataPortRangeStart(),
                    transporterHost.getDataPortRangeEnd(),
                    transporterHost.getLoadFactor(),
                    credential.getUsername(),
                    credential.getPassword(),
                    DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()), 
                    transporterHost.getRuntimeInfo().getKeyInBytes(),
                    transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                    null,
                    transporterHost.getIsProxyTransporter(),
                    transporterHost.getPublicIp(),
                    transporterHost.getPublicPort(),
                    transporterHost.getRuntimeInfo().getUuid(),
                    transporterHost.isActiveDirectConnect(),
                    transporterHost.getInternalPort());
            if(Objects.nonNull(proxyTransporterHost)) {
                transporterHostInfo.setTransporterHostProxyInfo(toTransporterHostProxyInfo(proxyTransporterHost));
            }
            return transporterHostInfo;
        }
    }
    
    
    /**
     * Clears the fingerprint after a full conversion, so every other field stays as
     * toPluginType(TransporterHost) sets it, including the Linux flag and internal IP. The null
     * check is repeated here because setFingerprint would otherwise be called on a null result.
     */
    public static TransporterHostInfo toPluginTypeNoFingerprint(TransporterHost transporterHost) {
        if (transporterHost == null) {
            return null;
        }
        TransporterHostInfo pluginTransporter = toPluginType(transporterHost);
        pluginTransporter.setFingerprint(null);
        return pluginTransporter;            
    }

    /**
     * Same as toPluginTypeNoFingerprint, but built on toPluginTypeWithProxy. The port substitution
     * and proxy info therefore apply, and the Linux flag and internal IP stay unset.
     */
    public static TransporterHostInfo toPluginTypeNoFingerprintWithProxy(TransporterHost transporterHost,
            TransporterHost proxyTransporterHost) {
        if (transporterHost == null) {
            return null;
        }
        TransporterHostInfo pluginTransporter = toPluginTypeWithProxy(transporterHost, proxyTransporterHost);
        pluginTransporter.setFingerprint(null);
        return pluginTransporter;            
    }
    
    
    /**
     * Most repository types map to the plugin type of the same name; three source types collapse
     * into LOCAL. A null type fails at the switch with NullPointerException.
     */
    public static RepositoryConstants.TYPE toPluginType(BackupRepository.TYPE type){
        switch (type) {
            case SHARE:
                return RepositoryConstants.TYPE.SHARE;
                
            case AMAZON_EBS:
		// EBS backup repositories are represented by the local repository type
            case LOCAL:
            // SAAS falls through to the same return, so LOCAL, AMAZON_EBS and SAAS all yield
            // RepositoryConstants.TYPE.LOCAL, and the plugin side cannot tell them apart.
            case SAAS:
                return RepositoryConstants.TYPE.LOCAL;
                
            case NFS_SHARE:
                return RepositoryConstants.TYPE.NFS_SHARE;

            case AMAZON_S3:
                return RepositoryConstants.TYPE.AMAZON_S3;  
                
            case WASABI:
                return RepositoryConstants.TYPE.WASABI;
                
            case AZURE_BLOB:
                return RepositoryConstants.TYPE.AZURE_BLOB;
                
            case BACKBLAZE:
                return RepositoryConstants.TYPE.BACKBLAZE;
                
            case S3_COMPATIBLE:
                return RepositoryConstants.TYPE.S3_COMPATIBLE;
                
            case DEDUPLICATION_APPLIANCE:
                return RepositoryConstants.TYPE.DEDUPLICATION_APPLIANCE;
                
            case FEDERATED:
                return RepositoryConstants.TYPE.FEDERATED;
                
            default:
                throw new FeatureNotSupportedException("unknown repository type " + type);
        }
    }
    
    
    /**
     * There is no null guard here, unlike the device-type overload, so a null data storage type
     * throws NullPointerException at the switch.
     */
    public static RepositoryConstants.DATA_STORAGE_TYPE toPluginType(BackupRepository.DATA_STORAGE_TYPE dataStorageType){
        switch (dataStorageType) {
            case FOREVER_INCREMENTAL:
                return RepositoryConstants.DATA_STORAGE_TYPE.FOREVER_INCREMENTAL;
                
            case INCREMENTAL_WITH_FULL_BACKUPS:
                return RepositoryConstants.DATA_STORAGE_TYPE.INCREMENTAL_WITH_FULL_BACKUPS;
                
            case SAAS_REPOSITORY:
                return RepositoryConstants.DATA_STORAGE_TYPE.SAAS_REPOSITORY;
                
            default:
                throw new FeatureNotSupportedException("unknown data storage type " + dataStorageType);
        }
    }
    
    
    /**
     * A null device type is passed through as null instead of reaching the switch, so repositories
     * without a device type convert without error. Each of the three listed device types maps to
     * the plugin constant of the same name.
     */
    public static RepositoryConstants.DEVICE_TYPE toPluginType(BackupRepository.DEVICE_TYPE deviceType){
        if (deviceType == null) {
            return null;
        }

        switch (deviceType) {
            case DELL_EMC:
                return RepositoryConstants.DEVICE_TYPE.DELL_EMC;
                
            case HPE:
                return RepositoryConstants.DEVICE_TYPE.HPE;
                
            case NEC_HYDRASTOR:
                return RepositoryConstants.DEVICE_TYPE.NEC_HYDRASTOR;
               
            default:
                throw new FeatureNotSupportedException("unknown device type " + deviceType);
        }
    }
    
    
    /**
     * Turns a plugin-side type back into a domain HasTypeId, casting it to the hypervisor-specific
     * constant class chosen by hvType. A type from a different hypervisor's enum fails with
     * ClassCastException. A null type returns null before hvType is examined. NONE uses
     * toCommonType, and HvType values without a case, such as NAS, throw.
     */
    public static HasTypeId fromPluginType(CommonConstants.HvType hvType, PluginConstants.PluginType type){
        if (type == null) {
            return null;
        }
        
        HasTypeId result;
        
        switch (hvType) {
            case VMWARE:
                result = VmwarePluginDtoHelperService.toVmwareType((Constants.TYPE) type);
                break;
                
            case AWS:
                result = AwsPluginDtoHelperService.toAwsType((com.company.product.api.plugin.plugins.aws.common.Constants.TYPE) type);
                break;
             
            case HYPERV:
                result = HypervPluginDtoHelperService.toHypervType((com.company.product.api.plugin.plugins.hyperv.common.Constants.TYPE) type);
                break;
                
            case NONE:
                // The cast through Object lets the cast compile where the compiler treats the two
                // types as unrelated; the runtime type check still applies. The OFFICE365 and
                // PROXMOX cases below use the same detour.
                result = toCommonType((PluginConstants.TYPE) (Object) type);
                break;
                
            case PHYSICAL:
                result = PhysicalPluginDtoHelperService.toPhysicalType((com.company.product.api.plugin.plugins.physical.common.Constants.TYPE) type);
                break;
            
            case NUTANIX:
                result = NutanixPluginDtoHelperService.toNutanixType((com.company.product.api.plugin.plugins.nutanix.common.Constants.TYPE) type);
                break;
            case OFFICE365:
                result = Office365PluginDtoHelperService.toOffice365Type((com.company.product.api.plugin.plugins.office365.common.Constants.TYPE) (Object) type);
                break;
            case VCLOUD:
                result = VcloudPluginDtoHelperService.toVcloudType((com.company.product.api.plugin.plugins.vcloud.common.Constants.TYPE) type);
                break;
            case PROXMOX:
                result = ProxmoxPluginDtoHelperService.toProxmoxType((com.company.product.api.plugin.plugins.proxmox.common.Constants.TYPE) (Object) type);
                break;
            default:
                // Reached for any hvType not listed above. The message reports the plugin type
                // value, not the hypervisor kind.
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        
        return result;
    }
    
    
    /**
     * Handles the four generic plugin types that belong to no hypervisor and maps each to the
     * ResourceConstants type of the same name. Any other value throws, and null fails at the
     * switch.
     */
    public static HasTypeId toCommonType(PluginConstants.TYPE type) {
        HasTypeId result;
        
        switch (type) {
            case PENDING_TRANSPORTER_REQUEST:
                result = ResourceConstants.TYPE.PENDING_TRANSPORTER_REQUEST;
                break;
                
            case UNCOMMITTED_BACKUP_OBJECT:
                result = ResourceConstants.TYPE.UNCOMMITTED_BACKUP_OBJECT;
                break;
                
            case UNCOMMITTED_SAVEPOINT:
                result = ResourceConstants.TYPE.UNCOMMITTED_SAVEPOINT;
                break;
            
            case UNRELEASE_SAVEPOINT:
                result = ResourceConstants.TYPE.UNRELEASE_SAVEPOINT;
                break;

            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        
        return result;
    }
    
    
    /**
     * The reverse of fromPluginType: a domain type is cast to the hypervisor's constant enum and
     * handed to that hypervisor's helper. Neither NONE nor NAS has a case here, so both reach the
     * default and throw, even though fromPluginType accepts NONE.
     */
    public static PluginConstants.PluginType toPluginType(com.company.product.constants.CommonConstants.HvType hvType, HasTypeId type){
        if (type == null) {
            return null;
        }
        
        PluginConstants.PluginType result;
        
        switch (hvType) {
            case VMWARE:
                result = VmwarePluginDtoHelperService.toPluginType((VmwareConstants.TYPE) type);
                break;
                
            case AWS:
                result = AwsPluginDtoHelperService.toPluginType((AwsConstants.TYPE) type);
                break;

            case HYPERV:
                result = HypervPluginDtoHelperService.toPluginType((HypervConstants.TYPE) type);
                break;
                
            case PHYSICAL:
                result = PhysicalPluginDtoHelperService.toPluginType((PhysicalConstants.TYPE) type);
                break;
                
            case NUTANIX:
            	result = NutanixPluginDtoHelperService.toPluginType((NutanixConstants.TYPE)type);
            	break;
            case OFFICE365:
                result = Office365PluginDtoHelperService.toPluginType((Office365Constants.TYPE) type);
                break;
            case VCLOUD:
                result = VcloudPluginDtoHelperService.toPluginType((VcloudConstants.TYPE) type);
                break;
            case PROXMOX:
                result = ProxmoxPluginDtoHelperService.toPluginType((ProxmoxConstants.TYPE) type);
                break;
            default:
                throw new FeatureNotSupportedException("unknown type " + type);
        }
        
        return result;
    }
    
    
    /**
     * The useDesiredValues flag selects between the desired and current values of the host-related
     * settings. For example, a current path of /a and a desired path of /b give /b when the flag
     * is true and /a when it is false. The type, data storage type, compression, deduplication,
     * encryption, S3 settings and pinned key are the same in both branches.
     */
    public static PluginBackupRepository toPluginType(BackupRepository br, boolean useDesiredValues) {
        // Computed before branching because it makes the same desired-or-current choice for the
        // transporter host and the privilege flag.
        boolean runUnderElevatedPrivileges = canRunUnderElevatedPrivileges(br, useDesiredValues);
        PluginBackupRepository pbr;
        
        if (useDesiredValues) {
            // The Azure block-blob argument is true only when the desired blob type equals
            // BLOCK_BLOB, so a null type gives false. A null S3 CA-certificate flag becomes false,
            // which avoids unboxing a null Boolean.
            pbr = new PluginBackupRepository(
                    br.getId(),
                    br.getUuid(),
                    toPluginType(br.getDataStorageType()),
                    toPluginType(br.getTypeDesired()),
                    br.getPathDesired(),
                    br.getNameDesired(),
                    br.getUsernameDesired(),
                    br.getPasswordDesired(),
                    br.getAdvancedMountOptionsDesired(),
                    toPluginType(br.getDeviceTypeDesired()),
                    getHostInfo(br.getTransporterHostDesired()),
                    DtoHelperService.convertTo(RepositoryConstants.COMPRESSION.class, br.getCompression()),
                    br.getDeduplication(),
                    br.getEncryption(),
                    br.getEncryptionPassword(),
                    br.getEnforceExplicitFileSystemSyncDesired(),
                    runUnderElevatedPrivileges,
                    br.getMsTenantIdDesired() != null ? br.getMsTenantIdDesired() : null,
                    br.getBackupImmutabilitySupportDesired(),
                    br.isFederatedRepositoryMember(),
                    br.getAzureBlobTypeDesired() != null && br.getAzureBlobTypeDesired() == BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB, 
                    br.getS3UploadChunkSizeInMb(),
                    br.getS3DownloadChunkSizeInKb(),
                    br.getS3MinRetryDelayInSecond(),
                    br.getS3UseCaCertificate() != null ? br.getS3UseCaCertificate() : false
            );

            // The name is set again after construction, even though the constructor already
            // received the desired name.
            pbr.setName(br.getNameDesired());
            pbr.setPinnedKey(br.getPinnedKey());
        } else {
            // This branch still passes getTypeDesired and getNameDesired to the constructor. The
            // type therefore stays the desired one, and the name is replaced just below.
            pbr = new PluginBackupRepository(
                    br.getId(),
                    br.getUuid(),
                    toPluginType(br.getDataStorageType()),
                    toPluginType(br.getTypeDesired()),
                    br.getPath(),
                    br.getNameDesired(),
                    br.getUsername(),
                    br.getPassword(),
                    br.getAdvancedMountOptions(),
                    toPluginType(br.getDeviceType()),
                    getHostInfo(br.getTransporterHost()),
                    DtoHelperService.convertTo(RepositoryConstants.COMPRESSION.class, br.getCompression()),
                    br.getDeduplication(),
                    br.getEncryption(),
                    br.getEncryptionPassword(),
                    br.getEnforceExplicitFileSystemSync(),
                    runUnderElevatedPrivileges,
                    br.getMsTenantId() != null ? br.getMsTenantId() : null,
                    br.getBackupImmutabilitySupport(),
                    br.isFederatedRepositoryMember(),
                    br.getAzureBlobType() != null && br.getAzureBlobType() == BackupRepository.AZURE_BLOB_TYPE.BLOCK_BLOB,
                    br.getS3UploadChunkSizeInMb(),
                    br.getS3DownloadChunkSizeInKb(),
                    br.getS3MinRetryDelayInSecond(),
                    br.getS3UseCaCertificate() != null ? br.getS3UseCaCertificate() : false
            );
            // Overwrites the desired name given to the constructor with the current name, so the
            // current-values result carries getName.
            pbr.setName(br.getName());
            pbr.setPinnedKey(br.getPinnedKey());
        }
        return pbr;
    }
    
    
    /**
     * Builds the repository DTO, then looks up a proxy on whichever transporter host the flag
     * selects, either desired or current. That host must be non-null here, and resolver failures
     * propagate as Exception. Proxy info is attached to the repository's host info only when a
     * proxy is found.
     */
    public static PluginBackupRepository toPluginType(GenericResolver gr, BackupRepository br, boolean useDesiredValues) 
            throws Exception {
        PluginBackupRepository pbr = toPluginType(br, useDesiredValues);
        TransporterHost proxyTrans = null;
        if(useDesiredValues) {
            proxyTrans = br.getTransporterHostDesired().getProxyTransporterFromDeploymentInfo(gr);
        } else {
            proxyTrans = br.getTransporterHost().getProxyTransporterFromDeploymentInfo(gr);
        }
        if(proxyTrans !=null) {
            pbr.getHostInfo().setTransporterHostProxyInfo(toTransporterHostProxyInfo(proxyTrans));
        }
        
        return pbr;
    }

    
    /**
     * All three conditions must hold: the privilege flag is on, the selected transporter runs
     * FreeBSD, and the repository uses incremental-with-full-backups storage. For example, the
     * flag on with a non-FreeBSD transporter gives false. The host and flag come from the same
     * desired-or-current side.
     */
    private static boolean canRunUnderElevatedPrivileges(BackupRepository br, boolean useDesiredValues) {
        TransporterHost transporterHost = useDesiredValues ? br.getTransporterHostDesired() : br.getTransporterHost();
        boolean runUnderElevatedPrivileges = useDesiredValues ? br.getRunUnderElevatedPrivilegesDesired() : br.getRunUnderElevatedPrivileges();
        return runUnderElevatedPrivileges && 
               transporterHost.getRuntimeInfo().isFreeBsd() && 
               br.isIncrementalWithFullBackup();
    }
    
    
    /**
     * Dispatches on the runtime class, and only BackupRepository is converted. Tape cartridges and
     * every other implementation throw FeatureNotSupportedException. A null argument fails both
     * instanceof tests and also throws.
     */
    public static PluginBackupDataStorage toPluginType(BackupObjectStorage boStorage, boolean useDesiredValues){
        if (boStorage instanceof BackupRepository) {
            return toPluginType((BackupRepository) boStorage, useDesiredValues);
        }
        else if (boStorage instanceof TapeCartridge) {
            throw new FeatureNotSupportedException("backup object storage unsupported");
        }
        else {
            throw new FeatureNotSupportedException("backup object storage unsupported");
        }
    }
    
    
    /**
     * Same dispatch as the overload without a resolver, but routed to the variant that also
     * resolves and attaches proxy info.
     */
    public static PluginBackupDataStorage toPluginType(GenericResolver gr, BackupObjectStorage boStorage, boolean useDesiredValues) throws Exception {
        if (boStorage instanceof BackupRepository) {
            return toPluginType(gr, (BackupRepository) boStorage, useDesiredValues);
        }
        else if (boStorage instanceof TapeCartridge) {
            throw new FeatureNotSupportedException("backup object storage unsupported");
        }
        else {
            throw new FeatureNotSupportedException("backup object storage unsupported");
        }
    }    
    
    
    /**
     * Mirrors toPluginType(TransporterHost) but has no null guard and sets no Linux flag or
     * internal IP. It additionally sets the Java-transporter support flag from the runtime's
     * SaaS-repository support. The chained setter's return value is what gets returned.
     */
    private static TransporterHostInfo getHostInfo(TransporterHost transporterHost) {
        return new TransporterHostInfo(
                transporterHost.getName(),
                transporterHost.getHostBaseOnActiveDirectConnect(),
                transporterHost.getPort(),
                transporterHost.getDataPortRangeStart(),
                transporterHost.getDataPortRangeEnd(),
                transporterHost.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, transporterHost.getLoggingLevel()), 
                transporterHost.getRuntimeInfo().getKeyInBytes(),
                transporterHost.getRuntimeInfo().getFingerprintInBytes(),
                transporterHost.getIsProxyTransporter(),
                transporterHost.getPublicIp(),
                transporterHost.getPublicPort(),
                transporterHost.getRuntimeInfo().getUuid(),
                transporterHost.isActiveDirectConnect(),
                transporterHost.getInternalPort())
                .setSupportJavaTransporter(transporterHost.getRuntimeInfo().isSaaSRepositorySupport());
    }
    
    
    /**
     * The four-argument overload returns null for a null or empty address list, so a list holding
     * just "localhost" is passed to get a DTO back. The list is cleared in the finally block after
     * the call returns or throws.
     */
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential){
        List<String> dummyAddresses = new ArrayList<>(1);
        dummyAddresses.add("localhost");
         
        try {
            return toPluginType(credential, dummyAddresses, null);
        } finally {
            dummyAddresses.clear();
        }
    }
    
    /**
     * Same as the single-argument overload, but forwards the certificate so its bytes and password
     * reach the DTO.
     */
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential, Certificate certificate){
        List<String> dummyAddresses = new ArrayList<>(1);
        dummyAddresses.add("localhost");
        try {
            return toPluginType(credential, dummyAddresses, certificate);
        } finally {
            dummyAddresses.clear();
        }
    }
    
    
    /**
     * Convenience overload with no certificate; the empty-list and null checks of the full
     * overload still apply.
     */
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential, List<String> addressList) {
        return toPluginType(credential, addressList, null);
    }
    
    /**
     * Returns null when the credential is null, or when the address list is null or empty; for
     * example, an empty list gives null rather than a DTO. Certificate bytes and password are both
     * null when no certificate is given. PASSWORD and PRIVATE_KEY credentials are converted, and
     * any other type throws.
     */
    public static com.company.product.api.plugin.misc.Credential toPluginType(Credential credential, List<String> addressList, Certificate certificate) {
        if (credential == null || addressList == null || addressList.isEmpty()) {
            return null;
        }
        
        com.company.product.api.plugin.misc.Credential dto;
        byte[] cert = certificate != null ? certificate.getCertificate() : null;
        String certPassword = certificate != null ? certificate.getPassword() : null;
        switch (credential.getType()){
            case PASSWORD:                
                dto = new com.company.product.api.plugin.misc.Credential(
                        addressList,
                        credential.getUsername(),
                        credential.getPassword(),
                        cert,
                        certPassword
                );                
                break;
                
            case PRIVATE_KEY:
                // A null private key becomes a null character array here instead of throwing,
                // unlike the transporter builders, which call toCharArray without a check.
                dto = new com.company.product.api.plugin.misc.Credential(
                        addressList,
                        credential.getUsername(),
                        credential.getPrivateKey() == null ? null : credential.getPrivateKey().toCharArray(),
                        credential.getKeyPassword(),
                        cert,
                        certPassword
                );
                break;
               
            default:
                throw new FeatureNotSupportedException("unknown credentials type " + credential.getType());
        }
        
        return dto;
    }
    
    
    /**
     * Builds a standalone-drive location from the drive's assigned transporter, which must be
     * non-null. Its address is the internal IP when active direct connect is on and the plain host
     * otherwise. Compression and block size are taken from the drive.
     */
    public static PluginTapeBackupLocation toPluginType(TapeDrive tapeDrive, TapeCartridge cartridge){
        TransporterHost th = tapeDrive.getAssignedTransporter();
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                th.getName(),
                th.isActiveDirectConnect() ? th.getInternalIp() : th.getHost(),
                th.getPort(),
                th.getDataPortRangeStart(),
                th.getDataPortRangeEnd(),
                th.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, th.getLoggingLevel()), 
                th.getRuntimeInfo().getKeyInBytes(),
                th.getRuntimeInfo().getFingerprintInBytes(),
                th.getIsProxyTransporter(),
                th.getPublicIp(),
                th.getPublicPort(),
                th.getRuntimeInfo().getUuid(),
                th.isActiveDirectConnect(),
                th.getInternalPort());
        
        
        // The cartridge is identified by UUID, previous UUID, barcode and label, which the setters
        // chain into one identifier.
        PluginTapeCartridgeIdentifier cartridgeIdentifier = new PluginTapeCartridgeIdentifier()
                .setUuid(cartridge.getUuid())
                .setPreviousUuid(cartridge.getPreviousUuid())
                .setBarcode(cartridge.getBarcode())
                .setLabel(cartridge.getLabel());
        
        TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression = DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, tapeDrive.getTapeCompression());
        PluginTapeDriveIdentifier driveIdentifier = new PluginTapeDriveIdentifier(tapeDrive.getUuid(), tapeDrive.getPath());
        return new PluginTapeStandaloneDriveBackupLocation(driveIdentifier, cartridgeIdentifier, cartridgeCompression, tapeDrive.getBlockSize(), transporterHostInfo);        
    }
    
    
    /**
     * Unlike the standalone overload, the transporter, compression and block size come from the
     * library rather than the drive. The drive identifier adds the drive's index within the
     * library, and the caller's drive paths go into the library identifier.
     */
    public static PluginTapeBackupLocation toPluginType(TapeLibrary tapeLibrary, TapeLibraryDrive tapeLibraryDrive, List<String> drivePaths, TapeCartridge cartridge){
        TransporterHost th = tapeLibrary.getAssignedTransporter();
        TransporterHostInfo transporterHostInfo = new TransporterHostInfo(
                th.getName(),
                th.isActiveDirectConnect() ? th.getInternalIp() : th.getHost(),
                th.getPort(),
                th.getDataPortRangeStart(),
                th.getDataPortRangeEnd(),
                th.getLoadFactor(),
                DtoHelperService.convertTo(TransporterConstants.LOGGING_LEVEL.class, th.getLoggingLevel()), 
                th.getRuntimeInfo().getKeyInBytes(),
                th.getRuntimeInfo().getFingerprintInBytes(),
                th.getIsProxyTransporter(), 
                th.getPublicIp(),
                th.getPublicPort(),
                th.getRuntimeInfo().getUuid(),
                th.isActiveDirectConnect(),
                th.getInternalPort());
        
        
        PluginTapeCartridgeIdentifier cartridgeIdentifier = new PluginTapeCartridgeIdentifier()
                .setUuid(cartridge.getUuid())
                .setPreviousUuid(cartridge.getPreviousUuid())
                .setBarcode(cartridge.getBarcode())
                .setLabel(cartridge.getLabel());
        
        // drivePaths is handed over as given, without a null or empty check.
        PluginTapeLibraryIdentifier libraryIdentifier = new PluginTapeLibraryIdentifier(tapeLibrary.getUuid(), tapeLibrary.getPath(), drivePaths);
        TapeConstants.TAPE_CARTRIDGE_COMPRESSION cartridgeCompression = DtoHelperService.convertTo(TapeConstants.TAPE_CARTRIDGE_COMPRESSION.class, tapeLibrary.getTapeCompression());
        PluginTapeDriveIdentifier driveIdentifier = new PluginTapeDriveIdentifier(tapeLibraryDrive.getUuid(), tapeLibraryDrive.getPath(), tapeLibraryDrive.getIndex());
        return new PluginTapeLibraryBackupLocation(libraryIdentifier, driveIdentifier, cartridgeIdentifier, cartridgeCompression, tapeLibrary.getBlockSize(), transporterHostInfo);        
    }
    
    
    /**
     * Several domain job types collapse onto fewer plugin job types. All three replication kinds
     * become REPLICATION, RECOVERY_VMS becomes RECOVERY_BACKUP and REPLICA_FAILOVER becomes
     * RECOVERY_VM. targetStorageType is consulted only for RECOVERY_VMS_FROM_TAPE. Unlisted job
     * types throw, and a null job type fails at the switch.
     */
    public static PluginConstants.JOB_TYPE toPluginType(Job.TYPE jobType, Job.TARGET_STORAGE_TYPE targetStorageType){
        PluginConstants.JOB_TYPE pluginJobType;
        
        switch (jobType) {
            case REPLICATION:
            case REPLICA_FAILBACK:
            case REAL_TIME_REPLICATION:
                pluginJobType = PluginConstants.JOB_TYPE.REPLICATION;
                break;
                
            case FILE_LEVEL:
                pluginJobType = PluginConstants.JOB_TYPE.FILE_LEVEL;
                break;
                
            case BACKUP:
                pluginJobType = PluginConstants.JOB_TYPE.BACKUP;
                break;
                
            case RECOVERY_VMS: 
                pluginJobType = PluginConstants.JOB_TYPE.RECOVERY_BACKUP;
                break;
                
            case REPLICA_FAILOVER: 
                pluginJobType = PluginConstants.JOB_TYPE.RECOVERY_VM;
                break;
                
            case BACKUP_COPY:
                pluginJobType = PluginConstants.JOB_TYPE.BACKUP_COPY;
                break;
                
            case RECOVERY_VMS_FROM_TAPE:
                // A DISK target gives BACKUP_COPY, while any other target, including null, gives
                // RECOVERY_BACKUP; the == comparison never throws on null.
                if (Job.TARGET_STORAGE_TYPE.DISK == targetStorageType) {
                    pluginJobType = PluginConstants.JOB_TYPE.BACKUP_COPY;
                }
                else {
                    pluginJobType = PluginConstants.JOB_TYPE.RECOVERY_BACKUP;
                }
                break;
                
            case RECOVERY_BACKUPS_FROM_TAPE:
                // Restoring backups from tape always yields BACKUP_COPY, whatever the target
                // storage type.
                pluginJobType = PluginConstants.JOB_TYPE.BACKUP_COPY;
                break;
            
	    case FLASH_BOOT:
		pluginJobType = PluginConstants.JOB_TYPE.FLASH_BOOT;
		break;

            default:
                throw new FeatureNotSupportedException("Unsupported job type: " + jobType);
        }
        
        return pluginJobType;
    }
    
    /**
     * The host goes through toPluginType(TransporterHost), so a null host gives null host info
     * while the Linux flag and internal IP are kept. A CIFS item becomes CIFS and every other
     * connection type becomes NFS. A null connection type throws NullPointerException from equals.
     */
    public static CollectNasInfoRequest toPluginType(TransporterHost th, NasDiscoveryItem di) {
        return (new CollectNasInfoRequest())
            .setTransporterHostInfo(toPluginType(th))
            .setHostName(di.getName())
            .setConnectionType(di.getConnectionType().equals(NasDiscoveryItem.CONNECTION_TYPE.CIFS) ? CollectNasInfoRequest.CONNECTION_TYPE.CIFS : CollectNasInfoRequest.CONNECTION_TYPE.NFS)
            .setPath(di.getPath())
            .setUsername(di.getUsername())
            .setPassword(di.getPassword())
            .setAdvancedMountOptions(di.getAdvancedMountOptions());
    }
    
    /**
     * Returns null for a null proxy and otherwise delegates to the host's own conversion; the
     * proxy-attaching overloads above call it after checking for a proxy.
     */
    public static TransporterHostProxyInfo toTransporterHostProxyInfo(TransporterHost proxyTransporter){
        return Objects.isNull(proxyTransporter) ? null :
        		proxyTransporter.toTransporterHostProxyInfo();
        
    }
}
