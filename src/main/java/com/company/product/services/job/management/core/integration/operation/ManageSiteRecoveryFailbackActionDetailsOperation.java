/*
 * Turns the failback details of a site recovery action from a DTO into entity lists and back.
 * create starts from empty lists and update merges into the action's saved lists, and both use the
 * same helpers. Containers are always merged first, because objects link to their parent container
 * by matching its source VID against the merged container list. Each object's component mappings
 * are merged by source VID inside the object merge. createDto names a parent only by its source
 * VID, so its output can come back through update.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailbackActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailbackActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailbackActionDetailsObjectDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsContainer;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsObject;
import com.company.product.services.job.management.core.model.SiteRecoveryFailbackActionDetailsObjectComponentMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Copies failback action details between the DTO and the entity. Child lists are merged in place:
 * objects and containers by id, component mappings by source VID. Matched entries are updated,
 * unmatched DTO entries are added, and saved entries the DTO no longer names are dropped.
 */
@Component
public class ManageSiteRecoveryFailbackActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {

    /**
     * Used only to look up each component mapping's source component from inventory by its VID.
     */
    @Autowired
    private GenericResolver gr;

    @Override
    public void create(SiteRecoveryAction existingAction, SiteRecoveryActionDto siteRecoveryActionDto) {
        SiteRecoveryFailbackActionDetails details = new SiteRecoveryFailbackActionDetails();
        SiteRecoveryFailbackActionDetailsDto detailsDto = siteRecoveryActionDto.getSiteRecoveryFailbackActionDetails();

        // Passing null as the saved list makes every DTO entry a new entity, whatever id it
        // carries.
        List<SiteRecoveryFailbackActionDetailsContainer> containers = fromContainerDto(detailsDto.getContainers(), null);
        details.setObjects(fromObjectDto(detailsDto.getObjects(), null, containers))
            .setContainers(containers);

        // Replaces whatever failback details the action held before with the lists built here.
        existingAction.setSiteRecoveryFailbackActionDetails(details);
    }

