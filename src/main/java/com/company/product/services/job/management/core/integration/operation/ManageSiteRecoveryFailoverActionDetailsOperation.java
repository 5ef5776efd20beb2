/*
 * Copies site recovery failover action details between the request DTO and the entity, in both
 * directions. create builds a fresh details entity, update merges the DTO into the details already
 * on the action, and createDto fills a new DTO from the entity. Containers are converted before
 * objects because each object finds its parent container by source VID in the newly built
 * container list. The inbound helpers share one merge pattern: entries matched by id (by source
 * VID for component mappings) are updated in place, unmatched DTO entries become new entities, and
 * stored entries left unmatched are dropped.
 */
package com.company.product.services.job.management.core.integration.operation;

import com.company.product.api.services.job.management.dto.ComponentMappingDto;
import com.company.product.api.services.job.management.dto.PolicyRuleGroupDto;
import com.company.product.api.services.job.management.dto.RealtimeRecoveryPointDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryActionDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsContainerDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsObjectComponentMappingDto;
import com.company.product.api.services.job.management.dto.SiteRecoveryFailoverActionDetailsObjectDto;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.facade.DtoHelperService;
import com.company.product.services.core.model.Identifiable;
import com.company.product.services.inventory.core.InventoryUtils;
import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.management.core.model.PolicyRuleGroup;
import com.company.product.services.job.management.core.model.SiteRecoveryAction;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetails;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetailsContainer;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetailsObject;
import com.company.product.services.job.management.core.model.SiteRecoveryFailoverActionDetailsObjectComponentMapping;
import com.company.product.services.realtimeRecoveryPoint.RealtimeRecoveryPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ManageSiteRecoveryFailoverActionDetailsOperation implements ManageSiteRecoveryActionDetailsOperation {

    /**
     * Passed to InventoryUtils to resolve inventory items by VID, for object target names and
     * mapping source components.
     */
    @Autowired
    private GenericResolver gr;

    @Override
    public void create(SiteRecoveryAction existingAction, SiteRecoveryActionDto siteRecoveryActionDto) {
        SiteRecoveryFailoverActionDetails siteRecoveryActionDetails = new SiteRecoveryFailoverActionDetails();

        SiteRecoveryFailoverActionDetailsDto siteRecoveryActionDetailsDto = siteRecoveryActionDto.getSiteRecoveryFailoverActionDetails();

        // Built first because fromObjectDto needs this list to link each object to its parent
        // container.
        List<SiteRecoveryFailoverActionDetailsContainer> sourceContainerList = fromContainerDto(siteRecoveryActionDetailsDto.getContainers(), null);

        siteRecoveryActionDetails
                .setObjects(fromObjectDto(siteRecoveryActionDetailsDto.getObjects(), null, sourceContainerList))
                .setContainers(sourceContainerList)
                .setPowerSourceVmsOff(siteRecoveryActionDetailsDto.isPowerSourceVmsOff())
                .setExcludedVid(siteRecoveryActionDetailsDto.getExcludedVid() != null ? Arrays.asList(siteRecoveryActionDetailsDto.getExcludedVid()) : null)
                .setPolicyRuleGroup(fromPolicyRuleGroupDto(siteRecoveryActionDetailsDto.getPolicyRuleGroup(), null))
        ;

        existingAction.setSiteRecoveryFailoverActionDetails(siteRecoveryActionDetails);
    }

    @Override
    public void update(SiteRecoveryAction existingAction, SiteRecoveryActionDto siteRecoveryActionDto) {
        SiteRecoveryFailoverActionDetails siteRecoveryActionDetails = existingAction.getSiteRecoveryFailoverActionDetails();

        SiteRecoveryFailoverActionDetailsDto siteRecoveryActionDetailsDto = siteRecoveryActionDto.getSiteRecoveryFailoverActionDetails();

        List<SiteRecoveryFailoverActionDetailsObject> objects = siteRecoveryActionDetails.getObjects();

        List<SiteRecoveryFailoverActionDetailsContainer> containers = siteRecoveryActionDetails.getContainers();

        List<SiteRecoveryFailoverActionDetailsContainer> sourceContainerList = fromContainerDto(siteRecoveryActionDetailsDto.getContainers(), containers);

        siteRecoveryActionDetails
                .setObjects(fromObjectDto(siteRecoveryActionDetailsDto.getObjects(), objects, sourceContainerList))
                .setContainers(sourceContainerList)
                .setPowerSourceVmsOff(siteRecoveryActionDetailsDto.isPowerSourceVmsOff())
                .setExcludedVid(siteRecoveryActionDetailsDto.getExcludedVid() != null ? Arrays.asList(siteRecoveryActionDetailsDto.getExcludedVid()) : null)
                .setPolicyRuleGroup(fromPolicyRuleGroupDto(siteRecoveryActionDetailsDto.getPolicyRuleGroup(), siteRecoveryActionDetails.getPolicyRuleGroup()))
        ;
    }

    @Override
    public void createDto(SiteRecoveryAction siteRecoveryActionEntity, SiteRecoveryActionDto siteRecoveryActionDto) {
        SiteRecoveryFailoverActionDetailsDto siteRecoveryActionDetailsDto = new SiteRecoveryFailoverActionDetailsDto();

        SiteRecoveryFailoverActionDetails siteRecoveryActionDetails = siteRecoveryActionEntity.getSiteRecoveryFailoverActionDetails();

        // A null excluded VID list goes out as null. An empty list goes out as null, so an empty array
        // sent in comes back as null.
        siteRecoveryActionDetailsDto
                .setObjects(toObjectDto(siteRecoveryActionDetails.getObjects()))
                .setContainers(toContainerDto(siteRecoveryActionDetails.getContainers()))
                .setPowerSourceVmsOff(siteRecoveryActionDetails.isPowerSourceVmsOff())
                .setExcludedVid(siteRecoveryActionDetails.getExcludedVid() != null && !siteRecoveryActionDetails.getExcludedVid().isEmpty() ? siteRecoveryActionDetails.getExcludedVid().toArray(new String[siteRecoveryActionDetails.getExcludedVid().size()]) : null)
                .setPolicyRuleGroup(toPolicyRuleGroupDto(siteRecoveryActionDetails.getPolicyRuleGroup()))
        ;

        siteRecoveryActionDto.setSiteRecoveryFailoverActionDetails(siteRecoveryActionDetailsDto);
    }

    /**
     * Returns existingList itself after merging, or a new list when it was null. Example: stored
     * objects with ids 1 and 2, DTOs with id 1 and with no id; object 1 is updated, a new object
     * is appended, and object 2 is removed because its id never reaches updatedList.
     */
    private List<SiteRecoveryFailoverActionDetailsObject> fromObjectDto(List<SiteRecoveryFailoverActionDetailsObjectDto> dtoList, List<SiteRecoveryFailoverActionDetailsObject> existingList, List<SiteRecoveryFailoverActionDetailsContainer> sourceContainerList) {
        // If two containers share a source VID the later one wins; an object whose
        // parentContainerSourceVid matches none gets a null parent.
        final Map<String, SiteRecoveryFailoverActionDetailsContainer> sourceContainerMap = new HashMap<>(sourceContainerList.size());
        for (SiteRecoveryFailoverActionDetailsContainer sourceContainer : sourceContainerList) {
            sourceContainerMap.put(sourceContainer.getSourceVid(), sourceContainer);
        }

        // Null means nothing is stored yet, so every DTO becomes a new object.
        if (existingList == null) {
            existingList = new ArrayList<>();
        }

        final Map<Long, SiteRecoveryFailoverActionDetailsObject> existingMap = new HashMap<>(existingList.size());
        for (SiteRecoveryFailoverActionDetailsObject existing : existingList) {
            existingMap.put(existing.getId(), existing);
        }
        final List<Long> updatedList = new ArrayList<>();

        for (SiteRecoveryFailoverActionDetailsObjectDto dto : dtoList) {

            // Skipped DTOs never add their id to updatedList, so a stored object with that id is
            // removed by the removeIf below.
            if (dto.isPlannedForRemoval()) {
                continue;
            }

            SiteRecoveryFailoverActionDetailsObject object;
            // A DTO id with no stored match is treated as a new object, not as an error.
            if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
                object = existingMap.get(dto.getId());
                updatedList.add(dto.getId());
            } else {
                object = new SiteRecoveryFailoverActionDetailsObject();
                // New objects have a null id, which keeps them out of the removal below.
                existingList.add(object);
            }

            // The target name is not taken from the DTO; it is read from the inventory item
            // resolved by the source VID on every create and update.
            String targetName = ((Identifiable) InventoryUtils.getExisting(gr, dto.getSourceVid())).getName();

            object.setPosition(dto.getPosition())
                    .setSavepointVid(dto.getSavepointVid())
                    .setSourceVid(dto.getSourceVid())
                    .setTargetName(targetName)
                    .setTargetVid(dto.getTargetVid())
                    .setParentContainer(sourceContainerMap.get(dto.getParentContainerSourceVid()))
                    .setTargetLuVid(dto.getTargetLuVid())
                    .setLaunchIntoEc2Classic(dto.getLaunchIntoEc2Classic())
                    .setTargetInstanceType(dto.getTargetInstanceType())
                    .setTargetInstanceAccessType(dto.getTargetInstanceAccessType())
                    .setTargetVpcVid(dto.getTargetVpcVid())
                    .setTargetKeyPairVid(dto.getTargetKeyPairVid())
                    .setComponentMappings(fromComponentMappingDto(dto.getMappings(), object.getComponentMappings()))
                    .setReipEnabled(dto.getReipEnabled())
                    .setReipCredentialVid(dto.getReipCredentialVid())
                    .setSelectedRealtimeRecoveryPoint(fromDto(dto.getSelectedRealtimeRecoveryPoint()))
            ;
        }

        // Drops stored objects no DTO matched; objects added in this call have a null id and
        // always stay.
        existingList.removeIf(object -> object.getId() != null && !updatedList.contains(object.getId()));

        return existingList;
    }

    /**
     * Copies each recovery point field into a new entity; null in gives null out.
     */
    private RealtimeRecoveryPoint fromDto(RealtimeRecoveryPointDto dto) {
        if (dto == null) {
            return null;
        }
        RealtimeRecoveryPoint rp = new RealtimeRecoveryPoint();
        rp.setTime(dto.getTime())
                .setAppAware(dto.getAppAware())
                .setJournalExtentId(dto.getJournalExtentId())
                .setSelectedTimeRange(dto.getSelectedTimeRange())
                .setName(dto.getName())
                .setDurationConfig(dto.getDurationConfig())
                .setDescription(dto.getDescription())
        ;
        return rp;
    }

    /**
     * Reverse of fromDto with the same fields; null in gives null out.
     */
    private RealtimeRecoveryPointDto toDto(RealtimeRecoveryPoint realtimeRecoveryPoint) {
        if (realtimeRecoveryPoint == null) {
            return null;
        }
        RealtimeRecoveryPointDto dto = new RealtimeRecoveryPointDto();
        dto.setTime(realtimeRecoveryPoint.getTime())
                .setName(realtimeRecoveryPoint.getName())
                .setJournalExtentId(realtimeRecoveryPoint.getJournalExtentId())
                .setAppAware(realtimeRecoveryPoint.getAppAware())
                .setSelectedTimeRange(realtimeRecoveryPoint.getSelectedTimeRange())
                .setDurationConfig(realtimeRecoveryPoint.getDurationConfig())
                .setDescription(realtimeRecoveryPoint.getDescription())
        ;
        return dto;
    }

    /**
     * Matches mappings by source VID rather than id. Example: stored mappings for VIDs a and b,
     * DTOs for a and c; a is updated, c is appended, and b is removed if it has an id. Two DTOs
     * with the same unmatched VID each create a new entry, and a null dtoList throws on iteration.
     */
    private List<SiteRecoveryFailoverActionDetailsObjectComponentMapping> fromComponentMappingDto(ComponentMappingDto[] dtoList, List<SiteRecoveryFailoverActionDetailsObjectComponentMapping> existingList) {
        if (existingList == null) {
            existingList = new ArrayList<>();
        }

        final Map<String, SiteRecoveryFailoverActionDetailsObjectComponentMapping> existingMap = new HashMap<>(existingList.size());
        for (SiteRecoveryFailoverActionDetailsObjectComponentMapping existing : existingList) {
            existingMap.put(existing.getSourceVid(), existing);
        }
        final List<String> updatedList = new ArrayList<>();

        for (ComponentMappingDto dto : dtoList) {
            SiteRecoveryFailoverActionDetailsObjectComponentMapping cm;
            if (existingMap.containsKey(dto.getSourceVid())) {
                cm = existingMap.get(dto.getSourceVid());
                updatedList.add(dto.getSourceVid());
            } else {
                cm = new SiteRecoveryFailoverActionDetailsObjectComponentMapping();
                existingList.add(cm);
            }

            // The source component is looked up again for every mapping, including existing ones.
            cm.setSourceComponent((Identifiable) InventoryUtils.get(gr, dto.getSourceVid()));
            cm
                    .setSourceVid(dto.getSourceVid())
                    .setTargetVid(dto.getTargetVid())
                    .setTarget(dto.getTarget())
                    .setType(DtoHelperService.convertTo(ComponentMapping.MAPPING_TYPE.class, dto.getType()))
                    .setAvailabilityZoneVid(dto.getAvailabilityZoneVid())
                    .setSecurityGroupVids(dto.getSecurityGroupVids())
                    .setPrimaryIp(dto.getPrimaryIp())
            ;
        }
        // Removal tests the source VID against updatedList, the key used for matching; entries
        // added in this call have a null id and stay.
        existingList.removeIf(source -> source.getId() != null && !updatedList.contains(source.getSourceVid()));

        return existingList;
    }

    /**
     * Same id-based merge as fromObjectDto, but with no planned-for-removal check, so every
     * container DTO is kept or created.
     */
    private List<SiteRecoveryFailoverActionDetailsContainer> fromContainerDto(List<SiteRecoveryFailoverActionDetailsContainerDto> dtoList, List<SiteRecoveryFailoverActionDetailsContainer> existingList) {
        if (existingList == null) {
            existingList = new ArrayList<>();
        }

        final Map<Long, SiteRecoveryFailoverActionDetailsContainer> existingMap = new HashMap<>(existingList.size());
        for (SiteRecoveryFailoverActionDetailsContainer existing : existingList) {
            existingMap.put(existing.getId(), existing);
        }
        final List<Long> updatedList = new ArrayList<>();

        for (SiteRecoveryFailoverActionDetailsContainerDto dto : dtoList) {
            SiteRecoveryFailoverActionDetailsContainer container;
            // An id with no stored container falls through to creating a new one.
            if (dto.getId() != null && existingMap.get(dto.getId()) != null) {
                container = existingMap.get(dto.getId());
                updatedList.add(dto.getId());
            } else {
                container = new SiteRecoveryFailoverActionDetailsContainer();
                existingList.add(container);
            }

            container
                    .setPosition(dto.getPosition())
                    .setSourceVid(dto.getSourceVid())
                    .setTargetPath(dto.getTargetPath())
                    .setLaunchIntoEc2Classic(dto.getLaunchIntoEc2Classic())
                    .setTargetInstanceType(dto.getTargetInstanceType())
                    .setTargetLuVid(dto.getTargetLuVid())
                    .setTargetVpcVid(dto.getTargetVpcVid())
                    .setTargetSubnetVid(dto.getTargetSubnetVid())
                    .setTargetAvailabilityZoneVid(dto.getTargetAvailabilityZoneVid())
                    .setTargetSecurityGroupVids(dto.getTargetSecurityGroupVids())
                    .setTargetKeyPairVid(dto.getTargetKeyPairVid())
                    .setTargetInstanceAccessType(dto.getTargetInstanceAccessType())
            ;
        }
        // Stored containers no DTO matched are removed; new ones have a null id and survive.
        existingList.removeIf(source -> source.getId() != null && !updatedList.contains(source.getId()));

        return existingList;
    }

    /**
     * Builds one DTO per object in list order; the parent container is written as its source VID,
     * the key fromObjectDto uses to look it up again.
     */
    private List<SiteRecoveryFailoverActionDetailsObjectDto> toObjectDto(List<SiteRecoveryFailoverActionDetailsObject> list) {
        List<SiteRecoveryFailoverActionDetailsObjectDto> dtoList = new ArrayList<>();
        list.forEach(obj -> {
            SiteRecoveryFailoverActionDetailsObjectDto dto = new SiteRecoveryFailoverActionDetailsObjectDto();
            dto
                    .setId(obj.getId())
                    .setPosition(obj.getPosition())
                    .setSavepointVid(obj.getSavepointVid())
                    .setSelectedRealtimeRecoveryPoint(toDto(obj.getSelectedRealtimeRecoveryPoint()))
                    .setSourceVid(obj.getSourceVid())
                    .setTargetName(obj.getTargetName())
                    .setTargetVid(obj.getTargetVid())
                    .setParentContainerSourceVid(obj.getParentContainer() != null ? obj.getParentContainer().getSourceVid() : null)
                    .setTargetLuVid(obj.getTargetLuVid())
                    .setLaunchIntoEc2Classic(obj.getLaunchIntoEc2Classic())
                    .setTargetInstanceType(obj.getTargetInstanceType())
                    .setTargetInstanceAccessType(obj.getTargetInstanceAccessType())
                    .setTargetVpcVid(obj.getTargetVpcVid())
                    .setTargetKeyPairVid(obj.getTargetKeyPairVid())
                    .setReipEnabled(obj.getReipEnabled())
                    .setReipCredentialVid(obj.getReipCredentialVid())
                    .setMappings(toComponentMappingDto(obj.getComponentMappings()))
            ;
            dtoList.add(dto);
        });
        return dtoList;
    }

    /**
     * Builds an array the same size as the list, converting each mapping's type back to the API
     * enum; an empty list gives an empty array, not null.
     */
    private SiteRecoveryFailoverActionDetailsObjectComponentMappingDto[] toComponentMappingDto(List<SiteRecoveryFailoverActionDetailsObjectComponentMapping> list) {

        int size = list.size();
        SiteRecoveryFailoverActionDetailsObjectComponentMappingDto[] componentMappingDtos = new SiteRecoveryFailoverActionDetailsObjectComponentMappingDto[size];

        for (int i = 0; i < size; i++) {
            SiteRecoveryFailoverActionDetailsObjectComponentMapping cm = list.get(i);
            SiteRecoveryFailoverActionDetailsObjectComponentMappingDto cmDto = new SiteRecoveryFailoverActionDetailsObjectComponentMappingDto();
            cmDto
                    .setType(DtoHelperService.convertTo(ComponentMappingDto.MAPPING_TYPE.class, cm.getType()))
                    .setTargetVid(cm.getTargetVid())
                    .setSourceVid(cm.getSourceVid())
                    .setSecurityGroupVids(cm.getSecurityGroupVids())
                    .setAvailabilityZoneVid(cm.getAvailabilityZoneVid())
                    .setPrimaryIp(cm.getPrimaryIp())
                    .setTarget(cm.getTarget())
                    .setSourceIdentifier(cm.getSourceIdentifier())
            ;
            componentMappingDtos[i] = cmDto;
        }
        return componentMappingDtos;
    }

    /**
     * One DTO per container in list order, carrying the id so a later update can match it.
     */
    private List<SiteRecoveryFailoverActionDetailsContainerDto> toContainerDto(List<SiteRecoveryFailoverActionDetailsContainer> list) {
        List<SiteRecoveryFailoverActionDetailsContainerDto> dtoList = new ArrayList<>();
        list.forEach(obj -> {
            SiteRecoveryFailoverActionDetailsContainerDto dto = new SiteRecoveryFailoverActionDetailsContainerDto();
            dto
                    .setId(obj.getId())
                    .setPosition(obj.getPosition())
                    .setSourceVid(obj.getSourceVid())
                    .setTargetPath(obj.getTargetPath())
                    .setLaunchIntoEc2Classic(obj.getLaunchIntoEc2Classic())
                    .setTargetInstanceType(obj.getTargetInstanceType())
                    .setTargetLuVid(obj.getTargetLuVid())
                    .setTargetVpcVid(obj.getTargetVpcVid())
                    .setTargetSubnetVid(obj.getTargetSubnetVid())
                    .setTargetAvailabilityZoneVid(obj.getTargetAvailabilityZoneVid())
                    .setTargetSecurityGroupVids(obj.getTargetSecurityGroupVids())
                    .setTargetKeyPairVid(obj.getTargetKeyPairVid())
                    .setTargetInstanceAccessType(obj.getTargetInstanceAccessType())
            ;
            dtoList.add(dto);
        });
        return dtoList;
    }

    /**
     * Returns null, clearing the group, when the DTO is null or its rule array is null or empty.
     * Otherwise it creates a group if none exists and lets DtoHelperService fill it, so an
     * existing group keeps its identity.
     */
    private PolicyRuleGroup fromPolicyRuleGroupDto(PolicyRuleGroupDto policyRuleGroupDto, PolicyRuleGroup existingPolicyRuleGroup) {
        if (policyRuleGroupDto != null && policyRuleGroupDto.getPolicyRules() != null && policyRuleGroupDto.getPolicyRules().length > 0) {
            if (existingPolicyRuleGroup == null) {
                existingPolicyRuleGroup = new PolicyRuleGroup();
            }
            return DtoHelperService.updatePolicyRuleGroup(existingPolicyRuleGroup, policyRuleGroupDto);
        }
        return null;
    }

    /**
     * A group with no rules goes out as null, the same rule the inbound side applies, so an empty
     * group round-trips to null.
     */
    private PolicyRuleGroupDto toPolicyRuleGroupDto(PolicyRuleGroup policyRuleGroup) {
        if (policyRuleGroup != null && policyRuleGroup.getPolicyRules() != null && policyRuleGroup.getPolicyRules().size() > 0) {
            return DtoHelperService.createPolicyRuleGroupDto(policyRuleGroup);
        }
        return null;
    }
}
