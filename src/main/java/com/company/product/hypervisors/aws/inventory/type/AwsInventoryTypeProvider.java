/*
 * Resolves AWS inventory types to their TypeInfo by model class, by type name and by type UUID. It
 * also names the type set that each TYPE_CLASS covers. The static list is indexed into three
 * lookup maps once, during class initialisation, and then a new instance is handed to
 * InventoryTypeService. The Spring bean and that registered instance are separate objects, but
 * both read the same static maps. Every lookup is a plain map get, so an unknown key yields null.
 */
package com.company.product.hypervisors.aws.inventory.type;

import com.company.product.api.plugin.plugins.aws.repository.model.AwsPluginBackupObject;
import com.company.product.constants.CommonConstants;
import com.company.product.hypervisors.aws.constants.AwsConstants;
import com.company.product.hypervisors.aws.discovery.core.model.Ami;
import com.company.product.hypervisors.aws.discovery.core.model.AvailabilityZone;
import com.company.product.hypervisors.aws.discovery.core.model.AwsDiscoveryItem;
import com.company.product.hypervisors.aws.discovery.core.model.Bucket;
import com.company.product.hypervisors.aws.discovery.core.model.Ec2Instance;
import com.company.product.hypervisors.aws.discovery.core.model.KeyPair;
import com.company.product.hypervisors.aws.discovery.core.model.NetworkInterface;
import com.company.product.hypervisors.aws.discovery.core.model.Region;
import com.company.product.hypervisors.aws.discovery.core.model.SecurityGroup;
import com.company.product.hypervisors.aws.discovery.core.model.Subnet;
import com.company.product.hypervisors.aws.discovery.core.model.Tag;
import com.company.product.hypervisors.aws.discovery.core.model.Volume;
import com.company.product.hypervisors.aws.discovery.core.model.Vpc;
import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.type.InventoryTypeProvider;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.core.type.TypeInfo;
import com.company.product.utils.CollectionUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * The inventory types of AWS: accounts, regions and what the discovery finds in them. The provider registers itself with InventoryTypeService when the class loads.
 */
@Component
public class AwsInventoryTypeProvider implements InventoryTypeProvider {

    /**
     * Holds one entry per AWS model class. If two entries shared a class, name or UUID, the later
     * entry would replace the earlier one in that map.
     */
    private static final List<TypeInfo> TYPE_INFO_LIST = CollectionUtils.arl(new TypeInfo[]{
            TypeInfo.construct(AwsConstants.TYPE.AWS_DISCOVERY_ITEM, AwsDiscoveryItem.class, "name.aws.di", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_REGION, Region.class, "name.aws.region", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_KEY_PAIR, KeyPair.class, "name.aws.key_pair", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_AVAILABILITY_ZONE, AvailabilityZone.class, "name.aws.availability_zone", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_SECURITY_GROUP, SecurityGroup.class, "name.aws.security_group", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_EC2INSTANCE, Ec2Instance.class, "name.aws.ec2instance", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_VOLUME, Volume.class, "name.aws.volume", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_NETWORK_INTERFACE, NetworkInterface.class, "name.aws.network_interface", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_VPC, Vpc.class, "name.aws.vpc", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_SUBNET, Subnet.class, "name.aws.subnet", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_AMI, Ami.class, "name.aws.ami", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_TAG, Tag.class, "name.aws.tag", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_BUCKET, Bucket.class, "name.aws.bucket", CommonConstants.HvType.AWS),
            TypeInfo.construct(AwsConstants.TYPE.AWS_BACKUP_OBJECT_PHY, AwsPluginBackupObject.class, "name.aws.bo.phy", CommonConstants.HvType.AWS)
    });

    /**
     * Only the static block below writes these maps. After class initialisation they are only
     * read.
     */
    private static final Map<Class, TypeInfo> CLASS_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<String, TypeInfo> TYPE_NAME_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());
    private static final Map<Long, TypeInfo> TYPE_UUID_TO_INFO = new HashMap<>(TYPE_INFO_LIST.size());

    static {
        // The maps are filled before the provider is registered, so InventoryTypeService never
        // sees a provider whose maps are still empty.
        for (TypeInfo typeInfo : TYPE_INFO_LIST) {
            CLASS_TO_INFO.put(typeInfo.getClazz(), typeInfo);
            TYPE_NAME_TO_INFO.put(typeInfo.getTypeName(), typeInfo);
            TYPE_UUID_TO_INFO.put(typeInfo.getTypeUuid(), typeInfo);
        }
        // Runs once per class loader, on the class's first use, whether that use is Spring
        // creating the bean or anything else.
        InventoryTypeService.addProvider(new AwsInventoryTypeProvider());
    }

    /**
     * Only the exact Class key is used and item is ignored. Every object of a listed class gets
     * the same TypeInfo, and a subclass of a listed class finds nothing.
     */
    @Override
    public TypeInfo resolve(Class clazz, @N Identifiable item) {
        return CLASS_TO_INFO.get(clazz);
    }

    @Override
    public TypeInfo resolve(String typeName) {
        // Matches the type name exactly as getTypeName returned it when the map was filled.
        return TYPE_NAME_TO_INFO.get(typeName);
    }

    @Override
    public TypeInfo resolve(Long typeUuid) {
        // Long keys compare by value, so any Long holding the same number finds the entry.
        return TYPE_UUID_TO_INFO.get(typeUuid);
    }

    @Override
    public Set<String> getTypesFor(TYPE_CLASS typeClass) {
        // A null typeClass throws NullPointerException at the switch.
        switch (typeClass) {
            case VM:
                return AwsConstants.VMS;
            case VIRTUAL_DISK:
                return AwsConstants.VIRTUAL_DISKS;
            case DISCOVERY_ITEM:
                return AwsConstants.DISCOVERY_ITEMS;
            case NETWORK:
                return AwsConstants.NETWORKS;
            default:
                // Other type classes get an immutable empty set rather than null, so callers can
                // iterate without a null check.
                return Collections.emptySet();
        }
    }

    @Override
    public String resolveSubType(Class clazz, Object item) {
        // AWS types have no subtype here; the item is never examined.
        return null;
    }

    @Override
    public String resolveHumanDisplayName(Class clazz, String subType) {
        // subType is ignored. clazz must be a listed class: otherwise resolve returns null and
        // getDisplayName throws NullPointerException.
        return this.resolve(clazz, null).getDisplayName();
    }
}