    @Override
    public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto siteRecoveryActionDto) {
        // The action must already have failback details, and the DTO must carry a details object
        // with non-null container and object lists, since the helpers iterate them directly.
        SiteRecoveryFailbackActionDetails details = existingAction.getSiteRecoveryFailbackActionDetails();
        SiteRecoveryFailbackActionDetailsDto detailsDto = siteRecoveryActionDto.getSiteRecoveryFailbackActionDetails();

        // The saved lists are changed in place and returned, so the setters below store the same
        // list objects the action already holds.
        List<SiteRecoveryFailbackActionDetailsContainer> containers = fromContainerDto(detailsDto.getContainers(), details.getContainers());
        details.setObjects(fromObjectDto(detailsDto.getObjects(), details.getObjects(), containers))
            .setContainers(containers);
    }

    @Override
    public void createDto(SiteRecoveryAction siteRecoveryActionEntity, SiteRecoveryActionDto siteRecoveryActionDto) {
        // Containers and mappings are listed in their saved order; positions are copied as values
        // and not used to sort.
        SiteRecoveryFailbackActionDetails details = siteRecoveryActionEntity.getSiteRecoveryFailbackActionDetails();

        List<SiteRecoveryFailbackActionDetailsObjectDto> objects = new ArrayList<>();
        // Each object's parent container goes out as its source VID, the key fromObjectDto uses to
        // find it again; a missing parent gives a null VID.
        for (SiteRecoveryFailbackActionDetailsObject object : details.getObjects()) {
            objects.add(new SiteRecoveryFailbackActionDetailsObjectDto()
                .setId(object.getId())
                .setPosition(object.getPosition())
                .setSavepointVid(object.getSavepointVid())
                .setSourceVid(object.getSourceVid())
                .setCredentialVid(object.getCredentialVid())
                .setTargetName(object.getTargetName())
                .setTargetVid(object.getTargetVid())
                .setParentContainerSourceVid(object.getParentContainer() != null ? object.getParentContainer().getSourceVid() : null)
                .setTargetLuVid(object.getTargetLuVid())
                .setTargetStorageVid(object.getTargetStorageVid())
                .setTargetInstanceType(object.getTargetInstanceType())
                .setTargetVpcVid(object.getTargetVpcVid())
                .setTargetKeyPairVid(object.getTargetKeyPairVid())
                .setReipEnabled(object.getReipEnabled())
                .setReipCredentialVid(object.getReipCredentialVid())
                .setMappings(toComponentMappingDto(object.getComponentMappings())));
        }
        List<SiteRecoveryFailbackActionDetailsContainerDto> containers = new ArrayList<>();
        for (SiteRecoveryFailbackActionDetailsContainer container : details.getContainers()) {
            containers.add(new SiteRecoveryFailbackActionDetailsContainerDto()
                .setId(container.getId())
                .setPosition(container.getPosition())
                .setSourceVid(container.getSourceVid())
                .setTargetPath(container.getTargetPath()));
        }

        // A new details DTO is always set, replacing any the DTO held.
        siteRecoveryActionDto.setSiteRecoveryFailbackActionDetails(
            new SiteRecoveryFailbackActionDetailsDto().setObjects(objects).setContainers(containers));
    }

    /**
     * Merges container DTOs into the saved list by id and returns that same list, or a new one
     * when null was given. For example, with saved ids 1 and 2 and DTOs with ids 2, null and 7,
     * container 2 is updated, two new containers are added (7 matches nothing, so that id is
     * dropped), and container 1 is removed.
     */
    private List<SiteRecoveryFailbackActionDetailsContainer> fromContainerDto(List<SiteRecoveryFailbackActionDetailsContainerDto> dtoList,
            List<SiteRecoveryFailbackActionDetailsContainer> existingList) {
        if (existingList == null) {
            existingList = new ArrayList<>();
        }
        final Map<Long, SiteRecoveryFailbackActionDetailsContainer> existingMap = new HashMap<>(existingList.size());
        for (SiteRecoveryFailbackActionDetailsContainer existing : existingList) {
            existingMap.put(existing.getId(), existing);
        }
        final List<Long> updatedList = new ArrayList<>();

        for (SiteRecoveryFailbackActionDetailsContainerDto dto : dtoList) {
            SiteRecoveryFailbackActionDetailsContainer container;
            // A DTO id that is null or not among the saved entries counts as new; two DTOs with
            // the same saved id both write to one container, and the later one wins.
            if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
                container = existingMap.get(dto.getId());
                updatedList.add(dto.getId());
            } else {
                container = new SiteRecoveryFailbackActionDetailsContainer();
                existingList.add(container);
            }
            // Every field is overwritten from the DTO, nulls included.
            container.setPosition(dto.getPosition())
                .setSourceVid(dto.getSourceVid())
                .setTargetPath(dto.getTargetPath());
        }
        // Only entries with a non-null id that no DTO matched are dropped; entries whose id is
        // still null, such as new ones with an unset id, always stay.
        existingList.removeIf(container -> container.getId() != null && !updatedList.contains(container.getId()));
        return existingList;
    }

    private List<SiteRecoveryFailbackActionDetailsObject> fromObjectDto(List<SiteRecoveryFailbackActionDetailsObjectDto> dtoList,
            List<SiteRecoveryFailbackActionDetailsObject> existingList, List<SiteRecoveryFailbackActionDetailsContainer> containers) {
        // Built from the merged containers, including ones added just now; if two share a source
        // VID, the later one wins.
        final Map<String, SiteRecoveryFailbackActionDetailsContainer> containerMap = new HashMap<>(containers.size());
        for (SiteRecoveryFailbackActionDetailsContainer container : containers) {
            containerMap.put(container.getSourceVid(), container);
        }
        if (existingList == null) {
            existingList = new ArrayList<>();
        }
        final Map<Long, SiteRecoveryFailbackActionDetailsObject> existingMap = new HashMap<>(existingList.size());
        for (SiteRecoveryFailbackActionDetailsObject existing : existingList) {
            existingMap.put(existing.getId(), existing);
        }
        final List<Long> updatedList = new ArrayList<>();

        for (SiteRecoveryFailbackActionDetailsObjectDto dto : dtoList) {
            SiteRecoveryFailbackActionDetailsObject object;
            // Ids are matched as for containers: a null or unknown id creates a new object.
            if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
                object = existingMap.get(dto.getId());
                updatedList.add(dto.getId());
            } else {
                object = new SiteRecoveryFailbackActionDetailsObject();
                existingList.add(object);
            }
            object.setPosition(dto.getPosition());
            object.setSavepointVid(dto.getSavepointVid());
            object.setSourceVid(dto.getSourceVid());
            object.setCredentialVid(dto.getCredentialVid());
            // A parent source VID that matches no container leaves the object without a parent,
            // replacing any parent it had.
            object.setParentContainer(containerMap.get(dto.getParentContainerSourceVid()));
            object.setTargetName(dto.getTargetName())
                .setTargetVid(dto.getTargetVid())
                .setTargetLuVid(dto.getTargetLuVid())
                .setTargetStorageVid(dto.getTargetStorageVid())
                .setTargetInstanceType(dto.getTargetInstanceType())
                .setTargetVpcVid(dto.getTargetVpcVid())
                .setTargetKeyPairVid(dto.getTargetKeyPairVid())
                .setReipEnabled(dto.getReipEnabled())
                .setReipCredentialVid(dto.getReipCredentialVid())
                .setComponentMappings(fromComponentMappingDto(dto.getMappings(), object.getComponentMappings()));
        }
        // Follows the same rule as for containers: saved objects the DTO no longer names are
        // removed, and unsaved ones stay.
        existingList.removeIf(object -> object.getId() != null && !updatedList.contains(object.getId()));
        return existingList;
    }

    /**
     * Merges by source VID instead of id, since the mapping DTOs built by toComponentMappingDto
     * carry no id. For example, saved mappings with VIDs "a" (id 1) and "b" (id 2) against DTOs
     * "b" and "c" update "b", add "c" and remove "a".
     */
    @SuppressWarnings("rawtypes")
    private List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> fromComponentMappingDto(ComponentMappingDto[] dtoList,
            List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> existingList) {
        if (existingList == null) {
            existingList = new ArrayList<>();
        }
        final Map<String, SiteRecoveryFailbackActionDetailsObjectComponentMapping> existingMap = new HashMap<>(existingList.size());
        for (SiteRecoveryFailbackActionDetailsObjectComponentMapping existing : existingList) {
            existingMap.put(existing.getSourceVid(), existing);
        }
        final List<String> updatedList = new ArrayList<>();

        // A null DTO array adds nothing, so every saved mapping with an id is removed and the
        // object keeps only unsaved ones.
        if (dtoList != null) {
            for (ComponentMappingDto dto : dtoList) {
                SiteRecoveryFailbackActionDetailsObjectComponentMapping cm;
                // Duplicate source VIDs in the DTO array either both update the same saved mapping
                // or each add a new one, depending on whether the VID was saved before.
                if (existingMap.containsKey(dto.getSourceVid())) {
                    cm = existingMap.get(dto.getSourceVid());
                    updatedList.add(dto.getSourceVid());
                } else {
                    cm = new SiteRecoveryFailbackActionDetailsObjectComponentMapping();
                    existingList.add(cm);
                }
                // The source component is looked up again on every merge, even for mappings whose
                // VID has not changed.
                cm.setSourceComponent(InventoryUtils.get(gr, dto.getSourceVid()));
                cm.setSourceVid(dto.getSourceVid())
                    .setTargetVid(dto.getTargetVid())
                    .setTarget(dto.getTarget())
                    .setType(DtoHelperService.convertTo(ComponentMapping.MAPPING_TYPE.class, dto.getType()))
                    .setAvailabilityZoneVid(dto.getAvailabilityZoneVid())
                    .setSecurityGroupVids(dto.getSecurityGroupVids())
                    .setPrimaryIp(dto.getPrimaryIp());
            }
        }
        // Removal tests the source VID against the matched VIDs, so a saved mapping survives if
        // any DTO named its VID.
        existingList.removeIf(cm -> cm.getId() != null && !updatedList.contains(cm.getSourceVid()));
        return existingList;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private ComponentMappingDto[] toComponentMappingDto(List<SiteRecoveryFailbackActionDetailsObjectComponentMapping> list) {
        // The array has one slot per saved mapping, in list order; an empty list gives an empty
        // array, never null.
        ComponentMappingDto[] dtos = new ComponentMappingDto[list.size()];
        for (int i = 0; i < list.size(); i++) {
            SiteRecoveryFailbackActionDetailsObjectComponentMapping cm = list.get(i);
            ComponentMappingDto dto = new ComponentMappingDto();
            dto.setSourceVid(cm.getSourceVid());
            dto.setSourceIdentifier(cm.getSourceIdentifier());
            dto.setTargetVid(cm.getTargetVid());
            dto.setTarget(cm.getTarget());
            dto.setSecurityGroupVids(cm.getSecurityGroupVids());
            dto.setAvailabilityZoneVid(cm.getAvailabilityZoneVid());
            dto.setPrimaryIp(cm.getPrimaryIp());
            // The type is converted from the entity's MAPPING_TYPE enum to the DTO's, the reverse
            // of the conversion in fromComponentMappingDto.
            dto.setType(DtoHelperService.convertTo(ComponentMappingDto.MAPPING_TYPE.class, cm.getType()));
            dtos[i] = dto;
        }
        return dtos;
    }
}
