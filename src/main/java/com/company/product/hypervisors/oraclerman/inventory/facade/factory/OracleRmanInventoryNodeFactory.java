/*
 * Turns Oracle RMAN model entities into inventory tree node DTOs, with one overload per entity
 * type, chosen by the argument's static type. The database overload can attach extended info
 * holding one savepoint DTO per savepoint, each built by the savepoint overload. The
 * fillInExtendedInfo flag only has an effect in the database overload, and the group and
 * discovery-item overloads ignore it.
 */
package com.company.product.hypervisors.oraclerman.inventory.facade.factory;

import com.company.product.api.hypervisors.oraclerman.inventory.model.OracleRmanDatabaseGroupNodeDto;
import com.company.product.api.hypervisors.oraclerman.inventory.model.OracleRmanDatabaseNodeDto;
import com.company.product.api.hypervisors.oraclerman.inventory.model.OracleRmanDatabaseSavepointNodeDto;
import com.company.product.api.hypervisors.oraclerman.inventory.model.OracleRmanDiscoveryItemNodeDto;
import com.company.product.api.hypervisors.oraclerman.inventory.model.OracleRmanExtendedNodeInfo;
import com.company.product.api.services.inventory.model.InventoryNode;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabase;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseGroup;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDatabaseSavepoint;
import com.company.product.hypervisors.oraclerman.discovery.core.model.OracleRmanDiscoveryItem;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.i18n.Lang;
import com.company.product.services.inventory.core.type.InventoryTypeService;
import com.company.product.services.inventory.facade.factory.AbstractInventoryNodeFactory;
import com.company.product.services.licensing.utils.LicensingUtils;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class OracleRmanInventoryNodeFactory extends AbstractInventoryNodeFactory {

    protected InventoryNode create(OracleRmanDatabaseGroup group, boolean fillInExtendedInfo) {
        // The display name depends on the group id: id 1 gets the Linux label and any other id,
        // such as 2, gets the Windows label.
        OracleRmanDatabaseGroupNodeDto node = new OracleRmanDatabaseGroupNodeDto(group.getId(),
                group.getId() == 1 ? Lang.get("name.oraclerman.database.group.linux") : Lang.get("name.oraclerman.database.group.windows"));
        node.setVid(InventoryTypeService.toVid(group));
        return node;
    }

    protected InventoryNode create(OracleRmanDiscoveryItem discoveryItem, boolean fillInExtendedInfo) {
        // Unlike the other overloads, this one sets no vid and no accessibility on the node.
        return new OracleRmanDiscoveryItemNodeDto(discoveryItem.getId(), discoveryItem.getName());
    }

    protected InventoryNode create(OracleRmanDatabase database, boolean fillInExtendedInfo) {
        // The database's licensed unit identifiers are collapsed into a set of lid strings for the
        // node.
        Set<String> lids = LicensingUtils.collectLidSet(database.getLicensedUnitIdentifiers());
        OracleRmanDatabaseNodeDto node = new OracleRmanDatabaseNodeDto(database.getName(),
                        database.getVersion(),
                        database.getCapacityKb(),
                        lids,
                        database.hasSavepoint(),
                        database.hasFullSavepoint());
        // Identifier, vid, subtype and accessibility are only available through chained setters,
        // so they are applied after construction.
        node.setIdentifier(database.getId())
                .setVid(InventoryTypeService.toVid(database))
                .setName(database.getName())
                .setSubType(InventoryTypeService.getSubType(database))
                .setAccessible(database.isAccessible());
        if (fillInExtendedInfo) {
            OracleRmanExtendedNodeInfo extendedNodeInfo = new OracleRmanExtendedNodeInfo();
            OracleRmanDatabaseSavepointNodeDto[] savepoints;
            // The array is sized from the savepoint collection and attached before it is filled.
            // Filling afterwards still works because the extended info holds the same array
            // reference. With 3 savepoints, slots 0 to 2 are filled in iteration order.
            extendedNodeInfo.setSavepoints(savepoints = new OracleRmanDatabaseSavepointNodeDto[database.getSavepoints().size()]);
            int index = 0;
            for (OracleRmanDatabaseSavepoint savepoint : database.getSavepoints()) {
                // The cast holds because the savepoint overload always builds an
                // OracleRmanDatabaseSavepointNodeDto.
                savepoints[index++] = (OracleRmanDatabaseSavepointNodeDto) create(savepoint);
            }
            node.setExtendedInfo(extendedNodeInfo);
        }
        return node;
    }


    /**
     * Savepoint enums are mapped to the DTO's own enum types through DtoHelperService.convertTo.
     * Accessibility is taken from the parent database, so getDatabase must return a non-null value
     * here.
     */
    protected InventoryNode create(OracleRmanDatabaseSavepoint savepoint) {
        return new OracleRmanDatabaseSavepointNodeDto()
                .setId(savepoint.getId())
                .setBackupType(DtoHelperService.convertTo(OracleRmanDatabaseSavepointNodeDto.BACKUP_TYPE.class, savepoint.getBackupType()))
                .setStatus(DtoHelperService.convertTo(OracleRmanDatabaseSavepointNodeDto.STATUS.class, savepoint.getStatus()))
                .setDeviceType(DtoHelperService.convertTo(OracleRmanDatabaseSavepointNodeDto.DEVICE_TYPE.class, savepoint.getDeviceType()))
                .setKey(savepoint.getKey())
                .setCompressed(savepoint.getCompressed())
                .setScn(savepoint.getScn())
                .setScnTime(savepoint.getScnTime())
                .setLevel(savepoint.getLevel())
                .setSize(savepoint.getSize())
                .setIdentifier(savepoint.getId())
                .setVid(InventoryTypeService.toVid(savepoint))
                .setAccessible(savepoint.getDatabase().isAccessible())
                .setName(savepoint.getName());
    }

}
